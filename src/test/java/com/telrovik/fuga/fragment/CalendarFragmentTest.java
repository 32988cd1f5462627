/*
 * Tests the calendar section of the user home, signed in as user 101 against a per-test backend.
 * Helpers open the home on the Calendar tab and lay its window out by hand, 1080 pixels wide and
 * height pixels tall. They find day cells and event rows by their text, laying out again before
 * each lookup so the views reflect the latest clicks. One test seeds an event an hour ahead and
 * checks the day mark, the day's list, month navigation, grid alignment, edit and delete. The
 * other shrinks the window to two rows of days to check scrolled-in cells and taps on a blank
 * cell.
 */
package com.telrovik.fuga.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.telrovik.fuga.R;
import com.telrovik.fuga.TestSupport;
import com.telrovik.fuga.activity.EditEventActivity;
import com.telrovik.fuga.activity.UserHomeViewPagerActivity;
import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.service.DataLinkerService;
import com.telrovik.fuga.sync.Synchronize;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {

    private Backend b;
    private Application app;
    private UserHomeViewPagerActivity home;
    private View calendar;
    /**
     * The window height used by layout(). The scrolling test changes it and sets it back to 1920.
     */
    private int height = 1920;

    @Before
    public void setUp() {
        b = Backend.start();
        app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(101);
    }

    @After
    public void tearDown() {
        b.stop();
    }

    /**
     * Measures and lays out the whole window at an exact size, so the grid and list hold laid-out
     * children with real sizes.
     */
    private void layout() {
        View decor = home.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, height);
    }

    /** Opens the Calendar tab of the user home. */
    private void open() {
        // The navigateTo extra of 2 asks the home to open on the Calendar tab.
        home = Robolectric.buildActivity(UserHomeViewPagerActivity.class,
                new Intent(app, UserHomeViewPagerActivity.class).putExtra("navigateTo", 2)).setup().get();
        layout();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // calendar stays null if no CalendarFragment is attached.
            if (fragment instanceof CalendarFragment) calendar = fragment.getView();
        }
    }

    private List<View> children(int id) {
        // Lays out again so children added or changed by the last click are present.
        layout();
        ViewGroup group = (ViewGroup) calendar.findViewById(id);
        List<View> children = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) children.add(group.getChildAt(i));
        return children;
    }

    private View day(int day) {
        for (View cell : children(R.id.gridview)) {
            // Blank cells have empty text and never match, so the result is null for a day the
            // month lacks.
            if (((TextView) cell.findViewById(R.id.date)).getText().toString().equals("" + day)) return cell;
        }
        return null;
    }

    private boolean marked(int day) {
        // A day counts as marked when its date_icon is visible.
        return day(day).findViewById(R.id.date_icon).getVisibility() == View.VISIBLE;
    }

    private View row(String title) {
        for (View row : children(R.id.events)) {
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) return row;
        }
        return null;
    }

    private String label() {
        return ((TextView) calendar.findViewById(R.id.tvCurrentDate)).getText().toString();
    }

    private static String month(Calendar month) {
        // Full month name, a dash and the four-digit year, as in the fragment's header.
        return new SimpleDateFormat("MMMMMM - yyyy", Locale.US).format(month.getTime());
    }

    @Test
    public void marksMonthListsDayEditsAndDeletes() throws Exception {
        // An hour ahead, so the event is still upcoming.
        long time = System.currentTimeMillis() + 3600000L;
        // Event times are sent to the server in UTC.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Owned by user 101, so the calendar lists it with edit and delete.
        b.state.events.add(new JSONObject().put("id", 190).put("title", "Rooftop drinks").put("time", utc.format(time))
                .put("venue", "Rua do Almada 12").put("latitude", "41.15").put("longitude", "-8.61").put("description", "")
                .put("picture", "").put("type", "0").put("group_type", "0").put("visibility", "0").put("max_people", "5")
                .put("admin", 101).put("business_id", 0).put("offer_id", 0));
        new Synchronize(app).syncEvents();
        // Waits until the synced event has a local row.
        TestSupport.await(() -> DataLinkerService.getLocalEventId(app, "190") != 0);

        open();
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(time);
        int eventDay = shown.get(Calendar.DAY_OF_MONTH);
        // When the hour ahead crosses into next month, the shown month must move forward once to
        // reach the event's day.
        if (!label().equals(month(shown))) calendar.findViewById(R.id.bDateNext).performClick();
        assertTrue(marked(eventDay));

        // Finds the first unmarked day from the 1st; tapping it shows the empty message and no
        // rows.
        int freeDay = 1;
        while (marked(freeDay)) freeDay++;
        day(freeDay).performClick();
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.noRecord).getVisibility());
        assertTrue(children(R.id.events).isEmpty());
        day(eventDay).performClick();
        assertEquals(View.GONE, calendar.findViewById(R.id.noRecord).getVisibility());
        assertNotNull(row("Rooftop drinks"));

        // next and previous: each month laid out from its own first weekday, Monday first
        Calendar next = (Calendar) shown.clone();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        calendar.findViewById(R.id.bDateNext).performClick();
        assertEquals(month(next), label());
        assertNull(row("Rooftop drinks"));
        // Calendar numbers Sunday as 1 through Saturday as 7, and (d + 5) % 7 maps Monday to 0 and
        // Sunday to 6. For example, a month starting on Wednesday (4) gives 2, so two blank cells
        // come before the 1st.
        assertEquals((next.get(Calendar.DAY_OF_WEEK) + 5) % 7, children(R.id.gridview).indexOf(day(1)));
        assertNotNull(day(next.getActualMaximum(Calendar.DAY_OF_MONTH)));
        // The grid holds every day of the month and none beyond its last day.
        assertNull(day(next.getActualMaximum(Calendar.DAY_OF_MONTH) + 1));
        calendar.findViewById(R.id.bDatePrev).performClick();
        assertEquals(month(shown), label());
        // Going back redraws the mark on the event's day.
        assertTrue(marked(eventDay));

        day(eventDay).performClick();
        View row = row("Rooftop drinks");
        String localId = "" + DataLinkerService.getLocalEventId(app, "190");
        row.findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EditEventActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the event's local row id as a string, not the server id 190.
        assertEquals(localId, edit.getStringExtra("_id"));

        row.findViewById(R.id.delete).performClick();
        // Delete is confirmed with the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> row("Rooftop drinks") == null);
        assertNull(b.event(190));
        // Neither the server nor the local events table holds the event after deletion.
        Cursor left = app.getContentResolver().query(DataProvider.CONTENT_URI_EVENTS, null, "event_id = 190", null, null);
        assertEquals(0, left.getCount());
        left.close();
        assertFalse(marked(eventDay));
    }

    @Test
    public void scrolledMonthDrawsEachDayAfreshAndABlankSelectsNothing() throws Exception {
        // this month, on a screen two rows of days tall; the only event is in a minute, today
        Calendar now = Calendar.getInstance();
        // A minute ahead keeps the event upcoming and on today's date.
        now.add(Calendar.MINUTE, 1);
        Calendar first = (Calendar) now.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject event = new JSONObject(b.event(122).toString()).put("id", 191).put("time", utc.format(now.getTime()));
        b.state.events.clear();
        // The copy of event 122 is the only event, so only today's cell should be marked.
        b.state.events.add(event);
        new Synchronize(app).syncEvents();
        TestSupport.await(() -> DataLinkerService.getLocalEventId(app, "191") != 0);
        open();
        GridView grid = (GridView) calendar.findViewById(R.id.gridview);
        // One cell's height is a row. at[1] is the grid's top in the window, so the new height
        // leaves room for exactly two rows of days.
        int row = grid.getChildAt(0).getHeight();
        int[] at = new int[2];
        grid.getLocationInWindow(at);
        height = at[1] + 2 * row;
        layout();

        // down and back up: a cell scrolled in shows its own day's weekend colour, today ring and mark
        for (int step = 0; step < 12; step++) {
            // Six steps down one row each, then six back up, so the grid ends where it started.
            grid.scrollListBy(step < 6 ? row : -row);
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView day = (TextView) grid.getChildAt(i).findViewById(R.id.date);
                String text = day.getText().toString();
                Calendar date = (Calendar) first.clone();
                // Blank cells keep the date on the 1st, but the weekend check below excludes them
                // by their empty text.
                if (!text.isEmpty()) date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text));
                int weekday = date.get(Calendar.DAY_OF_WEEK);
                // The cell text is the failure message. Only Saturday and Sunday cells carry the
                // weekend colour.
                assertEquals(text, !text.isEmpty() && (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY),
                        day.getCurrentTextColor() == Color.rgb(177, 37, 66));
                boolean today = text.equals("" + now.get(Calendar.DAY_OF_MONTH));
                // Only today's cell gets the ring drawable and the event mark.
                assertEquals(text, today, shadowOf(day.getBackground()).getCreatedFromResId() == R.drawable.custom_dark_circle);
                assertEquals(text, today, grid.getChildAt(i).findViewById(R.id.date_icon).getVisibility() == View.VISIBLE);
            }
        }

        // a tap on a blank before the 1st leaves the chosen day chosen
        height = 1920;
        while (children(R.id.gridview).indexOf(day(1)) == 0) calendar.findViewById(R.id.bDateNext).performClick();
        // Chooses the 2nd first, so the blank tap can be checked against an existing choice.
        day(2).performClick();
        View blank = children(R.id.gridview).get(0);
        blank.performClick();
        // The date views are compound buttons, so selection is read through their checked state.
        assertFalse(((CompoundButton) blank.findViewById(R.id.date)).isChecked());
        assertTrue(((CompoundButton) day(2).findViewById(R.id.date)).isChecked());
    }
}
