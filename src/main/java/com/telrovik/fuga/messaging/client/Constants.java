package com.telrovik.fuga.messaging.client;

/**
 * Constants for the GCM application endpoints.
 */
public interface Constants {

    /**
     * Google API project id registered to use GCM.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Gcm app endpoint URL
     */
    String SERVER_URL = "https://chatapp.example/api";

}
