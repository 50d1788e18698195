/*
 * Nordic DFU service subclass for firmware updates: notifications target the plain Activity class,
 * the foreground notification is not customized, and debug logging is off.
 */
package com.calritec.k_4g_m_key.services;

import android.app.Activity;

import androidx.core.app.NotificationCompat;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return Activity.class;
    }
    
    @Override
    protected void updateForegroundNotification(NotificationCompat.Builder builder) {
        // notification is left unchanged
    }
    
    @Override
    protected boolean isDebug() {
        return false;
    }
}
