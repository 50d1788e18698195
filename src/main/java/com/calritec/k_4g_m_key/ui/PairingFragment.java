/*
 * Pairs the phone with a device by scanning its QR code and matching it against devices the engine
 * reports over BLE. Detected unpaired devices are kept by name, and a scanned code naming one that
 * is advertising starts a connection to it. On connection a keys request is sent, and a keys
 * response with a seed other than -1 stores the keys and moves to the dashboard or to car
 * selection. Otherwise the link is dropped. Engine events and the camera are started in onResume
 * and stopped in onPause, and m_last_qr_text keeps the continuous scanner from handling one code
 * on every frame.
 */
package com.calritec.k_4g_m_key.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.common.MyBaseFragment;
import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.core.AppState;
import com.calritec.k_4g_m_key.core.protocol;
import com.calritec.k_4g_m_key.models.device_t;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.util.HashMap;
import java.util.List;

public class PairingFragment extends MyBaseFragment {
    private static final String TAG = "PairingFragment";

    /**
     * Unpaired devices detected so far, keyed by name; a later detection with the same name
     * replaces the entry. It is created in onCreateView, so it starts empty whenever the view is
     * rebuilt.
     */
    private HashMap<String, device_t> m_available_devices;
    /**
     * Device chosen by the last accepted code, set just before connecting and cleared on back
     * press; connection and keys events are matched against it.
     */
    private device_t m_pairing_device;
    /**
     * Read from the activity parcel on each resume; it stays true unless the parcel is a Boolean.
     */
    private boolean m_show_action_bar;

    private TextView        m_op_textView;  // operation feedback

    private BarcodeView m_qrcode_scanner;

    /**
     * Last decoded code; its fob is copied into the pairing device when keys are granted, so it
     * must still hold the scanned code at that point.
     */
    private device_t qr_device;
    /** The code last handled; the camera reads it on every frame while it stays in view. */
    private String m_last_qr_text;

