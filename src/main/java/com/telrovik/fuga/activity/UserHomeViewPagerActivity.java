package com.telrovik.fuga.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.telrovik.fuga.R;
import com.telrovik.fuga.business.BusinessHomeActivity;
import com.telrovik.fuga.fragment.CalendarFragment;
import com.telrovik.fuga.fragment.UserEventsFragment;
import com.telrovik.fuga.fragment.UserOffersFragment;
import com.telrovik.fuga.service.FugaSyncService;
import com.telrovik.fuga.sync.Synchronize;

/**
 * The launcher: an unverified user passes the OTP screen first, then a business goes on to its own
 * home and everyone else gets the tabs Offers, Events and Calendar; navigateTo picks the tab.
 */
public class UserHomeViewPagerActivity extends FugaBaseActivity {
    private static final int REQUEST_VERIFY_OTP = 1;
    private static final int[] TITLES = {R.string.home_title_offers, R.string.home_title_events, R.string.home_title_calendar};
    private ViewPager viewPager;

    /**
     * Starts FugaSyncService once for each action a signed-in home needs.
     */
    public static void startSyncs(Context context) {
        startAfterBusinesses(context, Synchronize.ACTION_SYNC_CONTACTS, Synchronize.ACTION_SYNC_EVENTS,
                Synchronize.ACTION_SYNC_DISCOVERS, Synchronize.ACTION_SYNC_OFFERS,
                Synchronize.ACTION_UPDATE_LOCATION, FugaSyncService.ACTION_REGISTER_GCM);
    }

    /**
     * Syncs the businesses first, since offers and the business home need their rows, and starts
     * FugaSyncService once for each of the actions once those are stored.
     */
    public static void startAfterBusinesses(Context context, final String... actions) {
        context = context.getApplicationContext();
        context.registerReceiver(new BroadcastReceiver() {
            private boolean received;

            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast queued before unregistering may still arrive: act on the first only.
                if (received) {
                    return;
                }
                received = true;
                context.getApplicationContext().unregisterReceiver(this);
                for (String action : actions) {
                    context.startService(new Intent(context, FugaSyncService.class).setAction(action));
                }
            }
        }, new IntentFilter("com.webeasts.fuga.BUSINESS_SYNCED"));
        context.startService(new Intent(context, FugaSyncService.class).setAction(Synchronize.ACTION_SYNC_BUSINESS));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (appPreferences.getBoolean(PROPERTY_LOGGED_IN, false)) {
            openHome();
        } else {
            startActivityForResult(new Intent(this, VerifyOtpActivity.class), REQUEST_VERIFY_OTP);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VERIFY_OTP && resultCode == RESULT_OK) {
            appPreferences.put(PROPERTY_LOGGED_IN, true);
            openHome();
        }
    }

    private void openHome() {
        if (getUserType() == TYPE_BUSINESS) {
            startActivity(new Intent(this, BusinessHomeActivity.class).putExtras(getIntent()));
            finish();
            return;
        }
        startSyncs(this);
        setContentView(R.layout.activity_user_home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new UserOffersFragment() : position == 1 ? new UserEventsFragment() : CalendarFragment.newInstance(3);
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        viewPager.setCurrentItem(getIntent().getIntExtra("navigateTo", 0));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        viewPager.setCurrentItem(intent.getIntExtra("navigateTo", viewPager.getCurrentItem()));
    }
}
