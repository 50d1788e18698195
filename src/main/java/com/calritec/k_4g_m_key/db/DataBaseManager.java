/*
 * Opens the app's SQLite database and hands the writable handle to the device and custom-fob
 * tables, kept in static fields. DBHelper's constructor creates those table objects, so both
 * fields are null until the first open(). Any version change, up or down, drops both tables and
 * recreates them empty.
 */
package com.calritec.k_4g_m_key.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseManager {

    private DBHelper m_dbHelper;
    public static DevicesTable m_devices_table;
    public static CustomFobsTable m_custom_fobs_table;

    private final Context m_context;

    private SQLiteDatabase m_db;

    public DataBaseManager(Context ctx) {
        this.m_context = ctx;
    }

    public DataBaseManager open() throws SQLException {
        m_dbHelper = new DBHelper(m_context);
        // getWritableDatabase may call onCreate or onUpgrade, which rely on the table objects made
        // in the DBHelper constructor just above.
        m_db       =  m_dbHelper.getWritableDatabase();

        // Each open replaces the static table objects, so references taken earlier keep the old
        // handle.
        DataBaseManager.m_devices_table.open(m_db);
        DataBaseManager.m_custom_fobs_table.open(m_db);

        return this;
    }

    /**
     * Valid only after open, which sets m_dbHelper.
     */
    public void close(){
        m_dbHelper.close();
    }

    static class DBHelper extends SQLiteOpenHelper {

        private static final String DB_NAME = "mkey-app.db";
        private static final int DB_VERSION = 6;

        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);

            DataBaseManager.m_devices_table = new DevicesTable();
            DataBaseManager.m_custom_fobs_table = new CustomFobsTable();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DataBaseManager.m_devices_table.create(db);
            DataBaseManager.m_custom_fobs_table.create(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion) {
            DataBaseManager.m_devices_table.drop(db);
            DataBaseManager.m_custom_fobs_table.drop(db);

            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
            DataBaseManager.m_devices_table.drop(db);
            DataBaseManager.m_custom_fobs_table.drop(db);

            onCreate(db);
        }
    }
}
