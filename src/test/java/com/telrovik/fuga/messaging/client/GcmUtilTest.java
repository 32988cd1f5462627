/*
 * Tests registration with the chat server. The register action of FugaSyncService must store a
 * registration id and give the same id to the backend for user 101. A failing register call must
 * leave the id unset there and keep ChatActivity's send button disabled. Both cases report through
 * a REGISTER broadcast, whose status extra is read.
 */
package com.telrovik.fuga.messaging.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telrovik.fuga.R;
import com.telrovik.fuga.TestSupport;
import com.telrovik.fuga.messaging.ChatActivity;
import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.service.FugaSyncService;

import net.grandcentrix.tray.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class GcmUtilTest {

    private Backend b;
    private Application app;

    @Before
    public void setUp() {
        b = Backend.start();
        app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(101);
    }

    @After
    public void tearDown() {
        b.stop();
    }

    /** The status of the REGISTER broadcast, once one is sent. */
    private int registrationStatus() {
        // Registration finishes asynchronously, so the wait ends only once a REGISTER broadcast
        // has been sent.
        TestSupport.await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.webeasts.fuga.REGISTER".equals(i.getAction())));
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.webeasts.fuga.REGISTER".equals(i.getAction())).findFirst().get().getIntExtra("status", -1);
    }

    @Test
    public void registerActionGivesTheServerTheRegistrationId() throws Exception {
        Intent intent = new Intent(app, FugaSyncService.class).setAction(FugaSyncService.ACTION_REGISTER_GCM);
        // startCommand runs the service's start handling with flags 0 and start id 1, as for the
        // first start of the service.
        Robolectric.buildService(FugaSyncService.class, intent).create().startCommand(0, 1);

        assertEquals(1, registrationStatus());
        String regId = new AppPreferences(app).getString(DataProvider.REG_ID, null);
        assertEquals(regId, b.user(101).getString("registration_id"));
    }

    @Test
    public void failingServerLeavesChatSendDisabled() {
        b.failing.add("/api/register");
        Intent intent = new Intent(app, ChatActivity.class).putExtra("eventId", "121").putExtra("counterpart", "121")
                .putExtra("type", ChatActivity.GROUP_CHAT);
        // No service is started here. Opening the chat is what starts registration, which is why a
        // REGISTER broadcast still arrives.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();

        assertEquals(0, registrationStatus());
        assertTrue(b.user(101).isNull("registration_id"));
        assertFalse(chat.findViewById(R.id.send_btn).isEnabled());
    }
}
