/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and accepts a cancel request on the main thread. onHandleIntent sends each action to
 * loadPlaylist, expandPlaylist or savePlaylist, then reports the outcome as a local broadcast.
 * setStatus saves every state change to private shared preferences, so getStatus and the isXxx
 * helpers can read it from any ContextWrapper. The static currentPlaylist is shared by callers and
 * the service: loading and expanding replace it, and expanding and saving read it. Cancelling sets
 * the volatile flag, cancels the storage and expander jobs, and stops the service; the worker
 * checks for this after it loads or expands.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a
 * separate handler thread.
 */
public class Audio458355_PlaylistManager extends IntentService {
	// Actions this service can perform
	private static final String ACTION_LOAD = "com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.action.LOAD";
	/**
	 * Action strings are matched in onHandleIntent and onStartCommand; the broadcasts below go out
	 * through LocalBroadcastManager only.
	 */
	private static final String ACTION_EXPAND = "com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.action.CANCEL";

	// Broadcasts this service sends
	public static final String ACTION_PLAYLIST_LOADED = "com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcasts always carry EXTRA_STATUS, and carry a filename or playlist id only when
	 * one is known.
	 */
	public static final String ERROR_BROADCAST = "com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID = "com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.STATUS";

	/**
	 * These request extras are private, so only intents built inside this class can set them;
	 * createLoadIntent sets only FILENAME and MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA_FILENAME = "com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * The source for expand and save requests and the target of load and expand results; it is
	 * static so it survives from one service instance to the next.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the write visible to a job that is already running.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value given to setStatus, so broadcasts can report it without reading
	 * preferences again.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The most recent load or save job; onStartCommand and onDestroy mark it cancelled from other
	 * threads.
	 */
	private volatile Playlist.PlaylistStorage storage;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns the same string as PREFERENCES_NAME plus a trailing dot, which also prefixes every
	 * action and broadcast name.
	 */
	public static String getPrefix() {
		return "com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.";
	}

