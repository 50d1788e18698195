/*
 * Tests pairing from a QR code. pairingScreenWith powers a Box on after start() so the pairing
 * screen can find it, scanQr feeds the code text, and settle() leaves time for the connection and
 * the key exchange. Each test then checks the shown fragment, the devices table rows for the box's
 * MAC, and what the box received. A known car model goes straight to the dashboard, an unknown one
 * passes through car selection and device settings, and refused keys leave nothing stored.
 */
package com.calritec.k_4g_m_key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.calritec.k_4g_m_key.core.Configuration;
import com.calritec.k_4g_m_key.db.DataBaseManager;
import com.calritec.k_4g_m_key.db.DevicesTable;
import com.calritec.k_4g_m_key.models.cars_database;
import com.calritec.k_4g_m_key.models.device_t;
import com.calritec.k_4g_m_key.ui.CarSelectionFragment;
import com.calritec.k_4g_m_key.ui.DashboardFragment;
import com.calritec.k_4g_m_key.ui.DeviceSettingsFragment;
import com.calritec.k_4g_m_key.ui.PairingFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import box.Box;

/** J7 pairing by QR code with the stand-in box. */
public class PairingTest extends AppTest {

    private Box pairingScreenWith(String name, String mac) {
        Configuration.setBoolean(Configuration.BaseConfig.accepted, true);
        bluetoothReady();
        Box box = box(name, mac);
        start();
        // Powering the box on after start() and waiting 400 ms gives the pairing scan time to see
        // it.
        box.powerOn(adapter());
        settle(400);
        assertEquals(PairingFragment.class, shown().getClass());
        return box;
    }

    /**
     * Returns every row with this MAC; tests use getCount() to check that none or exactly one was
     * stored.
     */
    private Cursor record(String mac) {
        return DataBaseManager.m_devices_table.searchByField(DevicesTable.DEVICE_RECORD.MAC, mac);
    }

    @Test
    public void knownModelIsStoredAndOpensTheDashboard() {
        Box box = pairingScreenWith("mky1001", "D0:00:00:00:10:01");
        // Ford with model 0 is a known entry, so no car selection is needed.
        scanQr(box.qrText(cars_database.car_manuf_id_e.car_entry_id_ford_e, 0));
        settle(1500);
        assertEquals(DashboardFragment.class, shown().getClass());
        Cursor c = record(box.mac);
        assertEquals(1, c.getCount());
        assertTrue(DataBaseManager.m_devices_table.fromCursor(c, new device_t()).paired);
        // The box must have received the keys frame in exactly this decoded form.
        assertTrue(box.received.contains("keys key=255"));
        assertTrue(texts().contains("mky1001"));
    }

    @Test
    public void unknownModelGoesThroughCarSelectionAndSettings() {
        Box box = pairingScreenWith("mky1002", "D0:00:00:00:10:02");
        scanQr(box.qrText(cars_database.car_manuf_id_e.car_entry_id_invalid_e, -1));
        settle(1500);
        assertEquals(CarSelectionFragment.class, shown().getClass());
        // Nothing is stored until a car is chosen and the settings are submitted.
        assertEquals(0, record(box.mac).getCount());
        ((RecyclerView) view(R.id.car_manufacturer_recyclerView)).scrollBy(1, 0);
        idle();
        ListView models = (ListView) view(R.id.car_models_listView);
        Shadows.shadowOf(models).populateItems();
        // The first model row of the manufacturer shown is picked.
        models.performItemClick(models.getChildAt(0), 0, 0);
        idle();
        assertEquals(DeviceSettingsFragment.class, shown().getClass());
        // notify with txt_submit acts as pressing submit on the settings screen.
        shown().notify(R.string.txt_submit, null);
        settle(200);
        assertEquals(DashboardFragment.class, shown().getClass());
        device_t stored = DataBaseManager.m_devices_table.fromCursor(record(box.mac), new device_t());
        // A box paired along this path is stored as root user and as paired.
        assertTrue(stored.root_user);
        assertTrue(stored.paired);
    }

    @Test
    public void refusedKeysDisconnectAndStoreNothing() {
        Box box = pairingScreenWith("mky1003", "D0:00:00:00:10:03");
        // With refuseKeys set, the box declines the key exchange; the app must disconnect and
        // write no row.
        box.refuseKeys = true;
        scanQr(box.qrText(cars_database.car_manuf_id_e.car_entry_id_ford_e, 0));
        settle(1500);
        assertEquals(PairingFragment.class, shown().getClass());
        assertEquals(0, record(box.mac).getCount());
        assertFalse(box.isConnected());
    }

    @Test
    public void unknownNameIsNotFound() {
        pairingScreenWith("mky1004", "D0:00:00:00:10:04");
        // A QR text naming a box that is not advertising gets the fixed device-not-found toast.
        scanQr("mky9999:" + "00".repeat(32));
        assertEquals("device not found!", ShadowToast.getTextOfLatestToast());

        // a code held in front of the camera counts once, until its box shows up
        Box later = box("mky1005", "D0:00:00:00:10:05");
        String code = later.qrText(cars_database.car_manuf_id_e.car_entry_id_ford_e, 0);
        scanQr(code);
        // The toast count after the first scan is kept, and a second scan of the same code must
        // not add to it.
        int toasts = ShadowToast.shownToastCount();
        scanQr(code);
        assertEquals(toasts, ShadowToast.shownToastCount());
        later.powerOn(adapter());
        settle(400);
        // Once the box is powered on and seen, the same code is accepted and pairing completes.
        scanQr(code);
        settle(1500);
        assertEquals(DashboardFragment.class, shown().getClass());
    }
}
