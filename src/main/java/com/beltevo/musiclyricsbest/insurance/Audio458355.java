/*
 * Shows a list of audio tracks and drives playback of that list through a bound AudioService. It
 * also keeps each row's download and playback status in line with a bound AudioCacheService. The
 * playlist is either built directly from string-array resources in onCreate, or comes from the
 * playlist manager service, which loads it from a JSON file or expands it from resources and
 * reports back through local broadcasts to PlaylistManagerReceiver. onStart binds both services
 * and registers three receivers, and onStop saves the playlist, unbinds and unregisters, so
 * anything that needs a service or a broadcast only works between those two calls. The local
 * playlist field and the service's playlist are kept in step with isSameAs checks, and the shuffle
 * and repeat modes are stored in shared preferences so every rebuild of the playlist picks them up
 * again.
 */
package com.beltevo.musiclyricsbest.insurance;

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
import android.content.res.Resources;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import java.util.ArrayList;

/**
 * Passes itself to the track list adapter three times, as the owning context and as both the click
 * and context-menu listener, so row taps arrive in onTrackClicked and row menus are built in
 * onTrackContextMenu.
 */
public class Audio458355 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener
{
    /**
     * Position of this class's name in the activity_000_classes array, found in onCreate. It stays
     * -1 when no entry matches, and it is used to name the screen in share text when no track text
     * is available.
     */
    int classIndex = -1;

    /**
     * The last text passed to setTrackTitle. It is saved in instance state, and several paths
     * compare it with the no_track string to decide whether a real title is on screen and may be
     * replaced.
     */
    private String statusText;

    private static boolean enabled = true;
    /**
     * Static checker shared by every instance and queried by isParentReachable.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. The code null-checks it
     * before use because the binder reference can be empty and the connection arrives
     * asynchronously after bindService.
     */
    private AudioService audioService;
    /**
     * True only between the cache connection callback and onStop or a disconnect. onStart checks
     * it so the cache service is not bound twice.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Each receiver field is null while unregistered. onStart registers a receiver only when its
     * field is null, and onStop unregisters it and nulls the field, so each one is registered at
     * most once per visible period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * One sync pass per start: startCacheSync runs only while this is null, and onStop cancels and
     * clears it so the next start can sync again.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcast manager, so the receivers below only see broadcasts sent inside this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog. It stays null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is captured in onSaveInstanceState and
     * reapplied after layout so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by setTrackInfo, saved and restored with the instance
     * state, and read by onPrepareDialog. A null or empty string hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose information is being fetched behind the progress dialog (id 3). It is parceled
     * into the saved state, so a recreated activity forces a fresh playlist load and can resume
     * the fetch.
     */
    AudioItem pendingItem;
    /**
     * Volatile because it is compared from the dialog preparation path while metadata work runs on
     * background tasks. It is restored from the "LastBad7Html" key, and a live stream whose uri
     * equals it skips the network fetch.
     */
    volatile String lastHtml;
    /**
     * The running metadata task. It is kept so that cancelling the progress dialog or destroying
     * the activity can cancel it.
     */
    MetadataTask infoTask;

