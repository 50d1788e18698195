/*
 * Sells a device by invalidating its access and handing the buyer a QR code. A confirmed sell-type
 * share request answered with a nonzero status removes the stored record, disconnects, and shows a
 * code made of the device name, a colon and the volatile key in hex. Revert from the side menu
 * scans for the device by name, connects, requests keys, and on the keys response stores the
 * device as paired again and returns. m_revert chooses how connections and share responses are
 * treated; outside a revert every connection is dropped, and scanning is stopped on resume and
 * restarted only by Revert.
 */
package com.calritec.k_4g_m_key.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.core.protocol;
import com.calritec.k_4g_m_key.core.protocol.app_prot_msg_body_keys_response_t;
import com.calritec.k_4g_m_key.core.protocol.app_prot_msg_body_share_rsp_t;
import com.calritec.k_4g_m_key.core.protocol.app_prot_msg_t;
import com.calritec.k_4g_m_key.models.device_t;
import com.calritec.k_4g_m_key.utils.StringUtils;

import java.util.TimerTask;

public class SellDeviceFragment extends IShareDeviceFragment implements View.OnClickListener {
    private static final String TAG = "SellDeviceFragment";
    /**
     * True from the Revert tap until a keys response arrives; cleared on every resume.
     */
    private boolean m_revert;
    /**
     * Set only by a sell response with nonzero status; from then on the action button returns
     * instead of asking for confirmation.
     */
    private boolean m_done_invalidating;

    @Override
    public void onResume() {
        super.onResume();
        m_activity.setToolbarTitle(getString(R.string.id_sell_fragment));
        m_action_button.setVisibility(View.VISIBLE);
        m_action_button.setOnClickListener(this);
        m_action_button.setText(R.string.txt_sell);
        set_title(getString(R.string.txt_sell_scan_now));
        AppEngine.getInstance().bleStopScanning();
        // Revert is added on each resume and removed in onPause, so it only shows on this screen.
        m_activity.addMenuItemSideMenu(R.string.txt_revert, R.string.txt_revert, R.drawable.ico_back, null);
        m_revert = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        m_activity.removeMenuItem(R.string.txt_revert);
    }

    @Override
    public void notify(int t_id, Object data) {
        super.notify(t_id, data);
        switch (t_id) {
            case R.string.txt_back:
                ret();
                break;
            case R.string.id_menu_shown:
                // A rebuilt menu gets Revert again while the sell screen is shown.
                if (isResumed())
                    m_activity.addMenuItemSideMenu(R.string.txt_revert, R.string.txt_revert, R.drawable.ico_back, null);
                break;
            case R.string.id_devices_detected:
                device_t dev = (device_t)data;
                // Names are compared ignoring case. A device already connecting is skipped, so a
                // repeated detection does not start a second connect.
                if (m_revert && (dev != null) && dev.name.equalsIgnoreCase(m_device.name)) {
                    if (m_device.state != device_t.state_e.state_connecting_e) {
                        AppEngine.getInstance().bleConnectDevice(m_device);
                        AppEngine.getInstance().bleStopScanning();
                    }
                }
                break;
            case R.string.id_device_connected:
                dev = (device_t) data;
                if (m_revert) {
                    if ((dev != null) && dev.macaddr.equalsIgnoreCase(m_device.macaddr))
                        protocol.keysRequest(m_device);
                }
                else
                    AppEngine.getInstance().bleDisconnect(dev);
                break;
            case R.string.id_rx:
                if (data instanceof app_prot_msg_t) {
                    app_prot_msg_t msg = (app_prot_msg_t)data;
                    if(msg.body.v instanceof app_prot_msg_body_share_rsp_t) {
                        app_prot_msg_body_share_rsp_t rsp = (app_prot_msg_body_share_rsp_t)msg.body.v;

                        if (m_revert) {
                            // During a revert, the volatile key from the response becomes the
                            // initial key before keys are requested.
                            m_device.initial_key = rsp.volatile_key;
                            protocol.keysRequest(m_device);
                        } else {
                            // Status 0 means the car switch must be on. The flag is cleared, so
                            // the next tap opens the confirmation again.
                            if (rsp.status != 0) {
                                AppEngine.getInstance().bleRemoveDeviceRecord(m_device);
                                // Revert pairs again with the key the buyer would get.
                                m_device.initial_key = rsp.volatile_key;
                                AppEngine.getInstance().bleDisconnect(m_device);

                                // The QR text is the device name, a colon, and then the key as hex
                                // from buf2hex_str.
                                String encoded = m_device.name + ":" + StringUtils.buf2hex_str(rsp.volatile_key);

                                qrcode_encode(encoded);
                                m_action_button.setText(R.string.txt_back);
                                m_done_invalidating = true;
                            } else {
                                Toast.makeText(m_activity, R.string.txt_car_switch_should_be_on, Toast.LENGTH_LONG).show();
                                m_done_invalidating = false; // allow submitting again
                            }
                        }
                    } else if (msg.body.v instanceof app_prot_msg_body_keys_response_t) {
                        // Handled whatever m_revert is: the received keys are stored, the device
                        // is marked paired and saved, the revert ends, and the screen returns.
                        app_prot_msg_body_keys_response_t keys_response = (app_prot_msg_body_keys_response_t)msg.body.v;
                        m_device.keys = keys_response.keys;
                        m_device.paired = true;
                        AppEngine.getInstance().bleStoreDeviceRecord(m_device);
                        m_revert = false;
                        ret();
                    }
                }
                break;
            case R.string.txt_submit:
                m_activity.retFragment();
                break;
            case R.string.txt_revert:
                // Revert hides the sale code and starts scanning; the detected-device case above
                // then reconnects to this device.
                set_title(getString(R.string.txt_reverting));
                qrcode_hide();
                m_revert = true;
                AppEngine.getInstance().bleStartScanning(null);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invalidate_button:
                // Before a successful sale the tap opens the confirmation dialog; after one it
                // returns.
                if (!m_done_invalidating) {
                    DeviceSellConfirmationDialog dialog = new DeviceSellConfirmationDialog(m_device);
                    dialog.show();
                } else {
                    ret();
                }
                break;
        }
    }

    private void ret() {
        m_activity.retFragment();
    }

    /**
     * Confirmation cannot be dismissed by tapping outside. Yes sends a sell share request, and
     * cancel sends nothing.
     */
    public static class DeviceSellConfirmationDialog extends DialogFragment {
        private device_t device;

        /**
         * Needed when the framework recreates the dialog; device then stays null.
         */
        public DeviceSellConfirmationDialog() {}

        public DeviceSellConfirmationDialog(device_t t_dev) {
            device = t_dev;
        }

        @Override
        public Dialog onCreateDialog(Bundle b) {
            AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
            builder.setCancelable(false);
            // The fragment's own cancelable flag is what DialogFragment applies to the shown
            // dialog, so both are set.
            setCancelable(false);
            builder.setTitle(R.string.txt_warning);
            builder.setMessage(R.string.txt_sell_extra_confirm)
                    .setPositiveButton(R.string.txt_yes_sell, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // the device should be invalidated now
                            protocol.shareRequest(device, protocol.share_type_sell_e);
                        }
                    }).setNeutralButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            // create the AlertDialog object and return it
            return builder.create();
        }

        public void show() {
            // Shown with the outer class's TAG as the fragment tag.
            show(m_activity.getSupportFragmentManager(), TAG);
        }
    }

    private class DevicePairedTimerTask extends TimerTask {

        @Override
        public void run() {
        }
    }
}
