/*
 * Stores device_t records in device_table, one row per device. Name, MAC and custom name are text
 * columns, and flags and ids are integer columns. Booleans are written as 1 or 0 and read back as
 * true for any nonzero value. fromCursor reads columns by the positions that DBUtils gives
 * DEVICE_RECORD's fields, which match cursors because queries project those same columns.
 */
package com.calritec.k_4g_m_key.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.calritec.k_4g_m_key.models.device_t;

public class DevicesTable extends DBUtils.TableDefinition {

    public static final String TABLE_NAME = "device_table";

    public DevicesTable() {
        super(TABLE_NAME, DEVICE_RECORD.class);
    }

    /**
     * td.id is not written. SQLite assigns _id on insert, and update takes the row id as its own
     * argument.
     */
    protected ContentValues recordToContentValue(Object record){
        device_t td = (device_t)record;

        ContentValues values = new ContentValues();

        values.put(DEVICE_RECORD.NAME.name, td.name);
        values.put(DEVICE_RECORD.MAC.name, td.macaddr);
        values.put(DEVICE_RECORD.CUSTOM_NAME.name, td.custom_name);
        values.put(DEVICE_RECORD.AUTO_CONNECT.name, td.auto_connect?1:0);
        values.put(DEVICE_RECORD.PAIRED.name, td.paired?1:0);
        values.put(DEVICE_RECORD.MANUF_ID.name, td.manuf_id);
        values.put(DEVICE_RECORD.MODEL_ID.name, td.model_id);
        values.put(DEVICE_RECORD.CUSTOM_FOB_ID.name, td.custom_fob_id);
        values.put(DEVICE_RECORD.ROOT_USER.name, td.root_user?1:0);

        return values;
    }

    /**
     * The cursor must be on a row. The passed object is filled and returned.
     */
    public device_t fromCursor(Cursor cursor, Object o){
        device_t td = (device_t)o;

        td.name             =cursor.getString(DEVICE_RECORD.NAME.index);
        td.macaddr          =cursor.getString(DEVICE_RECORD.MAC.index);
        td.custom_name      =cursor.getString(DEVICE_RECORD.CUSTOM_NAME.index);
        td.auto_connect     =cursor.getInt(DEVICE_RECORD.AUTO_CONNECT.index) != 0;
        td.paired           =cursor.getInt(DEVICE_RECORD.PAIRED.index) != 0;
        td.manuf_id         =cursor.getInt(DEVICE_RECORD.MANUF_ID.index);
        td.model_id         =cursor.getInt(DEVICE_RECORD.MODEL_ID.index);
        td.custom_fob_id    =cursor.getInt(DEVICE_RECORD.CUSTOM_FOB_ID.index);
        td.root_user        =cursor.getInt(DEVICE_RECORD.ROOT_USER.index) != 0;

        // _id is looked up by name because the shared _id Column's index is rewritten by every
        // table built.
        td.id                =cursor.getInt(cursor.getColumnIndex("_id"));

        return td;
    }

    public Cursor searchByField(DBUtils.Column column, String criteria) {
        // double quotes inside the value are escaped by doubling them
        String selection = column.name + " = \"" + String.valueOf(criteria).replace("\"", "\"\"") + "\"";
        return queryRecords(selection);
    }

    /**
     * Nine columns plus the inherited _id, ten in all.
     */
    public static final class DEVICE_RECORD extends DBUtils.Model {
        public static DBUtils.Column NAME =
                new DBUtils.Column(DBUtils.Column.TEXT);
        public static DBUtils.Column MAC =
                new DBUtils.Column(DBUtils.Column.TEXT);
        public static DBUtils.Column CUSTOM_NAME =
                new DBUtils.Column(DBUtils.Column.TEXT);
        public static DBUtils.Column AUTO_CONNECT =
                new DBUtils.Column(DBUtils.Column.INT);
        public static DBUtils.Column PAIRED =
                new DBUtils.Column(DBUtils.Column.INT);
        public static DBUtils.Column MANUF_ID =
                new DBUtils.Column(DBUtils.Column.INT);
        public static DBUtils.Column MODEL_ID =
                new DBUtils.Column(DBUtils.Column.INT);
        public static DBUtils.Column CUSTOM_FOB_ID =
                new DBUtils.Column(DBUtils.Column.INT);
        public static DBUtils.Column ROOT_USER =
                new DBUtils.Column(DBUtils.Column.INT);
    }
}
