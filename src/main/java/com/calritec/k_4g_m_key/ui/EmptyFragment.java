/*
 * Shows the splash layout and adds no behaviour of its own.
 */
package com.calritec.k_4g_m_key.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.common.MyBaseFragment;

public class EmptyFragment extends MyBaseFragment {
    private static final String TAG = "EmptyFragment";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The splash layout is reused, so this screen looks like the splash with nothing attached
        // to it.
        View root_view = inflater.inflate(R.layout.fragment_splash, container, false);
        init_views(root_view);
        return root_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    private void init_views(View root_view) {
        ViewGroup view_root = root_view.findViewById(R.id.root_layout);

    }

}
