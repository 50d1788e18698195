/*
 * Picks the first screen when the view is created: the disclaimer until it has been accepted,
 * pairing when the device table is empty, and the dashboard otherwise. The action bar is hidden
 * and permissions are checked before the choice is made. While the screen is shown, each timer
 * tick after getFragmentDisplayedTime passes 5 checks permissions again.
 */
package com.calritec.k_4g_m_key.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.common.MyBaseFragment;
import com.calritec.k_4g_m_key.core.Configuration;
import com.calritec.k_4g_m_key.db.DataBaseManager;

public class SplashFragment extends MyBaseFragment {
    private static final String TAG = "EmptyFragment";
    private boolean movedSplashedToDashbaord = false;

    public SplashFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_splash, container, false);

        // The action bar can be absent, so it is hidden only when present.
        if (m_activity.getSupportActionBar() != null)
            m_activity.getSupportActionBar().hide();

        // The missing permissions are asked for once at start; MainActivity scans again after the
        // answer.
        m_activity.isPermissions_granted();

        if (!Configuration.getBoolean(Configuration.BaseConfig.accepted))
            m_activity.switchContent(R.id.action_SplashToDisclaimer, null);
        else {
            Cursor cursor = DataBaseManager.m_devices_table.getAll();
            // Only the row count is needed, and the cursor is closed right away.
            boolean devices_paired = cursor.getCount() > 0;
            cursor.close();
            if (!devices_paired) {
                // False travels with the switch as its data; a Boolean false parcel makes
                // PairingFragment reset the fragment stack instead of showing the action bar.
                m_activity.switchContent(R.id.action_SplashToPairing, false);
            } else {
                m_activity.switchContent(R.id.action_SplashToDashboard, null);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "splash shown");
    }

    @Override
    public void notify(int t_id, Object data) {
        super.notify(t_id, data);

        switch (t_id) {
            case R.string.id_timer_tick:
                // Once the display time passes 5, every tick asks the activity to check
                // permissions again.
                if (getFragmentDisplayedTime() > 5) {
                    m_activity.isPermissions_granted();
                }
                break;
        }
    }
}
