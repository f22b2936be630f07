/*
 * Runs before the real onCreate in each test. It stops a running bridge, nulls the SDK singletons'
 * instance fields, clears the session map and points the auth URL at loopback. It then registers
 * the three bound services with Robolectric so that super.onCreate can bind them, and creates them
 * afterwards.
 */
package com.draviria.apple1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.draviria.apple1.infrared.device.anymote.AnymoteProvider;
import com.draviria.apple1.infrared.device.zmote.ZmoteProvider;
import com.draviria.apple1.service.TvConnectionServiceImpl;
import com.draviria.apple1.ui.smartbar.SmartActionBarServiceImpl;
import com.draviria.zmote.ZmoteClient;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.AnyMoteService;
import com.welvivio.anymotesdk.ble.BleManager;
import com.welvivio.anymotesdk.server.ConnectionTracker;
import com.welvivio.anymotesdk.server.DeviceSession;
import com.welvivio.anymotesdk.server.IrHttpServer;
import com.welvivio.anymotesdk.server.SessionManager;
import com.welvivio.anymotesdk.util.NetUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * RemoteApplication as Robolectric creates it from the manifest (Robolectric picks a Test-named
 * application class up by itself), with the host's part Robolectric leaves out: the services the
 * application binds get their real binders, as Android would give them. Each test is a new process:
 * Robolectric keeps static fields from one test to the next, so the external IR blasters'
 * process-wide objects (their managers and the AnyMote and Zmote SDKs', the AnyMote SDK's HTTP
 * bridge stopped so that its port is free) are dropped here, and this machine stands in for the
 * vendor address the AnyMote SDK reports its authentication keys to.
 */
public class TestRemoteApplication extends RemoteApplication {

    @Override
    public void onCreate() {
        // The bridge is stopped before its instance field is nulled, since that field is the only
        // shown reference to the running server and its port.
        IrHttpServer bridge = ReflectionHelpers.getStaticField(IrHttpServer.class, "instance");
        if (bridge != null) {
            bridge.stop();
        }
        // Every listed class must have a static field named instance, or setStaticField throws.
        for (Class<?> singleton : new Class<?>[] {AnymoteProvider.class, AnyMoteManager.class,
                BleManager.class, ConnectionTracker.class, SessionManager.class, ZmoteProvider.class,
                ZmoteClient.class, IrHttpServer.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        // The sessions map is emptied in place, not replaced.
        ReflectionHelpers.<Map<?, ?>>getStaticField(DeviceSession.class, "sessions").clear();
        // Authentication reports go to a loopback port instead of the network.
        NetUtils.authAddUrl = "http://127.0.0.1:9/anymote_auth_add";

        List<ServiceController<? extends Service>> services = new ArrayList<>();
        // Registration must come before super.onCreate, which binds these services. The list order
        // is also the order in which they are created.
        services.add(register(TvConnectionServiceImpl.class));
        services.add(register(SmartActionBarServiceImpl.class));
        services.add(register(AnyMoteService.class));
        super.onCreate();
        // Creating the services runs the main looper, which delivers the binds.
        for (ServiceController<? extends Service> service : services) {
            service.create();
        }
    }

    /**
     * Builds the service without creating it and maps bindService for this intent to the binder
     * its onBind returns. onBind is therefore called before the service's onCreate, so it must not
     * depend on it.
     */
    private <T extends Service> ServiceController<T> register(Class<T> serviceClass) {
        Intent intent = new Intent(this, serviceClass);
        ServiceController<T> service = Robolectric.buildService(serviceClass, intent);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, serviceClass), service.get().onBind(intent));
        return service;
    }
}
