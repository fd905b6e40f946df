package com.daltavik.gematakbiridulfitrioffline;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does the host's part that Robolectric leaves out: creates the services that the app binds,
 * delivers the intents that the app starts to their services, and opens the screens as the
 * launcher does; destroy() ends what it opened. Also the steps that the tests share.
 */
final class Host {
    /** The screens, in the launcher's order. */
    @SuppressWarnings("unchecked")
    static final Class<? extends Activity>[] SCREENS = new Class[] { Audio300745.class, Audio300747.class,
            Audio550097.class };

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private Activity launcher;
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

    /** The launcher, started on first use, with the services that the screens bind. */
    Activity launcher() throws Exception {
        if (launcher == null) {
            service(AudioService.class);
            service(AudioCacheService.class);
            launcher = keep(StartTest.startLauncher()).get();
        }
        return launcher;
    }

    /** Opens the screen at a position of the launcher's list, as a tap does. */
    Activity open(int position) throws Exception {
        return keep(StartTest.openScreen(launcher(), position, SCREENS[position])).get();
    }

    /** Keeps an activity for destroy() to end. */
    <T extends Activity> ActivityController<T> keep(ActivityController<T> controller) {
        activities.add(controller);
        return controller;
    }

    /** Ends a kept activity before the test ends. */
    void end(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                activities.remove(controller);
                controller.pause().stop().destroy();
                return;
            }
        }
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

    /** Lets the worker threads and the main looper run until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Ends the activities, then the services, so that their receivers don't outlive the test. */
    void destroy() {
        for (ActivityController<? extends Activity> controller : activities) {
            controller.pause().stop().destroy();
        }
        activities.clear();
        launcher = null;
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** Forgets the static state that the app keeps across tests: the managers' playlists, the cache maps. */
    static void reset() {
        for (int i = 0; i < SCREENS.length; i++) {
            setPlaylist(i, null);
            AudioCacheService.registerMap(SCREENS[i].getSimpleName() + "_cache.dat", null);
        }
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    /** Sets the static playlist of the manager of the screen at position. */
    static void setPlaylist(int position, Playlist playlist) {
        if (position == 0) {
            Audio300745_PlaylistManager.setCurrentPlaylist(playlist);
        } else if (position == 1) {
            Audio300747_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio550097_PlaylistManager.setLoadedPlaylist(playlist);
        }
    }

    /**
     * Hands the screen at position a playlist of these tracks as its manager does when it has
     * loaded one: the manager's playlist and its PLAYLIST_LOADED broadcast.
     */
    static void givePlaylist(int position, String[] uris, String[] titles, String[] descriptions, String[] types) {
        String name = SCREENS[position].getSimpleName();
        setPlaylist(position, new Playlist.PlaylistExpander(name + "/remote", name + "/remote")
                .expand(uris, titles, descriptions, types).build());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(
                "com.daltavik.gematakbiridulfitrioffline." + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        idle();
    }

    /** The entry of a group in the context menu that a long press on the row shows, or null. */
    static MenuItem rowMenuItem(Activity screen, int row, int group) {
        StartTest.rowTitles(screen);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(recycler.getChildAt(row).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        MenuItem found = null;
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                found = (MenuItem) entries.getItem(i);
            }
        }
        menu.dismiss();
        return found;
    }

    /** Chooses the entry of a group from the row's context menu. */
    static void choose(Activity screen, int row, int group) {
        MenuItem item = rowMenuItem(screen, row, group);
        assertNotNull("no context menu entry of group " + group, item);
        screen.onContextItemSelected(item);
    }
}
