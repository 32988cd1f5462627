/*
 * Builds an UltimateListView inside a started activity from an attribute set that names a header
 * and a footer layout. It checks that each layout is inflated, found by a view id it holds, and
 * counted once as the list's only header and footer.
 */
package com.telrovik.fuga.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.util.AttributeSet;

import com.telrovik.fuga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UltimateListViewTest {

    @Test
    public void headerAndFooterAreInflatedFromAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ulvHeaderLayout, "@layout/token_view")
                .addAttribute(R.attr.ulvFooterLayout, "@layout/message_sent")
                .build();

        // Header and footer come from the attributes alone; the test makes no add call before
        // checking them.
        UltimateListView list = new UltimateListView(activity, attributes);

        assertNotNull(list.getHeaderView().findViewById(R.id.initials));
        assertNotNull(list.getFooterView().findViewById(R.id.message_body));
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(1, list.getFooterViewsCount());
    }
}
