/*
 * Lets the user enter a one-time code and posts it, with the saved user id, to the verify
 * endpoint. A true "statusmessage" in the reply returns RESULT_OK to the caller and finishes this
 * screen, and false marks the field invalid. The resend button posts the user id to the resend
 * endpoint and shows the server's "result" text when the reply succeeds. Both clicks turn resend
 * off and schedule the shared runnable on the handler to turn it back on after RESEND_DELAY_MS.
 * Each request first checks for a network and shows a no-connection dialog when there is none.
 */
package com.telrovik.fuga.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrovik.fuga.R;
import com.telrovik.fuga.messaging.Common;
import com.telrovik.fuga.utils.FugaDialog;
import com.telrovik.fuga.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyOtpActivity extends FugaBaseActivity {
    /**
     * Re-enables the resend button; posted to the handler RESEND_DELAY_MS after each submit or
     * resend click disables it.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            reSend.setEnabled(true);
        }
    };
    /**
     * 30000 ms, so resend stays off for 30 seconds after each submit or resend click.
     */
    private static final long RESEND_DELAY_MS = 30000;
    private EditText otp;
    private Button submit;
    private Button reSend;
    private Handler handler;
    private long clickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otp);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        otp = (EditText) findViewById(R.id.otp);
        // Made on the UI thread in onCreate, so the delayed runnable runs there and may change the
        // button.
        handler = new Handler();
        submit = (Button) findViewById(R.id.submit);
        reSend = (Button) findViewById(R.id.reSend);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otp.setError(null);
                // The code must have at least max_opt_length characters: if that resource were 6,
                // "12345" would show the error and "123456" would be sent.
                if (otp.length() >= getResources().getInteger(R.integer.max_opt_length)) {
                    validateOtp();
                    // Resend is disabled only after validateOtp has queued its request, so a check
                    // that finds no network still turns resend off until the delay has passed.
                    clickTime = System.currentTimeMillis();
                    reSend.setEnabled(false);
                    handler.postDelayed(runnable, RESEND_DELAY_MS);
                } else {
                    // A code that is too short sends no request and leaves the resend button as it
                    // was.
                    otp.requestFocus();
                    otp.setError("Invalid otp!");
                }
            }
        });

        reSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestNewOtp();
                reSend.setEnabled(false);
                handler.postDelayed(runnable, RESEND_DELAY_MS);
                clickTime = System.currentTimeMillis();

            }
        });

        otp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any typed text clears a shown error, so the message from a rejected or short
                // code goes away once the user edits.
                if (s.length() > 0) {
                    otp.setError(null);
                }
            }
        });
    }

    /**
     * Posts the entered code and the saved user id (-1 if none is stored) as JSON; the outcome
     * arrives later in one of the two listeners, not as a return value.
     */
    private void validateOtp() {
        if (Utils.isNetworkAvailable(this)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("otp", otp.getText());
                jsonObject.put("user_id", appPreferences.getInt("user_id", -1));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    "https://app-backend.example/api/verify-otp",
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                Log.d("Response", jsonObject.toString());
                                // A reply without "statusmessage" is ignored: no result is set and
                                // no error is shown.
                                if (jsonObject.has("statusmessage")) {
                                    if (jsonObject.getBoolean("statusmessage")) {
                                        // RESULT_OK tells the activity that started this one that
                                        // the code was accepted, and finish returns there.
                                        setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        otp.setError("Otp not valid!");
                                    }
                                }
                            } catch (JSONException e) {
                                // Reached when "statusmessage" cannot be read as a boolean, and
                                // the user then gets the generic error dialog.
                                e.printStackTrace();
                                FugaDialog.showErrorDialog(VerifyOtpActivity.this);
                            }
                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures and non-success HTTP replies come here.
                    Log.d("Error: ", error.toString());
                    FugaDialog.showErrorDialog(VerifyOtpActivity.this);
                }
            });
            RequestQueue requestQueue = Common.getRequestQueue(this);
            // Queuing sends the request asynchronously, so validateOtp returns at once.
            requestQueue.add(jsonObjectRequest);
        } else {
            FugaDialog.showNoInternetConnectionDialog(this);
        }
    }


    /**
     * Asks the server for a new code for the saved user id (0 if none is stored); a false reply
     * does nothing, and an unreadable one is only printed.
     */
    private void requestNewOtp() {
        if (Utils.isNetworkAvailable(this)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user_id", appPreferences.getInt("user_id", 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    "https://app-backend.example/api/resend-otp",
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                Log.d("Response", jsonObject.toString());
                                if (jsonObject.has("statusmessage")) {
                                    if (jsonObject.getBoolean("statusmessage")) {
                                        // Shows the server's "result" text; a reply without
                                        // "result" throws and is only printed.
                                        Toast.makeText(VerifyOtpActivity.this,jsonObject.getString("result"),Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Error: ", error.toString());
                    FugaDialog.showErrorDialog(VerifyOtpActivity.this);
                }
            });
            RequestQueue requestQueue = Common.getRequestQueue(this);
            requestQueue.add(jsonObjectRequest);
        } else {
            FugaDialog.showNoInternetConnectionDialog(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes this screen, and finishAffinity also closes the activities below it in
        // the task that share its affinity, so back does not return to those earlier screens.
        ActivityCompat.finishAffinity(this);
    }
}
