/*
 * Starts the gateway server, turns the Robolectric Bluetooth adapter on, grants the app's
 * permissions and powers on a Box named mky0001, all before MainActivity is built so the app finds
 * them on its first start. The activity then runs for about two seconds of both real and looper
 * time. Its window is drawn into a PNG and the shown fragment and the visible texts are printed,
 * after which the activity is torn down and the box powered off.
 */
package com.calritec.k_4g_m_key;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import box.Box;
import gateway.GatewayServer;

/**
 * Starts the app as a phone does, under Robolectric (its host here): MainActivity with
 * MyApplication, Bluetooth on and the permissions granted, the gateway stand-in on this machine
 * and a stand-in box advertising. Saves the screen it reached as target/screen.png and prints
 * that screen's visible texts. Run with: mvn test -Prun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        GatewayServer.start();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // Every sound the app plays is given a 100 ms duration and no preparation delay, so the
        // shadow media player can prepare and play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Box box = new Box("mky0001", "C0:FF:EE:00:00:01");
        box.powerOn(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 50 rounds of 40 ms give about two seconds; the looper clock is advanced for delayed
        // main-thread work and the thread sleeps so work on other threads, such as the gateway and
        // the box, moves on meanwhile.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(40);
        }
        MainActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup has laid it out, and draw paints the
        // whole view tree into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output folder comes from the system property run.out, with target when it is unset.
        File png = new File(System.getProperty("run.out", "target"), "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getShownFragment().getClass().getSimpleName() + " (" + png + ")");
        print(root);
        controller.pause().stop().destroy();
        box.powerOff();
    }

    private static void print(View v) {
        // An invisible view ends the walk for its whole subtree, so visible children of a hidden
        // group are not printed.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are skipped; buttons are TextViews, so their labels are printed too.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
