package com.calritec.k_4g_m_key.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.models.device_t;
import com.calritec.k_4g_m_key.views.DeviceEntryView;

import java.util.ArrayList;

/**
 * One DeviceEntryView a stored box, a connected one marked so. The row takes the touches
 * itself, so its click is handed on as the list's item click.
 */
public class DeviceArrayAdapter extends ArrayAdapter<device_t> {

    public DeviceArrayAdapter(Context context, ArrayList<device_t> devices) {
        super(context, 0, devices);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        device_t device = getItem(position);
        DeviceEntryView view = new DeviceEntryView(getContext(), device,
                v -> ((AdapterView<?>) parent).performItemClick(v, position, getItemId(position)));
        if (device.state == device_t.state_e.state_connected_e)
            ((TextView) view.findViewById(R.id.device_name_textView)).append(" " + getContext().getString(R.string.txt_connected));
        return view;
    }
}
