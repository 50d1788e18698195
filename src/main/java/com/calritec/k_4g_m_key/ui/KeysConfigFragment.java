/*
 * Screen that shows the selected car and lets the user reconfigure the four remote-key actions
 * (lock, unlock, trunk, SOS) of a device. Tapping an action opens KeyConfigDialog on that action's
 * pin script from the device's fob. In the dialog, the spinners pick the pin, pulse count and
 * pulse length; Test writes them into the script's first element, sends it through AppEngine and
 * starts a one-second ack timer; Save stores the fob in the custom fobs table. When an ack arrives
 * through notify, the timer is cancelled and the sound chosen at the tap plays with a vibration;
 * if the timer fires first, an error sound plays instead. The timer and the MediaPlayer live in
 * static fields handled by synchronized static methods, so starting either one first releases the
 * previous one.
 */
package com.calritec.k_4g_m_key.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;

import com.calritec.k_4g_m_key.MainActivity;
import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.common.MyBaseFragment;
import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.core.AppState;
import com.calritec.k_4g_m_key.core.protocol;
import com.calritec.k_4g_m_key.db.DataBaseManager;
import com.calritec.k_4g_m_key.models.cars_database;
import com.calritec.k_4g_m_key.models.device_t;
import com.calritec.k_4g_m_key.utils.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

public class KeysConfigFragment extends MyBaseFragment implements View.OnClickListener {

