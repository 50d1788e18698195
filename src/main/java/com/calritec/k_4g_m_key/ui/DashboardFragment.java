/*
 * Builds the dashboard views plus a separate action-bar view holding the BLE/4G switch and device
 * name. On each resume it picks the box to show from the screen's parcel, the connected paired
 * boxes or the 4G connection state. Key presses go through send_key to AppEngine. In BLE mode the
 * ack reaching notify as an id_rx event plays the pending sound and stops KeysConfigFragment's ack
 * timer. A static instance gives other code the live screen, and mk4gDeviceSecret and
 * mk4gSwVersion are only read here.
 */
package com.calritec.k_4g_m_key.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.common.MyBaseFragment;
import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.core.AppState;
import com.calritec.k_4g_m_key.core.Configuration;
import com.calritec.k_4g_m_key.core.protocol;
import com.calritec.k_4g_m_key.db.DataBaseManager;
import com.calritec.k_4g_m_key.db.DevicesTable;
import com.calritec.k_4g_m_key.models.cars_database;
import com.calritec.k_4g_m_key.models.device_t;
import com.calritec.k_4g_m_key.services.ValidateSendOpenConnectionResponse;

import retrofit2.Call;

/**
 * Main screen: the active box's car and name, and its lock, unlock, trunk and SOS keys. Over BLE
 * the keys go to the connected box and its ack plays the key's sound. A 4G user whose mk4g_id
 * names a stored box can switch to 4G: the keys then go to that box through the server.
 */
public class DashboardFragment extends MyBaseFragment implements View.OnClickListener {
    private static final String TAG = "DashboardFragment";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points here, so a newer
     * instance created first keeps its entry.
     */
    private static DashboardFragment m_instance;

    //--------------views-------------------------
    public SwitchCompat mkeyControlTypeSwitch;
    public ProgressBar progressBar;
    public LinearLayout m_buttons_container_linearLayout;
    public TextView m_devices_textView;
    public TextView m_status_textView;
    public ImageView m_car_imageView;
    public ImageView m_lock_button;
    public ImageView m_unlock_button;
    public ImageView m_trunk_button;
    public ImageView m_sos_button;
    public ImageView m_fourg_scan_imageView;
    public AnimationDrawable m_fourg_scan_anim;
    public ImageView m_fourg_imageView;
    public Button m_try_connecting_to_fourg_again_button;
    public ImageView mkey_control_type_switch_imageView;
    private View m_taskbar_view;

    //--------------4G connection-------------------------
    public Call<ValidateSendOpenConnectionResponse> sendOpenConnectionResponseCall;
    /**
     * Copied into the device before each 4G key frame; this class never assigns it.
     */
    public short mk4gDeviceSecret;
    public int mk4gSwVersion;
    /**
     * On resume in 4G mode, chooses between showing the open connection and sending a new hello;
     * cleared when the switch goes back to BLE.
     */
    public boolean is_mkey_4g_connected;

    //--------------members-------------------------
    private device_t m_device;
    /**
     * Sound resource of the pending BLE press, -1 when no press waits for an ack.
     */
    private int m_key_audio_to_play = -1;

