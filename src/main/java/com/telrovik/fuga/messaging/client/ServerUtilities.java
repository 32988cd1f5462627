package com.telrovik.fuga.messaging.client;

import com.telrovik.fuga.messaging.Common;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking calls to the chat server; run them off the main thread. Each posts a JSON object and
 * throws IOException unless the server answers 200.
 */
public final class ServerUtilities {

    /**
     * Both endpoints are paths under Constants.SERVER_URL.
     */
    private static final String REGISTER_URL = Constants.SERVER_URL + "/register";
    private static final String SEND_URL = Constants.SERVER_URL + "/send";

    /**
     * {user_id, regId}: the GCM registration id of the signed-in user's device.
     */
    public static void register(String regId) throws IOException {
        JSONObject body = new JSONObject();
        try {
            // When nobody is signed in, "0" is sent as user_id.
            body.put("user_id", Common.getSignedInUserId());
            body.put("regId", regId);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        post(REGISTER_URL, body);
    }

    /**
     * {from, to, message, type, event_id, offer_id}: a chat message from the signed-in user. to is
     * the counterpart's user id for a single chat, the event id for a group chat.
     */
    public static void send(String message, String to, int type, String eventId, String offerId) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("from", Common.getSignedInUserId());
            body.put("to", to);
            body.put("message", message);
            body.put("type", type);
            body.put("event_id", eventId);
            body.put("offer_id", offerId);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        post(SEND_URL, body);
    }

    private static void post(String endpoint, JSONObject body) throws IOException {
        // The length is counted in UTF-8 bytes, not characters. Fixed-length streaming needs the
        // exact byte count.
        byte[] bytes = body.toString().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Connect and read may each wait 15000 ms, so a call can block about 30 seconds before
            // failing.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The body is streamed without buffering. Writing any other number of bytes than
            // declared fails the request.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IOException("Post to " + endpoint + " failed with " + status);
            }
            InputStream in = connection.getInputStream();
            // Reads the response to its end before disconnecting. Its content is ignored.
            while (in.read() != -1) {
            }
            in.close();
        } finally {
            // Runs on every path, including the throw for a non-200 status.
            connection.disconnect();
        }
    }
}