    private static final String TAG = "KeysConfigFragment";
    private LinearLayout m_buttons_container_linearLayout;
    private ImageView m_car_imageView;
    private ImageView m_lock_button;
    private ImageView m_unlock_button;
    private ImageView m_trunk_button;
    private ImageView m_sos_button;
    private TextView m_devices_textView;
    private device_t m_device;
    /**
     * Static so the timer task and the dialog, which have no fragment instance, can play sounds;
     * only play and stop touch it.
     */
    private static MediaPlayer mMediaPlayer;
    /**
     * At most one pending ack timer; replaced by startAckTimer and cleared by stopAckTimer.
     */
    static Timer m_command_response_timer;
    /**
     * Raw sound resource to play on the next ack, or -1 when none is pending.
     */
    private int m_key_audio_to_play;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_key_config, container, false);
        init_views(view);
        m_activity.setToolbarTitle(getString(R.string.app_display_name));
        // The provider is bound to the view lifecycle and is active only while RESUMED, so the
        // menu item disappears with the view.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater)
            {
                menuInflater.inflate(R.menu.keys_config_menu, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem)
            {
                boolean ret = false;
                if (menuItem.getItemId() == R.id.action_submit) {
                    Log.d(TAG,"Submit menu clicked");
                    // Submit navigates to device settings and passes the current device along as
                    // the parcel.
                    m_activity.switchContent(R.id.action_keyConfigToDeviceSettings, m_device);
                    ret = true;
                }
                return ret;
            }
        } , getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The device comes from the parcel the activity was given when navigating here, and it is
        // re-read on every resume.
        m_device = (device_t) m_activity.getParcel();

        // Clears any sound left pending from before the pause, so a late ack does not play it.
        m_key_audio_to_play = -1;

        setDevice(m_device);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // The dialog is sent to the device held in AppState, while the fob and script come from
        // m_device read in onResume; taps do nothing while AppState has no device.
        device_t device = AppState.get_device();

        if (device != null) {
            switch (view.getId()) {
                case R.id.lock_button:
                case R.id.unlock_button:
                case R.id.sos_button:
                case R.id.trunk_button: {
                    protocol.app_prot_msg_body_pin_script_t script = null;
                    // The chosen script is a field of this same fob object, so edits made to it
                    // through the dialog are held in the fob that Save writes.
                    cars_database.car_fob_t fob = m_device.fob;

                    switch (view.getId()) {
                        case R.id.lock_button:
                            script = m_device.fob.lock;
                            m_key_audio_to_play = R.raw.lock;
                            break;
                        case R.id.unlock_button:
                            script = m_device.fob.unlock;
                            m_key_audio_to_play = R.raw.open;
                            break;
                        case R.id.sos_button:
                            script = m_device.fob.sos;
                            m_key_audio_to_play = R.raw.sos;
                            break;
                        case R.id.trunk_button:
                            script = m_device.fob.trunk;
                            m_key_audio_to_play = R.raw.trunk;
                            break;
                    }

                    // The sound remembered here plays only when an ack later arrives in notify.
                    KeyConfigDialog keyConfigDialog = new KeyConfigDialog(device, fob, script);

                    keyConfigDialog.show();
                    break;
                }
            }
        }
    }

    @Override
    public void notify(int event_id, Object data) {
        super.notify(event_id, data);

        if (event_id == R.string.id_rx) {
            if (data instanceof protocol.app_prot_msg_t) {
                protocol.app_prot_msg_t msg = (protocol.app_prot_msg_t) data;

                if (msg.body.v instanceof protocol.app_prot_msg_body_ack_t) {
                    // Every ack cancels the one-second timer, so the error sound does not follow
                    // it.
                    stopAckTimer(null);
                    // Reset after playing so that a second ack for the same command stays silent.
                    if (m_key_audio_to_play != -1) {
                        KeysConfigFragment.play(m_activity, m_key_audio_to_play);
                        m_key_audio_to_play = -1;
                    }
                }
            }
        }
    }

    private void init_views(View view) {
        ViewGroup view_container = view.findViewById(R.id.root_layout);

        m_car_imageView = view.findViewById(R.id.car_image_imageView);
        m_buttons_container_linearLayout = view.findViewById(R.id.buttons_container_linearLayout);

        m_lock_button = view.findViewById(R.id.lock_button);
        m_unlock_button = view.findViewById(R.id.unlock_button);
        m_trunk_button = view.findViewById(R.id.trunk_button);
        m_sos_button = view.findViewById(R.id.sos_button);
        m_devices_textView = view.findViewById(R.id.device_name_textView);

        m_lock_button.setOnClickListener(this);
        m_unlock_button.setOnClickListener(this);
        m_trunk_button.setOnClickListener(this);
        m_sos_button.setOnClickListener(this);
    }

    private void setDevice(device_t device) {
        // Measured from the drawable the view holds before the logo replaces it, and used as the
        // starting offset so the image slides down from above into place over 700 ms.
        float originalHeight = MainActivity.convertPixelsToDp(m_car_imageView.getDrawable().getIntrinsicHeight(),m_activity);

        m_car_imageView.setVisibility(View.VISIBLE);
        m_car_imageView.setImageResource(R.drawable.logo);
        m_car_imageView.setTranslationY(-1f * originalHeight);
        m_car_imageView.animate().setDuration(700).translationY(0);

        // AppState derives the car entry from the device; when no entry is found, the logo stays
        // and the name label keeps its old text.
        AppState.set_car_entry(device);
        cars_database.car_entry_t car_entry = AppState.get_car_entry();

        if (car_entry != null) {
            m_car_imageView.setImageResource(car_entry.model_image_res_id);
            String name = get_device_name(device);
            m_devices_textView.setText(name);
        }
    }

    public static synchronized void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Releases any player that is still running before creating a new one, so sounds never
     * overlap; the completion listener releases the player once playback ends.
     */
    public static synchronized void play(Context context, int sound_file_id) {
        stop();
        mMediaPlayer = MediaPlayer.create(context, sound_file_id);

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                KeysConfigFragment.stop();
            }
        });

        mMediaPlayer.start(); // no need to call prepare(); create() does that for you

        // Each played sound is paired with a 500 ms vibration, using VibrationEffect from API 26
        // and the older millisecond call below that.
        Vibrator vibrator = (Vibrator)m_activity.getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        else {
            vibrator.vibrate(500);
        }
    }

    /**
     * A non-empty custom name wins; a null or empty custom_name falls back to the device's own
     * name.
     */
    static String get_device_name(device_t device) {
        String name = device.name;

        if (device.custom_name != null && device.custom_name.length() > 0) {
            name = device.custom_name;
        }

        return name;
    }

    static synchronized void startAckTimer(device_t device) {
        // Only one timer is kept in the static field: an earlier one is cancelled first, and
        // stopAckTimer cancels whichever one is stored there.
        stopAckTimer(device);
        m_command_response_timer = new Timer();
        // The task runs on the Timer's own thread after 1000 ms unless an ack cancels it first.
        m_command_response_timer.schedule(new AckResponseTimerTask(device), 1000);    // Send task for response after 1 seconds
    }

    /**
     * The device argument is not used; cancelling discards the scheduled error task.
     */
    static synchronized void stopAckTimer(device_t device) {
        if (m_command_response_timer != null) {
            m_command_response_timer.cancel();
            m_command_response_timer = null;
        }
    }

    private void trigger_buttons_paused() {
        m_lock_button.setEnabled(false);
        m_unlock_button.setEnabled(false);
        m_sos_button.setEnabled(false);
        m_trunk_button.setEnabled(false);

        m_lock_button.setImageAlpha(10);
        m_unlock_button.setImageAlpha(10);
        m_sos_button.setImageAlpha(10);
        m_trunk_button.setImageAlpha(10);

        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        m_lock_button.setImageAlpha(255);
                        m_unlock_button.setImageAlpha(255);
                        m_sos_button.setImageAlpha(255);
                        m_trunk_button.setImageAlpha(255);

                        m_lock_button.setEnabled(true);
                        m_unlock_button.setEnabled(true);
                        m_sos_button.setEnabled(true);
                        m_trunk_button.setEnabled(true);
                    }
                }, 1500);   // Make Buttons Again Functional
    }

    public static class KeyConfigDialog extends DialogFragment {
        /**
         * Spinner positions 0 to 3 map to pins through index_to_pin, and position 4 ("n/a") maps
         * to the undefined pin.
         */
        private String [] pins = {"1", "2","3","4", "n/a" };
        /**
         * Pulse count equals position plus one, so a script with 3 repeats is shown at position 2.
         */
        private String [] num_pulses = {"1", "2","3","4", "5" };
        /**
         * Lengths are in the same unit as the script's on and off periods; the value chosen here
         * is used for both periods.
         */
        private String [] pulse_len = {"100", "200", "300", "400", "500", "1000", "1500", "2000", "3000", "4000", "5000", "6000", "7000", "8000", "9000", "10000" };
        private Spinner pins_spinner;
        private Spinner num_pulses_spinner;
        private Spinner pulse_len_spinner;
        private cars_database.pin_num_e pin;
        /**
         * Parsed from the spinner text and narrowed to a byte when written into the script.
         */
        private int repeats;
        /**
         * Parsed from the spinner text and narrowed to a short when written into the script; all
         * listed values fit.
         */
        private int length;
        private Button test_button;
        private protocol.app_prot_msg_body_pin_script_t script;
        private cars_database.car_fob_t fob;
        private device_t device;

        private AdapterView.OnItemSelectedListener click = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // All three spinners are read on every change, so pin, repeats and length always
                // reflect the whole current selection, whichever spinner fired. A spinner with no
                // selection yet (a custom fob's -1 repeats or 0 length) reads as 0.
                pin = index_to_pin(pins_spinner.getSelectedItemPosition());
                repeats = StringUtils.atoi(String.valueOf(num_pulses_spinner.getSelectedItem()), 0);
                length = StringUtils.atoi(String.valueOf(pulse_len_spinner.getSelectedItem()), 0);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        };

        /**
         * No-argument constructor required for DialogFragment recreation; an instance built this
         * way has no device, fob or script.
         */
        public KeyConfigDialog() {}

        public KeyConfigDialog(device_t device, cars_database.car_fob_t fob, protocol.app_prot_msg_body_pin_script_t script) {
            this.device = device;
            this.fob = fob;
            this.script = script;
        }

        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);

            builder.setTitle(R.string.txt_key_config);
            builder.setMessage(R.string.txt_key_config_desc);

            LayoutInflater inflater_layout = getLayoutInflater();
            View view = inflater_layout.inflate(R.layout.key_selection_dialog_layout, null);
            pins_spinner = view.findViewById(R.id.pin_spinner);
            num_pulses_spinner = view.findViewById(R.id.num_pulses_spinner);
            pulse_len_spinner = view.findViewById(R.id.pulse_len_spinner);

            test_button = view.findViewById(R.id.test_button);

            test_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first script element is edited, and the spinner values reach the
                    // script only through this button.
                    script.elements[0].pin = pin;
                    script.elements[0].output.repeats = (byte) repeats;
                    script.elements[0].output.on_period = (short) length;
                    script.elements[0].output.off_period = (short) length;

                    AppEngine.getInstance().send_key(device, script, null);

                    // Starting the timer after sending means that an ack arriving within one
                    // second cancels the error sound.
                    startAckTimer(device);
                }
            });

            builder.setView(view);

            ArrayAdapter<String> pins_adapter = new ArrayAdapter<String>(m_activity, android.R.layout.simple_spinner_dropdown_item, pins);
            ArrayAdapter<String> multi_adapter = new ArrayAdapter<String>(m_activity, android.R.layout.simple_spinner_dropdown_item, num_pulses);
            ArrayAdapter<String> pulse_len_adapter = new ArrayAdapter<String>(m_activity, android.R.layout.simple_spinner_dropdown_item, pulse_len);

            pins_spinner.setAdapter(pins_adapter);
            num_pulses_spinner.setAdapter(multi_adapter);
            pulse_len_spinner.setAdapter(pulse_len_adapter);

            pins_spinner.setOnItemSelectedListener(click);
            num_pulses_spinner.setOnItemSelectedListener(click);
            pulse_len_spinner.setOnItemSelectedListener(click);

            // The spinners start on the script's current values, for example 2 repeats and a 300
            // on-period select positions 1 and 2.
            cars_database.pin_script_element_t el = script.elements[0];

            pins_spinner.setSelection(pin_to_index(pins, el.pin));
            num_pulses_spinner.setSelection(el.output.repeats - 1);
            pulse_len_spinner.setSelection(pulse_len_to_index(pulse_len, el.output.on_period));

            // The positive button carries the cancel label and only dismisses the dialog.
            builder.setPositiveButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    KeyConfigDialog.this.dismiss();
                }
            });

            // The negative button carries the save label and writes the whole fob under the
            // device's custom fob id.
            builder.setNegativeButton(R.string.txt_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DataBaseManager.m_custom_fobs_table.update(KeyConfigDialog.this.device.custom_fob_id, KeyConfigDialog.this.fob);
                    KeyConfigDialog.this.dismiss();
                }
            });

            return builder.create();
        }

        /**
         * Shows the dialog through the activity's support fragment manager, using the fragment's
         * TAG.
         */
        public void show() {
            this.show(m_activity.getSupportFragmentManager(), TAG);
        }
    }

    private static class IconConfigDialog extends DialogFragment {

    }

    /**
     * The undefined pin maps to the last position (5 - 1 = 4, the "n/a" entry); any other pin maps
     * to its get_id() minus one.
     */
    private static int pin_to_index(String[] pins_table, cars_database.pin_num_e pin) {
        int index;

        if (pin == cars_database.pin_num_e.pin_und_e) {
            index = pins_table.length;
        }
        else {
            index = pin.get_id();
        }

        --index;

        return index;
    }

    /**
     * The inverse of pin_to_index for the five-entry table; any position above 3, or -1, gives the
     * undefined pin.
     */
    private static cars_database.pin_num_e index_to_pin(int index) {
        cars_database.pin_num_e pin;

        switch (index) {
            case 0:
                pin = cars_database.pin_num_e.pin_0_e;
                break;
            case 1:
                pin = cars_database.pin_num_e.pin_1_e;
                break;
            case 2:
                pin = cars_database.pin_num_e.pin_2_e;
                break;
            case 3:
                pin = cars_database.pin_num_e.pin_3_e;
                break;
            default:
                pin = cars_database.pin_num_e.pin_und_e;
                break;
        }

        return pin;
    }

    /**
     * Linear search that parses each table entry; for example, 300 returns 2, and a length missing
     * from the table returns -1.
     */
    public static int pulse_len_to_index(String[] pulse_len_table, int pulse_len) {
        int index = -1;

        for (int i = 0; i < pulse_len_table.length; ++i) {
            int val = Integer.parseInt(pulse_len_table[i]);

            if (val == pulse_len) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Fires when no ack has arrived within the timer delay: it plays the error sound and clears
     * the static timer so that a later ack finds nothing to cancel.
     */
    private static class AckResponseTimerTask extends TimerTask {

        private device_t m_device;

        public AckResponseTimerTask(device_t device) {
            m_device = device;
        }

        @Override
        public void run() {
            KeysConfigFragment.play(m_activity, R.raw.error);
            stopAckTimer(m_device);
        }
    }
}
