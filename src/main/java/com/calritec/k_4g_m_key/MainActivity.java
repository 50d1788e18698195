/*
 * Hosts the app's main screen. It keeps a portrait toolbar with an options menu and a custom
 * action-bar strip that other screens fill through its public helpers, and it watches Bluetooth
 * and GPS state so it can ask the user, in modal dialogs, to switch them on. On start it asks the
 * server for a refreshed token for the stored box id and saves it. On stop, while the dashboard's
 * control switch is on, it sends a close-connection request. BLE scanning runs between resume and
 * pause, stops while the adapter turns off, and restarts when it comes back on or a permission
 * reply arrives.
 */
package com.calritec.k_4g_m_key;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;

import com.calritec.k_4g_m_key.common.MyBaseAppCompatActivity;
import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.core.Configuration;
import com.calritec.k_4g_m_key.core.MyApplication;
import com.calritec.k_4g_m_key.models.device_t;
import com.calritec.k_4g_m_key.services.RefreshMessage;
import com.calritec.k_4g_m_key.services.SendCloseConnectionRequest;
import com.calritec.k_4g_m_key.services.ValidateRefreshResponse;
import com.calritec.k_4g_m_key.services.ValidateSendCloseConnectionResponse;
import com.calritec.k_4g_m_key.ui.DashboardFragment;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends MyBaseAppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    private Toolbar m_toolbar;
    /**
     * Set in onCreateOptionsMenu and null before that; until then the menu helpers below do
     * nothing and getMenuCount returns -1.
     */
    private Menu m_menu;
    /**
     * Set in onCreate, so customActionBarAdd and customActionBarReset must not run before it.
     */
    private LinearLayout m_custom_container_linearLayout;

    /**
     * Set from isBLEEnabled on each resume that checks Bluetooth, and set to true when the
     * receiver sees STATE_ON.
     */
    private boolean m_ble_enabled;
    /**
     * Non-null while a Bluetooth prompt is tracked; STATE_ON dismisses it and clears this field.
     */
    private BluetoothAdminDialog m_ble_admin_dialog;
    /**
     * A null value is what lets locationChangedCheck open a new prompt, so repeated provider
     * broadcasts do not stack location dialogs.
     */
    private LocationAdminDialog m_location_admin_dialog;

    /**
     * Guard the two registerReceiver calls so a resume registers each filter only once; onPause
     * clears both after its single unregister.
     */
    private boolean m_receiver_registered, m_receiver_location_registered;

    /**
     * Asks ActivityManager to wipe this app's user data; any exception is printed and swallowed.
     */
    private void clearAppData() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            am.clearApplicationUserData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        m_toolbar = findViewById(R.id.toolbar);
        // Empty until setToolbarTitle gives a title.
        m_toolbar.setTitle("");
        
        setSupportActionBar(m_toolbar);

        m_custom_container_linearLayout = findViewById(R.id.custom_container_linearLayout);

        // Both start false so the first onResume registers the receiver for both filters.
        m_receiver_registered = false;
        m_receiver_location_registered = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        String mk4g_id = Configuration.getString(Configuration.BaseConfig.mk4g_id);

        // An empty id skips the refresh request entirely.
        if (!mk4g_id.equals(""))
        {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("MKeyId", mk4g_id);

            Call<ValidateRefreshResponse> call = AppEngine.getInstance().apiService.validateRefresh(hashMap);
            // The call is enqueued, so onStart returns before the reply arrives and the token may
            // be stored some time later.
            call.enqueue(new Callback<ValidateRefreshResponse>(){
                @Override
                public void onResponse(Call<ValidateRefreshResponse> call, Response<ValidateRefreshResponse> response) {
                    if(response.isSuccessful()) {
                        ValidateRefreshResponse validateRefreshResponse = response.body();
                        if(validateRefreshResponse != null) {
                            String status = validateRefreshResponse.getStatus();
                            JsonElement messageObject = validateRefreshResponse.getMessage();

                            Gson gson = new Gson();
                            // The message is parsed only when the status is "success", and only
                            // then is the token stored. Any other status, an unsuccessful HTTP
                            // code or a network failure only logs, and the stored token stays as
                            // it was.
                            if(status.equals("success")) {
                                RefreshMessage refreshMessage = gson.fromJson(messageObject, RefreshMessage.class);
                                // token save in configuration file
                                Configuration.setString(Configuration.BaseConfig.jwt_token, refreshMessage.getRefreshToken());
                            }
                            else {
                                Log.i("debug", "err");
                            }
                        }
                    }
                    else {
                        Log.i("debug", "err");
                    }
                }
                @Override
                public void onFailure(Call<ValidateRefreshResponse> call, Throwable t) {
                    Log.i("debug", "err");
                }
            });
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        // `&&` binds tighter than `||`, so the check is skipped only when the dashboard exists,
        // its switch is checked and it is visible. With the switch checked but the dashboard
        // hidden, the check still runs.
        if(DashboardFragment.getInstance() == null
                || DashboardFragment.getInstance() != null && (!DashboardFragment.getInstance().mkeyControlTypeSwitch.isChecked() || !DashboardFragment.getInstance().isVisible())) {
            m_ble_enabled = isBLEEnabled();

            if (!m_ble_enabled) {
                // Scanning is not started here; it starts later from the receiver's STATE_ON
                // branch.
                showBluetoothAdminDialog();
            } else {
                AppEngine.getInstance().bleStartScanning(null);
            }
        }

        // GPS is checked on every resume, whatever the dashboard state.
        locationChangedCheck();

        if (!m_receiver_registered)
        {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The same receiver is registered for a second filter below, so one onReceive handles
            // both broadcasts.
            registerReceiver(mReceiver, filter);

            m_receiver_registered = true;
        }

        if (!m_receiver_location_registered)
        {
            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            registerReceiver(mReceiver, filter);

            m_receiver_location_registered = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scanning stops whenever the activity leaves the foreground; the next onResume may start
        // it again.
        AppEngine.getInstance().bleStopScanning();

        // A single unregister removes the receiver for both filters, so both flags go back to
        // false and the next resume registers both again.
        unregisterReceiver(mReceiver);
        m_receiver_registered = false;
        m_receiver_location_registered = false;
    }

    // Closing connection with the server
    @Override
    protected void onStop() {
        super.onStop();

        String mk4g_id = Configuration.getString(Configuration.BaseConfig.mk4g_id);

        // The request is sent only when the dashboard exists and its control switch is checked; an
        // empty stored id also skips it.
        if(DashboardFragment.getInstance() != null && DashboardFragment.getInstance().mkeyControlTypeSwitch.isChecked()) {
            if (!mk4g_id.equals("")) {
                // The reply may come after the dashboard is destroyed, so the flag is cleared on
                // the dashboard whose connection this closes.
                DashboardFragment dashboard = DashboardFragment.getInstance();
                SendCloseConnectionRequest sendCloseConnectionRequest = new SendCloseConnectionRequest(mk4g_id, "");
                Call<ValidateSendCloseConnectionResponse> call = AppEngine.getInstance().apiService.sendCloseConnection(sendCloseConnectionRequest);
                call.enqueue(new Callback<ValidateSendCloseConnectionResponse>() {
                    @Override
                    public void onResponse(Call<ValidateSendCloseConnectionResponse> call, Response<ValidateSendCloseConnectionResponse> response) {
                        if (response.isSuccessful()) {
                            ValidateSendCloseConnectionResponse validateSendCloseConnectionResponse = response.body();
                            if("success".equals(validateSendCloseConnectionResponse.getStatus())) {
                                String myMessage = validateSendCloseConnectionResponse.getMessage();
                                if(myMessage != null)
                                {
                                    // Only the message "901" counts as a closed connection and
                                    // clears the dashboard's flag; any other message is just
                                    // logged.
                                    if (myMessage.equals("901")) {
                                        Log.v("Close connection", "Close connection success");
                                        dashboard.is_mkey_4g_connected = false;
                                    }
                                    else {
                                        Log.v("Close connection", "Close connection error " + myMessage);
                                    }
                                }
                                else {
                                    Log.v("Close connection", "Close connection error, message is null");
                                }

                            }
                            else {
                                Log.v("Close connection", "Close connection error " + validateSendCloseConnectionResponse.getStatus());
                            }
                        } else if(response.code() == 403) {
                            Log.v("Close connection", "Close connection error "+ response.code());
                        } else {
                            Log.v("Close connection", "Close connection error "+ response.code());
                        }
                    }
                    @Override
                    public void onFailure(Call<ValidateSendCloseConnectionResponse> call, Throwable t) {
                        // Cancellation and other failures differ only in the log text; neither
                        // changes the dashboard's flag.
                        if (call.isCanceled()) {
                            Log.v("Close connection", "Close connection call canceled");
                        } else {
                            Log.v("Close connection", "Close connection error ");
                        }
                    }
                });
            }
        }
    }

    /**
     * A stored box that refuses this phone gets the offer to remove its record; the shown screen
     * gets the event as every other.
     */
    @Override
    public void notify(int id, Object data) {
        // data must be a device_t whenever id is id_device_not_authorized, or the cast fails; a
        // device whose id is -1 gets no dialog.
        if (id == R.string.id_device_not_authorized && ((device_t) data).id != -1)
            new DeviceNotAuthorized((device_t) data).show();
        // Passed on for every id, including the one that opened the dialog.
        super.notify(id, data);
    }

    //region menu management
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so addMenuItem, removeMenuItem and getMenuCount can change the menu after it is
        // built.
        m_menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);

        Log.d(TAG, "got menu");
        // Sent after inflation, so handlers of this event can already add items through m_menu.
        notify(R.string.id_menu_shown, null);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item's id and title go through notify before the default handling.
        notify(item.getItemId(), item.getTitle());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Scanning restarts after any permission reply, whatever was granted or denied.
        AppEngine.getInstance().bleStartScanning(null);
    }

    //endregion
    //region broadcast receiver related
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which matches no case below and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch(state){
                    case BluetoothAdapter.STATE_OFF:
                    {
                        if (DashboardFragment.getInstance() != null)
                            DashboardFragment.getInstance().setDevice(null);

                        // The loop runs over a copy, so it is unaffected if disconnecting changes
                        // the engine's list.
                        ArrayList<device_t> devices = new ArrayList<>(AppEngine.getInstance().bleGetConnectedDevices());
                        for (device_t device : devices)
                        {
                            AppEngine.getInstance().bleDisconnect(device, false);
                        }

                        // The prompt is shown again even if the user dismissed an earlier one.
                        showBluetoothAdminDialog();
                    }
                    break;
                    case BluetoothAdapter.STATE_ON:
                    {
                        m_ble_enabled = true;

                        if (m_ble_admin_dialog != null)
                        {
                            m_ble_admin_dialog.dismiss();
                            m_ble_admin_dialog = null;
                        }

                        Handler handler = new Handler(Looper.getMainLooper());
                        // Scanning starts one second after STATE_ON, on the main looper, rather
                        // than immediately, if the activity is still in the foreground.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Within the delay the activity may have paused; scanning started
                                // then would not be stopped by onPause, so it starts only if the
                                // activity is still RESUMED.
                                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                                    AppEngine.getInstance().bleStartScanning(null);
                            }
                        }, 1000);
                    }
                    break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    {
                        // Scanning stops as soon as the adapter starts turning off, before
                        // STATE_OFF arrives.
                        AppEngine.getInstance().bleStopScanning();
                    }
                    break;
                }
            }else {
                // Any provider change re-runs the GPS check, which opens or dismisses the location
                // prompt.
                if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                    Log.i("debug-daniel", "location changed");
                    locationChangedCheck();
                }
            }
        }
    };

    //endregion
    //region toolbar management

    public void setToolbarTitle(String title)
    {
        // Before onCreate the toolbar is null and the title is dropped.
        if (m_toolbar != null)
            m_toolbar.setTitle(title);
    }

    public void clearMenuItems()
    {
    }

    public Menu getMenu()
    {
        return m_menu;
    }

    /**
     * The item always shows as a toolbar action. Its listener receives findViewById(id), which is
     * null when no view in the layout has that id.
     */
    public void addMenuItem(int id, int title_id, int icon_id, final View.OnClickListener onClickListener)
    {
        if (m_menu != null)
        {
            MenuItem menu_item = m_menu.add(Menu.NONE, id, Menu.NONE, title_id);
            menu_item.setIcon(icon_id);
            menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (onClickListener != null)
                menu_item.setOnMenuItemClickListener(item -> { onClickListener.onClick(findViewById(id)); return true; });
        }
    }
    /**
     * Same as addMenuItem, except the item never shows as an action and stays in the overflow
     * menu.
     */
    public void addMenuItemSideMenu(int id, int title_id, int icon_id, final View.OnClickListener onClickListener)
    {
        if (m_menu != null)
        {
            MenuItem menu_item = m_menu.add(Menu.NONE, id, Menu.NONE, title_id);
            menu_item.setIcon(icon_id);
            menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            if (onClickListener != null)
                menu_item.setOnMenuItemClickListener(item -> { onClickListener.onClick(findViewById(id)); return true; });
        }
    }

    /**
     * -1 means the menu is not built yet, unlike an empty menu, which returns 0.
     */
    public int getMenuCount()
    {
        if (m_menu != null)
        {
            return m_menu.size();
        }
        else
            return -1;
    }
    public void removeMenuItem(int id)
    {
        if (m_menu != null)
        {
            m_menu.removeItem(id);
        }
    }

    //endregion
    //region custom action bar

    public void customActionBarAdd(View view)
    {
        // Views are appended in order; customActionBarReset removes all of them at once.
        m_custom_container_linearLayout.addView(view);
    }

    public void customActionBarReset()
    {
        m_custom_container_linearLayout.removeAllViews();
    }

    //endregion

    public static float convertDpToPixel(float dp, Context context){
        // The float cast keeps the fraction: at 240 dpi the factor is 240/160 = 1.5, not 1. At 480
        // dpi, 16 dp becomes 16 × 3 = 48 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float convertPixelsToDp(float px, Context context){
        // Inverse of convertDpToPixel: at 480 dpi, 48 px becomes 48 / 3 = 16 dp.
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    //region bluetooth management

    public boolean isBLEEnabled()
    {
        // Stays false on a phone without an adapter or with the adapter switched off.
        boolean bleEnabled = false;
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
        if (btAdapter != null)
        {
            if (btAdapter.isEnabled())
            {
                bleEnabled = true;
            }
        }

        return bleEnabled;
    }

    public void locationChangedCheck() {
        // Only the GPS provider is checked, so network-based location alone still counts as
        // disabled.
        LocationManager lm = (LocationManager) MyApplication.context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if(gps_enabled)
        {
            if (m_location_admin_dialog != null)
            {
                m_location_admin_dialog.dismiss();
                m_location_admin_dialog = null;
            }
        }
        else
        {
            // A prompt opens only if none is tracked, so a broadcast while one is showing does
            // nothing.
            if (m_location_admin_dialog == null)
            {
                showLocationAdminDialog();
            }
        }
    }

    public void showBluetoothAdminDialog()
    {
        // Any tracked prompt is dismissed first, so at most one Bluetooth dialog is tracked.
        if (m_ble_admin_dialog != null)
            m_ble_admin_dialog.dismiss();
        m_ble_admin_dialog = new BluetoothAdminDialog();
        m_ble_admin_dialog.show();
    }

    public void showLocationAdminDialog()
    {
        // Replaces the tracked reference without dismissing; locationChangedCheck calls this only
        // when none is tracked.
        m_location_admin_dialog = new LocationAdminDialog();
        m_location_admin_dialog.show();
    }

    /**
     * Returns true when the adapter is already in the requested state, and false on a phone
     * without one. Otherwise it returns the result of the enable or disable request.
     */
    public static boolean setBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            return false;
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            // The adapter call only starts the change; the receiver sees the STATE_ON broadcast
            // when it completes.
            return bluetoothAdapter.enable();
        }
        else if(!enable && isEnabled) {
            return bluetoothAdapter.disable();
        }
        // No need to change bluetooth state
        return true;
    }

    public static void setLocationServices(Context context) {
        // Opens the system location settings; the user must turn GPS on there, and the
        // PROVIDERS_CHANGED broadcast then dismisses the prompt.
        context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static class BluetoothAdminDialog extends DialogFragment
    {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Both the builder and the fragment are made non-cancelable, since the DialogFragment
            // setting decides whether back or outside taps close it.
            builder.setCancelable(false);
            setCancelable(false);
            builder.setTitle(R.string.txt_please_enable_bluetooth);
            builder.setPositiveButton(R.string.txt_yes_enable, (dialog, which) -> {
                    // The enable result is ignored; if it succeeds, the STATE_ON broadcast then
                    // starts scanning.
                    MainActivity.setBluetooth(true);
                    this.dismiss();
            });
            builder.setNegativeButton(R.string.txt_cancel, (dialog, which) -> this.dismiss());
            return builder.create();
        }

        public void show()
        {
            // Shown through m_instance's fragment manager with an empty tag.
            show(m_instance.getSupportFragmentManager(), "");
        }
    }

    public static class LocationAdminDialog extends DialogFragment
    {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            setCancelable(false);
            builder.setTitle(R.string.txt_please_enable_location);
            builder.setPositiveButton(R.string.txt_yes_enable, (dialog, which) -> {
                    // This dialog's context starts the settings screen before the dialog closes.
                    MainActivity.setLocationServices(this.getContext());
                    this.dismiss();
            });
            builder.setNegativeButton(R.string.txt_cancel, (dialog, which) -> this.dismiss());
            return builder.create();
        }

        public void show()
        {
            // Same empty tag and fragment manager as the Bluetooth prompt.
            show(m_instance.getSupportFragmentManager(), "");
        }
    }

    public static class DeviceNotAuthorized extends DialogFragment
    {
        private device_t m_device;

        /**
         * The fragment framework uses this constructor when it recreates the dialog; an instance
         * built this way has no device.
         */
        public DeviceNotAuthorized() {}

        public DeviceNotAuthorized(device_t device)
        {
            // The device is held only in this field, not in fragment arguments.
            m_device = device;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            setCancelable(false);
            builder.setTitle(R.string.id_device_not_authorized);
            builder.setMessage(R.string.txt_do_you_want_to_remove);
            builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes removes the stored record of this device; No closes the dialog without
                    // changes.
                    AppEngine.getInstance().bleRemoveDeviceRecord(m_device);
                }
            });
            builder.setNegativeButton(R.string.txt_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return builder.create();
        }

        public void show()
        {
            show(m_instance.getSupportFragmentManager(), "");
        }
    }

    //endregion
}
