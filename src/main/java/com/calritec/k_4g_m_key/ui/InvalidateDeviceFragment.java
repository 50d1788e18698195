/*
 * Share screen that invalidates a device's keys and then fetches new ones. The first button press
 * sends an invalidate share request and turns the button into back; the second press leaves.
 * Replies arrive through notify as id_rx messages. A share response stores its volatile key as the
 * device's initial key and requests keys, and a keys response stores the keys and saves them
 * through AppState. Connection events keep m_device current, and scanning is stopped on resume.
 */
package com.calritec.k_4g_m_key.ui;

import android.util.Log;
import android.view.View;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.core.AppState;
import com.calritec.k_4g_m_key.core.protocol;
import com.calritec.k_4g_m_key.models.device_t;

public class InvalidateDeviceFragment extends IShareDeviceFragment implements View.OnClickListener {
    private static final String TAG = "InvalidateDeviceFragment";

    /**
     * Chooses what the button does, sending the request or leaving; reset on every resume.
     */
    private boolean m_done_invalidating;

    @Override
    public void onResume() {
        super.onResume();

        m_activity.setToolbarTitle(getString(R.string.id_invalidate_fragment));

        m_action_button.setVisibility(View.VISIBLE);
        m_action_button.setOnClickListener(this);
        m_action_button.setText(R.string.txt_invalidate);

        set_title(getString(R.string.txt_invalidate_now));
        // Scanning stays off while this screen is shown; the base onPause restarts it.
        AppEngine.getInstance().bleStopScanning();
        m_done_invalidating = false;
    }

    @Override
    public void notify(int id, Object data) {
        super.notify(id, data);
        switch (id) {
            case R.string.id_device_connected:
                // A newly connected device replaces the one from the parcel, and a disconnect
                // clears it.
                m_device = (device_t)data;
            break;
            case R.string.id_device_disconnected:
                m_device = null;
            break;
            case R.string.txt_submit:
                m_activity.retFragment();
            break;
            case R.string.txt_back:
                m_activity.retFragment();
            break;
            case R.string.id_rx: {
                if (data instanceof protocol.app_prot_msg_t)
                {
                    protocol.app_prot_msg_t msg = (protocol.app_prot_msg_t) data;
                    // The order of steps is a share response, then a keys request, then a keys
                    // response that is saved. Both branches write into m_device, so they need a
                    // device to be set.
                    if (msg.body.v instanceof protocol.app_prot_msg_body_share_rsp_t)
                    {
                        protocol.app_prot_msg_body_share_rsp_t share_rsp = (protocol.app_prot_msg_body_share_rsp_t)msg.body.v;
                        m_device.initial_key = share_rsp.volatile_key;
                        Log.d(TAG, "got volatile key response");
                        protocol.keysRequest(m_device);
                    } else
                    if (msg.body.v instanceof protocol.app_prot_msg_body_keys_response_t)
                    {
                        protocol.app_prot_msg_body_keys_response_t keys_rsp = (protocol.app_prot_msg_body_keys_response_t)msg.body.v;
                        m_device.keys = keys_rsp.keys;
                        Log.d(TAG, "got new keys");
                        AppState.save_keys(m_device);
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invalidate_button:
                // The label changes to back at the same moment the request is sent, so a second
                // press leaves without sending again.
                if (!m_done_invalidating) {
                    protocol.shareRequest(m_device, protocol.share_type_invalidate_e);
                    m_action_button.setText(R.string.txt_back);
                    m_done_invalidating = true;
                } else
                    m_activity.retFragment();
                break;
        }
    }
}
