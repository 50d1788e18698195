/*
 * Tests the dashboard's key buttons over Bluetooth and over the 4G gateway, plus its menu.
 * Bluetooth tests connect a simulated box and check the button script it receives and the sound
 * the app plays. 4G tests build a logged-in 4G user on Wi-Fi with a stored box, flip the
 * control-type switch and read the stub server's request log for open, keep-alive, command and
 * close requests. Lifecycle steps (menu trips, stop and start, destroy, a keep-alive refused after
 * the session expires) check that the 4G connection is closed, kept or reopened as each case
 * needs.
 */
package com.calritec.k_4g_m_key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.core.Configuration;
import com.calritec.k_4g_m_key.ui.AboutFragment;
import com.calritec.k_4g_m_key.ui.DashboardFragment;
import com.calritec.k_4g_m_key.ui.DevicesFragment;
import com.calritec.k_4g_m_key.ui.LogInFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import box.Box;

/** J12 the dashboard over BLE and 4G, J20 the keep-alive, J19's close connection. */
public class DashboardTest extends AppTest {

    private DashboardFragment dashboard() {
        return (DashboardFragment) shown();
    }

    @Test
    public void keysReachTheBoxAndItsAckPlaysTheSound() {
        storedModel = 9;     // BMW X4: lock pulses twice, trunk on pin 3, no SOS
        Box box = connectedBox("mky5001", "D0:00:00:00:50:01");
        // That model's fob has a trunk but no SOS, so one button is shown and the other hidden.
        assertEquals(View.VISIBLE, dashboard().m_trunk_button.getVisibility());
        assertEquals(View.GONE, dashboard().m_sos_button.getVisibility());
        click(R.id.lock_button);
        settle(300);
        // Lock sends pin 0, held 300 ms, twice; the trunk sends pin 2, held 1200 ms, once.
        assertTrue(box.received.toString(), box.received.contains("button pin=0 high=300 repeats=2"));
        assertEquals(R.raw.lock, lastSound());
        settle(1300);     // the keys pause after each press
        click(R.id.trunk_button);
        settle(300);
        assertTrue(box.received.contains("button pin=2 high=1200 repeats=1"));
        assertEquals(R.raw.trunk, lastSound());
    }

    @Test
    public void aFobWithoutTrunkHidesIt() {
        connectedBox("mky5002", "D0:00:00:00:50:02");
        // The default model's fob has no trunk: the key buttons show without it.
        assertEquals(View.VISIBLE, dashboard().m_buttons_container_linearLayout.getVisibility());
        assertEquals(View.GONE, dashboard().m_trunk_button.getVisibility());
    }

    @Test
    public void menuReachesDevicesAboutAndLogIn() {
        Configuration.setBoolean(Configuration.BaseConfig.accepted, true);
        storedBox("mky5003", "D0:00:00:00:50:03");
        start();
        assertTrue(activity().getMenu().findItem(R.id.action_devices).isVisible());
        shadowOf(activity()).clickMenuItem(R.id.action_devices);
        idle();
        assertEquals(DevicesFragment.class, shown().getClass());
        activity().onBackPressed();
        idle();
        assertEquals(DashboardFragment.class, shown().getClass());
        shadowOf(activity()).clickMenuItem(R.id.action_about);
        idle();
        assertEquals(AboutFragment.class, shown().getClass());
        // A fresh activity is started before the log-in menu item is clicked.
        finish();
        start();
        shadowOf(activity()).clickMenuItem(R.id.action_log_in);
        idle();
        assertEquals(LogInFragment.class, shown().getClass());
    }

    /** A 4G user whose mk4g_id names the stored box, logged in, on the dashboard. */
    private Box fourGUser(String name) {
        Configuration.setBoolean(Configuration.BaseConfig.accepted, true);
        Configuration.setBoolean(Configuration.BaseConfig.mk4g_user, true);
        bluetoothReady();
        Configuration.setString(Configuration.BaseConfig.mk4g_id, name);
        Configuration.setString(Configuration.BaseConfig.jwt_token, server.session());
        // Gives the active network the Wi-Fi transport, so the app sees a network for the 4G path.
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // The MAC takes the name's last character, e.g. "mky5101" gives "D0:00:00:00:51:01"; the
        // scheme only tells names apart by that last character.
        Box box = box(name, "D0:00:00:00:51:0" + name.charAt(name.length() - 1));
        box.keys = new byte[5][];
        for (int i = 0; i < 5; i++)
            box.keys[i] = ("key" + i + "-of-" + name + "-0123456789abcdef").substring(0, 32).getBytes();
        // The clone gives the stored record its own outer array; the inner key arrays are shared
        // with the box.
        storedBox(name, box.mac, box.keys.clone());
        start();
        settle(300);
        return box;
    }

    private static long requests(String request) {
        // Counts exact matches while holding the request list's lock.
        synchronized (server.requests) {
            return server.requests.stream().filter(request::equals).count();
        }
    }

    private SwitchCompat fourGSwitch() {
        return activity().findViewById(R.id.mkey_control_type_switch);
    }

