package com.calritec.k_4g_m_key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.calritec.k_4g_m_key.core.Configuration;
import com.calritec.k_4g_m_key.db.DataBaseManager;
import com.calritec.k_4g_m_key.db.DevicesTable;
import com.calritec.k_4g_m_key.models.cars_database;
import com.calritec.k_4g_m_key.models.device_t;
import com.calritec.k_4g_m_key.ui.DashboardFragment;
import com.calritec.k_4g_m_key.ui.PairingFragment;

import org.junit.After;
import org.junit.Test;

import box.Box;

/** J7 pairing by QR code with the stand-in box. */
public class PairingTest extends AppTest {
    private Box box;

    private void pairingScreenWith(Box b) {
        box = b;
        Configuration.setBoolean(Configuration.BaseConfig.accepted, true);
        bluetoothReady();
        start();
        box.powerOn(adapter());
        settle(400);
        assertEquals(PairingFragment.class, shown().getClass());
    }

    @After
    public void boxOff() {
        if (box != null)
            box.powerOff();
    }

    @Test
    public void knownModelIsStoredAndOpensTheDashboard() {
        pairingScreenWith(new Box("mky1001", "D0:00:00:00:10:01"));
        scanQr(box.qrText(cars_database.car_manuf_id_e.car_entry_id_ford_e, 0));
        settle(1500);
        assertEquals(DashboardFragment.class, shown().getClass());
        Cursor c = DataBaseManager.m_devices_table.searchByField(DevicesTable.DEVICE_RECORD.MAC, box.mac);
        assertEquals(1, c.getCount());
        device_t stored = DataBaseManager.m_devices_table.fromCursor(c, new device_t());
        assertTrue(stored.paired);
        assertTrue(box.received.contains("keys key=255"));
        assertTrue(texts().contains("mky1001"));
    }
}