    public PairingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_pairing, container, false);
        m_available_devices = new HashMap<>();
        m_pairing_device = null;
        init_views(rootView);
        // Pairing needs Bluetooth, so when it is off the activity prompts the user.
        if (!m_activity.isBLEEnabled())
            m_activity.showBluetoothAdminDialog();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Object o = m_activity.getParcel();
        m_show_action_bar = true;
        if (o instanceof Boolean)
            m_show_action_bar = (Boolean)o;

        // Registered on every resume and removed in onPause, so engine events only arrive while
        // this screen is active.
        AppEngine.getInstance().registerEvents(this, new MyAppEngineEvents());
        m_op_textView.setText(getString(R.string.txt_waiting_for_devices));

        // Continuous decoding reports a result for every frame that reads a code, which is why
        // handleResult skips a repeat of the last text.
        m_qrcode_scanner.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                String data = result.getText();
                handleResult(data);
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });

        m_qrcode_scanner.resume();

        // When false, the action bar is left alone and the fragment stack is reset instead.
        if (m_show_action_bar)
            m_activity.getSupportActionBar().show();
        else
            m_activity.resetFragmentStack();

        // Devices detected before a pause are still in the map, so this replaces the waiting text
        // set above.
        if (m_available_devices.size() > 0)
            m_op_textView.setText(getString(R.string.txt_devices_available));
    }

    @Override
    public void onPause() {
        super.onPause();
        AppEngine.getInstance().unregisterEvents(this);
        m_qrcode_scanner.pause();
    }

    @Override
    public void notify(int t_id, Object data) {
        super.notify(t_id, data);

        switch (t_id) {
            case R.string.txt_back:
                m_activity.retFragment();
                break;
            // The device refused the app, so the link to the chosen device is dropped and scanning
            // resumes.
            case R.string.id_device_not_authorized:
                AppEngine.getInstance().bleDisconnect(m_pairing_device);
                m_qrcode_scanner.resume();
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Cancels a pairing in progress by dropping its link and clearing the car entry; the
        // method returns false either way after resuming the scanner.
        if (m_pairing_device != null) {
            AppEngine.getInstance().bleDisconnect(m_pairing_device);
            m_pairing_device = null;
            AppState.set_car_entry(null);
        }

        m_qrcode_scanner.resume();
        return false;
    }

    public void handleResult(String data) {
        // A code is handled once until a new device shows up or a connection drops.
        if (data.equals(m_last_qr_text))
            return;
        m_last_qr_text = data;
        // When decode_qr gives null, no branch runs and resume_qr_scanning stays false.
        qr_device = device_t.decode_qr(data);
        boolean resume_qr_scanning = false;

        if (qr_device != null) {
            if (m_available_devices.containsKey(qr_device.name)) {
                device_t device = m_available_devices.get(qr_device.name);
                // Only an advertising device is connected; a device in any other state is skipped
                // without a message and scanning resumes.
                if (device.state == device_t.state_e.state_advertising_e) {
                    if (!device.paired) {
                        updateStatus(getString(R.string.txt_connecting), false);
                        m_pairing_device = device;
                        // The detected record is updated from the scanned code via assign, and its
                        // initial key is taken from the code before connecting.
                        device.assign(qr_device);
                        m_pairing_device.initial_key = qr_device.initial_key;
                        // Scanning is not resumed on this path; it resumes later on disconnect, on
                        // a refusal, or on back press.
                        AppEngine.getInstance().bleConnectDevice(m_pairing_device);
                    } else {
                        Toast.makeText(m_activity, "device already paired...", Toast.LENGTH_LONG).show();
                        resume_qr_scanning = true;
                    }
                } else {
                    resume_qr_scanning = true;
                }
            } else {
                Toast.makeText(m_activity, "device not found!", Toast.LENGTH_SHORT).show();
                resume_qr_scanning = true;
            }
        }

        if (resume_qr_scanning) {
            m_qrcode_scanner.resume();
        }
    }

    private void init_views(View rootView) {
        ViewGroup root = rootView.findViewById(R.id.root_layout);
        m_op_textView = rootView.findViewById(R.id.op_textView);
        m_qrcode_scanner = rootView.findViewById(R.id.qrcode_view);
    }

    /**
     * Engine callbacks; screen changes here go through updateStatus or runOnUiThread.
     */
    private class MyAppEngineEvents implements AppEngine.AppEngineEvents {
        @Override
        public void onTimerTick(int counter) {
        }

        @Override
        public void onEvent(int t_id, Object o) {
            switch (t_id) {
                case R.string.id_devices_detected:
                    device_t dev = (device_t) o;
                    if (!dev.paired) {
                        // put returns null only for a name not seen before, and then the last code
                        // is forgotten. Example: a code for device A scanned before A was detected
                        // gives "device not found", and once A appears the same code is handled
                        // again.
                        if (m_available_devices.put(dev.name, dev) == null)
                            m_last_qr_text = null;
                        updateStatus(getString(R.string.txt_devices_available), false);
                    }
                    break;
                case R.string.id_device_connected:
                    dev = (device_t) o;
                    // Only the device chosen from a QR code gets a keys request, and MAC addresses
                    // are compared ignoring case; other connections are ignored.
                    if (m_pairing_device != null && m_pairing_device.macaddr.equalsIgnoreCase(dev.macaddr)) {
                        updateStatus(getString(R.string.txt_pairing), false);
                        protocol.keysRequest(dev);
                    }
                    break;
                case R.string.id_device_disconnected:
                    // Forgetting the last code lets the same code retry after a dropped link, and
                    // the scanner is resumed.
                    m_last_qr_text = null;
                    updateStatus(getString(R.string.txt_waiting_for_devices), true);
                    break;
                case R.string.id_rx:
                    if (o instanceof protocol.app_prot_msg_t) {
                        protocol.app_prot_msg_t msg = (protocol.app_prot_msg_t) o;
                        if (msg.body.v instanceof protocol.app_prot_msg_body_keys_response_t) {
                            protocol.app_prot_msg_body_keys_response_t keys_response = (protocol.app_prot_msg_body_keys_response_t)msg.body.v;
                            // A seed of -1 marks a refused request.
                            boolean keys_granted = keys_response.seed != -1;
                            if (keys_granted) {
                                m_pairing_device.keys = keys_response.keys;
                                m_pairing_device.fob = qr_device.fob;

                                m_activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A model_id of -1 makes the user root and goes to car
                                        // selection without storing the device or marking it
                                        // paired; any other value stores the device as paired and
                                        // opens the dashboard.
                                        if (m_pairing_device.model_id != -1) {
                                            m_pairing_device.root_user = false;
                                            m_pairing_device.paired = true;     // device has been paired

                                            AppEngine.getInstance().bleStoreDeviceRecord(m_pairing_device);
                                            m_activity.switchContent(R.id.action_pairingToDashboard, m_pairing_device);
                                        } else {
                                            m_pairing_device.root_user = true;
                                            m_activity.switchContent(R.id.action_pairingToCarSelection, m_pairing_device);
                                        }
                                    }
                                });
                            } else {
                                // device not authorized
                                AppEngine.getInstance().bleDisconnect(m_pairing_device);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Posts the text change to the UI thread, resuming the scanner first when asked.
     */
    public void updateStatus(String status, boolean resume_qr_scanning) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resume_qr_scanning)
                    m_qrcode_scanner.resume();
                m_op_textView.setText(status);
            }
        });
    }
}
