package com.calritec.k_4g_m_key.common;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calritec.k_4g_m_key.MainActivity;

/**
 * Base of the app's screens. The activity hands each screen its events through notify.
 */
public class MyBaseFragment extends Fragment {

    /**
     * The running MainActivity, set when a screen attaches to it.
     */
    public static MainActivity m_activity;

    private long m_displayed_at = SystemClock.elapsedRealtime();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        m_activity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        m_displayed_at = SystemClock.elapsedRealtime();
    }

    /**
     * An event (an R.string.id_* or menu id) with its data, on the UI thread.
     */
    public void notify(int id, Object data) {
    }

    /**
     * True when the screen handled the back press itself.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Seconds since the screen was last shown.
     */
    public int getFragmentDisplayedTime() {
        return (int) ((SystemClock.elapsedRealtime() - m_displayed_at) / 1000);
    }
}
