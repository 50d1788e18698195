/*
 * Takes a four-digit code in four one-character fields and validates it with the server, together
 * with the license plate and login token that the login screen saved. One TextWatcher shared by
 * all four fields cuts extra characters, moves focus forward as digits are added, and sends the
 * request once all four are filled. A long press on the first field can fill all four from a
 * four-character clipboard text. On a "success" status the JWT from the reply is stored, the user
 * is flagged as logged in and as an mk4g user, and the app goes to pairing when no device rows
 * exist, or to the dashboard otherwise.
 */
package com.calritec.k_4g_m_key.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.common.MyBaseFragment;
import com.calritec.k_4g_m_key.core.AppEngine;
import com.calritec.k_4g_m_key.core.Configuration;
import com.calritec.k_4g_m_key.db.DataBaseManager;
import com.calritec.k_4g_m_key.services.ValidateMobileVerificationCodeMessage;
import com.calritec.k_4g_m_key.services.ValidateMobileVerificationCodeResponse;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MobileVerificationCodeFragment extends MyBaseFragment {

    /**
     * Back returns to the login screen.
     */
    @Override
    public boolean onBackPressed()
    {
        m_activity.switchContent(R.id.action_MobileVerificationCodeToLogIn, false);
        return true;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_mobile_verification_code, container, false);

        init_views(view);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);

        TextInputEditText input1 = view.findViewById(R.id.input1);
        TextInputEditText input2 = view.findViewById(R.id.input2);
        TextInputEditText input3 = view.findViewById(R.id.input3);
        TextInputEditText input4 = view.findViewById(R.id.input4);



        // A single watcher instance serves all four fields, so its two text fields hold whichever
        // field changed last; each new edit overwrites them first.
        TextWatcher watcher = new TextWatcher() {

            // Compared with newText to tell an added character from a deletion.
            private String previousText = "";
            private String newText = "";

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
              // Records the field's text just before each edit.
              previousText =  charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                newText = charSequence.toString();
                // A field may briefly hold two characters; for example "35" is cut back to its
                // first character, "3".
                if (newText.length() > 1) {
                    // if more than one character entered, take only the first character
                    newText = newText.substring(0, 1);
                    // The focused view is taken to be the field being edited; the setText call
                    // runs this watcher again on it with the single character, nested inside this
                    // call.
                    EditText currentEditText = (EditText) m_activity.getCurrentFocus();
                    currentEditText.setText(newText);
                }

            }

            @Override
            public void afterTextChanged(Editable charSequence) {
                // The extra character was cut by the setText above, whose own pass did the work.
                if (charSequence.length() > 1)
                    return;

                // Focus moves forward only when a character was added, for example "" to "7"; a
                // deletion keeps focus, and the fourth field has no next field.
                if (newText.length() > previousText.length()) { // if text is being added
                    if (m_activity.getCurrentFocus().equals(input1)) {
                        input2.requestFocus();
                    } else if (m_activity.getCurrentFocus().equals(input2)) {
                        input3.requestFocus();
                    } else if (m_activity.getCurrentFocus().equals(input3)) {
                        input4.requestFocus();
                    }
                }

                // This runs after every change, so each edit made while all four fields hold a
                // character sends a new request.
                if (input1.getText().toString().length() > 0 &&
                        input2.getText().toString().length() > 0 &&
                        input3.getText().toString().length() > 0 &&
                        input4.getText().toString().length() > 0) {
                    // all four digits entered: send the code for validation

                      String license_plate =   Configuration.getString(Configuration.BaseConfig.license_plate);
                      String log_in_token =   Configuration.getString(Configuration.BaseConfig.log_in_token);
                      // The digits join in field order, so 1, 2, 3, 4 gives "1234".
                      String mobile_verify_code =  input1.getText().toString()+  input2.getText().toString()+
                                input3.getText().toString()+  input4.getText().toString();

                                    // Create a HashMap to hold the data
                                    HashMap<String, String> data = new HashMap<>();

                            // The map keys are the names the server receives; the plate and token
                            // are the values the login screen saved in Configuration.
                            data.put("LicensePlate", license_plate);
                            data.put("Token", log_in_token);
                            data.put("MobileVerifyCode", mobile_verify_code);

                    Call<ValidateMobileVerificationCodeResponse> call =  AppEngine.getInstance().apiService.validateMobileCode
                            (
                                    data
                            );
                    // The spinner is shown before enqueue and hidden in both callbacks.
                    progressBar.setVisibility(View.VISIBLE);

                    call.enqueue(new Callback<ValidateMobileVerificationCodeResponse>() {

                                @Override
                                public void onResponse(Call<ValidateMobileVerificationCodeResponse> call, Response<ValidateMobileVerificationCodeResponse> response) {
                                    // Nothing is shown once the user has left this screen.
                                    if (!isAdded())
                                        return;
                                    // It is hidden only after the isAdded check, so a detached
                                    // fragment leaves it untouched.
                                    progressBar.setVisibility(View.GONE);
                                    if (response.isSuccessful()) {
                                    // A 2xx reply with no body only hides the spinner.
                                    if (response.body() != null) {

                                        // Extract the status and message from the response
                                        String status = response.body().getStatus();
                                        JsonElement messageContent = response.body().getMessage();

                                        if (status.equals("success")) {
                                            // Obtain the JWT token

                                            Gson gson = new Gson();
                                            // Gson maps the message object onto the type that
                                            // carries the JWT.
                                            ValidateMobileVerificationCodeMessage verificationCodeMessage = gson.fromJson(messageContent, ValidateMobileVerificationCodeMessage.class);

                                                    Boolean already_logged_in =  Configuration.getBoolean(Configuration.BaseConfig.logged_in);
                                                    // Both flags and the JWT are saved before
                                                    // navigation, so the next screen can read them.
                                                    Configuration.setBoolean(Configuration.BaseConfig.logged_in,true);
                                                    Configuration.setBoolean(Configuration.BaseConfig.mk4g_user,true);
                                                    Configuration.setString(Configuration.BaseConfig.jwt_token,verificationCodeMessage.getJwtToken());

                                            // Zero device rows sends the user to pairing, and any
                                            // rows send them to the dashboard.
                                            boolean have_devices = DataBaseManager.m_devices_table.getAll().getCount() > 0;

                                            if (!have_devices)
                                            {
                                                m_activity.switchContent(R.id.action_MobileVerificationCodeToPairing, false);
                                            }
                                            else{
                                                m_activity.switchContent(R.id.action_MobileVerificationCodeToDashboard, false);
                                            }

                                        } else {
                                            // Handle the error case
                                            String message = messageContent.getAsString();
                                            // Only "611" asks for the correct code; "608", "633"
                                            // and any code not listed show the server_error text.
                                            String string_message;
                                            switch (message) {
                                                case "608":string_message = getString(R.string.server_error);break;
                                                case "611":string_message = getString(R.string.please_enter_correct_code);break;
                                                case "633":string_message = getString(R.string.server_error);break;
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
                                }
                                else {
                                    // A non-2xx status shows only the server_error text, without
                                    // the status code.
                                    Toast.makeText(m_activity.getApplicationContext(),R.string.server_error, Toast.LENGTH_SHORT).show();
                                }
                        }

                        @Override
                        public void onFailure(Call<ValidateMobileVerificationCodeResponse> call, Throwable t) {
                            // A transport failure hides the spinner and shows the generic
                            // server_error toast.
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(m_activity.getApplicationContext(),R.string.server_error, Toast.LENGTH_SHORT).show();
                        }


                    });

                }

            }
        };




        input1.addTextChangedListener(watcher);
        input2.addTextChangedListener(watcher);
        input3.addTextChangedListener(watcher);
        input4.addTextChangedListener(watcher);


        // The long-press paste is handled only on the first field; returning true consumes the
        // long press, and false lets default handling run.
        input1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) m_activity.getSystemService(Context.CLIPBOARD_SERVICE);

                if (clipboard.hasPrimaryClip()) {
                    // coerceToText turns a non-text clip, such as a URI, into text before its
                    // length is checked.
                    String pasteData = clipboard.getPrimaryClip().getItemAt(0).coerceToText(m_activity).toString();
                    // The clipboard text must be exactly four characters; for example "4821" fills
                    // the fields with 4, 8, 2 and 1, and each setText runs the watcher, so the
                    // last assignment completes the code and sends it.
                    if (pasteData.length() == 4) {
                        input1.setText(String.valueOf(pasteData.charAt(0)));
                        input2.setText(String.valueOf(pasteData.charAt(1)));
                        input3.setText(String.valueOf(pasteData.charAt(2)));
                        input4.setText(String.valueOf(pasteData.charAt(3)));
                        return true;
                    }
                }

                return false;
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

        // The parent container gets the touch listener, so touches that no child consumes reach
        // it.
        RelativeLayout content = view.findViewById(R.id.mobile_verification_code_parent_layout);
        // Set a touch listener on the parent layout to detect touch events
        content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hide the keyboard when a touch event occurs on the parent layout
                Activity activity = getActivity();
                // getActivity is null once the fragment is detached, and then nothing happens.
                if (activity != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    View currentFocus = activity.getCurrentFocus();
                    if (currentFocus != null) {
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }
                // Returning true consumes the touch at this layout.
                return true;
            }
        });

    }
}
