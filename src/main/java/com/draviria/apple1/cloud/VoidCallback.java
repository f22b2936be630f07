/*
 * Reports success or failure of an operation that returns no data.
 */
package com.draviria.apple1.cloud;

public interface VoidCallback {
  void onSuccess();
  void onFailure();
}
