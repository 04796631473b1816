// Stand-in for com.google.firebase.firestore.DocumentReference: set and get one document of the store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore store;
    private final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    /** Replaces the document with a copy of data. */
    public Task<Void> set(Map<String, ?> data) {
        store.documents.put(path, new HashMap<String, Object>(data));
        return FirebaseApp.later(() -> null);
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseApp.later(() -> {
            Map<String, Object> data = store.documents.get(path);
            return new DocumentSnapshot(data == null ? null : new HashMap<>(data));
        });
    }
}