	public Audio458355_PlaylistManager() {
		super("Audio458355_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist (it needs maxAgeMillisecs > 0),
	 * so a stored playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio458355_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Query the status the Audio458355 playlist manager.
	 *
	 * @param contextWrapper   Context wrapper (e.g. activity)
	 * @return playlist manager status
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// The stored string is written by setStatus as a PlaylistStatus name, so valueOf can map
		// it back; a missing key or a null preferences object gives UNKNOWN.
		SharedPreferences settings;
		settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			return settings.contains(PREFERENCE_STATUS)
					? PlaylistStatus.valueOf(
						  settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()))
					: PlaylistStatus.UNKNOWN;
		}
		return PlaylistStatus.UNKNOWN;
	}

	/**
	 * Provides the currently loaded and in use playlist.
	 * 
	 * @return Currently loaded playlist or null
	 */
	static Playlist getCurrentPlaylist() { 
		return currentPlaylist;
	}

	/**
	 * These helpers read the saved status, not the service instance, so they work even when no
	 * service is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file write isn't marked cancelled; a pending or
		// running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && storage != null &&
			(storage.state == Playlist.PlaylistStorage.StorageState.PENDING ||
			storage.state == Playlist.PlaylistStorage.StorageState.RUNNING)) {
			// Playlist load interrupted
			storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}

		if (expander != null &&
			(expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
			expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			// Playlist expand interrupted
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService handles one intent at a time on its worker thread. The status is saved
		// before any work starts, so isLoadingOrExpanding is true for the whole load.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The fallback is 1000*60*60*24 = 86,400,000 ms, used only when the extra is
				// missing; createLoadIntent always passes 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // Default to 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before success, so a playlist that finished loading
				// during a cancel is dropped. The expander field can remain from an earlier expand
				// on this instance, and if that expander was cancelled this branch is taken too.
				if (cancelled ||
					(storage != null && storage.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					handlePlaylistLoaded(filename, playlist);
					return;
				}
				// Reached with a null playlist and no cancellation. The status is whatever
				// loadPlaylist recorded, for example STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);

			} else if (ACTION_EXPAND.equals(action)) {
				// A missing id stays 0, which getStringArray cannot resolve, so an expand request
				// must supply all four array resources.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off the save step. A null filename gets past this test,
				// but savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				setStatus(PlaylistStatus.EXPANDING);

				// Expand playlist
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				// The static field is copied into a local first, so a later setCurrentPlaylist
				// can't change which playlist this run expands.
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is kept in a field so that onStartCommand or onDestroy can
						// cancel it while expand is running.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expandedPlaylist = expandPlaylist(sourcePlaylist, expander, fileNames, titles, descriptions, trackTypes);
						}
					}
				}
				// This second check catches a cancel that arrived while expandPlaylist was
				// running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				// The expanded broadcast goes out before the optional save. When the save runs,
				// the last saved status is SAVED or ERROR_SAVING, not EXPANDED.
				if (expandedPlaylist != null) {
					handlePlaylistExpanded(sourcePlaylist, expandedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds now; a null playlist or an empty filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlistToSave = currentPlaylist;
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// Replacing the storage field lets a cancel that arrives during load reach this job.
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				// The time is taken before load, so the age is measured from when the request
				// started. Example: a timestamp 90,000,000 ms earlier against a max of 86,400,000
				// gives STALE.
				long time = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isCancelled() ||
						storage.state == Playlist.PlaylistStorage.StorageState.FAILED) {
					// Loading cancelled or failed, ensure result is null; a failure is a loading error
					if (storage.state == Playlist.PlaylistStorage.StorageState.FAILED) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				long ageMillisecs = time - storage.timestamp;
				// A negative age means the stored timestamp is later than now; it is also treated
				// as stale.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					// FRESH is saved before AudioService is told about the load and before
					// handlePlaylistLoaded broadcasts it.
					result = new Playlist(storage, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * currentPlaylist is set before the broadcast is sent, so a receiver that calls
	 * getCurrentPlaylist gets the new playlist.
	 */
	private void handlePlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			setCurrentPlaylist(playlist);

			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void handlePlaylistExpanded(Playlist sourcePlaylist, Playlist expandedPlaylist) {
		// AudioService is given the source playlist, not the expanded one; currentPlaylist is
		// replaced only after that call.
		setStatus(PlaylistStatus.EXPANDED);
		AudioService.onPlaylistExpanded(sourcePlaylist);
		if (expandedPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = expandedPlaylist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private Playlist expandPlaylist(Playlist playlist, Playlist.PlaylistExpander expander, String[] fileNames, String[] titles,
						 String[] descriptions, String[] trackTypes) {
		// Playback state (current track, shuffle, repeat, position) is copied into the expander
		// before expand runs.
		expander.currentTrack = playlist.currentTrack;
		expander.shuffle = playlist.shuffle;
		expander.repeat = playlist.repeat;
		expander.position = playlist.position;
		return expander.expand(fileNames, titles, descriptions, trackTypes).toPlaylist();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and goes straight to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage != null) {
				try {
					// RUNNING is set by hand because this storage is built from a playlist and
					// does not go through load.
					storage.state = Playlist.PlaylistStorage.StorageState.RUNNING;
					DataOutputStream dataOutputStream = null;
					// On a write failure the state is set to FAILED and the exception is rethrown
					// to the outer catch, which leads to ERROR_SAVING. The finally block flushes
					// and then closes, and close runs even if flush throws.
					try {
						dataOutputStream = new DataOutputStream(new BufferedOutputStream(
								openFileOutput(filename, Context.MODE_PRIVATE)));
						storage.write(dataOutputStream);
						storage.state = Playlist.PlaylistStorage.StorageState.COMPLETED;
					} catch (IOException e) {
						storage.state = Playlist.PlaylistStorage.StorageState.FAILED;
						throw e;
					} finally {
						if (dataOutputStream != null) {
							try {
								dataOutputStream.flush();
							} finally {
								dataOutputStream.close();
							}
						}
					}
					// SAVED is recorded only after the stream has been flushed and closed without
					// an exception.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					// Save error
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first so broadcastError picks up the new value; commit writes the
	 * preference before it returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings;
		settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor;
			editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers must call setStatus before this method, because EXTRA_STATUS is copied from the
	 * status field.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is busy. stopSelf then leads to onDestroy, and super still queues the
		// cancel intent, which onHandleIntent ignores.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Update storage and expander state
			if (storage != null) {
				storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
