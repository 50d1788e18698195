/*
 * Central singleton that runs the app's BLE link to its devices and its calls to the server. Two
 * fixed-rate timers drive it. Every 100 ms a BLE tick walks the devices the helper has detected
 * and moves each through the advertising, connecting and connected states, connecting to paired
 * ones. Every second a main tick passes a running count to registered listeners and counts down
 * each connected device's valle_timeout. Per-device GATT callbacks find the rx and tx
 * characteristics, enable notifications, send the hello request and decode incoming packets, which
 * are handled here and then broadcast through notifyEvents to every listener added with
 * registerEvents. Outgoing frames go over BLE, or, when the dashboard's control-type switch is on,
 * to the server through Retrofit; start must run before the BLE methods because it creates the
 * helper.
 */
package com.calritec.k_4g_m_key.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.common.MyBaseAppCompatActivity;
import com.calritec.k_4g_m_key.common.MyBaseFragment;
import com.calritec.k_4g_m_key.db.CustomFobsTable;
import com.calritec.k_4g_m_key.db.DataBaseManager;
import com.calritec.k_4g_m_key.db.DevicesTable;
import com.calritec.k_4g_m_key.models.cars_database;
import com.calritec.k_4g_m_key.models.device_t;
import com.calritec.k_4g_m_key.services.ApiService;
import com.calritec.k_4g_m_key.services.Keep4gAliveRequest;
import com.calritec.k_4g_m_key.services.SendCommandRequest;
import com.calritec.k_4g_m_key.services.ValidateKeep4gAlive;
import com.calritec.k_4g_m_key.services.ValidateSendCommandResponse;
import com.calritec.k_4g_m_key.ui.DashboardFragment;
import com.calritec.k_4g_m_key.utils.NetworkUtil;
import com.ederdoski.simpleble.interfaces.BleCallback;
import com.ederdoski.simpleble.utils.BluetoothLEHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppEngine
{
    /*
    ********************************************************************************
    * Constants, Macros and Type
    * *****************************************************************************
    */

    public static final String TAG = "AppEngine";

    /**
     * Listener contract: onEvent receives an R.string id as the event id with the device or
     * decoded message as payload, and onTimerTick receives the one-second tick count.
     */
    public interface AppEngineEvents
    {
        void onEvent(int nEventId, Object o);
        /**
         * Called from the main tick's Timer thread, not the UI thread, so a listener must post any
         * view work itself.
         */
        void onTimerTick(int tick);
    }

    /**
     * A new callback is made for each connect call and bound to one device_t, so every GATT event
     * on that link is routed back to the right record.
     */
    private class ble_device_callback extends BleCallback
    {
        private device_t m_device;

        public ble_device_callback(device_t device)
        {
            super();
            m_device = device;
        }

        @Override
        public void onBleRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onBleRead(gatt, characteristic, status);

            {
                // Reads are only logged; protocol messages arrive through characteristic
                // notifications instead.
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    Log.i("TAG", Arrays.toString(characteristic.getValue()));
                }
            }
        }

        @Override
        public void onBleWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onBleWrite(gatt, characteristic, status);
        }

        @Override
        public void onBleCharacteristicChange(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            super.onBleCharacteristicChange(gatt, characteristic);

            // Every notification is dumped, then decoded against this device; a null result drops
            // the packet without any event.
            byte data[] = characteristic.getValue();
            protocol.dumpPacket("rx", data, 0, data.length);
            protocol.app_prot_msg_t msg = protocol.decode(m_device, data);
            if (msg != null)
            {
                // The message is handled before listeners get id_rx, so device fields taken from a
                // hello response are already set when listeners see it. Both steps run on the BLE
                // callback thread.
                handle_ble_message(m_device, msg);  // TODO !! run inside app engine timer. AppEngine engine = AppEngine.getInstance();
                notifyEvents(R.string.id_rx, msg);
            }
        }

        @Override
        public void onBleConnectionStateChange(BluetoothGatt gatt, int status, int newState, boolean isCleanUp)
        {
            super.onBleConnectionStateChange(gatt, status, newState, isCleanUp);
            // Only the disconnected transition is acted on; other state changes are passed to the
            // base class only.
            if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                bleDeviceDisconnectedHandler(m_device);
            }
        }

        @Override
        public void onBleServiceDiscovered(BluetoothGatt gatt, int status)
        {
            super.onBleServiceDiscovered(gatt, status);

            // Both handles are cleared first so that a device lacking the profile on this
            // connection does not keep characteristics from an earlier one.
            m_device.tx_char = null;
            m_device.rx_char = null;
            List<BluetoothGattService> gattServices = gatt.getServices();
            for(BluetoothGattService gattService: gattServices)
            {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for(BluetoothGattCharacteristic gattCharacteristic: gattCharacteristics)
                {
                    String uuid = gattCharacteristic.getUuid().toString();
                    // The app writes to the rx characteristic and enables notifications on tx, so
                    // the names are from the device's side.
                    if (uuid.equalsIgnoreCase(APP_RX_CHAR_STR))
                    {
                        m_device.rx_char = gattCharacteristic;
                    }
                    else if (uuid.equalsIgnoreCase(APP_TX_CHAR_STR))
                    {
                        m_device.tx_char = gattCharacteristic;
                    }
                }
            }
            // Only a device exposing both characteristics is treated as the app's device; any
            // other is reported as id_dfu_device_connected.
            if ((m_device.rx_char != null) && (m_device.tx_char != null))
            {
                m_device.gatt = gatt; // backdoor to access the device :-(
                ble.setDeviceNotification(m_device, m_device.tx_char, true);

                // The connected handler, which sends the hello request, runs 500 ms after
                // notifications are enabled, on a one-shot Timer that cancels itself so its thread
                // ends.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() { bleDeviceConnectedHandler(m_device); timer.cancel(); }
                }, 500);

            }
            else
            {
                notifyEvents(R.string.id_dfu_device_connected, m_device); // TODO, better name event, or from intent extra field.
            }
        }
    }

    private static AppEngine m_instance;
    /**
     * Advertising names that begin with this prefix are always handled; other names only when they
     * match the current scan filter.
     */
    private static String DEVICE_PREFIX = "mky";
    /**
     * Service UUID passed with the rx characteristic UUID to every BLE write.
     */
    private static String APP_PROFILE_UUID_STR = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    private static String APP_RX_CHAR_STR = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    private static String APP_TX_CHAR_STR = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";

    /**
     * Shared by all devices: arming it for a new connection cancels the one armed for the previous
     * connection.
     */
    private static Timer m_hello_response_timer;
    /**
     * Static, but created in init. Keyed by the registering object, so registering the same object
     * twice replaces its listener, and the concurrent map lets listeners register while a tick
     * iterates it.
     */
    private static Map<Object, AppEngineEvents> m_events;


    /*
    ********************************************************************************
    * Variables
    * *****************************************************************************
    */

    private boolean m_reset_request;
    /**
     * Main tick, every 1000 ms, created by startTimer and nulled by stopTimer.
     */
    private Timer m_timer;
    /**
     * BLE tick, every 100 ms, which drives device detection and connection.
     */
    private Timer m_timer_ble;
    /**
     * Starts at zero, so the first tick passes 1; stop does not reset it, so a restart continues
     * the count.
     */
    private int m_timer_tick_count;
    private BluetoothLEHelper ble;
    /**
     * Filter from the last bleStartScanning call that actually started a scan; null means only the
     * name prefix is accepted.
     */
    private String ble_device_name_filter;

    public ApiService apiService;
    Retrofit retrofit;
    /**
     * Every request made with this client gets the JSON content type and a bearer token header.
     */
    OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(
                    new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            // add the JSON content type and the JWT authorization headers
                            String jwt_token = Configuration.getString(Configuration.BaseConfig.jwt_token);

                            Request request = chain.request();
                            Request newRequest = request.newBuilder()
                                    .header("Content-Type", "application/json")
                                    .header("Authorization", "Bearer " + jwt_token)
                                    .method(request.method(), request.body())
                                    .build();
                            return chain.proceed(newRequest);
                        }
                    })
            .build();

    /**
     * True while no keep-alive timer runs; it stops a second start from adding a second timer.
     */
    private boolean isKeep4gAliveTimerCancelled = true;
    public Timer keep4gAlive_timer;
    /**
     * Counted only when the hello timer is armed in BLE mode, and used only in the log.
     */
    private int connects = 0;

    /**
     * Keep-alive task: posts the configured mk4g_id to the server. A 403 reply sends the user to
     * the login screen, other error codes are only logged, and transport failures are ignored.
     */
    private class AppEngineKeep4gAliveTimerTask extends TimerTask {
        @Override
        public void run()
        {
            Log.v("MK4g", "keep alive");
            String mk4g_id = Configuration.getString(Configuration.BaseConfig.mk4g_id);
            Keep4gAliveRequest keep4gAliveRequest = new Keep4gAliveRequest(mk4g_id);
            // Goes through the singleton's apiService, so the reply callbacks run on the main
            // thread through the callbackExecutor set in init.
            Call<ValidateKeep4gAlive> call = getInstance().apiService.sendKeep4gAlive(keep4gAliveRequest);
            call.enqueue(new Callback<ValidateKeep4gAlive>() {
                @Override
                public void onResponse(@NonNull Call<ValidateKeep4gAlive> call1, @NonNull retrofit2.Response<ValidateKeep4gAlive> response) {
                    if (response.isSuccessful()) {
                        ValidateKeep4gAlive sendKeep4gAliveResponse = response.body();

                        if ("success".equals(sendKeep4gAliveResponse.getStatus())){
                            Log.v("MK4g", "keep alive success");
                            sendKeep4gAliveResponse.getMessage();
                        }
                    } else {
                        // A 403 is treated as an expired session: the dashboard switches to the
                        // login screen.
                        if (response.code() == 403){
                            MyBaseFragment.m_activity.switchContent(R.id.action_DashboardToLogIn, null);
                        } else {
                            Log.v("MK4g", "keep alive error");
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ValidateKeep4gAlive> call, @NonNull Throwable t) {

                }
            });
        }
    }

    /**
     * The first beat is sent at once, then every 30000 ms. A second call before
     * stopKeep4gAliveTimer does nothing.
     */
    void startKeep4gAliveTimer() {
        if (true == isKeep4gAliveTimerCancelled) {
            keep4gAlive_timer = new Timer();
            keep4gAlive_timer.scheduleAtFixedRate(new AppEngineKeep4gAliveTimerTask(), 0, 30000);
            isKeep4gAliveTimerCancelled = false;
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the flag makes the next start create a new
     * one while this field still holds the old timer.
     */
    public void stopKeep4gAliveTimer() {
        if (null != keep4gAlive_timer) {
            keep4gAlive_timer.cancel();
            isKeep4gAliveTimerCancelled = true;
        }
    }

    /*
    ********************************************************************************
    * Methods
    * *****************************************************************************
    */

    private AppEngine()
    {
        // init also stores this in m_instance and recreates the listener map.
        init();
    }

    /**
     * Creates the instance lazily with no locking.
     */
    public static AppEngine getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new AppEngine();
        }

        return m_instance;
    }

    public void registerEvents(Object o, AppEngineEvents e)
    {
        m_events.put(o, e);
    }

    public void unregisterEvents(Object o)
    {
        m_events.remove(o);
    }


    /**
     * Timers start before the helper exists; the BLE tick checks ble for null, so early ticks do
     * nothing. Scanning starts with a null filter, so only prefixed names are handled.
     */
    public void start(MyBaseAppCompatActivity activity)
    {
        startTimer();
        ble = new BluetoothLEHelper(activity);
        bleStartScanning(null);
    }

    /**
     * Stops ticks and scanning; the helper and any open connections are left as they are.
     */
    public void stop()
    {
        stopTimer();
        bleStopScanning();
    }

    public device_t search_connected_ble_device(String mac_addr)
    {
        return ble.getConnectedRecord(mac_addr);
    }

    public void bleStartScanning(String filter)
    {
        // The filter is stored only when a scan really starts; otherwise the previous filter stays
        // and only "err2" is logged.
        if (ble.isReadyForScan())
        {
            ble.scanLeDevice(true, filter);
            ble_device_name_filter = filter;
        }
        else
        {
            Log.i("debug", "err2");
        }
    }

    /**
     * Does nothing when start has not run or when no scan is in progress.
     */
    public void bleStopScanning()
    {
        if (ble != null)
        {
            if (ble.isScanning())
            {
                ble.scanLeDevice(false, null);
            }
        }
    }

    public void bleConnectDevice(device_t device)
    {
        // The state is set before connecting so the BLE tick, which leaves connecting devices
        // alone, does not reset it to advertising meanwhile.
        device.state = device_t.state_e.state_connecting_e;
        ble.connect(device, new ble_device_callback(device));
    }

    /**
     * Same as bleDisconnect with with_shutting_down set to true.
     */
    public void bleDisconnectAndConnectTo4g(device_t device)
    {
        bleDisconnect(device, true);
    }

    public void bleDisconnect(device_t device)
    {
        bleDisconnect(device, false);
    }

    public void bleDisconnect(device_t device, boolean with_shutting_down)
    {
        ble.disconnect(device, with_shutting_down);
        // The state becomes idle at once, without waiting for the callback; the disconnected
        // callback later also clears gatt and both characteristics.
        device.state = device_t.state_e.state_idle_e;
    }

    public ArrayList<device_t> bleGetDiscoveredDevices()
    {
        return ble.getDetectedDevices();
    }

    public ArrayList<device_t> bleGetConnectedDevices()
    {
        return ble.getConnectedDevices();
    }

    public void bleDeviceWrite(device_t device, byte[] data, String buttonCode)
    {
        // A frame that could not be encrypted is not sent.
        if (data == null)
            return;
        // BLE is used unless the dashboard exists, its control-type switch exists and is checked;
        // all three fallbacks write over BLE.
        if (DashboardFragment.getInstance() != null) {
            if (DashboardFragment.getInstance().mkeyControlTypeSwitch != null) {
                if (DashboardFragment.getInstance().mkeyControlTypeSwitch.isChecked()) {
                    // 4G mode: the command is sent through the server
                    if (!NetworkUtil.isOnline(MyBaseFragment.m_activity.getApplicationContext())) {
                        new AlertDialog.Builder(DashboardFragment.getInstance().getContext())
                                .setMessage(R.string.internet_disconnected)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                        return;
                    }
                    // Base64.DEFAULT breaks long output into lines and ends it with a newline, so
                    // the string sent may carry line breaks.
                    String base64Data = Base64.encodeToString(data, Base64.DEFAULT);
                    String mk4g_id = Configuration.getString(Configuration.BaseConfig.mk4g_id);
                    SendCommandRequest sendCommandRequest = new SendCommandRequest(mk4g_id, base64Data, buttonCode);
                    Call<ValidateSendCommandResponse> call = getInstance().apiService.sendCommand(sendCommandRequest);
                    // The switch, the buttons and the spinner are locked while the call is
                    // pending; both callbacks unlock them, so only one command is in flight from
                    // the dashboard.
                    DashboardFragment.getInstance().mkeyControlTypeSwitch.setEnabled(false);
                    DashboardFragment.getInstance().progressBar.setVisibility(View.VISIBLE);
                    setEnabledButtonsInViewGroup(DashboardFragment.getInstance().m_buttons_container_linearLayout, false);
                    call.enqueue(new Callback<ValidateSendCommandResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<ValidateSendCommandResponse> call1, @SuppressLint("UnknownNullness") retrofit2.Response<ValidateSendCommandResponse> response) {
                            DashboardFragment.getInstance().mkeyControlTypeSwitch.setEnabled(true);
                            DashboardFragment.getInstance().progressBar.setVisibility(View.GONE);
                            setEnabledButtonsInViewGroup(DashboardFragment.getInstance().m_buttons_container_linearLayout, true);
                            if (response.isSuccessful()) {
                                ValidateSendCommandResponse sendCommandResponse = response.body();

                                String message = sendCommandResponse.getMessage();
                                // A success plays a sound only when the reply has a message: "01"
                                // lock, "02" open, "03" trunk, "04" sos; any other code plays
                                // nothing.
                                if ("success".equals(sendCommandResponse.getStatus())){
                                    if (sendCommandResponse.getMessage() != null) {
                                        int soundId = -1;

                                        switch (buttonCode) {
                                            case "01":
                                                soundId = R.raw.lock;
                                                break;
                                            case "02":
                                                soundId = R.raw.open;
                                                break;
                                            case "03":
                                                soundId = R.raw.trunk;
                                                break;
                                            case "04":
                                                soundId = R.raw.sos;
                                                break;
                                        }
                                        if (soundId != -1) {
                                            DashboardFragment.play(MyBaseFragment.m_activity, soundId);
                                        }

                                    }
                                } else {

                                    // Builds server_error, then error_code, a space and the
                                    // server's message, e.g. "…error code… denied" for a message
                                    // "denied".
                                    String errorMessage =
                                            DashboardFragment.getInstance().getString(R.string.server_error) +
                                                    DashboardFragment.getInstance().getString(R.string.error_code) + " " + message;
                                    new AlertDialog.Builder(DashboardFragment.getInstance().getContext())
                                            .setMessage(errorMessage)
                                            .setPositiveButton(R.string.ok, null)
                                            .show();
                                }
                            } else {

                                // As in the keep-alive, a 403 returns the user to the login
                                // screen; other codes show a toast with the HTTP code.
                                if (response.code() == 403){
                                    MyBaseFragment.m_activity.switchContent(R.id.action_DashboardToLogIn, null);
                                } else {
                                    Toast.makeText(DashboardFragment.m_activity.getApplicationContext(),
                                            DashboardFragment.getInstance().getString(R.string.server_error) + DashboardFragment.getInstance().getString(R.string.error_code) + " "
                                                    + response.code() , Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<ValidateSendCommandResponse> call, @SuppressLint("UnknownNullness") Throwable t) {
                            DashboardFragment.getInstance().mkeyControlTypeSwitch.setEnabled(true);
                            DashboardFragment.getInstance().progressBar.setVisibility(View.GONE);
                            setEnabledButtonsInViewGroup(DashboardFragment.getInstance().m_buttons_container_linearLayout, true);
                            Toast.makeText(DashboardFragment.m_activity.getApplicationContext(),
                                    R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else {
                    // tx_char is set only after service discovery found the profile, so frames
                    // before that are dropped; the frame itself goes to the rx characteristic.
                    if (device.tx_char != null) {
                        ble.write(device, APP_PROFILE_UUID_STR, APP_RX_CHAR_STR, data);
                    }
                }
            } else {
                if (device.tx_char != null) {
                    ble.write(device, APP_PROFILE_UUID_STR, APP_RX_CHAR_STR, data);
                }
            }
        } else {
            if (device.tx_char != null) {
                ble.write(device, APP_PROFILE_UUID_STR, APP_RX_CHAR_STR, data);
            }
        }
    }

    /**
     * Walks the whole view tree depth first, toggling only ImageView children; nested groups are
     * entered but not toggled themselves.
     */
    public void setEnabledButtonsInViewGroup(ViewGroup vg, Boolean enable){
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ImageView) {
                child.setEnabled(enable);
            }
            if (child instanceof ViewGroup) {
                setEnabledButtonsInViewGroup( (ViewGroup) child, enable);
            }
        }
    }

    /**
     * Reads the database only when the device has no stored id (-1) or 4G mode is on. The MAC must
     * match exactly one row; otherwise the same object is returned unchanged. The fob comes from
     * the car entry, and a stored custom fob replaces it except for the four models checked below.
     * The passed object is always the one returned.
     */
    public device_t bleGetDeviceRecord(device_t device)
    {
        if ((device != null && device.id == -1)
            || ((DashboardFragment.getInstance() != null) && (DashboardFragment.getInstance().mkeyControlTypeSwitch.isChecked())))
        {
            // TODO: data base access should run from app engine thread !!
            // TODO: in general - app engine is a collection of all blocking operations (i.e. - we run only one blocking operation at a time by events from queue. e.g. - db works)
            // read device entry from database.
            Cursor cursor = DataBaseManager.m_devices_table.searchByField(DevicesTable.DEVICE_RECORD.MAC, device.macaddr);
            if (cursor != null)
            {
                if (cursor.getCount() == 1)
                {
                    // A new record seeded with the scan's name, MAC and RSSI is filled from the
                    // row, and the result is handed to device.assign.
                    device_t e = new device_t(device.name, device.macaddr, device.getRssi());
                    device.assign(DataBaseManager.m_devices_table.fromCursor(cursor, e));

                    cars_database.car_entry_t car = cars_database.get_car_entry(device); // TODO. fob for custom profiles...

                    device.fob = car.fob;

                    if (device.custom_fob_id != -1)
                    {
                        // The custom fob id is formatted with %d to match its _id column.
                        Cursor c2 = DataBaseManager.m_custom_fobs_table.searchByField(CustomFobsTable.FOB_RECORD._id, String.format("%d", device.custom_fob_id));
                        if ((c2 != null) && (c2.getCount() == 1))
                        {
                            Boolean is_citroen = (car.id == cars_database.car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above);
                            Boolean is_genesis = (car.id == cars_database.car_manuf_id_e.car_entry_id_genesis_e);
                            // is_ford and is_bmw are 1 only for the model at index 9 of cars_ford
                            // and index 16 of cars_bmw, not for the whole make.
                            int is_ford = ((car.id == cars_database.car_manuf_id_e.car_entry_id_ford_e) && (Objects.equals(car.model, cars_database.cars_ford[9].model)) ? 1 : 0);
                            int is_bmw = ((car.id == cars_database.car_manuf_id_e.car_entry_id_bmw_e) && (Objects.equals(car.model, cars_database.cars_bmw[16].model)) ? 1 : 0);

                            if (!is_citroen && !is_genesis && (0 == is_ford) && (0 == is_bmw)) {
                                // the custom fob is not applied to the models above
                                device.fob = DataBaseManager.m_custom_fobs_table.fromCursor(c2, new cars_database.car_fob_t());
                            }
                        }
                        if (c2 != null)
                            c2.close();
                    }
                }
                cursor.close();
            }
        }

        return device;
    }

    /**
     * The fob row is inserted first so its id is saved with the device row; returns true when the
     * device insert gave an id other than -1.
     */
    public boolean bleStoreDeviceRecord(device_t device)
    {
        device.custom_fob_id = DataBaseManager.m_custom_fobs_table.insert(device.fob);

        device.id = DataBaseManager.m_devices_table.insert(device);
        AppState.save_keys(device);
        return (device.id != -1);
    }

    public boolean bleUpdateDeviceRecord(device_t device)
    {
        return DataBaseManager.m_devices_table.update(device.id, device);
    }

    /**
     * Only a stored device (id not -1) is removed from settings, keys and the database; the
     * in-memory reset below runs in every case, and the result is false when nothing was stored.
     */
    public boolean bleRemoveDeviceRecord(device_t device)
    {
        boolean result = false;

        if (device.id != -1)
        {
            // TODO: All operations on device are thread safe?

            // Configuration activation mode disabling
            String mk4g_id = Configuration.getString(Configuration.BaseConfig.mk4g_id);
            // The device named by mk4g_id is the one used for 4G: its id is kept under
            // mk4g_id_before_delete, cleared, and the dashboard switch is turned off.
            if (device.name.equals(mk4g_id)) {
                Configuration.setString(Configuration.BaseConfig.mk4g_id_before_delete, mk4g_id);
                Configuration.setString(Configuration.BaseConfig.mk4g_id, "");
                DashboardFragment.getInstance().mkeyControlTypeSwitch.setChecked(false);
            }

            // notify user application closing connection, and deleting the device.
            if (device.state == device_t.state_e.state_connected_e)
            {
                bleDisconnect(device);
                DashboardFragment.getInstance().setDevice(null);
            }

            AppState.remove_keys(device);

            // TODO, if it is active instance of app state

            device_t d = AppState.get_device();
            // When the removed device is the active one, the active car entry is cleared as well.
            if ((d != null) && (d.macaddr.equalsIgnoreCase(device.macaddr)))
            {
                AppState.set_car_entry(null);
            }

            result = DataBaseManager.m_devices_table.removeRecord(device.id);

            // Clearing the helper's list lets the device be detected afresh, now without a stored
            // record.
            ble.clearListDevices();
        }

        // free resources etc. again, make all operations on device memory safe.
        device.keys = null;
        device.initial_key = null;
        device.paired = false;
        device.id = -1;     // TODO, reposition.

        return result;
    }

    /**
     * Otherwise the whole script is sent with scriptControl.
     */
    public void send_key(device_t device, protocol.app_prot_msg_body_pin_script_t script, String buttonCode)
    {
        // Firmware below PIN_SCRIPT_MIN_VER, or a script with at most one element, uses single-pin
        // control from the first element. The pin id is made zero-based, so pin 1 becomes 0.
        if (device.curr_fw_ver < protocol.PIN_SCRIPT_MIN_VER || script.elements.length <= 1)
        {
            cars_database.pin_script_element_t e = script.elements[0];
            protocol.buttonControl(device,
                    (byte) (e.pin.get_id() - 1), // TODO. not only pin#1, may be from control's index.
                    e.output.on_period,
                    e.output.repeats,
                    buttonCode);
        }
        else
        {
            if (script != null)
            {
                protocol.scriptControl(device,
                        script,
                        buttonCode);
            }
        }
    }

    /**
     * Runs once from the private constructor.
     */
    private void init()
    {
        m_instance = this;
        m_events = new ConcurrentHashMap<>();
        connects = 0;

        // Every API call goes through the client above, so each one carries the JSON and bearer
        // headers.
        // The server's address is the setting mkey.server_url, by default the service itself.
        // Callbacks run on the UI thread, as Retrofit does by itself on a device.
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("mkey.server_url", "https://app.service.example"))
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        apiService = retrofit.create(ApiService.class);
    }

    /**
     * Both timers fire at once, then every 1000 ms and every 100 ms.
     */
    private void startTimer()
    {
        m_timer = new Timer();
        m_timer.scheduleAtFixedRate(new AppEngineTimerTask(), 0, 1000);

        m_timer_ble = new Timer();
        m_timer_ble.scheduleAtFixedRate(new AppEngineTimerTaskBle(), 0, 100);
    }

    /**
     * Fields are nulled so a second stop does nothing.
     */
    private void stopTimer()
    {
        if (m_timer != null)
        {
            m_timer.cancel();
            m_timer = null;
        }

        if (m_timer_ble != null)
        {
            m_timer_ble.cancel();
            m_timer_ble = null;
        }
    }

    /**
     * Listeners run on the caller's thread, which may be a BLE callback, a Timer or the main
     * thread.
     */
    void notifyEvents(int nEventId, Object o)
    {
        for (Map.Entry<Object, AppEngineEvents> entry : m_events.entrySet())
        {
            entry.getValue().onEvent(nEventId, o);
        }
    }

    /**
     * Runs on the one-shot Timer thread started after service discovery. Marks the device
     * connected, loads stored keys if paired, then sends hello.
     */
    public void bleDeviceConnectedHandler(device_t device)
    {
        device.state = device_t.state_e.state_connected_e;

        if (device.paired)
        {
            AppState.load_keys(device);
        }

        cars_database.car_entry_t car = cars_database.get_car_entry(device);
        // Takes power_on_connect from the car entry only when both the car entry and the fob are
        // set; otherwise true.
        Boolean power_on_connect =
                (car != null) && ((device.fob != null)) ?
                        car.power_on_connect :
                        true;

        protocol.helloRequest(device,null, power_on_connect);

        // The hello timer is armed and the connection counted only in BLE mode, or when no
        // dashboard exists.
        if ((DashboardFragment.getInstance() == null ||(!DashboardFragment.getInstance().mkeyControlTypeSwitch.isChecked())))
        {
            if (m_hello_response_timer != null)
                m_hello_response_timer.cancel();
            m_hello_response_timer = new Timer();
            m_hello_response_timer.schedule(new HelloResponseTimerTask(device), 100);

            connects++;
            Log.d(TAG, String.format("device connected: %s. connects: %d", device.name, connects));
        }
    }

    /**
     * Clearing the handles makes bleDeviceWrite drop frames for this device until it connects
     * again; clearing the list lets it be detected anew.
     */
    private void bleDeviceDisconnectedHandler(device_t device)
    {
        device.gatt = null; // TODO, for real had device is disconnected!
        device.tx_char = null;
        device.rx_char = null;

        device.state = device_t.state_e.state_idle_e;

        ble.clearListDevices();
        Log.d(TAG, String.format("device disconnected: %s", device.name));
        notifyEvents(R.string.id_device_disconnected, device);
    }

    private static class HelloResponseTimerTask extends TimerTask
    {
        private device_t m_device;

        public HelloResponseTimerTask(device_t device)
        {
            m_device = device;
        }

        public void run()
        {
        }
    }

    /**
     * Handles one detected device. A paired device first seen while idle becomes advertising on
     * one tick and is connected on the next; while connecting, later ticks leave its state alone.
     * A device the helper reports as connected while still advertising is disconnected first.
     */
    private void ble_device_handle_detected(device_t device)
    {
        if (device.name != null)
        {
            if (device.name.startsWith(DEVICE_PREFIX) || ((ble_device_name_filter != null) && device.name.startsWith(ble_device_name_filter)))
            {
                Log.d(TAG, String.format("instance found: %s.name : %s", device.macaddr, device.name));
                device_t instance = bleGetDeviceRecord(device);
                if (ble.isConnected(instance))
                {
                    Log.d(TAG, String.format("anomaly: advertising while connected. [%s]", instance.macaddr));
                    ble.disconnect(instance); // TODO, IS IT SAFE? PAY ATTENTION TO API CHANGES.
                }
                if ((instance.paired) && (instance.state == device_t.state_e.state_advertising_e))
                {
                    bleConnectDevice(instance);
                }
                else if (instance.state != device_t.state_e.state_connecting_e)
                {
                    // A connected device seen advertising again is treated as lost, so listeners
                    // get id_device_disconnected before it is set to advertising.
                    if (instance.state == device_t.state_e.state_connected_e)
                    {
                        bleDeviceDisconnectedHandler(instance);
                    }
                    instance.state = device_t.state_e.state_advertising_e;
                }
                // Listeners get id_devices_detected on every tick the device stays in the detected
                // list, about ten times a second.
                notifyEvents(R.string.id_devices_detected, instance);
            }
        }
    }

    /**
     * Main one-second tick: listeners first, then the timeout countdown.
     */
    private class AppEngineTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            m_timer_tick_count++;

            for (Map.Entry<Object, AppEngineEvents> entry : m_events.entrySet())
            {
                entry.getValue().onTimerTick(m_timer_tick_count);
            }

            if (ble != null)
            {
                {
                    ArrayList<device_t> devices = bleGetConnectedDevices();
                    if (devices != null)
                    {
                        for (device_t instance : devices)
                        {
                            // Counts down once per second and stops at zero; it is set from the
                            // hello response's valle_timer.
                            if (instance.valle_timeout > 0)
                            {
                                instance.valle_timeout--;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * BLE tick, every 100 ms.
     */
    private class AppEngineTimerTaskBle extends TimerTask
    {
        @Override
        public void run()
        {
            if (ble != null)
            { // TODO !!! SHOULD GET LIST INSIDE LOCK
                // toArray takes a snapshot, so the loop works on a fixed copy while handling a
                // device may clear the helper's list.
                Object[] list = ble.getDetectedDevices().toArray();
                if (list.length > 0)
                {
                    for (Object item : list)
                    {
                        device_t instance = (device_t)item;
                        ble_device_handle_detected(instance);
                    }
                }
            }
        }
    }
    /**
     * Runs on the BLE callback thread, before listeners get id_rx for the same message.
     */
    private void handle_ble_message(device_t device, protocol.app_prot_msg_t message)
    {
        // Only ack, hello response and keys response are handled. Other message types are ignored.
        switch (message.body.msg_type)
        {
            case protocol.ctrl_msg_type_ack_e:
                Log.d(TAG, "received ack response");
                break;

            case protocol.ctrl_msg_type_hello_e:
                Log.d(TAG, "received hello response");
                // The firmware version stored here decides in send_key whether scripts are sent
                // whole or as single-pin control.
                device.curr_fw_ver = ((protocol.app_prot_msg_hello_response_t)message.body.v).sw_version;
                device.valle_timeout = ((protocol.app_prot_msg_hello_response_t)message.body.v).valle_timer;
                device.temperature = ((protocol.app_prot_msg_hello_response_t)message.body.v).temperature;
                device.secret = ((protocol.app_prot_msg_hello_response_t)message.body.v).secret;
                notifyEvents(R.string.id_device_connected, device);

                // After 500 ms, a device with auto_connect and a fob ble_connect script gets that
                // script with a null button code; id_device_connected is then sent a second time.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        if ((device.fob != null) &&
                                (device.fob.ble_connect != null) &&
                                (device.auto_connect))
                        {
                            AppEngine.getInstance().send_key(device, device.fob.ble_connect, null); // todo, allow disconnection request
                        }
                        AppEngine.getInstance().notifyEvents(R.string.id_device_connected, device);
                        timer.cancel();
                    }
                }, 500);
                break;

            case protocol.ctrl_msg_type_keys_response_e:
                // A seed of -1: the box refuses to hand this phone keys.
                if (((protocol.app_prot_msg_body_keys_response_t) message.body.v).seed == -1)
                {
                    notifyEvents(R.string.id_device_not_authorized, device);
                }
                break;
        }
    }

}
