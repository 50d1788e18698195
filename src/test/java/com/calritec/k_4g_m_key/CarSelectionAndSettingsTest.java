/*
 * Tests the car-selection screen, the device settings screen and the devices list. A box either
 * goes through the manufacturer carousel and model list, which set its model, fob and paired flag
 * and choose the next screen, or skips the carousel and opens settings with a model already filled
 * in. Submitting settings writes the record to the device table and, for 4G users, decides which
 * box mk4g_id names; a second box cannot take 4G while the first holds it. Stored records are then
 * read back from the table and compared field by field.
 */
package com.calritec.k_4g_m_key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.calritec.k_4g_m_key.core.Configuration;
import com.calritec.k_4g_m_key.db.DataBaseManager;
import com.calritec.k_4g_m_key.db.DevicesTable;
import com.calritec.k_4g_m_key.models.cars_database;
import com.calritec.k_4g_m_key.models.device_t;
import com.calritec.k_4g_m_key.ui.DashboardFragment;
import com.calritec.k_4g_m_key.ui.DeviceSettingsFragment;
import com.calritec.k_4g_m_key.ui.DevicesFragment;
import com.calritec.k_4g_m_key.ui.KeysConfigFragment;

import org.junit.Test;
import org.robolectric.Shadows;

/** J8 car selection, J10 device settings, J11 the devices list. */
public class CarSelectionAndSettingsTest extends AppTest {

    /** A box as pairing hands it on when its model is unknown. */
    private device_t unknownModelBox() {
        // A root user with five zeroed 32-byte keys, already in the connected state, and no
        // manufacturer or model set.
        device_t d = new device_t("mky0002", "C0:00:00:00:00:02", -50);
        d.root_user = true;
        d.keys = new byte[5][32];
        d.state = device_t.state_e.state_connected_e;
        return d;
    }

    /** A box whose car was picked (Ford Kuga), on its way to settings. */
    private device_t kugaBox(String name, String mac) {
        device_t box = unknownModelBox();
        box.name = name;
        box.macaddr = mac;
        // Builds on the unknown-model box and sets the first model of the ford table by hand, then
        // switches straight to settings, skipping the carousel.
        box.manuf_id = cars_database.car_manuf_id_e.car_entry_id_ford_e.get_id();
        box.model_id = 0;
        box.paired = true;
        box.fob = cars_database.cars_ford[0].fob;
        activity().switchContent(R.id.action_carSelectionToDeviceSettings, box);
        idle();
        return box;
    }

    /** Snaps the carousel near the manufacturer and taps the model's row; gives the row's text. */
    private String pickModel(int manufacturer, int model) {
        RecyclerView carousel = (RecyclerView) view(R.id.car_manufacturer_recyclerView);
        carousel.scrollToPosition(manufacturer);
        idle();
        // A one-pixel scroll after the jump lets the carousel settle with a manufacturer near that
        // position at its centre; which one that is, is read back from the box afterwards.
        carousel.scrollBy(1, 0);
        idle();
        ListView models = (ListView) view(R.id.car_models_listView);
        Shadows.shadowOf(models).populateItems();
        // The row text is read before the click, as the click switches the screen away from the
        // list.
        String text = ((android.widget.TextView) models.getChildAt(model)).getText().toString();
        models.performItemClick(models.getChildAt(model), model, model);
        idle();
        return text;
    }

    @Test
    public void modelSetsTheBoxAndOpensSettings() {
        Configuration.setBoolean(Configuration.BaseConfig.accepted, true);
        start();
        device_t box = unknownModelBox();
        activity().switchContent(R.id.action_pairingToCarSelection, box);
        idle();
        // Picks model row 1 of the manufacturer nearest position 0.
        String row = pickModel(0, 1);
        assertEquals(DeviceSettingsFragment.class, shown().getClass());
        // the manufacturer snapped to the carousel's centre is the one taken
        cars_database.car_entry_t car = cars_database.get_car_entry(box);
        assertEquals(1, box.model_id);
        assertTrue(box.paired);
        assertEquals(row, car.model);
        // The manufacturer is found by the box's manuf_id rather than by index 0, as the carousel
        // may centre a neighbour; its model 1 fob must be the box's fob.
        for (cars_database.car_manufacturer_t m : cars_database.cars_manuf_db)
            if (m.manuf_id.get_id() == box.manuf_id)
                assertEquals(m.models[1].fob, box.fob);
    }

