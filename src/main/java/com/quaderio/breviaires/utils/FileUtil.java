/*
 * Streams whatever a content Uri points at into a local file through the content resolver, in 8 KB
 * chunks.
 */
package com.quaderio.breviaires.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Copies the content behind the Uri, read through the content resolver, into the file.
     */
    public static void copyUriToFile(Context context, Uri uri, File file) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // A null stream is turned into an IOException, so callers deal with a single kind of
        // failure.
        if (in == null) {
            throw new IOException("No content for " + uri);
        }
        // Try-with-resources closes both streams even when a read or write throws, the output
        // before the input.
        try (InputStream input = in; OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
        }
    }
}
