// Stand-in for com.google.firebase.storage.StorageReference: an object path in the bucket folder.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final File bucket;
    private final String path;

    StorageReference(File bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(bucket, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Copies the object into destination; fails when the bucket has no such object. */
    public FileDownloadTask getFile(final File destination) {
        return new FileDownloadTask(FirebaseApp.later(() -> {
            File object = new File(bucket, path);
            if (!object.isFile()) throw new FileNotFoundException("Object does not exist at location: " + path);
            Files.copy(object.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask.TaskSnapshot();
        }));
    }
}
