/* Stand-in for the Firebase Storage SDK's StorageReference (see FirebaseStorage). */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** Completes with the object's bytes, or fails when it is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        // Reads at once on the calling thread and fails with plain IOExceptions, where the SDK
        // downloads in the background and fails with StorageException.
        try (InputStream in = StorageReference.class.getResourceAsStream("/firebase/storage/" + path)) {
            if (in == null) {
                throw new FileNotFoundException("no storage object " + path);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                if (out.size() > maxDownloadSizeBytes) {
                    throw new IOException("storage object " + path + " is larger than " + maxDownloadSizeBytes + " bytes");
                }
            }
            return Tasks.forResult(out.toByteArray());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
