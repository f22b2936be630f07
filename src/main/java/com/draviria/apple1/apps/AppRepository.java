/*
 * Declares access to installed apps and to an app stored under a string key, with save, lookup and
 * removal.
 */
package com.draviria.apple1.apps;

import android.content.pm.ApplicationInfo;

import java.util.List;

public interface AppRepository {

    ApplicationInfo getAppInfo(String appKey);

    void refreshInstalledApps();

    void saveSelectedApp(ApplicationInfo appInfo, String key);

    List<ApplicationInfo> getInstalledApps();

    void removeSelectedApp(String key);
}
