package com.telrovik.fuga.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.telrovik.fuga.R;
import com.telrovik.fuga.fragment.ChangeVenueFragment;
import com.telrovik.fuga.fragment.UserEventOfferFragment;
import com.telrovik.fuga.model.Event;
import com.telrovik.fuga.service.DataLinkerService;

/**
 * Lets an event's admin apply another offer to the event whose server id is the "event_id" extra:
 * the open offers in one tab, the offers made for this event in the other.
 */
public class ChangeVenueActivity extends FugaBaseActivity {

    private Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_venue);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        event = DataLinkerService.getEventByEventId(this, getUserIdString(), getIntent().getStringExtra("event_id"));

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? ChangeVenueFragment.newInstance(position + 1)
                        : UserEventOfferFragment.newInstance(position + 1);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.event_tab_open_offers : R.string.event_tab_event_offers);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    public Event getEvent() {
        return event;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
