package com.draviria.apple1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.draviria.apple1.service.TvConnectionServiceImpl;
import com.draviria.apple1.ui.smartbar.SmartActionBarServiceImpl;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * RemoteApplication as Robolectric creates it from the manifest (Robolectric picks a Test-named
 * application class up by itself), with the host's part Robolectric leaves out: the services the
 * application binds get their real binders, as Android would give them.
 */
public class TestRemoteApplication extends RemoteApplication {

    @Override
    public void onCreate() {
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        services.add(register(TvConnectionServiceImpl.class));
        services.add(register(SmartActionBarServiceImpl.class));
        super.onCreate();
        // Creating the services runs the main looper, which delivers the binds.
        for (ServiceController<? extends Service> service : services) {
            service.create();
        }
    }

    private <T extends Service> ServiceController<T> register(Class<T> serviceClass) {
        Intent intent = new Intent(this, serviceClass);
        ServiceController<T> service = Robolectric.buildService(serviceClass, intent);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, serviceClass), service.get().onBind(intent));
        return service;
    }
}
