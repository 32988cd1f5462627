/*
 * Lets the user pick several contacts and hands them back to the caller. onCreate loads the
 * contacts and shows their names in a multiple-choice list. The done action turns the checked
 * positions back into contacts by index.
 */
package com.telrovik.fuga.messaging;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telrovik.fuga.R;
import com.telrovik.fuga.activity.FugaBaseActivity;
import com.telrovik.fuga.model.Contact;
import com.telrovik.fuga.service.DataLinkerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact picker: done returns the checked contacts as "users", a list of ContentValues with name
 * and phone; back returns nothing.
 */
public class MainActivity extends FugaBaseActivity {

    /**
     * Kept so the done action can map checked list positions back to names and phones.
     */
    private List<Contact> contacts;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_picker);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        contacts = DataLinkerService.getContacts(this);
        List<String> names = new ArrayList<>();
        // Names are added in contact order, so list position i is contacts.get(i).
        for (Contact contact : contacts) names.add(contact.getName());
        list = (ListView) findViewById(R.id.contacts);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            ArrayList<ContentValues> users = new ArrayList<>();
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; i < contacts.size(); i++) {
                // Positions never checked read as false, so only checked contacts become entries;
                // with none checked, an empty list is still returned with RESULT_OK.
                if (checked.get(i)) {
                    ContentValues cv = new ContentValues();
                    cv.put("name", contacts.get(i).getName());
                    cv.put("phone", contacts.get(i).getPhone());
                    users.add(cv);
                }
            }
            // A parcelable list survives the result's trip; InviteFragment reads it back as a
            // Serializable ArrayList.
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("users", users));
            finish();
            return true;
        }
        // Any other item goes to the superclass without setting a result.
        return super.onOptionsItemSelected(item);
    }
}