    /**
     * True when the playlist comes through the playlist manager and not straight from resources.
     * It controls the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are present. It is cleared
     * by whichever of onServiceConnected or refreshPlaylistView gets there first.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item of the options menu. It is null before the menu is created or when refresh
     * is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the menu item existed.
     * onCreateOptionsMenu starts it then, and the flag is also kept across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept. It is set when the playlist is expandable, and saved
     * and restored with the instance state.
     */
    private boolean refreshAvailable;
    /**
     * True while the track-info dialog should be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when both
     * describe the same playlist, and it is null until a load, an expansion or a resource build
     * supplies it.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask cacheLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * grant. -1 in either means nothing is pending, and every grant, denial and cancel path resets
     * both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each start.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    /**
     * One Toast reused by showToast, so rapid messages replace the shown text instead of queueing
     * up.
     */
    private Toast toast = null;
    /**
     * Both tint colours start from the same fixed value. applyToolbarColors replaces them in
     * onCreate and again when the toolbar swatch arrives, before the shuffle and repeat icons are
     * tinted.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private int toolbarColor;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context-menu entries. Each is checked both when the menu is built
     * and when an entry is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blinking time label; each tick of blinkTask flips it.
     */
    private boolean titleBlinkState = false;
    /**
     * Handler of the thread that creates the activity. Metadata callbacks post through it so that
     * dialog changes happen on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra. It has priority over pendingAutoPlay and
     * is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service. It is bound in onStart or playTrack and released in
     * onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder only holds a reference to the service, and the reference may have been
            // cleared, which is why audioService is checked for null below.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = ((AudioService)binder.serviceReference.get());
            serviceBound = true;
            // Updates the controls before the playlists are matched. The matching below may swap
            // the playlist instance, but the controls depend only on isSameAs.
            refreshPlaybackUi();
            // A service already paused on this playlist resumes the blinking time label, which
            // onStop had stopped.
            if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.State.Paused)) {
                startBlinking();
            }
            // Reconciles playlists. An empty service is given this screen's playlist. A service
            // already on the same playlist lends its instance, so both share the current index and
            // player state. A service playing some other playlist is left as it is.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Adopts the service's instance and repoints the adapter at it, so rows show
                    // the live current track and not a stale copy.
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play waits until both the playlist and the service exist. Example: launched
                // with AutoPlayTrack 3, the service connects after the playlist is ready, so track
                // 3 starts here and both auto-play markers are cleared.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Tints the shuffle and repeat icons from the stored modes, now that the service can
            // be used as a fallback for them.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It selects the shared cache file, starts a merge of this
     * screen's own cache file, and then starts the row sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache binder is read the same way as the player binder.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = ((AudioCacheService)binder.serviceReference.get());
            cacheBound = true;
            if ("audio_cache.dat".length() > 0)
            {
                // If a cache map is already loaded under another file, that file's cache is saved
                // and its map cleared from the static store before audio_cache.dat is selected. A
                // service with a map but no current name selects it directly, and a service with
                // no map selects it with false as the second argument.
                if (cacheService.audioCacheMap != null)
                {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename))
                    {
                        if ((cacheService.currentFilename == null) || (cacheService.currentFilename.length() <= 0))
                        {
                            cacheService.selectFile("audio_cache.dat", true);
                        }
                        else
                        {
                            cacheService.saveCache(cacheService.currentFilename);
                            AudioCacheService.putCacheMap(cacheService.currentFilename, null);
                            cacheService.selectFile("audio_cache.dat", false);
                        }
                    }
                }
                else
                {
                    cacheService.selectFile("audio_cache.dat", false);
                }
            }
            // When this screen's own cache file is known to the service and is not the current
            // file, AudioCacheLoader is started to merge it into the current cache and then delete
            // it.
            if (("Audio458355_cache.dat".length() > 0) && !AudioCacheService.isNotFound(cacheService, "Audio458355_cache.dat")
                    && !"Audio458355_cache.dat".equals(cacheService.currentFilename))
            {
                // The intent is built on the service's context, so the loader runs independently
                // of this activity's lifetime.
                Intent localIntent = new Intent(cacheService, AudioCacheLoader.class);
                localIntent.putExtra(AudioCacheService.EXTRA_FILENAME, "Audio458355_cache.dat");
                localIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                cacheService.startService(localIntent);
            }
            // Both the cache service and possibly the playlist now exist, so the row sync can
            // start. It does nothing if the playlist has not arrived yet.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The next onStart sees cacheBound false and binds the cache service again.
            cacheBound = false;
            cacheLoader = null;
        }
    };
    // toggles the current time label while playback is paused
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable()
    {
        @Override
        public final void run()
        {
            // Does nothing until the time label has been looked up, which setCurrentTimeText does
            // the first time it runs.
            if (currentTimeView != null)
            {
                if (titleBlinkState) {
                    // INVISIBLE keeps the label's space in the layout, so the
                    // controls do not shift on each blink. The interval comes from the
                    // RepeatingTask.
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick alternates the label between shown and hidden.
                // stopProgressUpdates makes it visible again whatever the phase.
                titleBlinkState = (!titleBlinkState);
            }
        }
    });
    /**
     * Moves the seek bar and time label once per second. It reposts itself only while the service
     * reports playing, so a pause or stop ends the loop without being cancelled. Posting through
     * the seek bar runs it on the UI thread.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Nothing runs without a service, and the loop is not rescheduled, so
            // refreshPlaybackUi has to start it again.
            if (audioService == null) {
                return;
            }
            if (seekBar != null)
            {
                // -1 means the service has no position yet, so the label falls back to "0:00".
                int i = audioService.getPosition();
                if (i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                } else {
                    seekBar.setProgress(i);
                    setCurrentTimeText("0:00");
                }
                // The next tick is scheduled one second later, only while playback continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };


    /**
     * Builds the share text for a track in the form "title (artist, album, year)", leaving out
     * missing parts, and appends the uri when the item can be shared as a link. With no title, the
     * bare uri is used. The result is always passed through the listening_to format string, even
     * when the text is empty.
     */
    private String getNowPlayingText(AudioItem item)
    {
        // Stays empty when the item is null or has neither a title nor a uri; the format string is
        // still applied to it.
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The bracket is added only when at least one of artist, album or year is
                // non-empty; a title alone is used unchanged.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String fullTitle = title + " (";
                    // With an artist, the others follow after commas. Example: title "Song",
                    // artist "Band", no album, year "1999" gives "Song (Band, 1999)".
                    if (hasArtist)
                    {
                        fullTitle = fullTitle + artist;
                        if (hasAlbum) {
                            fullTitle = fullTitle + ", " + album;
                        }
                        if (hasYear) {
                            fullTitle = fullTitle + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        // Only a year is left in this branch: "Song (1999)".
                        if (hasYear) {
                            fullTitle = fullTitle + year;
                        }
                    }
                    else
                    {
                        // No artist but an album: "Song (LP, 1999)", or "Song (LP)" with no year.
                        fullTitle = fullTitle + album;
                        if (hasYear) {
                            fullTitle = fullTitle + ", " + year;
                        }
                    }
                    title = fullTitle + ")";
                }
                // Shareable items get their uri after a space, e.g. "Song (Band) http-uri", so the
                // receiving app can link the track.
                if (item.isShareableUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] { text });
    }

    /**
     * Gate for setting a track as ringtone (1), notification (2) or alarm (3) sound. The type and
     * index are stored first because the grant may arrive later in onRequestPermissionsResult, and
     * the type doubles as the request code so that method can switch on it.
     */
    private void checkPermissionAndSetSound(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        // A result other than PERMISSION_GRANTED means storage access is missing. The
        // rationale dialog is shown first only when the platform asks for it, and otherwise the
        // request is made at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button than the positive one clears the pending
                            // request so a later grant does not set a stale track.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field and not the parameter because this click runs
                                // after the method has returned; the field still holds the same
                                // type unless a cancel cleared it.
                                ActivityCompat.requestPermissions(Audio458355.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // The sound type is the request code, so onRequestPermissionsResult knows which sound
            // to set once the user answers.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }
        // Storage access is already granted, so the sound is set at once; other types fall through
        // and only clear the pending state.
        switch (permissionType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clears the pending request after it is carried out, so a later permission callback does
        // not repeat it.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager for the saved JSON playlist. maxAgeMillis is the maximum accepted age in
     * milliseconds, so 0 forces a fresh load. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFromCache(long maxAgeMillis)
    {
        Intent localIntent = new Intent("com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.action.LOAD", null, this, Audio458355_PlaylistManager.class);
        // The same JSON file name is used by savePlaylist, expandPlaylist and the load intent in
        // the download-and-play path, so all of them read and write one file.
        localIntent.putExtra("com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.FILENAME", "Audio458355_playlist.json");
        localIntent.putExtra("com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(localIntent);
    }

    /**
     * Fills the track-info strings. Artist, album and year are always blanked, so only title,
     * stream details and description can show. item must not be null, and track is compared by
     * identity with StreamMetadata.empty().
     */
    private void setTrackInfo(AudioItem item, StreamMetadata track) {
        String shoutcastText;
        // Stream details are shown only for real metadata; the shared empty instance yields just
        // the item title and no stream section.
        if ((track != null) && (track != StreamMetadata.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio One" and stream title "Song A" give "Radio One", a blank
            // line, then "Song A". An empty stream title leaves just "Radio One".
            trackInfoTitle = track.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + track.getTitle() : item.title;
            // Five lines: status (online when status is non-zero), current and unique listeners,
            // peak, maximum and bitrate, each from its own string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(track.listeners), Integer.valueOf(track.uniqueListeners) })).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(track.peakListeners) })).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(track.maxListeners) })).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(track.bitrate) })).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Blanking these hides the artist, album and year sections in onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata callbacks. It clears the fetch state right away, so a state save
     * during the handoff will not restart the fetch, then posts the dialog swap to the handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata track) {
        infoTask = null;
        pendingItem = null;
        // The handler field is final and set at construction, so this check always passes.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Closes the progress dialog before opening the info dialog, whose
                    // onPrepareDialog reads the fields set next.
                    removeDialog(3);
                    setTrackInfo(item, track);
                    // A freshly shown result starts at the top; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL and any
     * other value reset the drawable and use the dimmer icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The drawable is not reset here, so it depends on the default branch having set
                // the shuffle drawable earlier.
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, refreshes the
     * icon, stores the mode under PLAYLIST_MODE, and shows the message when one is given. The menu
     * path passes null so nothing pops up.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String playedMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist can be the same instance as the local one, in which case the
        // local shuffle above has already reordered it.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuses the local order when the service list is empty or has the same number of
                // items. Example: a local order of 10 entries and 10 service items are copied
                // over; 12 service items instead make the service shuffle on its own.
                boolean equalSize = false;
                if (playlist != null && playlist.shuffleOrder != null) {
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0) {
                        equalSize = true;
                    } else if (this.playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        equalSize = true;
                    }
                    if (equalSize) {
                        // reuse the local shuffle order so both playlists agree
                        servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    }
                }
                // Without a usable local order, the service playlist makes its own random order,
                // so the two lists may then play in different sequences.
                if (!equalSize) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so the next getShuffleMode call reads the new value.
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor prefsEdit = audioPrefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        // A null or empty message skips the toast.
        if ((playedMessage != null) && (playedMessage.length() > 0)) {
            showToast(playedMessage);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable in the accent colour. ALL_TRACKS shows the plain
     * repeat drawable in the accent colour, and OFF or any other value shows it in the icon
     * colour, so only the tint tells the two apart.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Of the three modes, only this one changes the drawable shape.
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to the local playlist, the icon and the
     * REPEAT_MODE preference, so the service follows it even when it is playing another list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String playedMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor prefsEdit = audioPrefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        if ((playedMessage != null) && (playedMessage.length() > 0)) {
            showToast(playedMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener oPositiveClickListener, DialogInterface.OnCancelListener oCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, oPositiveClickListener);
        // the cancel button shares the click listener
        builder.setNegativeButton(android.R.string.cancel, oPositiveClickListener);
        builder.setOnCancelListener(oCancelListener).create().show();
    }

    /**
     * The pause button shows only while playback is running on this screen's playlist; in every
     * other case, including playback of another list, the play button shows. Buttons are looked up
     * lazily the first time.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean currentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved cache path exists
     * on disk. The sync task calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null uri counts as not new, so a live stream with no uri goes straight to empty metadata.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastHtml));
    }

    /**
     * On API 23 and later, setting a system sound needs the separate write-settings grant. OK
     * opens the system screen for this package with request code 50, and onActivityResult picks
     * the flow up again from the stored type and index.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri limits the settings screen to this app's own switch.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.beltevo.musiclyricsbest.insurance"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // hands the new playlist to the service, keeping the track that is currently playing selected
    private void updateServicePlaylistAfterRestore(Playlist restored) {
        // Works only while the service is connected and a playlist was supplied; with no service,
        // the restored playlist is not handed over at all.
        if ((audioService != null) && (restored != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = playlist;
                boolean unchanged = true;
                // unchanged stays true when the local field is the service's instance itself or
                // matches it field by field, including items and shuffle order.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.areEqual(servicePlaylist.label, current.label) || !ObjectUtils.areEqual(servicePlaylist.id, current.id)
                                || !ObjectUtils.areEqual(servicePlaylist.source, current.source) || !ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.areEqual(servicePlaylist.advanceMode, current.advanceMode)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.areEqual(servicePlaylist.lastUpdated, current.lastUpdated)
                                || !ObjectUtils.areEqual(servicePlaylist.items, current.items) || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                // When the local copy differs, the restored playlist goes to the service only if
                // it describes the same playlist the service holds; otherwise the method returns
                // early and the service keeps playing its own list.
                if (!unchanged) {
                    if (!servicePlaylist.isSameAs(restored)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item being played.
                    // Otherwise the playing item is searched in the restored list, first by equals
                    // and then by uri ignoring case.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Example: the service plays "a.mp3" but its index is -1. The restored
                        // list has "A.MP3" at position 4 and no equal item, so the uri pass finds
                        // 4.
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (restored.items != null) {
                                int size = restored.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(restored.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            // The uri pass catches items that differ in other fields after a
                            // reload but point at the same file.
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if ((restored.items != null) && (uri != null)) {
                                    int size = restored.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(restored.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A search that found nothing leaves -1, which this check rejects, so the
                    // restored list keeps its own index.
                    if (restored.isValidIndex(index)) {
                        restored.setCurrentIndex(index);
                    }
                }
                // The restored list takes the service's live state, so the screen shows play or
                // pause correctly.
                restored.playerState = audioService.getState();
            }
            // Reached even when the service had no playlist; then the restored list is handed over
            // without index matching.
            audioService.setPlaylist(restored);
            audioService.playerType = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The Toast is created once and its text replaced on later calls.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets accentColor and iconColor and tints the player controls. -1 means no swatch colour: the
     * accent then comes from the toolbar theme's text colour, and stays as it was if no toolbar
     * theme resolves. iconColor is the theme's secondary text colour derived from the accent, or
     * the accent itself when there is no theme.
     */
    private void applyToolbarColors(int toolbarFgColor)
    {
        int color;
        int i;
        Object localObject;
        // onCreate passes -1; onToolbarSwatchReady passes the swatch's foreground colour, which
        // may also be -1.
        if (toolbarFgColor == -1)
        {
            i = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (i != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, i));
                accentColor = color;
            }
        }
        else
        {
            accentColor = toolbarFgColor;
        }
        // Starts equal to the accent so it is defined even without a toolbar theme.
        iconColor = accentColor;
        i = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (i != 0)
        {
            color = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, i), accentColor);
            iconColor = color;
        }
        // Play, pause, previous and next, the title and both time labels use the accent; the
        // shuffle and repeat indicators use the dimmer icon colour until updateShuffleIcon or
        // updateRepeatIcon reapply their mode tint.
        localObject = (ImageView)findViewById(R.id.play);
        if (localObject != null) {
            ((ImageView)localObject).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        localObject = (ImageView)findViewById(R.id.pause);
        if (localObject != null) {
            ((ImageView)localObject).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        localObject = (TextView)findViewById(R.id.track_title);
        if (localObject != null) {
            ((TextView)localObject).setTextColor(accentColor);
        }
        localObject = (TextView)findViewById(R.id.time_current);
        if (localObject != null) {
            ((TextView)localObject).setTextColor(accentColor);
        }
        localObject = (ImageView)findViewById(R.id.prev);
        if (localObject != null) {
            ((ImageView)localObject).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        localObject = (ImageView)findViewById(R.id.next);
        if (localObject != null) {
            ((ImageView)localObject).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        localObject = (ImageView)findViewById(R.id.indicator_shuffle);
        if (localObject != null) {
            ((ImageView)localObject).setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        localObject = (ImageView)findViewById(R.id.indicator_repeat);
        if (localObject != null) {
            ((ImageView)localObject).setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        localObject = (TextView)findViewById(R.id.time_total);
        if (localObject != null) {
            ((TextView)localObject).setTextColor(accentColor);
        }

    }

    /**
     * trackIndex is a playlist index and soundType a sound flag (1, 2 or 4). A ringtone (1) is
     * refused on devices without telephony, and live streams are refused for every type. External
     * storage must be in the "mounted" state, because read-only or absent storage goes straight to
     * the error toast.
     */
    private void setRingtone(int trackIndex, int soundType)
    {
        // Only the fully writable "mounted" state passes; "mounted_ro" counts as no storage here,
        // unlike in the sync task.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            AudioItem localAudioItem = null;
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // An out-of-range index leaves the item null and ends at the "could not get selected
            // item" toast.
            if (playlist.isValidIndex(trackIndex)) {
                localAudioItem = playlist.getItem(trackIndex);
            }
            if (localAudioItem == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            // Live streams have no fixed file to copy, so every sound type is refused for them.
            if (localAudioItem.type.isLiveStream())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                return;
            }
            // Notification and alarm sounds are still allowed on devices without a phone radio.
            if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE))
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // The copy and the system setting are done by SetRingtoneService, which reports back
            // with RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("com.beltevo.musiclyricsbest.insurance.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            localIntent.putExtra("com.beltevo.musiclyricsbest.insurance.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            localIntent.putExtra("com.beltevo.musiclyricsbest.insurance.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(localIntent);
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the label the first time and sets it once found; a layout without the label is
     * skipped quietly.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = ((TextView)findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The index is applied to the local playlist first, because the service receives that playlist
     * right before the play intent. The service is started and then bound, so it keeps running
     * after unbindService in onStop.
     */
    private void playTrack(int index)
    {
        // The index is stored even when no service is connected yet, so a later play button press
        // starts from it.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter's playlist, which normally is the same instance as
        // the playlist field. Nothing is played unless that item exists and a service is
        // connected.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem localAudioItem = null;
        if ((adapter != null) && (adapter.playlist != null)) {
            localAudioItem = adapter.playlist.getItem(index);
        }
        // Auto-play is switched off before the explicit play request, so the service plays only
        // the chosen index.
        if ((localAudioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            localIntent.putExtra("com.beltevo.musiclyricsbest.insurance.extra.TRACK_INDEX", index);
            startService(localIntent);
            // Clearing the cached title view makes refreshPlaybackUi look it up again and write
            // the service's now-playing text.
            titleView = null;
            // A started service that is not bound yet is bound here as well. serviceBinding keeps
            // onStart from binding a second time, and the UI refresh then comes from
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventAction()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager sound types have names; any other value throws
     * IllegalArgumentException, which also applies to the error toasts in setRingtone.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when no title view exists yet, so the text survives a state
        // save and is shown once the view appears.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts a fresh build of the playlist from the resource arrays. A playlist carrying only id,
     * modes and owning activity is registered with the manager first, and the manager fills in the
     * tracks, saves them to the JSON file and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent localIntent = new Intent("com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio458355_PlaylistManager.class);
        // Modes are read from preferences, so the rebuilt list keeps the user's shuffle and repeat
        // choices.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.id = "Audio458355/playlist_885303_714959_458355";
        localPlaylistExpander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        localPlaylistExpander.shuffleMode = getShuffleMode();
        localPlaylistExpander.repeatMode = getRepeatMode();
        localPlaylistExpander.activityClassName = getClass().getName();
        // The manager takes the playlist through a static holder, so this call must come before
        // startService.
        Audio458355_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
        // Only resource ids travel in the intent; the manager reads the four parallel string
        // arrays itself.
        localIntent.putExtra("com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.FILES_RES_ID", R.array.Audio458355_track_files);
        localIntent.putExtra("com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio458355_track_titles);
        localIntent.putExtra("com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio458355_track_descriptions);
        localIntent.putExtra("com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio458355_track_types);
        localIntent.putExtra("com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.FILENAME", "Audio458355_playlist.json");
        localIntent.putExtra("com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        // Runs the refresh animation until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, restores the scroll position saved by
     * savePlaybackState, kicks off the cache sync, and handles a pending auto-play.
     */
    private void refreshPlaylistView() {
        SharedPreferences localSharedPreferences;
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only handed the new playlist, so the list keeps
        // its adapter and listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs the sync if the cache service is already bound; otherwise cacheConnection starts it
        // later.
        startCacheSync();
        // Activity-private preferences, the same file savePlaybackState writes "listIndex" to;
        // with nothing stored the list starts at row 0.
        localSharedPreferences = getPreferences(MODE_PRIVATE);
        if (localSharedPreferences != null) {
            int i = localSharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
        // Auto-play needs both the playlist and the service; otherwise the markers stay set for
        // onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            boolean playlistsEqual;
            if (autoPlayTrack >= 0) {
                playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
                // Starts only when the service is stopped, or paused on a different playlist, so a
                // paused track of this same playlist is not restarted over the user's pause.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistsEqual))) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when the service was busy and nothing
                // started.
                autoPlayTrack = -1;
            } else {
                // Without an explicit track and without pendingAutoPlay there is nothing to start,
                // and the flag is left as it is.
                if (!pendingAutoPlay) {
                    return;
                }
                playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistsEqual))) {
                    playTrack(0);
                }
            }
            // Cleared once either auto-play path has been judged.
            pendingAutoPlay = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private file used for the scroll position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.beltevo.musiclyricsbest.insurance.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name with valueOf, so a missing key gives OFF, while a stored name
     * that matches no constant throws IllegalArgumentException. The playlist and service fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences audioPrefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode = audioPrefs != null ? Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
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

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL when nothing is
     * stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences audioPrefs = getAudioPrefs();
        Playlist.ShuffleMode shuffleMode = audioPrefs != null ? Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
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
     * Saves the first fully visible row, the player state and the current track index to
     * activity-private preferences. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        int listIndex;
        SharedPreferences preferences;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example when one tall row fills the screen, row 0 is
            // saved.
            if (listIndex == -1) {
                listIndex = 0;
            }
            preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor localEditor = preferences.edit();
                if (localEditor != null) {
                    localEditor.putInt("listIndex", listIndex);
                    // State and index are stored only when a playlist exists; the scroll row is
                    // written either way.
                    if (playlist != null) {
                        localEditor.putString("playerState", playlist.playerState.name());
                        localEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    localEditor.commit();
                }
            }
        }
    }

    /**
     * True only with a connected service whose playlist isSameAs this screen's. Most controls use
     * it to tell this screen's playback apart from another list that is playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the write-settings right comes with installation, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Phone type PHONE_TYPE_NONE is
     * what hides the ringtone option.
     */
    private boolean hasTelephony()
    {
        TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the refresh menu item exists, its action view is expanded now; otherwise refreshAnimating
     * records the request, and onCreateOptionsMenu replays it once the item appears.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
            return;
        }
        refreshAnimating = true;
    }

    /**
     * Puts the seek bar at 0 and the label at "0:00", looking up the seek bar first if needed.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the action view and clears any pending animation request, so a later menu creation
     * does not restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the player controls from the service. Without a service on this playlist everything
     * is reset to the "no track" state; otherwise range, position, times and title come from the
     * service and the progress loop is started while playing.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop drops the seek bar reference.
        seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (seekBar == null) {
            return;
        }
        if ((audioService == null) || (!isPlayingCurrentPlaylist()))
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopProgressUpdates();
            // Rows are redrawn so none still looks like the current track.
            RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
            if (localAdapter != null) {
                localAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            seekBar.setEnabled(true);
            // The seek bar stays enabled but at 0 when the service holds no track.
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is only replaced when none is shown yet, or when "no track" is shown,
                // so an error message or stream text already on screen is kept.
                if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int i = audioService.getPosition();
                if (i != -1)
                {
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // -1 means the duration is not known yet, and the label shows "0:00".
                int j = audioService.getDuration();
                String str = "0:00";
                if (j != -1) {
                    str = TimeFormatter.format(j);
                }
                setTotalTimeText(str);
                // Starts the one-second loop; progressUpdater keeps it going while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            // The listener is set on each refresh, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only user drags are handled; the progressUpdater's setProgress calls arrive
                    // with fromUser false.
                    if ((fromUser) && (audioService != null))
                    {
                        // Seeks only when the service plays this list, but the label follows the
                        // thumb either way. Example: dragging to 65000 shows TimeFormatter's form
                        // of that value.
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reconciles the rows' cache states with the files on disk once the screen has both its
     * playlist and the bound cache service; runs once per start.
     */
    private void startCacheSync() {
        if ((cacheSyncTask == null) && (playlist != null) && (cacheService != null)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Registers the current playlist with the manager through its static holder before sending the
     * SAVE intent; the manager writes the JSON file and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent localIntent = new Intent("com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.action.SAVE", null, this, Audio458355_PlaylistManager.class);
        localIntent.putExtra("com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.FILENAME", "Audio458355_playlist.json");
        // Must come before startService, since the manager reads the playlist from the holder and
        // not from the intent.
        Audio458355_PlaylistManager.setCurrentPlaylist(playlist);
        startService(localIntent);
    }

    /**
     * Starts the blinking time label unless it is already running, so repeated Paused events do
     * not stack extra callbacks; the first toggle comes one interval later.
     */
    private void startBlinking()
    {
        if (blinkTask != null)
        {
            RepeatingTask task = blinkTask;
            // The running flag is what prevents a second chain of ticks.
            if (!task.running)
            {
                task.handler.postDelayed(task.tick, task.intervalMillis);
                task.running = true;
            }
        }
    }

    /**
     * Stops the blink and forces the time label visible, so it is not left hidden mid-blink.
     */
    private void stopProgressUpdates()
    {
        // Returns without stopping anything when the label has not been looked up yet.
        if ((blinkTask == null) || (currentTimeView == null)) {
            return;
        }
        RepeatingTask task = blinkTask;
        task.handler.removeCallbacks(task.tick);
        task.running = false;
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Re-tints both indicators from the stored modes.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Plays the tapped row. Negative indices are ignored.
     */
    @Override
    public final void onTrackClicked(int index)
    {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id selects the action and the item id carries the
     * track index, which onContextItemSelected reads back. Nothing is added for an invalid index.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem localAudioItem = playlist.getItem(index);
            if (localAudioItem != null) {
                menu.setHeaderTitle(localAudioItem.title);
                // The track-info entry (group 6) is offered only when the row has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry (group 1) also needs telephony, matching the check in
            // setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio458355_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array onCreate searches to find classIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen. The result code is ignored
     * and the outcome is read from canWriteSettings; on success the stored request continues into
     * the storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Continues only when both pending values are still set; a cleared request is dropped.
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    checkPermissionAndSetSound(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play and pause go to the service as start intents. Previous and
     * next go to the service only while it plays this list, and otherwise just move the local
     * cursor. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Play hands this screen's playlist to the service first, so pressing play switches
            // playback over from any other list.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        // Resumes at the playlist's current index, or at 0 when there is no
                        // playlist.
                        index = playlist.getCurrentIndex();
                    }
                    localIntent.putExtra("com.beltevo.musiclyricsbest.insurance.extra.TRACK_INDEX", index);
                    localIntent.putExtra("com.beltevo.musiclyricsbest.insurance.extra.PLAYER_TYPE", 0);
                    startService(localIntent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // While the service plays this list, it moves the track itself; otherwise only the
                // local cursor and the highlighted row change.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moves the local cursor only; nothing plays until play is pressed.
                    playlist.previous();
                    RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                    if (localAdapter != null) {
                        localAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                    if (localAdapter != null) {
                        localAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The stored mode decides the toggle, so the shuffle button stays correct even
                // before a playlist exists.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles through the three repeat modes, showing a toast for each new one.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Runs the action chosen in a row's context menu, which onTrackContextMenu built with the
     * group as action and the item id as track index. Every handled group returns true after its
     * case, even when its conditions fail and nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // -1 as the id means no track, and the item is passed to the base class.
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            // Groups 1 to 4 and 6 come from onTrackContextMenu; the other handled groups can only
            // arrive from menus built elsewhere.
            switch ((menuItem.getGroupId()))
            {
                case 1:
                    // Each sound type first needs the write-settings right and then storage
                    // permission; the write-settings screen path resumes through onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(1, trackIndex);
                            return true;
                        }
                        requestWriteSettingsPermission(1, trackIndex);
                        return true;
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(2, trackIndex);
                            return true;
                        }
                        requestWriteSettingsPermission(2, trackIndex);
                        return true;
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(3, trackIndex);
                            return true;
                        }
                        requestWriteSettingsPermission(3, trackIndex);
                        return true;
                    }
                    break;

                case 4:
                    // Shares the track text as plain text through the system chooser of apps that
                    // accept ACTION_SEND.
                    if (shareEnabled) {
                        Intent localIntent = null;
                        if (playlist != null) {
                            AudioItem localAudioItem = playlist.getItem(trackIndex);
                            if (localAudioItem != null) {
                                // The format string is always applied, so this text is non-empty.
                                String str = getNowPlayingText(localAudioItem);
                                if (str.length() == 0) {
                                    str = getString(R.string.listening_to, new Object[]{ActivityNames.getName(this, classIndex)});
                                }
                                localIntent = new Intent(Intent.ACTION_SEND);
                                localIntent.setType("text/plain");
                                localIntent.putExtra(Intent.EXTRA_TEXT, str);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (localIntent != null) {
                            startActivity(localIntent);
                            return true;
                        }
                    }
                    break;

                case 6:
                    // Opens the progress dialog (id 3); onPrepareDialog starts the metadata fetch
                    // for pendingItem.
                    if (playlist != null) {
                        AudioItem localAudioItem = playlist.getItem(trackIndex);
                        if (localAudioItem != null) {
                            localAudioItem.type.isLiveStream();
                            // Stored before showDialog, since onPrepareDialog reads the item from
                            // this field.
                            pendingItem = localAudioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // download the track and start playing it once it is cached
                    if (playlist != null) {
                        AudioItem localAudioItem = playlist.getItem(trackIndex);
                        // Only remote, non-live tracks can be downloaded; live streams and local
                        // files are skipped.
                        if ((localAudioItem != null) && localAudioItem.isRemote() && !localAudioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code; PendingIntents that
                            // differ only in extras would otherwise be treated as the same one and
                            // share extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = localAudioItem.title;
                            // The play intent names the track, player type, playlist id, manager
                            // prefix and title, so it can be carried out without this activity
                            // being around.
                            Intent playIntent = new Intent("com.beltevo.musiclyricsbest.insurance.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.beltevo.musiclyricsbest.insurance.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.beltevo.musiclyricsbest.insurance.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.beltevo.musiclyricsbest.insurance.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.beltevo.musiclyricsbest.insurance.extra.PLAYLIST_MANAGER_PREFIX", Audio458355_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.beltevo.musiclyricsbest.insurance.extra.TITLE", title);
                            }
                            // The playlist file's load request travels inside the play intent as
                            // its own PendingIntent, with its own request code.
                            Intent loadIntent = Audio458355_PlaylistManager.createLoadIntent(this, "Audio458355_playlist.json");
                            playIntent.putExtra("com.beltevo.musiclyricsbest.insurance.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent ends with an error toast and no download.
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With the cache service bound the download starts directly; otherwise
                            // an ACTION_DOWNLOAD intent starts the service with the same uri and
                            // autoplay intent.
                            if (cacheService != null) {
                                cacheService.download(localAudioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, localAudioItem.uri);
                                downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem localAudioItem = playlist.getItem(trackIndex);
                        if ((localAudioItem != null) && localAudioItem.isRemote() && !localAudioItem.type.isLiveStream()) {
                            // Plain download with no autoplay, through the bound service or an
                            // ACTION_DOWNLOAD start intent.
                            if (cacheService != null) {
                                cacheService.download(localAudioItem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, localAudioItem.uri);
                            downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service with a loaded map, so its current
                    // status can be read.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem localAudioItem = playlist.getItem(trackIndex);
                        if (localAudioItem != null) {
                            AudioCacheService service = cacheService;
                            String audioUri = localAudioItem.uri;
                            if ((service.audioCacheMap != null) && (audioUri != null) && (audioUri.length() > 0)) {
                                CacheItem.Status status = service.audioCacheMap.getStatus(audioUri);
                                // Only queued or running downloads are cancelled; other states
                                // fall through to the shared return true.
                                if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                                    // The cancel goes to FileDownloader with the uri, the current
                                    // time and the current cache file, sent from the service's
                                    // application context.
                                    Intent cancelIntent = new Intent(FileDownloader.ACTION_CANCEL, null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioUri);
                                    cancelIntent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                                    cancelIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, service.currentFilename);
                                    service.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                // Both groups simply play the selected track.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only on the track the service is playing from this same
                    // list; any other row is ignored.
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;

                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean handled = false;
                        // For the playing track, playback rewinds to 0 and the saved progress is
                        // cleared; for other rows only the saved progress is cleared, which needs
                        // the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            handled = true;
                        }
                        // Rows are redrawn after a reset so the progress shown matches.
                        if (handled) {
                            RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                            if (localAdapter != null) {
                                localAdapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem localAudioItem = playlist.getItem(trackIndex);
                        if (localAudioItem != null) {
                            // Deletes the cached file through the bound service, or through an
                            // ACTION_DELETE start intent when the service is not bound.
                            if (cacheService != null) {
                                cacheService.delete(localAudioItem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent(AudioCacheService.ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, localAudioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every handled group that breaks out of its case ends here.
            return true;

        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up views and listeners, restores saved dialog and refresh state, reads the auto-play
     * extra, then chooses the playlist source: it waits on a busy manager, asks the manager to
     * load an expandable playlist, or builds a fixed one straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio458355_activity_title);
        // The player controls come from a stub, so the layout decides whether controls exist; a
        // failed inflate hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated view's own id, so it is still found by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons that are missing from the layout are skipped; those found all share onClick.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // The recycler has fixed size because rows do not change the list's own size.
        recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this class in the class-name array. Example: package p, class "p.Audio458355" and
        // an entry "Audio458355" at position 2 give classIndex 2.
        if (this.classIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int n = 0; n < classNames.length; n++) {
                if (className.equals(prefix + classNames[n])) {
                    index = n;
                    break;
                }
            }
            this.classIndex = index;
        }
        boolean pendingGetInfo;
        // Restores dialog, title and refresh state. pendingGetInfo becomes true when the info
        // dialog was showing or a fetch was in progress, which forces the playlist to reload.
        if (savedInstanceState != null) {
            pendingGetInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = pendingGetInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            // A fetch that was cut off by recreation counts as a request to show info.
            if (pendingItem != null) {
                pendingGetInfo = true;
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
                setTrackTitle(statusText);
            }
            // Restoring these lets onCreateOptionsMenu rebuild the refresh item and its animation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            pendingGetInfo = false;
        }
        // An intent without the extra sets autoPlayTrack to -1, meaning nothing to auto-play.
        Intent localIntent = getIntent();
        if (localIntent != null) {
            autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
            localIntent.getBooleanExtra("fromNotification", false);
        }
        // Plain auto-play is off on create; only an explicit track from the intent can start
        // playback.
        pendingAutoPlay = false;
        // A manager that is already loading or expanding will broadcast a result, so no new
        // request is made and the receiver takes the result.
        if (!Audio458355_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshAvailable = true;
                // reload immediately when restoring track info, otherwise accept a day-old cache
                boolean force = showingTrackInfo || pendingGetInfo;
                loadPlaylistFromCache(force ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable playlists are built here at once from the four resource arrays,
                // with no broadcast round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio458355/playlist_885303_714959_458355";
                expander.state = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio458355_track_files),
                        resources.getStringArray(R.array.Audio458355_track_titles),
                        resources.getStringArray(R.array.Audio458355_track_descriptions),
                        resources.getStringArray(R.array.Audio458355_track_types));
                expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                // The list shows at once, and auto-play is decided now if the service is already
                // connected.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Without saved state, the refresh flags are taken from the playlist's expandability.
            if (savedInstanceState == null) {
                refreshAvailable = Playlist.isExpandable(this);
                playlistExpandable = refreshAvailable;
            }
            // A running expansion gets the refresh animation; its result broadcast stops it.
            if (Audio458355_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation is stored in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes the colours come from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog; dialog 3 is an indeterminate progress dialog while
     * metadata loads. The empty case 3 falls out of the switch to the progress code below.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id)
        {
            default:
                return super.onCreateDialog(id);
            case 2:
                // The view is kept in a field, so onPrepareDialog and onSaveInstanceState can
                // reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                // OK and cancel both clear showingTrackInfo, so a recreation does not reopen the
                // dialog.
                builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                return builder.setOnCancelListener(cancelListener).create();
            case 3:
        }
        // Reached only for id 3.
        ProgressDialog localProgressDialog = new ProgressDialog(this);
        localProgressDialog.setMessage(getString(R.string.getting_track_info));
        localProgressDialog.setIndeterminate(true);
        // Cancelling stops the running task, drops the pending item and removes the dialog so it
        // is rebuilt next time.
        localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                if (infoTask != null) {
                    infoTask.cancel(true);
                    infoTask = null;
                    pendingItem = null;
                    removeDialog(3);
                }
            }
        });
        return localProgressDialog;
    }

    /**
     * Inflates the options menu. Share is pinned to the toolbar or removed. The refresh item is
     * kept and its pending animation replayed only when refresh is available; otherwise its
     * reference is dropped with the item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
        MenuItem localMenuItem;
        // Share visibility depends on shareMenuVisible.
        if (shareMenuVisible) {
            localMenuItem = paramMenu.findItem(R.id.share);
            if (localMenuItem != null) {
                // Share stays in the toolbar rather than the overflow.
                localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (localMenuItem != null) {
                    localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            paramMenu.removeItem(R.id.share);
        }

        // The menu item can only exist from this point, so a start requested earlier is applied
        // here.
        if (refreshAvailable) {
            refreshMenuItem = paramMenu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            paramMenu.removeItem(R.id.refresh);
        }

        // The base class's own menu handling receives the inflater and false as arguments.
        return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
    }

    /**
     * The content ad is loaded again when the base class triggers its delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Cases that leave validID false are passed on to the base class,
     * including the two shuffle entries, which still apply their mode first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only handled items return true without calling the base class.
        boolean validID = true;
        switch (item.getItemId()) {

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share text is built from the service's now-playing text plus the uri when
                // shareable. Without a track in the service, the local current item is used, and
                // the screen name is the last fallback.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, new Object[]{title});
                    }
                    // Example: title "Song" and a shareable uri give the listening_to text for
                    // "Song", a space, then the uri.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to naming the screen through classIndex.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, new Object[]{ActivityNames.getName(this, classIndex)});
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    validID = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    validID = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    validID = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Shuffle entries change silently; the submenu checkmark is refreshed in
            // onPrepareOptionsMenu.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                validID = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                validID = false;
                break;
            default:
                validID = false;
                break;
        }
        if (!validID) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves scroll and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs before dialogs 2 and 3 are shown. Dialog 2 is filled from the trackInfo fields. Dialog
     * 3 starts the fitting metadata task for pendingItem, or closes itself when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while showingTrackInfo is set and its view exists.
        if (id == 2) {
            // Each section's heading, rule and text are shown only when its text is non-empty
            // and hidden (GONE) otherwise. Null views are skipped, so the layout may omit any
            // of them.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                // An empty title shows the "track has no title" text in place of a blank.
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    titleText.setText((title != null) && (title.length() > 0) ? title : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown.
                        final ScrollView localScrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (localScrollView != null)
                        {
                            // Posting waits until the description is laid out; scrolling earlier
                            // would be clamped against a view with no height yet.
                            Runnable r = new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    localScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            localScrollView.post(r);
                        }
                        // Returns after the scroll is scheduled; this is the last section.
                        return;
                    }
                } else {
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
            } else {
                return;
            }
        } else {
            // Dialog 3 picks a task by item type: stream metadata for live streams, asset metadata
            // for bundled files and remote metadata for other uris. Each callback ends in
            // showTrackInfo, which swaps to dialog 2.
            if (id == 3) {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Only live streams have stream details to fetch.
                    if (item.type.isLiveStream()) {
                        // A uri equal to lastHtml skips the fetch and shows the item with empty
                        // metadata.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            final StreamMetadata.Callback streamCallback = new StreamMetadata.Callback() {
                                @Override
                                public final void onResult(StreamMetadata metadata, String html) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(streamCallback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // StreamMetadata.empty() makes setTrackInfo leave out the stream
                            // section.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        StreamMetadata.Callback callback = new StreamMetadata.Callback() {
                            @Override
                            public final void onResult(StreamMetadata metadata, String html) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        // Bundled files are read from the APK assets through a file descriptor.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            infoTask = assetTask;
                            try {
                                String audioUri = item.uri;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String folder = playlist.folder;
                                String path = (folder != null) && !"".equals(folder) ? folder + "/" + audioUri : audioUri;
                                AssetFileDescriptor localAssetFileDescriptor = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{localAssetFileDescriptor});
                            } catch (IOException localIOException) {
                                // A missing asset clears the fetch state and, on the handler,
                                // closes the progress dialog and shows a "file not found" toast.
                                localIOException.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio458355.this, R.string.error_file_not_found, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is read from its remote uri.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item the progress dialog is closed.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }

    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks "off"; any other mode checks "on".
                MenuItem shuffleChecked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChecked != null)
                    shuffleChecked.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatVal = getRepeatMode();

                // OFF and any unlisted value check the "off" entry.
                int repeatItem = R.id.repeat_mode_off;
                switch (repeatVal) {
                    case ONE_TRACK:
                        repeatItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatChecked = repeatSubMenu.findItem(repeatItem);
                if (repeatChecked != null)
                    repeatChecked.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the permission type set by checkPermissionAndSetSound. A grant
        // sets the sound for the saved track, and the pending state is cleared on every
        // path, including a denial.
        switch (requestCode)
        {
            case 1:
                // An empty grantResults array, as the platform returns for an interrupted request,
                // counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the stop state refreshes ads and, for expandable playlists, matches the
     * manager's status: EXPANDED triggers a new expansion and SAVED reloads the file with a
     * one-day age limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus playlistStatus;
        // Fixed playlists built from resources need no reload.
        if (playlistExpandable) {
            AdHelper.refresh();
            playlistStatus = Audio458355_PlaylistManager.getStatus(this);
            // The status is read from the manager, so a save started in onStop is seen here.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance is being handed over; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog texts, refresh flags and title text that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is saved only while a fetch is pending, so a restored activity can tell whether
        // one was running.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog shows; otherwise the key is missing
        // and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View localView = trackInfoView.findViewById(R.id.scrollview);
            if (localView != null) {
                trackInfoScrollY = localView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Texts are saved even when null, and the restore reads null back, hiding those sections.
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", refreshAvailable);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services, registers the three local receivers, and refreshes
     * the controls. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The stored playback type is read on every start.
        playerType = PodcastPreferences.getPlaybackType(this);
        // The flags keep a bind started here or in playTrack from being repeated; onStop resets
        // both.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent localIntent = new Intent("com.beltevo.musiclyricsbest.insurance.audio.action.START", null, this, AudioService.class);
            localIntent.putExtra("com.beltevo.musiclyricsbest.insurance.extra.PLAYER_TYPE", 0);
            bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound only if not bound already; cacheConnection picks the cache
        // file and starts the sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Service broadcasts for state, now-playing text, position, track change and errors all go
        // to one receiver.
        if (audioServiceReceiver == null)
        {
            // The DEFAULT category is added to each filter alongside its actions.
            IntentFilter audioFilter = new IntentFilter("com.beltevo.musiclyricsbest.insurance.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.beltevo.musiclyricsbest.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.beltevo.musiclyricsbest.insurance.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.beltevo.musiclyricsbest.insurance.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.beltevo.musiclyricsbest.insurance.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // LocalBroadcastManager only delivers broadcasts sent inside the process.
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.beltevo.musiclyricsbest.insurance.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.beltevo.musiclyricsbest.insurance.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }

        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }

        }
        // Runs before the connection callback, which refreshes the controls again once the service
        // is reached.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the sync, unbinds both services, unregisters the
     * receivers, drops cached views and stops both animations, reversing onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is itself saving or expanding.
        if ((playlistExpandable) && (!Audio458355_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        // The task is cancelled with interruption and cleared, so onPostExecute skips the row
        // update and the next start syncs again.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is paired with the binding made in onStart or playTrack, whether it is still
        // pending or the service has disconnected. Both flags are reset so the next onStart binds
        // again, and its connection blinks a paused track's time again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Only the flag guards the cache unbind, so a cache bind that was still pending is not
        // released here.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are looked up again after restart.
        titleView = null;
        seekBar = null;
        // Stopping both animations leaves no callbacks posted while the screen is hidden.
        stopRefreshAnimation();
        stopProgressUpdates();
    }

    /**
     * Receives the toolbar swatch: a background other than -1 colours the controls bar, and the
     * foreground becomes the accent colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means no background colour and leaves the controls bar as it is.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (localLinearLayout != null) {
                localLinearLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Re-tints the controls with the new foreground; -1 falls back to the theme.
        applyToolbarColors(foregroundColor);

    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The base class calls this to set the layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles each row's cache entry with the disk and the player on a background thread. A
     * downloaded flag is cleared when the file is gone or storage is unmounted, a stale DOWNLOADED
     * status is confirmed or reset to NONE, queued downloads are started, and play markers are
     * moved to the track actually playing. It returns whether anything changed so the UI thread
     * can redraw the rows.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        /**
         * Set right after construction and before execute, so doInBackground can read the
         * activity's fields.
         */
        Audio458355 activity;

        /**
         * Reads activity fields from the worker thread. The isCancelled check in each loop lets
         * onStop stop a long pass between items.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheDirty = false;

            // Returns false with nothing done when the playlist or the cache service is missing.
            if ((currentPlaylist != null) && (activity.cacheService != null))
            {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts for checking that files exist.
                boolean storageMounted = ("mounted".equals(state)) || ("mounted_ro".equals(state));
                boolean downloadAllowed = DownloadPolicy.isDownloadAllowed();
                // With a service, playback status is reconciled too; without one, only the
                // downloaded flags are checked.
                if (activity.audioService != null)
                {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // On another list, the placeholder empty item stands in as current, so no row
                    // here is counted as current unless the uris match.
                    if (isPlayingCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    // The size is read once, and each step checks for cancellation.
                    for (int i = 0; (i < size) && (!isCancelled()); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String audioCacheKey = track.uri;
                            // Uris are compared after normalizeUri and ignoring case. Example: two
                            // forms of the same link that differ only in letter case still match.
                            boolean isCurrentTrack = (currentItem != null) && (track.uri != null) && (currentItem.uri != null) &&
                                    (AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)));
                            // Rows without a cache entry skip straight to the current-track check
                            // below.
                            if (activity.cacheService.hasItem(audioCacheKey))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(audioCacheKey);
                                // A file marked downloaded loses the mark when storage is
                                // unavailable or the file is missing.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setCached(audioCacheKey, false);
                                        cacheDirty = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // A DOWNLOADED status without the downloaded flag gets the
                                    // flag when the file exists, and is reset to NONE when it does
                                    // not.
                                    if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(audioCacheKey, true);
                                    } else {
                                        activity.cacheService.setStatus(audioCacheKey, CacheItem.Status.NONE);
                                    }
                                    cacheDirty = true;
                                }
                                // The status is read from the cache item fetched before the
                                // updates above.
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads start only when the download policy allows it,
                                // and only for remote, non-live tracks.
                                if ((downloadAllowed) && (status == CacheItem.Status.QUEUED))
                                {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                }
                                else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                                        && ((!isPlayingCurrentPlaylist) || (!isCurrentTrack)))
                                {
                                    // A row still marked playing or streaming that is not the
                                    // current track on this list is set to STOPPED.
                                    activity.cacheService.setStatus(audioCacheKey, CacheItem.Status.STOPPED);
                                    cacheDirty = true;
                                }
                            }
                            // The current track gets the live state: STREAMING or PLAYING while
                            // playing, PAUSED while paused; other states are left as they are.
                            if (isPlayingCurrentPlaylist && isCurrentTrack)
                            {
                                // Sets the status whether or not the row had a cache entry.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(audioCacheKey, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(audioCacheKey, CacheItem.Status.PLAYING);
                                    }
                                    cacheDirty = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(audioCacheKey, CacheItem.Status.PAUSED);
                                    cacheDirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flag and the DOWNLOADED status are
                    // checked; play markers are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String audioUri = track.uri;
                            if (activity.cacheService.hasItem(audioUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUri);
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setCached(audioUri, false);
                                        cacheDirty = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(audioUri, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUri, CacheItem.Status.NONE);
                                    }
                                    cacheDirty = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return cacheDirty;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * On the UI thread, redraws the rows only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheDirty = (Boolean) result;
            // A cancelled task leaves the rows alone.
            if (!isCancelled() && cacheDirty && (activity.recyclerView != null)) {
                RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Ignores every service broadcast unless the service plays this screen's playlist. State
     * changes update buttons, title, blinking and rows; position and now-playing broadcasts update
     * their labels; errors replace the title.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another list have no effect here.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The state string goes through valueOf, which throws if it is null or names no known
            // state.
            if ("com.beltevo.musiclyricsbest.insurance.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.beltevo.musiclyricsbest.insurance.extra.STATE");
                intent.getIntExtra("com.beltevo.musiclyricsbest.insurance.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(state))
                {
                    // A new track is loading: shows its title, the pause button, and resets the
                    // time to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop a real title is blanked, while the "no track" text stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressUpdates();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh restarts the progress loop, and stopProgressUpdates ends the
                    // paused blink.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        break;
                    // Paused shows the play button and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing marker follows.
                RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the seek bar and label to the broadcast position when the seek bar is known.
            if ("com.beltevo.musiclyricsbest.insurance.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.beltevo.musiclyricsbest.insurance.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty text shows "no track"; a new text while stopped, with a real title showing,
            // blanks the title.
            if ("com.beltevo.musiclyricsbest.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.beltevo.musiclyricsbest.insurance.extra.NOW_PLAYING_TEXT");
                // Example: a text "Song A" arriving while the service is stopped and "Song B" is
                // shown clears the title to "".
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR reaches this body; TRACK_CHANGED has no effect.
            if (!"com.beltevo.musiclyricsbest.insurance.broadcast.TRACK_CHANGED".equals(action)
                    && "com.beltevo.musiclyricsbest.insurance.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.beltevo.musiclyricsbest.insurance.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes and reconcile it with the service. NOT_LOADED starts an expansion. An
     * ERROR whose status is ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A loaded playlist is taken from the manager's static holder and not from the intent.
            if ("com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced. True when the service exists and
                // either holds no playlist or holds one that isSameAs the old local list; for
                // example, a service playing another screen's list gives false and is left alone.
                boolean updateService = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null holder skips everything except the return.
                Playlist loadedPlaylist = Audio458355_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the service is updated, so the playing track's index carries
                    // over to the new list.
                    updateServicePlaylistAfterRestore(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Writes the file back with the stored modes applied.
                    savePlaylist();
                    // The service also receives the list when it was idle or already on this
                    // playlist.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.State.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved playlist falls back to a full expansion from resources.
            if ("com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            // Same handling as LOADED, but without saving (the manager saved it already) and
            // without refreshing the controls.
            if ("com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio458355_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylistAfterRestore(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The refresh animation stops even when the holder was empty.
                stopRefreshAnimation();
                return;
            }

            // Only ERROR reaches this body; PLAYLIST_SAVED has no effect.
            if (!"com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.beltevo.musiclyricsbest.insurance.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string goes through valueOf, which throws for unknown names. Save
                    // and load errors do nothing, and only an expansion error stops the animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Reads the action, but neither a success nor an error leads to any visible effect.
            if (!"com.beltevo.musiclyricsbest.insurance.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.beltevo.musiclyricsbest.insurance.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