    @Test
    public void fourGConnectsSendsKeysAsCommandsAndSwitchesBack() {
        Box box = fourGUser("mky5101");
        assertEquals(View.VISIBLE, fourGSwitch().getVisibility());
        fourGSwitch().setChecked(true);
        settle(500);
        // Turning the switch on opens a gateway connection, takes the box secret, shows the
        // buttons and starts keep-alives.
        assertTrue(server.requests.contains("/mkey/gateway/sendOpenConnection mky5101"));
        assertTrue(dashboard().is_mkey_4g_connected);
        assertEquals(box.secret, dashboard().mk4gDeviceSecret);
        assertEquals(View.VISIBLE, dashboard().m_buttons_container_linearLayout.getVisibility());
        assertTrue(server.requests.contains("/mkey/gateway/sendKeepAlive mky5101"));

        click(R.id.unlock_button);
        settle(500);
        assertTrue(server.requests.contains("/mkey/gateway/sendCommand mky5101"));
        assertTrue(box.received.toString(), box.received.contains("button pin=1 high=300 repeats=1"));
        assertEquals(R.raw.open, lastSound());

        // With the box silent, the next command fails and the dialog shows the server error text
        // with code 903.
        box.silent = true;
        settle(1300);
        click(R.id.lock_button);
        settle(500);
        assertEquals(string(R.string.server_error) + string(R.string.error_code) + " 903", dialogText());

        fourGSwitch().setChecked(false);
        settle(300);
        assertFalse(dashboard().is_mkey_4g_connected);
        assertTrue(texts().contains(string(R.string.txt_searching)));
        // Switching 4G off returns to Bluetooth: the dashboard searches and a scan callback is
        // registered again.
        assertFalse(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void keepAliveRefusedOpensLogIn() {
        fourGUser("mky5102");
        fourGSwitch().setChecked(true);
        settle(500);
        assertTrue(dashboard().is_mkey_4g_connected);
        // the session ends on the server; the next keep-alive period is refused
        Configuration.setString(Configuration.BaseConfig.jwt_token, "expired");
        // Restarting the private keep-alive timer sends the next keep-alive with the expired token
        // without waiting for the current period to end.
        AppEngine.getInstance().stopKeep4gAliveTimer();
        ReflectionHelpers.callInstanceMethod(AppEngine.getInstance(), "startKeep4gAliveTimer");
        settle(500);
        assertEquals(LogInFragment.class, shown().getClass());

        // the user goes on as a Bluetooth client: no more keep-alives, so no more log-in
        click(R.id.mKeyBlueClientTextButton);
        assertEquals(DashboardFragment.class, shown().getClass());
        long keepAlives = requests("/mkey/gateway/sendKeepAlive mky5102");
        // Over 30 s pass after choosing the Bluetooth client: the keep-alive count must stay the
        // same and the dashboard must stay shown.
        settle(30500);
        assertEquals(keepAlives, requests("/mkey/gateway/sendKeepAlive mky5102"));
        assertEquals(DashboardFragment.class, shown().getClass());
    }

    @Test
    public void fourGModeKeepsItsConnectionAcrossTheMenu() {
        Box box = fourGUser("mky5104");
        fourGSwitch().setChecked(true);
        settle(500);
        // A trip to the devices list and back must keep the gateway connection and its buttons
        // working.
        pickMenuItem(R.id.action_devices);
        activity().onBackPressed();
        idle();
        assertTrue(dashboard().is_mkey_4g_connected);
        assertEquals(View.VISIBLE, dashboard().m_buttons_container_linearLayout.getVisibility());
        assertTrue(texts().contains("mky5104"));
        click(R.id.unlock_button);
        settle(500);
        assertTrue(server.requests.contains("/mkey/gateway/sendCommand mky5104"));
        assertTrue(box.received.contains("button pin=1 high=300 repeats=1"));
    }

    @Test
    public void closingTheAppIn4GDoesNotCrashOnTheCloseReply() {
        fourGUser("mky5105");
        fourGSwitch().setChecked(true);
        settle(500);
        controller.pause().stop().destroy();
        // The controller is cleared after destroy; the close reply then arrives with no activity
        // left.
        controller = null;
        settle(500);
        assertTrue(server.requests.contains("/mkey/gateway/sendCloseConnection mky5105"));
    }

    @Test
    public void stoppingIn4GClosesTheConnection() {
        fourGUser("mky5103");
        fourGSwitch().setChecked(true);
        settle(500);
        // The fragment is kept so its flag can still be checked after the stop.
        DashboardFragment dashboard = dashboard();
        controller.pause().stop();
        settle(500);
        assertTrue(server.requests.contains("/mkey/gateway/sendCloseConnection mky5103"));
        assertFalse(dashboard.is_mkey_4g_connected);
        controller.start().resume();
        settle(500);
        // Starting again opens a second connection, so two open requests are logged in all.
        assertEquals(2, requests("/mkey/gateway/sendOpenConnection mky5103"));
        assertTrue(dashboard().is_mkey_4g_connected);
        assertEquals(View.VISIBLE, dashboard().m_buttons_container_linearLayout.getVisibility());
    }
}
