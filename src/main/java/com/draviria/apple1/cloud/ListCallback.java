/*
 * Receives a loaded list, or onEmpty when nothing could be loaded.
 */
package com.draviria.apple1.cloud;

import java.util.List;

public interface ListCallback<T> {
  void onLoaded(List<T> items);
  void onEmpty();
}
