package com.daltavik.gematakbiridulfitrioffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part that Robolectric leaves out: creates the services that the app binds,
 * and delivers the intents that the app starts to their services.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final java.util.Set<Class<?>> bound = new java.util.HashSet<>();
    private int startId;

    /** The running instance of a service, created on first use and reachable by bindService. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = started(cls);
        if (bound.add(cls)) {
            // The app binds with these actions (or none); each intent is matched as a whole
            for (String action : new String[] { null, "com.daltavik.gematakbiridulfitrioffline.audio.action.START",
                    "com.daltavik.gematakbiridulfitrioffline.audio.action.PLAY" }) {
                Intent bind = new Intent(action, null, app, cls);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                        new ComponentName(app, cls), controller.get().onBind(bind));
            }
        }
        return (T) controller.get();
    }

    private ServiceController<? extends Service> started(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return controller;
    }

    /** Delivers every intent started so far (and those they start), as the system would. */
    void runStartedServices() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            if (bound.contains(cls) && intent.getAction() == null) {
                // Robolectric lists a bindService intent as started too; the system doesn't start it
                continue;
            } else if (IntentService.class.isAssignableFrom(cls) && !services.containsKey(cls)) {
                Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent)
                        .create().handleIntent().destroy();
            } else {
                started(cls).withIntent(intent).startCommand(0, ++startId);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the services, so that their receivers don't outlive the test. */
    void destroy() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }
}
