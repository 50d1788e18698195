package com.calritec.k_4g_m_key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.calritec.k_4g_m_key.core.Configuration;
import com.calritec.k_4g_m_key.ui.DashboardFragment;
import com.calritec.k_4g_m_key.ui.LogInFragment;
import com.calritec.k_4g_m_key.ui.PairingFragment;

import org.junit.Test;

/** J5 log-in. */
public class LogInTest extends AppTest {

    private void openLogIn() {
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
        click(R.id.logInButton);
    }

    @Test
    public void eachEmptyFieldGivesItsAlert() {
        openLogIn();
        type(" ", "12345678", "secret");
        assertEquals(string(R.string.empty_cell_phone_number_text_input_alert), dialogText());
        type("0521234567", "", "secret");
        assertEquals(string(R.string.empty_car_number_text_input_alert), dialogText());
        type("0521234567", "12345678", "");
        assertEquals(string(R.string.empty_user_password_text_input_alert), dialogText());
        assertEquals("", Configuration.getString(Configuration.BaseConfig.log_in_token));
    }

    @Test
    public void clientButtonSkipsToPairingOrDashboard() {
        openLogIn();
        click(R.id.mKeyBlueClientTextButton);
        assertEquals(PairingFragment.class, shown().getClass());
        assertTrue(Configuration.getBoolean(Configuration.BaseConfig.logged_in));
        finish();
        storedBox("mky0004", "C0:00:00:00:00:04");
        openLogIn();
        click(R.id.mKeyBlueClientTextButton);
        assertEquals(DashboardFragment.class, shown().getClass());
    }
}
