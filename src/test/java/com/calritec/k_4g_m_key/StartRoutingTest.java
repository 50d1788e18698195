/*
 * Checks where start() routes according to stored state, the Bluetooth and location prompts,
 * scanning across pause and resume, the permission request, and AppEngine's timer ticks when a
 * listener registers during a tick. Robolectric shadows switch the adapter, the location provider
 * and permissions, and the controller pauses or resumes the activity. Tests that must get past the
 * Bluetooth prompt call bluetoothReady() before start().
 */
package com.calritec.k_4g_m_key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.core.Configuration;
import com.calritec.k_4g_m_key.ui.DashboardFragment;
import com.calritec.k_4g_m_key.ui.DislaimerFragment;
import com.calritec.k_4g_m_key.ui.PairingFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import box.Box;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/** J1: the splash routes by what is stored; Bluetooth and location prompts; scanning follows pause and resume. */
public class StartRoutingTest extends AppTest {

    @Test
    public void nothingAcceptedGoesToDisclaimer() {
        start();
        assertEquals(DislaimerFragment.class, shown().getClass());
    }

    @Test
    public void acceptedWithoutBoxGoesToPairing() {
        Configuration.setBoolean(Configuration.BaseConfig.accepted, true);
        start();
        assertEquals(PairingFragment.class, shown().getClass());
    }

    @Test
    public void storedBoxGoesToDashboard() {
        Configuration.setBoolean(Configuration.BaseConfig.accepted, true);
        storedBox("mky0001", "C0:00:00:00:00:01");
        start();
        assertEquals(DashboardFragment.class, shown().getClass());
        // No box is powered on, so the dashboard shows the stored box as searching.
        assertTrue(texts().contains(string(R.string.txt_searching)));
    }

    @Test
    public void bluetoothOffPromptsAndYesTurnsItOn() {
        start();
        // Without bluetoothReady the adapter is off, so start() shows the enable prompt.
        assertEquals(string(R.string.txt_please_enable_bluetooth), dialogText());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(adapter().isEnabled());
    }

    @Test
    public void bluetoothTurnedOffWhileRunningPromptsAgain() {
        bluetoothReady();
        start();
        // The adapter is switched off and the STATE_OFF broadcast is sent to the activity, so the
        // app's receiver sees Bluetooth go off while it runs.
        shadowOf(adapter()).setEnabled(false);
        activity().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(string(R.string.txt_please_enable_bluetooth), dialogText());
    }

    @Test
    public void locationOffPrompts() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is off while Bluetooth is ready, so only the location prompt can appear.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        bluetoothReady();
        start();
        assertEquals(string(R.string.txt_please_enable_location), dialogText());
    }

    @Test
    public void aListenerRegisteredDuringATickKeepsTheTicksComing() throws Exception {
        start();
        java.util.concurrent.CountDownLatch inTick = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.atomic.AtomicInteger ticks = new java.util.concurrent.atomic.AtomicInteger();
        // Each onTimerTick counts the tick and then waits on release, so the first tick holds the
        // timer thread inside the listener until release is counted down.
        AppEngine.AppEngineEvents slow = new AppEngine.AppEngineEvents() {
            @Override
            public void onEvent(int id, Object o) {
            }

            @Override
            public void onTimerTick(int tick) {
                ticks.incrementAndGet();
                inTick.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        Object first = new Object(), second = new Object(), screen = new Object();
        // The same slow listener is registered under two keys, and the first tick stops inside it.
        AppEngine.getInstance().registerEvents(first, slow);
        AppEngine.getInstance().registerEvents(second, slow);
        // Waits up to 3 s for the timer thread to be inside a tick.
        assertTrue(inTick.await(3, java.util.concurrent.TimeUnit.SECONDS));
        // a screen registers while the timer thread is handing out a tick
        AppEngine.getInstance().registerEvents(screen, slow);
        release.countDown();
        // before is read after release; within 2500 ms at least two more ticks must arrive (ticks
        // > before + 1), so the timer keeps running after the registration made during a tick.
        int before = ticks.get();
        settle(2500);
        // All three keys are unregistered so the blocking listener does not outlive the test.
        for (Object o : new Object[] {first, second, screen})
            AppEngine.getInstance().unregisterEvents(o);
        assertTrue(ticks.get() > before + 1);
    }

    @Test
    public void pauseStopsScanningAndResumeStartsIt() {
        bluetoothReady();
        start();
        // The shadow scanner exposes the app's scan callbacks; an empty list means no scan is
        // running.
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        assertFalse(scanner.getScanCallbacks().isEmpty());
        controller.pause();
        assertTrue(scanner.getScanCallbacks().isEmpty());
        controller.resume();
        assertFalse(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void newPhoneIsAskedForPermissionsAndThenFindsTheBox() {
        Configuration.setBoolean(Configuration.BaseConfig.accepted, true);
        storedBox("mky0001", "C0:00:00:00:00:01");
        shadowOf(adapter()).setEnabled(true);
        start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)));

        // The permissions are granted on the shadow, and the result is delivered with an all-zero
        // array, which is PERMISSION_GRANTED for every entry.
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        Box box = box("mky0001", "C0:00:00:00:00:01");
        box.powerOn(adapter());
        // Polls up to 100 times at 50 ms each, about five seconds in all, for the app to connect
        // once the box is advertising.
        for (int i = 0; i < 100 && !box.isConnected(); i++)
            settle(50);
        assertTrue(box.isConnected());
    }
}
