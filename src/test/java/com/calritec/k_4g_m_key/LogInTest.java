/*
 * Exercises log-in, the SMS verification code and the JWT refresh against the test's server, which
 * holds users, issues SMS codes and can delay its replies through replyDelayMs. Tests fill the
 * three fields with type(), wait for the reply with settle(), then check the dialog or toast text,
 * the shown fragment and what Configuration stores. codeScreenFor reaches the code screen, and a
 * code is entered by putting it on the clipboard and long-pressing the first input box.
 * replyDelayMs is shared server state, so the test that raises it resets it in a finally block.
 */
package com.calritec.k_4g_m_key;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.calritec.k_4g_m_key.core.Configuration;
import com.calritec.k_4g_m_key.ui.DashboardFragment;
import com.calritec.k_4g_m_key.ui.LogInFragment;
import com.calritec.k_4g_m_key.ui.MobileVerificationCodeFragment;
import com.calritec.k_4g_m_key.ui.PairingFragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.robolectric.shadows.ShadowToast;

import org.junit.Test;

/** J5 log-in, J6 the verification code, J19's token refresh, with the gateway stand-in. */
public class LogInTest extends AppTest {

    private void openLogIn() {
        // Acceptance is stored so start() does not stop at the disclaimer; the DashboardToLogIn
        // action then opens log-in from wherever start() landed.
        Configuration.setBoolean(Configuration.BaseConfig.accepted, true);
        start();
        activity().switchContent(R.id.action_DashboardToLogIn, null);
        idle();
        assertEquals(LogInFragment.class, shown().getClass());
    }

    private void type(String phone, String plate, String password) {
        ((EditText) view(R.id.cellPhoneNumberTextInput)).setText(phone);
        ((EditText) view(R.id.carNumberTextInput)).setText(plate);
        ((EditText) view(R.id.userPasswordTextInput)).setText(password);
        // The click submits all three fields at once; callers read the resulting dialog or toast.
        click(R.id.logInButton);
    }

    @Test
    public void eachEmptyFieldGivesItsAlert() {
        openLogIn();
        // A phone number made of a single space still counts as empty, as the expected alert
        // shows.
        type(" ", "12345678", "secret");
        assertEquals(string(R.string.empty_cell_phone_number_text_input_alert), dialogText());
        type("0521234567", "", "secret");
        assertEquals(string(R.string.empty_car_number_text_input_alert), dialogText());
        type("0521234567", "12345678", "");
        assertEquals(string(R.string.empty_user_password_text_input_alert), dialogText());
        // None of the three empty-field attempts stores a token.
        assertEquals("", Configuration.getString(Configuration.BaseConfig.log_in_token));
    }

    @Test
    public void loginStoresTheTokenAndPlateAndOpensTheCodeScreen() {
        // addUser takes plate, phone and password in that order, as codeScreenFor also passes
        // them.
        server.addUser("1234567", "0521234567", "pass1");
        openLogIn();
        type("0521234567", "1234567", "pass1");
        settle(500);
        assertEquals(MobileVerificationCodeFragment.class, shown().getClass());
        assertEquals("1234567", Configuration.getString(Configuration.BaseConfig.license_plate));
        // Only the token's presence is checked, not its value.
        assertFalse(Configuration.getString(Configuration.BaseConfig.log_in_token).isEmpty());
    }

    @Test
    public void serverRefusalsGiveTheirTexts() {
        server.addUser("7654321", "0527654321", "pass2");
        openLogIn();
        // Each refusal differs from the stored user in a field: an unknown phone, then a plate
        // that does not belong to the phone, then neither matching, which gives user_dont_exist.
        type("0520000000", "7654321", "pass2");
        settle(500);
        assertEquals(string(R.string.wrong_phone_number_error), dialogText());
        type("0527654321", "9999999", "pass2");
        settle(500);
        assertEquals(string(R.string.wrong_license_plate_error), dialogText());
        type("0529999999", "9999999", "pass2");
        settle(500);
        assertEquals(string(R.string.user_dont_exist), dialogText());
        // Four wrong passwords in a row: attempts 1 to 3 give the wrong-code text and the 4th
        // gives the four-times text, as i < 4 selects.
        for (int i = 1; i <= 4; i++) {
            type("0527654321", "7654321", "wrong");
            settle(400);
            assertEquals(string(i < 4 ? R.string.wrong_code_entered_error : R.string.wrong_code_entered_4_times_error), dialogText());
        }
        // Malformed input is answered with a toast, not a dialog: a three-digit plate, then a
        // two-digit phone.
        type("0527654321", "123", "pass2");
        settle(500);
        assertEquals(string(R.string.license_plate_string_error), ShadowToast.getTextOfLatestToast());
        type("05", "7654321", "pass2");
        settle(500);
        assertEquals(string(R.string.mobile_no_string_error), ShadowToast.getTextOfLatestToast());
        // No refusal moves the app off the log-in screen.
        assertEquals(LogInFragment.class, shown().getClass());
    }

    @Test
    public void backGoesToTheDashboard() {
        openLogIn();
        activity().onBackPressed();
        idle();
        assertEquals(DashboardFragment.class, shown().getClass());
    }

