package com.telrovik.fuga.business;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrovik.fuga.R;
import com.telrovik.fuga.activity.FugaBaseActivity;
import com.telrovik.fuga.messaging.Common;
import com.telrovik.fuga.model.Offer;
import com.telrovik.fuga.service.DataLinkerService;
import com.telrovik.fuga.service.FugaSyncService;
import com.telrovik.fuga.utils.FugaDialog;
import com.telrovik.fuga.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * Form for an open offer of the business; with the int extra "offerId" (server offer id) it
 * edits that offer. The server is told first, the local rows come with the offer sync.
 */
public class CreateOpenOffer extends FugaBaseActivity implements View.OnClickListener {

    private EditText title, description, discountPercent, discountAmount;
    private Button startDate, startTime, endDate, endTime;
    private Offer offer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_offer);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        title = (EditText) findViewById(R.id.title);
        description = (EditText) findViewById(R.id.description);
        discountPercent = (EditText) findViewById(R.id.discountPercent);
        discountAmount = (EditText) findViewById(R.id.discountAmount);
        startDate = (Button) findViewById(R.id.startDate);
        startTime = (Button) findViewById(R.id.startTime);
        endDate = (Button) findViewById(R.id.endDate);
        endTime = (Button) findViewById(R.id.endTime);
        startDate.setOnClickListener(this);
        startTime.setOnClickListener(this);
        endDate.setOnClickListener(this);
        endTime.setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);

        getSupportActionBar().setTitle(R.string.offer_title_create);
        int offerId = getIntent().getIntExtra("offerId", 0);
        if (offerId != 0) {
            offer = DataLinkerService.getOfferByOfferId(this, String.valueOf(offerId));
            loadData();
        }
    }

    private void loadData() {
        getSupportActionBar().setTitle(R.string.offer_title_edit);
        title.setText(offer.getTitle());
        description.setText(offer.getDescription());
        startDate.setText(Utils.absoluteDate(offer.getStartTime()));
        startTime.setText(Utils.absoluteTime(offer.getStartTime()));
        endDate.setText(Utils.absoluteDate(offer.getEndTime()));
        endTime.setText(Utils.absoluteTime(offer.getEndTime()));
        discountPercent.setText(offer.getDiscountPercent());
        discountAmount.setText(offer.getDiscountAmount());
    }

    /**
     * Server id of the event the offer is made for; "0" is an open offer.
     */
    protected String getEventId() {
        return "0";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startDate:
            case R.id.endDate:
                pickDate((Button) v);
                break;
            case R.id.startTime:
            case R.id.endTime:
                pickTime((Button) v);
                break;
            case R.id.save:
                if (Utils.validate(title) && Utils.validate(startDate) && Utils.validate(startTime)
                        && Utils.validate(endDate) && Utils.validate(endTime)) {
                    String start = Utils.dateSQLite(startDate.getText() + " " + startTime.getText());
                    String end = Utils.dateSQLite(endDate.getText() + " " + endTime.getText());
                    if (Utils.calculateTimeDifferenceInMilli(start, end) < 0) {
                        FugaDialog.showInfo(this, getString(R.string.offer_end_before_start));
                    } else if (Utils.isNetworkAvailable(this)) {
                        saveOnServer(start, end);
                    } else {
                        FugaDialog.showNoInternetConnectionDialog(this);
                    }
                }
                break;
        }
    }

    private void pickDate(final Button button) {
        Calendar c = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                button.setError(null);
                button.setText(Utils.formatDate(Utils.pad(day)
                        + "-" + Utils.pad((month + 1)) + "-" + year));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();
    }

    private void pickTime(final Button button) {
        Calendar c = Calendar.getInstance();
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                button.setError(null);
                button.setText(Utils.formatTime(Utils.pad(hourOfDay)
                        + ":" + Utils.pad(minute)));
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
    }

    /**
     * An empty discount is sent as "0", which the offer lists read as no discount.
     */
    private String discount(EditText editText) {
        return editText.getText().length() == 0 ? "0" : editText.getText().toString();
    }

    private void saveOnServer(String start, String end) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("business_id", getBusinessId());
            jsonObject.put("title", title.getText().toString());
            jsonObject.put("description", description.getText().toString());
            jsonObject.put("start_time", start);
            jsonObject.put("end_time", end);
            jsonObject.put("discount_percentage", discount(discountPercent));
            jsonObject.put("discount_amount", discount(discountAmount));
            // An edit keeps the event the offer was made for.
            if (offer != null) {
                jsonObject.put("offer_id", offer.getOfferId());
            } else {
                jsonObject.put("event_id", getEventId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FugaDialog.show(this);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                offer != null ? "https://app.example/api/edit/offer" : "https://app.example/api/newoffer", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Response", response.toString());
                        FugaDialog.dismiss();
                        if (response.optBoolean("statusmessage")) {
                            Intent intent = new Intent(CreateOpenOffer.this, FugaSyncService.class);
                            intent.setAction("fuga.action.SYNC_OFFERS");
                            startService(intent);
                            finish();
                        } else {
                            FugaDialog.showErrorDialog(CreateOpenOffer.this);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error: ", error.toString());
                        FugaDialog.dismiss();
                        FugaDialog.showErrorDialog(CreateOpenOffer.this);
                    }
                }
        );

        RequestQueue requestQueue = Common.getRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }
}
