/*
 * Covers the custom-fob key dialog and the frames the app sends to a Box, which keeps each frame
 * it decodes as a string in box.received. keyConfigOfNewBox goes from a powered-on box through the
 * QR scan and car selection to the "Custom" model and KeysConfigFragment. The dialog test then
 * checks the pulses sent, the sounds played, and what is saved in the devices and custom fobs
 * tables. The protocol tests use already connected boxes to check the secret carried in frames and
 * how a script reaches a box with older firmware.
 */
package com.calritec.k_4g_m_key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.core.Configuration;
import com.calritec.k_4g_m_key.core.protocol;
import com.calritec.k_4g_m_key.db.CustomFobsTable;
import com.calritec.k_4g_m_key.db.DataBaseManager;
import com.calritec.k_4g_m_key.db.DevicesTable;
import com.calritec.k_4g_m_key.models.cars_database;
import com.calritec.k_4g_m_key.models.device_t;
import com.calritec.k_4g_m_key.ui.KeysConfigFragment;

import org.junit.Test;
import org.robolectric.Shadows;

import box.Box;

/** J9 key configuration of a custom fob, J22 the protocol's frames as the box decodes them. */
public class KeyConfigAndProtocolTest extends AppTest {

    private Box keyConfigOfNewBox() {
        // Acceptance is stored first so start() skips the disclaimer and opens pairing.
        Configuration.setBoolean(Configuration.BaseConfig.accepted, true);
        bluetoothReady();
        Box box = box("mky3001", "D0:00:00:00:30:01");
        start();
        box.powerOn(adapter());
        settle(400);
        // An invalid manufacturer with model -1 in the QR text leaves the car unknown, so the app
        // opens car selection rather than the dashboard.
        scanQr(box.qrText(cars_database.car_manuf_id_e.car_entry_id_invalid_e, -1));
        settle(1500);
        ((RecyclerView) view(R.id.car_manufacturer_recyclerView)).scrollBy(1, 0);
        idle();
        ListView models = (ListView) view(R.id.car_models_listView);
        // Robolectric's populateItems makes the ListView create its rows, so getChildAt(6) returns
        // a row to click.
        Shadows.shadowOf(models).populateItems();
        models.performItemClick(models.getChildAt(6), 6, 6);     // "Custom"
        idle();
        assertEquals(KeysConfigFragment.class, shown().getClass());
        assertEquals(box.name, ((android.widget.TextView) view(R.id.device_name_textView)).getText().toString());
        return box;
    }

    @Test
    public void testSendsTheChosenPulsesAckPlaysTheSoundSilenceTheError() {
        // recreated with the dialog open (Custom's fob still untouched), the app starts afresh
        keyConfigOfNewBox();
        click(R.id.lock_button);
        controller.recreate();
        idle();
        // After recreation the key dialog must not be restored as a fragment; finish() then ends
        // this run before the second setup.
        assertTrue(activity().getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof KeysConfigFragment.KeyConfigDialog));
        finish();

        Box box = keyConfigOfNewBox();
        click(R.id.lock_button);
        AlertDialog dialog = dialog();
        ((Spinner) dialog.findViewById(R.id.pin_spinner)).setSelection(1);          // pin "2"
        ((Spinner) dialog.findViewById(R.id.num_pulses_spinner)).setSelection(2);   // 3 pulses
        ((Spinner) dialog.findViewById(R.id.pulse_len_spinner)).setSelection(4);    // 500 ms
        idle();
        dialog.findViewById(R.id.test_button).performClick();
        settle(300);
        // Spinner positions count from zero, so position 1, shown as pin "2", arrives as pin=1 and
        // is later stored as pin_1_e. The 500 ms length arrives as high=500 and 3 pulses as
        // repeats=3. The received list is the failure message.
        assertTrue(box.received.toString(), box.received.contains("button pin=1 high=500 repeats=3"));
        assertEquals(R.raw.lock, lastSound());
        // a second Test in the same dialog: its ack leaves no error sound behind
        dialog.findViewById(R.id.test_button).performClick();
        // 1300 ms is long enough for an unanswered test to end in the error sound, as the silent
        // case below shows, so the sound still being lock means the ack was taken.
        settle(1300);
        assertEquals(R.raw.lock, lastSound());

