// Stand-in for com.google.firebase.auth.FirebaseAuth: anonymous sign-in always succeeds.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser user;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return user;
    }

    /**
     * This always succeeds here; the real sign-in can fail, for example offline.
     */
    public Task<AuthResult> signInAnonymously() {
        return FirebaseApp.later(() -> {
            if (user == null) user = new FirebaseUser();
            return new AuthResult() {
            };
        });
    }
}
