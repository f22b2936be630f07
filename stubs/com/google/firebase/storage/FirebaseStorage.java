/* Stand-in for the Firebase Storage SDK (not served here; the real one needs a server). An object
 * gs://BUCKET/PATH is the file firebase/storage/PATH on the class path (stubs/firebase/storage/),
 * beside the stand-in database's data. */
package com.google.firebase.storage;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReferenceFromUrl(String url) {
        if (url == null || !url.startsWith("gs://") || url.indexOf('/', 5) < 0) {
            throw new IllegalArgumentException("not a gs:// storage URL: " + url);
        }
        // The bucket is dropped, unlike the SDK, so two buckets share one set of paths here.
        return new StorageReference(url.substring(url.indexOf('/', 5) + 1));
    }
}
