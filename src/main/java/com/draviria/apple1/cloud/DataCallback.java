/*
 * Receives downloaded data with its source URL, or a failure.
 */
package com.draviria.apple1.cloud;

public interface DataCallback<T> {
  void onDownloaded(String url, T data);
  void onFailure();
}
