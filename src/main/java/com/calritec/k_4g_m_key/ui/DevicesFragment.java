/*
 * Shows the saved devices in a list and opens a device's settings when its row is tapped. onResume
 * rebuilds the list from the devices table, swapping in the live record for any device AppEngine
 * reports as connected, and adds an "add device" toolbar item that onPause removes again. notify
 * marks a device idle on disconnect, restores the menu item, unchecks the dashboard switch before
 * going to pairing, and handles back. The disconnect branch walks the list that onResume builds,
 * so it depends on a resume having happened first.
 */
package com.calritec.k_4g_m_key.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.adapters.DeviceArrayAdapter;
import com.calritec.k_4g_m_key.common.MyBaseFragment;
import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.db.DataBaseManager;
import com.calritec.k_4g_m_key.models.device_t;

import java.util.ArrayList;

public class DevicesFragment extends MyBaseFragment {
    private static final String TAG = "DevicesFragment";

    /**
     * Static, so every instance shares one list, and each resume replaces it. The adapter and the
     * row-click handler get this same object, so a row position is also an index into it.
     */
    private static ArrayList<device_t> m_devices_list;

    //== widgets
    private ListView m_devices_listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root_view = inflater.inflate(R.layout.fragment_devices, container, false);
        init_views(root_view);
        return root_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title, list and menu item are set up on every resume, so returning from another screen
        // shows current database content and connection states.
        m_activity.setToolbarTitle(getString(R.string.id_devices_fragment));
        init_devices_list();
        m_activity.addMenuItem(R.string.txt_add_new_device, R.string.txt_add_new_device, R.drawable.ico_plus, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the item here keeps the add button off the screens that replace this one.
        m_activity.removeMenuItem(R.string.txt_add_new_device);
    }

    @Override
    public void notify(int id, Object data) {
        super.notify(id,data);
        if (id == R.string.id_device_disconnected) {
            // The sender must pass a device_t for this id; only macaddr is read from it, compared
            // ignoring case.
            device_t device = (device_t)data;
            // mark the first listed device with the same address as idle
            for (device_t mdevice: m_devices_list)
                if (device.macaddr.equalsIgnoreCase(mdevice.macaddr)) {
                    mdevice.state = device_t.state_e.state_idle_e;
                    break;
                }
            return;
        }

        switch (id) {
            case R.string.id_menu_shown:
                // A rebuilt menu gets the item again while the list is shown.
                if (isResumed())
                    m_activity.addMenuItem(R.string.txt_add_new_device, R.string.txt_add_new_device, R.drawable.ico_plus, null);
            break;
            case R.string.txt_add_new_device:
                // The dashboard may not exist yet, so its control-type switch is only unchecked
                // when an instance is returned.
                DashboardFragment dashboardFragment = DashboardFragment.getInstance();
                if (dashboardFragment != null)
                    dashboardFragment.mkeyControlTypeSwitch.setChecked(false);
                m_activity.switchContent(R.id.action_DevicesToPairing, true);
            break;
            case R.string.txt_back:
                m_activity.retFragment();
            break;
        }
    }

    private void init_devices_list() {
        m_devices_list = new ArrayList<>();

        // The loop reads the current row before moving on, so it expects getAll to return a cursor
        // already on its first row. The count check keeps an empty table from reading a row that
        // isn't there. Example: three stored rows, one of them connected, give three entries, one
        // of them the connected-device record from AppEngine.
        Cursor cur_devices = DataBaseManager.m_devices_table.getAll();
        if ((cur_devices != null) && (cur_devices.getCount() > 0))
            do {
                device_t dev_toadd = DataBaseManager.m_devices_table.fromCursor(cur_devices, new device_t());
                device_t connected_ret = AppEngine.getInstance().search_connected_ble_device(dev_toadd.macaddr);
                if (connected_ret != null) dev_toadd = connected_ret;
                m_devices_list.add(dev_toadd);
            } while (cur_devices.moveToNext());
        // The cursor is closed whether or not any rows were read.
        if (cur_devices != null)
            cur_devices.close();

        // The adapter wraps the freshly built list, so rows line up with m_devices_list indices.
        DeviceArrayAdapter adapter = new DeviceArrayAdapter(m_activity, m_devices_list);
        m_devices_listView.setAdapter(adapter);
    }

    private void init_views(View root_view) {
        ViewGroup view_root = root_view.findViewById(R.id.root_layout);
        m_devices_listView = root_view.findViewById(R.id.devices_listView);

        m_devices_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the tapped row's position and picks the device passed on to the settings
                // screen.
                device_t t = m_devices_list.get(i);
                m_activity.switchContent(R.id.action_DevicesToDeviceSettings, t);
            }
        });
    }
}
