/*
 * Checks setting a screen's track as ringtone, notification or alarm sound on each screen in
 * Host.SCREENS, by choosing a row context menu group through Host.choose and following the
 * permission requests, settings-screen result and service start that come next. The receiver
 * registered in setUp collects SetRingtoneService's RINGTONE_SET and ERROR broadcasts. actions
 * drains them, and ringtoneServiceStarted checks for a start of that service before running the
 * started services. Write-settings access is switched through its app op and storage access
 * through Robolectric's granted permissions. Outcomes are read back from RingtoneManager defaults
 * and MediaStore rows.
 */
package com.daltavik.gematakbiridulfitrioffline;

import static com.daltavik.gematakbiridulfitrioffline.Host.SCREENS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;


import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * A track set as ringtone, notification or alarm sound from the row context menu, through
 * the write-settings and storage permission steps and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /** Context menu groups 1, 2, 3 and the sound types they set. */
    private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM };
    /**
     * DIRECTORIES and COLUMNS line up with TYPES by index: index t, menu group t + 1, is expected
     * under DIRECTORIES[t] with its flag in COLUMNS[t].
     */
    private static final String[] DIRECTORIES = { Environment.DIRECTORY_RINGTONES,
            Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
    private static final String[] COLUMNS = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        // The screens' autoplay reaches AudioService
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Mounted for every test; the unmounted case switches it off and back on inside its own
        // loop.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only the two outcome broadcasts are collected. The default category is added because
        // IntentFilter matching rejects an intent carrying a category the filter lacks.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        host.destroy();
        Host.reset();
    }

    /** Settings.System.canWrite answers by the app op. */
    private void setCanWriteSettings(boolean canWrite) {
        // The mode is keyed by this process's uid and package name; MODE_ERRORED is used for the
        // refused state.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Idles first so that posted broadcasts are recorded, then returns their actions and empties
     * the list, so each call sees only what arrived since the one before.
     */
    private List<String> actions() {
        Host.idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        broadcasts.clear();
        return actions;
    }

    /** Says whether SetRingtoneService was started, and runs the started services. */
    private boolean ringtoneServiceStarted() throws Exception {
        boolean started = false;
        // Matches every recorded start by component class name, and does so before
        // runStartedServices runs them.
        for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
            started |= SetRingtoneService.class.getName().equals(intent.getComponent().getClassName());
        }
        host.runStartedServices();
        return started;
    }

    @Test
    public void eachSoundTypeBecomesTheDefaultOnEachScreen() throws Exception {
        setCanWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = host.open(s);
            String folder = SCREENS[s].getSimpleName();
            String[] files = screen.getResources().getStringArray(
                    screen.getResources().getIdentifier(folder + "_track_files", "array", screen.getPackageName()));
            for (int t = 0; t < TYPES.length; t++) {
                // Cycles through the rows: with two shipped files, types 0, 1 and 2 use rows 0, 1
                // and 0.
                int row = t % files.length;
                // Read before choosing, so the new default can be shown to differ.
                Uri before = RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[t]);
                Host.choose(screen, row, t + 1);
                assertTrue(ringtoneServiceStarted());
                assertEquals(Collections.singletonList(SetRingtoneService.RINGTONE_SET), actions());

                // The default: a MediaStore row of that type, under its folder, holding a copy of the track
                Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[t]);
                assertNotEquals(before, set);
                // Reads the flag column, relative path and file path of the new entry, and opens
                // the shipped asset that the row plays for a byte comparison.
                try (Cursor entry = host.app.getContentResolver().query(set, new String[] { COLUMNS[t],
                        MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATA }, null, null, null);
                     InputStream asset = host.app.getAssets().open(folder + "/" + files[row])) {
                    assertTrue(entry.moveToFirst());
                    // A 1 in the type's column marks the entry as that kind of sound.
                    assertEquals(1, entry.getInt(0));
                    assertEquals(DIRECTORIES[t] + "/", entry.getString(1));
                    assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(Paths.get(entry.getString(2))));
                }
            }
        }
    }

    @Test
    public void aRefusedPermissionSetsNothing() throws Exception {
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = host.open(s);
            // Storage refused
            setCanWriteSettings(true);
            // Group 2 asks for storage with request code 2, the same as its group number; the
            // denial is fed back by hand.
            Host.choose(screen, 0, 2);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(2, request.requestCode);
            assertEquals(STORAGE, request.requestedPermissions[0]);
            screen.onRequestPermissionsResult(2, request.requestedPermissions,
                    new int[] { PackageManager.PERMISSION_DENIED });

            // Write settings refused on the settings screen (storage granted meanwhile)
            shadowOf(host.app).grantPermissions(STORAGE);
            // Storage is granted and write settings refused, so group 3 shows the explanation
            // dialog instead of asking for storage.
            setCanWriteSettings(false);
            Host.choose(screen, 0, 3);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idle();
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // The settings screen is opened for this package, with request code 50.
            assertEquals(Uri.parse("package:" + host.app.getPackageName()), settings.intent.getData());
            assertEquals(50, settings.requestCode);
            // Returning RESULT_CANCELED from that screen ends the attempt without a service start.
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

            assertEquals(false, ringtoneServiceStarted());
            // Storage is withdrawn again, so the next screen starts from the same refused state.
            shadowOf(host.app).denyPermissions(STORAGE);
        }
        // Nothing ran on any screen, so no default is set and no broadcast arrived.
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
        assertEquals(new ArrayList<String>(), actions());
    }

    @Test
    public void writeSettingsGrantedOnTheSettingsScreenGoesOnToStorageAndSets() throws Exception {
        setCanWriteSettings(false);
        Activity screen = host.open(1);
        Host.choose(screen, 1, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);

        // Access is switched on before the result returns, as when it is allowed on the settings
        // screen. The flow then asks for storage with code 3, group 3's number.
        setCanWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });

        assertTrue(ringtoneServiceStarted());
        assertEquals(Collections.singletonList(SetRingtoneService.RINGTONE_SET), actions());
        // Only the chosen alarm type is set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void whatCannotBeSetIsRefusedOrReported() throws Exception {
        setCanWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = host.open(s);
            // No telephony: no ringtone entry
            TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
            // With no phone type, the ringtone group 1 is missing from the row menu while group 2
            // stays.
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(Host.rowMenuItem(screen, 0, 1));
            assertNotNull(Host.rowMenuItem(screen, 0, 2));
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

            // No external storage
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            // Unmounted storage is refused on the screen, with a toast naming the alarm sound.
            Host.choose(screen, 0, 3);
            assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                    screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // A live stream is refused; a remote track that isn't cached fails in the service
            Host.givePlaylist(s, new String[] { "http://127.0.0.1:9/live", "http://127.0.0.1:9/track.mp3" },
                    new String[] { "Live", "Remote" }, new String[] { "", "" }, new String[] { "shoutcast", "url" });
            // The shoutcast row is refused on the screen with a toast and no service start. The
            // url row reaches the service, which broadcasts ERROR with its message in the
            // ERROR_MESSAGE extra.
            assertEquals(Arrays.asList("Live", "Remote"), Arrays.asList(StartTest.rowTitles(screen)));
            Host.choose(screen, 0, 2);
            assertEquals(screen.getString(R.string.unable_to_set_live_stream,
                    screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
            assertEquals(false, ringtoneServiceStarted());

            Host.choose(screen, 1, 3);
            assertTrue(ringtoneServiceStarted());
            Host.idle();
            assertEquals(1, broadcasts.size());
            assertEquals(SetRingtoneService.ERROR, broadcasts.get(0).getAction());
            assertEquals(screen.getString(R.string.unable_to_set_sound, screen.getString(R.string.alarm_sound)),
                    broadcasts.get(0).getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.ERROR_MESSAGE"));
            broadcasts.clear();
        }
        // None of the refused or failed attempts leaves a default or a MediaStore row.
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void aDownloadedTrackIsSetFromItsCachedCopy() throws Exception {
        // 3000 bytes, all of value 7, served as WAV, so the ringtone's content can be matched byte
        // for byte.
        byte[] body = new byte[3000];
        Arrays.fill(body, (byte) 7);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            setCanWriteSettings(true);
            shadowOf(host.app).grantPermissions(STORAGE);
            Activity screen = host.open(2);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.wav";
            Host.givePlaylist(2, new String[] { url }, new String[] { "Remote" }, new String[] { "" },
                    new String[] { "url" });
            Host.choose(screen, 0, 12); // download
            host.runStartedServices();
            // The ringtone is chosen only after the cache map reports the URL as cached.
            Host.waitFor(() -> AudioCacheService.getMap("audio_cache.dat").isCached(url));

            Host.choose(screen, 0, 1);
            assertTrue(ringtoneServiceStarted());
            assertEquals(Collections.singletonList(SetRingtoneService.RINGTONE_SET), actions());
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
            // The set ringtone holds exactly the downloaded bytes.
            try (InputStream in = host.app.getContentResolver().openInputStream(set)) {
                assertArrayEquals(body, in.readAllBytes());
            }
        } finally {
            // Stopped in finally, so a failed assertion still frees the port.
            server.stop(0);
        }
    }
}
