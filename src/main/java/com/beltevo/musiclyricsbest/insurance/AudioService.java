/*
 * Runs one MediaPlayer for the tracks of the current playlist. Every state change passes through
 * setState, which stores it in the playlist and broadcasts it. Asset tracks open from the
 * playlist's asset folder, downloaded remote tracks play from the file that the registry's
 * "audio_cache.dat" map names, and other tracks stream by URL. A PLAY for a playlist the service
 * does not hold waits in the pending fields until the playlist manager offers that playlist
 * through the static hooks, which post it to the main thread. The prepared flag guards every call
 * that needs a prepared player.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screen binds it to read the state and
 * starts it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; every change is reported by
 * local broadcast.
 */
public class AudioService extends Service {
    /**
     * Preparing covers the MediaPlayer's asynchronous preparation. Paused can be reached before
     * preparation finishes.
     */
    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PLAY = "com.beltevo.musiclyricsbest.insurance.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.beltevo.musiclyricsbest.insurance.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.beltevo.musiclyricsbest.insurance.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.beltevo.musiclyricsbest.insurance.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.beltevo.musiclyricsbest.insurance.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.beltevo.musiclyricsbest.insurance.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.beltevo.musiclyricsbest.insurance.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.beltevo.musiclyricsbest.insurance.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.beltevo.musiclyricsbest.insurance.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.beltevo.musiclyricsbest.insurance.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.beltevo.musiclyricsbest.insurance.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.beltevo.musiclyricsbest.insurance.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.beltevo.musiclyricsbest.insurance.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.beltevo.musiclyricsbest.insurance.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.beltevo.musiclyricsbest.insurance.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.beltevo.musiclyricsbest.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.beltevo.musiclyricsbest.insurance.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.beltevo.musiclyricsbest.insurance.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.beltevo.musiclyricsbest.insurance.broadcast.ERROR";

    /**
     * The registry name of the map that tells which remote tracks have a downloaded file.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * The instance between onCreate and onDestroy; the playlist manager's worker thread reaches the
     * service through it.
     */
    private static volatile AudioService runningService;

    /**
     * Updated only by start intents that carry the extra, and echoed in every STATE_CHANGED
     * broadcast.
     */
    public int playerType;

