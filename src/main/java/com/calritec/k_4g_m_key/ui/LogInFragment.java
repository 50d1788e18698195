/*
 * Collects a phone number, license plate and password, checks that none is blank, and sends them
 * with a language tag through the app's API service, and the reply decides the next screen. On a
 * "success" status whose message is a JSON object, the login token and the typed plate are saved
 * to Configuration, and the user goes to the verification-code screen, which reads those two
 * values back. A non-success status maps a numeric code string to a localized alert, an HTTP 400
 * body is searched for its first field error, and other failures show a toast. A separate text
 * button skips the server, marks the user logged in and opens pairing or the dashboard depending
 * on whether any device rows exist.
 */
package com.calritec.k_4g_m_key.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.common.MyBaseFragment;
import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.core.Configuration;
import com.calritec.k_4g_m_key.db.DataBaseManager;
import com.calritec.k_4g_m_key.services.LoginMessage;
import com.calritec.k_4g_m_key.services.LoginRequest;
import com.calritec.k_4g_m_key.services.ValidateLoginResponse;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogInFragment extends MyBaseFragment {

    /**
     * Back navigates to the dashboard, and returning true reports the press as handled.
     */
    @Override
    public boolean onBackPressed()
    {
        m_activity.switchContent(R.id.action_LoginToDashboard, false);
        return true;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_log_in, container, false);

        init_views(view);
        // Held as a local so both callbacks below can reach it; it is shown when the request is
        // queued and hidden in each outcome.
        ProgressBar progressBar = view.findViewById(R.id.progressBar);

        TextView m_mKeyBlue_client_start_using_app = view.findViewById(R.id.mKeyBlueClientTextButton);
        m_mKeyBlue_client_start_using_app.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Sets the logged-in flag with no server call and no token stored, then makes the
                // same pairing-or-dashboard choice that follows a verified code.
                Configuration.setBoolean(Configuration.BaseConfig.logged_in,true);
                // Zero rows in the devices table sends the user to pairing; one or more sends them
                // to the dashboard.
                boolean have_devices = DataBaseManager.m_devices_table.getAll().getCount() != 0;
                if (!have_devices)
                {
                    m_activity.switchContent(R.id.action_LoginToPairing, false);
                }
                else
                {
                    m_activity.switchContent(R.id.action_LoginToDashboard, false);
                }
            }
        });
        TextInputEditText cellPhoneNumberInput;
        TextInputEditText carNumberInput;
        TextInputEditText userPasswordInput;
        cellPhoneNumberInput = view.findViewById(R.id.cellPhoneNumberTextInput);
        carNumberInput = view.findViewById(R.id.carNumberTextInput);
        userPasswordInput = view.findViewById(R.id.userPasswordTextInput);

        Button m_log_in = view.findViewById(R.id.logInButton);
        m_log_in.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Trimming makes a field of only spaces count as empty below, and no edge
                // whitespace is sent.
                String PhoneNumber = cellPhoneNumberInput.getText().toString().trim();
                String CarNumber = carNumberInput.getText().toString().trim();
                String Password = userPasswordInput.getText().toString().trim();


                // Yields "he" or "none", passed as the first argument of the login call.
                final String DeviceLanguage = getDeviceLanguage();

                 // Perform validation checks
                if (PhoneNumber.isEmpty()) {
                    new AlertDialog.Builder(view.getContext())
                            .setMessage(R.string.empty_cell_phone_number_text_input_alert)
                            .setPositiveButton(R.string.ok,null).show();

                    // The checks run in field order, so only the first blank field is reported,
                    // and each return stops before any request is built.
                    return;
                }
                else if (CarNumber.isEmpty()) {
                    new AlertDialog.Builder(view.getContext())
                            .setMessage(R.string.empty_car_number_text_input_alert)
                            .setPositiveButton(R.string.ok,null).show();

                    return;
                }
                else if (Password.isEmpty()) {
                    new AlertDialog.Builder(view.getContext())
                            .setMessage(R.string.empty_user_password_text_input_alert)
                            .setPositiveButton(R.string.ok,null).show();

                    return;
                }

                // The arguments go in the order plate, phone, password, which differs from the
                // on-screen order and must match the LoginRequest constructor.
                LoginRequest requestBody = new LoginRequest(
                        CarNumber,PhoneNumber,Password
                );
                // The call is only created here; enqueue below runs it asynchronously, and
                // Retrofit on Android delivers onResponse or onFailure on the main thread.
                Call<ValidateLoginResponse> call= AppEngine.getInstance().apiService.login(DeviceLanguage,requestBody);
                progressBar.setVisibility(View.VISIBLE);
                call.enqueue(new Callback<ValidateLoginResponse>() {

                    @Override
                    public void onResponse(Call<ValidateLoginResponse> call, Response<ValidateLoginResponse> response) {
                        // Nothing is shown once the user has left this screen.
                        if (!isAdded())
                            return;
                        // The spinner is hidden only after the isAdded check, so a detached
                        // fragment leaves it untouched.
                        progressBar.setVisibility(View.GONE);
                                // isSuccessful covers 2xx statuses, and the app-level outcome then
                                // comes from the body's status field.
                                if(response.isSuccessful()) {

                                    ValidateLoginResponse validateLoginResponse = response.body();
                                    // Putting the literal first means a null status takes the else
                                    // branch instead of throwing.
                                    if ("success".equals(validateLoginResponse.getStatus())) {
                                        JsonElement messageContent = validateLoginResponse.getMessage();
                                        // A success whose message is not a JSON object only hides
                                        // the spinner: nothing is saved, no screen changes and no
                                        // alert is shown.
                                        if (messageContent != null && messageContent.isJsonObject()) {
                                            Gson gson = new Gson();
                                            // Gson maps the message object onto LoginMessage to
                                            // reach the token.
                                            LoginMessage loginMessage = gson.fromJson(messageContent, LoginMessage.class);
                                            // The verification screen sends the token as "Token"
                                            // and the plate as "LicensePlate"; the plate is the
                                            // trimmed text typed here, not a value from the reply.
                                            Configuration.setString(Configuration.BaseConfig.log_in_token,loginMessage.getLogInToken());
                                            Configuration.setString(Configuration.BaseConfig.license_plate,CarNumber);
                                            m_activity.switchContent(R.id.action_LoginToMobileVerificationCode, false);
                                        }
                                    } else {
                                        String string_message;
                                        // For a failure status the message must be a JSON
                                        // primitive holding a code, for example "603", which
                                        // selects the wrong-phone-number text.
                                        String message = validateLoginResponse.getMessage().getAsString();
                                        // Codes 605 and any code not listed, such as "999", both
                                        // produce the server_error text.
                                        switch (message) {
                                            case "602":
                                                string_message = getString(R.string.wrong_license_plate_error);break;
                                            case "603":
                                                string_message = getString(R.string.wrong_phone_number_error);break;
                                            case "604":
                                                string_message = getString(R.string.wrong_code_entered_4_times_error);break;
                                            case "607":string_message = getString(R.string.wrong_code_entered_error);break;
                                            case "612":string_message = getString(R.string.user_dont_exist);break;
                                            case "605":string_message = getString(R.string.server_error);break;
                                            default:
                                                string_message = getString(R.string.server_error);break;
                                        }

                                        // The alert has a single OK button whose null listener
                                        // just dismisses it.
                                        new AlertDialog.Builder(view.getContext())
                                                .setMessage(string_message)
                                                .setPositiveButton(R.string.ok, null)
                                                .show();
                                    }
                                }
                            else if (response.code() == 400) {
                                    // Handle parameter validation error here
                                    ResponseBody errorBody = response.errorBody();
                                    // The 400 body is read as
                                    // {"message":{"errors":[{"type":…,"field":…}]}}; a body that
                                    // is not JSON or lacks the "message" object throws and reaches
                                    // the catch below.
                                    try {
                                        String errorBodyString = errorBody.string();
                                        JsonObject errorBodyJson = JsonParser.parseString(errorBodyString).getAsJsonObject();
                                        JsonElement errorResponse = errorBodyJson.get("message");
                                        // Extract error type and field from errors array
                                        String errorType = "";
                                        // Type and field stay empty when there is no errors array,
                                        // and that falls to the default case of the switch.
                                        String errorField = "";
                                        JsonObject errorMessage = errorResponse.getAsJsonObject();
                                        if (errorMessage.has("errors")) {
                                            JsonArray errorsArray = errorMessage.get("errors").getAsJsonArray();
                                            // Only the first error is used; an empty array throws
                                            // and is handled by the catch.
                                            JsonObject error = errorsArray.get(0).getAsJsonObject();
                                            errorType = error.get("type").getAsString();
                                            errorField = error.get("field").getAsString();
                                        }
                                        String message = "";
                                        // Only length errors ("stringMin" or "stringMax") on
                                        // LicensePlate, MobileNo or Code get field text; for
                                        // example, type "stringMin" on "MobileNo" gives
                                        // mobile_no_string_error, while type "required" gives
                                        // server_error, the error_code label and 400.
                                        switch (errorType) {
                                            case "stringMin":
                                            case "stringMax":
                                                switch (errorField) {
                                                    case "LicensePlate":
                                                        message = getString(R.string.license_plate_string_error);
                                                        break;
                                                    case "MobileNo":
                                                        message = getString(R.string.mobile_no_string_error);
                                                        break;
                                                    case "Code":
                                                        message = getString(R.string.code_string_error);
                                                        break;
                                                    default:
                                                        message = getString(R.string.server_error) + " " + getString(R.string.error_code) + " " + response.code();
                                                        break;
                                                }
                                                break;
                                            default:
                                                message = getString(R.string.server_error) + " " + getString(R.string.error_code) + " " + response.code();
                                                break;
                                        }
                                        // The toast uses the application context, not the
                                        // fragment's view.
                                        Toast.makeText(m_activity.getApplicationContext(),message, Toast.LENGTH_SHORT).show();
                                    } catch (IOException | RuntimeException e) {
                                        // A body that cannot be read or is not of that form gives
                                        // the generic text with the status code.
                                        Toast.makeText(m_activity.getApplicationContext(),getString(R.string.server_error) + " " + getString(R.string.error_code) + " " + response.code(), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // Any other non-2xx status, for example 500, shows
                                    // server_error text, the error_code label and the status
                                    // number.
                                    Toast.makeText(m_activity.getApplicationContext(), getString(R.string.server_error) + " " + getString(R.string.error_code) + " " + response.code(), Toast.LENGTH_SHORT).show();
                                }
                            }

                    @Override
                    public void onFailure(Call<ValidateLoginResponse> call, Throwable t) {
                        // onFailure runs when no HTTP response could be used, such as a network
                        // error; the same detached check applies.
                        if (!isAdded())
                            return;
                        progressBar.setVisibility(View.GONE);
                        // Shows only the generic text, since there is no status code to add.
                        Toast.makeText(m_activity.getApplicationContext(),getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            }


                });
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void init_views(View view) {

        ViewGroup root;
        root = view.findViewById(R.id.root_layout);

        // The touch listener sits on the parent container, so touches that no child consumes reach
        // it.
        RelativeLayout content = view.findViewById(R.id.mobile_verification_code_parent_layout);
        // Set a touch listener on the parent layout to detect touch events
        content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hide the keyboard when a touch event occurs on the parent layout
                Activity activity = getActivity();
                // getActivity returns null once the fragment is detached, and the listener then
                // does nothing.
                if (activity != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    View currentFocus = activity.getCurrentFocus();
                    // With no focused view there is no window token to use, and the keyboard is
                    // left as is.
                    if (currentFocus != null) {
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }
                // Returning true consumes the touch, so it goes no further than this layout.
                return true;
            }
        });

    }


    /**
     * Maps the default locale to the tag sent with login: only the legacy Hebrew code "iw" becomes
     * "he", and every other value, for example "en", returns "none".
     */
    public String getDeviceLanguage() {
        // Get the current locale language
        String language = Locale.getDefault().getLanguage();

        // Check if the language is Hebrew
        switch (language) {
            case "iw":
                return "he"; // Return "he" for Hebrew
            default:
                return "none"; // Return "none" for other languages
        }
    }


}
