/*
 * Checks the Utils helpers for dates, signed time differences, national phone numbers and
 * empty-field validation. Each test runs with the default zone set to UTC+5:30, so every
 * conversion between stored UTC strings and local screen text shows a visible shift.
 */
package com.telrovik.fuga.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private TimeZone zone;

    @Before
    public void setUp() {
        // The zone before the test, restored afterwards so later tests keep theirs.
        zone = TimeZone.getDefault();
        // UTC+5:30, so a stored evening falls on the next day on screen
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void storedUtcTimesShowInLocalTimeAndReadBack() {
        String stored = "2026-03-01 20:00:00";
        // 20:00 UTC plus 5:30 is 01:30 local on 2 March, so both the date and the time roll over.
        assertEquals("02 Mar 2026", Utils.absoluteDate(stored));
        assertEquals("01:30 AM", Utils.absoluteTime(stored));
        assertEquals("02 Mar 2026", Utils.formatConversionSQLite(stored));

        // EditEventActivity: loaded into the form, read back on update
        assertEquals(stored, Utils.dateSQLite(Utils.absoluteDate(stored) + " " + Utils.absoluteTime(stored)));

        // the pickers' values, as InfoFragment and EditEventActivity put them together
        String date = Utils.formatDate(Utils.pad(5) + "-" + Utils.pad(3) + "-2026");
        String time = Utils.formatTime(Utils.pad(18) + ":" + Utils.pad(45));
        assertEquals("05 Mar 2026", date);
        assertEquals("06:45 PM", time);
        // Local 18:45 on 5 March minus 5:30 is 13:15 UTC, written in the stored format.
        assertEquals("2026-03-05 13:15:00", Utils.dateSQLite(date + " " + time));
        // With an empty time part the text does not parse, and the helper answers an empty string
        // instead of throwing.
        assertEquals("", Utils.dateSQLite("05 Mar 2026 "));
    }

    @Test
    public void timeDifferencesAreSigned() {
        long hour = 3600000;
        long now = System.currentTimeMillis();
        // An hour ago gives about +3,600,000 and an hour ahead about -3,600,000, so the result is
        // now minus the given time. The 2,000 ms slack covers the clock moving and the stored
        // format dropping milliseconds.
        long passed = Utils.calculateTimeDifferenceFromNow(Utils.formatDateMilliSecondToUTC(now - hour));
        long coming = Utils.calculateTimeDifferenceFromNow(Utils.formatDateMilliSecondToUTC(now + hour));
        assertTrue(Math.abs(passed - hour) < 2000);
        assertTrue(Math.abs(coming + hour) < 2000);

        // The second argument minus the first: 21:30 - 20:00 is 90 minutes, or 5,400,000 ms;
        // swapping the arguments gives the negative.
        assertEquals(90 * 60000, Utils.calculateTimeDifferenceInMilli("2026-03-01 20:00:00", "2026-03-01 21:30:00"));
        assertEquals(-90 * 60000, Utils.calculateTimeDifferenceInMilli("2026-03-01 21:30:00", "2026-03-01 20:00:00"));
    }

    @Test
    public void phoneNumbersBecomeNationalOrEmpty() {
        assertEquals("2025550143", Utils.formatToNational("+1 (202) 555-0143"));
        assertEquals("2025550143", Utils.formatToNational("202-555-0143"));
        // Too few digits for a national number, so the result is empty.
        assertEquals("", Utils.formatToNational("12"));
    }

    @Test
    public void validateMarksEmptyFields() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        assertFalse(Utils.validate(field));
        assertNotNull(field.getError());

        field.setText("Dinner");
        assertTrue(Utils.validate(field));
        assertNull(field.getError());
    }
}