    /**
     * Playlists arriving from the worker thread are posted here, so playback state is only touched
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    /**
     * True once the current MediaPlayer has prepared, so position, duration, seek and start are
     * valid.
     */
    private boolean prepared;
    private State state = State.Stopped;
    private Playlist playlist;
    /**
     * The item loaded into the player; null while stopped.
     */
    private AudioItem currentItem;
    /**
     * Set in startTrack when the player is given the URL rather than a local file.
     */
    private boolean streaming;
    /**
     * Whether a pending play may still start. A PLAY for a playlist the service does not hold sets
     * it; the screen clears it with setAutoPlay(false) when the user takes over.
     */
    private boolean autoPlay;
    /**
     * Set together with pendingTrackIndex when a PLAY names a playlist the service does not hold.
     * -1 means the playlist's current track.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set before the state check, so a resume after an early pause can start the player
            // directly.
            prepared = true;
            // A pause that came while preparing leaves the prepared track paused.
            if (state == State.Preparing) {
                mp.start();
                setState(State.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The playlist applies the repeat and shuffle modes; false means the end was reached.
            if ((playlist != null) && playlist.next(Playlist.ChangeReason.COMPLETED)) {
                // The playlist has already moved its current index, so the new index is read back
                // from it.
                startTrack(playlist.getCurrentIndex());
            } else {
                stopPlayback();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            playbackError(currentItem);
            // Handled, so no completion follows.
            return true;
        }
    };

    /**
     * Called by the playlist manager on its worker thread once it has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        offerPlaylist(loaded);
    }

    /**
     * Called by the playlist manager on its worker thread once it has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        offerPlaylist(expanded);
    }

    private static void offerPlaylist(final Playlist offered) {
        // The volatile field is read once, so the service seen by the null check is the one posted
        // to.
        final AudioService service = runningService;
        if ((service != null) && (offered != null)) {
            // Posting hands the work to the main thread, which keeps playPending in step with the
            // other state changes.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(offered);
                }
            });
        }
    }

    /**
     * -1 means the playlist's current track, or the first one when it has none.
     */
    private static int resolveIndex(Playlist list, int index) {
        // Example: -1 with current index 3, if valid, gives 3. With an invalid current index it
        // gives 0. A non-negative index is returned unchecked.
        if (index < 0) {
            index = list.getCurrentIndex();
            if (!list.isValidIndex(index)) {
                index = 0;
            }
        }
        return index;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // The field is cleared only if it still points here, so a newer instance that has already
        // registered stays reachable.
        if (runningService == this) {
            runningService = null;
        }
        releasePlayer();
        currentItem = null;
        // A final Stopped broadcast goes out only if the state was not already Stopped.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * START only starts the service (or keeps it running).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Checking hasExtra first keeps the previous type when an intent lacks the extra,
            // instead of resetting it to 0.
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            }
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // When the playlist reports no move, the current playback is left untouched.
                if ((playlist != null) && playlist.previous()) {
                    startTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if ((playlist != null) && playlist.next(Playlist.ChangeReason.MANUAL)) {
                    startTrack(playlist.getCurrentIndex());
                }
            }
        }
        // START_NOT_STICKY stops the system from recreating the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist other than the service's (a download's autoplay intent) is kept
     * pending and the playlist is asked for with the PLAYLIST_LOAD_INTENT; playPending finishes it.
     * Otherwise the track is played, or resumed when it is the paused one.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: a PLAY for playlist "b" while "a" is held, or while none is held, is kept
        // pending. A PLAY with no playlist id acts on the playlist already held.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoPlay = true;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // With no load intent, the request stays pending until some other path offers a
            // playlist with that id.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the pending request and reports the error
                    // under the intent's title.
                    pendingPlaylistId = null;
                    autoPlay = false;
                    String title = intent.getStringExtra(EXTRA_TITLE);
                    broadcastError(title != null ? title : "");
                }
            }
            return;
        }
        // A PLAY without a playlist id before any playlist is set is ignored.
        if (playlist == null) {
            return;
        }
        index = resolveIndex(playlist, index);
        // sameTrack compares normalised URIs, so a paused track resumes even when it was requested
        // under another index with the same URI.
        if ((state == State.Paused) && AudioItem.sameTrack(playlist.getItem(index), currentItem)) {
            resume();
        } else {
            startTrack(index);
        }
    }

    /**
     * Runs on the main thread. Takes the offered playlist and plays the pending track when the
     * playlist is the pending one and holds the track.
     */
    private void playPending(Playlist offered) {
        // A pending play is dropped once setAutoPlay(false) has been called, and offers of other
        // playlists are ignored.
        if (autoPlay && (pendingPlaylistId != null) && pendingPlaylistId.equals(offered.id)) {
            int index = resolveIndex(offered, pendingTrackIndex);
            // An index the offered playlist does not hold keeps the request pending for a later
            // offer.
            if (offered.isValidIndex(index)) {
                pendingPlaylistId = null;
                pendingTrackIndex = -1;
                autoPlay = false;
                setPlaylist(offered);
                startTrack(index);
            }
        }
    }

    /**
     * Releases any player and prepares the track at index: an asset from the playlist's folder, a
     * downloaded remote track from its cache file, anything else by URL.
     */
    private void startTrack(int index) {
        // A null item changes nothing, and the current player keeps playing.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is released before the index moves, so its completion or error listeners
        // cannot fire for the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;

        // Broadcasts go out in this order: TRACK_CHANGED, then STATE_CHANGED with Preparing, then
        // the new now-playing text.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackChanged);
        setState(State.Preparing);
        broadcastNowPlayingText();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3". With no
                // folder the uri is the asset path.
                String path = ((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed whether or not setDataSource succeeded.
                    afd.close();
                }
            } else {
                // Live streams are never looked up in the cache, so they always play by URL.
                String cachedPath = item.type.isLiveStream() ? null : getCachedPath(item.uri);
                if (cachedPath != null) {
                    mediaPlayer.setDataSource(cachedPath);
                } else {
                    streaming = true;
                    mediaPlayer.setDataSource(item.uri);
                }
            }
            // This returns at once. The prepared or error listener later moves the state on from
            // Preparing.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any failure while setting the track up stops playback and reports the track, just as
            // a player error does.
            playbackError(item);
        }
    }

    /**
     * The downloaded file of a remote track, or null when it is not cached or the file is gone.
     */
    private String getCachedPath(String uri) {
        // With no map registered, or no entry for the URI, the track streams.
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        if ((cache != null) && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            // A cached flag whose file is missing falls back to streaming rather than failing.
            if ((path != null) && (path.length() > 0) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Pausing while stopped or already paused does nothing.
        if (state == State.Playing) {
            mediaPlayer.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // The player is not paused, since it has not started. onPrepared sees the state is no
            // longer Preparing and leaves the player unstarted.
            setState(State.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            mediaPlayer.start();
            setState(State.Playing);
        } else {
            // Still preparing: onPrepared starts it.
            setState(State.Preparing);
        }
    }

    /**
     * Stops and releases the player. The title broadcast that follows is empty, as there is no
     * track any more.
     */
    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        broadcastNowPlayingText();
    }

    /**
     * Stops and reports "Unable to play" with the track's title (its uri when untitled). ERROR comes
     * after STATE_CHANGED so the screen keeps the message as its title.
     */
    private void playbackError(AudioItem item) {
        String title = "";
        if (item != null) {
            // An untitled track is reported by its URI.
            title = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
        }
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        broadcastError(title);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // prepared is reset even when there was no player, so the position, duration and seek
        // guards stay correct.
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        // Keeps the playlist's playerState in step, so whoever holds the playlist sees the same
        // state as the service.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError(String title) {
        Intent intent = new Intent(BROADCAST_ERROR);
        // The message comes from the unable_to_play string, with the title filled into its format.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title));
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so receivers whose filters list it also
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True when the current item plays from the network: a live stream, or a remote track that is
     * not downloaded.
     */
    public boolean isStreaming() {
        return (currentItem != null) && streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * Milliseconds, or -1 while nothing is prepared.
     */
    public int getPosition() {
        // prepared is true only while a prepared player exists, because releasePlayer clears both
        // together.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, or -1 while nothing is prepared.
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // The broadcast carries the requested position, sent before the asynchronous seek
            // finishes, and is sent only when the seek was accepted.
            mediaPlayer.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    /**
     * The current item's title, followed by " - " and the artist when there is one; "" with no
     * track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        String text = currentItem.title != null ? currentItem.title : "";
        if ((currentItem.artist != null) && (currentItem.artist.length() > 0)) {
            text = text + " - " + currentItem.artist;
        }
        return text;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist takes the service's state. Playback goes on until the next PLAY.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Setting a playlist does not stop the current track. currentItem may still come from the
        // previous playlist until the next start.
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode keeps returning OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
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
}
