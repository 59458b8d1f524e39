package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the customer-chat SDK, whose API is not served here. It keeps the registered user
 * and attributes and logs what the real messenger would show; client() before initialize fails.
 */
public class Intercom {
    private static final String TAG = "Intercom";
    private static Intercom client;

    private Registration user;
    private final Map<String, Object> attributes = new HashMap<>();

    public static synchronized void initialize(Application app, String apiKey, String appId) {
        client = new Intercom();
        Log.i(TAG, "initialize " + appId);
    }

    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Please call Intercom.initialize() before requesting the client.");
        }
        return client;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        user = registration;
        Log.i(TAG, "registerIdentifiedUser " + registration);
    }

    public synchronized void updateUser(Map<String, ?> userAttributes) {
        attributes.putAll(userAttributes);
        Log.i(TAG, "updateUser " + attributes);
    }

    public synchronized void displayMessenger() {
        Log.i(TAG, "displayMessenger for " + user + " " + attributes);
    }

    public synchronized void reset() {
        user = null;
        attributes.clear();
        Log.i(TAG, "reset");
    }
}
