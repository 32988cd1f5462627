/*
 * Drives the app headlessly under Robolectric. After the Backend starts and an optional user from
 * the user system property is signed in, the activity for the launcher intent is built. Then up to
 * ten rounds each settle the main looper until the Backend stops receiving requests, and start the
 * next service and activity the app queued. The last activity that is not finishing is laid out at
 * the configured screen size, and its visible texts, those of a showing dialog and the latest
 * toast are printed. Its decor is drawn to a PNG under target, and services are kept by class
 * name, so a repeated start reuses one instance.
 */
package com.telrovik.fuga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

/**
 * Starts the app the way its host does (not one of the tests): `mvn test -Dtest=StartApp`, as a
 * fresh install, or `-Duser=<id>` as that seeded user of stubs/backend/seed.json, signed in. The
 * stand-in backend answers; the launcher activity of the manifest starts, and the activities and
 * services it starts run in turn until the network settles. Prints the texts of the visible
 * screen and saves a screenshot to target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private final Map<String, Service> services = new HashMap<>();
    /**
     * Every activity that was built, in start order; the last one not finishing is treated as the
     * visible screen.
     */
    private final List<Activity> activities = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start();
        String user = System.getProperty("user", "");
        // An empty property means a fresh install with no sign-in prefs stored; a non-numeric
        // value makes parseInt throw.
        if (!user.isEmpty()) TestSupport.signIn(Integer.parseInt(user));
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        startActivity(launcher);
        // Each round takes at most one queued service and one queued activity. The loop ends early
        // once both queues are empty, and it ends after ten rounds even if starts keep coming.
        for (int round = 0; round < 10; round++) {
            settle(backend);
            Intent service = shadowOf(app).getNextStartedService();
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (service == null && activity == null) break;
            if (service != null) startService(service);
            if (activity != null) startActivity(activity);
        }

        Activity visible = null;
        for (Activity activity : activities) {
            if (!activity.isFinishing()) visible = activity;
        }
        System.out.println("=== " + (visible == null ? "no activity open" : visible.getClass().getName())
                + (user.isEmpty() ? " (fresh install)" : " (user " + user + ")"));
        if (visible == null) return;
        View decor = visible.getWindow().getDecorView();
        DisplayMetrics metrics = visible.getResources().getDisplayMetrics();
        // Measures and lays out the decor at exactly the screen's pixel size, which is 720 by 1280
        // px for w360dp-h640dp at xhdpi (2x). getGlobalVisibleRect in printTexts and the drawing
        // below then see real bounds.
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        printTexts(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("--- toast: " + ShadowToast.getTextOfLatestToast());

        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file is named per run, for example target/start-fresh.png, or
        // target/start-user101.png for -Duser=101.
        File file = new File("target", "start-" + (user.isEmpty() ? "fresh" : "user" + user) + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + file.getAbsolutePath());
        backend.stop();
    }

    private void startActivity(Intent intent) throws Exception {
        // The package manager maps the intent to a manifest activity; an intent that does not
        // resolve is reported and skipped instead of failing the run.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            System.out.println("(no activity for " + intent + ")");
            return;
        }
        Class<?> type = Class.forName(info.activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, and the activity
        // receives the intent the app sent.
        activities.add((Activity) Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get());
    }

    private void startService(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info == null) {
            System.out.println("(no service for " + intent + ")");
            return;
        }
        Service service = services.get(info.serviceInfo.name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create().get();
            services.put(info.serviceInfo.name, service);
        }
        // startId 1 is passed on every start, including for a reused service.
        service.onStartCommand(intent, 0, 1);
    }

    /** Idles the main looper until no request has reached the stand-in for a second (at most 20 s). */
    private static void settle(Backend backend) throws InterruptedException {
        // Quiet is judged by the request count, not by time alone. seen starts at -1, so the first
        // pass always records the current count and opens the one-second window.
        long end = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        int seen = -1;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (backend.requests.size() != seen) {
                seen = backend.requests.size();
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1000) {
                return;
            }
            // The sleep lets the Backend and background threads progress between idles; at 50 ms a
            // step, quiet needs about twenty passes with no new request.
            Thread.sleep(50);
        }
    }

    /**
     * Walks the tree depth first in child index order; a skipped view takes its whole subtree with
     * it.
     */
    private static void printTexts(View view) {
        // views off the screen (another page of a pager, scrolled away) are left out
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText prints its hint instead, in brackets to tell it apart from typed
            // text.
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            if (text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
