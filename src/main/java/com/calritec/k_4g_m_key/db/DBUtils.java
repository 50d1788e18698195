/*
 * Provides a small table layer over SQLiteDatabase that uses reflection to find a table's columns.
 * A TableDefinition subclass passes a class whose public static Column fields describe the table.
 * The constructor gives each Column its field name and position, and builds the column list and
 * the CREATE TABLE text. open must supply the database before the query, insert, update and delete
 * methods run, while create and drop take the database as an argument. Subclasses convert records
 * to ContentValues and cursor rows back into records.
 */
package com.calritec.k_4g_m_key.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Field;

public class DBUtils {

    public abstract static class TableDefinition {

        public String m_name;

        /**
         * Column names in the order submit found them. They are passed as the query projection, so
         * cursor column i is the Column whose index is i.
         */
        public String[] m_record;
        public String m_table_creation_command;

        /**
         * Stays null until open is called.
         */
        private SQLiteDatabase m_db;

        public <T> TableDefinition(String name, Class<T> a) {
            m_name = name;
            submit(a);
        }

        public void open(SQLiteDatabase db){
            m_db = db;
        }

        public void create(SQLiteDatabase db) {
            db.execSQL(m_table_creation_command);
        }

        public void drop(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + m_name);
        }

        public int insert(Object record) {
            ContentValues cv = recordToContentValue(record);
            // A failed insert gives -1.
            return (int) insertRecord(cv);
        }

        public boolean update(int index, Object record) {
            ContentValues cv = recordToContentValue(record);
            return updateRecord(index, cv);
        }

        public String getName() {
            return m_name;
        }

        public String[] getRecord() {
            return m_record;
        }

        public boolean removeRecord(long rowNum) {
            // The row number is joined into the WHERE text. The result is true when at least one
            // row was deleted.
            int rc = m_db.delete(getName(), Model._id.name + " = " + rowNum, null);

            return (rc > 0);
        }

        public Cursor queryRecords(String selection) {
            Cursor cursor = null;
            try
            {
                cursor = m_db.query(getName(), getRecord(), selection, null, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                }
            }
            // on failure (e.g. the table is missing) create the table
            catch (Exception e)
            {
                create(m_db);
            }

            // Null when the query threw, so callers must check for null before reading rows.
            return cursor;
        }

        public abstract Object fromCursor(Cursor cursor, Object o);

        /**
         * Unlike queryRecords, exceptions from the query are passed to the caller here.
         */
        public  Cursor queryRecordsSorted(String selection, String order) {
            Cursor cursor = m_db.query(getName(), getRecord(), selection, null, null, null, order);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            return cursor;
        }

        public Object searchByID(int id, Class C) {
            Object d = null;

            Cursor cr = null;
            try {
                // This instance is thrown away; it makes a class that cannot be instantiated fail
                // before any query runs.
                C.newInstance();

                cr = queryRecords(Model._id.name + " = " + id );
                // When no row matches, the cursor is empty and fromCursor throws. That exception
                // is caught, so d stays null, and the same happens when queryRecords returned
                // null.
                d = fromCursor(cr, C.newInstance());
            }catch (Exception e){
                // returns null on failure
            }finally {
                if (cr != null)
                    cr.close();
            }

            return d;
        }

        /**
         * A null selection matches every row; the caller owns the returned cursor and must close
         * it.
         */
        public Cursor getAll() {
            Cursor cr = null;
            try {
                cr = queryRecords(null);
            } catch (Exception e) {
            }
            return cr;
        }

        protected abstract ContentValues recordToContentValue(Object record);

        /**
         * The first pass only counts the Column fields so m_record can be sized. The second pass
         * names and numbers each Column and appends it to the CREATE TABLE text. Because f.get
         * reads static fields, the argument is ignored. Since Column objects are static, this
         * writes into objects that every table built from the same class shares.
         */
        private <T> TableDefinition submit(Class<T> a) {
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (Field f : a.getFields()) {
                try {
                    if(f.get(a) instanceof Column) {
                        count += 1;
                    }
                } catch (Exception e) {
                    break;
                }
            }

            m_record = new String[count];
            sb.append("CREATE TABLE " + m_name + " (");
            count = 0;
            for (Field f : a.getFields()) {
                try {

                    Object o = f.get(a);
                    if (o instanceof Column) {
                        Column column = (Column) o;

                        column.name = f.getName();
                        column.index = count;
                        m_record[count] = column.name;
                        sb.append(column.name + " " + column.type);
                        // A separator is added after every column except the last. For example,
                        // two columns give "CREATE TABLE t (A TEXT, B INTEGER);".
                        if (count < (m_record.length - 1)) {
                            sb.append(", ");
                        }
                        count += 1;
                        if(column.name.equalsIgnoreCase("_id")) {
                            Log.d("dbutils", String.format("name: %s, index: %d", column.name, column.index));
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e2) {
                    e2.printStackTrace();
                }
            }
            m_table_creation_command = sb.append(");").toString();
            if (m_table_creation_command.endsWith(",);")) {
                m_table_creation_command.replace(",);", ");");
            }
            return this;
        }

        private long insertRecord(ContentValues values) {
            long rowId;
            try {
                // insertOrThrow reports constraint errors as exceptions, which become -1 here.
                rowId = m_db.insertOrThrow(getName(), null, values);
            } catch (Exception e) {
                Log.d("error", e.toString());
                rowId = -1;
            }
            return rowId;
        }

        private boolean updateRecord(int rowId, ContentValues values) {
            // The row is chosen by _id alone.
            String where = Model._id.name + " = " + rowId;
            int rc = m_db.update(getName(), values, where, null);
            return (rc > 0);
        }
    }

    /**
     * type is the SQL type text placed after the column name in CREATE TABLE. name and index are
     * set by submit.
     */
    public static class Column {

        public final static String TEXT = "TEXT";
        public final static String INT = "INTEGER";
        public final static String LONG = "SIGNED BIGINT";
        public final static String DOUBLE = "DOUBLE";
        public final static String DATE = "DATE";
        public final static String ID = "INTEGER PRIMARY KEY AUTOINCREMENT";

        public String name;
        public String type;
        public int index;

        public Column(String type) {
            this.type = type;
        }

        public Column(String fieldName, String columnType) {
            name = fieldName;
            type = columnType;
        }
    }

    public static class Model {
        /**
         * One static Column inherited by every record class, so each table's submit rewrites its
         * name and index.
         */
        public static Column _id = new Column(Column.ID);
    }
}
