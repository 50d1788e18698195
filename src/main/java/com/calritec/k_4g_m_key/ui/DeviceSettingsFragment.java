/*
 * Edits the settings of one device. onResume loads the device from the activity's parcel and fills
 * the form. It also decides which action buttons and whether the 4G checkbox are shown. The submit
 * menu item goes through notify, which writes the form back into the device. A new device, one
 * with id -1, is stored and sent to the dashboard; an existing one is updated and the previous
 * screen restored. Firmware update, invalidate, share and delete each open a confirmation dialog
 * that carries the device and acts on it. The 4G setting is held by at most one device, recorded
 * as that device's name in a configuration entry.
 */
package com.calritec.k_4g_m_key.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.common.MyBaseFragment;
import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.core.Configuration;
import com.calritec.k_4g_m_key.core.protocol;
import com.calritec.k_4g_m_key.db.DataBaseManager;
import com.calritec.k_4g_m_key.models.cars_database;
import com.calritec.k_4g_m_key.models.device_t;

public class DeviceSettingsFragment extends MyBaseFragment implements View.OnClickListener {
    private static final String TAG           = DeviceSettingsFragment.class.getSimpleName();


    //--------------views-------------------------
    private ImageView           m_car_model_imageView;
    private CheckBox            m_auto_lock_unlock_checkBox;
    private CheckBox            m_lock_unlock_with_4g_checkBox;
    private EditText            m_custom_name_editText;
    private Button              m_dfu_button;
    private Button              m_invalidate_button;
    private Button              m_share_button;
    private Button              m_delete_button;

    //--------------members-------------------------
    private device_t            m_device;
    /**
     * True when the parcel device has id -1. It selects store or update on submit, and for a
     * connected root device it also hides every action button.
     */
    private boolean             m_new_device;
    /**
     * True when the device's firmware version is below 40. It picks the button label and whether
     * the update dialog can open.
     */
    private boolean             m_dfu_pending;

