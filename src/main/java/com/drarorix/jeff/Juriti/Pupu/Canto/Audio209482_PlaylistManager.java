/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Every step records a PlaylistStatus through setStatus, which keeps it
 * in a field and also persists it to SharedPreferences. Other components can therefore query
 * progress through readStatus and the isX helpers. The working playlist lives in a static field: a
 * load stores it, an expand reads it as its source and replaces it, and a save writes it to a
 * file. Cancel intents are acted on in onStartCommand, which flags the running loader or builder,
 * and onHandleIntent checks those flags after each stage.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio209482_PlaylistManager extends IntentService {
	
	private static final String PREFS_NAME = "com.drarorix.jeff.Juriti.Pupu.Canto.Audio209482.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    /**
     * An intent action for loading a playlist file asynchronously.
     */
	public static final String ACTION_LOAD = "com.drarorix.jeff.Juriti.Pupu.Canto.Audio209482.PlaylistManager.action.LOAD";
	
	/**
	 * An intent action for expanding a playlist.
	 */
	public static final String ACTION_EXPAND = "com.drarorix.jeff.Juriti.Pupu.Canto.Audio209482.PlaylistManager.action.EXPAND";
	
	/**
	 * An intent action for saving a playlist file asynchronously.
	 */
	public static final String ACTION_SAVE = "com.drarorix.jeff.Juriti.Pupu.Canto.Audio209482.PlaylistManager.action.SAVE";
	
	/**
	 * An intent action for sending a broadcast that the playlist has been successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.drarorix.jeff.Juriti.Pupu.Canto.Audio209482.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * An intent action for sending a broadcast that the playlist has failed to load.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.drarorix.jeff.Juriti.Pupu.Canto.Audio209482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * An intent action for sending a broadcast that the playlist has been successfully expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.drarorix.jeff.Juriti.Pupu.Canto.Audio209482.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * An intent action for sending a broadcast that the playlist has been successfully saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.drarorix.jeff.Juriti.Pupu.Canto.Audio209482.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * An intent action for sending a broadcast that an error has occurred.
	 */
	public static final String BROADCAST_ERROR = "com.drarorix.jeff.Juriti.Pupu.Canto.Audio209482.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_CANCEL = "com.drarorix.jeff.Juriti.Pupu.Canto.Audio209482.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.drarorix.jeff.Juriti.Pupu.Canto.PlaylistManager.";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILE_RESOURCE_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLE_RESOURCE_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTION_RESOURCE_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TYPE_RESOURCE_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * The loader and builder fields are volatile because onStartCommand and onDestroy read them on
	 * the main thread while onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
	 * its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;
	private static Playlist currentPlaylist;
	/**
	 * Once set, this stays true for this service instance, so later queued load or expand requests
	 * also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio209482_PlaylistManager() {
		super("Audio209482_PlaylistManager");
		// The status stays UNKNOWN until the first setStatus call.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylistFile, whereas a load intent
	 * without this extra defaults to one day.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFile) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio209482_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFile);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns the loaded playlist or null, setting ERROR_LOADING, NOT_FOUND, STALE or FRESH along
	 * the way. A cancelled loader returns null with no status change, which leaves LOADING in
	 * place. Example: with maxAge one day and a file stamped two days ago, age is two days, which
	 * exceeds maxAge, so STALE is set; a stamp in the future gives a negative age and is also
	 * STALE.
	 */
	private Playlist loadPlaylistFile(final String playlistFile, final long maxAge) {
		if ((this.loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// The time is captured before loading, so the time spent reading the file does not
				// count toward the age.
				long timestamp = System.currentTimeMillis();
				this.loader.load(this, playlistFile);
					if (this.loader.isCancelled() || this.loader.hasFailed()) {
						if (this.loader.hasFailed()) {
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
						return null;
					} else {
						long age = timestamp - this.loader.timestamp;
						if (maxAge > 0L && (age < 0L || age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						} else {
							Playlist result = this.loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService receives the playlist before onHandleIntent stores it
							// in currentPlaylist and broadcasts.
							AudioService.onPlaylistLoaded(result);
							return result;
						}
					}
			} catch (FileNotFoundException ffe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Retrieves the previously recorded status of the playlist file.  If no status is found, the
	 * UNKNOWN state is returned.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				// Enum valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

    /**
     * Matches the start of the action and broadcast names; the extras use EXTRA_PREFIX, which
     * differs.
     */
    public static String getPrefix() { return "com.drarorix.jeff.Juriti.Pupu.Canto.Audio209482.PlaylistManager."; }

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio209482_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null or empty file name gives ERROR_SAVING and an error broadcast. Otherwise the status
	 * goes SAVING, then SAVED, and a saved broadcast carries the file name. While the status is
	 * SAVING, onDestroy leaves the loader running.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
    		if ((this.loader = new Playlist.PlaylistLoader(playlist)) != null) {
        		try {
					this.loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSaved = new Intent();
	            	playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
	            	playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
	            	playlistSaved.putExtra(EXTRA_FILENAME, fileName);
	            	broadcastManager.sendBroadcast(playlistSaved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
        	}
    	}
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so the status is stored before any
	 * broadcast that follows.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is taken from this.status, so callers set the failure status first, as every
	 * caller here does.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorBroadcast = new Intent();
    	errorBroadcast.setAction(BROADCAST_ERROR);
    	errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
    	broadcastManager.sendBroadcast(errorBroadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		// The persisted value survives the service, so it reflects the last recorded step even
		// after the service has stopped.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Don't cancel the loader if we're already writing the file
		if (this.status != PlaylistStatus.SAVING) {
			// A loader is cancelled through its cancelReason field, while the builder has its own
			// cancel() method.
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
			}
		}
		if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
			this.playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            	// One day is the default when the extra is missing; createLoadIntent passes 0
            	// instead.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
            	if (playlistFile == null || "".equals(playlistFile)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(playlistFile, null);
            	} else {
            		Playlist playlist = loadPlaylistFile(playlistFile, maxAge);
            		// The cancellation check comes before the null check, so a cancelled load
            		// reports CANCELLED_LOADING through an error broadcast rather than a
            		// not-loaded broadcast.
            		if (this.cancelled || (this.loader != null && this.loader.isCancelled())
		                    || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(playlistFile, null);
		            	return;
		            }
            		// The attached status tells receivers why there is no playlist, for example
            		// NOT_FOUND, STALE or ERROR_LOADING.
            		if (playlist == null) {
	            		Intent playlistNotLoaded = new Intent();
	                	playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                	playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
	                	playlistNotLoaded.putExtra(EXTRA_FILENAME, playlistFile);
	                	broadcastManager.sendBroadcast(playlistNotLoaded);
	            	} else {
	            		if (playlist != null) {
		                	Intent playlistLoaded = new Intent();
		                	playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
		                	playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Stored before the broadcast, so receivers can call
		                	// getCurrentPlaylist right away.
		                	currentPlaylist = playlist;
		                	playlistLoaded.putExtra(EXTRA_FILENAME, playlistFile);
		                	playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                		broadcastManager.sendBroadcast(playlistLoaded);
	            		}
	            	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The source is the static playlist from an earlier load or expand; without one
            	// the request fails at once with ERROR_EXPANDING.
            	final Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String sourcePlaylistId = sourcePlaylist.id;
            	Playlist playlist = sourcePlaylist;
            	// The four ids are read as string arrays and passed together to addTracks; each
            	// defaults to 0 when absent.
            	int filesRes = intent.getIntExtra(EXTRA_FILE_RESOURCE_ID, 0);
            	int titlesRes = intent.getIntExtra(EXTRA_TITLE_RESOURCE_ID, 0);
            	int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTION_RESOURCE_ID, 0);
            	int typesRes = intent.getIntExtra(EXTRA_TYPE_RESOURCE_ID, 0);
            	boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	// The file name may be null or empty: empty turns off saving below, while null
            	// reaches savePlaylist, which reports ERROR_SAVING.
            	final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            	// If we don't have a playlist file target, we can't save the playlist even if saveAfterExpanding is true.
            	if ("".equals(playlistFile)) {
            		saveAfterExpanding = false;
            	}
            	if (this.cancelled) {
            		playlist = null;
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, sourcePlaylistId);
	            	return;
	            }
            	// Build the expanded playlist unless cancelled
            	if (playlist != null) {
            		Resources r = getResources();
            		if (r != null) {
            			this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            			if (this.playlistBuilder == null) {
            				playlist = null;
            			} else {
            				String files[] = r.getStringArray(filesRes);
        					String titles[] = r.getStringArray(titlesRes);
        					String descriptions[] = r.getStringArray(descriptionsRes);
        					String types[] = r.getStringArray(typesRes);
        					// Version, comment, description and options are copied from the
        					// source, so the expanded playlist keeps the source's metadata.
        					this.playlistBuilder.version = playlist.version;
        					this.playlistBuilder.comment = playlist.comment;
        					this.playlistBuilder.description = playlist.description;
        					this.playlistBuilder.options = playlist.options;
        					playlist = this.playlistBuilder.addTracks(files, titles, descriptions, types).build();
            			}
            		} else {
            			playlist = null;
            		}
            	}
            	// A cancelled builder is checked before the null case, so cancellation reports
            	// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            	if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, sourcePlaylistId);
            	} else if (playlist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, sourcePlaylistId);
                } else {
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService is told before currentPlaylist is replaced and the expanded
                	// broadcast goes out.
                	AudioService.onPlaylistExpanded(playlist);
                	if (playlist != null) {
	                	Intent playlistExpanded = new Intent();
	                	playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                	playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
	                	playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                	broadcastManager.sendBroadcast(playlistExpanded);
                	}
                	// Saving runs after the expanded broadcast, so the status then moves on to
                	// SAVING and SAVED or ERROR_SAVING.
                	if (saveAfterExpanding) {
	                	savePlaylist(playlist, playlistFile);
	                }
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// This saves whatever the static playlist holds; a null one ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Nothing to do here; cancellation is handled in onStartCommand()
            }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect while the worker thread
		// is still busy with an earlier intent.
		boolean doCancel = intent != null && ACTION_CANCEL.equals(intent.getAction());
		if (doCancel) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
			}
			if (this.playlistBuilder != null) {
				this.playlistBuilder.cancel();
			}
			stopSelf();
		}
		// Every intent, a cancel included, is still handed to super, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