    @Test
    public void leavingWhileTheServerAnswersShowsNothingLate() {
        openLogIn();
        // With replies delayed by 300 ms, back is pressed before the answer arrives; settle(800)
        // runs past the reply, and the late answer must not change the dashboard now shown.
        server.replyDelayMs = 300;
        try {
            ((EditText) view(R.id.cellPhoneNumberTextInput)).setText("0529999998");
            ((EditText) view(R.id.carNumberTextInput)).setText("9999998");
            ((EditText) view(R.id.userPasswordTextInput)).setText("pass");
            view(R.id.logInButton).performClick();
            activity().onBackPressed();
            settle(800);
            assertEquals(DashboardFragment.class, shown().getClass());

            server.replyDelayMs = 0;
            server.addUser("7778889", "0547778889", "pass3");
            activity().switchContent(R.id.action_DashboardToLogIn, null);
            idle();
            type("0547778889", "7778889", "pass3");
            settle(500);
            assertEquals(MobileVerificationCodeFragment.class, shown().getClass());
            // 1111 is pasted unless that is the real code, in which case 2222 is, so the server's
            // late reply is a refusal that arrives after back has left the code screen.
            setClip(ClipData.newPlainText("sms", server.smsCode("0547778889").equals("1111") ? "2222" : "1111"));
            server.replyDelayMs = 300;
            view(R.id.input1).performLongClick();
            activity().onBackPressed();
            settle(800);
            // Back from the code screen returns to log-in, and the delayed refusal must not move
            // it elsewhere.
            assertEquals(LogInFragment.class, shown().getClass());
        } finally {
            // Resetting here keeps the delay from outliving this test even when an assertion
            // fails.
            server.replyDelayMs = 0;
        }
    }

    private void codeScreenFor(String plate, String phone) {
        server.addUser(plate, phone, "pass3");
        openLogIn();
        type(phone, plate, "pass3");
        settle(500);
        assertEquals(MobileVerificationCodeFragment.class, shown().getClass());
    }

    private void setClip(ClipData clip) {
        // The clipboard service is taken from the application context, the same place the screen
        // reads the pasted code from.
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
        // the user taps the first box (Robolectric keeps the focus the test gives)
        shadowOf(activity()).setCurrentFocus(view(R.id.input1));
    }

    private void paste(String clip) {
        setClip(ClipData.newPlainText("sms", clip));
        // Long-pressing the first box pastes the clipboard; 500 ms leaves time for the server's
        // verification reply.
        view(R.id.input1).performLongClick();
        settle(500);
    }

    @Test
    public void pastedCodeStoresTheJwtAndOpensPairing() {
        codeScreenFor("1112223", "0541112223");
        // The server's own code for this phone is pasted, so verification succeeds.
        paste(server.smsCode("0541112223"));
        assertEquals(PairingFragment.class, shown().getClass());
        assertTrue(Configuration.getBoolean(Configuration.BaseConfig.logged_in));
        assertTrue(Configuration.getBoolean(Configuration.BaseConfig.mk4g_user));
        assertFalse(Configuration.getString(Configuration.BaseConfig.jwt_token).isEmpty());
    }

    @Test
    public void wrongCodeAsksForTheCorrectOne() {
        codeScreenFor("4445556", "0544445556");
        // a link on the clipboard is no code
        setClip(ClipData.newRawUri("link", android.net.Uri.parse("content://sms/1")));
        // A raw URI clip is ignored, and the code screen stays.
        view(R.id.input1).performLongClick();
        settle(300);
        assertEquals(MobileVerificationCodeFragment.class, shown().getClass());
        String sms = server.smsCode("0544445556");
        // Choosing 1111 unless that is the real code, and 2222 otherwise, guarantees a mismatch.
        paste(sms.equals("1111") ? "2222" : "1111");
        assertEquals(string(R.string.please_enter_correct_code), dialogText());
        assertEquals("", Configuration.getString(Configuration.BaseConfig.jwt_token));
    }

    @Test
    public void startRefreshesTheStoredJwt() {
        // session() returns a valid JWT, which is stored with an mk4g_id before start so the
        // start-up refresh has both.
        String jwt = server.session();
        Configuration.setString(Configuration.BaseConfig.jwt_token, jwt);
        Configuration.setString(Configuration.BaseConfig.mk4g_id, "mky4001");
        start();
        settle(500);
        String refreshed = Configuration.getString(Configuration.BaseConfig.jwt_token);
        assertFalse(refreshed.isEmpty());
        assertFalse(refreshed.equals(jwt));
        // The server records each request as its path followed by the id, so this proves a refresh
        // was sent for mky4001.
        assertTrue(server.requests.contains("/mkey/session/refresh mky4001"));
    }

    @Test
    public void clientButtonSkipsToPairingOrDashboard() {
        openLogIn();
        // The client button marks the user logged in without the code step; with no box stored it
        // opens pairing.
        click(R.id.mKeyBlueClientTextButton);
        assertEquals(PairingFragment.class, shown().getClass());
        assertTrue(Configuration.getBoolean(Configuration.BaseConfig.logged_in));
        // The first run is ended; with a box stored, the second run's same click leads to the
        // dashboard.
        finish();
        storedBox("mky0004", "C0:00:00:00:00:04");
        openLogIn();
        click(R.id.mKeyBlueClientTextButton);
        assertEquals(DashboardFragment.class, shown().getClass());
    }
}
