// Stand-in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks: the link is the intent's data.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    /** Succeeds with null when the intent carries no link. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        final Uri link = intent == null ? null : intent.getData();
        return FirebaseApp.later(() -> link == null ? null : new PendingDynamicLinkData(link));
    }
}
