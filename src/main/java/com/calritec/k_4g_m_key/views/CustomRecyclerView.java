/*
 * A RecyclerView that eases its smooth scrolls with a power curve and reports every scroll to one
 * optional listener. Each constructor runs init, which clears the listener and builds the default
 * curve with exponent POW.
 */
package com.calritec.k_4g_m_key.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.RecyclerView;

public class CustomRecyclerView extends RecyclerView {

    public interface ScrollEvent {
        public void onScrolled();
    }

    private ScrollEvent m_scrollEvent;
    private Interpolator interpolator;
    private static final int POW = 2;

    public CustomRecyclerView(Context context) {

        super(context);
        init();
    }

    public CustomRecyclerView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomRecyclerView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Uses the curve built by createInterpolator, so setPow affects only scrolls started after it.
     */
    public void smoothScrollBy(int dx, int dy) {

        super.smoothScrollBy(dx, dy, interpolator);
    }

    @Override
    public void onScrolled(int dx, int dy) {

        super.onScrolled(dx, dy);
        // Runs after the base class has handled the scroll; the listener receives no deltas.
        if (m_scrollEvent != null)
            m_scrollEvent.onScrolled();
    }

    public void setOnScrolled(ScrollEvent e) {

        m_scrollEvent = e;
    }

    public void setPow(int pow) {

        createInterpolator(pow);
    }

    private void init() {

        m_scrollEvent = null;
        createInterpolator(POW);
    }

    private void createInterpolator(int pow) {

        interpolator = new Interpolator() {
            @Override
            public float getInterpolation(float x) {
                // Maps x in 0..1 to 1 - |x - 1|^pow, an ease-out: with pow 2, x 0.5 gives 0.75, x
                // 0 gives 0 and x 1 gives 1.
                return (float) (1.0f - Math.pow(Math.abs(x - 1.0F), pow));
            }
        };
    }
}
