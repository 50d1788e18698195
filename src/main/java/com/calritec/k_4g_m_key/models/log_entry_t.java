/*
 * Log record pairing a date string with an open, close or trunk event; the constructor leaves id
 * at 0.
 */
package com.calritec.k_4g_m_key.models;

public class log_entry_t {
    public int id;
    public String date;
    public event_id_e event;
    
    public enum event_id_e { event_id_open_e, event_id_close_e, event_id_trunk_e }
    
    public log_entry_t (String date, event_id_e event) {
        this.date = date;
        this.event = event;
    }
}
