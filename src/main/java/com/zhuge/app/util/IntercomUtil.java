/*
 * Thin static wrapper over the Intercom SDK: initialize passes the application and the two
 * constants, and the other calls go through Intercom.client().
 */
package com.zhuge.app.util;

import android.app.Application;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.Map;

public class IntercomUtil {
    private static final String INTERCOM_KEY = "YOUR_INTERCOM_API_KEY"; //intercom 开发者账户的KEY
    private static final String INTERCOM_ID = "YOUR_INTERCOM_APP_ID";   //intercom 开发者账户的ID

    /**
     * Static flag, false by default; while it is false, updateUser and registerIdentifiedUser
     * return without calling Intercom.
     */
    public static boolean enable;

    public static void initialize(Application app) {
        Intercom.initialize(app,
                INTERCOM_KEY,
                INTERCOM_ID);

    }

    public static void updateUser(Map<String, ?> attributes) {
        if (!enable) {
            return;
        }
        Intercom.client().updateUser(attributes);
    }

    public static void registerIdentifiedUser(Registration registration) {
        if (!enable) {
            return;
        }
        Intercom.client().registerIdentifiedUser(registration);
    }

    /**
     * Opens the messenger whether or not enable is set.
     */
    public static void displayMessenger(){
        Intercom.client().displayMessenger();
    }
}
