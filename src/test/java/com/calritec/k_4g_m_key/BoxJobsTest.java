/*
 * Robolectric tests of the jobs a paired box runs from the app: background Bluetooth connection,
 * sharing, selling with revert, key invalidation, deletion and a firmware update, each driven
 * through the devices list and the settings screen. Every test starts from connectedBox, which
 * gives a simulated Box whose received log records the scripts the app sends it and whose flags
 * (refuseShare, refuseKeys, fwVersion) choose how it answers. Results are checked on both sides:
 * in the box's log and keys, and in the device table, the Configuration values, the key store and
 * the fragment shown. The private helpers walk the screens in a set order (menu, list row,
 * settings button, dialog answer, follow-up button), and the later ones assume the earlier ones
 * already ran.
 */
package com.calritec.k_4g_m_key;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.core.AppState;
import com.calritec.k_4g_m_key.core.Configuration;
import com.calritec.k_4g_m_key.db.DataBaseManager;
import com.calritec.k_4g_m_key.db.DevicesTable;
import com.calritec.k_4g_m_key.models.device_t;
import com.calritec.k_4g_m_key.services.DfuService;
import com.calritec.k_4g_m_key.ui.DashboardFragment;
import com.calritec.k_4g_m_key.ui.DeviceSettingsFragment;
import com.calritec.k_4g_m_key.ui.DevicesFragment;
import com.calritec.k_4g_m_key.ui.DfuFragment;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import box.Box;
import no.nordicsemi.android.dfu.DfuBaseService;

/** J13 background BLE, J14 share, J15 sell, J16 invalidate, J17 delete, J18 firmware update, J21. */
public class BoxJobsTest extends AppTest {

    /**
     * Counts device-table rows whose MAC field equals mac; the tests read 0 as removed and 1 as
     * stored or restored.
     */
    private int rowCount(String mac) {
        return DataBaseManager.m_devices_table.searchByField(DevicesTable.DEVICE_RECORD.MAC, mac).getCount();
    }

    /** Dashboard menu, Devices, the box's row: its settings. */
    private void openSettings() {
        pickMenuItem(R.id.action_devices);
        ListView list = (ListView) view(R.id.devices_listView);
        // The ListView has no child views until its items are populated, so getChildAt(0) would be
        // null without this; the first row is taken, so the box under test must be the only or the
        // first stored one.
        Shadows.shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        idle();
        assertEquals(DeviceSettingsFragment.class, shown().getClass());
    }

    /** A settings button, its dialog's answer, then the action button of the screen it opens. */
    private void confirmAndAct(int settingsButton, int answer) {
        // The third click reuses the id invalidate_button, so it presses whatever view with that
        // id the screen reached after the dialog shows; in the sell test settingsButton is that
        // same id.
        click(settingsButton);
        answer(answer);
        click(R.id.invalidate_button);
    }

    private void answer(int button) {
        // dialog() is the dialog open at that moment; idle() after the click lets the answer take
        // effect before the caller checks the screen.
        dialog().getButton(button).performClick();
        idle();
    }

