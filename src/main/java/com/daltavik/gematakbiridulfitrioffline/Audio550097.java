/*
 * Shows one audio playlist with playback controls and drives an AudioService and an
 * AudioCacheService from it. onCreate either builds the playlist directly from the track resource
 * arrays or asks Audio550097_PlaylistManager for it, and the manager's answers come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the receivers,
 * and onStop undoes all of this. Playback commands go to the service as intents, while its state
 * comes back through AudioServiceReceiver and the progressUpdater loop. Shuffle and repeat modes
 * persist in shared preferences, and a per-track context menu offers sound settings, sharing,
 * track info and cache downloads.
 */
package com.daltavik.gematakbiridulfitrioffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The three interfaces route the activity's own input: View clicks from the transport buttons and
 * mode indicators reach onClick, row taps reach onItemClick, and row long-presses reach
 * onCreateItemContextMenu and then onContextItemSelected.
 */
public class Audio550097
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * A single shared resolver; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentResolver helper = new AndromoActivity.ParentResolver();
    /**
     * -1 means not chosen yet, and onCreate fills it from AppInfo.
     */
    int accentColor = -1;
    /**
     * The activity's current playlist. It is replaced when the manager reports PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and in onServiceConnected it becomes the service's own Playlist object
     * when the two are isSameAs, so later changes to either one then show up in both.
     */
    private Playlist playlist;
    /**
     * Looked up again on every refreshPlaybackUi call and nulled in onStop, so a stale view from
     * before a stop is not reused; progressUpdater and the POSITION_CHANGED broadcast skip their
     * work while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached by setTrackTitle and cleared in playTrack and onStop, which forces the next title
     * update to find the view again; refreshPlaybackUi also treats null here as a reason to
     * overwrite the title.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean retaining;
    /**
     * Set when showRefreshAction runs before the options menu exists (refreshItem null);
     * onCreateOptionsMenu then shows the spinner. It is saved under "StartProgressWhenActionReady"
     * so the spinner survives recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * is expandable, and it is saved under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * The last text handed to setTrackTitle, kept even when the title view is missing. onCreate
     * restores it, and several checks compare it with the no_track string to tell a real title
     * from the placeholder.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
     * binds again while it is false.
     */
    private boolean audioBound = false;
    private boolean cacheBound;
    /**
     * Marks a bind request that is already in flight, so that onStart and playTrack do not bind
     * twice before onServiceConnected arrives; onStop unbinds when either this or audioBound is
     * set.
     */
    private boolean serviceStarted = false;
    /**
     * onStop cancels and clears this background reconciliation task if one is present.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheApi cacheBinder;

    /**
     * Feature switches for the context menu; onCreateItemContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The refresh entry of the options menu. It is null until onCreateOptionsMenu runs and stays
     * null when refreshNeeded is false, which is why showRefreshAction falls back to
     * progressPending.
     */
    private MenuItem refreshItem;

    /**
     * True only on a fresh launch that did not come from a notification. onServiceConnected or
     * refreshList consume it once, starting track 0 when conditions allow.
     */
    private boolean shouldAutoPlay;
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity; task callbacks post dialog and toast work
     * through it.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, read only when there is
     * no saved state; -1 means none. It takes priority over shouldAutoPlay and is reset to -1
     * after use.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    int trackInfoScrollY;

    /**
     * Together with pendingTrack, this remembers which sound action (1 ringtone, 2 notification, 3
     * alarm) and which row wait for a permission answer; -1 in both means nothing is pending.
     * Every exit path of the permission flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;

    /**
     * Contents of track info dialog 2, filled by showTrackInfo or the metadata callbacks and read
     * by onPrepareDialog; onSaveInstanceState stores them so a shown dialog can be rebuilt after
     * recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    boolean showingTrackInfo;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType playerType = StreamType.STREAM;
    /**
     * Reused by showToast, so rapid mode changes replace the visible text instead of queueing one
     * toast per tap.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Colours for the active and the inactive control states; these defaults hold until
     * applyThemeColors replaces them.
     */
    private int highlightColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Inflated by onCreateDialog(2); onPrepareDialog fills its sections and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track whose info lookup is in progress. It is saved as a parcelable under
     * "GettingTrackInfo", so after recreation onCreate sees a lookup was pending and loads the
     * playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    MetadataTask infoTask;
    /**
     * The value that isNewHtml compares against; a live stream whose URI matches it is shown
     * without a new Shoutcast lookup. It is volatile because task callbacks write it, and it is
     * saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared resolver, passing "material" as the parent key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities are listed in a string array resource rather than in
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the share text for one item: the title plus an optional "(album, artist, year)" part,
     * then the URI when the item can be shared, all passed through the listening_to format. When
     * there is no title, the bare URI is used instead. For title "Song", empty album, artist "Ann"
     * and year "1999", this gives "Song (Ann, 1999)".
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                text = title;

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, and the parts inside are joined with ", " in that fixed order.
                if (haveAlbum || haveArtist || haveYear) {
                    text += " (";

                    if (haveAlbum) {
                        text += album;

                        if (haveArtist) {
                            text += ", " + artist;
                        }

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveArtist) {
                        text += artist;

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }

                    text += ")";
                }

                // A shareable URI is appended after a single space, or on its own if the text so
                // far is empty.
                if (item.hasShareableUri()) {
                    text = text.length() > 0 ? text + " " : text;
                    text += item.uri;
                }
            } else {
                // Without a title, only the URI is used, and album, artist and year are ignored
                // even if they are present.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Every return, including the one for a null item, goes through the listening_to format,
        // so the result carries that string's wording even when text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs a ringtone, notification or alarm request once WRITE_EXTERNAL_STORAGE is granted. If
     * the permission is missing, it either shows a rationale dialog or asks directly, using the
     * same request code, so that onRequestPermissionsResult can finish the job with pendingTrack.
     * If the permission is already granted, it acts at once and clears the pending pair.
     */
    private void handleStoragePermission(int requestCode, int track) {
        // The pair is stored before the permission check, because the rationale dialog and
        // onRequestPermissionsResult both run later and read it instead of the arguments.
        pendingRequestCode = requestCode;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button requests the permission using pendingRequestCode; the
                // negative button and cancelling the dialog both abandon the request by resetting
                // the pair.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio550097.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        }
                );

                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

            return;
        }

        // Codes 1, 2 and 3 correspond to the context menu groups and choose the RingtoneManager
        // type; any other code does nothing but still clears the pending pair.
        switch (requestCode) {
            case 1:
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a saved copy no
     * older than maxAgeMillis. The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;

        intent = new Intent("com.daltavik.gematakbiridulfitrioffline.Audio550097.PlaylistManager.action.LOAD",
                null, this, Audio550097_PlaylistManager.class);
        // The same file name is used by savePlaylist, by expandPlaylist and by the load
        // PendingIntent built for download-and-play, so all of them address one saved playlist.
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILENAME",
                "Audio550097_playlist.json");
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a Shoutcast lookup by filling the info fields and switching from progress dialog 3
     * to info dialog 2. The UI work is posted through handler, so it runs on the handler's thread
     * whichever thread called in.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The lookup is over, so the task and the pending item are cleared before the post runs; a
        // configuration change after this point will not restart the lookup.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    // ShoutcastInfo.empty() is compared by identity, as a sentinel meaning no
                    // station data, so that case shows only the item title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // With a stream title, the dialog title becomes the item title, a blank
                        // line, and then the stream title; with an empty stream title, only the
                        // item title is shown.
                        infoTitle = info.getStreamTitle().length() > 0
                                ? item.title + lineSep + lineSep + info.getStreamTitle() : item.title;

                        // A nonzero status counts as online, and the listener, peak, maximum and
                        // bitrate lines follow, one per line, using the system line separator.
                        shoutcast += getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                    }

                    infoShoutcast = shoutcast;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // A fresh info dialog starts scrolled to the top instead of at an offset left
                    // over from an earlier track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, persists the choice under "PLAYLIST_MODE" and shows text as a toast if it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        Playlist playlist = null;

        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Choosing SHUFFLE reshuffles at once, and choosing SEQUENTIAL only changes the
                // flag here.
                this.playlist.shuffle();
            }
        }

        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // The service's list is shuffled again only when its order differs from the local
            // list; when both names refer to one shared object, the local shuffle already
            // reordered it and a second shuffle is avoided.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                // getShuffleMode reads this key first, so the stored value, and not the playlist
                // field, decides the mode shown next time.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SEQUENTIAL uses the plain shuffle icon in tintColor and SHUFFLE uses highlightColor; any
     * other mode resets both the icon and the tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        int color;

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in tintColor, ONE_TRACK switches to the repeat-one icon in
     * highlightColor, and ALL_TRACKS uses the repeat icon in highlightColor; the shared
     * setColorFilter call after the switch applies the final colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        int color;

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeHelper.getAttrColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the repeat mode to the service and to the local playlist, updates the indicator and
     * persists the mode under "REPEAT_MODE", the key getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {

            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Both buttons share one click listener, so callers tell OK from Cancel by the which argument;
     * cancelListener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create();

        alert.show();
    }

    /**
     * The pause button is shown only while the service is playing this activity's playlist; in any
     * other case the play button is visible, even if the service is playing some other list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null URI that differs from lastBadHtml. onPrepareDialog uses it to
     * skip a repeated Shoutcast lookup for a stream already found to have no station data.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Forgets the finished lookup: its task and the item it was for.
     */
    private void refreshTrackInfoDialog() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * A failed lookup removes the progress dialog and says so.
     */
    private void trackInfoFailed() {
        // Clears the lookup state at once, while the dialog removal and toast are posted to run on
        // the handler's thread.
        refreshTrackInfoDialog();
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    Toast.makeText(Audio550097.this,
                            R.string.unable_to_get_track_info,
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * A newly shown track info dialog starts at the top.
     */
    private void updateTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing is pending once the track info dialog is about to show.
     */
    private void prepareTrackInfo() {
        pendingItem = null;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * gives for it exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Explains why the write settings permission is needed, then opens the system settings screen
     * for this package with request code 50. onActivityResult uses that code to resume the sound
     * action stored in the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrack = track;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.daltavik.gematakbiridulfitrioffline"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * Puts a newly loaded playlist into the service while keeping the playing track selected. If
     * the service's list is neither identical to nor the same as the new list, it returns and
     * leaves the service alone. Otherwise it picks the current index from the service's own list
     * when that index still points at the playing item, and if not, it searches the new list by
     * item and then by URI. The new list then takes over the service's player state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.logState();

                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Example: if the service's index is 3 and its item 3 matches
                    // getCurrentItem(), index 3 is kept; if they differ, the current item is
                    // searched for in newPlaylist, for instance by URI at index 5, and that index
                    // is used instead.
                    int playTrack = servicePlaylist.getCurrentIndex();

                    // If the current track index is valid and in the
                    // correct location in the old playlist, keep
                    // it as the current track.
                    if (playTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(playTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem current_track = audioService.getCurrentItem();

                        if (current_track != null) {
                            // Try to figure out what track is
                            // currently playing by comparing
                            // streaming URLs and file names.
                            playTrack = newPlaylist.indexOf(current_track);

                            if (playTrack == -1) {
                                playTrack = newPlaylist.indexOfUri(current_track.uri);
                            }
                        } else {
                            playTrack = -1;
                        }
                    }

                    // An index of -1 or one outside newPlaylist leaves the list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(playTrack)) {
                        newPlaylist.setCurrentIndex(playTrack);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            // Playback of the new list starts from position 0 of whatever track is chosen next.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the colours of the transport controls. When accentColor is -1, the highlight comes from
     * the toolbar theme's active colour, and if the theme attribute is missing, the previous
     * highlightColor is kept. The inactive tint for the shuffle and repeat indicators is derived
     * from the highlight, using the same theme.
     */
    private void applyThemeColors(int accentColor) {
        int theme;

        if (accentColor == -1) {
            theme = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                accentColor = ThemeHelper.getActiveColor(ThemeHelper.getThemedContext(this, theme));
                highlightColor = accentColor;
            }
        } else {
            highlightColor = accentColor;
        }

        // tintColor falls back to highlightColor when the toolbar theme attribute is 0, so the
        // indicators then look the same as the active controls.
        tintColor = highlightColor;
        theme = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            tintColor = ThemeHelper.getInactiveColor(ThemeHelper.getThemedContext(this, theme), highlightColor);
        }

        ImageView img = (ImageView)findViewById(R.id.play);

        if (img != null) {
            img.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.pause);

        if (img != null) {
            img.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(highlightColor);
        }

        TextView position = (TextView)findViewById(R.id.time_current);

        if (position != null) {
            position.setTextColor(highlightColor);
        }

        img = (ImageView)findViewById(R.id.prev);

        if (img != null) {
            img.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.next);

        if (img != null) {
            img.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_shuffle);

        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_repeat);

        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        position = (TextView)findViewById(R.id.time_total);

        if (position != null) {
            position.setTextColor(highlightColor);
        }
    }

    /**
     * Starts SetRingtoneService for one track, passing the item, the playlist's asset folder and
     * the sound type. Before that it checks for external storage, a playlist, a valid row, a
     * non-live stream, and telephony when a ringtone is wanted; each failed check ends with a
     * toast. The outcome arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int track, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }

                if (item != null) {
                    // A live stream has no fixed file to install, so it is rejected with a message
                    // that names the sound type.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.assetFolder);
                        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is found lazily and then cached, so calls made before the controls stub is inflated
     * are ignored rather than failing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes the activity's playlist current in the service and starts playing a track. The item is
     * read through the adapter, so nothing plays until refreshList has created one. The service
     * gets the same Playlist object, the start position is reset, and the play action is sent with
     * TRACK_INDEX. The service is then bound if needed, or else the UI is refreshed straight away.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            // The index is set before the service receives the list, so the service starts from
            // the row that was picked.
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResuming(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TRACK_INDEX", track);
            startService(intent);
            // The cached title view is dropped so that the next setTrackTitle looks the view up
            // again.
            trackTitleView = null;

            // While no binding exists, a bind is requested and onServiceConnected will refresh the
            // UI; with a bound service the refresh happens now.
            if (!audioBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Called when the user selects a contextual menu item.

     * @param item The menu item that was selected.

     * @return true if processing of the menu item is complete, otherwise false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each menu item's id is the row position given by menu.add in onCreateItemContextMenu,
        // and its group number selects the action, so menuItemId is used as a track index
        // throughout.
        int menuItemId = item.getItemId();

        if (menuItemId != -1) {
            switch (item.getGroupId()) {
                case 1: // Set as ringtone
                    if (ringtoneEnabled) {
                        // When settings can be written, the flow moves on to the storage
                        // permission; otherwise it detours through the system write settings
                        // screen, and onActivityResult comes back to handleStoragePermission.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, menuItemId);
                            return true;
                        }

                        requestWriteSettingsPermission(1, menuItemId);

                        return true;
                    }
                    break;
                case 2: // Set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, menuItemId);
                            return true;
                        }

                        requestWriteSettingsPermission(2, menuItemId);

                        return true;
                    }
                    break;
                case 3: // Set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, menuItemId);
                            return true;
                        }

                        requestWriteSettingsPermission(3, menuItemId);

                        return true;
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        Intent intent = null;

                        // The share text falls back to the app name only when describeItem returns
                        // empty text; a missing item or playlist shows an error toast and sends
                        // nothing.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemId);

                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this,
                                            accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6: // Track Info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);

                        if (audioItem != null) {
                            audioItem.type.isLive();

                            // Storing the item before showDialog(3) matters, because
                            // onPrepareDialog for the progress dialog reads pendingItem to start
                            // the lookup.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                            // Each request gets a fresh id from IdGenerator, so its PendingIntent
                            // does not match, and replace, one created for an earlier download.
                            int requestCode = IdGenerator.nextId();
                            Playlist list = playlist;
                            String title = audioItem.title;
                            // This PLAY intent, carrying the track index, the playlist id and the
                            // manager's action prefix, is wrapped in a PendingIntent and handed to
                            // the cache service with the download, instead of being started now.
                            Intent intent = new Intent("com.daltavik.gematakbiridulfitrioffline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TRACK_INDEX",
                                    menuItemId);
                            intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYER_TYPE", 0);

                            if (list != null) {
                                intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYLIST_ID",
                                        list.id);
                            }

                            intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio550097_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TITLE", title);
                            }

                            // The playlist is saved before the load PendingIntent is built, since
                            // that intent names the same playlist file.
                            savePlaylist();
                            Intent loadIntent = Audio550097_PlaylistManager.createLoadIntent(this,
                                    "Audio550097_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.nextId(), loadIntent, 0);
                            intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    intent, 0);

                            // If the cache service is not bound, the download is requested by
                            // starting it with a DOWNLOAD intent that carries the URI, AUTOPLAY
                            // true and the PendingIntent.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.daltavik.gematakbiridulfitrioffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12:
                    // Only remote, non-live tracks can be queued; with the cache service bound the
                    // item is queued directly, and otherwise the service is started with a
                    // DOWNLOAD intent that has AUTOPLAY set to false.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                                return true;
                            }

                            Intent intent = new Intent("com.daltavik.gematakbiridulfitrioffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; when it is not bound, the selection
                    // is still consumed without doing anything.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14: // Play
                case 15:
                    playTrack(menuItemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16: // Pause
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; for any other row nothing is sent.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.startPosition = 0;
                        audioService.setResuming(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                        return true;
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.startPosition = 0;
                        audioService.setResuming(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                        return true;
                    }
                    break;
                case 18:
                    // Restarts a track from the beginning. For the current row of the playing
                    // list, the player seeks to 0; the cached progress for the URI is reset when
                    // the cache service is bound. The rows are redrawn only when something was
                    // actually reset.
                    if (audioService != null && playlist != null) {
                        boolean live;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                            audioService.startPosition = 0;
                            audioService.setResuming(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(menuItemId), 0);
                            }

                            live = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(menuItemId), 0);
                                live = true;
                            } else {
                                live = false;
                            }
                        }

                        if (live) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19: // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);

                        if (audioItem != null) {
                            // Deletion goes straight to the bound cache service, or else through a
                            // DELETE intent that starts the service.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.daltavik.gematakbiridulfitrioffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        } else {
                            break;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }

            // A branch that breaks out of the switch still arrives here, so a disabled or failed
            // action consumes the selection; only unknown groups and item id -1 reach the base
            // class.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Called when the context menu for a track is being built.

     * @param menu The context menu that is being built.

     * @param position The position of the track in the playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row. Each entry's item id is the row position, which
        // onContextItemSelected uses as the track index. Track info appears only when the row has
        // an item, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. If the permission was
        // granted, the stored action continues with the storage permission; if it was refused, the
        // pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the activity's playlist to the service and starts from its current index,
            // or from 0 when there is no playlist. With no service bound, the click does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;


                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next are sent to the
                // service; otherwise only the local cursor moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.movePrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes, starting from the persisted
                // mode, not the playlist field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

                return;
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // step with its own toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, because it decides autoplay, state restore and playlist
        // reload later in this method.
        boolean hasSavedInstanceState = savedInstanceState != null;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio550097_activity_title);

        // The transport controls live in a ViewStub that is inflated here; View.NO_ID leaves the
        // inflated root with the id from its own layout. Every findViewById for the controls
        // depends on this step running first.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton)findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because the recycler is used here without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }

        boolean showingInfo = false;
        boolean gettingInfo = false;

        // Restores the fields written by onSaveInstanceState, using the same keys. A saved
        // pendingItem means a track info lookup was pending.
        if (hasSavedInstanceState) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A saved title is shown at once, so the title bar does not flash empty before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            if (!hasSavedInstanceState) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            startedFromNotification = intent.
                    getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher gives true; a launch with "fromNotification"
        // set, or any recreation, gives false, so a rotation never restarts playback.
        shouldAutoPlay = !hasSavedInstanceState && !startedFromNotification;

        // When the manager is idle, an expandable playlist is requested through loadPlaylist and a
        // fixed one is built on the spot; when the manager is already busy, its result will arrive
        // by broadcast, and only the flags and spinner are set up here.
        if (!Audio550097_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio550097_track_types,
                    R.array.Audio550097_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAge;

                // A track info dialog being shown or looked up forces a fresh load (maximum age
                // 0); otherwise a saved copy up to 24 * 60 * 60 * 1000 = 86,400,000 ms old is
                // accepted.
                if (showingInfo || gettingInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 24 * 60 * 60 * 1000L;
                }

                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, taking
                // its modes from preferences, so refreshList can show it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio550097/playlist_783769_633438_550097";
                expander = expander.addTracks(this,
                        R.array.Audio550097_track_files,
                        R.array.Audio550097_track_titles,
                        R.array.Audio550097_track_descriptions,
                        R.array.Audio550097_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            if (!hasSavedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio550097_track_types,
                        R.array.Audio550097_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Only the expanding case shows the spinner; a load already in progress gets no
            // progress indicator.
            if (Audio550097_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives the colours from the toolbar theme; onToolbarSwatchReady may later call again
        // with a real accent colour.
        applyThemeColors(-1);
    }

    /**
     * Runs the setup that needs the service: it takes the service from the binder, refreshes the
     * UI, restarts the paused blink, reconciles playlists and consumes any pending autoplay
     * request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            refreshPlaybackUi();

            // A paused service playing this playlist makes the elapsed time blink, matching what
            // the Paused broadcast does.
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks takes the activity's playlist; a service already
                // playing the same list keeps its own object, which then replaces the activity's
                // copy and is handed to the adapter, so both sides share one list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResuming(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResuming(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack takes priority over shouldAutoPlay, and either one is used at most
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    playTrack(0);
                    shouldAutoPlay = false;
                }
            }

            // The indicators show the persisted modes, since the service may have applied its own.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /**
     * On connection, the shared cache file "audio_cache.dat" is loaded and this activity's own
     * cache file is merged into it; on disconnection, only the flags are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;

            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.loadCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio550097_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        final AlertDialog dialog;

        // Dialog 2 is the track info view, and dialog 3 is the indeterminate progress shown while
        // a lookup runs. Both are built once and refilled in onPrepareDialog, and removeDialog(3)
        // forces the progress dialog to be rebuilt the next time.
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Closing the info dialog by OK or by cancel clears showingTrackInfo, so a
                        // later recreation does not bring it back.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            return dialog;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels a running lookup and forgets its item; when
            // no task exists, the dialog is left for the normal dismissal.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog_) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is always kept in the action bar while it is enabled, and is removed
        // from the menu otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists. A spinner requested before the
        // menu existed is applied now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its callback cannot show a dialog on a destroyed
        // activity; the service reference is dropped as well.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        // Starts as OFF, so the repeat_mode_off case can pass it unchanged.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";

                // With a prepared service, the share text is built from the service's now-playing
                // text, ignoring the no_track placeholder, plus a shareable URI; otherwise the
                // current playlist item is described; when both come out empty, the app name is
                // used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri()) {
                        nowPlaying = nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying;
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeItem(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            // Shuffle items return false after being handled, so they also reach the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retval = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retval = false;
                break;
            // Repeat items need a playlist; without one they are not applied and go to the base
            // class instead.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    retval = true;
                } else {
                    retval = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    retval = true;
                } else {
                    retval = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    retval = true;
                } else {
                    retval = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The list position is saved before expansion starts, so refreshList can restore it
            // when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                retval = false;
                break;
        }

        // Items that were not fully handled here are passed on to the base class.
        if (!retval) {
            // Anything not marked handled goes to the base class, whose result becomes the return
            // value.
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The visible row and player state are saved on every pause, so refreshList can scroll
        // back after recreation.
        savePlaybackState();

        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Filling is skipped unless the info dialog is meant to be shown and its view exists.
            // Each section's heading, divider line and text are shown together when the field is
            // non-empty and hidden together when it is not.
            if (!showingTrackInfo || trackInfoView == null) {
                break;
            }

            TextView text;
            View head;
            View line;

            text = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (text != null) {
                // A missing or empty title shows the track_has_no_title string instead of a blank
                // line.
                text.setText(infoTitle != null && infoTitle.length() > 0 ?
                        infoTitle : getString(R.string.track_has_no_title));
            }

            head = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (infoArtist != null && infoArtist.length() > 0) {
                if (head != null) {
                    head.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(infoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (head != null) {
                    head.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            head = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (head != null) {
                    head.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(infoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (head != null) {
                    head.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            head = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (infoYear != null && infoYear.length() > 0) {
                if (head != null) {
                    head.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(infoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (head != null) {
                    head.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            head = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (head != null) {
                    head.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(infoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (head != null) {
                    head.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            head = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (infoDescription != null && infoDescription.length() > 0) {
                if (head != null) {
                    head.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(infoDescription);
                    text.setVisibility(View.VISIBLE);
                } else {
                    // Without a description text view, the case ends here, and the scroll position
                    // is not restored.
                    break;
                }

                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    // The scroll is posted so it runs after the dialog has laid out its content;
                    // an earlier scrollTo could not reach the saved offset.
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            } else {
                if (head != null) {
                    head.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            break;
        case 3:
            // Opening the progress dialog starts a lookup for pendingItem. Live streams query
            // Shoutcast data unless their URI is already marked bad; other tracks read tag
            // metadata, from an asset file descriptor or through ImageLoadTask with the URI. Each
            // outcome removes the progress dialog.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.Callback listener =
                                new MetadataTask.Callback() {
                            @Override
                            public void onShoutcastReceived(ShoutcastInfo info) {
                                if (info != null) {
                                    // Data counts as usable when its status is nonzero or it is
                                    // the empty sentinel; otherwise the URI is recorded as bad, so
                                    // the next request skips the lookup, and the dialog shows the
                                    // track without station data.
                                    if (info.status != 0 || info == ShoutcastInfo.empty()) {
                                        showTrackInfo(item, info);
                                    } else {
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                }
                            }

                            @Override
                            public void onError(int messageResId) {
                                trackInfoFailed();
                            }

                            @Override
                            public void onError(String html, int status) {
                                // On status -3 or -1, remember the returned page.
                                if (status == -3 || status == -1) { lastBadHtml = html; }
                            }
                        };

                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        infoTask = task;
                        //noinspection unchecked
                        task.execute(item.uri);
                    } else {
                        // A URI already known to be bad shows the basic info straight away without
                        // starting a task.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    MetadataTask.Callback listener = new MetadataTask.Callback() {
                        @Override
                        public void onMetadataReceived(AudioMetadata md) {
                            removeDialog(3);       // loading dialog
                            refreshTrackInfoDialog();
                            infoTitle = item.title;
                            if (md != null) {
                                infoArtist = md.artist;
                                infoAlbum = md.album;
                                infoYear = md.year;
                            } else {
                                infoArtist = "";
                                infoAlbum = "";
                                infoYear = "";
                            }
                            infoShoutcast = "";
                            infoDescription = item.description;
                            updateTrackInfoState();
                            showingTrackInfo = true;
                            prepareTrackInfo();
                            showDialog(2);         // track info dialog
                        }

                        @Override
                        public void onError(int messageResId) {
                            trackInfoFailed();
                        }
                    };

                    if (item.isAsset()) {
                        TrackInfoTask task = new TrackInfoTask(listener);
                        infoTask = task;

                        try {
                            AssetFileDescriptor descriptor;
                            String file = item.uri;
                            // Asset tracks are stored relative to the playlist's asset folder;
                            // with folder "audio" and URI "a.mp3", the file opened is
                            // "audio/a.mp3", and with no folder it is just the URI.
                            String folder = playlist.assetFolder;

                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }

                            descriptor = getAssets().openFd(file);

                            //noinspection unchecked
                            task.execute(descriptor);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared, and
                            // the posted block reports the failure and still shows the info dialog
                            // built from the item's own fields.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(Audio550097.this,
                                                R.string.unable_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                        // Shows the track info screen with only the item's own title and description.
                                        removeDialog(3);       // loading dialog
                                        refreshTrackInfoDialog();
                                        prepareTrackInfo();
                                        infoTitle = item.title;
                                        infoArtist = "";
                                        infoAlbum = "";
                                        infoYear = "";
                                        infoShoutcast = "";
                                        infoDescription = item.description;
                                        updateTrackInfoState();
                                        showingTrackInfo = true;
                                        showDialog(2);         // track info dialog
                                    }
                                });
                            }
                        }
                    } else {
                        ImageLoadTask task = new ImageLoadTask(listener);
                        infoTask = task;
                        //noinspection unchecked
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the loading dialog goes and the failure toast appears.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);      // loading dialog
                            Toast.makeText(Audio550097.this,
                                    R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entries that match the persisted shuffle and repeat modes, so the menu
        // reflects preferences rather than the playlist object.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            SubMenu modeSubmenu = modeItem.getSubMenu();

            if (modeSubmenu != null) {
                modeItem = modeSubmenu.findItem(getShuffleMode() ==
                                Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            // Starts as the off entry, so a missing submenu or an unmatched mode leaves OFF
            // checked.
            int id = R.id.repeat_mode_off;

            if (subMenu != null) {
                switch (getRepeatMode()) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                }

                modeItem = subMenu.findItem(id);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ones handleStoragePermission requested with. A grant finishes the
        // stored action for pendingTrack, and a denial does nothing. The pending pair is cleared
        // in every case, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, the manager's saved status decides the refresh when
        // returning to the screen: EXPANDED starts another expansion, SAVED loads the file with a
        // 24 hour maximum age, and any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio550097_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark again.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the keys that onCreate reads back. The scroll offset is taken from the live info
        // view only while that dialog is showing; otherwise the previously stored value is kept.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Services are bound and receivers registered on every start, because onStop releases all
        // of them.
        playerType = PodcastPreferences.getStreamType(this);

        if (!audioBound && !serviceStarted) {
            serviceStarted = true;

            // The first bind sends a START action with player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.daltavik.gematakbiridulfitrioffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The cache flag stores bindService's return value, so a failed bind is tried again on
            // the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only if it is not already
        // registered, which onStop marks by setting the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.daltavik.gematakbiridulfitrioffline.broadcast.STATE_CHANGED");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                    "com.daltavik.gematakbiridulfitrioffline.Audio550097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.Audio550097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.Audio550097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.Audio550097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.Audio550097.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The UI is redrawn from whatever service state is known now; a fresh bind redraws it
        // again in onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it,
        // which avoids a second write racing the first.
        if (playlistExpandable && !Audio550097_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected, because
        // serviceStarted is set when bindService is called.
        if (audioBound || serviceStarted) {
            unbindService(audioConnection);
            audioBound = false;
            serviceStarted = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache service reference is dropped when unbinding, which makes cacheFileExists
            // and the context menu actions use their unbound paths.
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes the next start look them up again, and the refresh
        // spinner is hidden until a new request shows it.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        // The blinker stops with the screen; onServiceConnected starts it again while paused.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor) {
        // A swatch of -1 means no toolbar colour, so the control bar keeps its background; the
        // accent colour is applied either way.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Publishes the current playlist through Audio550097_PlaylistManager.setLoadedPlaylist, then
     * starts the SAVE action with the shared playlist file name.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.daltavik.gematakbiridulfitrioffline.Audio550097.PlaylistManager.action.SAVE",
                null, this, Audio550097_PlaylistManager.class);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILENAME",
                "Audio550097_playlist.json");
        Audio550097_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches a PlaylistAdapter on the first call and only swaps its playlist on later calls. It
     * scrolls to the "listIndex" row saved by savePlaybackState, then consumes any pending
     * autoplay request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio550097));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // A pending autoplay starts only when the service is stopped, or paused on a different
            // playlist. For example, a service paused on this same list is left paused, and the
            // request is discarded anyway.
            if (autoPlayTrack >= 0) {
                boolean playIt = false;
                boolean sameList = false;

                sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playIt = true;
                } else if (audioService.isPaused() && !sameList) {
                    playIt = true;
                }

                if (playIt) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                shouldAutoPlay = false;
            } else if (shouldAutoPlay) {
                boolean playIt = false;
                boolean sameList = false;

                sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playIt = true;
                } else if (audioService.isPaused() && !sameList) {
                    playIt = true;
                }

                if (playIt) {
                    playTrack(0);
                }

                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Starts a full rebuild of the playlist from the four resource arrays. An empty playlist with
     * this list's name, modes and owner is published to the manager first, and the manager is
     * asked to save once expanding finishes. The result arrives as PLAYLIST_EXPANDED, and the
     * spinner shows until then.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander;
        Intent intent;

        intent = new Intent("com.daltavik.gematakbiridulfitrioffline.Audio550097.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio550097_PlaylistManager.class);

        expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio550097/playlist_783769_633438_550097";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio550097_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio550097_track_files);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio550097_track_titles);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio550097_track_descriptions);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio550097_track_types);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILENAME",
                "Audio550097_playlist.json");
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    private SharedPreferences getPrefs() {
        // One fixed preferences file holds the persisted shuffle and repeat modes; the list
        // position and player state go to the activity's own preferences instead.
        return getSharedPreferences(
                "com.daltavik.gematakbiridulfitrioffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550097_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int id;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);

        }

        return getString(id);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view cannot be found, so the saved state and
        // the placeholder checks still see the latest text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * With the menu item present, its action view becomes the progress layout; otherwise
     * progressPending makes onCreateOptionsMenu show it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF; valueOf throws
     * IllegalArgumentException if the stored text is not one of the mode names. The playlist and
     * the service are consulted only when the preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.
                    getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Handles the manager's broadcasts: a loaded or expanded playlist replaces the current one, a
     * failed load starts an expansion, and errors while expanding hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.daltavik.gematakbiridulfitrioffline.Audio550097.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean playlistWasChanged = false;

                if (audioService != null) {
                    // Set when the service holds no playlist or holds one isSameAs the activity's
                    // previous list; when set, the new list is put into the service again after
                    // syncServicePlaylist.
                    playlistWasChanged = audioService.getPlaylist() == null ||
                            playlistWasChanged || audioService == null ||
                            audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio550097_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    // The loaded playlist takes over, but its modes are overwritten with the
                    // persisted ones, so preferences decide shuffle and repeat.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load, the playlist is written back, together with the modes that
                    // were just reapplied.
                    savePlaylist();

                    if (playlistWasChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // After a load, a paused service playing this playlist restarts the elapsed
                    // time blink, in the same way as onServiceConnected.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.daltavik.gematakbiridulfitrioffline.Audio550097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy means the playlist is rebuilt from resources, with its
                // answer arriving as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.daltavik.gematakbiridulfitrioffline.Audio550097.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistWasChanged = false;

                if (audioService != null) {
                    playlistWasChanged = audioService.getPlaylist() == null ||
                            playlistWasChanged || audioService == null ||
                            audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio550097_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistWasChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the expanded playlist was null.
                hideRefreshAction();
            } else if ("com.daltavik.gematakbiridulfitrioffline.Audio550097.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.daltavik.gematakbiridulfitrioffline.Audio550097.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText = intent.
                        getStringExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // The status extra is a PlaylistStatus name; only ERROR_EXPANDING has a
                    // visible effect, since it stops the spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Clears the spinner if the menu item exists, and clears progressPending in any case, so a
     * later menu build will not show it again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Works like getRepeatMode for shuffle, using "PLAYLIST_MODE" and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.
                    getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the
        // check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager;
        boolean hasTelephony = true;

        // If the telephony service is unavailable, the device is assumed to have a phone; only
        // PHONE_TYPE_NONE counts as no telephony.
        if ((telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)) != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both are received, and
     * neither triggers any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Updates the controls from service broadcasts. Every broadcast is ignored unless the service
     * is playing this activity's playlist, so another list's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.daltavik.gematakbiridulfitrioffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.STATE");
                intent.getIntExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYER_TYPE", 0);

                // Playing refreshes the whole playback UI and stops the blink; Paused shows the
                // play button and starts the blink; Stopped resets the seek bar and clears a real
                // title; Preparing shows the new title and resets the position to 0:00.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop, a real title is replaced by an empty string, while a title
                        // already showing no_track is left as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // Rows are redrawn after every state change, so per-row playing or paused markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.daltavik.gematakbiridulfitrioffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need a seek bar that has already been found; before the first
                // refreshPlaybackUi, they are dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.daltavik.gematakbiridulfitrioffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.daltavik.gematakbiridulfitrioffline.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra(
                        "com.daltavik.gematakbiridulfitrioffline.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text becomes the no_track placeholder; a non-empty one
                // arriving while the service is stopped and a real title is shown blanks the title
                // instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.daltavik.gematakbiridulfitrioffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.daltavik.gematakbiridulfitrioffline.broadcast.ERROR".equals(action)) {
                String text =
                        intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings cache entries for this playlist in line with files on disk and
     * the player's state, then redraws the rows if anything changed. owner must be set before
     * execute, because every step reads the activity's fields through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio550097 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                boolean wifiAvailable = NetworkChecker.isConnected();
                boolean networkAvailable = NetworkChecker.isConnected();

                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item so that no row matches it.
                    AudioItem audioItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);

                        if (playlistItem == null) {
                            continue;
                        }

                        String uri = playlistItem.uri;
                        boolean isCurrent = playlistItem.isSameTrack(audioItem);

                        if (owner.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);

                            // A saved entry whose file is gone loses its saved flag; a downloaded
                            // entry becomes saved when its file exists and falls back to NONE when
                            // it does not.
                            if (cacheItem.saved) {
                                if (!(wifiAvailable && owner.cacheFileExists(cacheItem.fileName))) {
                                    owner.cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (wifiAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setSaved(uri, true);
                                } else {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheItemState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheItemState state = cacheItem.state;

                            // Entries still QUEUED are queued again while the network is up, but
                            // only for remote, non-live tracks; PLAYING or STREAMING entries that
                            // are not the current track become STOPPED.
                            if (networkAvailable && state == CacheItem.CacheItemState.QUEUED) {
                                if (playlistItem.isRemote() && !playlistItem.type.isLive()) {
                                    owner.cacheService.queueDownload(playlistItem.uri);
                                }
                            } else if ((state == CacheItem.CacheItemState.PLAYING ||
                                    state == CacheItem.CacheItemState.STREAMING) &&
                                    (!samePlaylist || !isCurrent)) {
                                owner.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing and PAUSED while paused; a stopped service leaves the
                        // entry alone.
                        if (samePlaylist && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                } else {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                }

                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the saved and downloaded flags are
                    // reconciled, and play states are left unchanged.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);

                        if (playlistItem == null) {
                            continue;
                        }

                        String uri = playlistItem.uri;

                        if (owner.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);

                            if (cacheItem.saved) {
                                if (wifiAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }

                                owner.cacheService.setSaved(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                    continue;
                                }

                                if (wifiAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setSaved(uri, true);
                                } else {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheItemState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // The rows are redrawn only for a pass that finished without being cancelled and that
            // changed something.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Stores the first fully visible row as "listIndex", using 0 when none is fully visible, along
     * with the playlist's player state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (trackIndex == -1) {
                trackIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", trackIndex);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * The test for whether broadcasts and controls concern this screen: the service is bound, a
     * playlist exists, and the service's playlist isSameAs it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Redraws the seek bar, the times, the title and the buttons from the service. When the
     * service is unbound or playing another list, everything is reset to the idle state and the
     * rows are redrawn. For a prepared track, the maximum, position, duration and title are filled
     * in and progress polling starts if it is playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else {
                seekBar.setEnabled(true);
            }

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text is written only when no title view is cached yet,
                // or when the placeholder or no title is showing, so an error message set by a
                // broadcast is not overwritten.
                if (trackTitleView == null || (statusText == null ||
                        statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String time = "0:00";
                int position = audioService.getPosition();

                // A position or duration of -1 is shown as 0:00; otherwise TimeFormatter formats
                // the value for display.
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }

                setCurrentTimeText(time);
                time = "0:00";

                int duration = audioService.getDuration();

                if (duration != -1) {
                    time = TimeFormatter.format(duration);
                }

                setTotalTimeText(time);
                boolean playing = audioService.isPlaying();

                if (playing) {
                    // The first progress tick comes 1000 ms from now; progressUpdater keeps
                    // rescheduling itself while the service is playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser) {
                            // Only drags by the user seek, because setProgress calls from the
                            // updater report fromUser false; the time label follows the drag even
                            // when another list is playing.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

            // Reached only with a bound service playing this list, because the idle branch
            // returned earlier.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void stopBlinking() {
        // Stopping the blink also makes the time visible again, since the last tick may have left
        // it invisible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the elapsed time's visibility through blinkVisible, which makes the position
     * flash while paused.
     */
    private RepeatingTimer blinker = new RepeatingTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reschedules itself only while the service is
     * playing, so pausing or stopping ends the loop on the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other tapped row starts playing through playTrack.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
}
