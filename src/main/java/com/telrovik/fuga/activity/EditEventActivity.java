/*
 * Lets the user edit one existing event, send the changes to the server, and then copy them into
 * the local event table. onCreate looks up the event from the "_id" extra and fills the form
 * through loadData. The date, time, image and location change through picker fragments, the image
 * chooser and the place picker. Their results come back through onActivityResult into the fields
 * place, pictureName and isPictureChanged. The action button runs updateOnServer, which posts a
 * multipart request. Only a response holding "statusmessage" leads to updateLocalRecord, which
 * writes getValues into the content provider, broadcasts and finishes.
 */
package com.telrovik.fuga.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.telrovik.fuga.R;
import com.telrovik.fuga.messaging.Common;
import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.model.Event;
import com.telrovik.fuga.service.DataLinkerService;
import com.telrovik.fuga.utils.FugaDialog;
import com.telrovik.fuga.utils.MultipartRequest;
import com.telrovik.fuga.utils.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the date, time, upload and action buttons. getValues acts
 * both as the form check and as the row written locally.
 */
public class EditEventActivity extends FugaBaseActivity implements
        View.OnClickListener {

    /**
     * Request code for the place picker. It differs from the image codes 1325 and 1326, so
     * onActivityResult can tell the three results apart.
     */
    int PLACE_PICKER_REQUEST = 1;
    public Button upload;
    public Button update;
    private EditText title;
    private Spinner type;
    /**
     * The static picker fragments write into date and time through the activity they are shown in.
     */
    public Button date;
    private Button time;
    private EditText description;
    /**
     * Looked up in onCreate even when no "_id" extra was passed. loadData, getValues and
     * updateOnServer all dereference it.
     */
    private Event event;
    private EditText area;
    private CheckBox openToOffers;
    private RadioButton openGroup, closedGroup;
    private EditText maxPeople;
    private TextView imageLabel;
    /**
     * Name under which the event image is stored and sent. After loadData it holds the existing
     * URL, and it becomes a random name the first time the chooser is opened.
     */
    private String pictureName;
    /**
     * Row id taken from the "_id" extra; updateLocalRecord also uses it as the path segment of the
     * content URI it updates.
     */
    private String localEventId;
    private RadioGroup typeContainer;
    /**
     * Set only by a successful place picker result. When it is non-null, the new coordinates and
     * address replace the stored ones and the offer is cleared.
     */
    private Place place;
    private LinearLayout groupSizeContainer;
    private ImageButton pickLocation, editLocation;
    /**
     * The camera intent receives pictureName, the same name that onActivityResult later passes to
     * Utils.saveImage for code 1325.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 0: pick from library (1326), 1: capture with camera (1325)
            switch (which) {
                case 0:
                    startActivityForResult(Utils.pickImage(),
                            1326);
                    break;
                case 1:
                    startActivityForResult(Utils.captureImage(pictureName, EditEventActivity.this),
                            1325);
                    break;
            }
        }
    };
    /**
     * Becomes true only after a camera or library result has been saved. Until then, getValues and
     * updateOnServer send the event's original picture URL instead of pictureName.
     */
    private boolean isPictureChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_event);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        title = (EditText) findViewById(R.id.title);
        type = (Spinner) findViewById(R.id.type);
        date = (Button) findViewById(R.id.date);
        time = (Button) findViewById(R.id.time);
        description = (EditText) findViewById(R.id.description);
        typeContainer = (RadioGroup) findViewById(R.id.typeContainer);
        closedGroup = (RadioButton) findViewById(R.id.closedGroup);
        openGroup = (RadioButton) findViewById(R.id.openGroup);
        openToOffers = (CheckBox) findViewById(R.id.openOffers);
        maxPeople = (EditText) findViewById(R.id.maxPeople);
        groupSizeContainer = (LinearLayout) findViewById(R.id.groupSizeContainer);
        update = (Button) findViewById(R.id.action);
        upload = (Button) findViewById(R.id.upload);
        imageLabel = (TextView) findViewById(R.id.imageLabel);
        area = (EditText) findViewById(R.id.location);
        date.setOnClickListener(this);
        time.setOnClickListener(this);
        upload.setOnClickListener(this);
        update.setOnClickListener(this);
        // Without this extra, localEventId stays null and loadData is skipped, so the form stays
        // empty.
        localEventId = getIntent().getStringExtra("_id");
        event = DataLinkerService.getEventById(this, getUserIdString(), localEventId);
        if (localEventId != null) {
            loadData();
        }
      pickLocation = (ImageButton) findViewById(R.id.pickLocation);
        // Opens the place picker directly. If Play services is missing or needs repair, the
        // exception is only printed and no picker opens.
        pickLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                try {
                    startActivityForResult(builder.build(EditEventActivity.this), PLACE_PICKER_REQUEST);
                } catch (GooglePlayServicesRepairableException
                        | GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        });
        // The edit button goes through the warning in showDialog before the picker opens, because
        // picking a new place drops the applied offer.
        editLocation = (ImageButton) findViewById(R.id.edit);
        editLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        // loadData runs before this listener is attached, so the first visibility of the size
        // field is set there. This listener handles only later changes: it hides the size field
        // for a closed group.
        typeContainer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.closedGroup) {
                    groupSizeContainer.setVisibility(View.GONE);

                } else {
                    groupSizeContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * On Proceed, swaps the edit button for the pick button, enables the location field and opens
     * the place picker. Cancel changes nothing.
     */
    public void showDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Choosing an location will remove offer associate with this event!");
        builder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                editLocation.setVisibility(View.GONE);
                pickLocation.setVisibility(View.VISIBLE);
                area.setEnabled(true);
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                try {
                    startActivityForResult(builder.build(EditEventActivity.this), PLACE_PICKER_REQUEST);
                } catch (GooglePlayServicesRepairableException
                        | GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }

            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * Copies the stored event into the form. It needs event to be non-null, so it runs only when
     * an id was passed.
     */
    private void loadData() {

        title.setText(event.getTitle());
        description.setText(event.getDescription());
        date.setText(Utils.absoluteDate(event.getTime()));
        time.setText(Utils.absoluteTime(event.getTime()));
        // The spinner position is the stored type number, and both save paths send the selected
        // position back, so type values and spinner positions must match.
        type.setSelection(event.getType());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(event.getTitle());
        }

        // For an event at a registered business, the location field shows the business address
        // instead of the venue.
        if (event.isEventOnRegisteredBusiness()) {
            area.setText(event.getHost().getAddress());
        } else {
            area.setText(event.getVenue());
        }
        openToOffers.setChecked(event.getOfferAcceptance() == Event.OfferAcceptance.ACCEPT);
        closedGroup.setChecked(event.getGroupType() == Event.GroupType.PRIVATE);
        openGroup.setChecked(event.getGroupType() == Event.GroupType.PUBLIC);
        maxPeople.setText(String.valueOf(event.getMaximumInvitation()));
        // A picture URL that is null or the text "null" counts as no image, and the label is left
        // unchanged.
        if (event.getPictureUrl() != null
                && !event.getPictureUrl().equalsIgnoreCase("null")) {
            imageLabel.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_action_tick_pink, 0, 0, 0);
            imageLabel
                    .setText(R.string.titele_image_selected);
        }

        // pictureName starts as the existing URL; it is replaced by a random name only when the
        // user first opens the image chooser.
        pictureName = event.getPictureUrl();

        // This sets the initial visibility of the size container, which the radio listener then
        // toggles.
        if (closedGroup.isChecked()) {
            groupSizeContainer.setVisibility(View.GONE);
        } else {
            groupSizeContainer.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null when title, date or time fails Utils.validate, and updateOnServer stops on that
     * null before any request. updateLocalRecord calls this again after the response, so the row
     * reflects the form at that moment.
     */
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        if (Utils.validate(title) && Utils.validate(date)
                && Utils.validate(time)) {
            values.put("title", title.getText().toString());
            values.put("type", type.getSelectedItemPosition());
            values.put("time",
                    Utils.dateSQLite(date.getText() + " " + time.getText()));
            values.put("description", description.getText().toString());
            values.put("event_venue", area.getText().toString());
            // An open group is stored as 0 and anything else as 1; visibility is 1 when offers are
            // accepted.
            values.put("group_type", openGroup.isChecked() ? 0 : 1);
            values.put("visibility", openToOffers.isChecked() ? 1 : 0);
            values.put("size", maxPeople.getText().toString());
            // Example: for an event with picture "a.jpg" where the user opened the chooser but
            // cancelled, "a.jpg" is kept because isPictureChanged is still false.
            values.put("picture",
                    isPictureChanged ? pictureName : event.getPictureUrl());
            // Picking a new place clears the local offer link with 0, matching the "0" offer_id
            // sent to the server.
            if (place != null) {
                values.put("offer_id", 0);
            }

        } else {
            values = null;
        }
        return values;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.action:


                // Without a network connection, only a dialog is shown; nothing is checked or
                // saved.
                if (Utils.isNetworkAvailable(this)) {
                    updateOnServer();
                } else {
                    FugaDialog.showNoInternetConnectionDialog(this);
                }
                break;
            case R.id.upload:
                // A fresh name is picked before the first chooser opens so that the camera intent
                // and the later save share it; a later pick is saved under the same name, so
                // cancelling the chooser keeps the image picked before, or the old URL.
                if (!isPictureChanged) {
                    pictureName = Utils.getRandomImageName();
                }
                FugaDialog.showChooserDialog(this, onClickListener);
                break;
            // Each tap creates a new fragment, whose starting values come from the current clock,
            // not from the button text.
            case R.id.date:
                DialogFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.show(getSupportFragmentManager(), "datePicker");
                break;
            case R.id.time:
                DialogFragment timePickerFragment = new TimePickerFragment();
                timePickerFragment.show(getSupportFragmentManager(), "timePicker");
                break;
        }
    }


    /**
     * The parameters are read from the widgets again rather than from contentValues, which
     * supplies only the file name. contentValues being null ends the call before the progress
     * dialog appears.
     */
    private void updateOnServer() {
        Map<String, String> params = new HashMap<String, String>();
        ContentValues contentValues = getValues();
        if (contentValues == null) {
            return;
        }
        params.put("event_id", event.getEventId());
        params.put("title", title.getText().toString());
        params.put("type", type.getSelectedItemPosition() + "");
        params.put("time", Utils.dateSQLite(date.getText() + " " + time.getText()));
        params.put("description", description.getText().toString());
        params.put("visibility", openToOffers.isChecked() ? "1" : "0");
        params.put("max_people", maxPeople.getText().toString());
        params.put("imageName",
                isPictureChanged ? pictureName : event.getPictureUrl());
        params.put("user_id", getUserIdString());
        params.put("group_type", openGroup.isChecked() ? "0" : "1");
        // Without a new place, the stored coordinates and venue are sent as latitude, longitude
        // and address.
        if (place != null) {
            params.put("latitude", place.getLatLng().latitude + "");
            params.put("longitude", place.getLatLng().longitude + "");
            params.put("address", place.getAddress().toString());
        } else {
            params.put("latitude", event.getLocation().latitude + "");
            params.put("longitude", event.getLocation().longitude + "");
            params.put("address", event.getVenue());
        }

        // business_id is added only for events hosted at a registered business.
        if (event.isEventOnRegisteredBusiness()) {
            params.put("business_id", event.getHost().getBusinessId());
        }

        // A place picked after the warning drops the applied offer, sent as offer "0".
        if (event.isOfferApplied()) {
            // Example: with offer "17" applied, picking a place sends "0", and not picking one
            // sends "17".
            params.put("offer_id", place != null ? "0" : event.getOffer().getOfferId());
        }
        Map<String, File> files = new HashMap<>();
        // The upload path uses the same value getValues stores: the new name after a pick,
        // otherwise the existing URL.
        files.put("picture", new File(Utils.LOCAL_RESOURCE_PATH + contentValues.getAsString("picture"))); // local path of the file

        // The progress dialog opened here is dismissed in both the error listener and the response
        // listener.
        FugaDialog.show(this);
        MultipartRequest multipartRequest = new MultipartRequest("https://events.example/api/edit/event", new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FugaDialog.dismiss();
                FugaDialog.showErrorDialog(EditEventActivity.this);
                Log.d("Error: ", error.toString());
            }
        }, new Response.Listener<String>() {

            @Override
            public void onResponse(String jsonResponse) {
                // A body that cannot be parsed is only printed. A JSON body without
                // "statusmessage" just closes the progress dialog and leaves the screen open with
                // no message.
                JSONObject response = null;
                try {
                    Log.d("jsonResponse: ", jsonResponse);
                    response = new JSONObject(jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (response != null) {
                    if (response.has("statusmessage")) {
                        // On success, updateLocalRecord finishes the activity before the dismiss
                        // below runs.
                        updateLocalRecord();
                    }
                }

                FugaDialog.dismiss();
            }
        }, files, params);

        RequestQueue queue = Common.getRequestQueue(this);
        queue.add(multipartRequest);
    }


    /**
     * Writes getValues into the provider row for localEventId, reports RESULT_OK to the caller,
     * broadcasts the change and closes the screen.
     */
    private void updateLocalRecord() {
        getContentResolver().update(
                Uri.withAppendedPath(DataProvider.CONTENT_URI_EVENTS, localEventId),
                getValues(), null, null);
        setResult(RESULT_OK, null);
        brodCastChnages();
        finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Camera result: the file at LOCAL_RESOURCE_PATH plus pictureName is passed to
            // Utils.saveImage under that same name.
            case 1325:
                if (resultCode == RESULT_OK) {
                    Utils.saveImage(Utils.LOCAL_RESOURCE_PATH + pictureName,
                            pictureName);
                    imageLabel.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_action_tick_pink, 0, 0, 0);
                    imageLabel
                            .setText(R.string.titele_image_captured);
                    isPictureChanged = true;
                }
                break;
            // Library result: the content URI is resolved to a file path and saved under
            // pictureName. Any exception is printed and leaves isPictureChanged unchanged, so the
            // image label is not updated and the earlier choice stands.
            case 1326:
                if (resultCode == RESULT_OK) {
                    Uri imageUri = data.getData();
                    Log.d("", "imageUri = " + Utils.getRealPathFromURI(this, data.getData()));
                    try {
                        Utils.saveImage(Utils.getRealPathFromURI(this, imageUri),
                                pictureName);
                        imageLabel.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_action_tick_pink, 0, 0, 0);
                        imageLabel
                                .setText(R.string.titele_image_selected);
                        isPictureChanged = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        // Checked apart from the switch because the place picker uses its own code. A cancelled
        // pick leaves place and the location text unchanged.
        if (requestCode == PLACE_PICKER_REQUEST && resultCode == RESULT_OK) {
                /*
                 * Retrieve the place data selected by the user.
                 */
            place = PlacePicker.getPlace(data, this);
        /*
        * Display the place's name in the location field.
        */
            String text = String.format("Place: %s", place.getName());
            // Only the place name is shown here; updateOnServer takes the address it sends from
            // place.getAddress.
            area.setText(place.getName());

        }
    }

    void applyOffer() {
    }


    /**
     * Keeps pictureName and isPictureChanged, so a result that arrives after the activity is
     * recreated is saved under the name the camera intent was given.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("photopath", pictureName);
        outState.putBoolean("isPictureChanged", isPictureChanged);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {

            // Both values are restored only when the name key is present.
            if (savedInstanceState.containsKey("photopath")) {
                pictureName = savedInstanceState.getString("photopath");
                isPictureChanged = savedInstanceState
                        .getBoolean("isPictureChanged");
            }

        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sends a broadcast with this action and no extras after a successful save.
     */
    private void brodCastChnages() {
        Intent intent = new Intent("com.webeasts.fuga.EVENT_SYNCED");
        sendBroadcast(intent);
    }

    /**
     * Shown by the time button. It writes into the activity's time button, so it works only when
     * shown inside EditEventActivity.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // The cast ties this fragment to EditEventActivity. Setting the error to null removes
            // any error shown on the button.
            Button time = ((EditEventActivity) getActivity()).time;
            time.setError(null);
            // Example: 9:05 p.m. arrives as hourOfDay 21 and minute 5, which are padded, joined
            // with a colon and passed to Utils.formatTime.
            time.setText(Utils.formatTime(Utils.pad(hourOfDay)
                    + ":" + Utils.pad(minute)));
        }

    }

    /**
     * Date picker for the date button, tied to EditEventActivity in the same way as
     * TimePickerFragment.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
            // The minimum date is one second before now, so days before today cannot be chosen.
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
            return datePickerDialog;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            Button date = ((EditEventActivity) getActivity()).date;
            date.setError(null);
            // DatePicker months count from zero, so 1 is added. For example, day 5 with month
            // index 2 becomes padded 5, padded 3 and the year, joined with dashes.
            date.setText(Utils.formatDate(Utils.pad(day)
                    + "-" + Utils.pad((month + 1)) + "-" + year));
        }
    }

}
