// Stand-in for the Appboy (Braze) Android SDK 2.x: com.appboy.Appboy.
package com.appboy;

import android.content.Context;

/** Keeps the push token it is given; there is no Appboy server to send it to. */
public class Appboy {

    private static Appboy instance;

    private String pushToken;

    private Appboy() {}

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) {
            instance = new Appboy();
        }
        return instance;
    }

    public synchronized void registerAppboyPushMessages(String registrationId) {
        pushToken = registrationId;
    }
}
