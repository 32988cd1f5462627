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
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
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

    private void layout() {
        View decor = home.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    private List<View> children(int id) {
        layout();
        ViewGroup group = (ViewGroup) calendar.findViewById(id);
        List<View> children = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) children.add(group.getChildAt(i));
        return children;
    }

    private View day(int day) {
        for (View cell : children(R.id.gridview)) {
            if (((TextView) cell.findViewById(R.id.date)).getText().toString().equals("" + day)) return cell;
        }
        return null;
    }

    private boolean marked(int day) {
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
        return new SimpleDateFormat("MMMMMM - yyyy", Locale.US).format(month.getTime());
    }

    @Test
    public void marksMonthListsDayEditsAndDeletes() throws Exception {
        long time = System.currentTimeMillis() + 3600000L;
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        b.state.events.add(new JSONObject().put("id", 190).put("title", "Rooftop drinks").put("time", utc.format(time))
                .put("venue", "Rua do Almada 12").put("latitude", "41.15").put("longitude", "-8.61").put("description", "")
                .put("picture", "").put("type", "0").put("group_type", "0").put("visibility", "0").put("max_people", "5")
                .put("admin", 101).put("business_id", 0).put("offer_id", 0));
        new Synchronize(app).syncEvents();
        TestSupport.await(() -> DataLinkerService.getLocalEventId(app, "190") != 0);

        // the Calendar tab of the user home
        home = Robolectric.buildActivity(UserHomeViewPagerActivity.class,
                new Intent(app, UserHomeViewPagerActivity.class).putExtra("navigateTo", 2)).setup().get();
        layout();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CalendarFragment) calendar = fragment.getView();
        }
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(time);
        int eventDay = shown.get(Calendar.DAY_OF_MONTH);
        if (!label().equals(month(shown))) calendar.findViewById(R.id.bDateNext).performClick();
        assertTrue(marked(eventDay));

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
        assertEquals((next.get(Calendar.DAY_OF_WEEK) + 5) % 7, children(R.id.gridview).indexOf(day(1)));
        assertNotNull(day(next.getActualMaximum(Calendar.DAY_OF_MONTH)));
        assertNull(day(next.getActualMaximum(Calendar.DAY_OF_MONTH) + 1));
        calendar.findViewById(R.id.bDatePrev).performClick();
        assertEquals(month(shown), label());
        assertTrue(marked(eventDay));

        day(eventDay).performClick();
        View row = row("Rooftop drinks");
        String localId = "" + DataLinkerService.getLocalEventId(app, "190");
        row.findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EditEventActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(localId, edit.getStringExtra("_id"));

        row.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> row("Rooftop drinks") == null);
        assertNull(b.event(190));
        Cursor left = app.getContentResolver().query(DataProvider.CONTENT_URI_EVENTS, null, "event_id = 190", null, null);
        assertEquals(0, left.getCount());
        left.close();
        assertFalse(marked(eventDay));
    }
}
