/*
 * Keeps an in-memory list of installed apps, leaving out system apps and this app itself. It
 * stores user choices in default shared preferences as a key mapped to a package name. getAppInfo
 * resolves a stored package name against that list, so refreshInstalledApps must run first or
 * every lookup returns null.
 */
package com.draviria.apple1.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PackageAppRepository implements AppRepository {

    private Context context;
    /**
     * The same list instance lasts for the object's life. refresh clears and refills it, and
     * getInstalledApps hands it out directly, so callers see later refreshes.
     */
    private List<ApplicationInfo> installedApps;

    public PackageAppRepository(Context context) {
        this.context = context;
        installedApps = new ArrayList<>();
    }

    /**
     * Tests the FLAG_SYSTEM bit of the application flags.
     */
    private boolean isSystemApp(ApplicationInfo applicationInfo) {
        return ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    @Override
    public ApplicationInfo getAppInfo(String key) {
        // Stays null for an empty key, no stored name, an empty cache, or a package no longer in
        // the cache, for example one uninstalled since the last refresh.
        ApplicationInfo appInfo = null;
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String packageName = preferences.getString(key, "");
            if (!TextUtils.isEmpty(packageName) && installedApps != null && !installedApps.isEmpty()) {
                for (ApplicationInfo info : installedApps) {
                    if (packageName.equals(info.packageName)) {
                        appInfo = info;
                        break;
                    }
                }
            }
        }
        return appInfo;
    }

    @Override
    public void refreshInstalledApps() {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        installedApps.clear();
        for (ApplicationInfo packageInfo : packages) {
            // Drops system apps and the app's own package.
            if (!isSystemApp(packageInfo) && !packageName.equals(packageInfo.packageName)) {
                installedApps.add(packageInfo);
            }
        }
    }

    @Override
    public void saveSelectedApp(ApplicationInfo appInfo, String key) {
        // Only the package name is persisted. A null appInfo or an empty key is ignored.
        if (appInfo != null && !TextUtils.isEmpty(key)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, appInfo.packageName);
            editor.apply();
        }
    }

    @Override
    public List<ApplicationInfo> getInstalledApps() {
        return installedApps;
    }

    @Override
    public void removeSelectedApp(String key) {
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.apply();
        }
    }
}
