/*
 * Shows a fixed list of audio tracks, plays them through a bound AudioService, and mirrors that
 * service's state in a seek bar, time labels, play and pause buttons and the list rows. The
 * playlist comes one of two ways. It is built straight from four resource arrays, or, when
 * Playlist.isExpandable says so, the Audio300747_PlaylistManager service loads, expands and saves
 * it, passes it back through its static current-playlist slot and reports the outcome by local
 * broadcast. Per-row context actions set a track as a ringtone, notification or alarm sound after
 * permission round trips, share it, fetch its metadata behind a progress dialog, or drive
 * AudioCacheService downloads. onStart binds the services and registers the receivers, and onStop
 * undoes both; onServiceConnected reconciles the two playlists and triggers any pending autoplay.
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
 * Serves as the click listener for the transport buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back for each row, so row taps and row context menus all
 * land in this activity.
 */
public class Audio300747 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Read once in onCreate; after that it is passed to AppInfo.getAppName to build the fallback
	 * share text when no track text is available.
	 */
	int themeColor = -1;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private static boolean legacyMode = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Each receiver is created and registered with the local broadcast manager in onStart, then
	 * unregistered and set back to null in onStop; null therefore means not registered, which
	 * stops onStart from registering twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop; the task's onPostExecute only redraws when it was not
	 * cancelled.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The playlist this screen lists. It may be replaced by the manager's loaded or expanded
	 * playlist, or by the service's own instance when onServiceConnected finds both describe the
	 * same playlist, so other code must not keep a copy of the reference.
	 */
	private Playlist playlist;
	/**
	 * Mirrors whatever setTrackTitle last displayed, including the no_track placeholder; it is
	 * saved across recreation and compared against that placeholder to decide whether a title may
	 * be overwritten.
	 */
	private String statusText;
	/**
	 * True only on a fresh launch that did not come from a notification; cleared once autoplay of
	 * the first track has been attempted, so later bindings do not restart playback.
	 */
	private boolean shouldAutoPlay;
	/**
	 * Together with pendingTrackIndex, remembers a sound-setting action (codes 1, 2, 3) across the
	 * asynchronous permission screens; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences each time the activity starts.
	 */
	private StreamType streamType = StreamType.STREAM;

	/**
	 * The inflated layout of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog is up; it is saved and restored, and on recreation it makes
	 * onCreate load the playlist with no age limit.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * The values the track info dialog shows. They are filled before showDialog(2) and survive
	 * recreation through the saved state; a null or empty value hides the matching row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private Toast toast = null;
	/**
	 * The item whose information is being fetched. The prepare step of dialog 3 reads it to choose
	 * which task to start, and it is saved as a Parcelable so the fetch can begin again after
	 * recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running lookup task, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	MetadataTask infoTask;
	/**
	 * Text handed back by a failed stream lookup with error type -3 or -1. hasNewHtml compares a
	 * stream URI against it to decide whether to query the stream again, and it is saved under the
	 * key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Start values only; applyThemeColors replaces both in onCreate and again when the toolbar
	 * swatch is ready, and the shuffle and repeat icons are tinted with them.
	 */
	private int activeColor = -536870913, inactiveColor = -536870913;
	/**
	 * serviceBinding is true from the bindService call until onStop; serviceBound becomes true in
	 * onServiceConnected. Checking both in onStart stops a second bind while one is in flight, and
	 * onStop unbinds when either is set.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	/**
	 * Holds bindService's return value, so a failed bind leaves it false and onStop does not try
	 * to unbind.
	 */
	private boolean cacheBound;

	private AudioCacheApi pendingConnection;

	/**
	 * The seek bar and title view are dropped in onStop and looked up again lazily, so they always
	 * refer to the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Whether the track list needs the playlist manager. It decides whether onStop saves the
	 * playlist and whether onRestart reloads or re-expands it, and it survives recreation in the
	 * saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private int toolbarColor;
	/**
	 * Each flag gates both the matching context menu entry and the matching branch in
	 * onContextItemSelected, so turning one off removes the entry and also ignores a selection
	 * made from an older menu.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true,
			alarmEnabled = true, shareEnabled = true;
	private boolean shareMenuEnabled = true; // Display an action bar menu item for sharing?
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh spinner made before the options menu existed;
	 * onCreateOptionsMenu honours it.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * The visibility the blink timer will apply to the current time label on its next tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Rotation read from the default display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. Whichever of refreshList or onServiceConnected first sees both a playlist and
	 * the service consumes it.
	 */
	private int pendingAutoPlayTrack = -1;
	/** Blinks the current time view while playback is paused. */
	private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
				} else {
                    currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipping after each tick makes the label alternate between shown and hidden;
				// stopBlinking forces it visible again because the timer may stop on a hidden
				// tick.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Static, so one resolver is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

	/**
	 * Untitled items fall back to their URI with no details. Titled items get artist, album and
	 * year in parentheses, skipping empty parts, then the URI when it is shareable. Example: title
	 * Song, artist Ann, no album, year 1999 gives Song (Ann, 1999). The result always goes through
	 * the listening_to format string; a null item yields that string with an empty title.
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
		String title = "";
		if (currentItem != null) {
			title = currentItem.title;
			if (title == null || title.length() <= 0) {
				String uri = currentItem.uri;
				if (uri != null && uri.length() > 0) {
					title = currentItem.uri;
				} else {
					title = "";
				}
			} else {
				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;
				boolean noArtist = false;
				if (artist == null || artist.length() <= 0) {
					noArtist = true;
				}
				boolean noAlbum = true;
				if (album != null && album.length() > 0) {
					noAlbum = false;
				}
				boolean noYear = true;
				if (year != null && year.length() > 0) {
					noYear = false;
				}
				// Parentheses are added only if at least one of artist, album or year is
				// non-empty, so a bare title stays bare.
				if (!noArtist || !noAlbum || !noYear) {
					String nowPlayingText = title + " (";
					if (!noArtist) {
						nowPlayingText += artist;
						if (!noAlbum) {
							nowPlayingText += ", " + album;
							if (!noYear) {
								nowPlayingText += ", " + year;
							}
						} else if (!noYear) {
							nowPlayingText += ", " + year;
						}
					} else if (!noAlbum) {
						nowPlayingText += album;
						if (!noYear) {
							nowPlayingText += ", " + year;
						}
					} else if (!noYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
					title = nowPlayingText;
				}
				// Only titled items reach here; untitled ones already show the URI as their title.
				if (currentItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += currentItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Before API 23 the write-settings permission comes with the install, so only newer releases
	 * need the runtime check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Audio300747.this);
		}
		return true;
	}

	/**
	 * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as no
	 * phone. That case hides the ringtone entry and makes setAsSound refuse ringtone requests.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Request code 50 marks the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. The result code is not consulted; the permission is checked
	 * again, and a grant continues to the storage permission step with the remembered action.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Got the new permission!
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					// Both pending values must still be set; a cancel or refusal in the dialog
					// clears them, and then nothing resumes.
					handleStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Remembers the request code and track so an asynchronous permission answer can resume the
	 * action. Request codes 1, 2 and 3 become the ringtone, notification and alarm sound types. The
	 * pending values are cleared on refusal, on cancel, and after the direct path runs.
	 */
	private void handleStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Without storage permission the action waits for onRequestPermissionsResult, which
		// replays it using pendingTrackIndex; with the permission the sound is set at once.
		if (ContextCompat.checkSelfPermission(Audio300747.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We do not have permission yet.
	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            //Show an explanation to the user *asynchronously* -- don't block
	            //this thread waiting for the user's response! After the user
	            //sees the explanation, try again to request the permission.
	        	showPermissionDialog(getString(R.string.file_save_permission_request),
	        			new DialogInterface.OnClickListener() {
	        		@Override
					public final void onClick(DialogInterface dialog, int which) {
	        			switch (which) {
	        			case DialogInterface.BUTTON_POSITIVE:
	        				// The pending code, 1, 2 or 3, becomes the permission request code, so
	        				// onRequestPermissionsResult can tell which sound type to set.
	        				ActivityCompat.requestPermissions(
	        						Audio300747.this,
	        						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	        						pendingRequestCode);
	        				break;
	        			default:
	        				pendingRequestCode = -1;
	        				pendingTrackIndex = -1;
	        				break;
	        			}
	        		}
	        	},
	        	new DialogInterface.OnCancelListener() {
	        		@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
	        	});
	        } else {
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(
	            		this,
	            		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	            		requestCode);
	        }
		} else {
			// We already have permission.
			switch (requestCode) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared after the direct path so a later permission result cannot replay the same
			// action.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for ringtones, that the device has telephony; each failure
	 * shows a toast and returns. On success it starts SetRingtoneService with the item, the
	 * playlist's asset folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.AUDIO_FOLDER",
							playlist.assetFolder);
					intent.putExtra("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.RINGTONE_TYPE",
							soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the ringtone, notification and alarm types are accepted; any other type throws
	 * IllegalArgumentException. setAsSound calls this on its error paths, so its soundType must be
	 * one of these.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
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
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int id = menuItem.getItemId();
		if (id != -1) {
			final int group = menuItem.getGroupId();
			Intent intent = null;
			AudioItem item;
			switch (group) {
			case 1: // Ringtone
				if (ringtoneEnabled) {
					// Sound actions may need two permissions. Write-settings comes first, through
					// the system screen, which resumes in onActivityResult; storage follows
					// through handleStoragePermission.
					if (canWriteSettings()) {
						handleStoragePermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
					return true;
				}
				break;
			case 2: // Notification
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
					return true;
				}
				break;
			case 3: // Alarm
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
					return true;
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					if (playlist != null) {
						String text = null;
						item = playlist.getItem(id);
						if (item != null) {
							text = buildNowPlayingText(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppInfo.getAppName(Audio300747.this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
						               R.string.error_could_not_get_selected_item,
						               Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
					               R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					// The intent is set only when a share text was built; otherwise a toast was
					// shown, and the selection still counts as handled.
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 6: // Information
				if (null != playlist) {
					item = playlist.getItem(id);
					if (null != item) {
						if (!item.type.isLive()) {
							// Dialog 3 is the progress dialog; its onPrepareDialog step reads
							// gettingTrackInfo and starts the matching lookup task.
							gettingTrackInfo = item;
							showDialog(3);
						} else {
							gettingTrackInfo = item;
							showDialog(3);
						}
					}
				}
				break;
			case 11: // download
				if (playlist != null) {
					item = playlist.getItem(id);
					// Only remote, non-live tracks can be downloaded. A PLAY intent for
					// AudioService naming this track and playlist is wrapped as a PendingIntent
					// handed to the cache service with autoplay set. A second PendingIntent that
					// reloads the saved playlist rides inside it.
					if (item != null && item.isRemote() && !item.type.isLive()) {
						int callId = IdGenerator.nextId();
						Playlist thisPlaylist = playlist;
						String title = item.title;
						Intent callback = new Intent("com.daltavik.gematakbiridulfitrioffline.audio.action.PLAY",
								null,
								Audio300747.this,
								AudioService.class);
						callback.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TRACK_INDEX", id);
						callback.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYER_TYPE", 0);
						if (thisPlaylist != null) {
							callback.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYLIST_ID", thisPlaylist.id);
						}
						callback.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio300747_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							callback.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TITLE", title);
						}
						// Asks the manager to write the current playlist to
						// Audio300747_playlist.json, the file the attached load intent names.
						savePlaylist();
						Intent loadIntent = Audio300747_PlaylistManager.createLoadIntent(this, "Audio300747_playlist.json");
						// A fresh IdGenerator id gives this PendingIntent a request code distinct
						// from the play callback's, so neither replaces the other.
						PendingIntent pending = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
						callback.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYLIST_LOAD_INTENT", pending);
						final PendingIntent playIntent = PendingIntent.getService(this, callId, callback, 0);
						if (playIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts the service with the URI, autoplay on and the play
							// callback.
							if (null != cacheService) {
								cacheService.startDownload(item.uri, false, true, playIntent);
							} else {
								intent = new Intent("com.daltavik.gematakbiridulfitrioffline.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI", item.uri);
								intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUTOPLAY", true);
								intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText(this,
				                    R.string.error_unable_to_start_audio_service,
				                    Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			case 12: // queue
				if (playlist != null) {
					item = playlist.getItem(id);
					if (item != null && item.isRemote() && !item.type.isLive()) {
						// Same direct-or-intent pattern as the download case, but with autoplay
						// off and no callback, so the file is only queued.
						if (null != cacheService) {
							cacheService.queueDownload(item.uri);
						} else {
							intent = new Intent("com.daltavik.gematakbiridulfitrioffline.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI", item.uri);
							intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			case 13: // cancel
				// Cancelling needs the bound cache service; there is no intent path for it.
				if (playlist != null && cacheService != null) {
					item = playlist.getItem(id);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;
			case 14: // play precached item
			case 15: // play streaming item
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
	            return true;
			case 16: // pause
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track; startPosition 0 and resuming false are set before the action is
				// sent.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setResuming(false);
					intent = new Intent(audioService.getPauseAction(),
							null,
							Audio300747.this,
							audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setResuming(false);
					intent = new Intent(audioService.getStopAction(),
							null,
							Audio300747.this,
							audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 18: // clear
				if (audioService != null && playlist != null) {
					boolean updated = false;
					// For the current track the player also seeks to 0; for any other row only the
					// cache's stored progress is reset. Without a cache service a non-current row
					// changes nothing, and the list is not redrawn.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setResuming(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(id), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(id), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19: // delete
				if (playlist != null) {
					item = playlist.getItem(id);
					if (item != null) {
						// Deleting uses the bound cache service when available and otherwise a
						// DELETE intent carrying the URI.
						if (null != cacheService) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							intent = new Intent("com.daltavik.gematakbiridulfitrioffline.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI", item.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * The same click listener serves both buttons, so it must tell them apart by its which
	 * argument; dismissing with back or a touch outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
        	.setMessage(message)
        	.setPositiveButton(android.R.string.ok, onClickListener)
        	.setNegativeButton(android.R.string.cancel, onClickListener)
        	.setOnCancelListener(onCancelListener)
        	.create()
        	.show();
	}

	/**
	 * Records the pending action, then asks the user to allow changing system settings. OK opens
	 * the system screen with request code 50; any other button or a cancel clears the pending
	 * values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
    			new DialogInterface.OnClickListener() {
    		@Override
			public final void onClick(DialogInterface dialog, int which) {
    			switch (which) {
    			case DialogInterface.BUTTON_POSITIVE:
    				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    				// The package URI opens the settings page for this app only.
    				intent.setData(Uri.parse("package:com.daltavik.gematakbiridulfitrioffline"));
    				startActivityForResult(intent, 50);
    				break;
    			default:
    				pendingRequestCode = -1;
    				pendingTrackIndex = -1;
    				break;
    			}
    		}
    	},
    	new DialogInterface.OnCancelListener() {
    		@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
    	});
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService;
	 * neither action changes any state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }
	}

	/**
	 * The Playlist travels through the manager's static current-playlist slot, not the intent, so
	 * it must be set before the service starts; the service writes it to the named file and
	 * answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.daltavik.gematakbiridulfitrioffline.Audio300747.PlaylistManager.action.SAVE",
				null,
				this,
				Audio300747_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILENAME",
				"Audio300747_playlist.json");
		Audio300747_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, which adopts its playlist, or PLAYLIST_NOT_LOADED,
	 * which leads to an expansion. The age limit is 0 or 86400000 ms, one day, as chosen by
	 * onCreate, and one day from onRestart.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadPlaylistIntent = new Intent("com.daltavik.gematakbiridulfitrioffline.Audio300747.PlaylistManager.action.LOAD",
				null,
				this,
				Audio300747_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILENAME",
				"Audio300747_playlist.json");
		loadPlaylistIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * Hands the manager an empty playlist carrying the name, the stored modes and the owner class,
	 * then asks it to fill that playlist from the four track resource arrays and save the result.
	 * The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.daltavik.gematakbiridulfitrioffline.Audio300747.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio300747_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// Same name as the playlist onCreate builds directly.
		builder.name = "Audio300747/playlist_783769_633438_300747";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio300747_PlaylistManager.setCurrentPlaylist(builder.build());
		expandPlaylistIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio300747_track_files);
		expandPlaylistIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio300747_track_titles);
		expandPlaylistIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio300747_track_descriptions);
		expandPlaylistIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio300747_track_types);
		expandPlaylistIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILENAME",
				"Audio300747_playlist.json");
		expandPlaylistIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandPlaylistIntent);
		showRefreshing();
	}

	/**
	 * Holds the shuffle and repeat choices under PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.daltavik.gematakbiridulfitrioffline.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL, and parses it with valueOf, which
	 * throws IllegalArgumentException for a name the enum lacks. Only when no preferences object
	 * is available does it fall back to the playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences preferences = getPrefs();
		if (null != preferences) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Same scheme as getShuffleMode, with OFF as the default and final fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;
		SharedPreferences preferences = getPrefs();
		if (null != preferences) {
			repeatMode = Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Shuffling reorders the local playlist right away; switching back to SEQUENTIAL
			// leaves the current order untouched here.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// When the service holds the same instance, or its order already matches the local
			// one, the second shuffle is skipped, so the service plays in the order the list
			// shows.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode sees the new value at once.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through its setter and the local playlist through its field; the
	 * icon is updated and the choice stored either way, even with no playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Creates the adapter on first use and otherwise only swaps its playlist, then scrolls to the
	 * saved listIndex. With both a playlist and the service it tries autoplay: a pending track
	 * first, else track 0 on a fresh launch. Example: the service is paused on this same playlist,
	 * so nothing starts, yet the pending track is still dropped.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (null == recyclerView.getAdapter()) {
			// The activity is passed three times: as context, as item-click listener and as
			// context-menu listener.
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio300747);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// listIndex lives in this activity's own preferences, not in the file from
		// getPrefs.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (null != preferences) {
			// listIndex is written by savePlaybackState; 0 is used until it has run once.
			int firstShowing = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstShowing);
			}
		}
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay starts only when the service reports itself stopped, or when it is
				// paused on a different playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else if (shouldAutoPlay) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// Reached when nothing is pending; shouldAutoPlay is already false.
				return;
			}
			shouldAutoPlay = false;
		}
	}

	private void stopBlinking() {
		if (blinkTimer == null || currentTimeView == null) {
			return;
		}
		blinkTimer.stop();
		// The timer may stop on a hidden tick, so the label is forced visible.
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			// Shuffle keeps whatever drawable is set and only switches to the active tint.
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != repeatButton) {
			int color;
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				// One-track repeat swaps in its own drawable; off and all-tracks share the plain
				// repeat drawable and differ only in tint.
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeHelper.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Display a pop-up toast notification.
	 *
	 * @param text
	 *            The text to display.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// A single Toast is reused, so a new message replaces the text of the one on screen;
			// null or empty text shows nothing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio300747_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Always returns audio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * False for null and for text equal to lastBadHtml; any other text counts as new.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/** Forgets the finished lookup: its task and the item it was for. */
	private void refreshTrackInfoDialog() {
		infoTask = null;
		gettingTrackInfo = null;
	}

	/** A newly shown track info dialog starts at the top. */
	private void updateTrackInfoState() {
		trackInfoScrollY = 0;
	}

	/** Nothing is pending once the track info dialog is about to show. */
	private void prepareTrackInfo() {
		gettingTrackInfo = null;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts at its current index, while pause and stop
	 * forward actions. Previous and next go through the service only when it holds this playlist;
	 * otherwise they just move the local selection and redraw. The indicators toggle shuffle and
	 * cycle repeat.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		if (view != null) {
			switch (view.getId()) {

			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(),
							null,
							Audio300747.this,
							audioService.getClass());
					// With no playlist the play intent asks for track 0.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
							null,
							Audio300747.this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null,
							Audio300747.this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(),
							null,
							Audio300747.this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Nothing plays here; only the highlighted row moves.
					playlist.movePrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
				               R.string.error_no_playlist,
				               Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(),
							null,
							Audio300747.this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
				               R.string.error_no_playlist,
				               Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				// Any mode other than SEQUENTIAL counts as on, so the toggle always lands on one
				// of the two values.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				int resId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					resId = R.string.repeating_current_song;
					setRepeatMode(repeatMode, getString(resId));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					resId = R.string.repeating_all_songs;
					setRepeatMode(repeatMode, getString(resId));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					resId = R.string.repeat_is_off;
					setRepeatMode(repeatMode, getString(resId));
					break;
				default:
					break;
				}
				break;

			default:
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio300747_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout with its own id; if inflation yields no view the
			// stub is hidden.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Declares that adapter changes never change the RecyclerView's own size, so it can skip a
		// full relayout on updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 means the theme colour has not been read yet.
		if (-1 == themeColor) {
			themeColor = AppInfo.getThemeColor(this);
		}

		boolean savedTrackInfo = false;
		if (savedInstanceState != null) {
			// Keys mirror those written in onSaveInstanceState; a saved gettingTrackInfo means a
			// lookup was under way and sets savedTrackInfo.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != gettingTrackInfo) {
				savedTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Shows again the title that was displayed before recreation.
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			if (savedInstanceState == null) {
				// Read only on a fresh start; after recreation the same intent would otherwise
				// replay the autoplay.
				pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a launcher start gives true; a start from the notification, or any recreation,
		// gives false.
		shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

		// While the manager is already loading or expanding, no second request is made; its
		// broadcast will deliver the playlist, and only a running expansion restarts the spinner.
		if (!Audio300747_PlaylistManager.isLoadingOrExpanding(Audio300747.this)) {
			playlistExpandable = Playlist.isExpandable(Audio300747.this,
					R.array.Audio300747_track_types,
					R.array.Audio300747_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Expandable playlists are first loaded from the saved file; the reply arrives as
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(showingTrackInfo || savedTrackInfo
						? 0L // No age restrictions if user is viewing track info
						: 86400000L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio300747.this);
				builder.name = "Audio300747/playlist_783769_633438_300747";
				Playlist.PlaylistExpander expander = builder.addTracks(Audio300747.this,
						R.array.Audio300747_track_files,
						R.array.Audio300747_track_titles,
						R.array.Audio300747_track_descriptions,
						R.array.Audio300747_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// On a fresh start the flags are computed; after recreation the restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(Audio300747.this,
						R.array.Audio300747_track_types,
						R.array.Audio300747_track_files);
			}
			if (Audio300747_PlaylistManager.isExpanding(Audio300747.this)) {
				showRefreshing();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects colours from the toolbar theme; onToolbarSwatchReady applies them again
		// later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(Audio300747.this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(Audio300747.this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
		        ProgressDialog progressDialog = new ProgressDialog(Audio300747.this);
		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);
		        // Cancelling the progress stops the lookup and removes the dialog, so the next
		        // showDialog(3) builds and prepares a new one; with no task running the cancel
		        // does nothing more.
		        progressDialog.setOnCancelListener(
		        		new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (null != infoTask) {
									infoTask.cancel(true);
									infoTask = null;
									gettingTrackInfo = null;
									removeDialog(3);
								}
							}
			        	});
		        return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is forced into the toolbar with its icon, or removed entirely when
		// disabled.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set, and refreshMenuItem lets
		// showRefreshing swap in the spinner. A spinner requested earlier starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this,
				(LinearLayout)findViewById(com.daltavik.gematakbiridulfitrioffline.R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (null != infoTask) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;
		// Unbinding already happened in onStop; the reference is only dropped here.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		Intent intent;
		switch (id) {
		case R.id.share:
			// Get title as it might not be the same as in the playlist
			String out = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					out = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasShareableUri()) {
						if (out.length() > 0) {
							out += " ";
						}
						out += currentItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// buildNowPlayingText already appends the shareable URI.
				out = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (out.length() == 0) {
				out = getString(R.string.listening_to, AppInfo.getAppName(Audio300747.this, themeColor));
			}
			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, out);
			startActivity(sendIntent);
			return true;

		case R.id.goto_current_track:
			// Always answers that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;

		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(),
						null,
						Audio300747.this,
						audioService.getClass());
				startService(intent);
			}
			return true;

		case R.id.refresh:
			// Saving first keeps the scroll position, which refreshList restores once the expanded
			// playlist arrives.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
        retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Only the description restores the saved scroll offset, posted so it runs
						// after the new text is laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			if (null != gettingTrackInfo) {
				final AudioItem item = gettingTrackInfo;
				// For a live stream whose URI matches lastBadHtml the network query is skipped and
				// empty info is shown at once.
				if (item.type.isLive()) {   // SHOUTcast stream
					if (hasNewHtml(item.uri)) {
						gettingTrackInfo = item;
						final MetadataTask.Callback callback =
							new MetadataTask.Callback() {
								@Override
								public void onShoutcastReceived(ShoutcastInfo shoutcastInfo) {
									showTrackInfo(item, shoutcastInfo);
								}
								@Override
								public void onError(int errorId) {
									gettingTrackInfo = null;
									infoTask = null;
									removeDialog(3);
									Toast.makeText(Audio300747.this, errorId, Toast.LENGTH_LONG).show();
								}
								@Override
								public final void onError(String shoutcast, int errorType) {
									// Only error types -3 and -1 keep the returned text
									if (errorType != -3 && errorType != -1) {
										return;
									}
									lastBadHtml = shoutcast;
								}
						};
						// The task is stored before it starts so the progress dialog's cancel can
						// reach it.
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						infoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {    // streaming AAC or media file
					// Non-live items use a TrackInfoTask on an asset descriptor for bundled files
					// and an ImageLoadTask on the URI otherwise; both report through the same
					// callback.
					gettingTrackInfo = item;
					final MetadataTask.Callback callback =
						new MetadataTask.Callback() {
							@Override
							public final void onMetadataReceived(AudioMetadata metadata) {
								// Remove the pending dialog
								removeDialog(3);
								refreshTrackInfoDialog();

								// Fill in the available track info fields
								trackInfoTitle = item.title;
								if (metadata != null) {
									trackInfoArtist = metadata.artist;
									trackInfoAlbum = metadata.album;
									trackInfoYear = metadata.year;
								}
								else {
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;

								// Now show the track info dialog
								updateTrackInfoState();
								showingTrackInfo = true;

								prepareTrackInfo();

								showDialog(2);
							}
							@Override
							public void onError(int errorId) {
								gettingTrackInfo = null;
								infoTask = null;
								removeDialog(3);
								Toast.makeText(Audio300747.this, errorId, Toast.LENGTH_LONG).show();
							}
					};
					// If the asset cannot be opened, the state is cleared so the next request
					// starts over. The error toast and what is known of the item are posted rather
					// than shown inside dialog preparation.
					if (item.isAsset()) {
						TrackInfoTask task = new TrackInfoTask(callback);
						infoTask = task;
						try {
							String trackUri = item.uri;
							String folder = playlist.assetFolder;
							// Example: asset folder music and URI a.mp3 open music/a.mp3; a null
							// or empty folder opens the URI as given.
							if (folder != null && !"".equals(folder)) {
								trackUri = folder + "/" + trackUri;
							}
							AssetFileDescriptor afd = getAssets().openFd(trackUri);
							task.execute(afd);
						} catch(IOException ioe) {
							ioe.printStackTrace();
							infoTask = null;
							gettingTrackInfo = null;
							if (null != handler) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showToast(getString(R.string.unable_to_query_metadata, item.uri));
										// Remove the pending dialog and show a track info dialog with a subset of the information available.
										removeDialog(3);
										refreshTrackInfoDialog();

										prepareTrackInfo();

										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;

										// Now show the track info dialog
										updateTrackInfoState();
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						ImageLoadTask task = new ImageLoadTask(callback);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			} else if (null != handler) {
				// With nothing to look up, the posted runnable removes the progress dialog and
				// reports the failure instead of starting a task.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Remove the pending dialog and show an error message
						removeDialog(3);
						Toast.makeText(Audio300747.this,
								R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				menuItem = subMenu.findItem(repeatModeId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 1:
	        case 2:
	        case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission to save the file granted
	                // - Do what was previously scheduled.
	            	switch (requestCode) {
					case 1:
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
						break;
					case 2:
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
						break;
					case 3:
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
						break;
					default:
						break;
					}
	            }
	            break;
	        }
	        default: {
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	        }
	    }
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus playlistStatus = Audio300747_PlaylistManager.readStatus(Audio300747.this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// onPause clears this flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
		if (null != gettingTrackInfo) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
	    		trackInfoScrollY = scrollView.getScrollY();
	    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
	    super.onStart();
		streamType = PodcastPreferences.getStreamType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.daltavik.gematakbiridulfitrioffline.audio.action.START", null, Audio300747.this, AudioService.class);
			intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter actionFilter = new IntentFilter("com.daltavik.gematakbiridulfitrioffline.broadcast.STATE_CHANGED");
			actionFilter.addAction("com.daltavik.gematakbiridulfitrioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			actionFilter.addAction("com.daltavik.gematakbiridulfitrioffline.broadcast.POSITION_CHANGED");
			actionFilter.addAction("com.daltavik.gematakbiridulfitrioffline.broadcast.TRACK_CHANGED");
			actionFilter.addAction("com.daltavik.gematakbiridulfitrioffline.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (null != audioReceiver) {
				broadcastManager.registerReceiver(audioReceiver, actionFilter);
			}
		}
		IntentFilter actionFilter;
		if (ringtoneReceiver == null) {
			actionFilter = new IntentFilter("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.RINGTONE_SET");
			actionFilter.addAction("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) {
				broadcastManager.registerReceiver(ringtoneReceiver, actionFilter);
			}
		}
		if (playlistReceiver == null) {
			actionFilter = new IntentFilter("com.daltavik.gematakbiridulfitrioffline.Audio300747.PlaylistManager.broadcast.PLAYLIST_LOADED");
			actionFilter.addAction("com.daltavik.gematakbiridulfitrioffline.Audio300747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			actionFilter.addAction("com.daltavik.gematakbiridulfitrioffline.Audio300747.PlaylistManager.broadcast.PLAYLIST_SAVED");
			actionFilter.addAction("com.daltavik.gematakbiridulfitrioffline.Audio300747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			actionFilter.addAction("com.daltavik.gematakbiridulfitrioffline.Audio300747.PlaylistManager.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver) {
				broadcastManager.registerReceiver(playlistReceiver, actionFilter);
			}
		}

		updatePlayerUi();
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    // Saves only when the manager is not already saving or expanding; an expansion is started
	    // with SAVE_AFTER_EXPANDING and saves its own result.
	    if (playlistExpandable && !Audio300747_PlaylistManager.isSavingOrExpanding(Audio300747.this)) {
	    	savePlaylist();
	    }

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropped so the next updatePlayerUi or setTrackTitle looks the views up again.
		titleView = null;
		seekBar = null;
		hideRefreshing();
		// onServiceConnected starts the blinking again while paused.
		stopBlinking();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int fontRgb) {
        // -1 means no swatch. fontRgb goes to applyThemeColors, where -1 falls back to the toolbar
        // theme.
        if (swatchRgb != -1) {
        	toolbarColor = swatchRgb;
    		LinearLayout control_panel = (LinearLayout) findViewById(R.id.music_controls);
    		if (control_panel != null) {
    			control_panel.setBackgroundColor(toolbarColor);
    		}
        }
        applyThemeColors(fontRgb);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely, so this screen mirrors only
            // its own playback.
            if (!isPlayingThisPlaylist()) {
            	return;
            }
            RecyclerView.Adapter adapter;
            if ("com.daltavik.gematakbiridulfitrioffline.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.STATE");
                int playerType = intent.getIntExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYER_TYPE", 0);
                // Preparing resets progress and shows pause; Playing refreshes everything; Paused
                // shows play and starts blinking the time; Stopped resets progress and blanks a
                // real title. The list is redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(strState)) {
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
					case Playing:
		                updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The no_track placeholder is left as is; any other title is blanked.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
                }
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.daltavik.gematakbiridulfitrioffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra, defaulting to 0, drives both the bar and the time label.
					int seekPosition = intent.getIntExtra("com.daltavik.gematakbiridulfitrioffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.daltavik.gematakbiridulfitrioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; while stopped, a real title on
				// screen is blanked rather than replaced.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
	        } else if ("com.daltavik.gematakbiridulfitrioffline.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("com.daltavik.gematakbiridulfitrioffline.broadcast.ERROR".equals(action)) {
	        	String message = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.ERROR_MESSAGE");
	        	if (message != null) {
					setTrackTitle(message);
				}
	        }
	    }
	}

    /**
     * A load adopts the manager's playlist, reapplies the stored modes, reconciles it with the
     * service, refreshes the screen and saves. A failed load starts an expansion. An expansion is
     * adopted the same way without saving and ends the spinner. Of the errors, only an expansion
     * error changes anything, hiding the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String status;
            if ("com.daltavik.gematakbiridulfitrioffline.Audio300747.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	boolean serviceUsesPlaylist = true;
        		// Decided before the playlist field is replaced: the service counts as using this
        		// screen's playlist when it has none at all or holds the same one as the old
        		// field.
        		if (audioService == null
        				|| (audioService.getPlaylist() != null
        				 && !audioService.getPlaylist().isSameAs(playlist))) {
        			serviceUsesPlaylist = false;
        		}
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio300747_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
            } else if ("com.daltavik.gematakbiridulfitrioffline.Audio300747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.daltavik.gematakbiridulfitrioffline.Audio300747.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		boolean serviceUsesPlaylist = true;
        		if (audioService == null
        				|| (audioService.getPlaylist() != null
        				 && !audioService.getPlaylist().isSameAs(playlist))) {
        			serviceUsesPlaylist = false;
        		}
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio300747_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not a playlist came back.
				hideRefreshing();
			} else if ("com.daltavik.gematakbiridulfitrioffline.Audio300747.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.daltavik.gematakbiridulfitrioffline.Audio300747.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name the enum lacks.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshing();
						break;
					default:
						break;
					}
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
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * service's current track selected when it plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				// When the service holds a playlist other than the old playlist object, but the
				// same playlist as the new one, the service's current track is found again in the
				// new list. Example: the service's index 4 no longer matches the item it is
				// playing, which sits at index 2 of the new list, so the new playlist's current
				// index becomes 2.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					// A different playlist in the service is left untouched and not replaced.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The index is trusted only while it still points at the item the service is
					// playing; otherwise the item itself is looked up, then its URI.
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							trackIndex = newPlaylist.indexOf(serviceItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state into the new playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Bind to the audio service and bring the player UI in line with its state.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; the null checks that follow cover an
			// empty reference.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this screen's playlist. A
				// service holding the same playlist shares its instance with this screen and the
				// adapter, so index changes on either side are seen by both.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResuming(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResuming(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Autoplay fires at most once per flag: the pending track if there is one, else
				// track 0 on a fresh launch.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					shouldAutoPlay = false;
				} else if (shouldAutoPlay) {
					playTrack(0);
					shouldAutoPlay = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Clears the lookup state, then posts the dialog work to the handler, which was created with
	 * the activity, so it runs on that thread. With real stream info, the stream title follows the
	 * item title after a blank line. The details list status, current and unique listeners, peak,
	 * maximum and bitrate, one per line.
	 */
	private void showTrackInfo(AudioItem item,
			ShoutcastInfo shoutcastInfo) {
		infoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			final ShoutcastInfo thisInfo = shoutcastInfo;
			final AudioItem thisAudio = item;
			handler.post(
					new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);   // Hide progress dialog
					String metadataText;
					// Identity comparison: only null or the shared empty instance means there is
					// no stream data.
					if (thisInfo == null || thisInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = thisAudio.title;
						metadataText = "";
					} else {
						// Example: title Radio with stream title Song becomes Radio, a blank line,
						// then Song.
						String lineSeparator = System.getProperty("line.separator");
						if (thisInfo.getStreamTitle().length() > 0) {
							trackInfoTitle = thisAudio.title + lineSeparator + lineSeparator + thisInfo.getStreamTitle();
						} else {
							trackInfoTitle = thisAudio.title;
						}
						int flag = thisInfo.status;
						String radioStationStatus;
						// Any non-zero status counts as online.
						if (0 != flag) {
							radioStationStatus = getString(R.string.metadata_status_online);
						} else {
							radioStationStatus = getString(R.string.metadata_status_offline);
						}
						metadataText = radioStationStatus
								+ lineSeparator + getString(R.string.metadata_current_listeners,
												thisInfo.currentListeners, thisInfo.uniqueListeners)
								+ lineSeparator + getString(R.string.metadata_peak_listeners,
												thisInfo.peakListeners)
								+ lineSeparator + getString(R.string.metadata_max_listeners,
												thisInfo.maxListeners)
								+ lineSeparator + getString(R.string.metadata_bitrate,
												thisInfo.bitrate);
					}
					trackInfoShoutcast = metadataText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = thisAudio.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(thisAudio.uri);
				}
			});
		}
	}

	/**
	 * Bind to the cache service and load its cache files.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// loadCache runs first, then mergeAndDeleteCache for this activity's own cache file.
			cacheService.loadCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio300747_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingConnection = null;
		}
	};

	/**
	 * Background task that checks the cache service's entries against files on disk and against
	 * the audio service's playback, returning whether any row changed. The activity field must be
	 * set before execution, and the loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio300747 activity;

	    @Override
		protected void onCancelled() {
	    }

	    @Override
		protected Boolean doInBackground(Void... params) {
			boolean refreshNeeded = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both flags come from the same connectivity check. When offline, cachedFileFound
				// is always false, so saved entries are marked unsaved and downloaded ones reset
				// to NONE.
				boolean allowCaching = NetworkChecker.isConnected();
				boolean allowDownload = NetworkChecker.isConnected();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int size = activity.playlist.size();
					for(int i = 0 ; i < size && !isCancelled() ; i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							// When the service plays another playlist, currentItem is
							// AudioItem.empty(), and each row is compared against that empty item.
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (activity.cacheService.containsItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								if (cacheItem.saved) {
                                    boolean cachedFileFound = allowCaching
                                    		&& activity.cacheService != null
                                    		&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    		&& new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                    if (!cachedFileFound) {
                                        activity.cacheService.setSaved(itemUri, false);
                                        refreshNeeded = true;
                                    }
								} else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean cachedFileFound = allowCaching
                                    		&& activity.cacheService != null
                                    		&& cacheItem.fileName != null
                                    		&& cacheItem.fileName.length() > 0
                                    		&& new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                    if (cachedFileFound) {
                                        activity.cacheService.setSaved(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheItemState.NONE);
                                    }
									refreshNeeded = true;
								}
								CacheItem.CacheItemState itemState = cacheItem.state;
								// Queued remote, non-live items are queued again when online.
								// PLAYING or STREAMING entries that are not the service's current
								// track become STOPPED.
								if (allowDownload && itemState == CacheItem.CacheItemState.QUEUED) {
									if (item.isRemote()) {
										if (!item.type.isLive()) {
											activity.cacheService.queueDownload(item.uri);
										}
									}
								} else if (itemState == CacheItem.CacheItemState.PLAYING
										|| itemState == CacheItem.CacheItemState.STREAMING) {
									if (!samePlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheItemState.STOPPED);
										refreshNeeded = true;
									}
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (samePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheItemState.STREAMING);
										refreshNeeded = true;
									} else {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheItemState.PLAYING);
										refreshNeeded = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(itemUri, CacheItem.CacheItemState.PAUSED);
									refreshNeeded = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run.
					int size = activity.playlist.size();
					for(int i = 0 ; i < size && !isCancelled() ; i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.cacheService.containsItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								if (cacheItem.saved) {
                                    boolean cachedFileFound = allowCaching
                                    		&& activity.cacheService != null
                                    		&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    		&& new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                    if (!cachedFileFound) {
                                        activity.cacheService.setSaved(itemUri, false);
                                        refreshNeeded = true;
                                    }
								} else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean cachedFileFound = allowCaching
                                    		&& activity.cacheService != null
                                    		&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    		&& new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                    if (cachedFileFound) {
                                        activity.cacheService.setSaved(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheItemState.NONE);
                                    }
									refreshNeeded = true;
								}
							}
						}
					}
				}
			}
			return refreshNeeded;
		}

		@Override
		protected void onPostExecute(Boolean result) {
	        // Redraws only when the task was not cancelled and something changed.
	        if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	        }
		}
	}

	/**
	 * Marks the index as current, then asks the service to play it; the adapter must return an
	 * item and the service reference must exist, else nothing is sent. If the service is not yet
	 * bound, it binds with the same intent and leaves the UI update to onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (null != adapter) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResuming(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updatePlayerUi write the new now-playing text.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * If the refresh item does not exist yet, progressWhenReady remembers the request and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void showRefreshing() {
        if (refreshMenuItem != null) {
        	// Replaces the refresh icon with the progress layout.
        	MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        	progressWhenReady = false;
        } else {
        	progressWhenReady = true;
        }
	}

	private void hideRefreshing() {
        if (refreshMenuItem != null) {
        	// A null action view brings back the plain refresh icon.
        	MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
	}

	/**
	 * True whenever the service holds the same playlist, in any playback state, paused and stopped
	 * included.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null)
				&& (playlist != null)
				&& (playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Polls the position once a second and reschedules itself only while playing, so pausing or
	 * stopping ends the loop; a -1 position shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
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
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Looks up the seek bar again. When the service holds this playlist it enables the bar, sets
	 * its maximum to the track duration, shows title and times, starts polling while playing and
	 * installs a seek listener. Otherwise it disables the bar, shows zeros and the no_track
	 * placeholder, stops blinking and redraws the list.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is rewritten only when no title view is cached, nothing is stored,
					// or the placeholder shows, so a message such as an error text is not
					// overwritten.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Use a listener to handle seek events
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						// Only user drags seek; progress set by the poller or by broadcasts is
						// skipped here.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(position);
								}
								setCurrentTimeText(TimeFormatter.format(position));
							}
						}
					}
				});
				// audioService is non-null here, as checked above.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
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
			}
		}
	}

	/**
	 * Looks up the seek bar again if onStop dropped it, then zeros it and the time label.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Stores the text first, so statusText matches the intended label even when the view is
	 * missing.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause only while playing this playlist, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean audioIsPlaying) {
		boolean showPause = audioIsPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * -1 takes the active colour from the toolbar theme when one is set; any other value is used
	 * directly. The inactive colour starts equal to the active one and is derived from it when a
	 * toolbar theme exists. Transport buttons, title and times get the active colour; the shuffle
	 * and repeat indicators get the inactive one.
	 */
	private void applyThemeColors(int titleBlurColor) {
		if (titleBlurColor == -1) {
			int toolbarTheme = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
			if (0 != toolbarTheme) {
				activeColor = ThemeHelper.getActiveColor(ThemeHelper.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = titleBlurColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
		if (0 != toolbarTheme) {
			inactiveColor = ThemeHelper.getInactiveColor(ThemeHelper.getThemedContext(this, toolbarTheme), activeColor);
		}
		ImageView imageButton = (ImageView) findViewById(R.id.play);
		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.pause);
		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
		imageButton = (ImageView) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
	}

	/**
	 * Stores the first fully visible row as listIndex, 0 when no row is fully visible, which
	 * refreshList scrolls back to. With a playlist it also stores its player state name and
	 * current index.
	 */
	private void savePlaybackState() {
		if (null == layoutManager) {
			return;
		}
		int firstShowing = 0;
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (-1 != firstVisible) {
			firstShowing = firstVisible;
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putInt("listIndex", firstShowing);
				if (null != playlist) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
}
