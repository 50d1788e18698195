/*
 * Shows the agreement screen with links to the warranty and privacy documents, an accept checkbox
 * and a submit button. Each change of the checkbox is written at once to the accepted flag in
 * Configuration. Submit reads that stored flag, not the checkbox, to decide between moving on to
 * login and showing a toast. Acceptance saved in an earlier visit therefore also lets submit pass.
 */
package com.calritec.k_4g_m_key.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.common.MyBaseFragment;
import com.calritec.k_4g_m_key.core.Configuration;
import com.google.android.material.checkbox.MaterialCheckBox;

public class DislaimerFragment extends MyBaseFragment implements View.OnClickListener {
    private static final String TAG = "DislaimerFragment";
    private TextView m_user_agreement_textView, m_privacy_policy_textView, m_submit_textView;
    private MaterialCheckBox m_accept_checkbox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root_view = inflater.inflate(R.layout.fragment_disclaimer, container, false);
        init_views(root_view);

        return root_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both links open the same PDF screen and pick the document through a PDFFragment
            // constant.
            case R.id.warranty_textView: m_activity.switchContent(R.id.action_DisclaimerToPDF,PDFFragment.DOC_WARRANTY); break;
            case R.id.privacy_textView:  m_activity.switchContent(R.id.action_DisclaimerToPDF,PDFFragment.DOC_PRIVACY); break;
            case R.id.submit_textView:
                // Reads the persisted flag, so it reflects the last checkbox change, including
                // unchecking.
                if (Configuration.getBoolean(Configuration.BaseConfig.accepted))
                    m_activity.switchContent(R.id.action_DisclaimerToLogIn,false);
                else
                    Toast.makeText(m_activity, R.string.txt_please_accept, Toast.LENGTH_SHORT).show();
            break;
        }
    }

    private void init_views(View root_view) {
        ViewGroup view_root = root_view.findViewById(R.id.root_layout);
        m_privacy_policy_textView = root_view.findViewById(R.id.privacy_textView);
        m_user_agreement_textView = root_view.findViewById(R.id.warranty_textView);

        m_accept_checkbox = root_view.findViewById(R.id.accept_checkBox);
        m_accept_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Writing on every toggle means the stored value always follows the box's latest
                // state.
                Configuration.setBoolean(Configuration.BaseConfig.accepted, b);
            }
        });
        m_submit_textView = root_view.findViewById(R.id.submit_textView);

        // All three text views use this fragment's onClick, which tells them apart by view id.
        m_privacy_policy_textView.setOnClickListener(this);
        m_user_agreement_textView.setOnClickListener(this);
        m_submit_textView.setOnClickListener(this);
    }
}
