/*
 * Builds the invite step of event creation. It shows the event being created from the hosting
 * activity's ContentValues, lets the user pick participants, and shows each participant as a
 * removable token in a grid. Saving posts the event as multipart form data. When the server
 * returns an id, createLocalRecord stores the event and the creator as a confirmed attendee, then
 * inviteAttendees posts the phone numbers of all tokens and stores a local attendee row for each
 * returned invitee. Invites and the member count are both built from the participants grid, not
 * from the users list.
 */
package com.telrovik.fuga.fragment;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.telrovik.fuga.R;
import com.telrovik.fuga.activity.CreateEventActivity;
import com.telrovik.fuga.activity.FugaBaseActivity;
import com.telrovik.fuga.messaging.Common;
import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.messaging.MainActivity;
import com.telrovik.fuga.model.Business;
import com.telrovik.fuga.service.DataLinkerService;
import com.telrovik.fuga.utils.FugaDialog;
import com.telrovik.fuga.utils.MultipartRequest;
import com.telrovik.fuga.utils.Utils;
import com.telrovik.fuga.view.CropCircleTransformation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is used to invite users/attendees
 */
public class InviteFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "InviteFragment";
    /**
     * Holds one token view per participant; each token's tag is the picked ContentValues, and
     * inviteAttendees sends its "phone" value.
     */
    GridLayout participants;
    /**
     * Latest list of picked contacts, exactly as delivered in the "users" extra.
     */
    private ArrayList<ContentValues> users = new ArrayList<>();
    private TextView members;
    private CreateEventActivity createEventActivity;
    /**
     * Same object as the activity's contentValues field, so puts and removes made here also change
     * the activity's data.
     */
    private ContentValues contentValues;
    /**
     * Row id of the inserted local event, set in createLocalRecord before inviteAttendees runs.
     */
    private long localEventId;
    private ImageButton add;
    /**
     * Random image name made once per view creation; it is sent as "imageName" and later stored as
     * the local event's picture.
     */
    private String pictureName;

    public static InviteFragment newInstance() {
        InviteFragment fragment = new InviteFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_event_invite, container, false);
        // onAttach has already cast the host to CreateEventActivity, so this cast holds as well.
        contentValues = ((CreateEventActivity) getActivity()).contentValues;
        participants = (GridLayout) rootView.findViewById(R.id.participants);
        members = (TextView) rootView.findViewById(R.id.members);
        add = (ImageButton) rootView.findViewById(R.id.add);
        TextView title = (TextView) rootView.findViewById(R.id.title);
        TextView date = (TextView) rootView.findViewById(R.id.date);
        TextView venue = (TextView) rootView.findViewById(R.id.venue);
        ImageView icon = (ImageView) rootView.findViewById(R.id.icon);
        Button button = (Button) rootView.findViewById(R.id.action);
        // Saving needs a network; without one, only the no-connection dialog appears.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNetworkAvailable(getActivity()))
                    createRecordOnServer();
                else FugaDialog.showNoInternetConnectionDialog(getActivity());
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // Request code 123 is matched in onActivityResult; the picked contacts are read
                // from the result's "users" extra.
                startActivityForResult(intent, 123);
            }
        });

        title.setText(contentValues.getAsString("title"));
        // Both the date part and the time part are formatted from the same "time" value.
        date.setText(getActivity().getString(R.string.title_event_date, Utils.absoluteDate(contentValues.getAsString("time")), Utils.absoluteTime(contentValues.getAsString("time"))));
        venue.setText(contentValues.getAsString("address"));
        // createEventActivity is set in onAttach, which runs before this method, so the creator
        // lookup can use it; a failed load shows the placeholder instead.
        Glide.with(getActivity()).load(Uri.parse("https://eventapp.example/uploads/" + DataLinkerService.getUserByUserId(getActivity(), createEventActivity.getUserIdString()).getPictureUrl())).error(R.drawable.person_placeholder).override((int) getResources().getDimension(R.dimen.event_item_icon_size), (int) getResources().getDimension(R.dimen.event_item_icon_size)).centerCrop().bitmapTransform(new CropCircleTransformation(getActivity())).into(icon);
        // users is still empty at this point, so the count shows zero until participants are
        // added.
        members.setText(String.format(getString(R.string.title_number_of_members), "" + users.size()));
        // Contacts passed to the activity when it was launched become the first tokens.
        if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra("users")) {
            addParticipants(getActivity().getIntent());
        }
        pictureName = Utils.getRandomImageName();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other requests and cancelled picks are ignored; with no network the picks
        // are dropped and the dialog is shown.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            if (Utils.isNetworkAvailable(getActivity())) {
                addParticipants(data);
            } else FugaDialog.showNoInternetConnectionDialog(getActivity());

        }
    }

    /**
     * Adds one token per picked contact until the grid reaches the event's group size; a null or
     * empty "size" means there is no limit.
     */
    private void addParticipants(Intent data) {
        // Replaces the list with the latest pick, but the tokens already in participants stay, so the
        // size check and the invite list count old and new participants together.
        users = (ArrayList<ContentValues>) data.getSerializableExtra("users");
        StringBuffer fancyList = new StringBuffer();

        for (ContentValues cv : users) {
            // Example: with size 5, 3 tokens already present and 4 contacts picked, two tokens are
            // added (count 4, then 5); the third pick finds 5 >= 5, shows the toast and stops, so
            // the fourth pick is skipped too.
            if (contentValues.getAsString("size") != null && !contentValues.getAsString("size").equalsIgnoreCase("") && participants.getChildCount() >= contentValues.getAsInteger("size")) {
                Toast.makeText(getActivity(), "You cannot add participent more than group size " + contentValues.getAsInteger("size"), Toast.LENGTH_LONG).show();
                break;
            }


            fancyList.append(cv.getAsString("name")).append(",");

            // mutate gives this token its own drawable state, so setting its stroke does not
            // recolor other tokens that use the same resource.
            GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.dark_circle_default).mutate();
            // Each channel is drawn from 0 to 254; the same color outlines the circle and colors
            // the initials.
            int color = Color.rgb(new Random().nextInt(255), new Random().nextInt(255), new Random().nextInt(255));

            drawable.setStroke(2, color); // set stroke width and stroke color


            View view = getActivity().getLayoutInflater().inflate(R.layout.token_view, participants, false);
            TextView initials = (TextView) view.findViewById(R.id.initials);
            initials.setText(Utils.getInitlas(cv.getAsString("name")));
            initials.setTextColor(color);

            // setBackground exists from API 16; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                initials.setBackground(drawable);
            } else {
                initials.setBackgroundDrawable(drawable);
            }


            TextView textView = (TextView) view.findViewById(R.id.name);
            textView.setText(cv.getAsString("name"));
            // The remove button reports to this fragment's onClick, which finds the token by
            // walking up the button's parents.
            view.findViewById(R.id.remove).setOnClickListener(this);
            // The tag ties the token to its contact, both for removal and for the phone list in
            // inviteAttendees.
            view.setTag(cv);
            participants.addView(view);


        }
        // Counts tokens, so earlier and newly added participants are both included.
        members.setText(String.format(getString(R.string.title_number_of_members), "" + participants.getChildCount()));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save menu item posts without the network check that the button makes.
        if (item.getItemId() == R.id.action_save) {
            createRecordOnServer();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the event fields together with the picture file, if there is one. The progress dialog
     * is dismissed in both callbacks. A result carrying an id continues to createLocalRecord; a
     * request error shows the error dialog.
     */
    private void createRecordOnServer() {

        FugaDialog.show(getActivity());
        Map<String, String> params = new HashMap<>();
        params.put("title", contentValues.getAsString("title"));
        params.put("type", contentValues.getAsString("type"));
        params.put("time", contentValues.getAsString("time"));
        params.put("description", contentValues.getAsString("description"));
        params.put("group_type", contentValues.getAsString("group_type"));
        params.put("visibility", contentValues.getAsString("visibility"));
        params.put("max_people", contentValues.getAsString("size"));
        // -1 is sent when no user id is stored in preferences.
        params.put("user_id", "" + ((FugaBaseActivity) getActivity()).appPreferences.getInt("user_id", -1));

        String business_id = contentValues.getAsString("business_id");
        // Resolves the stored value to a server business id; for example, null becomes "0", and
        // with no matching row the result is 0.
        int business_id_int = getBusinessId(business_id);
        business_id = String.valueOf(business_id_int);

        Business business = DataLinkerService.getBusinessByBusinessId(getContext(), business_id);

        // A known business supplies the address and coordinates; otherwise the event's own venue
        // fields are sent, with missing coordinates sent as "0".
        if (business != null) {
            params.put("venue", business.getAddress());
            params.put("latitude", String.valueOf(business.getLocation().latitude));
            params.put("longitude", String.valueOf(business.getLocation().longitude));
        } else {
            params.put("venue", contentValues.getAsString("event_venue"));
            String latitude = contentValues.getAsString("event_latitude");
            String longitude = contentValues.getAsString("event_longitude");
            if (latitude == null) latitude = "0";
            if (longitude == null) longitude = "0";
            params.put("latitude", latitude);
            params.put("longitude", longitude);
        }

        params.put("business_id", business_id);

        params.put("offer_id", String.valueOf(createEventActivity.getOfferId()));
        params.put("imageName", pictureName);


        Map<String, File> files = new HashMap<>();
        // A "picture" path is attached as a file only when the key exists and its value is not
        // null.
        if (contentValues.containsKey("picture") && contentValues.getAsString("picture") != null) {
            files.put("picture", new File(contentValues.getAsString("picture")));
        }

        MultipartRequest multipartRequest = new MultipartRequest("https://eventapp.example/api/newevent", new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FugaDialog.dismiss();
                FugaDialog.showErrorDialog(getActivity());
                Log.d(TAG, "Create Event:" + error.toString());
            }
        }, new Response.Listener<String>() {

            @Override
            public void onResponse(String jsonResponse) {
                JSONObject response = null;
                try {
                    Log.d(TAG, jsonResponse);
                    response = new JSONObject(jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                FugaDialog.dismiss();
                // Only the presence of "statusmessage" is checked, not its value; a body that
                // fails to parse leaves response null, so the dialog simply closes.
                if (response != null && response.has("statusmessage")) {
                    try {
                        JSONObject result = response.getJSONObject("result");
                        // The result must also carry a "picture" string; if getString throws, the
                        // catch below skips the local record.
                        if (result.has("id")) {
                            int event_id = result.getInt("id");
                            result.getString("picture");
                            Toast.makeText(getActivity(), "Event Created!, Adding attendees!", Toast.LENGTH_LONG).show();
                            createLocalRecord(event_id);
                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                }
            }
        }, files, params);
        // Times out after 12.5 s, with one retry that gets twice that time.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(12500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Common.getRequestQueue(getActivity());
        queue.add(multipartRequest);


    }

    /**
     * Looks up the business row whose URI ends in the given value and returns its business_id
     * column. When no row matches, or that column is 0, the value itself is parsed instead. A null
     * value is treated as "0", which gives 0 when no row matches; a non-numeric value with no row
     * makes parseInt throw NumberFormatException.
     */
    private int getBusinessId(String business_id) {
        if (business_id == null) business_id = "0";
        int id_int = 0;
        Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI_BUSINESS, business_id);
        Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{"_id", "business_id"}, null, null, "name DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id_int = cursor.getInt(cursor.getColumnIndex("business_id"));
            }
            cursor.close();
        }
        if (id_int == 0) {
            id_int = Integer.parseInt(business_id);
        }
        return id_int;
    }

    /**
     * Sends the server event id with the phone of every token, in grid order. For each returned
     * invitee other than the current user, a local profile is found by phone or inserted with the
     * number as its name, and an attendee row links that profile to localEventId. Afterwards the
     * dialog closes, a broadcast is sent and the activity finishes. On error, only a toast appears
     * and the activity stays open.
     */
    private void inviteAttendees(int event_id, final long localEventId) {

        FugaDialog.show(getActivity());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_id", event_id);
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < participants.getChildCount(); i++) {
                View v = participants.getChildAt(i);
                ContentValues obj = (ContentValues) v.getTag();
                jsonArray.put(obj.getAsString("phone"));
            }
            jsonObject.put("numbers", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("numbers", jsonObject.toString());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://eventapp.example/api/invite", jsonObject, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d("jsonObject", jsonObject.toString());
                try {
                    JSONArray invitees = jsonObject.getJSONArray("result");
                    for (int i = 0; i < invitees.length(); i++) {
                        JSONObject invitee = invitees.getJSONObject(i);

                        // Compares as strings against the stored user id, which defaults to 0 when
                        // none is stored.
                        if (!invitee.getString("user_id").equalsIgnoreCase(String.valueOf(((FugaBaseActivity) getActivity()).appPreferences.getInt("user_id", 0)))) {
                            invitee.getInt("inApp");
                            ContentValues value = new ContentValues();
                            long userId = getLocalUserId(invitee.getString("number"));
                            // getLocalUserId returns 0 when there is no match, so only positive
                            // ids count as existing profiles.
                            if (userId > 0) {
                                userId = getLocalUserId(invitee.getString("number"));
                            } else {
                                ContentValues contentValues = new ContentValues(2);
                                contentValues.put("user_id", invitee.getString("user_id"));
                                contentValues.put("phone", invitee.getString("number"));
                                contentValues.put("name", invitee.getString("number"));

                                Uri userUri = getActivity().getContentResolver().insert(DataProvider.CONTENT_URI_PROFILE, contentValues);
                                // parseId reads the trailing number of the URI that insert
                                // returns.
                                userId = ContentUris.parseId(userUri);
                            }
                            value.put("user_id", userId);
                            value.put("event_id", localEventId);
                            getActivity().getContentResolver().insert(DataProvider.CONTENT_URI_ATTENDEES, value);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                FugaDialog.dismiss();
                Toast.makeText(getActivity(), "Event Created !", Toast.LENGTH_LONG).show();
                brodCastChanges();
                // The creation flow ends only after every attendee row has been inserted.
                getActivity().finish();
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                FugaDialog.dismiss();
                Log.d(TAG, "Add Attendees:" + error.toString());
                Toast.makeText(getActivity(), "Event Created There is error in adding attendees", Toast.LENGTH_LONG).show();
            }
        });
        RequestQueue queue = Common.getRequestQueue(getActivity());
        queue.add(jsonObjectRequest);

    }

    /**
     * Returns the _id of the first profile with this phone, ordered by name descending, or 0 when
     * none matches.
     */
    private long getLocalUserId(String phone) {
        long localUserId = 0;
        Cursor cursor = getActivity().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE,
                new String[]{"_id"}, "phone = ? ",
                new String[]{phone}, "name DESC");
        if (cursor != null && cursor.moveToFirst()) {
            localUserId = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return localUserId;
    }

    /**
     * Order matters: the event row must exist before its id can be used for the creator's attendee
     * row and for inviteAttendees.
     */
    private void createLocalRecord(int event_id) {
        // admin holds the creator's local profile _id, not the server user id.
        contentValues.put("admin", getLocalUserId());
        // The address and the local picture path are not stored; the picture column instead gets
        // the image name that was sent to the server.
        contentValues.remove("address");
        contentValues.remove("picture");
        contentValues.put("picture", pictureName);
        contentValues.put("event_id", event_id);

        Uri eventUri = getActivity().getContentResolver().insert(DataProvider.CONTENT_URI_EVENTS, contentValues);
        localEventId = ContentUris.parseId(eventUri);
        ContentValues cv = new ContentValues();
        cv.put("event_id", localEventId);
        cv.put("user_id", getLocalUserId());
        // The creator is stored as a confirmed attendee of the new event.
        cv.put("confirmed", 1);
        getActivity().getContentResolver().insert(DataProvider.CONTENT_URI_ATTENDEES, cv);
        inviteAttendees(event_id, localEventId);

    }

    /**
     * Same lookup as the phone overload, but keyed by the user id in preferences; returns 0 when
     * no profile matches.
     */
    private int getLocalUserId() {
        int localUserId = 0;
        Cursor cursor = getActivity().getContentResolver().query(DataProvider.CONTENT_URI_PROFILE,
                new String[]{"_id"}, "user_id = ? ",
                new String[]{String.valueOf(((FugaBaseActivity) getActivity()).appPreferences.getInt("user_id", 0))}, "name DESC");
        if (cursor != null && cursor.moveToFirst()) {
            localUserId = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return localUserId;
    }

    @Override
    public void onClick(View v) {
        // The button sits two levels below the token root held in participants, which carries the
        // tag.
        View parent = (View) v.getParent();
        View token = (View) parent.getParent();
        participants.removeView(token);
        // Removes the token's ContentValues from users when that same object is in the list.
        users.remove(token.getTag());
        members.setText(String.format(getString(R.string.title_number_of_members), "" + participants.getChildCount()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a CreateEventActivity.
        createEventActivity = (CreateEventActivity) context;
    }

    private void brodCastChanges() {
        // Announces the new event with an implicit broadcast, so receivers registered for this
        // action can refresh.
        Intent intent = new Intent("com.webeasts.fuga.EVENT_SYNCED");
        this.getActivity().sendBroadcast(intent);
    }

}
