/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a list, passes play,
 * pause, seek, skip, shuffle and repeat actions to a bound player service, and mirrors that
 * service's state in the on-screen controls. onStart binds the player and cache services and
 * registers local broadcast receivers, and onStop saves, unbinds and unregisters them, so the
 * controls stay live only between those two calls. The playlist comes either straight from
 * resource arrays or, asynchronously, from a playlist manager service whose broadcasts replace the
 * shared playlist field. Row context menus set device sounds, share items, manage cached downloads
 * or open track info through numbered dialogs and background tasks.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.app.AlarmManager;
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

import com.drarorix.jeff.Juriti.Pupu.Canto.Playlist.RepeatMode;
import com.drarorix.jeff.Juriti.Pupu.Canto.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own button click, row click and row context-menu listener, so one instance handles
 * every control and list row. Its fields mirror the bound services and keep dialog state across
 * configuration changes.
 */
public class Audio209485 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.RowClickListener, AudioListAdapter.RowContextListener {
	private static boolean DEFAULT_FLAG;
	/**
	 * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker;
	static {
		Audio209485.parentChecker = new AndromoActivity.ParentChecker();
		Audio209485.DEFAULT_FLAG = true;
	}
	
	/**
	 * Reloaded from player preferences on every onStart.
	 */
	private PlayerType playerType;
	private Audio209485.AudioServiceReceiver audioServiceReceiver;
	private Audio209485.SetRingtoneReceiver ringtoneReceiver;
	private Audio209485.PlaylistManagerReceiver playlistReceiver;
	private Audio209485.CacheRefreshTask cacheTask;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Scroll offset of the track info dialog. It is saved and restored with the instance state,
	 * applied in onPrepareDialog and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Set when the refresh animation was requested before the refresh menu item existed.
	 * onCreateOptionsMenu sees the flag and starts the animation then.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item. It is only set to true for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Requests playback of track 0 once both the playlist and the player service are present. It
	 * is cleared as soon as that request has been acted on.
	 */
	private boolean autoPlayPending;
	private MenuItem refreshItem;
	/**
	 * A value of -1 means the app title resource has not been resolved yet. onCreate resolves it
	 * once.
	 */
	int appLabelResId;
	/**
	 * Remembers a pending sound request (1 ringtone, 2 notification, 3 alarm) across the
	 * permission dialogs and the settings screen. A value of -1 means nothing is pending.
	 */
	private int permissionRequestCode;
	/**
	 * Playlist position that the pending sound request applies to, or -1 when no request is
	 * pending.
	 */
	private int pendingTrackIndex;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared with a live item's uri to decide whether its info must be fetched again. Being
	 * volatile, a write from one thread is visible to reads from another.
	 */
	volatile String lastTrackInfoHtml;
	AudioItem trackInfoItem;
	/**
	 * Background task that fetches info for the progress dialog. It is cancelled when that dialog
	 * is cancelled or the activity is destroyed.
	 */
	TrackInfoLoader infoTask;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;
	private Playlist playlist;
	protected RecyclerView playlistView;
	private AudioCacheApi cacheInfo;
	/**
	 * A single toast is reused, so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast;
	/**
	 * Colour for enabled controls and text. It starts at the same preset value as inactiveTint
	 * until applyThemeColors replaces both.
	 */
	private int activeTint;
	/**
	 * Colour for mode indicators in their off state.
	 */
	private int inactiveTint;
	/**
	 * True only between onServiceConnected and either a disconnect or onStop.
	 */
	private boolean serviceBound;
	/**
	 * Set when bindService has been called for the player. onStop unbinds only when this is set,
	 * so it never unbinds a connection that was not requested.
	 */
	private boolean bindRequested;
	/**
	 * These flags are fixed in the constructor and decide which context-menu entries and options
	 * are offered.
	 */
	private boolean showRingtoneMenu;
	private boolean showNotificationMenu;
	private boolean showAlarmMenu;
	private boolean showShareMenu;
	private boolean showShareOption;
	private ServiceConnection playerConnection;
	private AudioService audioService;
	/**
	 * Visibility to apply on the next blink tick.
	 */
	private boolean timeBlinkVisible;
	private BlinkTimer blinkTimer;
	/**
	 * Created while the activity is constructed, so runnables posted through it run on that
	 * thread's looper.
	 */
	private final Handler handler;
	private int displayRotation;
	private View trackInfoView;
	private SeekBar progressBar;
	/**
	 * Track index requested through the launch intent's AutoPlayTrack extra, or -1. It is
	 * consumed, and reset to -1, on the first chance to play it.
	 */
	private int autoPlayTrack;
	private ServiceConnection cacheConnection;
	private AudioCacheService cacheService;
	/**
	 * Holds the result of bindService for the cache service and becomes true on connect. onStop
	 * unbinds only when it is set.
	 */
	private boolean cacheServiceBound;
	/**
	 * Self-rescheduling runnable that keeps the seek bar and elapsed time in step while a track
	 * plays.
	 */
	private Runnable progressUpdater;
	
