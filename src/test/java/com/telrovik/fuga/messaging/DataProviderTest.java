/*
 * Checks the row URIs the content provider gives for events and offers. An event row is inserted,
 * read, updated and deleted through the URI that insert returns. An offer row's URI ends in the
 * server offer_id rather than the local _id, and reads and updates go through that id.
 */
package com.telrovik.fuga.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Returns the title column of the first row the URI selects, or null when it selects none, and
     * closes the cursor either way.
     */
    private String title(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        String title = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("title")) : null;
        cursor.close();
        return title;
    }

    @Test
    public void eventRowsAreCreatedReadUpdatedAndDeleted() {
        ContentValues values = new ContentValues();
        values.put("event_id", 140);
        values.put("title", "Quiz night");
        values.put("time", "2030-01-10 19:00:00");
        Uri row = resolver.insert(DataProvider.CONTENT_URI_EVENTS, values);
        assertEquals("Quiz night", title(row));

        values.put("title", "Quiz night II");
        assertEquals(1, resolver.update(row, values, null, null));
        assertEquals("Quiz night II", title(row));

        assertEquals(1, resolver.delete(row, null, null));
        // The whole table is read, so a count of zero also means no other event row exists in this
        // test's database.
        Cursor cursor = resolver.query(DataProvider.CONTENT_URI_EVENTS, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void singleOfferIsAddressedByServerOfferId() {
        ContentValues values = new ContentValues();
        values.put("offer_id", 205);
        values.put("title", "Two for one");
        Uri row = resolver.insert(DataProvider.CONTENT_URI_OFFERS, values);
        // For offers, insert builds the returned URI from offer_id 205, not from the new row's
        // _id.
        Uri byOfferId = Uri.withAppendedPath(DataProvider.CONTENT_URI_OFFERS, "205");
        assertEquals(byOfferId, row);
        assertEquals("Two for one", title(byOfferId));
        Cursor local = resolver.query(row, new String[]{"_id"}, null, null, null);
        assertTrue(local.moveToFirst());
        String localId = local.getString(0);
        local.close();
        // The two ids must differ for the query by _id below to prove anything. Its empty result
        // shows that the path segment is matched against offer_id.
        assertFalse("205".equals(localId));
        Cursor byLocalId = resolver.query(Uri.withAppendedPath(DataProvider.CONTENT_URI_OFFERS, localId), null, null, null, null);
        assertEquals(0, byLocalId.getCount());
        byLocalId.close();

        values.put("title", "Three for two");
        assertEquals(1, resolver.update(byOfferId, values, null, null));
        assertEquals("Three for two", title(byOfferId));
        assertTrue(resolver.delete(DataProvider.CONTENT_URI_OFFERS, "offer_id = ?", new String[]{"205"}) == 1);
    }
}