    //---------------------------------------------------------------------
    //
    // fragment override
    //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        //inflate views
        View view = inflater.inflate(R.layout.fragment_device_settings, container, false);
        //init views
        init_views(view);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The provider is bound to the view lifecycle at RESUMED. The submit item therefore
        // appears only while this screen is resumed and goes away with its view.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.menu_submit, menu);
            }
            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if(menuItem.getItemId() == R.id.action_submit){
                    // The menu item sends txt_submit through notify, so saving runs in the same
                    // switch as the back action.
                    DeviceSettingsFragment.this.notify(R.string.txt_submit,null);
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }
    @Override
    public void onResume(){
        super.onResume();
        m_device = (device_t) m_activity.getParcel();
        // With no device in the parcel, nothing on the form is filled and the layout defaults
        // stay.
        if(m_device!=null) {
            m_new_device    = m_device.id==-1;
            // For example, curr_fw_ver 38 gives true and the pending label; 40 or above gives
            // false and the up-to-date label.
            m_dfu_pending   = 40>m_device.curr_fw_ver;

            m_auto_lock_unlock_checkBox.setChecked(m_device.auto_connect);


            String cfg_mk4g_id      = Configuration.getString(Configuration.BaseConfig.mk4g_id);
            Boolean cfg_mk4g_user   = Configuration.getBoolean(Configuration.BaseConfig.mk4g_user);
            // Number of stored device rows. Zero means no device is saved yet, and the 4G box is
            // then checked by default.
            int num_devices         = DataBaseManager.m_devices_table.getAll().getCount();

            // The cases are tried in order. If the 4G user flag is off, the box is hidden. Else,
            // if records exist and a different non-empty name holds 4G, the box is disabled and
            // cleared. Otherwise it is checked when this device holds 4G or no records exist. For
            // example, an empty mk4g_id with 2 records and a device with a non-empty name gives an
            // unchecked, enabled box.
            if(!cfg_mk4g_user) {//--cfg_mk4g_user is false - hide 4g checkbox
                m_lock_unlock_with_4g_checkBox.setVisibility(View.GONE);
            }else
            if((num_devices!=0)&&(!cfg_mk4g_id.equals(""))&&(!cfg_mk4g_id.equals(m_device.name))){
                //--different device is currently configured for 4g unlock - remove checkmark and disable
                m_lock_unlock_with_4g_checkBox.setEnabled(false);
                m_lock_unlock_with_4g_checkBox.setChecked(false);
            }else{
                //--reflect current state of 4g support for this device
                m_lock_unlock_with_4g_checkBox.setChecked((cfg_mk4g_id.equals(m_device.name))||(num_devices==0));
            }

            //--set dfu button text according to firmware update state
            m_dfu_button.setText(m_dfu_pending? R.string.txt_fw_update_pending:R.string.txt_up_to_date_fw);

            m_activity.setToolbarTitle(getString(R.string.txt_settings));
            //set car model image
            cars_database.car_entry_t car_entry = cars_database.get_car_entry(m_device);

            if (car_entry!=null){
                m_car_model_imageView.setImageResource(car_entry.model_image_res_id);
            }

            //set custom name
            if(m_device.custom_name!=null) {
                m_custom_name_editText.setText(m_device.custom_name);
            }
            // This runs after the configuration checks above, so an unpaired or non-root device
            // always has the 4G box hidden, whatever those checks decided.
            if((!m_device.paired)||(!m_device.root_user)){
                m_lock_unlock_with_4g_checkBox.setVisibility(View.GONE);
            }
            // A connected, paired root-user device keeps all four actions, except a new one, which
            // hides them all, delete included. In any other state, update, invalidate and share
            // are hidden but delete stays.
            if((m_device.state==device_t.state_e.state_connected_e)&&(m_device.paired)&&(m_device.root_user)){
                //hide device actions for a newly added device
                if(m_new_device){
                    m_dfu_button.setVisibility(View.GONE);
                    m_invalidate_button.setVisibility(View.GONE);
                    m_share_button.setVisibility(View.GONE);
                    m_delete_button.setVisibility(View.GONE);

                }
            }else{
                m_invalidate_button.setVisibility(View.GONE);
                m_share_button.setVisibility(View.GONE);
                m_dfu_button.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void notify(int id, Object arg) {
        // txt_back returns to the previous fragment. txt_submit copies the trimmed name and the
        // auto-connect flag into the device, updates the 4G entry, then saves the record.
        super.notify(id, arg);
        switch(id){
            case R.string.txt_back:
                m_activity.retFragment();
                break;
            case R.string.txt_submit:
                m_device.custom_name = m_custom_name_editText.getText().toString().trim();
                m_device.auto_connect   = m_auto_lock_unlock_checkBox.isChecked();
                //update 4g
                if((m_lock_unlock_with_4g_checkBox.isEnabled())&&(m_lock_unlock_with_4g_checkBox.getVisibility()==View.VISIBLE)) {
                    if(m_lock_unlock_with_4g_checkBox.isChecked()){
                        Configuration.setString(Configuration.BaseConfig.mk4g_id, m_device.name);
                    }else{
                        Configuration.setString(Configuration.BaseConfig.mk4g_id, "");
                    }
                }

                // Store is for a device that has no record yet, and it moves forward to the
                // dashboard. Update is for an existing record, and it restores the previous
                // fragment.
                if (m_new_device) {
                    AppEngine.getInstance().bleStoreDeviceRecord(m_device);
                    m_activity.switchContent(R.id.action_DeviceSettingsToDashboard,m_device);
                }else {
                    AppEngine.getInstance().bleUpdateDeviceRecord(m_device);
                    m_activity.retFragment();
                }
                break;
        }
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // The update dialog opens only while an update is pending; otherwise this click does
            // nothing.
            case R.id.dfu_button:if(m_dfu_pending){new DeviceDfuDialog(m_device).show();}break;
            case R.id.invalidate_button:
                // Invalidate and share need a connected device. Otherwise a long toast reports it
                // and no dialog opens.
                if(m_device.state==device_t.state_e.state_connected_e){
                    new DeviceInvalidateDialog(m_device).show();
                }else{
                    Toast.makeText(m_activity, R.string.txt_device_not_connected, Toast.LENGTH_LONG).show();
                }break;
            case R.id.share_button:
                if(m_device.state==device_t.state_e.state_connected_e){
                    new DeviceShareDialog(m_device).show();
                }else{
                    Toast.makeText(m_activity, R.string.txt_device_not_connected, Toast.LENGTH_LONG).show();
                }break;
            // Delete opens its dialog whatever the connection state.
            case R.id.delete_button:new DeviceDeleteDialog(m_device).show();break;
        }
    }

    //---------------------------------------------------------------------
    //
    // dialogs
    //
    //---------------------------------------------------------------------
    public static class DeviceInvalidateDialog extends DialogFragment {
        /**
         * The constructor with a device sets this field. The no-argument constructor, which the
         * framework uses when it recreates a fragment, leaves it null.
         */
        private device_t device;
        public DeviceInvalidateDialog() {}
        public DeviceInvalidateDialog(device_t device) {this.device = device;}

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
            // Both the builder and the fragment are made non-cancelable, so back or an outside tap
            // cannot dismiss the dialog and one of the buttons must be chosen.
            builder.setCancelable(false);
            setCancelable(false);
            // The positive button navigates to invalidation with the device, the negative one to
            // the sell flow, and the neutral one only closes the dialog.
            builder.setTitle(R.string.txt_warning)
                    .setMessage(R.string.txt_this_will_revoke_device)
                    .setPositiveButton(R.string.txt_yes_invalidate, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            m_activity.switchContent(R.id.action_DeviceSettingsToInvalidate,device);
                        }
                    })
                    .setNegativeButton(R.string.txt_yes_sell, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            m_activity.switchContent(R.id.action_DeviceSettingsToSell,device);
                        }
                    })
                    .setNeutralButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }

        public void show() {
            // Shown through the activity's support fragment manager under the outer class's TAG.
            show(m_activity.getSupportFragmentManager(), TAG);
        }
    }
    //---------------------------------------------------------------------
    public static class DeviceShareDialog extends DialogFragment {
        private device_t device;
        public DeviceShareDialog() {}
        public DeviceShareDialog(device_t device) {this.device = device;}

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
            // Non-cancelable like the invalidate dialog. Confirming navigates to the share screen
            // with the device; cancel only closes.
            builder.setCancelable(false);
            setCancelable(false);
            builder.setTitle(R.string.txt_this_will_share_device)
                    .setMessage(R.string.txt_are_you_sure)
                    .setPositiveButton(R.string.txt_yes_share, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            m_activity.switchContent(R.id.action_DeviceSettingsToShare,device);
                        }
                    })
                    .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {}
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }

        public void show() {
            show(m_activity.getSupportFragmentManager(), TAG);
        }
    }

    //---------------------------------------------------------------------
    public static class DeviceDfuDialog extends DialogFragment {
        private device_t device;
        public DeviceDfuDialog() {}
        public DeviceDfuDialog(device_t device) {this.device = device;}

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
            // Non-cancelable, so the update is either confirmed or explicitly cancelled.
            builder.setCancelable(false);
            setCancelable(false);
            builder.setTitle(R.string.txt_this_will_update_fw)
                    .setMessage(R.string.txt_are_you_sure)
                    .setPositiveButton(R.string.txt_yes_update, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Issues the bootloader request for the device first, then opens the
                            // update screen with the same device.
                            protocol.bootloaderRequest(device);
                            m_activity.switchContent(R.id.action_DeviceSettingsToDfu,device);
                        }
                    })
                    .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {}
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }

        public void show() {
            show(m_activity.getSupportFragmentManager(), TAG);
        }
    }
    //---------------------------------------------------------------------
    public static class DeviceDeleteDialog extends DialogFragment {
        private device_t device;
        public DeviceDeleteDialog() {}
        public DeviceDeleteDialog(device_t device) {this.device = device;}

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
            // This dialog does not call setCancelable(false), so back or an outside tap can also
            // dismiss it without removing anything.
            builder.setTitle(R.string.txt_this_will_remove_device)
                    .setMessage(R.string.txt_are_you_sure)
                    .setPositiveButton(R.string.txt_yes_remove, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Removes the stored record first. The return to the previous screen
                            // is then posted through runOnUiThread.
                            AppEngine.getInstance().bleRemoveDeviceRecord(device);
                            m_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_activity.retFragment();
                            }
                        }); }
                    })
                    .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }

        public void show() {
            show(m_activity.getSupportFragmentManager(), TAG);
        }
    }



    //---------------------------------------------------------------------
    //
    // private methods
    //
    private void init_views(View v) {
        ViewGroup root_layout           = v.findViewById(R.id.root_layout);
        m_car_model_imageView           = v.findViewById(R.id.car_model_imageView);
        m_auto_lock_unlock_checkBox     = v.findViewById(R.id.auto_lock_unlock_checkBox);
        m_lock_unlock_with_4g_checkBox  = v.findViewById(R.id.lock_unlock_with_4g_checkBox);
        m_custom_name_editText          = v.findViewById(R.id.custom_name_editText);
        m_dfu_button                    = v.findViewById(R.id.dfu_button);
        m_invalidate_button             = v.findViewById(R.id.invalidate_button);
        m_share_button                  = v.findViewById(R.id.share_button);
        m_delete_button                 = v.findViewById(R.id.delete_button);

        //assign listeners
        m_dfu_button.setOnClickListener(this);
        m_invalidate_button.setOnClickListener(this);
        m_share_button.setOnClickListener(this);
        m_delete_button.setOnClickListener(this);
    }

    /**
     * Runs the same save steps as the txt_submit case in notify: copy the name and auto-connect
     * flag, update the 4G entry when the box is enabled and visible, then store or update the
     * record.
     */
    View.OnClickListener submitClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            m_device.custom_name    = m_custom_name_editText.getText().toString().trim();
            m_device.auto_connect   = m_auto_lock_unlock_checkBox.isChecked();
            //update 4g
            if((m_lock_unlock_with_4g_checkBox.isEnabled())&&(m_lock_unlock_with_4g_checkBox.getVisibility()==View.VISIBLE)) {
                if(m_lock_unlock_with_4g_checkBox.isChecked()){
                    Configuration.setString(Configuration.BaseConfig.mk4g_id, m_device.name);
                }else{
                    Configuration.setString(Configuration.BaseConfig.mk4g_id, "");
                }
            }

            if (m_new_device) {
                AppEngine.getInstance().bleStoreDeviceRecord(m_device);
                m_activity.switchContent(R.id.action_DeviceSettingsToDashboard,m_device);
            }else {
                AppEngine.getInstance().bleUpdateDeviceRecord(m_device);
                m_activity.retFragment();
            }
        }
    };
}
