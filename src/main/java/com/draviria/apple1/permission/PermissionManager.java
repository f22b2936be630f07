/*
 * Routes runtime permission requests to callbacks through one lazily created shared instance.
 * requestPermission either answers at once or stores the callback under the request id and asks
 * the system. The activity must then pass its onRequestPermissionsResult arguments here, so that
 * the stored callback fires and is dropped.
 */
package com.draviria.apple1.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

public class PermissionManager {
    private static PermissionManager instance;
    private SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<>();

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    public void requestPermission(Activity activity, String permission, int requestId, PermissionCallback callback) {
        // With a null callback nothing is requested. Before Marshmallow, or when the permission is
        // already granted, onGranted runs immediately on the calling thread.
        if (callback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, permission) !=
                                                                  PackageManager.PERMISSION_GRANTED) {
                // Reusing a request id that is still pending replaces its earlier callback.
                pendingCallbacks.put(requestId, callback);
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
            } else {
                callback.onGranted(requestId);
            }
        }
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean result;
        PermissionCallback callback = pendingCallbacks.get(requestCode);
        if (callback != null) {
            // Only the first result is read, and an empty array, as when the request is cancelled,
            // counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted(requestCode);
            } else {
                callback.onDenied(requestCode);
            }

            pendingCallbacks.remove(requestCode);
            result = true;
        } else {
            result = false;
        }

        return result;
    }
}
