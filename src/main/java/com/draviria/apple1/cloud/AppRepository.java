/*
 * Declares the app's data-access contract: reading remote settings, loading content and infrared
 * model lists, tracking whether a collection changed since it was last seen, keeping user profiles
 * and sign-in, and downloading files and infrared configurations. Results arrive through the
 * callback and listener interfaces in this package, not as return values.
 */
package com.draviria.apple1.cloud;

import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.remote.DeviceType;
import com.draviria.apple1.model.BaseItem;
import com.draviria.apple1.model.ContentItem;
import com.draviria.apple1.model.DeviceModel;

public interface AppRepository {

  void fetchRemoteConfig(VoidCallback callback);
  String getRemoteString(String key);

  void loadVideoList(ListCallback<ContentItem> callback);
  void loadNewsList(ListCallback<ContentItem> callback);
  void loadFaqList(ListCallback<ContentItem> callback);
  void loadAppList(ListCallback<ContentItem> callback);
  void loadIrConfigs(ListCallback<DeviceModel> callback);

  boolean shouldShowRateDialog();
  int getRateThreshold();
  boolean hasImageProvider(String name);

  /**
   * Works with hasUpdates: after marking a type, hasUpdates reports false for it until its remote
   * update stamp moves past the one recorded here.
   */
  void markDataSeen(BaseItem.DataType name);

  boolean hasUpdates(BaseItem.DataType name);

  boolean isEnabledFor(AdPlacement placement, String suffix);

  void saveUserProfile(String userHash, String appToken);
  /**
   * The third argument is the app type that is compared against the stored user record.
   */
  void checkUserAppType(String userHash, AuthCallback callback, String token);

  void setCredentials(String email, String password);
  void signIn(String email, String password, AuthCallback callback);
  boolean isSignedIn();

  void downloadFile(String url, DataCallback<byte[]> callback);
  void downloadIrConfig(DeviceType target, DeviceModel model,  DownloadListener downloadListener, boolean incrementDownloadNumber);
  void addListener(DownloadListener listener);
  void removeListener(DownloadListener listener);
  void incrementIrDownloads(String name);
}
