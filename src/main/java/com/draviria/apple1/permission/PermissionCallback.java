/*
 * Receives the outcome of a runtime permission request, keyed by request id.
 */
package com.draviria.apple1.permission;

public interface PermissionCallback {
    void onGranted(int requestId);
    void onDenied(int requestId);
}
