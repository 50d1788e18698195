package com.calritec.k_4g_m_key.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.calritec.k_4g_m_key.models.cars_database;
import com.calritec.k_4g_m_key.models.device_t;
import com.calritec.k_4g_m_key.utils.StringUtils;

/**
 * The active box and its car entry, and each paired box's keys, kept in shared preferences under
 * the box's MAC address as one hex string of the CONFIG_TOTAL_KEYS_NUM keys.
 */
public class AppState {

    private static final String KEYS_PREFS_NAME = "mkey_keys";

    private static device_t m_device;
    private static cars_database.car_entry_t m_car_entry;

    private static SharedPreferences prefs()
    {
        return MyApplication.context.getSharedPreferences(KEYS_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void save_keys(device_t device)
    {
        if (device.keys == null)
            return;

        StringBuilder sb = new StringBuilder();
        for (byte[] key : device.keys)
            sb.append(StringUtils.buf2hex_str(key));
        prefs().edit().putString(device.macaddr.toUpperCase(), sb.toString()).apply();
    }

    /**
     * Leaves device.keys as they are when none are stored for the box.
     */
    public static void load_keys(device_t device)
    {
        String hex = prefs().getString(device.macaddr.toUpperCase(), null);
        if (hex == null)
            return;

        byte[] all = StringUtils.hex_str2buf(hex);
        byte[][] keys = new byte[protocol.CONFIG_TOTAL_KEYS_NUM][protocol.CONFIG_KEY_LEN];
        for (int i = 0; i < protocol.CONFIG_TOTAL_KEYS_NUM; i++)
            System.arraycopy(all, i * protocol.CONFIG_KEY_LEN, keys[i], 0, protocol.CONFIG_KEY_LEN);
        device.keys = keys;
    }

    public static void remove_keys(device_t device)
    {
        prefs().edit().remove(device.macaddr.toUpperCase()).apply();
    }

    /**
     * Makes the device the active one; null clears both the device and its car entry.
     */
    public static void set_car_entry(device_t device)
    {
        m_device = device;
        m_car_entry = (device != null) ? cars_database.get_car_entry(device) : null;
    }

    public static cars_database.car_entry_t get_car_entry()
    {
        return m_car_entry;
    }

    public static device_t get_device()
    {
        return m_device;
    }
}
