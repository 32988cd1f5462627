package com.telrovik.fuga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.telrovik.fuga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerifyOtpActivityShortCodeTest {

    @Test
    public void tooShortCodeIsRejectedOnScreen() {
        VerifyOtpActivity activity = Robolectric.buildActivity(VerifyOtpActivity.class).setup().get();
        EditText otp = (EditText) activity.findViewById(R.id.otp);
        otp.setText("48");

        activity.findViewById(R.id.submit).performClick();

        assertEquals("Invalid otp!", otp.getError().toString());
        assertTrue(activity.findViewById(R.id.reSend).isEnabled());
        assertFalse(activity.isFinishing());
    }
}
