/*
 * Collects the basic details of a new event (title, type, size, date, time, description, group
 * type, offer visibility and a photo) inside CreateEventActivity. onCreateView binds the widgets
 * and shows the venue and offer labels only when the fragment arguments carry the matching keys.
 * The date and time buttons open child picker dialogs that write formatted text back onto those
 * buttons. The upload button opens a chooser whose choice starts EasyImage, and onActivityResult
 * stores the returned file path. The host later calls getValues to copy the form into a
 * ContentValues, and the picture path, image label and date and time text survive recreation
 * through the saved-instance bundle.
 */
package com.telrovik.fuga.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telrovik.fuga.R;
import com.telrovik.fuga.activity.CreateEventActivity;
import com.telrovik.fuga.utils.FugaDialog;
import com.telrovik.fuga.utils.Utils;

import java.io.File;
import java.util.Calendar;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class InfoFragment extends Fragment implements View.OnClickListener {

    private EditText title;
    private EditText maxPeople;
    private Spinner type;
    /**
     * The static picker dialogs write the chosen date and time back through their parent fragment.
     */
    public Button date;
    private Button time;
    private EditText description;
    private TextView imageLabel;
    private TextView venueName;
    private TextView offerDetails;
    private TextView venueAddress;
    private CheckBox visibility;
    public Button upload;
    /**
     * Path of the chosen or captured image; it stays null until EasyImage returns a file, so
     * getValues puts null under picture when nothing was picked.
     */
    private String pictureName;
    private RadioButton closedGroup;
    private RadioButton openGroup;
    private RadioGroup typeContainer;
    private LinearLayout groupTypeContainer;
    /**
     * Set in onAttach; getValues shows its validation messages on this activity, so getValues must
     * run only after the fragment is attached.
     */
    private CreateEventActivity parentActivity;

    /**
     * Arguments start as an empty bundle, so getArguments() is non-null and the venue and offer
     * branches in onCreateView show nothing unless keys are added to it.
     */
    public static InfoFragment newInstance() {
        InfoFragment infoFragment = new InfoFragment();

        Bundle args = new Bundle();
        infoFragment.setArguments(args);

        return infoFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_event_info, container, false);

        title = (EditText) rootView.findViewById(R.id.title);
        maxPeople = (EditText) rootView.findViewById(R.id.maxPeople);
        type = (Spinner) rootView.findViewById(R.id.type);
        date = (Button) rootView.findViewById(R.id.date);
        time = (Button) rootView.findViewById(R.id.time);
        description = (EditText) rootView.findViewById(R.id.description);
        typeContainer = (RadioGroup) rootView.findViewById(R.id.typeContainer);
        groupTypeContainer = (LinearLayout) rootView.findViewById(R.id.groupTypeContainer);
        closedGroup = (RadioButton) rootView.findViewById(R.id.closedGroup);
        openGroup = (RadioButton) rootView.findViewById(R.id.openGroup);
        upload = (Button) rootView.findViewById(R.id.upload);
        imageLabel = (TextView) rootView.findViewById(R.id.imageLabel);
        venueName = (TextView) rootView.findViewById(R.id.venueName);
        offerDetails = (TextView) rootView.findViewById(R.id.offerDetail);
        venueAddress = (TextView) rootView.findViewById(R.id.venueAddress);
        visibility = (CheckBox) rootView.findViewById(R.id.openOffers);

        // Reads the host's shared contentValues field, so the hosting activity must be a
        // CreateEventActivity or this cast throws ClassCastException.
        ContentValues contentValues = ((CreateEventActivity)getActivity()).contentValues;
        if (contentValues != null) {
            contentValues.getAsString("venueName");
            contentValues.getAsString("venueAddress");

            if (getArguments() != null)
                venueAddress.setText(getArguments().getString("venueAddress"));
            if (getArguments() != null)
                venueAddress.setText(getArguments().getString("venueName"));
            if (getArguments() != null)
                offerDetails.setText(getArguments().getString("offerDetail"));
        }

        // The venueName key decides whether the address label and the visibility checkbox appear;
        // while the checkbox is GONE, getValues leaves the visibility column out.
        if (getArguments() != null && getArguments().containsKey("venueName")) {
            venueAddress.setVisibility(View.VISIBLE);
            venueAddress.setText(getArguments().getString("address"));
            visibility.setVisibility(View.VISIBLE);
        } else {
            visibility.setVisibility(View.GONE);
        }

        if (getArguments() != null && getArguments().containsKey("venueName")) {
            venueName.setVisibility(View.VISIBLE);
            venueName.setText(getArguments().getString("venueName"));
        }

        if (getArguments() != null && getArguments().containsKey("offerDetail")) {
            offerDetails.setVisibility(View.VISIBLE);
            offerDetails.setText(getArguments().getString("offerDetail"));
        }

        date.setOnClickListener(this);
        time.setOnClickListener(this);
        upload.setOnClickListener(this);

        // Only the open-group choice reveals the extra group options; any other checked id,
        // including -1 when the group is cleared, hides them.
        typeContainer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.openGroup)
                    groupTypeContainer.setVisibility(View.VISIBLE);
                else
                    groupTypeContainer.setVisibility(View.GONE);
            }
        });

        return rootView;
    }

    /**
     * Fills the caller's ContentValues in place and returns that same object, or returns null
     * after a message so the caller can tell the form was rejected; the checks run in the order
     * title, date, time, so only the first missing field is reported.
     */
    public ContentValues getValues(ContentValues contentValues) {
        if (title.length() > 0) {
            // Buttons are TextViews, so length() measures the text the pickers wrote, and an empty
            // label counts as no date or no time.
            if (date.length() > 0) {
                if(time.length() > 0) {
                    contentValues.put("title", title.getText().toString());
                    // Stores the spinner's index rather than its label, so reordering the spinner
                    // entries changes what stored values mean.
                    contentValues.put("type", type.getSelectedItemPosition());
                    // Joins the two button texts with one space before Utils.dateSQLite converts
                    // them, so whatever format the pickers write is exactly what dateSQLite
                    // receives.
                    contentValues.put("time", Utils.dateSQLite(date.getText() + " " + time.getText()));
                    contentValues.put("description", description.getText().toString());
                    // Size is stored as raw text; an empty field stores an empty string instead of
                    // being rejected.
                    contentValues.put("size", maxPeople.getText().toString());

                    if(visibility.getVisibility() == View.VISIBLE)
                        contentValues.put("visibility", visibility.isChecked()?1:0);

                    // Open group maps to 0; a closed group, or neither button checked, maps to 1.
                    contentValues.put("group_type", openGroup.isChecked()?0:1);
                    contentValues.put("picture", pictureName);
                }
                else {
                    FugaDialog.showInfo(parentActivity, "You should provide a time for your event!");
                    contentValues = null;
                }
            }
            else {
                FugaDialog.showInfo(parentActivity, "You should provide a date for your event!");
                contentValues = null;
            }
        } else {
            FugaDialog.showInfo(parentActivity, "You should provide a title for your event!");
            contentValues = null;
        }
        return contentValues;
    }

    @Override
    public void onClick(View v) {
        // Each button opens its own dialog; the pickers go through the child fragment manager so
        // that getParentFragment() inside them returns this fragment.
        switch (v.getId()) {
            case R.id.upload: {
                FugaDialog.showChooserDialog(getActivity(), onClickListener);
                break;
            }
            case R.id.date: {
                DialogFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.show(getChildFragmentManager(), "datePicker");
                break;
            }
            case R.id.time: {
                DialogFragment timePickerFragment = new TimePickerFragment();
                timePickerFragment.show(getChildFragmentManager(), "timePicker");
                break;
            }
        }
    }

    /**
     * Must be a public static class so the framework can recreate it after a configuration change.
     * That is also why it reaches the button through its parent fragment.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePicker = new DatePickerDialog(getActivity(), this, year, month, day);
            // The minimum is one second before now, so today stays selectable while every earlier
            // day is blocked.
            datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

            return datePicker;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // Works only while this dialog is a child of an InfoFragment; under any other parent
            // the cast throws.
            Button date = ((InfoFragment) getParentFragment()).date;
            date.setError(null);
            // DatePicker months are zero-based, so month index 2 becomes 3 before padding; day,
            // month and year are joined with hyphens and then passed to Utils.formatDate.
            date.setText(Utils.formatDate(Utils.pad(dayOfMonth) + "-" + Utils.pad(month + 1) + "-" + year));
        }
    }

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Starts at the current time and follows the device's 24-hour setting, which affects
            // only how the picker displays the time.
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Button time = ((InfoFragment) getParentFragment()).time;
            time.setError(null);
            // hourOfDay runs from 0 to 23 whatever the display mode, and it is padded and joined
            // to the minute with a colon before Utils.formatTime.
            time.setText(Utils.formatTime(Utils.pad(hourOfDay) + ":" + Utils.pad(minute)));
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * which is the index of the item picked in the chooser dialog: 0 opens the gallery, 1 the
     * camera, and any other index does nothing.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    EasyImage.openGallery(InfoFragment.this, 1326);
                    break;
                case 1:
                    EasyImage.openCamera(InfoFragment.this, 1325);
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hands the result to EasyImage; errors are ignored, so a failed pick leaves the label and
        // pictureName unchanged.
        EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {

            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
            }

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                // The cases match the numbers given to openGallery and openCamera in the chooser
                // listener; they differ only in the label text they set.
                switch (type) {
                    case 1326:
                        if (resultCode == Activity.RESULT_OK) {
                            imageLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_tick_pink,
                                    0, 0, 0);

                            imageLabel.setText(R.string.titele_image_selected);
                            pictureName = imageFile.getPath();
                        }
                        break;
                    case 1325:
                        if (resultCode == Activity.RESULT_OK) {
                            imageLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_tick_pink,
                                    0, 0, 0);

                            imageLabel.setText(R.string.titele_image_captured);
                            pictureName = imageFile.getPath();
                        }
                        break;
                }
            }
        });
    }

    void applyOffer() {

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The photopath key is written even when pictureName is null, and onViewStateRestored
        // treats that key as the sign that all four values were saved.
        savedInstanceState.putString("photopath", pictureName);
        savedInstanceState.putString("date", date.getText().toString());
        savedInstanceState.putString("imageLabel", imageLabel.getText().toString());
        savedInstanceState.putString("time", time.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("photopath")) {
            pictureName = savedInstanceState.getString("photopath");
            date.setText(savedInstanceState.getString("date"));
            imageLabel.setText(savedInstanceState.getString("imageLabel"));
            time.setText(savedInstanceState.getString("time"));

            // The tick icon is not saved, so it is added again when the restored label equals
            // either image string, compared ignoring case.
            if (imageLabel.getText().toString().equalsIgnoreCase(getString(R.string.titele_image_selected)) ||
                    imageLabel.getText().toString().equalsIgnoreCase(getString(R.string.titele_image_captured))) {

                imageLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_tick_pink,
                        0, 0, 0);
            }
        }

        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Same cast as in onCreateView; attaching to any other activity throws here first.
        parentActivity = (CreateEventActivity) context;
    }
}
