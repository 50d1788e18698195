package com.calritec.k_4g_m_key.views;

import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/*
 * Gets current item in the middle of recycler view.
 */
public class CustomLinearSnapHelper extends LinearSnapHelper {

    /**
     * Requires a layout manager to be set. Returns the adapter position of the view nearest the
     * centre.
     */
    public int getSnapPosition(RecyclerView recyclerView) {

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        return layoutManager.getPosition(findSnapView(layoutManager));
    }
}
