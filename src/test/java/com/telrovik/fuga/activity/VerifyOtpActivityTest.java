/*
 * Runs VerifyOtpActivity under Robolectric against a backend that is started before and stopped
 * after each test, acting as user 101. Each test types a code or taps resend, then checks the
 * field error, the resend button, the toast, and whether the activity finishes with RESULT_OK.
 */
package com.telrovik.fuga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.telrovik.fuga.R;
import com.telrovik.fuga.TestSupport;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class VerifyOtpActivityTest {

    private Backend backend;
    private VerifyOtpActivity activity;
    private EditText otp;

    @Before
    public void setUp() {
        backend = Backend.start();
        // The user id is stored before buildActivity so it is already in place when setup()
        // creates the activity.
        new AppPreferences(RuntimeEnvironment.getApplication()).put("user_id", 101);
        activity = Robolectric.buildActivity(VerifyOtpActivity.class).setup().get();
        otp = (EditText) activity.findViewById(R.id.otp);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void tooShortCodeIsRejectedOnScreen() {
        // Two digits is too short. The error is asserted without waiting, so this check happens on
        // the click itself.
        otp.setText("48");
        activity.findViewById(R.id.submit).performClick();

        assertEquals("Invalid otp!", otp.getError().toString());
        assertTrue(activity.findViewById(R.id.reSend).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void wrongCodeIsRefusedByServer() throws Exception {
        String pending = backend.user(101).getString("otp");
        StringBuilder wrong = new StringBuilder();
        // Adds one to each digit modulo 10, so the code keeps its length but differs at every
        // position. For example, "4809" becomes "5910".
        for (char c : pending.toCharArray()) wrong.append((c - '0' + 1) % 10);
        otp.setText(wrong);
        activity.findViewById(R.id.submit).performClick();

        // The server's refusal arrives asynchronously, so the test polls until the field shows an
        // error.
        TestSupport.await(() -> otp.getError() != null);
        assertEquals("Otp not valid!", otp.getError().toString());
        assertFalse(activity.isFinishing());

        // a new code can be asked for once the resend delay has passed
        assertFalse(activity.findViewById(R.id.reSend).isEnabled());
        // Advances the main looper's clock by 30 seconds, so the delayed re-enable runs without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(activity.findViewById(R.id.reSend).isEnabled());
    }

    @Test
    public void resentCodeVerifies() throws Exception {
        activity.findViewById(R.id.reSend).performClick();
        TestSupport.await(() -> ShadowToast.getLatestToast() != null);
        // The toast must show the "result" field of the body the backend recorded for the last
        // resend request, which is element 2 of that record parsed as JSON.
        assertEquals(new JSONObject(backend.last("/api/resend-otp")[2]).getString("result"),
                ShadowToast.getTextOfLatestToast());

        // the code the server sent by SMS
        otp.setText(backend.user(101).getString("otp"));
        activity.findViewById(R.id.submit).performClick();

        // A correct code ends the screen, so the test waits for finishing and then checks the
        // result code.
        TestSupport.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
