/*
 * Checks the contact picker. Local profiles are inserted, the unnamed number is left out of the
 * list, two rows are checked, and Done returns exactly those two in a users extra.
 */
package com.telrovik.fuga.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.ListView;

import com.telrovik.fuga.R;
import com.telrovik.fuga.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void doneReturnsExactlyTheCheckedContacts() {
        // The fourth entry's name is its own number, which is what makes it the unnamed one.
        String[][] contacts = {{"Ana Reis", "5550201"}, {"Bruno Sa", "5550202"}, {"Carla Dias", "5550203"}, {"5550204", "5550204"}};
        for (String[] contact : contacts) {
            ContentValues cv = new ContentValues();
            cv.put("name", contact[0]);
            cv.put("phone", contact[1]);
            cv.put("is_local", 1);
            RuntimeEnvironment.getApplication().getContentResolver().insert(DataProvider.CONTENT_URI_PROFILE, cv);
        }
        MainActivity picker = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.await(() -> true);
        ListView list = (ListView) picker.findViewById(R.id.contacts);
        // the unnamed number is not listed
        assertEquals(3, list.getCount());
        // Positions 0 and 2 are the first and third listed rows; the result below shows they hold
        // the first and third inserted names.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        shadowOf(picker).clickMenuItem(R.id.action_done);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result is a serializable ArrayList of ContentValues in list order, each with the
        // name and phone of a checked row.
        ArrayList<ContentValues> users = (ArrayList<ContentValues>) shadowOf(picker).getResultIntent().getSerializableExtra("users");
        assertEquals(2, users.size());
        assertEquals("Ana Reis", users.get(0).getAsString("name"));
        assertEquals("5550201", users.get(0).getAsString("phone"));
        assertEquals("Carla Dias", users.get(1).getAsString("name"));
    }
}
