/*
 * Base screen for sharing a device through a QR code, with a title, a QR image and an action
 * button that subclasses configure. onResume reads the device from the activity parcel and hides
 * the image until a subclass calls qrcode_encode with a payload. qrcode_hide removes the image
 * again, and onPause restarts BLE scanning with a null argument.
 */
package com.calritec.k_4g_m_key.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.common.MyBaseFragment;
import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.models.device_t;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

public class IShareDeviceFragment extends MyBaseFragment {
    private static final String TAG = "IShareDeviceFragment";

    /**
     * Protected so that subclasses can read the device and replace it when connection events
     * arrive.
     */
    protected device_t m_device;

    private TextView m_title_textView;
    private ImageView m_qrcode_imageView;
    /**
     * Only found here; subclasses set its text, visibility and click handling.
     */
    protected Button m_action_button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root_view = inflater.inflate(R.layout.fragment_share_device, container, false);
        init_views(root_view);

        return root_view;
    }

    @Override
    public void onResume() {
        super.onResume();
        m_device = (device_t)m_activity.getParcel();
        // INVISIBLE keeps the image's space in the layout until a code is drawn.
        m_qrcode_imageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause restarts scanning with a null argument, including after subclasses stopped it
        // on resume.
        AppEngine.getInstance().bleStartScanning(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void init_views(View root_view) {
        ViewGroup view_root = root_view.findViewById(R.id.root_layout);
        m_title_textView = root_view.findViewById(R.id.title_textView);
        m_qrcode_imageView = root_view.findViewById(R.id.qrcode_imageView);
        m_action_button = root_view.findViewById(R.id.invalidate_button);
    }

    protected void qrcode_encode(String payload) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // Encodes the payload as a 200 by 200 QR matrix. If encoding fails, the stack trace is
            // printed and the image keeps its previous visibility.
            BitMatrix bitMatrix = multiFormatWriter.encode(payload, BarcodeFormat.QR_CODE, 200, 200);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            // The image is only made visible once a bitmap has been produced.
            m_qrcode_imageView.setVisibility(View.VISIBLE);
            m_qrcode_imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    protected void qrcode_hide() {
        // GONE, unlike the INVISIBLE set on resume, also frees the image's layout space.
        m_qrcode_imageView.setVisibility(View.GONE);
    }

    protected void set_title(String txt) {
        m_title_textView.setText(txt);
    }
}
