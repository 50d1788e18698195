package com.calritec.k_4g_m_key;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.calritec.k_4g_m_key.common.MyBaseFragment;
import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.models.cars_database;
import com.calritec.k_4g_m_key.models.device_t;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import box.Box;
import gateway.GatewayServer;
import com.calritec.k_4g_m_key.core.Configuration;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Starts the app as a user does (MainActivity with MyApplication) and reads what it shows. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    /** The gateway stand-in on this machine, where the app's server setting points. */
    protected static final GatewayServer server = GatewayServer.start();

    protected ActivityController<MainActivity> controller;
    /** The model (of BMW) that storedBox stores: 2 is the 3 (lock and unlock), 9 the X4 (with trunk). */
    protected int storedModel = 2;
    /** The players of the sounds the app played, in order. */
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    private final List<Box> boxes = new ArrayList<>();

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static BluetoothAdapter adapter() {
        return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Bluetooth on and the app's permissions granted, as on a phone that is set up. */
    protected static void bluetoothReady() {
        shadowOf(adapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CAMERA);
    }

    protected MainActivity start() {
        if (Boolean.getBoolean("log"))
            org.robolectric.shadows.ShadowLog.stream = System.out;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    protected MainActivity activity() {
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (really) for work on other threads, letting the main looper run meanwhile. */
    protected static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
    }

    /** The raw resource of the last sound played, or 0 for none. */
    protected int lastSound() {
        return players.isEmpty() ? 0 : players.get(players.size() - 1).getSourceResId();
    }

    /** The camera of the pairing screen reads a QR code. */
    protected void scanQr(String text) {
        BarcodeView scanner = (BarcodeView) view(R.id.qrcode_view);
        BarcodeCallback callback = ReflectionHelpers.getField(scanner, "callback");
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        idle();
    }

    protected MyBaseFragment shown() {
        return activity().getShownFragment();
    }

    protected View view(int id) {
        View v = shown().requireView().findViewById(id);
        return v != null ? v : activity().findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Chooses the item that the activity's menu shows now. */
    protected void pickMenuItem(int id) {
        android.view.MenuItem item = activity().getMenu().findItem(id);
        org.junit.Assert.assertTrue("menu item missing", item != null && item.isVisible());
        activity().onOptionsItemSelected(item);
        idle();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static String dialogText() {
        AlertDialog d = dialog();
        TextView message = d.findViewById(android.R.id.message);
        return (message != null && message.getText().length() > 0) ? message.getText().toString()
                : shadowOf(d).getTitle().toString();
    }

    protected static String string(int id) {
        return app().getString(id);
    }

    /** Every shown text on the activity's window. */
    protected List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** A box paired on this phone (BMW 3), stored as pairing stores it. */
    protected device_t storedBox(String name, String mac) {
        return storedBox(name, mac, new byte[5][32]);
    }

    protected device_t storedBox(String name, String mac, byte[][] keys) {
        device_t d = new device_t(name, mac, -60);
        d.manuf_id = cars_database.car_manuf_id_e.car_entry_id_bmw_e.get_id();
        d.model_id = storedModel;
        d.paired = true;
        d.root_user = true;
        d.fob = cars_database.get_car_entry(d).fob;
        d.keys = keys;
        AppEngine.getInstance().bleStoreDeviceRecord(d);
        return d;
    }

    /** A stand-in box that advertises to this phone; it is switched off after the test. */
    protected Box box(String name, String mac) {
        Box b = new Box(name, mac);
        boxes.add(b);
        return b;
    }

    /** The app started on the dashboard with a stored box that it has connected to. */
    protected Box connectedBox(String name, String mac) {
        return connectedBox(name, mac, b -> { });
    }

    protected Box connectedBox(String name, String mac, java.util.function.Consumer<Box> setup) {
        Configuration.setBoolean(Configuration.BaseConfig.accepted, true);
        bluetoothReady();
        Box b = box(name, mac);
        setup.accept(b);
        b.keys = new byte[5][];
        for (int i = 0; i < 5; i++)
            b.keys[i] = java.util.UUID.randomUUID().toString().substring(0, 32).getBytes();
        storedBox(name, mac, b.keys.clone());
        start();
        b.powerOn(adapter());
        for (int i = 0; i < 100 && !connected(mac); i++)
            settle(50);
        settle(700);
        return b;
    }

    protected static boolean connected(String mac) {
        device_t d = AppEngine.getInstance().search_connected_ble_device(mac);
        return d != null && d.curr_fw_ver > 0;
    }

    @After
    public void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
            idle();
            controller = null;
        }
        for (Box b : boxes)
            b.powerOff();
        boxes.clear();
    }
}
