package com.telrovik.fuga.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.telrovik.fuga.R;
import com.telrovik.fuga.activity.FugaBaseActivity;
import com.telrovik.fuga.activity.UserHomeViewPagerActivity;
import com.telrovik.fuga.fragment.CalendarFragment;
import com.telrovik.fuga.service.DataLinkerService;

/**
 * Home of a business: sections 1 events around, 2 upcoming at my venue, 3 my offers and 4
 * calendar, shown once the business's own row is stored; navigateTo 1 shows events, 0 offers.
 */
public class BusinessHomeActivity extends FugaBaseActivity {
    private static final int[] TITLES = {R.string.home_title_events_around, R.string.home_title_upcoming_events,
            R.string.home_title_my_offers, R.string.home_title_calendar};
    private TabLayout tabLayout;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showSections();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int section = tab.getPosition() + 1;
                Fragment fragment = section == 3 ? new BusinessOffersFragment()
                        : section == 4 ? CalendarFragment.newInstance(section) : BusinessEventsFragment.newInstance(section);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        registerReceiver(receiver, new IntentFilter("com.webeasts.fuga.BUSINESS_SYNCED"));
        UserHomeViewPagerActivity.startSyncs(this);
        showSections();
    }

    /**
     * The sections need the business's own row, which a fresh install has only after the
     * businesses are synced.
     */
    private void showSections() {
        if (tabLayout.getTabCount() == 0 && DataLinkerService.getBusinessByBusinessId(this, getBusinessId()) != null) {
            for (int title : TITLES) {
                tabLayout.addTab(tabLayout.newTab().setText(title));
            }
        }
        if (tabLayout.getTabCount() > 0 && getIntent().hasExtra("navigateTo")) {
            tabLayout.getTabAt(getIntent().getIntExtra("navigateTo", 1) == 0 ? 2 : 0).select();
            getIntent().removeExtra("navigateTo");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showSections();
    }

    public void onSectionAttached(int number) {
        setTitle(TITLES[number - 1]);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
