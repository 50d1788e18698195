/*
 * A row view that shows one device's name and address and handles its own press feedback. It
 * registers itself as both its touch and click listener: onTouch highlights the row on press and
 * clears it on release or cancel, and it calls performClick only on a release inside the bounds.
 * That call reaches onClick, which forwards to the listener given to the device constructor or to
 * set_onClickListener.
 */
package com.calritec.k_4g_m_key.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.models.device_t;

public class DeviceEntryView extends LinearLayout implements View.OnTouchListener, View.OnClickListener {

    private TextView m_device_name_textView, m_device_address_textView;
    private Context m_context;
    private OnClickListener m_onClickListener;

    private void init(Context context) {

        m_context = context;

        setOnTouchListener(this);
        setOnClickListener(this);

        // The row layout is inflated without a parent, then given full width and wrapped height
        // before it is added as a child.
        RelativeLayout v = (RelativeLayout) inflate(context, R.layout.device_entry_layout, null);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(lp);

        m_device_name_textView = v.findViewById(R.id.device_name_textView);
        m_device_address_textView = v.findViewById(R.id.device_address_textView);

        addView(v);
    }

    public DeviceEntryView(Context context) {

        super(context);
        init(context);
    }

    public  DeviceEntryView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init(context);
    }

    public  DeviceEntryView(Context context, AttributeSet attrs, int defStyleAt) {

        super(context, attrs, defStyleAt);
        init(context);
    }

    public  DeviceEntryView(Context context, device_t device, OnClickListener onClickListener) {

        super(context);
        init(context);

        // The name is shown unchanged and the address inside square brackets; String.format
        // renders a null field as the text null.
        m_device_name_textView.setText(String.format("%s", device.name));
        m_device_address_textView.setText(String.format("[%s]", device.macaddr));
        set_onClickListener(onClickListener);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {

        // Returning true below consumes every touch, so the framework's own click detection never
        // runs and clicks come only from the performClick call on release.
        switch (ev.getAction())  {

            case MotionEvent.ACTION_DOWN:

                v.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
            case MotionEvent.ACTION_UP:

                // A release outside the view's bounds cancels the click. The click runs before the
                // highlight is cleared.
                if (ev.getX() >= 0 && ev.getY() >= 0 && ev.getX() < v.getWidth() && ev.getY() < v.getHeight())
                    v.performClick();
                v.setBackgroundColor(Color.TRANSPARENT);
                break;

            case MotionEvent.ACTION_CANCEL:

                // disable highlighting
                v.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        // Redraws after every action, including ones that change nothing, such as ACTION_MOVE.
        v.invalidate();

        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);

        // The enabled state is passed on to both text views so their state-dependent text colors
        // follow the row.
        m_device_name_textView.setEnabled(enabled);
        m_device_address_textView.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {

        // With no listener set, the click is dropped.
        if  (m_onClickListener != null)
            m_onClickListener.onClick(v);
    }

    public void set_onClickListener(OnClickListener e) {

        m_onClickListener = e;
    }
}
