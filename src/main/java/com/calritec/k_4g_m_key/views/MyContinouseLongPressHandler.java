/*
 * Makes a view fire a callback once per tap and repeatedly while it is held. A long click sets
 * on_going and posts an RptUpdater, which calls the callback and reposts a fresh updater every
 * REP_DELAY ms; releasing or cancelling clears on_going, which stops the chain. The constructor
 * replaces any click, long-click and touch listeners already on the view.
 */
package com.calritec.k_4g_m_key.views;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class MyContinouseLongPressHandler {

    private Handler repeatUpdateHandler;
    private boolean on_going;
    private final int REP_DELAY = 200; //ms
    public interface RepeatedCallback {

        void onCall(View view);
    }

    private View m_view;

    class RptUpdater implements Runnable {

        private RepeatedCallback m_cb;

        public RptUpdater(RepeatedCallback cb) {
            m_cb = cb;
        }

        public void run() {
            // The first run after a long click fires at once; after a release, at most one
            // already-posted run follows, and it does nothing.
            if (on_going) {

                if (m_cb != null)
                    m_cb.onCall(m_view);
                repeatUpdateHandler.postDelayed(new RptUpdater(m_cb), REP_DELAY);
            }
        }
    }


    public MyContinouseLongPressHandler(View view, RepeatedCallback cb) {

        m_view = view;

        on_going = false;
        // The no-argument Handler binds to the constructing thread's Looper, so construct this on
        // a thread that has one, such as the main thread.
        repeatUpdateHandler = new Handler();

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (cb != null)
                    cb.onCall(m_view);
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                on_going = true;
                repeatUpdateHandler.post(new RptUpdater(cb));
                // Consumed, so the release does not also count as a click.
                return true;
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    if (on_going) {
                        on_going = false;
                    }
                }
                // Returns false so the view still runs its own click and long-click detection on
                // the same events.
                return false;
            }
        });

    }


}
