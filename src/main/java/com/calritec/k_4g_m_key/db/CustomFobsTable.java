/*
 * Maps fob records (car_fob_t) to rows of fobs_table, which has one integer column per button:
 * lock, unlock, trunk and sos. Each button's pin script is reduced to its first element and packed
 * into one int, with the pin code in bits 0-7, the on period in bits 8-23 and the repeats in bits
 * 24-31. from_val unpacks the same layout when rows are read back. The column positions used by
 * fromCursor come from DBUtils reading FOB_RECORD's fields.
 */
package com.calritec.k_4g_m_key.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.calritec.k_4g_m_key.core.protocol;
import com.calritec.k_4g_m_key.models.cars_database;

public class CustomFobsTable extends DBUtils.TableDefinition {

    public static final String TABLE_NAME = "fobs_table";

    public CustomFobsTable() {
        super(TABLE_NAME, FOB_RECORD.class);
    }

    /**
     * NAME is never put, so rows written here leave that column null.
     */
    protected ContentValues recordToContentValue(Object record){
        cars_database.car_fob_t td = (cars_database.car_fob_t)record;

        ContentValues values = new ContentValues();

        // A null script is stored as 0, and from_val reads 0 back as pin_und_e.
        int lock    = from_script(td.lock);
        int unlock  = from_script(td.unlock);
        int trunk   = from_script(td.trunk);
        int sos     = from_script(td.sos);

        values.put(FOB_RECORD.LOCK_KEY_ID.name, lock);
        values.put(FOB_RECORD.UNLOCK_KEY_ID.name, unlock);
        values.put(FOB_RECORD.TRUNK_KEY_ID.name, trunk);
        values.put(FOB_RECORD.SOS_KEY_ID.name, sos);

        return values;
    }

    /**
     * The cursor must already be on a row, as queryRecords leaves it. The object passed in is
     * filled and returned.
     */
    public cars_database.car_fob_t fromCursor(Cursor cursor, Object o){
        cars_database.car_fob_t d = (cars_database.car_fob_t)o;

        cars_database.pin_script_element_t lock_el =
                from_val(cursor.getInt(FOB_RECORD.LOCK_KEY_ID.index));
        cars_database.pin_script_element_t unlock_el =
                from_val(cursor.getInt(FOB_RECORD.UNLOCK_KEY_ID.index));
        cars_database.pin_script_element_t trunk =
                from_val(cursor.getInt(FOB_RECORD.TRUNK_KEY_ID.index));
        cars_database.pin_script_element_t sos =
                from_val(cursor.getInt(FOB_RECORD.SOS_KEY_ID.index));

        d.lock      = new protocol.app_prot_msg_body_pin_script_t(lock_el);
        d.unlock    = new protocol.app_prot_msg_body_pin_script_t(unlock_el);
        d.trunk     = new protocol.app_prot_msg_body_pin_script_t(trunk);
        d.sos        = new protocol.app_prot_msg_body_pin_script_t(sos);

        //if trunk has no pin assigned, then trunk field is empty
        if(trunk.pin == cars_database.pin_num_e.pin_und_e){
            d.trunk = null;
        }
        if(sos.pin == cars_database.pin_num_e.pin_und_e){
            d.sos = null;
        }

        // These share the unlock and lock script objects rather than holding separate ones.
        d.ble_connect = d.unlock;
        d.ble_disconnect = d.lock;

        return d;
    }

    public Cursor searchByField(DBUtils.Column column, String criteria) {
        // double quotes inside the value are escaped by doubling them
        String selection = column.name + " = \"" + String.valueOf(criteria).replace("\"", "\"\"") + "\"";
        return queryRecords(selection);
    }

    /**
     * Example: v = 0x03006402 gives pin code 0x02 (pin_1_e), on period 0x0064 = 100 and repeats 3.
     * Pin codes other than 1 to 4 map to pin_und_e. The masks keep each field in range even when v
     * is negative.
     */
    public static cars_database.pin_script_element_t from_val(int v){
        cars_database.pin_script_element_t e = null;

        long pin_code   = (v       ) & 0x000000FF;
        long on_period  = (v >>  8) & 0x0000FFFF;
        long repeats    = (v >> 24) & 0x000000FF;

        cars_database.pin_num_e num = cars_database.pin_num_e.pin_und_e;
        switch ((int)pin_code){
            case 1: num = cars_database.pin_num_e.pin_0_e; break;
            case 2: num = cars_database.pin_num_e.pin_1_e; break;
            case 3: num = cars_database.pin_num_e.pin_2_e; break;
            case 4: num = cars_database.pin_num_e.pin_3_e; break;
            default: break;
        }

        // The decoded on period is passed as both of the first two pin_output_t arguments.
        e = new cars_database.pin_script_element_t(0,
                num, new cars_database.pin_output_t(
                (int)on_period, (int)on_period, (int)repeats));

        return e;
    }

    public static protocol.app_prot_msg_body_pin_script_t script_from_val(int v){
        cars_database.pin_script_element_t el = from_val(v);
        protocol.app_prot_msg_body_pin_script_t scr = new protocol.app_prot_msg_body_pin_script_t(el);
        return scr;
    }

    /**
     * Example: pin id 2, on period 100 and repeats 3 give 2 | 25600 | 50331648 = 50357250
     * (0x03006402). The on period must fit in 16 bits and the repeats in 8 for from_val to read
     * them back unchanged.
     */
    public static int from_element(cars_database.pin_script_element_t el){
        int a = el.pin.get_id() | (el.output.on_period) << 8 |
                (el.output.repeats) << 24;
        return a;
    }

    public static int from_script(protocol.app_prot_msg_body_pin_script_t scr){
        int e = 0;
        if(scr != null){
            // Only elements[0] is stored; any later elements in the script are not kept.
            e= from_element(scr.elements[0]);
        }
        return e;
    }

    /**
     * Each public static Column field here becomes a table column named after the field, together
     * with the _id column inherited from Model.
     */
    public static final class FOB_RECORD extends DBUtils.Model {
        public static DBUtils.Column NAME =
                new DBUtils.Column(DBUtils.Column.TEXT);
        public static DBUtils.Column LOCK_KEY_ID =
                new DBUtils.Column(DBUtils.Column.INT);
        public static DBUtils.Column UNLOCK_KEY_ID =
                new DBUtils.Column(DBUtils.Column.INT);
        public static DBUtils.Column TRUNK_KEY_ID =
                new DBUtils.Column(DBUtils.Column.INT);
        public static DBUtils.Column SOS_KEY_ID =
                new DBUtils.Column(DBUtils.Column.INT);
    }
}
