/*
 * Shows one of four bundled PDF documents, chosen by an int parcel from the host activity. On each
 * resume the parcel picks a toolbar title and an asset name, the asset is copied into the app's
 * files directory, and that copy is handed to the PdfRendererView found in init_views. An unknown
 * value leaves both the title and the viewer untouched.
 */
package com.calritec.k_4g_m_key.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.common.MyBaseFragment;
import com.rajat.pdfviewer.PdfRendererView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PDFFragment extends MyBaseFragment
{

    private static final String TAG = "PDFFragment";
    /**
     * These are the parcel values onResume accepts; any other integer shows no document.
     */
    public static final int DOC_ABOUT        = 0;
    public static final int DOC_PRIVACY      = 1;
    public static final int DOC_WARRANTY     = 2;
    public static final int DOC_OPENSOURCE   = 3;

    /**
     * Set in init_views during onCreateView, so it exists before onResume uses it.
     */
    private PdfRendererView m_content_pdfView;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_pdf, container, false);

        init_views(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The parcel must be a boxed Integer; a null or any other type throws here.
        int doc_type = (int)m_activity.getParcel();
        File output = null;
        String filename = null;
        // The switch sets the title and file name together, and filename stays null for unmatched
        // values, which skips the load below.
        switch (doc_type)
        {
            case DOC_ABOUT:
                m_activity.setToolbarTitle(getString(R.string.txt_about));
                filename = "about.pdf";
                break;
            case DOC_PRIVACY:
                m_activity.setToolbarTitle(getString(R.string.txt_privacy));
                filename = "privacy.pdf";
                break;
            case DOC_WARRANTY:
                m_activity.setToolbarTitle(getString(R.string.txt_warranty));
                filename = "warranty.pdf";
                break;
            case DOC_OPENSOURCE:
                m_activity.setToolbarTitle(getString(R.string.txt_opensource));
                filename = "cobra-opensource.pdf";
                break;
        }
        if (filename != null)
        {
            try {
                // The asset is copied again on every resume, replacing the earlier copy.
                output = getFileFromAsset(m_activity.getApplicationContext(), filename);

            } catch (IOException e) {
                // An I/O failure, such as a missing asset, leaves onResume as an unchecked
                // RuntimeException.
                throw new RuntimeException(e);
            }
            m_content_pdfView.initWithFile(output);
        }

    }

    private void init_views(View view)
    {

        ViewGroup root;
        root = view.findViewById(R.id.root_layout);

        m_content_pdfView = view.findViewById(R.id.content_pdfView);

    }

    /**
     * Copies an asset to a file of the same name in the app's files directory, replacing any
     * existing file, and returns that File for the viewer.
     */
    public static File getFileFromAsset(Context context, String assetName) throws IOException {
        // Open the asset file as an input stream
        InputStream inputStream = context.getAssets().open(assetName);

        // Create a new file in the application's files directory
        File file = new File(context.getFilesDir(), assetName);

        // Create a new output stream to write the file
        OutputStream outputStream = new FileOutputStream(file);

        // Copy the contents of the input stream to the output stream
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop; each pass writes only the bytes
        // just read.
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }

        // Close the input and output streams
        inputStream.close();
        outputStream.close();

        // Return the created file object
        return file;
    }
}
