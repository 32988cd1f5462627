// Stands in for Google Play services' GoogleCloudMessaging (push service): the message type of a
// received push and a registration id for this installation.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * A push without a "message_type" extra is a plain message.
     */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    /**
     * Blocking; gives the same id to every call from this installation for the same senders.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (context == null) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        SharedPreferences preferences = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
        String key = "registration_id:" + TextUtils.join(",", senderIds);
        String registrationId = preferences.getString(key, null);
        if (registrationId == null) {
            // This id is random and kept only on the device, while the real service gets its id
            // from the push servers.
            registrationId = UUID.randomUUID().toString();
            preferences.edit().putString(key, registrationId).commit();
        }
        return registrationId;
    }

    public void close() {
        context = null;
    }
}
