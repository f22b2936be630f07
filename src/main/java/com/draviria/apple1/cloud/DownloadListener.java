/*
 * Receives parsed infrared configurations per device type, download failures, and changes to the
 * shared download count.
 */
package com.draviria.apple1.cloud;

import com.draviria.apple1.remote.DeviceType;
import com.draviria.apple1.infrared.profile.XmlRemoteProfile;

public interface DownloadListener {
  void onConfigDownloaded(DeviceType target, XmlRemoteProfile configuration);
  void onFailure(DeviceType target);
  void onDownloadCountChanged(Integer count);
}