    private String qrShown() throws Exception {
        ImageView qr = (ImageView) view(R.id.qrcode_imageView);
        // Checked first so a hidden or unset image fails here rather than as a cast or decode
        // error.
        assertEquals(View.VISIBLE, qr.getVisibility());
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        // Copies the bitmap row by row (stride = width) into one ARGB array, the form
        // RGBLuminanceSource takes.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // ZXing binarises the image and decodes it; when no code is found decode throws, which
        // fails the test through the declared Exception.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /**
     * Two upper-case hex digits per byte, in order; Formatter treats a negative byte as unsigned,
     * so {0x0A, (byte) 0xFF} gives "0AFF", matching the key text at the end of the QR payload.
     */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x));
        return sb.toString();
    }

    @Test
    public void storedBoxAutoConnectsWithItsHelloFields() {
        Box box = connectedBox("mky2001", "D0:00:00:00:20:01", b -> {
            b.valetTimer = 30;
            b.temperature = 31;
        });
        // 40 is what the box reports when the setup lambda leaves fwVersion alone; the firmware
        // tests set 39 to make an update pending.
        device_t d = AppEngine.getInstance().search_connected_ble_device(box.mac);
        assertEquals(40, d.curr_fw_ver);
        assertEquals(31, d.temperature);
        assertEquals(box.secret, d.secret);
        // The valet timeout starts at or below the box's 30 and counts down: after 2200 ms it must
        // be lower than this first reading.
        int valet = d.valle_timeout;
        assertTrue(valet > 0 && valet <= 30);
        settle(2200);
        assertTrue(d.valle_timeout < valet);
        // auto-connect: the fob's ble_connect script (BMW 3: unlock on pin 2, i.e. button 1)
        assertTrue(box.received.toString(), box.received.contains("button pin=1 high=300 repeats=1"));
        assertEquals(DashboardFragment.class, shown().getClass());
        assertTrue(texts().contains("mky2001"));
    }

    @Test
    public void bluetoothOffDisconnectsAndPromptsOnReconnects() {
        Box box = connectedBox("mky2002", "D0:00:00:00:20:02");
        // The adapter's enabled flag and the state broadcast are both changed, so what the app
        // reads on the broadcast matches it.
        shadowOf(adapter()).setEnabled(false);
        activity().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        settle(300);
        assertFalse(box.isConnected());
        assertTrue(AppEngine.getInstance().bleGetConnectedDevices().isEmpty());
        assertEquals(string(R.string.txt_please_enable_bluetooth), dialogText());
        assertTrue(texts().contains(string(R.string.txt_searching)));

        shadowOf(adapter()).setEnabled(true);
        activity().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Polls in 50 ms steps for at most 60 rounds (3 s in all) and stops as soon as the box is
        // connected again; the prompt dialog must have closed by then.
        for (int i = 0; i < 60 && !connected(box.mac); i++)
            settle(50);
        assertFalse(dialog().isShowing());
        assertTrue(connected(box.mac));
    }

    @Test
    public void shareShowsTheQrCodeOfTheNewKeyAndDisconnects() throws Exception {
        Box box = connectedBox("mky2003", "D0:00:00:00:20:03");
        // Set on the in-memory record before settings open, so the shared QR carries the custom
        // name along with the box name.
        AppEngine.getInstance().search_connected_ble_device(box.mac).custom_name = "Blue car";
        openSettings();
        confirmAndAct(R.id.share_button, AlertDialog.BUTTON_POSITIVE);
        settle(300);
        // Sharing sends "share type=0" to the box, while invalidation sends "share type=2".
        assertTrue(box.received.contains("share type=0"));
        String qr = qrShown();
        // The QR ends with ":" and the hex of the box's initial key, and decode_qr gives back the
        // box name and the custom name from the same text.
        assertTrue(qr, qr.endsWith(":" + hex(box.initialKey)));
        assertEquals(device_t.decode_qr(qr).name, box.name);
        assertEquals("Blue car", device_t.decode_qr(qr).custom_name);
        assertFalse(box.isConnected());
    }

    @Test
    public void shareRefusedAsksForTheCarSwitch() {
        Box box = connectedBox("mky2004", "D0:00:00:00:20:04");
        box.refuseShare = true;
        openSettings();
        confirmAndAct(R.id.share_button, AlertDialog.BUTTON_POSITIVE);
        settle(300);
        // When the box refuses, only a toast appears and the box stays connected, unlike a
        // successful share, which disconnects it.
        assertEquals(string(R.string.txt_car_switch_should_be_on), ShadowToast.getTextOfLatestToast());
        assertTrue(box.isConnected());
    }

    @Test
    public void sellRemovesTheBoxAndRevertRestoresIt() throws Exception {
        Box box = connectedBox("mky2005", "D0:00:00:00:20:05");
        openSettings();
        // The invalidate button's dialog leads to selling through its negative answer; a second
        // positive answer confirms the sale.
        confirmAndAct(R.id.invalidate_button, AlertDialog.BUTTON_NEGATIVE);     // "Yes, sell"
        answer(AlertDialog.BUTTON_POSITIVE);
        settle(300);
        // With no custom name set, the whole QR is exactly name:hexkey, e.g. "mky2005:" followed
        // by the key's hex.
        assertEquals(box.name + ":" + hex(box.initialKey), qrShown());
        assertEquals(0, rowCount(box.mac));
        assertFalse(box.isConnected());

        pickMenuItem(R.string.txt_revert);
        // Revert restores the row asynchronously: polls up to 60 × 50 ms until it returns, then
        // waits 200 ms more before the keys and screen are checked.
        for (int i = 0; i < 60 && rowCount(box.mac) == 0; i++)
            settle(50);
        settle(200);
        assertEquals(1, rowCount(box.mac));
        device_t restored = new device_t(box.name, box.mac, 0);
        // load_keys fills the new record's keys from the key store by name and MAC, so equality
        // with box.keys proves the keys came back with the row.
        AppState.load_keys(restored);
        assertArrayEquals(box.keys, restored.keys);
        assertEquals(DeviceSettingsFragment.class, shown().getClass());
    }

    @Test
    public void invalidateReplacesTheKeys() {
        Box box = connectedBox("mky2006", "D0:00:00:00:20:06");
        byte[][] old = box.keys;
        openSettings();
        confirmAndAct(R.id.invalidate_button, AlertDialog.BUTTON_POSITIVE);
        settle(400);
        assertTrue(box.received.contains("share type=2"));
        // deepEquals compares the key rows by content; the box must hold new keys and the app's
        // store must hold the same new ones.
        assertFalse(java.util.Arrays.deepEquals(old, box.keys));
        device_t saved = new device_t(box.name, box.mac, 0);
        AppState.load_keys(saved);
        assertArrayEquals(box.keys, saved.keys);
    }

    @Test
    public void refusedKeysOfferToRemoveTheRecord() {
        Box box = connectedBox("mky2007", "D0:00:00:00:20:07");
        box.refuseKeys = true;
        openSettings();
        confirmAndAct(R.id.invalidate_button, AlertDialog.BUTTON_POSITIVE);
        settle(400);
        // With refuseKeys set, the box rejects the new keys and a not-authorized dialog appears;
        // its positive answer removes the device row.
        assertEquals(string(R.string.id_device_not_authorized), shadowOf(dialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, rowCount(box.mac));
    }

    @Test
    public void devicesListMarksTheConnectedBoxAndPlusOpensPairing() {
        connectedBox("mky2010", "D0:00:00:00:20:10");
        openSettings();
        // Back from settings returns to the devices list, whose row for a connected box reads its
        // name, a space and the connected label.
        activity().onBackPressed();
        idle();
        ListView list = (ListView) view(R.id.devices_listView);
        Shadows.shadowOf(list).populateItems();
        assertTrue(texts().contains("mky2010 " + string(R.string.txt_connected)));
        pickMenuItem(R.string.txt_add_new_device);
        assertEquals(com.calritec.k_4g_m_key.ui.PairingFragment.class, shown().getClass());
    }

    @Test
    public void deleteRemovesAConnectedBox() {
        Box box = connectedBox("mky2008", "D0:00:00:00:20:08");
        // mk4g_id names this box before deletion; deleting moves it to mk4g_id_before_delete and
        // leaves mk4g_id empty.
        Configuration.setString(Configuration.BaseConfig.mk4g_id, box.name);
        openSettings();
        click(R.id.delete_button);
        answer(AlertDialog.BUTTON_POSITIVE);
        settle(200);
        assertEquals(0, rowCount(box.mac));
        assertFalse(box.isConnected());
        assertEquals(box.name, Configuration.getString(Configuration.BaseConfig.mk4g_id_before_delete));
        assertEquals("", Configuration.getString(Configuration.BaseConfig.mk4g_id));
        device_t d = new device_t(box.name, box.mac, 0);
        AppState.load_keys(d);
        // Deletion also clears the stored keys, so load_keys leaves keys null.
        assertEquals(null, d.keys);
        assertEquals(DevicesFragment.class, shown().getClass());
    }

    @Test
    public void firmwareUpdateStartsDfuOnTheBootloader() {
        // Reporting firmware 39 makes the settings screen show the update as pending.
        Box c = connectedBox("mky2009", "D0:00:00:00:20:09", b -> b.fwVersion = 39);
        openSettings();
        assertEquals(string(R.string.txt_fw_update_pending), ((Button) view(R.id.dfu_button)).getText().toString());
        click(R.id.dfu_button);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(DfuFragment.class, shown().getClass());
        Intent started = null;
        // getNextStartedService consumes the intents it returns; polls up to 60 × 50 ms for the
        // DFU service start.
        for (int i = 0; i < 60 && started == null; i++) {
            settle(50);
            started = shadowOf(app()).getNextStartedService();
        }
        assertNotNull(started);
        assertTrue(c.received.contains("bootloader"));
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        // The DFU target is the box's current address after it is told to enter the bootloader,
        // with device name "DfuTarg" and the raw package resource as the file.
        assertEquals(c.currentMac(), started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("DfuTarg", started.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        assertEquals(R.raw.app_dfu_package, started.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));

        // the DFU service's reports (after the screen was left and shown again): progress, then
        // completion and its dialog
        controller.pause().resume();
        idle();
        LocalBroadcastManager reports = LocalBroadcastManager.getInstance(app());
        // sendBroadcastSync delivers to registered local receivers before returning; a progress of
        // 40 must show up as 40 on the progress bar.
        reports.sendBroadcastSync(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, c.currentMac()).putExtra(DfuBaseService.EXTRA_DATA, 40));
        idle();
        assertEquals(40, ((android.widget.ProgressBar) view(R.id.dfu_progressBar)).getProgress());
        reports.sendBroadcastSync(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, c.currentMac())
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED));
        idle();
        assertEquals(string(R.string.txt_dfu_finished), shadowOf(dialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(DeviceSettingsFragment.class, shown().getClass());

        // the box restarts into the new firmware and the dashboard finds it again
        c.restartUpdated(40);
        activity().onBackPressed();     // to the devices list
        idle();
        activity().onBackPressed();
        idle();
        assertEquals(DashboardFragment.class, shown().getClass());
        for (int i = 0; i < 100 && !connected(c.mac); i++)
            settle(50);
        assertTrue(connected(c.mac));
        assertTrue(texts().contains(c.name));
    }

    @Test
    public void leavingTheUpdateDoesNotCrashOnALateReport() {
        Box c = connectedBox("mky2011", "D0:00:00:00:20:11", b -> b.fwVersion = 39);
        openSettings();
        click(R.id.dfu_button);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Waits for the DFU service to start, up to 60 × 50 ms, so the reports below arrive after
        // the update began.
        for (int i = 0; i < 60 && shadowOf(app()).getNextStartedService() == null; i++)
            settle(50);
        activity().onBackPressed();
        idle();
        // A connecting report and a completed report arrive after the DFU screen was left;
        // settings must stay shown and no finished dialog may appear.
        for (int report : new int[] {DfuBaseService.PROGRESS_CONNECTING, DfuBaseService.PROGRESS_COMPLETED})
            LocalBroadcastManager.getInstance(app()).sendBroadcastSync(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                    .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, c.currentMac()).putExtra(DfuBaseService.EXTRA_DATA, report));
        idle();
        assertEquals(DeviceSettingsFragment.class, shown().getClass());
        assertFalse(string(R.string.txt_dfu_finished).equals(shadowOf(dialog()).getTitle().toString()));
    }

    /** The activity recreated, as after a process restore, starts afresh on the dashboard. */
    private void recreateStartsAfresh() {
        // A recreated activity must show the dashboard with no dialog fragment left from before.
        controller.recreate();
        idle();
        assertEquals(DashboardFragment.class, shown().getClass());
        assertTrue(activity().getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof androidx.fragment.app.DialogFragment));
    }

    @Test
    public void recreatedWithSettingsDialogsOpenItStartsAfresh() {
        Box box = connectedBox("mky2012", "D0:00:00:00:20:12", b -> b.fwVersion = 39);
        box.refuseKeys = true;
        openSettings();
        // Each settings button is clicked without answering, so their dialogs are opened one after
        // another before the invalidate flow runs.
        for (int button : new int[] {R.id.invalidate_button, R.id.share_button, R.id.dfu_button, R.id.delete_button})
            click(button);
        confirmAndAct(R.id.invalidate_button, AlertDialog.BUTTON_POSITIVE);
        settle(400);
        assertEquals(string(R.string.id_device_not_authorized), shadowOf(dialog()).getTitle().toString());
        recreateStartsAfresh();
    }

    @Test
    public void recreatedWithTheSellConfirmationOpenItStartsAfresh() {
        connectedBox("mky2013", "D0:00:00:00:20:13");
        openSettings();
        // The negative answer followed by the invalidate button leaves the sell confirmation open
        // and unanswered when the activity is recreated.
        confirmAndAct(R.id.invalidate_button, AlertDialog.BUTTON_NEGATIVE);
        recreateStartsAfresh();
    }
}
