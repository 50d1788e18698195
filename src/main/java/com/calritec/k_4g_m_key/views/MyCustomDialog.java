/*
 * A Dialog base without a title bar; it keeps the context in m_context, and subclasses set their
 * content after calling super.onCreate.
 */
package com.calritec.k_4g_m_key.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

public class MyCustomDialog extends Dialog {

    protected Context m_context;
    public interface MyDialogEvent {
        void onClick(int which);
    }

    public MyCustomDialog(Context context) {

        super(context);
        init(context);
    }

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        // The feature request must come before any setContentView, which subclasses call after
        // this returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void init(Context context) {

        m_context = context;
    }
}
