// Stand-in for com.google.firebase.firestore.FirebaseFirestore: a document store in the process.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private final FirebaseApp app = FirebaseApp.current();
    final Map<String, Map<String, Object>> documents = new HashMap<>();

    /** One store per FirebaseApp: a new app (a new Robolectric test) starts empty. */
    public static FirebaseFirestore getInstance() {
        if (instance == null || instance.app != FirebaseApp.current()) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }
}
