/*
 * Sets up the app-wide services in onCreate and hands them out through getters, which callers
 * reach by casting the application context. onCreate builds the TV remote receiver, IR controller,
 * cloud repository and assistant in that order. It then either signs in or only stores
 * credentials, both decoded from string resources with the same salt resource, and last gives the
 * IR controller its code provider.
 */
package com.draviria.apple1;

import android.app.Application;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.assistant.AssistantManager;
import com.draviria.apple1.assistant.FirebaseAssistantManager;
import com.draviria.apple1.cloud.AppRepository;
import com.draviria.apple1.cloud.FirebaseAppRepository;
import com.draviria.apple1.infrared.profile.IrDeviceCache;
import com.draviria.apple1.infrared.profile.IrRemoteController;
import com.draviria.apple1.infrared.profile.IrController;
import com.draviria.apple1.account.BitmapLruCache;
import com.draviria.apple1.service.RemoteService;
import com.draviria.apple1.service.TvRemoteReceiver;
import com.draviria.apple1.billing.XorBase64Codec;

public class BaseApplication extends Application {

    /**
     * Never assigned here; RemoteApplication fills it in its own onCreate, so it stays null until
     * then.
     */
    protected BitmapLruCache cache;
    private IrRemoteController irController;
    private AppRepository authenticator;
    private AssistantManager assistant;
    protected RemoteService remoteService;

    /**
     * Returns the IR controller through its interface type; null before onCreate runs.
     */
    public IrController getIrController() {
        return irController;
    }

    public RemoteService getRemoteService() {
        return remoteService;
    }

    public BitmapLruCache getCache() {
        return cache;
    }

    public AppRepository getAuthenticator() {
        return authenticator;
    }

    public AssistantManager getAssistant() {
        return assistant;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        remoteService = new TvRemoteReceiver(this);
        irController = new IrRemoteController(this);
        authenticator = new FirebaseAppRepository(this);
        assistant = new FirebaseAssistantManager(this);
        // When not signed in, signs in with the decoded pair and a null callback; when already
        // signed in, only passes the same pair to the repository.
        if (!authenticator.isSignedIn())
            authenticator.signIn(XorBase64Codec.decode(getString(R.string.backend_auth), getString(R.string.salt_key)),
                    XorBase64Codec.decode(getString(R.string.backend_auth_key), getString(R.string.salt_key)), null);
        else
            authenticator.setCredentials(XorBase64Codec.decode(getString(R.string.backend_auth), getString(R.string.salt_key)),
                    XorBase64Codec.decode(getString(R.string.backend_auth_key), getString(R.string.salt_key)));
        // Needs the IR controller, so this must stay after its construction.
        irController.setCodeProvider(IrDeviceCache.getInstance());
    }

}
