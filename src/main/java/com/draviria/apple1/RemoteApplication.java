/*
 * Extends the base application with a smart action bar controller, a blur helper, an installed-app
 * repository and a bitmap cache sized from the device's memory class. MultiDex is installed while
 * the base context attaches, before onCreate. onCreate then runs the base setup, builds these
 * helpers, sizes the cache, makes sure the channel directory exists and starts analytics. On low
 * memory the cache shrinks and is emptied.
 */
package com.draviria.apple1;

import android.app.ActivityManager;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.apps.AppRepository;
import com.draviria.apple1.apps.PackageAppRepository;
import com.draviria.apple1.account.BitmapLruCache;
import com.draviria.apple1.account.BlurHelper;
import com.draviria.apple1.account.ChannelPaths;
import com.draviria.apple1.ui.smartbar.ServiceController;
import com.draviria.apple1.ui.smartbar.SmartActionBarServiceImpl;
import com.draviria.apple1.ui.smartbar.SmartActionBarController;
import com.welvivio.anymotesdk.server.ConnectionTracker;

import java.io.File;
import java.io.IOException;

public class RemoteApplication extends BaseApplication {

    private AppRepository appRepository;

    private ServiceController smartBar;
    private BlurHelper blurHelper;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * The memory class is in megabytes, and multiplying by 1024*1024 gives bytes; the cache gets
     * half, so a class of 64 gives 67108864 and a limit of 33554432.
     */
    private void initCache() {
        int maxMemory = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024;
        cache = new BitmapLruCache(maxMemory / 2);
    }

    /**
     * Creates the directory only when absent; mkdir makes just the last path segment, so the
     * parent must already exist.
     */
    public void ensureStorageDir() throws IOException {
        File storagePath = new File(ChannelPaths.CHANNELS_DIRECTORY);
        if (!storagePath.exists())
            storagePath.mkdir();
    }

    public BlurHelper getBlurHelper() {
        return blurHelper;
    }

    public SmartActionBarController getSmartBar() {
        return smartBar;
    }

    public AppRepository getAppRepository() {
        return appRepository;
    }

    @Override
    public void onCreate() {
        // loads the class so its static initialization runs first
        try {
            Class.forName("com.draviria.apple1.m.c");
        }
        catch (ClassNotFoundException ignored) {}
        super.onCreate();
        // Initialize components
        ConnectionTracker.enabled = false;

        smartBar = new ServiceController(this, SmartActionBarServiceImpl.class);
        blurHelper = new BlurHelper(this, 12.0F, 3.0F);
        appRepository = new PackageAppRepository(this);

        // Fills the protected cache field inherited from the base class, which the base onCreate
        // leaves null.
        initCache();
        try {
            ensureStorageDir();
        } catch (IOException ignore) {
        }
        AnalyticsTracker.init(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Cuts the cache limit to a third and then drops every entry, so a limit of 33554432
        // becomes 11184810.
        cache.resize(cache.maxSize() / 3);
        cache.evictAll();
    }

}
