/*
 * Stores log_entry_t records in log_table as a date string and an event number, keyed by the
 * inherited _id column. fromCursor turns the stored number back into the enum constant.
 */
package com.calritec.k_4g_m_key.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.calritec.k_4g_m_key.models.log_entry_t;

public class LogTable extends DBUtils.TableDefinition {

    public static final String TABLE_NAME = "log_table";

    public LogTable() {
        super(TABLE_NAME, LOG_RECORD.class);
    }

    @Override
    protected ContentValues recordToContentValue(Object record){
        log_entry_t td = (log_entry_t)record;

        ContentValues values = new ContentValues();

        values.put(LOG_RECORD.DATE.name, td.date);
        // The ordinal is stored, so reordering or inserting constants in event_id_e changes the
        // meaning of rows already saved.
        values.put(LOG_RECORD.EVENT.name, td.event.ordinal());

        return values;
    }

    public log_entry_t fromCursor(Cursor cursor, Object o){
        log_entry_t d = (log_entry_t)o;

        d.date              =cursor.getString(LOG_RECORD.DATE.index);
        // A stored number outside the enum's range throws ArrayIndexOutOfBoundsException here.
        d.event             =log_entry_t.event_id_e.values()[cursor.getInt(LOG_RECORD.EVENT.index)];
        d.id                =cursor.getInt(cursor.getColumnIndex("_id"));

        return d;
    }

    public Cursor searchByField(DBUtils.Column column, String criteria) {
        // double quotes inside the value are escaped by doubling them
        String selection = column.name + " = \"" + String.valueOf(criteria).replace("\"", "\"\"") + "\"";
        return queryRecords(selection);
    }

    public static final class LOG_RECORD extends DBUtils.Model {
        public static DBUtils.Column DATE =
                new DBUtils.Column(DBUtils.Column.TEXT);
        public static DBUtils.Column EVENT =
                new DBUtils.Column(DBUtils.Column.INT);
    }

}
