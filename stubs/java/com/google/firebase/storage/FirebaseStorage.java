// Stand-in for com.google.firebase.storage.FirebaseStorage: a bucket folder on this machine.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    /** The bucket's root; its folder is the system property firebase.storage.bucket (default stubs/storage). */
    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.storage.bucket", "stubs/storage")), "");
    }
}
