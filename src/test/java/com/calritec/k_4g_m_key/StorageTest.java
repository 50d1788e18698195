/*
 * Runs LogTable against a new in-memory database, inserting one entry and reading it back by its
 * date, then checks that searchByID gives null for log_entry_t and that copy_dfu_file gives null
 * for a package it cannot copy.
 */
package com.calritec.k_4g_m_key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.calritec.k_4g_m_key.core.MyApplication;
import com.calritec.k_4g_m_key.db.LogTable;
import com.calritec.k_4g_m_key.models.log_entry_t;

import org.junit.Test;

/** The tables' reads and the firmware file copy. */
public class StorageTest extends AppTest {

    @Test
    public void logEntriesReadBackAndFailedReadsGiveNull() {
        LogTable log = new LogTable();
        // create(null) gives a memory-backed database with no file, so each run starts from empty
        // tables.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        log.create(db);
        log.open(db);
        int id = log.insert(new log_entry_t("2026-12-17 10:00", log_entry_t.event_id_e.event_id_trunk_e));
        log_entry_t back = log.fromCursor(log.searchByField(LogTable.LOG_RECORD.DATE, "2026-12-17 10:00"), new log_entry_t(null, null));
        assertEquals("2026-12-17 10:00", back.date);
        assertEquals(log_entry_t.event_id_e.event_id_trunk_e, back.event);
        // log_entry_t has no no-argument constructor, so the lookup cannot build one
        assertNull(log.searchByID(id, log_entry_t.class));
    }

    @Test
    public void aFirmwareFileThatCannotBeCopiedGivesNoPath() {
        assertNull(((MyApplication) app()).copy_dfu_file("no_such_package.zip"));
    }
}
