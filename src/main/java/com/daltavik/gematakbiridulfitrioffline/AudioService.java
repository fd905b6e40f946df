package com.daltavik.gematakbiridulfitrioffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist that a screen hands it, with MediaPlayer. The screens bind to it (action
 * START) and send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it tells them what happens
 * through local broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED, ERROR).
 */
public class AudioService extends Service {
    private static final String PREFIX = "com.daltavik.gematakbiridulfitrioffline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * The running instance, for the playlist managers' static calls (made on their worker
     * thread). Null while no service runs.
     */
    private static volatile AudioService instance;

    /** Where a resumed track starts, in milliseconds. */
    public int startPosition;
    private boolean resuming;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private int playerType;
    /**
     * A PLAY that came without a playlist waits here until onPlaylistLoaded brings the playlist
     * with this id. -1 means nothing waits.
     */
    private int pendingTrackIndex = -1;
    private String pendingPlaylistId;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private final PlayerListener playerListener = new PlayerListener();

    // Sends the position every second while playing
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (action.equals(ACTION_PLAY)) {
            if (intent.hasExtra(EXTRA_TRACK_INDEX)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null && (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))) {
                    // Download and play without this playlist: have the screen's manager load it,
                    // and play the track once onPlaylistLoaded brings it.
                    pendingTrackIndex = index;
                    pendingPlaylistId = playlistId;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingTrackIndex = -1;
                    }
                } else if (state == PlaybackState.Paused && playlist != null && playlist.isValidIndex(index)
                        && AudioItem.areSame(playlist.getItem(index), currentItem)) {
                    // The paused track goes on where it stopped
                    resume();
                } else {
                    play(index);
                }
            } else if (state == PlaybackState.Paused) {
                resume();
            }
        } else if (action.equals(ACTION_PAUSE)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                stopForeground(false);
            }
        } else if (action.equals(ACTION_STOP)) {
            stop();
        } else if (action.equals(ACTION_PREVIOUS)) {
            if (playlist != null) {
                playlist.movePrevious();
                play(playlist.getCurrentIndex());
            }
        } else if (action.equals(ACTION_NEXT)) {
            if (playlist != null) {
                playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Hands a freshly loaded playlist to the running service, which plays the track that a
     * download-and-play request left waiting for it. Called on the manager's worker thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.pendingTrackIndex >= 0
                            && (service.pendingPlaylistId == null || service.pendingPlaylistId.equals(loaded.id))) {
                        int index = service.pendingTrackIndex;
                        service.pendingTrackIndex = -1;
                        service.setPlaylist(loaded);
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * Hands an expanded playlist to the running service, which takes it in place of the same
     * list while nothing plays. Called on the manager's worker thread.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.isStopped() && expanded.isSameAs(service.playlist)) {
                        service.setPlaylist(expanded);
                    }
                }
            });
        }
    }

    public void setResuming(boolean resuming) {
        this.resuming = resuming;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playing track goes on; the new list takes the playback state, and a list that is let
     * go of reads as stopped, so its rows show no playing track.
     */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // Whether the current track comes from the network rather than from the assets or the cache
    public boolean isStreaming() {
        return streaming;
    }

    // Whether the player holds a prepared track (playing or paused)
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    // The position in milliseconds, or -1 when unknown
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    // The duration in milliseconds, or -1 when unknown (as for a live stream)
    public int getDuration() {
        return isPrepared() && !currentItem.type.isLive() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The player may still report the old position while it seeks
            broadcastPosition(position);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // The current track's title, or its uri when it has none; empty without a track
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Makes the track current and prepares it: an asset from the playlist's asset folder, a
     * remote file from the cache when it holds a copy, otherwise by its URL.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = playlist.getItem(index);
        streaming = false;
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));

        player = new MediaPlayer();
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.assetFolder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                String path = currentItem.uri;
                AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
                if (!currentItem.type.isLive() && map != null && map.isCached(path)) {
                    path = map.getPath(path);
                } else {
                    streaming = true;
                }
                player.setDataSource(path);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
        startPlaying();
    }

    // Starts the foreground notification and the position updates
    private void startPlaying() {
        startForeground(NOTIFICATION_ID, buildNotification());
        handler.removeCallbacks(positionUpdater);
        handler.postDelayed(positionUpdater, 1000);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    // Stops and tells the screens that the current track can't be played
    private void fail() {
        String title = getNowPlayingText();
        stop();
        send(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_service_error_playing, title)));
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastPosition(int position) {
        send(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", position));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // The playing notification opens the owning screen
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setCategory(NotificationCompat.CATEGORY_SERVICE);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true);
            int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (resuming && startPosition > 0) {
                mp.seekTo(startPosition);
            }
            mp.start();
            setState(PlaybackState.Playing);
            startPlaying();
        }

        // Moves on by the repeat mode, over the playlist's (shuffled or not) order
        @Override
        public void onCompletion(MediaPlayer mp) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            if (playlist == null) {
                stop();
            } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                play(playlist.getCurrentIndex());
            } else if (repeatMode != Playlist.RepeatMode.ALL_TRACKS && playlist.isLastInOrder()) {
                stop();
            } else {
                playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED);
                play(playlist.getCurrentIndex());
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            return true;
        }
    }
}
