/*
 * Feeds a fixed array of car manufacturers into a RecyclerView, one row per array element showing
 * its image resource and name. Each bound holder keeps a reference to its entry, and get reads the
 * entry held by the holder created most recently.
 */
package com.calritec.k_4g_m_key.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.models.cars_database;

public class CarManufRecyclerViewAdapter extends RecyclerView.Adapter<CarManufRecyclerViewAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public cars_database.car_manufacturer_t entry;
        public ImageView imageView;
        public TextView textView;

        public ViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.car_image_imageView);
            textView = v.findViewById(R.id.car_model_name_textView);
        }
    }

    /**
     * Overwritten on every onCreateViewHolder call, so it refers to the newest holder only.
     */
    private ViewHolder m_viewHolder;
    private View m_view;
    private cars_database.car_manufacturer_t m_cars[];
    private Context m_context;


    public CarManufRecyclerViewAdapter(Context context, cars_database.car_manufacturer_t cars[]) {

        m_cars = cars;
        m_context = context;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        m_view = LayoutInflater.from(m_context).inflate(R.layout.car_model_adapter_layout, parent, false);

        m_viewHolder = new ViewHolder(m_view);
        return m_viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        cars_database.car_manufacturer_t curr = m_cars[position];

        // Marks the holder as not recyclable, so the RecyclerView does not return it to its pool
        // for reuse at another position.
        holder.setIsRecyclable(false);
        holder.entry = curr;

        holder.imageView.setImageResource(curr.manuf_image_res_id);
        holder.textView.setText(curr.name);

    }

    @Override
    public int getItemCount() {

        return m_cars.length;
    }


    /**
     * Returns the entry bound into m_viewHolder; before any holder has been created m_viewHolder
     * is null and this call throws NullPointerException.
     */
    public cars_database.car_manufacturer_t get() {

        return m_viewHolder.entry;
    }
}
