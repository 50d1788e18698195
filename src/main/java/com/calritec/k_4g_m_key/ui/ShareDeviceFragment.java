/*
 * The first tap on the action button sends a share-type request and turns the button into Back; a
 * second tap returns. The reply is handled in notify, where a nonzero status shows the code and
 * drops the link, and status 0 shows a toast. m_device follows connect and disconnect events, and
 * scanning is stopped on resume.
 */
package com.calritec.k_4g_m_key.ui;

import android.view.View;
import android.widget.Toast;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.core.protocol;
import com.calritec.k_4g_m_key.core.protocol.app_prot_msg_body_share_rsp_t;
import com.calritec.k_4g_m_key.core.protocol.app_prot_msg_t;
import com.calritec.k_4g_m_key.models.device_t;
import com.calritec.k_4g_m_key.utils.StringUtils;

/**
 * Shares a device. It sends a share request, then shows a QR code built from the device and
 * the returned volatile key.
 */
public class ShareDeviceFragment extends IShareDeviceFragment implements View.OnClickListener {
    private static final String TAG = "ShareDeviceFragment";
    /**
     * Set by the first tap and cleared on every resume.
     */
    private boolean m_done_invalidating;

    public ShareDeviceFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        m_activity.setToolbarTitle(getString(R.string.id_share_fragment));
        m_action_button.setVisibility(View.VISIBLE);
        m_action_button.setOnClickListener(this);
        m_action_button.setText(R.string.txt_share);
        set_title(getString(R.string.txt_share_now));
        AppEngine.getInstance().bleStopScanning();
        m_done_invalidating = false;
    }

    @Override
    public void notify(int t_id, Object data) {
        super.notify(t_id, data);
        switch (t_id) {
            case R.string.txt_back:
                m_activity.retFragment();
                break;
            case R.string.id_device_connected:
                // Each connection replaces m_device, so the code is built from the device that
                // connected last.
                m_device = (device_t) data;
                break;
            case R.string.id_device_disconnected:
                m_device = null;
                break;
            case R.string.id_rx:
                if (data instanceof app_prot_msg_t) {
                    app_prot_msg_t msg = (app_prot_msg_t) data;
                    if (msg.body.v instanceof app_prot_msg_body_share_rsp_t) {
                        app_prot_msg_body_share_rsp_t rsp = (app_prot_msg_body_share_rsp_t) msg.body.v;

                        // On status 0 only a toast appears, and the button still reads Back
                        // because the flag was set at tap time.
                        if (rsp.status != 0) {
                            String encoded = device_t.encode_qr(m_device, StringUtils.buf2hex_str(rsp.volatile_key));
                            qrcode_encode(encoded);
                            AppEngine.getInstance().bleDisconnect(m_device);
                        } else {
                            Toast.makeText(m_activity, R.string.txt_car_switch_should_be_on, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case R.string.txt_submit:
                m_activity.retFragment();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.invalidate_button:
                if (!m_done_invalidating) {
                    protocol.shareRequest(m_device, protocol.share_type_share_e);
                    // The button changes to Back when the request is sent, before any reply
                    // arrives.
                    m_action_button.setText(R.string.txt_back);
                    m_done_invalidating = true;
                } else {
                    m_activity.retFragment();
                }
                break;
        }
    }
}
