/*
 * Receives sign-in outcomes and the result of a user app-type check.
 */
package com.draviria.apple1.cloud;

public interface AuthCallback {
  void onSuccess();
  void onFailure();
  void onUserAppTypeChecked(boolean valid);
}
