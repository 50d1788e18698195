/*
 * Runs a Nordic DFU firmware update on the device handed over by the activity. onResume registers
 * for AppEngine events and starts a scan with "DfuTarg". When an advertising device whose address
 * matches the target except for its last character is detected, it is connected. The connected
 * event then calls dfu_start, which registers the progress listener and starts DfuService with the
 * zip bundled as a raw resource. Listener callbacks write status and progress to the views, and
 * completion opens a dialog whose OK returns to the previous screen. onPause unregisters both
 * listeners.
 */
package com.calritec.k_4g_m_key.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.common.MyBaseFragment;
import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.models.device_t;
import com.calritec.k_4g_m_key.services.DfuService;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuFragment extends MyBaseFragment implements View.OnClickListener {
    private static final String TAG = "DfuFragment";
    private static final String DFU_FNAME = "app_dfu_package.zip";

    private device_t m_device;
    private String m_dfu_filename_temp;
    /**
     * Non-null once an update has been started, which tells onResume to re-register the progress
     * listener after a pause.
     */
    private DfuServiceController dfuServiceController;
    private TextView m_status_textView;
    private ProgressBar m_dfu_progrssBar;
    /**
     * Set when the library reports completion and cleared on every resume.
     */
    private boolean m_dfu_done;

    /**
     * Each callback writes straight into this fragment's views, so it only stays registered
     * between dfu_start or onResume and onPause.
     */
    private DfuProgressListenerAdapter dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
            Log.e(TAG, "onDfuProcessStarted");
            m_status_textView.setText(getString(R.string.dfu_status_uploading));
        }

        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            m_status_textView.setText(getString(R.string.dfu_status_connecting));
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            m_status_textView.setText(getString(R.string.dfu_status_disconnecting));
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // percent comes from the library as 0 to 100 and is passed to the bar unchanged.
            Log.d(TAG, String.format("%d done", percent));
            m_dfu_progrssBar.setProgress(percent);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.e(TAG, "Error during dfu process : " + message);
            // The library's own error message text is shown as the status.
            m_status_textView.setText(message);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            Log.e(TAG, "onDfuAborted");
            m_status_textView.setText(getString(R.string.dfu_status_aborted));
        }
        @Override
        public void onDfuCompleted(String deviceAddress) {
            Log.e(TAG, "onDfuCompleted");
            m_dfu_done = true;
            // The finished dialog is the only way this screen leaves on its own after a successful
            // update.
            DfuFinishedDialog dialog = new DfuFinishedDialog();
            dialog.show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root_view = inflater.inflate(R.layout.fragment_dfu, container, false);
        init_views(root_view);

        // Creates the notification channel that the DFU service posts its progress notification
        // to; Android 8 and later require a channel.
        DfuServiceInitiator.createDfuNotificationChannel(m_activity);

        return root_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The device to update arrives as the activity's parcel. It is read again on each resume,
        // which replaces any bootloader record stored during an earlier pass.
        m_device = (device_t)m_activity.getParcel();
        AppEngine.getInstance().registerEvents(this, new MyAppEngineEvents());
        // Scanning is started with "DfuTarg" so that detected devices come back through
        // id_devices_detected in MyAppEngineEvents.
        AppEngine.getInstance().bleStartScanning("DfuTarg");
        m_dfu_done = false;
        // Only re-registers when a transfer was already started, so progress keeps showing after a
        // pause during an update.
        if (dfuServiceController != null)
            DfuServiceListenerHelper.registerProgressListener(m_activity, dfuProgressListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both registrations are dropped so a paused fragment gets neither engine events nor DFU
        // callbacks.
        AppEngine.getInstance().unregisterEvents(this);
        DfuServiceListenerHelper.unregisterProgressListener(m_activity, dfuProgressListener);
    }

    private class MyAppEngineEvents implements AppEngine.AppEngineEvents {
        @Override
        public void onEvent(int event, Object params) {
            switch (event) {
                case R.string.id_devices_detected: {
                    device_t t = (device_t) params;
                    // the DFU bootloader advertises with an address differing only in the last character
                    String dfu_mac_check = m_device.macaddr.substring(0, m_device.macaddr.length() - 1);
                    // Example: target AA:BB:CC:DD:EE:F0 gives the prefix AA:BB:CC:DD:EE:F, and a
                    // detected aa:bb:cc:dd:ee:f1 matches because the comparison ignores case.
                    if (t.macaddr.substring(0, t.macaddr.length() - 1).equalsIgnoreCase(dfu_mac_check))
                        if (t.state == device_t.state_e.state_advertising_e) {
                            AppEngine.getInstance().bleConnectDevice(t);
                            m_device = t;
                        }
                }
                break;
                case R.string.id_dfu_device_connected: {
                    // The connected record replaces m_device and is used to start the update.
                    m_device = (device_t)params;
                    dfu_start(m_device, m_dfu_filename_temp);
                }
                break;
                case R.string.txt_back:
                    m_activity.retFragment();
                break;
            }
        }

        @Override
        public void onTimerTick(int tickInterval) {
        }
    }

    /**
     * Declared static because the fragment manager must be able to recreate a DialogFragment
     * through its no-argument constructor.
     */
    public static class DfuFinishedDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
            builder.setTitle(R.string.txt_dfu_finished)
                    .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            m_activity.retFragment();
                        }
                    });
            return builder.create();
        }

        public void show() {
            // Shown through the activity's support fragment manager with TAG as the fragment tag.
            this.show(m_activity.getSupportFragmentManager(), TAG);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    private void init_views(View root_view) {
        ViewGroup view_root = root_view.findViewById(R.id.root_layout);
        m_status_textView = root_view.findViewById(R.id.op_textView);
        m_dfu_progrssBar = root_view.findViewById(R.id.dfu_progressBar);
    }

    /**
     * Registers the progress listener before starting, so the service's first events are not
     * missed. It targets the BluetoothDevice's address and name, with packet receipt notifications
     * and buttonless secure DFU enabled. The firmware always comes from the raw resource
     * app_dfu_package.
     */
    public void dfu_start(device_t device, String dfu_fname) {
        Log.d(TAG, "Install Dfu Package on : " + device.name);
        final BluetoothDevice device_ex = device.device;

        DfuServiceListenerHelper.registerProgressListener(m_activity, dfuProgressListener);
        DfuServiceInitiator starter = new DfuServiceInitiator(device_ex.getAddress())
                .setDeviceName(device_ex.getName())
                .setPacketsReceiptNotificationsEnabled(true)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        starter.setZip(R.raw.app_dfu_package);
        // The returned controller is kept so that onResume can tell an update was started.
        dfuServiceController = starter.start(m_activity, DfuService.class);

    }
}
