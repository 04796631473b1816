// Stand-in for com.google.firebase.messaging.FirebaseMessaging: topic subscriptions succeed.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * This only logs and succeeds; the real call contacts the messaging server.
     */
    public Task<Void> subscribeToTopic(String topic) {
        Log.d("FirebaseMessaging", "subscribeToTopic " + topic);
        return FirebaseApp.later(() -> null);
    }
}
