package com.calritec.k_4g_m_key.common;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.core.AppEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of MainActivity: starts the engine, hands its events and timer ticks to the shown screen,
 * and switches screens through the navigation graph, keeping the parcel that the next screen
 * reads with getParcel.
 */
public class MyBaseAppCompatActivity extends AppCompatActivity {

    public static MyBaseAppCompatActivity m_instance;

    private static final int PERMISSIONS_REQUEST = 1;

    private Object m_parcel;
    private boolean m_switching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens and their dialogs get their device through the parcel, which a recreated
        // activity no longer holds, so it starts afresh from the splash rather than bring them
        // back without it.
        super.onCreate(null);
        m_instance = this;

        AppEngine.getInstance().start(this);
        AppEngine.getInstance().registerEvents(this, new AppEngine.AppEngineEvents() {
            @Override
            public void onEvent(int nEventId, Object o) {
                runOnUiThread(() -> MyBaseAppCompatActivity.this.notify(nEventId, o));
            }

            @Override
            public void onTimerTick(int tick) {
                runOnUiThread(() -> MyBaseAppCompatActivity.this.notify(R.string.id_timer_tick, tick));
            }
        });
    }

    @Override
    protected void onDestroy() {
        AppEngine.getInstance().unregisterEvents(this);
        AppEngine.getInstance().stop();
        super.onDestroy();
    }

    private NavController navController() {
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getNavController();
    }

    /**
     * The screen shown now, or null before the first one.
     */
    public MyBaseFragment getShownFragment() {
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        if (host == null)
            return null;
        Fragment f = host.getChildFragmentManager().getPrimaryNavigationFragment();
        return (f instanceof MyBaseFragment) ? (MyBaseFragment) f : null;
    }

    /**
     * Keeps the parcel and follows the action; the switch runs on the UI thread after the caller
     * returns, so a screen may switch while it is being created.
     */
    public void switchContent(int action_id, Object parcel) {
        m_switching = true;
        m_parcel = parcel;
        new Handler(Looper.getMainLooper()).post(() -> navController().navigate(action_id));
    }

    public Object getParcel() {
        return m_parcel;
    }

    /**
     * Back one screen; from the first screen the activity closes.
     */
    public void retFragment() {
        m_switching = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!navController().popBackStack())
                finish();
        });
    }

    /**
     * The shown screen becomes the only one on the stack.
     */
    public void resetFragmentStack() {
        NavController nav = navController();
        if (nav.getPreviousBackStackEntry() == null || nav.getCurrentDestination() == null)
            return;
        int current = nav.getCurrentDestination().getId();
        nav.navigate(current, null, new NavOptions.Builder().setPopUpTo(nav.getGraph().getId(), true).build());
    }

    private String[] required_permissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};
        return new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};
    }

    /**
     * True when every permission the app needs is held; otherwise asks for the missing ones.
     */
    public boolean isPermissions_granted() {
        List<String> missing = new ArrayList<>();
        for (String p : required_permissions())
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                missing.add(p);
        if (!missing.isEmpty())
            requestPermissions(missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        return missing.isEmpty();
    }

    /**
     * Hands an event to the shown screen.
     */
    public void notify(int id, Object data) {
        MyBaseFragment fragment = getShownFragment();
        if (fragment != null)
            fragment.notify(id, data);
    }

    /**
     * The screen may handle back itself (onBackPressed) or as the event txt_back; a screen that
     * does neither goes back one screen.
     */
    @Override
    public void onBackPressed() {
        MyBaseFragment fragment = getShownFragment();
        if (fragment == null || fragment.onBackPressed())
            return;
        m_switching = false;
        fragment.notify(R.string.txt_back, null);
        if (!m_switching)
            retFragment();
    }
}
