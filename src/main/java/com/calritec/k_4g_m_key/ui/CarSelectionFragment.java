/*
 * Lets the user pick a car for a device. A horizontal, snapping carousel of manufacturers drives a
 * list of that manufacturer's models. Tapping a model writes the choice into the device object and
 * moves to the next screen. The device arrives from the activity's parcel in onResume and the
 * manufacturer is chosen in the carousel scroll callback. The model tap reads both, and the model
 * list has no adapter until a scroll fills it. Back presses are reported as handled while this
 * screen is shown.
 */
package com.calritec.k_4g_m_key.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.adapters.CarModelArrayAdapter;
import com.calritec.k_4g_m_key.common.MyBaseFragment;
import com.calritec.k_4g_m_key.models.cars_database;
import com.calritec.k_4g_m_key.models.device_t;
import com.calritec.k_4g_m_key.views.CarManufRecyclerViewAdapter;
import com.calritec.k_4g_m_key.views.CustomLinearSnapHelper;
import com.calritec.k_4g_m_key.views.CustomRecyclerView;

public class CarSelectionFragment extends MyBaseFragment {

    private static final String TAG = "CarSelectionFragment";

    //--------------views-------------------------
    private CustomRecyclerView  m_recyclerView;
    private ImageView           m_action_button;
    private ListView            m_car_models_listView;

    //--------------member-------------------------
    private CustomLinearSnapHelper  m_snapHelper;
    /**
     * Set by the carousel scroll callback and stays null until the first scroll. The model tap
     * dereferences it.
     */
    private cars_database.car_manufacturer_t m_selected_manuf;
    /**
     * Index into m_selected_manuf.models, equal to the tapped list position.
     */
    private int                     m_selected_model;
    /**
     * Device object obtained from the activity. The model tap changes it in place and then passes
     * the same object on to the next screen.
     */
    private device_t                m_device;

    //-----------------------------------------------
    //
    // Interface override
    //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        m_activity.setToolbarTitle(getString(R.string.id_car_selection_fragment));
        //inflate views
        View view = inflater.inflate(R.layout.fragment_car_selection, container, false);
        //init views
        init_views(view);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public void onResume(){
        super.onResume();
        // Read again on every resume, so the model tap always edits the device most recently
        // handed over by the activity.
        m_device = (device_t) m_activity.getParcel();
        m_activity.getSupportActionBar().show();


    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void notify(int id, Object arg) {
        super.notify(id, arg);
    }
    @Override
    public boolean onBackPressed() {
        //block back button
        return true;
    }

    //-----------------------------------------------
    //
    // private
    //
    private void init_views(View v){
        ViewGroup root_layout   = v.findViewById(R.id.root_layout);
        LinearLayoutManager layoutManager;

        //init layout manager
        layoutManager = new LinearLayoutManager(m_activity, LinearLayoutManager.HORIZONTAL, false);

        //init recyclerView
        m_recyclerView = v.findViewById(R.id.car_manufacturer_recyclerView);

        //init listView
        m_car_models_listView = v.findViewById(R.id.car_models_listView);
        m_car_models_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                m_selected_model = position;
                // Copies the manufacturer id, the model index, the paired flag and the model's fob
                // definition into the device before navigating.
                m_device.manuf_id   = m_selected_manuf.manuf_id.get_id();
                m_device.model_id   = m_selected_model;
                m_device.paired     = true;
                m_device.fob        = m_selected_manuf.models[m_selected_model].fob;
                // Both the lock and the unlock first fob elements having repeats of -1 sends the
                // user to key configuration. If either has any other value, for example lock
                // repeats 2, the flow goes straight to device settings.
                if((m_device.fob.lock.elements[0].output.repeats==-1)&&(m_device.fob.unlock.elements[0].output.repeats==-1)){
                    m_activity.switchContent(R.id.action_carSelectionToKeyConfig,m_device);
                }else{
                    m_activity.switchContent(R.id.action_carSelectionToDeviceSettings,m_device);
                }
            }
        });


        m_recyclerView.setLayoutManager(layoutManager);
        m_recyclerView.setOnScrolled(new CustomRecyclerView.ScrollEvent() {
            @Override
            public void onScrolled() {
                // Runs on each carousel scroll. The snap helper's snapped position is used
                // directly as an index into cars_manuf_db, so the carousel adapter's order must
                // match that array.
                int manuf_index = m_snapHelper.getSnapPosition(m_recyclerView);

                m_selected_manuf         = cars_database.cars_manuf_db[manuf_index];
                // A new adapter is built on every scroll event, so the model list always shows the
                // models of the manufacturer now snapped.
                CarModelArrayAdapter arrayAdapter = new CarModelArrayAdapter(m_activity, m_selected_manuf.models);

                m_car_models_listView.setAdapter(arrayAdapter);
                m_car_models_listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        int lastVisPos = m_car_models_listView.getLastVisiblePosition();
                    }
                });
            }
        });


        // The carousel adapter is built from the same cars_manuf_db array the scroll callback
        // indexes, which keeps carousel positions and database indexes aligned.
        CarManufRecyclerViewAdapter adapter = new CarManufRecyclerViewAdapter(m_activity, cars_database.cars_manuf_db);
        m_recyclerView.setAdapter(adapter);


        // The scroll callback queries this helper, so it is created and attached here, in the same
        // call that installs that callback.
        m_snapHelper = new CustomLinearSnapHelper();
        m_snapHelper.attachToRecyclerView(m_recyclerView);

    }
}
