/*
 * A two-button dialog: the constructor stores the title and button texts, onCreate applies them to
 * the layout's views, and each button press passes the dialog and the pressed button's view id to
 * the listener.
 */
package com.calritec.k_4g_m_key.views;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calritec.k_4g_m_key.R;

public class MyYesNoDialog extends MyCustomDialog implements View.OnClickListener {

    private Context m_context;
    private String m_title_string, m_yes_string, m_no_string;
    private DialogInterface.OnClickListener  m_onClickListener;
    private TextView m_title_textView;
    private Button m_yes_button, m_no_button;

    public MyYesNoDialog(Context context, String titleString, String yesString, String noString) {

        super(context);

         init(context);

         m_title_string = titleString;
         m_yes_string = yesString;
         m_no_string = noString;
    }

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        setContentView(R.layout.devices_list_dialog_content_layout);

        m_title_textView = findViewById(R.id.title_textView);
        m_yes_button = findViewById(R.id.ok_button);
        m_no_button = findViewById(R.id.no_button);

        m_yes_button.setOnClickListener(this);
        m_no_button.setOnClickListener(this);

        m_title_textView.setText(m_title_string);
        m_yes_button.setText(m_yes_string);
        m_no_button.setText(m_no_string);
    }

    @Override
    public void onClick(View v) {

        // The second argument is the view id, R.id.ok_button or R.id.no_button, not a
        // DialogInterface BUTTON constant, and the dialog is not dismissed here.
        if  (m_onClickListener != null)
            m_onClickListener.onClick(this, v.getId());
    }

    /**
     * Can be set before or after show, since the listener is read only when a button is pressed.
     */
    public void set_onClickListener(DialogInterface.OnClickListener e) {

        m_onClickListener = e;
    }

    private void init(Context context) {

        m_context = context;
    }
}