    public static DashboardFragment getInstance() {
        return m_instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (m_instance == this)
            m_instance = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The switch and device name are not in this layout; init_views builds them in a separate
        // taskbar view.
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        init_views(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The taskbar view is re-added on every resume because onPause removes it with
        // customActionBarReset.
        m_activity.getSupportActionBar().show();
        m_activity.setToolbarTitle("");
        m_activity.customActionBarReset();
        m_activity.customActionBarAdd(m_taskbar_view);
        show_menu_items(true);

        // The switch is offered only to a 4G user whose mk4g_id names a stored box.
        mkeyControlTypeSwitch.setVisibility(get_4g_device() != null ? View.VISIBLE : View.GONE);
        mkey_control_type_switch_imageView.setVisibility(mkeyControlTypeSwitch.getVisibility());

        // The switch keeps its state across view recreation through init_views, so returning to
        // this screen stays in the mode last chosen.
        if (!mkeyControlTypeSwitch.isChecked()) {
            // Every box is looked for again, whatever filter the screen before scanned with, and
            // no 4G keep-alive runs in BLE mode.
            AppEngine.getInstance().bleStartScanning(null);
            AppEngine.getInstance().stopKeep4gAliveTimer();
            // A box handed on by pairing or settings, or one already connected, is shown.
            Object parcel = m_activity.getParcel();
            // Only a parcel that is a connected device_t is used; otherwise the first connected
            // paired box, or null for the search state.
            if (parcel instanceof device_t && ((device_t) parcel).state == device_t.state_e.state_connected_e)
                setDevice((device_t) parcel);
            else
                setDevice(connected_box());
        } else if (is_mkey_4g_connected) {
            show_4g_connected();
        } else {
            connect_4g();
        }
    }

    /**
     * The first paired box that is connected over BLE, or null.
     */
    private static device_t connected_box() {
        // Follows the order bleGetConnectedDevices returns; connected boxes that are not paired
        // are skipped.
        for (device_t d : AppEngine.getInstance().bleGetConnectedDevices())
            if (d.paired)
                return d;
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        show_menu_items(false);
        m_activity.customActionBarReset();
    }

    @Override
    public void notify(int id, Object data) {
        super.notify(id, data);
        switch (id) {
            case R.string.id_menu_shown:
                // isResumed hides the items again when the menu appears while this screen is
                // paused.
                show_menu_items(isResumed());
                break;
            case R.id.action_devices:
                // These menu actions pass no parcel, so the next screen's getParcel reads null.
                m_activity.switchContent(R.id.action_DashboardToDevices, null);
                break;
            case R.id.action_about:
                m_activity.switchContent(R.id.action_DashboardToAbout, null);
                break;
            case R.id.action_log_in:
                m_activity.switchContent(R.id.action_DashboardToLogIn, null);
                break;
            case R.string.id_device_connected:
                // Ignored in 4G mode, where m_device is the 4G box.
                if (!mkeyControlTypeSwitch.isChecked())
                    setDevice((device_t) data);
                break;
            case R.string.id_device_disconnected:
                // Only a disconnect of the shown box, compared by MAC address ignoring case,
                // replaces it with the next connected paired box or the search state.
                if (m_device != null && !mkeyControlTypeSwitch.isChecked()
                        && m_device.macaddr.equalsIgnoreCase(((device_t) data).macaddr))
                    setDevice(connected_box());
                break;
            case R.string.id_rx:
                // Only an ack frame, and only while a BLE press waits, plays anything.
                if (data instanceof protocol.app_prot_msg_t
                        && ((protocol.app_prot_msg_t) data).body.v instanceof protocol.app_prot_msg_body_ack_t
                        && m_key_audio_to_play != -1) {
                    // After the press's second has run out, the error sound was its answer.
                    if (KeysConfigFragment.m_command_response_timer != null)
                        play(m_activity, m_key_audio_to_play);
                    // The timer is stopped and the pending sound cleared either way, so a second
                    // ack for the same press plays nothing.
                    KeysConfigFragment.stopAckTimer(m_device);
                    m_key_audio_to_play = -1;
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lock_button:
                // Each button passes its fob script, a button code and its sound; with no device
                // the script is null and send_key does nothing.
                send_key(m_device != null ? m_device.fob.lock : null, "01", R.raw.lock);
                break;
            case R.id.unlock_button:
                send_key(m_device != null ? m_device.fob.unlock : null, "02", R.raw.open);
                break;
            case R.id.trunk_button:
                send_key(m_device != null ? m_device.fob.trunk : null, "03", R.raw.trunk);
                break;
            case R.id.sos_button:
                send_key(m_device != null ? m_device.fob.sos : null, "04", R.raw.sos);
                break;
            case R.id.try_connecting_to_fourg_again_button:
                connect_4g();
                break;
        }
    }

    /**
     * Over BLE the box's ack plays the sound, or the key config's ack timer the error sound after
     * a second without one; in 4G mode AppEngine plays it when the server confirms the command.
     */
    private void send_key(protocol.app_prot_msg_body_pin_script_t script, String button_code, int sound) {
        // With no device or no script there is no frame, no ack timer and no pause.
        if (m_device == null || script == null)
            return;
        if (mkeyControlTypeSwitch.isChecked()) {
            // Frames for the box carry the version and secret of its hello reply.
            m_device.curr_fw_ver = mk4gSwVersion;
            m_device.secret = mk4gDeviceSecret;
        } else {
            // Only BLE presses leave a sound pending; in 4G mode none is set, so an id_rx ack
            // plays nothing here.
            m_key_audio_to_play = sound;
            KeysConfigFragment.startAckTimer(m_device);
        }
        AppEngine.getInstance().send_key(m_device, script, button_code);
        trigger_buttons_paused();
    }

    /**
     * Shows the box, or the search state for null.
     */
    public void setDevice(device_t device) {
        m_device = device;
        // Before the views exist only m_device is kept; neither the views nor AppState change.
        if (m_car_imageView == null)
            return;
        // AppState is updated first so car is this device's entry, or null when device is null.
        AppState.set_car_entry(device);
        cars_database.car_entry_t car = AppState.get_car_entry();

        if (device == null) {
            m_car_imageView.setImageResource(R.drawable.logo);
            m_devices_textView.setText("");
            m_status_textView.setVisibility(View.VISIBLE);
            m_status_textView.setText(R.string.txt_searching);
            m_buttons_container_linearLayout.setVisibility(View.GONE);
            return;
        }

        m_car_imageView.setVisibility(View.VISIBLE);
        // A device with no car entry shows the logo.
        m_car_imageView.setImageResource(car != null ? car.model_image_res_id : R.drawable.logo);
        m_devices_textView.setText(KeysConfigFragment.get_device_name(device));
        m_status_textView.setVisibility(View.VISIBLE);
        m_status_textView.setText(R.string.txt_connected);
        m_buttons_container_linearLayout.setVisibility(View.VISIBLE);
        // Without a fob the trunk and SOS buttons keep whatever visibility they had before.
        if (device.fob != null) {
            m_trunk_button.setVisibility(has_key(device.fob.trunk) ? View.VISIBLE : View.GONE);
            m_sos_button.setVisibility(has_key(device.fob.sos) ? View.VISIBLE : View.GONE);
        }
    }

    private static boolean has_key(protocol.app_prot_msg_body_pin_script_t script) {
        // A key exists when its script's first element names a pin other than pin_und_e.
        return script != null && script.elements[0].pin != cars_database.pin_num_e.pin_und_e;
    }

    public static void play(Context context, int sound_file_id) {
        KeysConfigFragment.play(context, sound_file_id);
    }

    //---------------------------------------------------------------------
    //
    // 4G mode
    //

    /**
     * The stored box that mk4g_id names, with its fob and keys, or null when the user is not a
     * 4G user or no such box is stored.
     */
    private device_t get_4g_device() {
        String mk4g_id = Configuration.getString(Configuration.BaseConfig.mk4g_id);
        // Needs both the mk4g_user flag and a non-empty mk4g_id, which reads "" when unset.
        if (!Configuration.getBoolean(Configuration.BaseConfig.mk4g_user) || mk4g_id.equals(""))
            return null;
        // The box is looked up by a stored name equal to mk4g_id; anything but exactly one match
        // gives null.
        Cursor cursor = DataBaseManager.m_devices_table.searchByField(DevicesTable.DEVICE_RECORD.NAME, mk4g_id);
        if (cursor == null)
            return null;
        device_t record = cursor.getCount() == 1 ? DataBaseManager.m_devices_table.fromCursor(cursor, new device_t()) : null;
        cursor.close();
        if (record == null)
            return null;
        // The stored name and MAC become a fresh device_t that bleGetDeviceRecord completes; its
        // keys are then replaced from AppState if any are stored for that MAC.
        device_t device = AppEngine.getInstance().bleGetDeviceRecord(new device_t(record.name, record.macaddr, -1));
        AppState.load_keys(device);
        return device;
    }

    private void onControlTypeChanged(boolean fourg) {
        if (fourg) {
            m_device = get_4g_device();
            // setChecked(false) fires the switch listener again with false, which resets the
            // screen to BLE.
            if (m_device == null) {
                mkeyControlTypeSwitch.setChecked(false);
                return;
            }
            // Scanning stops and every connected box is handed to bleDisconnectAndConnectTo4g
            // before the hello is sent.
            AppEngine.getInstance().bleStopScanning();
            for (device_t d : AppEngine.getInstance().bleGetConnectedDevices())
                AppEngine.getInstance().bleDisconnectAndConnectTo4g(d);
            AppState.set_car_entry(m_device);
            m_devices_textView.setText(KeysConfigFragment.get_device_name(m_device));
            connect_4g();
        } else {
            // Any pending open-connection call is cancelled and the keep-alive stopped before the
            // 4G views are hidden and scanning restarts in the search state.
            if (sendOpenConnectionResponseCall != null)
                sendOpenConnectionResponseCall.cancel();
            AppEngine.getInstance().stopKeep4gAliveTimer();
            is_mkey_4g_connected = false;
            m_fourg_scan_anim.stop();
            m_fourg_scan_imageView.setVisibility(View.GONE);
            m_fourg_imageView.setVisibility(View.GONE);
            m_try_connecting_to_fourg_again_button.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            mkey_control_type_switch_imageView.setImageResource(R.drawable.switch_4g_off_top_icon);
            setDevice(null);
            AppEngine.getInstance().bleStartScanning(null);
        }
    }

    /**
     * The box of the open 4G connection, as protocol shows it when the connection opens.
     */
    private void show_4g_connected() {
        // setDevice refills the name, car and keys for the 4G box and shows the status line, which
        // is then hidden again.
        setDevice(m_device);
        m_status_textView.setVisibility(View.GONE);
        mkey_control_type_switch_imageView.setImageResource(R.drawable.switch_4g_on_top_icon);
    }

    /**
     * Sends the hello through the server; protocol's reply handling fills the screen.
     */
    private void connect_4g() {
        // Keys, retry button and 4G icon stay hidden while the scan animation and progress bar run
        // for the pending hello.
        m_buttons_container_linearLayout.setVisibility(View.GONE);
        m_try_connecting_to_fourg_again_button.setVisibility(View.GONE);
        m_fourg_imageView.setVisibility(View.GONE);
        m_status_textView.setVisibility(View.GONE);
        m_fourg_scan_imageView.setVisibility(View.VISIBLE);
        m_fourg_scan_anim.start();
        progressBar.setVisibility(View.VISIBLE);

        cars_database.car_entry_t car = cars_database.get_car_entry(m_device);
        // Falls back to true when the car is unknown or the device has no fob.
        boolean power_on_connect = (car != null && m_device.fob != null) ? car.power_on_connect : true;
        protocol.helloRequest(m_device, null, power_on_connect);
    }

    //---------------------------------------------------------------------
    //
    // private methods
    //
    private void show_menu_items(boolean visible) {
        // Before the menu exists this does nothing; the id_menu_shown event applies the state once
        // it does.
        Menu menu = m_activity.getMenu();
        if (menu == null)
            return;
        for (int id : new int[] {R.id.action_devices, R.id.action_about, R.id.action_log_in}) {
            MenuItem item = menu.findItem(id);
            if (item != null)
                item.setVisible(visible);
        }
    }

    private void init_views(View view) {
        m_status_textView = view.findViewById(R.id.status_textView);
        m_car_imageView = view.findViewById(R.id.car_image_imageView);
        m_buttons_container_linearLayout = view.findViewById(R.id.buttons_container_linearLayout);
        m_lock_button = view.findViewById(R.id.lock_button);
        m_unlock_button = view.findViewById(R.id.unlock_button);
        m_trunk_button = view.findViewById(R.id.trunk_button);
        m_sos_button = view.findViewById(R.id.sos_button);
        m_fourg_scan_imageView = view.findViewById(R.id.fourg_scan_imageView);
        // The cast requires the scan image's drawable to be an AnimationDrawable.
        m_fourg_scan_anim = (AnimationDrawable) m_fourg_scan_imageView.getDrawable();
        m_fourg_imageView = view.findViewById(R.id.fourg_imageView);
        m_try_connecting_to_fourg_again_button = view.findViewById(R.id.try_connecting_to_fourg_again_button);
        progressBar = view.findViewById(R.id.progressBar);

        // Inflated without a parent because onResume puts it into the action bar with
        // customActionBarAdd.
        m_taskbar_view = LayoutInflater.from(m_activity).inflate(R.layout.dashboard_custom_taskbar_layout, null, false);
        m_devices_textView = m_taskbar_view.findViewById(R.id.device_name_textView);
        mkey_control_type_switch_imageView = m_taskbar_view.findViewById(R.id.mkey_control_type_switch_imageView);
        // Read from the old switch before the field is replaced, so a recreated view keeps the
        // BLE/4G choice.
        boolean checked = mkeyControlTypeSwitch != null && mkeyControlTypeSwitch.isChecked();
        mkeyControlTypeSwitch = m_taskbar_view.findViewById(R.id.mkey_control_type_switch);
        // The state is restored before the listener is attached, so restoring it does not run
        // onControlTypeChanged.
        mkeyControlTypeSwitch.setChecked(checked);
        mkeyControlTypeSwitch.setOnCheckedChangeListener((button, isChecked) -> onControlTypeChanged(isChecked));

        m_lock_button.setOnClickListener(this);
        m_unlock_button.setOnClickListener(this);
        m_trunk_button.setOnClickListener(this);
        m_sos_button.setOnClickListener(this);
        m_try_connecting_to_fourg_again_button.setOnClickListener(this);
    }

    /**
     * Keys are paused for 1500 ms after each press.
     */
    private void trigger_buttons_paused() {
        // Disabling the container blocks every key at once; a main-thread post re-enables them
        // after the delay.
        AppEngine.getInstance().setEnabledButtonsInViewGroup(m_buttons_container_linearLayout, false);
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> AppEngine.getInstance().setEnabledButtonsInViewGroup(m_buttons_container_linearLayout, true), 1500);
    }
}