        // With silent set the box does not answer, and after the same 1300 ms the error sound is
        // expected.
        box.silent = true;
        dialog.findViewById(R.id.test_button).performClick();
        settle(1300);
        assertEquals(R.raw.error, lastSound());

        // Save, then the submit item and the settings' submit store the box with its fob
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Shadows.shadowOf(activity()).clickMenuItem(R.id.action_submit);
        idle();
        // notify with txt_submit on the shown fragment acts as the settings screen's submit.
        shown().notify(R.string.txt_submit, null);
        idle();
        // The stored device's custom_fob_id points to a row in the custom fobs table; the first
        // element of that fob's lock script must hold the dialog's choices.
        Cursor c = DataBaseManager.m_devices_table.searchByField(DevicesTable.DEVICE_RECORD.MAC, box.mac);
        device_t stored = DataBaseManager.m_devices_table.fromCursor(c, new device_t());
        Cursor f = DataBaseManager.m_custom_fobs_table.searchByField(CustomFobsTable.FOB_RECORD._id, "" + stored.custom_fob_id);
        cars_database.car_fob_t fob = DataBaseManager.m_custom_fobs_table.fromCursor(f, new cars_database.car_fob_t());
        assertEquals(cars_database.pin_num_e.pin_1_e, fob.lock.elements[0].pin);
        assertEquals(3, fob.lock.elements[0].output.repeats);
        assertEquals(500, fob.lock.elements[0].output.on_period);
    }

    @Test
    public void aBoxWhoseKeysAreLostGetsNoUnencryptedFrame() {
        Configuration.setBoolean(Configuration.BaseConfig.accepted, true);
        bluetoothReady();
        Box box = box("mky3004", "D0:00:00:00:30:04");
        // Keys are removed from the stored record before start, so after two seconds with the box
        // powered on nothing may have reached it.
        com.calritec.k_4g_m_key.core.AppState.remove_keys(storedBox(box.name, box.mac));
        start();
        box.powerOn(adapter());
        settle(2000);
        assertTrue(box.received.toString(), box.received.isEmpty());
    }

    private device_t connectedDevice(Box box) {
        // Finds the app's connected device_t for the box by its MAC; the protocol tests send
        // through it.
        return AppEngine.getInstance().search_connected_ble_device(box.mac);
    }

    @Test
    public void framesCarryTheSecretFromFirmware39AndDecodeOnTheBox() {
        Box box = connectedBox("mky3002", "D0:00:00:00:30:02");
        device_t d = connectedDevice(box);
        // Three kinds of frame are sent back to back, and each must decode on the box: valet with
        // 45, an ack, and the unlock script whose first element uses pin 4.
        protocol.valleRequest(d, 45);
        protocol.ack(d);
        protocol.scriptControl(d, cars_database.car_fob_citroen_1.unlock, null);
        settle(300);
        assertTrue(box.received.contains("valet 45"));
        assertTrue(box.received.contains("ack"));
        assertTrue(box.received.toString(), box.received.stream().anyMatch(r -> r.startsWith("script pin=4")));
        // a frame with another secret is not the paired phone's
        d.secret++;
        // A lock key sent with the altered secret is reported by the box as a wrong secret instead
        // of being run.
        AppEngine.getInstance().send_key(d, d.fob.lock, "01");
        settle(200);
        assertTrue(box.received.stream().anyMatch(r -> r.startsWith("wrong secret")));
    }

    @Test
    public void olderFirmwareTakesFramesWithoutSecretAndSinglePinButtons() {
        // The extra lambda sets fwVersion to 24 before connecting, and the app picks it up as
        // curr_fw_ver.
        Box box = connectedBox("mky3003", "D0:00:00:00:30:03", b -> b.fwVersion = 24);
        device_t d = connectedDevice(box);
        assertEquals(24, d.curr_fw_ver);
        AppEngine.getInstance().send_key(d, cars_database.car_fob_citroen_1.unlock, null);
        settle(200);
        // below firmware 25 only the script's first element goes, as a button
        assertTrue(box.received.toString(), box.received.stream().anyMatch(r -> r.startsWith("button pin=3")));
    }
}