    @Test
    public void customFobModelOpensKeyConfig() {
        Configuration.setBoolean(Configuration.BaseConfig.accepted, true);
        start();
        activity().switchContent(R.id.action_pairingToCarSelection, unknownModelBox());
        idle();
        // Model row 6 of that manufacturer has a custom fob, which leads to key configuration
        // instead of settings.
        pickModel(0, 6);     // Mazda "Custom": lock and unlock repeats -1
        assertEquals(KeysConfigFragment.class, shown().getClass());
    }

    @Test
    public void submitStoresANewBoxAndOpensTheDashboard() {
        Configuration.setBoolean(Configuration.BaseConfig.accepted, true);
        start();
        device_t box = kugaBox("mky0002", "C0:00:00:00:00:02");
        ((EditText) view(R.id.custom_name_editText)).setText("  My Kuga ");
        // The name with surrounding spaces is stored trimmed, as "My Kuga".
        shown().notify(R.string.txt_submit, null);
        idle();
        assertEquals(DashboardFragment.class, shown().getClass());
        Cursor c = DataBaseManager.m_devices_table.searchByField(DevicesTable.DEVICE_RECORD.MAC, box.macaddr);
        // Exactly one row for the MAC shows the submit inserted the box once.
        assertEquals(1, c.getCount());
        device_t stored = DataBaseManager.m_devices_table.fromCursor(c, new device_t());
        assertEquals("My Kuga", stored.custom_name);
        assertEquals(box.model_id, stored.model_id);
    }

    @Test
    public void fourGUserPicksTheBoxThatLocksWith4G() {
        Configuration.setBoolean(Configuration.BaseConfig.accepted, true);
        Configuration.setBoolean(Configuration.BaseConfig.mk4g_user, true);
        start();
        device_t box = kugaBox("mky0002", "C0:00:00:00:00:02");
        android.widget.CheckBox fourG = (android.widget.CheckBox) view(R.id.lock_unlock_with_4g_checkBox);
        assertEquals(android.view.View.VISIBLE, fourG.getVisibility());
        // With mk4g_user set and no box holding 4G yet, the checkbox is visible and checked;
        // submitting makes mk4g_id name this box.
        assertTrue(fourG.isChecked());     // the first box defaults to 4G
        shown().notify(R.string.txt_submit, null);
        idle();
        assertEquals(box.name, Configuration.getString(Configuration.BaseConfig.mk4g_id));

        kugaBox("mky0009", "C0:00:00:00:00:09");
        fourG = (android.widget.CheckBox) view(R.id.lock_unlock_with_4g_checkBox);
        // Once the first box holds 4G, a second box's checkbox is disabled and unchecked.
        assertFalse(fourG.isEnabled());
        assertFalse(fourG.isChecked());
    }

    @Test
    public void devicesListOpensAStoredBoxAndSubmitUpdatesIt() {
        Configuration.setBoolean(Configuration.BaseConfig.accepted, true);
        device_t box = storedBox("mky0003", "C0:00:00:00:00:03");
        start();
        activity().switchContent(R.id.action_DashboardToDevices, null);
        idle();
        assertEquals(DevicesFragment.class, shown().getClass());
        ListView list = (ListView) view(R.id.devices_listView);
        Shadows.shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        list.getChildAt(0).performClick();
        idle();
        assertEquals(DeviceSettingsFragment.class, shown().getClass());
        ((EditText) view(R.id.custom_name_editText)).setText("Renamed");
        // Clicking toggles auto lock/unlock, and the stored record then reads auto_connect false.
        view(R.id.auto_lock_unlock_checkBox).performClick();
        shown().notify(R.string.txt_submit, null);
        idle();
        assertEquals(DevicesFragment.class, shown().getClass());
        Cursor c = DataBaseManager.m_devices_table.searchByField(DevicesTable.DEVICE_RECORD.MAC, box.macaddr);
        device_t stored = DataBaseManager.m_devices_table.fromCursor(c, new device_t());
        assertEquals("Renamed", stored.custom_name);
        assertFalse(stored.auto_connect);
        // Still one row in the whole table: submitting a stored box updates its record and returns
        // to the devices list.
        assertEquals(1, DataBaseManager.m_devices_table.getAll().getCount());
    }
}
