/*
 * Robolectric tests of EditEventActivity, run against a Backend that is started before each test
 * and stopped after it. setUp signs in user 101 and puts offer 132 on event 121. It then fills the
 * provider through Synced.load and opens event 122 by its local id. Each test works the screen's
 * fields, place picker, image chooser and warning dialog, then presses the action button. It then
 * checks the event on the Backend, the provider row, the broadcasts and the result code, or checks
 * that nothing was sent.
 */
package com.telrovik.fuga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.telrovik.fuga.R;
import com.telrovik.fuga.TestSupport;
import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.service.DataLinkerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class EditEventActivityTest {

    private Backend b;
    private Application app;
    /**
     * Provider _id of the opened event as decimal text. It is both the activity's _id extra and
     * the selection argument of the provider query in the first test.
     */
    private String localId;
    private EditEventActivity activity;
    private TextView title;

    /** Applies offer 132 to event 121, then opens event 122 (admin 101, no business) as the calendar's edit button does. */
    @Before
    public void setUp() throws Exception {
        b = Backend.start();
        app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(101);
        // This is done before Synced.load, so the synced copy of event 121 carries the offer that
        // the openGroup test later drops.
        b.event(121).put("offer_id", 132);
        // Runs before open so that the event to open has already been synced.
        Synced.load();
        open("122");
    }

    /**
     * Builds the activity through setup with the local id as the _id extra, replacing activity and
     * title. A test may call it again to switch to another event, as the openGroup test does with
     * 121.
     */
    private void open(String serverId) {
        // Concatenating with the empty string gives the decimal text of the looked-up id.
        localId = "" + DataLinkerService.getLocalEventId(app, serverId);
        activity = Robolectric.buildActivity(EditEventActivity.class,
                new Intent(app, EditEventActivity.class).putExtra("_id", localId)).setup().get();
        title = (TextView) activity.findViewById(R.id.title);
    }

    private void pickPlace(String name, String address, double latitude, double longitude) {
        // Takes the next intent started for a result, so it must follow the click or confirmation
        // that launched the picker and nothing else started in between.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("name", name).putExtra("address", address)
                .putExtra("latitude", latitude).putExtra("longitude", longitude));
    }

    @After
    public void tearDown() {
        b.stop();
    }

    private String text(int id) {
        // The cast means the id must belong to a TextView; any other view type throws
        // ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedPlaceAndNewTitleReachServerAndProvider() throws Exception {
        // Reparsing the string form gives an independent copy, so the expected values stay as they
        // were before the edit.
        JSONObject before = new JSONObject(b.event(122).toString());
        assertEquals(before.getString("title"), title.getText().toString());
        assertEquals(before.getString("venue"), text(R.id.location));
        assertEquals(before.getString("max_people"), text(R.id.maxPeople));

        // The location field will show the picked name, while the Backend is expected to receive
        // the address.
        activity.findViewById(R.id.pickLocation).performClick();
        pickPlace("Jardim do Morro", "Av. da Republica, Gaia", 41.1375, -8.6095);
        assertEquals("Jardim do Morro", text(R.id.location));

        // an image is picked, then the chooser is opened again and cancelled
        File image = new File(app.getCacheDir(), "walk.png");
        // An 8 by 8 PNG in the cache dir is the image file the chooser returns.
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.upload).performClick();
        // Item 0 of the chooser starts the activity for a result that the next line answers with
        // the file's Uri.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        activity.findViewById(R.id.upload).performClick();
        // Cancelling the second chooser must not lose the first image, since the upload check
        // below depends on it.
        ShadowDialog.getLatestDialog().cancel();

        title.setText("Picnic at the park");
        activity.findViewById(R.id.action).performClick();
        // Waits until the activity finishes itself after the edit request. Every later check reads
        // state left by that round trip.
        TestSupport.await(activity::isFinishing);

        JSONObject after = b.event(122);
        assertEquals("Picnic at the park", after.getString("title"));
        // The server venue is the picked address, "Av. da Republica, Gaia", not the name "Jardim
        // do Morro" that the form shows.
        assertEquals("Av. da Republica, Gaia", after.getString("venue"));
        assertEquals(41.1375, after.getDouble("latitude"), 1e-6);
        assertEquals(before.getString("max_people"), after.getString("max_people"));
        assertTrue(b.state.uploads.containsKey(after.getString("picture")));
        // the shown date and time go back to the same UTC minute
        assertEquals(before.getString("time").substring(0, 16), after.getString("time").substring(0, 16));

        Cursor row = app.getContentResolver().query(DataProvider.CONTENT_URI_EVENTS, null, "_id = ?", new String[]{localId}, null);
        assertTrue(row.moveToFirst());
        assertEquals("Picnic at the park", row.getString(row.getColumnIndex("title")));
        assertEquals("Jardim do Morro", row.getString(row.getColumnIndex("event_venue")));
        row.close();
        // Synced.load cleared the earlier broadcasts, so an EVENT_SYNCED here can only come from
        // the edit.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.webeasts.fuga.EVENT_SYNCED".equals(i.getAction())));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** Event 121: at business 111, a closed group, with offer 132 applied. */
    @Test
    public void openGroupShowsSizeAndPlaceAfterWarningDropsOffer() throws Exception {
        // Event 121 is at a business, so the max-people field starts hidden and appears only after
        // openGroup is pressed.
        open("121");
        assertFalse(activity.findViewById(R.id.maxPeople).isShown());
        activity.findViewById(R.id.openGroup).performClick();
        assertTrue(activity.findViewById(R.id.maxPeople).isShown());

        // Changing the place of an event that has an offer first shows a warning. Its positive
        // button, followed by idling the main looper, lets the picker start for pickPlace to
        // answer.
        activity.findViewById(R.id.edit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickPlace("Cais da Ribeira", "Cais da Ribeira, Porto", 41.1403, -8.6128);
        activity.findViewById(R.id.action).performClick();
        TestSupport.await(activity::isFinishing);

        // Dropping the offer leaves offer_id at 0 on the Backend and clears the applied flag on
        // the local event read for user 101.
        assertEquals(0, b.event(121).getLong("offer_id"));
        assertFalse(DataLinkerService.getEventById(app, "101", localId).isOfferApplied());
    }

    @Test
    public void emptyTitleIsNotSent() {
        title.setText("");
        activity.findViewById(R.id.action).performClick();
        // The condition is true at once, so nothing is awaited; the checks see what the click left
        // behind.
        TestSupport.await(() -> true);

        // An empty title sets an error on the field, sends no /api/edit/event request and keeps
        // the activity open.
        assertNotNull(title.getError());
        assertNull(b.last("/api/edit/event"));
        assertFalse(activity.isFinishing());
    }
}