	/**
	 * Sets the defaults and builds each callback once. The same connection objects must be passed
	 * to bindService and unbindService, so they are created here rather than per call.
	 */
	public Audio209485() {
		this.permissionRequestCode = -1;
		this.appLabelResId = -1;
		this.pendingTrackIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.activeTint = -536870913;
		this.inactiveTint = -536870913;
		this.serviceBound = false;
		this.bindRequested = false;
		this.showRingtoneMenu = true;
		this.showNotificationMenu = true;
		this.showAlarmMenu = true;
		this.showShareMenu = false;
		this.showShareOption = false;
		this.timeBlinkVisible = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		// Once the player is connected, the UI is refreshed and the blink resumes if this list is
		// paused. The two playlists are then reconciled, and any pending auto-play runs last,
		// because playTrackAt needs the service.
		this.playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				// The binder from the player service carries the service instance, which is stored
				// for all later calls.
				Audio209485.this.audioService = (AudioService)((ServiceBinder)binder).service.get();
				Audio209485.this.serviceBound = true;
				Audio209485.this.refreshPlayerUi();
				if (Audio209485.this.audioService != null && Audio209485.this.isPlayingPlaylist() && 
						Audio209485.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					Audio209485.this.startBlink();
				}
				if (Audio209485.this.playlist != null && Audio209485.this.audioService != null) {
					final Playlist playlist = Audio209485.this.audioService.getPlaylist();
					if (playlist != null && playlist.size() != 0) {
						// If the service already holds a non-empty list matching this screen's
						// list, the screen adopts the service's own instance. Both then share one
						// current index and player state.
						if (Audio209485.this.playlist.matches(playlist)) {
							Audio209485.this.playlist = playlist;
							// Resets the start index and clears play-on-load, the same reset used
							// in most places where a list is handed to the service.
							Audio209485.this.audioService.startIndex = 0;
							Audio209485.this.audioService.setPlayOnLoad(false);
							final AudioListAdapter audioListAdapter = (AudioListAdapter)Audio209485.this.playlistView.getAdapter();
							if (audioListAdapter != null) {
								audioListAdapter.setPlaylist(playlist);
							}
						}
					}
					else {
						// If the service has no list or an empty one, it is given this screen's
						// list instead.
						Audio209485.this.audioService.setPlaylist(Audio209485.this.playlist);
						Audio209485.this.audioService.startIndex = 0;
						Audio209485.this.audioService.setPlayOnLoad(false);
					}
					// An explicit auto-play track wins over the generic pending flag. Both are
					// cleared, so auto-play runs only once per launch.
					if (Audio209485.this.autoPlayTrack >= 0) {
						Audio209485.this.playTrackAt(Audio209485.this.autoPlayTrack);
						Audio209485.this.autoPlayTrack = -1;
						Audio209485.this.autoPlayPending = false;
					}
					else if (Audio209485.this.autoPlayPending) {
						Audio209485.this.playTrackAt(0);
						Audio209485.this.autoPlayPending = false;
					}
				}
				Audio209485.this.updateModeIndicators();
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				Audio209485.this.serviceBound = false;
			}
		};
		// Once the cache service is connected, the cache file is selected and this screen's cache
		// data is loaded. After that, CacheRefreshTask reconciles every item's cache state in the
		// background.
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				Audio209485.this.cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
				Audio209485.this.cacheServiceBound = true;
				Audio209485.this.cacheService.selectFile("audio_cache.dat");
				Audio209485.this.cacheService.loadCache("Audio209485_cache.dat");
				Audio209485.this.cacheTask = Audio209485.this.new CacheRefreshTask();
				// The task reads the playlist and services through owner, so owner must be set
				// before execute.
				Audio209485.this.cacheTask.owner = Audio209485.this;
				Audio209485.this.cacheTask.execute();
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				Audio209485.this.cacheServiceBound = false;
				// cacheService itself is left in place; only the bound flag and cacheInfo are
				// cleared.
				Audio209485.this.cacheInfo = null;
			}
		};
		// Blinks the current time while playback is paused.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (Audio209485.this.currentTimeView != null) {
					// The flag flips after each tick, so visibility alternates: visible,
					// invisible, visible, and so on.
					if (Audio209485.this.timeBlinkVisible) {
						Audio209485.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						Audio209485.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					Audio209485.this.timeBlinkVisible = !Audio209485.this.timeBlinkVisible;
				}
			}
		});
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// Stops silently when the service or the seek bar is gone; the runnable is not
				// rescheduled in that case.
				if (Audio209485.this.audioService != null) {
					if (Audio209485.this.progressBar != null) {
						final int position = Audio209485.this.audioService.getPosition();
						// A position of -1 means the service has no position, so the label shows
						// 0:00 instead of a formatted time.
						if (position != -1) {
							Audio209485.this.progressBar.setProgress(position);
							Audio209485.this.setCurrentTimeText(TimeFormatter.format(position));
						}
						else {
							Audio209485.this.progressBar.setProgress(position);
							Audio209485.this.setCurrentTimeText("0:00");
						}
						// The runnable reposts itself every second only while the service reports
						// playing, so the loop ends on its own at pause or stop.
						if (Audio209485.this.audioService.isPlaying()) {
							Audio209485.this.progressBar.postDelayed(Audio209485.this.progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}
	
	/**
	 * Builds the key "audio_event" from fixed text.
	 */
	private static String getAudioEventKey() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type constant to the localized name used in error toasts. Any other
	 * value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(final int soundType) {
		switch (soundType) {
		default: {
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		case RingtoneManager.TYPE_RINGTONE: {
			return this.getString(R.string.ringtone);
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			return this.getString(R.string.notification_sound);
		}
		case RingtoneManager.TYPE_ALARM: {
			return this.getString(R.string.alarm_sound);
		}
		}
	}
	
	/**
	 * Builds the share text for an item. A null item gives empty inner text. An item without a
	 * title falls back to its uri, if it has one. The result is always wrapped in the listening_to
	 * format string.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Details go in parentheses in the order artist, album, year, skipping empty
				// parts. For example, title "Song", artist "A", no album and year "1999" gives
				// "Song (A, 1999)". Album "B" and year "2001" without an artist gives "Song (B,
				// 2001)". If all three are empty, the title is used bare.
				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					if (hasArtist) {
						final String withArtist = text + artist;
						text = hasAlbum ? withArtist + ", " + album : withArtist;
						if (hasYear) {
							text = text + ", " + year;
						}
					}
					else if (!hasAlbum) {
						if (hasYear) {
							text = text + year;
						}
					}
					else {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					}
					title = text + ")";
				}
				// Shareable items get their uri appended after a space. The title is known to be
				// non-empty here, so the space is always added.
				nowPlaying = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * A colour of -1 means the colour is derived from the toolbar theme as a colour that contrasts
	 * with it. Any other value is used as given. With -1 and no toolbar theme, activeTint keeps
	 * its previous value.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getContrastingColor(ThemeUtils.resolveThemeItem(this, toolbarTheme));
				this.activeTint = color;
			}
		}
		else {
			this.activeTint = color;
		}
		// inactiveTint equals activeTint unless a toolbar theme exists, in which case it is a
		// tinted blend of the theme and the active colour.
		this.inactiveTint = this.activeTint;
		final int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.inactiveTint = ThemeUtils.getTintedColor(ThemeUtils.resolveThemeItem(this, toolbarTheme), this.activeTint);
		}
		final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
		if (playIcon != null) {
			// SRC_IN keeps the icon's shape and replaces its colour with the tint.
			playIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleText = (TextView)this.findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.activeTint);
		}
		final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.activeTint);
		}
		final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.activeTint);
		}
	}
	
	/**
	 * The request code doubles as the runtime permission request code, so
	 * onRequestPermissionsResult can switch on it to resume. Without storage permission, the
	 * method either explains first, when Android says a rationale is due, or asks directly, and
	 * returns. With permission, it starts the service for codes 1 to 3 at once and clears the
	 * pending pair.
	 */
	private void requestSaveSound(final int requestCode, final int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// The stored code is used, not the parameter, because the dialog
							// answers later, after this method has returned.
							ActivityCompat.requestPermissions(Audio209485.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio209485.this.permissionRequestCode);
							return;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							// Cancel, or any button other than OK, drops the pending request.
							Audio209485.this.permissionRequestCode = -1;
							Audio209485.this.pendingTrackIndex = -1;
							return;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio209485.this.permissionRequestCode = -1;
						Audio209485.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		switch (requestCode) {
		case 1: {
			this.startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case 2: {
			this.startSetSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case 3: {
			this.startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		default: {
			break;
		}
		}
		this.permissionRequestCode = -1;
		this.pendingTrackIndex = -1;
	}
	
	/**
	 * From API 23 on, writing system settings needs the user to grant it on a system screen. OK
	 * opens that screen with request code 50, and onActivityResult continues with the stored code
	 * and track index.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package URI opens the settings screen for this app only, instead of the
					// list of all apps.
					intent.setData(Uri.parse("package:" + Audio209485.this.getPackageName()));
					Audio209485.this.startActivityForResult(intent, 50);
					return;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default: {
					Audio209485.this.permissionRequestCode = -1;
					Audio209485.this.pendingTrackIndex = -1;
					return;
				}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio209485.this.permissionRequestCode = -1;
				Audio209485.this.pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Asks the playlist manager service to build the full playlist from the resource arrays and
	 * save it to the JSON file. A template playlist holding the persisted modes, storage key and
	 * id is handed over through a static setter, while the intent carries the array resource ids.
	 * The result comes back as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio209485_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.storageKey = "Audio209485/playlist_685658_633959_209485";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = this.getShuffleMode();
		playlistBuilder.repeatMode = this.getRepeatMode();
		playlistBuilder.id = this.getClass().getName();
		Audio209485_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209485_track_files);
		intent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209485_track_titles);
		intent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209485_track_descriptions);
		intent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209485_track_types);
		intent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.FILENAME", "Audio209485_playlist.json");
		intent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The refresh spinner runs until the expanded or error broadcast stops it.
		this.startRefreshAnimation();
	}
	
	/**
	 * Named preference file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * getPreferences, which stores this screen's list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.example.studio.Juriti.Pupu.Canto.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored name, defaulting to OFF, wins. valueOf never returns null, so the playlist and
	 * service fallbacks are reached only when getPrefs returns null. An unrecognised stored name
	 * throws IllegalArgumentException.
	 */
	private RepeatMode getRepeatMode() {
		final SharedPreferences prefs = this.getPrefs();
		RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same rules as getRepeatMode, with SEQUENTIAL as the default and the same exception for an
	 * unknown stored name.
	 */
	private ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = this.getPrefs();
		ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * True for any non-null value that differs from the last one. A null lastTrackInfoHtml counts
	 * as different.
	 */
	private boolean isNewTrackInfoHtml(final String s) {
		return s != null && !s.equals(this.lastTrackInfoHtml);
	}
	
	/**
	 * False when the cache service is not bound or the path is null or empty; otherwise checks
	 * that the file exists on disk.
	 */
	private boolean cachedFileExists(final String path) {
		return this.cacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}
	
	/**
	 * True only when the service's current list matches this screen's list. Most UI updates are
	 * gated on this, so playback of another list does not change these controls.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}
	
	/**
	 * Marks the index as current, then acts only when the adapter yields an item and the service
	 * exists. The play intent goes through startService, so playback does not depend on the
	 * binding alone.
	 */
	private void playTrackAt(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		final AudioListAdapter audioListAdapter = (AudioListAdapter)this.playlistView.getAdapter();
		AudioItem audioItem = null;
		if (audioListAdapter != null) {
			audioItem = (AudioItem)audioListAdapter.getItem(trackIndex);
		}
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setPlayOnLoad(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.example.studio.Juriti.Pupu.Canto.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Dropping the cached title view makes the next refreshPlayerUi rewrite the title for
			// the new track.
			this.trackTitleView = null;
			// If the player is not bound yet, the play intent is also used to bind, and
			// onServiceConnected refreshes the UI. Otherwise the UI is refreshed right away.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.refreshPlayerUi();
			}
		}
	}
	
	/**
	 * Creates the adapter on the first call; later calls only swap its playlist. It then restores
	 * the saved scroll position and acts on any pending auto-play.
	 */
	private void refreshPlaylistAdapter() {
		if (this.playlistView == null) {
			return;
		}
		if (this.playlistView.getAdapter() == null) {
			this.playlistView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio209485));
		}
		else {
			final AudioListAdapter audioListAdapter = (AudioListAdapter)this.playlistView.getAdapter();
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(this.playlist);
			}
		}
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			// Auto-play starts only when the service is loading, or paused on a different list, so
			// a matching list that is already playing is not restarted. For example, autoPlayTrack
			// 3 with the service paused on another list plays track 3; with the service already
			// playing, nothing starts, but autoPlayTrack is still reset to -1.
			if (this.autoPlayTrack >= 0) {
				final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isLoading() || (this.audioService.isPaused() && !matches)) {
					this.playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else {
				// With nothing pending, the method returns here and autoPlayPending stays false.
				if (!this.autoPlayPending) {
					return;
				}
				final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isLoading() || (this.audioService.isPaused() && !matches)) {
					this.playTrackAt(0);
				}
			}
			this.autoPlayPending = false;
		}
	}
	
	/**
	 * The seek bar is looked up again on every call because onStop drops the reference. When this
	 * list is playing, the bar is enabled with max set to the duration, the times and title are
	 * filled in, and the updater starts if playback is running. Otherwise every control is reset
	 * to the idle "no track" state and the list is redrawn.
	 */
	private void refreshPlayerUi() {
		this.progressBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.progressBar != null) {
			if (this.audioService != null && this.isPlayingPlaylist()) {
				this.progressBar.setEnabled(true);
				if (this.audioService.hasCurrentTrack()) {
					this.progressBar.setMax(this.audioService.getDuration());
					// The title is rewritten only when there is no title view yet, no status text,
					// or the status text is the "no track" text, so a newer title from a broadcast
					// is not overwritten.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getCurrentTitle());
					}
					final int position = this.audioService.getPosition();
					if (position != -1) {
						this.progressBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						this.progressBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					final int duration = this.audioService.getDuration();
					String totalTime;
					// A duration of -1 means none is known, so the total time shows 0:00.
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					else {
						totalTime = "0:00";
					}
					this.setTotalTimeText(totalTime);
					if (this.audioService.isPlaying()) {
						this.progressBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.progressBar.setProgress(0);
				}
				// Only user drags seek, so the updater's own setProgress calls, which report
				// fromUser false, never feed back into seekTo. The playing-list check is repeated
				// because the service's list may have changed since the listener was set.
				this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && Audio209485.this.audioService != null) {
							if (Audio209485.this.isPlayingPlaylist()) {
								Audio209485.this.audioService.seekTo(progress);
							}
							Audio209485.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}
					
					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else {
				this.progressBar.setEnabled(false);
				this.progressBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlink();
				final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Before API 23 this permission is granted at install time, so true is returned without asking
	 * the system.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}
	
	/**
	 * A null telephony manager counts as having a phone. PHONE_TYPE_NONE returns false, which
	 * hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Asks the manager to load the saved JSON playlist, limited by maxAgeMillis. The manager
	 * replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand
	 * from resources instead.
	 */
	private void loadPlaylistFromFile(final long maxAgeMillis) {
		final Intent intent = new Intent("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.action.LOAD", null, this, Audio209485_PlaylistManager.class);
		intent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.FILENAME", "Audio209485_playlist.json");
		intent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}
	
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			// Saves the first fully visible row. NO_POSITION, for example with an empty list, is
			// stored as 0.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes on pausing.
					edit.commit();
				}
			}
		}
	}
	
	/**
	 * Hands the current playlist to the manager through the static setter and asks it to write the
	 * JSON file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.action.SAVE", null, this, Audio209485_PlaylistManager.class);
		intent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.FILENAME", "Audio209485_playlist.json");
		Audio209485_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	
	// Hands the given playlist to the player service, keeping the service's current track if it plays the same content.
	private void syncServicePlaylist(final Playlist playlist) {
		if (this.audioService != null && playlist != null) {
			final Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				// If the service's list equals this screen's list, only the player state is
				// copied. Otherwise the new list is handed over only when it matches the service's
				// list, and the playing track's position is found again in it.
				Playlist.validate();
				if (!current.isEqualTo(this.playlist)) {
					if (!current.matches(playlist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service list's current index is trusted only while it still points at
					// the service's current item. Otherwise the item is looked up in the new list,
					// first as an item and then by uri. For example, if the playing item sits at
					// index 5 in the old list and index 7 in the new one, the new current index
					// becomes 7.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOf(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1, or one outside the list, leaves the new list's current index
					// unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// Copies the player state, so the new list reflects the service's state, for
				// example Paused.
				playlist.playerState = this.audioService.getPlayerState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.startIndex = 0;
		}
	}
	
	/**
	 * Finds the view once and caches it. Calls made while the view is missing do nothing.
	 */
	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}
	
	/**
	 * Applies the mode to the service, the playlist and the indicator, then persists it with a
	 * synchronous commit. A null or empty message, as the options menu passes, skips the toast.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * Shuffling reorders the screen's list when the mode is SHUFFLE. The service's list is
	 * shuffled separately only when it does not hold the same content as the screen's list, so the
	 * same content is not shuffled twice.
	 */
	private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isSameContent(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	private void setTotalTimeText(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}
	
	/**
	 * The status text is stored even when no view exists. The "no track" checks read it, and the
	 * instance state keeps it across configuration changes.
	 */
	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}
	
	// The same listener handles both the OK and the Cancel button.
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	/**
	 * Metadata is shown only when it is non-null and not the shared empty instance, which is
	 * compared by identity. The title then gains the server name after a blank line, if there is
	 * one, and the body lists online status, current and unique listeners, peak, maximum and
	 * bitrate, one per line. Artist, album and year are always cleared, so their dialog sections
	 * stay hidden.
	 */
	private void fillTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		String trackInfoShoutcast;
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			this.trackInfoTitle = shoutcastInfo.getServerName().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getServerName() : audioItem.title;
			trackInfoShoutcast = new StringBuilder()
					.append(this.getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate))).toString();
		}
		else {
			this.trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		this.trackInfoShoutcast = trackInfoShoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}
	
	/**
	 * Clears the running task and the pending item first, so a later onPrepareDialog or saved
	 * state does not restart the fetch. The dialog swap is posted to the handler, which removes
	 * the progress dialog, fills the fields, scrolls to the top and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		this.infoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio209485.this.removeDialog(3);
					Audio209485.this.fillTrackInfo(audioItem, shoutcastInfo);
					Audio209485.this.trackInfoScrollY = 0;
					Audio209485.this.showingTrackInfo = true;
					Audio209485.this.showDialog(2);
					Audio209485.this.isNewTrackInfoHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * Ignores null or empty text. Otherwise it reuses one toast, so rapid messages replace each
	 * other.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}
	
	/**
	 * Expanding the refresh action view shows the progress indicator. If the menu has not been
	 * built yet, the request is stored in progressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			pending = false;
		}
		else {
			pending = true;
		}
		this.progressWhenReady = pending;
	}
	
	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.progressWhenReady = false;
	}
	
	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and a ringtone is only set on a device with phone service.
	 * Each failure shows a long toast. Otherwise the item, folder and type go to
	 * SetRingtoneService, which reports back through local broadcasts.
	 */
	private void startSetSoundService(final int trackIndex, final int soundType) {
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
		else if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
			AudioItem item = null;
			if (this.playlist.isValidIndex(trackIndex)) {
				item = this.playlist.getItem(trackIndex);
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else if (item.source.isLive()) {
				Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			}
			else if (!this.hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
			else {
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.example.studio.Juriti.Pupu.Canto.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.example.studio.Juriti.Pupu.Canto.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.example.studio.Juriti.Pupu.Canto.SetRingtoneService.RINGTONE_TYPE", soundType);
				this.startService(intent);
			}
		}
	}
	
	/**
	 * Finds the seek bar if onStop dropped it, then resets the bar and the elapsed time.
	 */
	private void resetProgress() {
		if (this.progressBar == null) {
			this.progressBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.progressBar != null) {
			this.progressBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}
	
	private void startBlink() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}
	
	/**
	 * Acts only when the time view is known. It forces the view visible, so a blink stopped
	 * mid-cycle does not leave the time hidden.
	 */
	private void stopBlink() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service is playing this list; for example, while another screen's list plays, play is shown.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean showPause = playing && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * OFF uses the plain repeat icon with the inactive tint. ONE_TRACK uses the repeat-one icon
	 * with the active tint. ALL_TRACKS uses the plain icon and ends with the active tint. Any
	 * other value falls back to the plain icon with the inactive tint.
	 */
	private void updateRepeatIndicator(final RepeatMode repeatMode) {
		final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int tint;
			switch (repeatMode) {
			case OFF: {
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = this.inactiveTint;
				break;
			}
			case ONE_TRACK: {
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = this.activeTint;
				break;
			}
			case ALL_TRACKS: {
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
				tint = this.activeTint;
				break;
			}
			default: {
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			}
			imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * SEQUENTIAL shows the shuffle icon with the inactive tint. SHUFFLE keeps the current drawable
	 * and only switches to the active tint.
	 */
	private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int tint;
			switch (shuffleMode) {
			case SEQUENTIAL: {
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tint = this.inactiveTint;
				break;
			}
			case SHUFFLE: {
				tint = this.activeTint;
				break;
			}
			default: {
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			}
			imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio209485_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Passes the fixed key "material" to the shared checker.
	 */
	@Override
	protected boolean isParentReachable() {
		return Audio209485.parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Request code 50 is the write-settings screen. Its result code is not read; the permission is
	 * checked again. If the permission is now granted and a request is pending, the flow continues
	 * to the storage-permission step; otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.requestSaveSound(this.permissionRequestCode, this.pendingTrackIndex);
				}
			}
			else {
				this.permissionRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Dispatches by view id. Play, pause and stop need a service instance, while previous and next
	 * fall back to moving the local selection.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			// Hands the current list to the service and plays the list's current index, or 0 when
			// there is no playlist.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int currentIndex;
					if (this.playlist != null) {
						currentIndex = this.playlist.getCurrentIndex();
					}
					else {
						currentIndex = 0;
					}
					intent.putExtra("com.example.studio.Juriti.Pupu.Canto.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.example.studio.Juriti.Pupu.Canto.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAudioEventKey();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While this list is playing, the service moves to the previous track. Otherwise
				// only the local current index moves and the list is redrawn, so the next play
				// starts from there.
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, persisting the new mode and showing a
				// toast.
				if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
				// each step.
				final RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
				case OFF: {
					this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}
	
	/**
	 * The group id selects the action and the item id carries the playlist position, as
	 * onRowContextMenu adds them. Every break below still ends at return true, so the item is
	 * consumed rather than passed to super; only unknown groups and an item id of -1 reach super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId != -1) {
			final int groupId = menuItem.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				switch (groupId) {
				case 1: {
					// The system-settings permission is dealt with first, on API 23 and later, and
					// then requestSaveSound handles the storage permission.
					if (this.showRingtoneMenu) {
						if (this.canWriteSettings()) {
							this.requestSaveSound(1, itemId);
							return true;
						}
						this.requestWriteSettingsPermission(1, itemId);
						return true;
					}
					break;
				}
				case 2: {
					if (this.showNotificationMenu) {
						if (this.canWriteSettings()) {
							this.requestSaveSound(2, itemId);
							return true;
						}
						this.requestWriteSettingsPermission(2, itemId);
						return true;
					}
					break;
				}
				case 3: {
					if (this.showAlarmMenu) {
						if (this.canWriteSettings()) {
							this.requestSaveSound(3, itemId);
							return true;
						}
						this.requestWriteSettingsPermission(3, itemId);
						return true;
					}
					break;
				}
				case 4: {
					if (this.showShareMenu) {
						if (this.playlist != null) {
							final AudioItem item = this.playlist.getItem(itemId);
							if (item != null) {
								final String nowPlayingText = this.buildNowPlayingText(item);
								// Falls back to the app title when the built text is empty.
								final String text = nowPlayingText.length() == 0 ? this.getString(R.string.listening_to, AppTitles.getAppTitle(this, this.appLabelResId)) : nowPlayingText;
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							this.startActivity(intent);
							return true;
						}
					}
					break;
				}
				// Download then play: a pending play intent carrying the index, playlist id,
				// manager prefix, title and a pending load intent goes to the cache service with
				// autoplay on. A bound service gets a direct call; otherwise an ACTION_DOWNLOAD
				// intent is sent. Live streams and items without a uri are skipped.
				case 11: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.hasUri() && !item.source.isLive()) {
							// Each PendingIntent gets a fresh request code. PendingIntent identity
							// ignores extras, so reusing a code with the same intent would reuse
							// the older pending intent.
							final int requestId = IdGenerator.next();
							final String title = item.title;
							final Intent playIntent = new Intent("com.example.studio.Juriti.Pupu.Canto.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.example.studio.Juriti.Pupu.Canto.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.example.studio.Juriti.Pupu.Canto.extra.PLAYER_TYPE", 0);
							if (this.playlist != null) {
								playIntent.putExtra("com.example.studio.Juriti.Pupu.Canto.extra.PLAYLIST_ID", this.playlist.id);
							}
							playIntent.putExtra("com.example.studio.Juriti.Pupu.Canto.extra.PLAYLIST_MANAGER_PREFIX", Audio209485_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.example.studio.Juriti.Pupu.Canto.extra.TITLE", title);
							}
							// The embedded load intent lets the player reload this screen's saved
							// playlist by itself.
							final Intent loadIntent = Audio209485_PlaylistManager.createLoadIntent(this, "Audio209485_playlist.json");
							playIntent.putExtra("com.example.studio.Juriti.Pupu.Canto.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							final PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
							if (playPendingIntent != null) {
								if (this.cacheService != null) {
									this.cacheService.download(item.uri, false, true, playPendingIntent);
								}
								else {
									final Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, item.uri);
									downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
									downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, playPendingIntent);
									this.startService(downloadIntent);
								}
								getAudioEventKey();
								this.getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				}
				// Queues a download without autoplay, through the bound service or an
				// ACTION_DOWNLOAD intent.
				case 12: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.hasUri() && !item.source.isLive()) {
							if (this.cacheService != null) {
								this.cacheService.downloadItem(item.uri);
								return true;
							}
							intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra(AudioCacheService.EXTRA_FROM_URI, item.uri);
							intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
							this.startService(intent);
							return true;
						}
					}
					break;
				}
				// Cancelling needs the bound service, since no intent fallback exists for it.
				case 13: {
					if (this.playlist != null && this.cacheService != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							this.cacheService.cancelDownload(item.uri);
							return true;
						}
					}
					break;
				}
				case 14:
				case 15: {
					this.playTrackAt(itemId);
					getAudioEventKey();
					this.getActivityTitleForAnalytics();
					return true;
				}
				// Pause and stop act only on the item that is current in the list the service is
				// playing.
				case 16: {
					if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
						this.audioService.startIndex = 0;
						this.audioService.setPlayOnLoad(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
						return true;
					}
					break;
				}
				case 17: {
					if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
						this.audioService.startIndex = 0;
						this.audioService.setPlayOnLoad(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						return true;
					}
					break;
				}
				// For the current track of the playing list, seeks to 0 and zeroes the item's
				// stored cache value. For any other item, only the cache value is zeroed, and only
				// when the cache service is bound. The list is redrawn whenever something changed.
				case 18: {
					if (this.audioService != null && this.playlist != null) {
						boolean changed = false;
						if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
							this.audioService.startIndex = 0;
							this.audioService.setPlayOnLoad(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setItemValue(this.playlist.getUri(itemId), 0);
							}
							changed = true;
						}
						else if (this.cacheService != null) {
							this.cacheService.setItemValue(this.playlist.getUri(itemId), 0);
							changed = true;
						}
						if (changed) {
							final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				// Deletes the cached copy through the bound service, or with an ACTION_DELETE
				// intent when unbound.
				case 19: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteItem(item.uri);
								return true;
							}
							intent = new Intent(AudioCacheService.ACTION_DELETE, null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra(AudioCacheService.EXTRA_FROM_URI, item.uri);
							this.startService(intent);
							return true;
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
				}
			}
			else if (this.playlist != null) {
				final AudioItem item = this.playlist.getItem(itemId);
				if (item != null) {
					item.source.isLive();
					this.trackInfoItem = item;
					this.showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}
	
	/**
	 * Builds the controls and the list, restores the dialog fields from the bundle and reads the
	 * auto-play extra. It then picks the playlist source: if the manager is busy, the screen waits
	 * for its broadcast; an expandable playlist is loaded from the file; otherwise the playlist is
	 * built straight from the resource arrays.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio209485_activity_title);
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the stub's own id on the inflated layout, so R.id.music_controls still
			// finds it in onToolbarSwatchReady.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
		// Item changes do not resize the RecyclerView, so it can skip a full layout pass.
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);
		if (this.appLabelResId == -1) {
			this.appLabelResId = AppTitles.getAppTitle(this);
		}
		boolean trackInfoRestored;
		if (bundle != null) {
			trackInfoRestored = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoRestored;
			this.lastTrackInfoHtml = bundle.getString("LastBad7Html");
			// A fetch that was in progress also counts as restored track-info state.
			this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				trackInfoRestored = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoRestored = false;
		}
		final Intent intent = this.getIntent();
		if (intent != null) {
			// A value of -1 means the launch intent requested no auto-play track.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// While the manager is loading or expanding, its broadcast delivers the list, so nothing
		// is started here.
		if (!Audio209485_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio209485_track_types, R.array.Audio209485_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAgeMillis;
				// The saved file is accepted if it is at most a day old. When track-info state is
				// being restored, 0 is passed instead.
				if (!this.showingTrackInfo && !trackInfoRestored) {
					maxAgeMillis = AlarmManager.INTERVAL_DAY;
				}
				else {
					maxAgeMillis = 0L;
				}
				this.loadPlaylistFromFile(maxAgeMillis);
			}
			else {
				final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.storageKey = "Audio209485/playlist_685658_633959_209485";
				// Non-expandable lists are built synchronously from the four resource arrays, with
				// the persisted modes.
				final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Audio209485_track_files, R.array.Audio209485_track_titles, R.array.Audio209485_track_descriptions, R.array.Audio209485_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshPlaylistAdapter();
			}
		}
		else {
			// Flags are recomputed only on a fresh start; after recreation the bundle's values are
			// kept.
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio209485_track_types, R.array.Audio209485_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio209485_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
		final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// Starts with colours derived from the theme. onToolbarSwatchReady may later replace them.
		this.applyThemeColors(-1);
	}
	
	// Dialog 2 shows the track info, dialog 3 is the progress dialog while it is being fetched.
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		default: {
			return super.onCreateDialog(id);
		}
		case 2: {
			// The view is kept in a field, so onPrepareDialog can fill it and onSaveInstanceState
			// can read its scroll offset.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialogInterface, final int which) {
					// Both closing paths clear the flag, so a saved state does not reopen the
					// dialog.
					Audio209485.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					Audio209485.this.showingTrackInfo = false;
				}
			}).create();
		}
		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					// Cancelling the progress dialog stops the fetch and clears the item, so a
					// saved state does not restart it.
					if (Audio209485.this.infoTask != null) {
						Audio209485.this.infoTask.cancel(true);
						Audio209485.this.infoTask = null;
						Audio209485.this.trackInfoItem = null;
						Audio209485.this.removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareOption) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists, and any animation requested earlier
		// is replayed now.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}
	
	@Override
	protected void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Items that leave handled at 0 also go to super, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		int handled = 0;
		switch (menuItem.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = 1;
			break;
		}
		// Saves the list position before asking the manager to rebuild the playlist.
		case R.id.refresh: {
			this.savePlaybackState();
			this.expandPlaylist();
			getAudioEventKey();
			this.getActivityTitleForAnalytics();
			handled = 1;
			break;
		}
		case R.id.repeat_mode_all: {
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = 1;
				break;
			}
			handled = 0;
			break;
		}
		case R.id.repeat_mode_off: {
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = 1;
				break;
			}
			handled = 0;
			break;
		}
		case R.id.repeat_mode_single: {
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = 1;
				break;
			}
			handled = 0;
			break;
		}
		// Prefers the service's current title, unless it is the "no track" text, followed by the
		// item's uri when shareable. Without a service track, it uses the local current item
		// through buildNowPlayingText. If both give nothing, it falls back to the app title.
		case R.id.share: {
			String shareText = "";
			if (this.audioService != null && this.audioService.hasCurrentTrack()) {
				final String currentTitle = this.audioService.getCurrentTitle();
				if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, currentTitle);
				}
				final AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.uri;
				}
			}
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
			}
			final String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppTitles.getAppTitle(this, this.appLabelResId)) : shareText;
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			this.startActivity(intent);
			handled = 1;
			break;
		}
		case R.id.shuffle_mode_off: {
			this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = 0;
			break;
		}
		case R.id.shuffle_mode_on: {
			this.setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = 0;
			break;
		}
		case R.id.stop: {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = 1;
			break;
		}
		default: {
			handled = 0;
			break;
		}
		}
		if (handled == 0) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Saves the list position and player state, so the next refreshPlaylistAdapter can scroll
	 * back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}
	
	/**
	 * Dialog 2 fills the info dialog: each empty section hides its heading, divider and text
	 * together. Dialog 3 starts the fetch that later calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String text;
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						text = this.trackInfoTitle;
					}
					else {
						text = this.getString(R.string.track_has_no_title);
					}
					titleText.setText(text);
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted, so it runs after the new text has been laid
							// out; scrolling earlier would have no content height to scroll
							// within.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio209485.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == 3) {
			final AudioItem trackInfoItem = this.trackInfoItem;
			if (trackInfoItem != null) {
				// A live item is fetched again only when its uri differs from lastTrackInfoHtml.
				// Otherwise the info is shown at once with empty metadata.
				if (trackInfoItem.source.isLive()) {
					if (this.isNewTrackInfoHtml(trackInfoItem.uri)) {
						this.trackInfoItem = trackInfoItem;
						final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new LiveTrackInfoListener(this, trackInfoItem));
						this.infoTask = htmlFetchTask;
						htmlFetchTask.execute(new String[] { trackInfoItem.uri });
						return;
					}
					this.showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
					return;
				}
				this.trackInfoItem = trackInfoItem;
				final TrackInfoResultListener resultListener = new TrackInfoResultListener(this, trackInfoItem);
				if (trackInfoItem.isAsset()) {
					final AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
					this.infoTask = assetInfoTask;
					try {
						final String uri = trackInfoItem.uri;
						final String folder = this.playlist.folder;
						// The playlist folder is prefixed when set; for example, folder "music"
						// and uri "a.mp3" give "music/a.mp3", and an empty folder leaves the uri
						// unchanged.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					}
					catch (IOException ex) {
						ex.printStackTrace();
						this.infoTask = null;
						this.trackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new ShowPlainTrackInfo(this, trackInfoItem));
						}
						return;
					}
				}
				// Items that are neither live nor assets are read from their uri by
				// StreamInfoTask.
				final StreamInfoTask streamInfoTask = new StreamInfoTask(resultListener);
				this.infoTask = streamInfoTask;
				streamInfoTask.execute(new String[] { trackInfoItem.uri });
				return;
			}
			// Without an item to describe, a failure toast is posted instead.
			if (this.handler != null) {
				this.handler.post(new TrackInfoFailedToast(this));
			}
		}
	}
	
	/**
	 * Checks the radio entries that match the persisted modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				final MenuItem shuffleModeItem = shuffleMenu.findItem((this.getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				final RepeatMode repeatMode = this.getRepeatMode();
				int repeatModeItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK: {
					repeatModeItemId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					repeatModeItemId = R.id.repeat_mode_all;
					break;
				}
				default: {
					break;
				}
				}
				final MenuItem repeatModeItem = repeatMenu.findItem(repeatModeItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Codes 1 to 3 come from requestSaveSound. A granted result starts the sound service for the
	 * stored track index. An empty grantResults array, for an interrupted request, counts as
	 * denied. The pending pair is cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.startSetSoundService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.startSetSoundService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.startSetSoundService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			break;
		}
		}
		this.permissionRequestCode = -1;
		this.pendingTrackIndex = -1;
	}
	
	/**
	 * Only expandable lists react here. An EXPANDED status expands the list again, and a SAVED
	 * status reloads the file if it is at most a day old; any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.resume();
			final PlaylistStatus status = Audio209485_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistFromFile(AlarmManager.INTERVAL_DAY);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marked here and cleared again in onPause.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Keys match those onCreate reads back. The scroll offset is taken from the view only while
	 * the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastTrackInfoHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}
	
	/**
	 * Binds the player once, guarded by bindRequested, using a START intent. The cache service is
	 * bound on every start. Each receiver is registered only while its field is null, matching the
	 * clearing in onStop. A final refreshPlayerUi shows the idle state until the player connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			final Intent intent = new Intent("com.example.studio.Juriti.Pupu.Canto.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.studio.Juriti.Pupu.Canto.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService returns whether binding began. Storing that result lets onStop unbind only
		// what was actually bound.
		this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		if (this.audioServiceReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.example.studio.Juriti.Pupu.Canto.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.example.studio.Juriti.Pupu.Canto.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.example.studio.Juriti.Pupu.Canto.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.example.studio.Juriti.Pupu.Canto.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.example.studio.Juriti.Pupu.Canto.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.example.studio.Juriti.Pupu.Canto.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.example.studio.Juriti.Pupu.Canto.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}
		this.refreshPlayerUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is not saved while the manager is already saving or expanding.
		if (this.playlistExpandable && !Audio209485_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheServiceBound) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Dropping the cached views makes the next start look them up again.
		this.trackTitleView = null;
		this.progressBar = null;
		this.stopRefreshAnimation();
		this.stopBlink();
	}
	
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
		// A toolbar colour of -1 means no swatch colour is available, so the background is left
		// unchanged. A text colour of -1 then makes applyThemeColors derive colours from the
		// theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onRowClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		this.playTrackAt(position);
		getAudioEventKey();
		this.getActivityTitleForAnalytics();
	}
	
	/**
	 * Group ids here match those in onContextItemSelected, and each entry carries the row position
	 * as its item id. The info entry is added only when the item exists. The ringtone entry also
	 * needs a device with phone service.
	 */
	@Override
	public void onRowContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.showRingtoneMenu && this.hasPhoneService()) {
				contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (this.showNotificationMenu) {
				contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.showAlarmMenu) {
				contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (this.showShareMenu) {
				contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.example.studio.Juriti.Pupu.Canto.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.example.studio.Juriti.Pupu.Canto.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Applies playlist manager results. LOADED and EXPANDED adopt the manager's list with the
	 * persisted modes. NOT_LOADED falls back to expanding from resources. An ERROR with
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final boolean loaded = "com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean updateService = true;
			if (loaded) {
				// The service keeps its own list when it is null, or when it holds a list that
				// does not match. This is decided before the swap, against the old local list.
				if (Audio209485.this.audioService == null || Audio209485.this.audioService.getPlaylist() != null && !Audio209485.this.audioService.getPlaylist().matches(Audio209485.this.playlist)) {
					updateService = false;
				}
				final RepeatMode repeatMode = Audio209485.this.getRepeatMode();
				final ShuffleMode shuffleMode = Audio209485.this.getShuffleMode();
				// The manager's list is taken only when it is non-null. Otherwise the current list
				// stays.
				final Playlist playlist = Audio209485_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio209485.this.playlist = playlist;
					Audio209485.this.playlist.repeatMode = repeatMode;
					Audio209485.this.playlist.shuffleMode = shuffleMode;
					Audio209485.this.syncServicePlaylist(Audio209485.this.playlist);
					Audio209485.this.refreshPlaylistAdapter();
					Audio209485.this.updateModeIndicators();
					// A freshly loaded list is saved again at once.
					Audio209485.this.savePlaylist();
					if (updateService) {
						Audio209485.this.audioService.setPlaylist(Audio209485.this.playlist);
						Audio209485.this.audioService.startIndex = 0;
					}
					Audio209485.this.refreshPlayerUi();
					if (Audio209485.this.audioService != null && Audio209485.this.isPlayingPlaylist()
							&& Audio209485.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						Audio209485.this.startBlink();
					}
				}
				return;
			}
			if ("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio209485.this.expandPlaylist();
				return;
			}
			// Handled like LOADED, but without a save request here, because expandPlaylist asked
			// the manager to save after expanding. The spinner stops even when no list came back.
			if ("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio209485.this.audioService == null || Audio209485.this.audioService.getPlaylist() != null && !Audio209485.this.audioService.getPlaylist().matches(Audio209485.this.playlist)) {
					updateService = false;
				}
				final RepeatMode repeatMode = Audio209485.this.getRepeatMode();
				final ShuffleMode shuffleMode = Audio209485.this.getShuffleMode();
				final Playlist playlist = Audio209485_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio209485.this.playlist = playlist;
					Audio209485.this.playlist.repeatMode = repeatMode;
					Audio209485.this.playlist.shuffleMode = shuffleMode;
					Audio209485.this.syncServicePlaylist(Audio209485.this.playlist);
					Audio209485.this.refreshPlaylistAdapter();
					Audio209485.this.updateModeIndicators();
					if (updateService) {
						Audio209485.this.audioService.setPlaylist(Audio209485.this.playlist);
						Audio209485.this.audioService.startIndex = 0;
					}
				}
				Audio209485.this.stopRefreshAnimation();
				return;
			}
			if (!"com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for an unknown status name.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING: {
						break;
					}
					case ERROR_EXPANDING: {
						Audio209485.this.stopRefreshAnimation();
						return;
					}
					default: {
						return;
					}
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors player broadcasts in the controls. Every broadcast is ignored while the service
	 * plays a list other than this screen's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio209485.this.isPlayingPlaylist()) {
				return;
			}
			if ("com.example.studio.Juriti.Pupu.Canto.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.example.studio.Juriti.Pupu.Canto.extra.STATE");
				intent.getIntExtra("com.example.studio.Juriti.Pupu.Canto.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(state)) {
				// Preparing shows the new title with the pause button and resets the progress.
				case Preparing: {
					if (Audio209485.this.audioService != null) {
						Audio209485.this.setTrackTitle(Audio209485.this.audioService.getCurrentTitle());
					}
					Audio209485.this.updatePlayPauseButtons(true);
					Audio209485.this.stopBlink();
					if (Audio209485.this.progressBar != null) {
						Audio209485.this.progressBar.setProgress(0);
					}
					Audio209485.this.setCurrentTimeText("0:00");
					break;
				}
				// Stopped resets the progress and blanks a real title, but keeps the "no track"
				// text.
				case Stopped: {
					Audio209485.this.resetProgress();
					Audio209485.this.updatePlayPauseButtons(false);
					Audio209485.this.stopBlink();
					if (Audio209485.this.statusText != null && !Audio209485.this.statusText.equals(Audio209485.this.getString(R.string.no_track))) {
						Audio209485.this.setTrackTitle("");
					}
					break;
				}
				case Playing: {
					Audio209485.this.refreshPlayerUi();
					Audio209485.this.updatePlayPauseButtons(true);
					Audio209485.this.stopBlink();
					break;
				}
				case Paused: {
					Audio209485.this.updatePlayPauseButtons(false);
					Audio209485.this.startBlink();
					break;
				}
				default: {
					break;
				}
				}
				// Each state change redraws the list, so row markers follow the current state.
				final RecyclerView.Adapter adapter = Audio209485.this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.example.studio.Juriti.Pupu.Canto.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio209485.this.progressBar != null) {
					final int seekPosition = intent.getIntExtra("com.example.studio.Juriti.Pupu.Canto.extra.SEEK_POSITION", 0);
					Audio209485.this.progressBar.setProgress(seekPosition);
					Audio209485.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.example.studio.Juriti.Pupu.Canto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.example.studio.Juriti.Pupu.Canto.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track". When the service is stopped and a real title is
				// shown, the title is blanked instead of updated.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (Audio209485.this.audioService != null && Audio209485.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& Audio209485.this.statusText != null && !Audio209485.this.statusText.equals(Audio209485.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = Audio209485.this.getString(R.string.no_track);
				}
				Audio209485.this.setTrackTitle(nowPlayingText);
				return;
			}
			if (!"com.example.studio.Juriti.Pupu.Canto.broadcast.TRACK_CHANGED".equals(action)
					&& "com.example.studio.Juriti.Pupu.Canto.broadcast.ERROR".equals(action)) {
				// A service error message replaces the track title.
				final String errorMessage = intent.getStringExtra("com.example.studio.Juriti.Pupu.Canto.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio209485.this.setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	// Brings the cache state of every playlist item in line with the files on disk and the player state.
	final class CacheRefreshTask extends AsyncTask
	{
		/**
		 * Must be set before execute. doInBackground reads the playlist and both services through
		 * this field.
		 */
		Audio209485 owner;
		
		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist playlist = this.owner.playlist;
			boolean changed = false;
			if (playlist != null && this.owner.cacheService != null) {
				final boolean cacheEnabled = CachePrefs.isCacheEnabled();
				final boolean autoCacheEnabled = CachePrefs.isAutoCacheEnabled();
				// With a player: each item known to the cache is reconciled against its file on
				// disk, and the current item's state is then overwritten from the player.
				if (this.owner.audioService != null) {
					final boolean isCurrentPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
					// When the service plays another list, a placeholder item stands in as the
					// current item for the comparisons below.
					final AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					final int size = this.owner.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); ++i) {
						final AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							if (this.owner.cacheService.isTracked(uri)) {
								final CacheItem cacheItem = this.owner.cacheService.getItem(uri);
								// A kept item loses its cached flag when caching is disabled or
								// its file is missing.
								if (cacheItem.keep) {
									if (!(cacheEnabled && this.owner.cachedFileExists(cacheItem.filePath))) {
										this.owner.cacheService.setItemCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && this.owner.cachedFileExists(cacheItem.filePath)) {
										this.owner.cacheService.setItemCached(uri, true);
									}
									else {
										this.owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// With auto-cache on, a queued item that is neither live nor
								// missing its uri starts downloading.
								if (autoCacheEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.hasUri() && !item.source.isLive()) {
										this.owner.cacheService.downloadItem(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									this.owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item takes STREAMING, PLAYING or PAUSED from the player.
							// If the player is neither playing nor paused, the item is left as it
							// is.
							if (isCurrentPlaylist && isCurrentItem) {
								final CacheItem.CacheState newState;
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!this.owner.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								this.owner.cacheService.setItemState(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a player, only the file-presence checks run. For example, a kept
					// item whose file was deleted loses its cached flag and marks the list
					// changed.
					final int size = this.owner.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); ++i) {
						final AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (this.owner.cacheService.isTracked(uri)) {
								final CacheItem cacheItem = this.owner.cacheService.getItem(uri);
								if (cacheItem.keep) {
									if (cacheEnabled && this.owner.cachedFileExists(cacheItem.filePath)) {
										continue;
									}
									this.owner.cacheService.setItemCached(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && this.owner.cachedFileExists(cacheItem.filePath)) {
										this.owner.cacheService.setItemCached(uri, true);
									}
									else {
										this.owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.owner.playlist != null) {
				final AudioCacheService service = this.owner.cacheService;
			}
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * The list is redrawn only when something changed and the task was not cancelled. onStop
		 * cancels the task, so it does not touch a stopped screen.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			if (!this.isCancelled() && changed && this.owner.playlistView != null) {
				final RecyclerView.Adapter adapter = this.owner.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
