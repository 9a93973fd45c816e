/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers start the service with a LOAD, EXPAND,
 * SAVE or CANCEL action, and onHandleIntent dispatches on that action. Progress is recorded
 * through setStatus, which updates the status field and also commits the status to shared
 * preferences; the broadcast that follows carries that status. A successful load or expand
 * publishes its playlist in the static currentPlaylist, which later EXPAND and SAVE requests read,
 * so either one fails until something has been loaded. CANCEL takes effect in onStartCommand on
 * the main thread by flagging the running file or expander.
 */
package com.galbelor.roro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast method uses it, so none of them may run before onCreate.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Shared by the request actions and the broadcast actions, and exposed through getActionPrefix
     * so receivers in other classes can build the broadcast names.
     */
    private static final String ACTION_PREFIX =
            "com.example.audioplayer.Audioplayer_1604940153_9e118ff4c6.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries only the playlist id; receivers read the expanded playlist itself through
     * getCurrentPlaylist.
     */
    private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Shared by load, expand and save failures and by cancellations; receivers tell them apart by
     * the status extra.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX =
            "com.example.audioplayer.PlaylistManager.extra.";
    /**
     * Used both in request intents and in the broadcasts that answer them, so a receiver can match
     * a reply to its file.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read only by EXPAND; when true, the expanded playlist is also written to the file named by
     * EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The single key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; cancellation written there must be seen here.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Created anew for each EXPAND and left in place afterwards, so the cancellation check of a
     * later LOAD in the same instance also looks at the last expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Starts as UNKNOWN in every new instance; only the copy stored in preferences outlives the
     * instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL request and never reset in this instance, so every later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives a single service instance: the service stops once its queue
     * drains, and a later EXPAND or SAVE in a new instance still reads what an earlier LOAD or
     * EXPAND published here.
     */
    private static Playlist currentPlaylist;

    /**
     * The name passed to super labels the worker thread that runs onHandleIntent.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because the service has no usable context
        // until it is created.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is left alone while status is SAVING; otherwise an unfinished file load or
     * save is marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING ||
                    playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING) {
                // Only in-progress states are overwritten, so a file that already finished loading
                // or saving keeps its final state.
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        // Expander cancellation is not gated by status, so an expansion still running when the
        // service is destroyed is cancelled.
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.EXPANDING ||
                    expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.CANCELLING) {
                expander.cancel();
            }
        }

        // Called last, so the worker's flags are set before IntentService stops its looper.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, which the platform may pass when it restarts the service, is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String settingsFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always sends
                // 0, which skips the age check.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (settingsFilename != null && !"".equals(settingsFilename)) {
                    // Null whenever no playlist is ready; which outcome happened is then known
                    // only from status.
                    final Playlist playlist = loadPlaylist(settingsFilename, maxAge);
                    // Cancellation is checked after loading returns, so a cancel arriving mid-load
                    // wins over a loaded playlist: it is reported as an error and never becomes
                    // currentPlaylist.
                    if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelledOrInterrupted()) ||
                        (expander != null && expander.isCancelledOrInterrupted())) {
                        // A cancelled load is reported through the error broadcast with
                        // CANCELLED_LOADING, not through BROADCAST_NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(settingsFilename, null);
                    } else if (playlist != null){
                        // Status FRESH was already set inside loadPlaylist; this broadcast carries
                        // no status extra.
                        broadcastPlaylistLoaded(settingsFilename, playlist);
                    } else {
                        // Reached for stale, missing or unreadable files; the status extra tells
                        // which.
                        broadcastPlaylistNotLoaded(settingsFilename);
                    }
                } else {
                    // Reached for a null or empty filename: no file is touched, and the error
                    // broadcast includes the filename extra only when the name was an empty
                    // string.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(settingsFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored before the playlist check, so isLoadingOrExpanding and isExpanding report
                // true for the whole request.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so the whole expansion uses one playlist; this local is the same
                // object as currentPlaylist, not a copy.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    // Id of the playlist being expanded, sent with the cancellation or error
                    // broadcast below.
                    final String currentPlaylistId = playlistToExpand.id;
                    // Ids default to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot find, so callers must supply
                    // all four.
                    final int settingsFilesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int settingsTitlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int settingsDescriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int settingsTrackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String settingsFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(settingsFilename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    // A CANCEL that this instance received before this request started stops the
                    // expansion before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.items);
                            // If any of these four lookups throws, no broadcast is sent and the
                            // stored status stays EXPANDING.
                            final String[] files = res.getStringArray(settingsFilesResId);
                            final String[] titles = res.getStringArray(settingsTitlesResId);
                            final String[] descriptions = res.getStringArray(settingsDescriptionsResId);
                            final String[] trackTypes = res.getStringArray(settingsTrackTypesResId);
                            // Set before expand runs, so the expander works with the source
                            // playlist's four root URIs.
                            expander.audioTracksRootUri = playlistToExpand.audioTracksRootUri;
                            expander.mediaStoreAlbumCoversRootUri = playlistToExpand.mediaStoreAlbumCoversRootUri;
                            expander.mediaStoreAlbumsRootUri = playlistToExpand.mediaStoreAlbumsRootUri;
                            expander.mediaStoreAlbumArtRootUri = playlistToExpand.mediaStoreAlbumArtRootUri;
                            // expand runs on this worker thread while expander.cancel may be
                            // called from the main thread; build is still called afterwards, and
                            // the check below decides whether its result is used.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel during expansion takes precedence over a built playlist: nothing is
                    // published or saved.
                    if (expander != null && expander.isCancelledOrInterrupted()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        // Stored before AudioService is told and before the broadcast, so anything
                        // that reads the status during either sees EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the AudioService that the current playlist has been updated
                        AudioService.onPlaylistExpanded(playlist);
                        // This call is what makes the expanded playlist current.
                        broadcastPlaylistExpanded(playlist);
                        // Runs after the expanded broadcast, so listeners see EXPANDED before
                        // SAVED or a save error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, settingsFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // Nothing has been loaded or expanded in this process yet, so the error
                    // broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before savePlaylist checks its inputs; savePlaylist sets SAVING again only
                // once they pass.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, or no filename, ERROR_SAVING is
                // broadcast. The cancelled flag is not consulted.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here; actual cancelling performed in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running load or
     * expand at once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // A file that already finished loading or saving is also marked CANCELLED
                    // here, unlike in onDestroy, which changes only in-progress states.
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service without a start id, so it does not wait for
                // requests still queued.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds an explicit LOAD request for this service; starting it queues one load that answers
     * with BROADCAST_LOADED, BROADCAST_NOT_LOADED or BROADCAST_ERROR.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check when loading
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only for an uncancelled load within maxAge; otherwise null, with status
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String settingsFilename, final long maxAge) {
        Playlist playlist = null;
        // A new PlaylistFile for each load, stored in the field before reading begins, so
        // onStartCommand and onDestroy can cancel this particular read.
        playlistFile = new Playlist.PlaylistFile();
        try {
            // Taken before loading so the time spent reading does not count toward the file's
            // age.
            final long now = System.currentTimeMillis();
            playlistFile.load(this, settingsFilename);
            // A load that was cancelled or interrupted leaves playlist null and the status
            // unchanged; the cancellation check in onHandleIntent then decides what is reported.
            if (!playlistFile.isCancelledOrInterrupted() &&
                    playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.INTERRUPTED) {
                final long age = now - playlistFile.timestamp;
                // A negative age, meaning a timestamp later than now, also counts as stale.
                // Example: maxAge 86400000 and a file 25 hours old gives age 90000000, so
                // STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before the loaded broadcast and
                    // before currentPlaylist is set.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            // The stack trace goes only to standard error; receivers learn of the failure through
            // the status alone.
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Success returns after the SAVED broadcast; a null playlist, a null or empty filename, or an
     * IOException ends in ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String savePlaylistFilename) {
        if (playlist != null) {
            if (savePlaylistFilename != null && !"".equals(savePlaylistFilename)) {
                // Set again here because the EXPAND path reaches savePlaylist with status
                // EXPANDED, and the test in onDestroy relies on SAVING to leave the write running.
                setStatus(PlaylistStatus.SAVING);
                // Replaces the field so a cancel or onDestroy sees the file being written.
                playlistFile = new Playlist.PlaylistFile(playlist);
                try {
                    playlistFile.save(this, savePlaylistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(savePlaylistFilename);
                    // Returns early so that the error path below runs only on failure.
                    return;
                } catch (IOException e) {
                    // Falls through to the shared ERROR_SAVING path below.
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The broadcast carries ERROR_SAVING, the filename when it is not null, and never a
        // playlist id.
        broadcastError(savePlaylistFilename, null);
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that matches no constant, so
     * renaming PlaylistStatus constants breaks reading previously saved values. Returns UNKNOWN if
     * nothing was ever saved.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must use the same file name as saveStatus.
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        "com.example.audioplayer.Audioplayer_1604940153_9e118ff4c6.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reads the stored status rather than a live field, so other components can call it without a
     * running service or a bound instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * The field feeds broadcast extras; the stored copy feeds the static readers in other
     * components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences(
                        "com.example.audioplayer.Audioplayer_1604940153_9e118ff4c6.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is whatever the last setStatus recorded; null arguments leave their extras
     * out.
     */
    private void broadcastError(final String playlistFilename, final String currentPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        // Every broadcast from this class carries CATEGORY_DEFAULT, so a receiver's filter must
        // declare that category to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (currentPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String settingsFilename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // The caller has already rejected null and empty names, so this extra always holds a real
        // file name.
        intent.putExtra(EXTRA_FILENAME, settingsFilename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final String settingsFilename,
                                         final Playlist playlist) {
        // A null playlist sends nothing and leaves currentPlaylist unchanged.
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current only together with its loaded broadcast.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, settingsFilename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String settingsFilename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries no status extra; SAVED is visible only through the stored status.
        intent.putExtra(EXTRA_FILENAME, settingsFilename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the playlist that was expanded, so a later EXPAND starts from this already
            // expanded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Lets receivers in other classes build broadcast actions, for example the prefix followed by
     * broadcast.PLAYLIST_LOADED.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the current playlist without changing status or broadcasting.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null until a load or expand succeeds, or setCurrentPlaylist is called, in this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
