package com.telrovik.fuga.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telrovik.fuga.R;
import com.telrovik.fuga.messaging.client.PushType;
import com.telrovik.fuga.service.FugaSyncService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** For the home tests: runs the sync service starts as the device would, and reads list rows. */
public final class HomeSupport {

    private HomeSupport() {
    }

    /** Runs each FugaSyncService start the app has made so far and adds its action to actions. */
    public static boolean runSyncs(List<String> actions) {
        Intent intent;
        // Each start is taken off the queue once, so none runs twice; starts made while the loop
        // runs are run in the same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
            // Only create and one start command with start id 1; the service is never destroyed
            // here.
            Robolectric.buildService(FugaSyncService.class, intent).create().startCommand(0, 1);
        }
        // Always true, so it can lead an && in a TestSupport.await condition and run on every
        // check.
        return true;
    }

    /** The list of the activity's fragment of this type, once the activity is laid out. */
    public static RecyclerView list(FragmentActivity activity, Class<? extends Fragment> type) {
        // Lays the window out at 1080×1920 so the fragments' lists have a size; a RecyclerView
        // with no size lays out no rows.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return (RecyclerView) fragment.getView().findViewById(R.id.list);
        }
        return null;
    }

    /** Lays the list out and returns its rows. */
    public static List<View> rows(RecyclerView list) {
        // 20000 pixels tall so every row of these short lists is laid out; a RecyclerView only
        // makes children for rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** Sends the app (GcmBroadcastReceiver) a push of this type; returns the intent of its notification. */
    public static Intent push(PushType type) throws JSONException {
        Application app = RuntimeEnvironment.getApplication();
        // The message extra is JSON with the push type as its ordinal, so the order of PushType's
        // constants matters.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.notification.title", type.name())
                .putExtra("gcm.notification.body", type.name())
                .putExtra("gcm.notification.message", new JSONObject().put("from", "2025550102").put("to", "2025550101")
                        .put("message", type.name()).put("type", type.ordinal()).toString()), null);
        // Lets the receiver run and post its notification before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification; cancelAll below clears them, so the next push's
        // notification is at index 0 again.
        Intent intent = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        manager.cancelAll();
        return intent;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row with this title, or null. */
    public static View row(RecyclerView list, String title) {
        for (View row : rows(list)) {
            // First match by title: with duplicate titles the top row is returned.
            if (text(row, R.id.title).equals(title)) return row;
        }
        return null;
    }

    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list)) titles.add(text(row, R.id.title));
        return titles;
    }
}
