/*
 * Shows the about screen. Four text entries open a document screen through the hosting activity's
 * navigation, and one text view gets clickable links. The app and firmware version labels are
 * filled with fixed values. onCreateView must run before any onClick, because the views are looked
 * up and the click listener is attached there.
 */
package com.calritec.k_4g_m_key.ui;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.common.MyBaseFragment;

public class AboutFragment extends MyBaseFragment implements View.OnClickListener {
    private static final String TAG = "AboutFragment";


    //--------------views-------------------------
    private TextView    m_about_textView;
    private TextView    m_privacy_textView;
    private TextView    m_warranty_textView;
    private TextView    m_opensource_textView;
    private TextView    m_cobra_link_textView;
    private TextView    m_app_ver_textView;
    private TextView   m_fw_ver_textView;


    //---------------------------------------------------------------------
    //
    // fragment override
    //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        //inflate views
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        //init views
        init_views(view);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public void onResume(){
        super.onResume();
        // The title is set on each resume, not only at creation, so the toolbar shows it again
        // whenever this fragment returns to the foreground.
        m_activity.setToolbarTitle(getString(R.string.txt_about));
    }
    @Override
    public void onClick(View v) {
        // Maps the clicked view's id to a document type constant. -1 marks a view with no
        // document, and such a click leads to no navigation.
        int type;

        switch(v.getId()){
            case R.id.about_textView:         type=PDFFragment.DOC_ABOUT; break;
            case R.id.privacy_textView:       type=PDFFragment.DOC_PRIVACY; break;
            case R.id.warranty_textView:      type=PDFFragment.DOC_WARRANTY; break;
            case R.id.opensource_textView:    type=PDFFragment.DOC_OPENSOURCE; break;
            default:type=-1; break;
        }
        if(type!=-1){
            // The chosen type travels as the argument of the about-to-document navigation action.
            m_activity.switchContent(R.id.action_AboutToPDF, type);
        }
    }

    //---------------------------------------------------------------------
    //
    // private methods
    //
    private void init_views(View v){
        ViewGroup root_layout   = v.findViewById(R.id.root_layout);
        m_about_textView        = v.findViewById(R.id.about_textView);
        m_privacy_textView      = v.findViewById(R.id.privacy_textView);
        m_warranty_textView     = v.findViewById(R.id.warranty_textView);
        m_opensource_textView   = v.findViewById(R.id.opensource_textView);
        m_cobra_link_textView   = v.findViewById(R.id.cobra_link_textView);
        m_app_ver_textView      = v.findViewById(R.id.app_ver_textView);
        m_fw_ver_textView       = v.findViewById(R.id.fw_ver_textView);


        //assign listeners
        m_about_textView.setOnClickListener(this);
        m_privacy_textView.setOnClickListener(this);
        m_warranty_textView.setOnClickListener(this);
        m_opensource_textView.setOnClickListener(this);
        // This text view gets no click listener. LinkMovementMethod instead lets links embedded in
        // its text respond to taps.
        m_cobra_link_textView.setMovementMethod(LinkMovementMethod.getInstance());

        // Both version labels are fixed text written here; they are not read from the package or
        // from the connected device.
        m_app_ver_textView.setText("cobra-app_1_0_4_62");
        // %d formats the int in decimal, so this label reads 40.
        m_fw_ver_textView.setText(String.format("%d", 40));
    }

}
