/*
 * Drives the disclaimer, PDF and About screens through the AppTest helpers, checking which
 * fragment is shown, what Configuration holds and which toast appears. Every test calls start()
 * first. assertDocumentShown is the shared check after a link is clicked: PDFFragment is shown,
 * the action bar has the expected title, and the document has one page.
 */
package com.calritec.k_4g_m_key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.calritec.k_4g_m_key.core.Configuration;
import com.calritec.k_4g_m_key.ui.AboutFragment;
import com.calritec.k_4g_m_key.ui.DislaimerFragment;
import com.calritec.k_4g_m_key.ui.LogInFragment;
import com.calritec.k_4g_m_key.ui.PDFFragment;
import com.rajat.pdfviewer.PdfRendererView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J2 disclaimer, J3 the PDF screen, J4 About. */
public class DisclaimerAndDocumentsTest extends AppTest {

    @Test
    public void submitWithoutAcceptingToastsAndStays() {
        // Accepted is not set first, so start() lands on the disclaimer, whose submit is clicked
        // here.
        start();
        click(R.id.submit_textView);
        assertEquals(string(R.string.txt_please_accept), ShadowToast.getTextOfLatestToast());
        // Submit on its own must not set the flag; only ticking the checkbox stores acceptance.
        assertEquals(false, Configuration.getBoolean(Configuration.BaseConfig.accepted));
    }

    @Test
    public void acceptingStoresItAndSubmitGoesToLogIn() {
        start();
        ((CheckBox) view(R.id.accept_checkBox)).setChecked(true);
        // The flag is stored on the checkbox change itself, before submit is clicked.
        assertTrue(Configuration.getBoolean(Configuration.BaseConfig.accepted));
        click(R.id.submit_textView);
        assertEquals(LogInFragment.class, shown().getClass());
    }

    private void assertDocumentShown(String title) {
        assertEquals(PDFFragment.class, shown().getClass());
        assertEquals(title, activity().getSupportActionBar().getTitle().toString());
        PdfRendererView pdf = (PdfRendererView) view(R.id.content_pdfView);
        // The viewer is given 300 ms to load the document before its page count is read.
        settle(300);
        assertEquals(1, pdf.getTotalPageCount());
    }

    @Test
    public void disclaimerOpensPrivacyAndWarranty() {
        start();
        click(R.id.privacy_textView);
        assertDocumentShown(string(R.string.txt_privacy));
        // Back from the PDF screen must return to the disclaimer, so the second link can be
        // clicked from the same screen.
        activity().onBackPressed();
        idle();
        assertEquals(DislaimerFragment.class, shown().getClass());
        click(R.id.warranty_textView);
        assertDocumentShown(string(R.string.txt_warranty));
    }

    @Test
    public void aboutShowsVersionsAndOpensEachDocument() {
        start();
        int[] entries = {R.id.about_textView, R.id.privacy_textView, R.id.warranty_textView, R.id.opensource_textView};
        int[] titles = {R.string.txt_about, R.string.txt_privacy, R.string.txt_warranty, R.string.txt_opensource};
        for (int i = 0; i < entries.length; i++) {
            // About is reopened on each pass because the previous click left the PDF screen shown;
            // with i = 2, for example, the warranty entry is clicked and the warranty title is
            // expected.
            activity().switchContent(R.id.action_DashboardToAbout, null);
            idle();
            assertEquals(AboutFragment.class, shown().getClass());
            // The version texts are checked again on every pass, so each reopening of About must
            // fill them.
            assertEquals("cobra-app_1_0_4_62", ((TextView) view(R.id.app_ver_textView)).getText().toString());
            assertEquals("40", ((TextView) view(R.id.fw_ver_textView)).getText().toString());
            click(entries[i]);
            assertDocumentShown(string(titles[i]));
        }
    }
}
