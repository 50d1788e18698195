/*
 * Static wrapper over one private shared-preferences file: init_configuration must run first to
 * open it, and each getter or setter then reads or writes the entry named by a BaseConfig
 * constant.
 */
package com.calritec.k_4g_m_key.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in shared preferences under the names of BaseConfig. An unset string
 * reads "" and an unset boolean reads false.
 */
public class Configuration {

    private static final String PREFS_NAME = "mkey_configuration";

    /**
     * The constants' names are the stored keys, so renaming one leaves its stored value unread.
     */
    public enum BaseConfig {
        accepted,
        logged_in,
        mk4g_user,
        mk4g_id,
        mk4g_id_before_delete,
        jwt_token,
        log_in_token,
        license_plate
    }

    private static SharedPreferences m_prefs;

    public static void init_configuration(Context context)
    {
        m_prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(BaseConfig key)
    {
        return m_prefs.getString(key.name(), "");
    }

    public static void setString(BaseConfig key, String value)
    {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getString already sees the new value.
        m_prefs.edit().putString(key.name(), value).apply();
    }

    public static boolean getBoolean(BaseConfig key)
    {
        return m_prefs.getBoolean(key.name(), false);
    }

    public static void setBoolean(BaseConfig key, boolean value)
    {
        m_prefs.edit().putBoolean(key.name(), value).apply();
    }
}
