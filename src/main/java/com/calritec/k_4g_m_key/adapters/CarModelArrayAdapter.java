/*
 * Shows a car_entry_t array as plain one-line rows, each row's text being the entry's model field.
 */
package com.calritec.k_4g_m_key.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calritec.k_4g_m_key.models.cars_database;

/**
 * One row a model of the selected manufacturer; row positions are the models' indexes.
 */
public class CarModelArrayAdapter extends ArrayAdapter<cars_database.car_entry_t> {

    public CarModelArrayAdapter(Context context, cars_database.car_entry_t[] models) {
        // simple_list_item_1's root is a TextView, which getView relies on when it casts.
        super(context, android.R.layout.simple_list_item_1, models);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The superclass inflates or reuses the row and fills it from toString; setText then
        // replaces that with the model.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).model);
        return view;
    }
}
