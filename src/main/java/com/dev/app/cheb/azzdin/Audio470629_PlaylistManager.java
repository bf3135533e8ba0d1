/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports outcomes through LocalBroadcastManager. Each job records its progress as a
 * PlaylistStatus, both in a field and in a private preferences file, so the static isLoading,
 * isSaving and isExpanding helpers can query it from any context. A loaded or expanded playlist is
 * kept in a static shared slot that the save action and later expansions read, and AudioService is
 * told about each new one. Cancellation arrives through onStartCommand on the main thread, which
 * flags the running loader or expander directly.
 */
package com.dev.app.cheb.azzdin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist-related actions in a background thread.
 */
public class Audio470629_PlaylistManager extends IntentService {
  // Actions triggered by each of the playlist functions available.

  private static final String ACTION_LOAD = "com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.action.CANCEL";

  // Parameters for the load, expand, and save operations.

  private static final String EXTRA_FILENAME = "com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // The actions broadcast as responses to completed tasks.

  private static final String ACTION_LOADED = "com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_SAVED = "com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_EXPANDED = "com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_NOT_LOADED = "com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_ERROR = "com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.broadcast.ERROR";

  // Name of the preferences file holding the last status.

  private static final String PREFS_NAME = "com.dev.app.cheb.azzdin.Audio470629.PlaylistManager";

  // The shared playlist and the workers that load and expand it.

  private static Playlist sharedPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * reads and replaces these on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Once a cancel intent sets this, it stays true for the rest of this service instance, so any
   * later load or expand handled by it reports a cancelled status.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
   * it, so the status must be set before those are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio470629_PlaylistManager() {
    super( "Audio470629_PlaylistManager" );
  }

  /**
   * Create an intent for the service to load a playlist from the specified
   * local file.
   *
   * @param context Context for the intent builder.
   * @param playlistFilename The path and filename of the playlist to load.
   */
  static Intent createLoadIntent( Context context, String playlistFilename ) {
    Intent intent;

    intent = new Intent( Audio470629_PlaylistManager.ACTION_LOAD, null, context, Audio470629_PlaylistManager.class );

    intent.putExtra( EXTRA_FILENAME, playlistFilename );
    // A max age of 0 disables the staleness test in loadPlaylist, so a file of any age is
    // accepted; intents without this extra fall back to 86400000 ms, which is 24 hours.
    intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

    return intent;
  }

  /**
   * Returns null on cancel, failure, staleness or a missing file, and every case except
   * cancellation leaves its own status for onHandleIntent to broadcast. The loader is kept in a
   * field so a cancel request can reach it while the load runs.
   */
  private Playlist loadPlaylist( String playlistFilename, long maxAgeMillisecs ) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();

    if ( loader != null )
      try {
        long now;

        now = System.currentTimeMillis();

        loader.load( this, playlistFilename );

        // A cancelled open returns null without setting a status, and onHandleIntent then reports
        // cancellation. A failed open returns null with ERROR_LOADING.
        if ( loader.isFailed() )
          setStatus( PlaylistStatus.ERROR_LOADING );
        if ( ( loader.isCancelled() ) || ( loader.isFailed() ) )
          return null;

        {
          long age = ( now - loader.timestamp );

          // With a 24 hour limit, a file stamped 25 hours ago gives an age of 90000000 and is
          // stale; a stamp later than now gives a negative age and is rejected too.
          if ( ( maxAgeMillisecs > 0 ) && ( ( age < 0 ) || ( age > maxAgeMillisecs ) ) ) {
            setStatus( PlaylistStatus.STALE );

            return null;
          }
        }

        playlist = loader.getPlaylist( this );

        setStatus( PlaylistStatus.FRESH );

        // AudioService learns of the playlist here even though onHandleIntent may still treat the
        // job as cancelled and leave the shared slot unchanged.
        AudioService.onPlaylistLoaded( playlist );
      } catch ( FileNotFoundException e ) {
        setStatus( PlaylistStatus.NOT_FOUND );
      } catch ( IOException e ) {
        e.printStackTrace();

        setStatus( PlaylistStatus.ERROR_LOADING );
      }

    return playlist;
  }

  /**
   * Reads the status persisted by setStatus, returning UNKNOWN when none has been written yet; the
   * stored name must match a PlaylistStatus constant for valueOf.
   */
  static PlaylistStatus readStatus( ContextWrapper context ) {
    SharedPreferences prefs;
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );

    if ( ( prefs != null ) && ( prefs.contains( "STATUS" ) ) )
      status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );

    return status;
  }

  /**
   * Matches the start of every load, save, expand, cancel and broadcast action string declared
   * above.
   */
  public static String getActionPrefix() {
    return "com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.";
  }

  /**
   * Set the global, shared playlist.
   *
   * @param playlist The playlist to set as shared.
   */
  static void setSharedPlaylist( Playlist playlist ) {
    sharedPlaylist = playlist;
  }

  /**
   * Writes the playlist through a fresh loader that wraps it, then broadcasts ACTION_SAVED with
   * the file name. A null playlist, a null or empty file name, or an IOException each end in
   * ERROR_SAVING and an error broadcast. While the status is SAVING, onDestroy does not mark this
   * loader cancelled.
   */
  private void savePlaylist( Playlist playlist, String playlistFilename ) {
    if ( ( playlist != null ) && ( playlistFilename != null ) && ( !"".equals( playlistFilename ) ) ) {
      setStatus( PlaylistStatus.SAVING );

      loader = new Playlist.PlaylistLoader( playlist );

      if ( loader == null )
        return;

      try {
        loader.save( this, playlistFilename );

        setStatus( PlaylistStatus.SAVED );

        {
          Intent intent;

          intent = new Intent();

          intent.setAction( ACTION_SAVED );
          intent.addCategory( Intent.CATEGORY_DEFAULT );
          intent.putExtra( EXTRA_FILENAME, playlistFilename );

          broadcaster.sendBroadcast( intent );
        }

        return;
      } catch ( IOException e ) {
        e.printStackTrace();
      }
    }

    setStatus( PlaylistStatus.ERROR_SAVING );

    broadcastError( playlistFilename, null );
  }

  /**
   * Updates the field first, then commits synchronously to preferences, so static readers see the
   * new value once this returns.
   */
  private void setStatus( PlaylistStatus status ) {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    this.status = status;

    prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );

    if ( prefs != null ) {
      editor = prefs.edit();

      if ( editor != null ) {
        editor.putString( "STATUS", status.name() );
        editor.commit();
      }
    }
  }

  /**
   * Sends ACTION_ERROR with the current status name, adding the file name and playlist id only
   * when they are non-null.
   */
  private void broadcastError( String filename, String playlistId ) {
    Intent intent;

    intent = new Intent();

    intent.setAction( ACTION_ERROR );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_STATUS, status.name() );

    if ( filename != null )
      intent.putExtra( EXTRA_FILENAME, filename );

    if ( playlistId != null )
      intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );

    broadcaster.sendBroadcast( intent );
  }

  /**
   * @return The global, shared playlist.
   */
  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  static boolean isExpanding( ContextWrapper context ) {
    return readStatus( context ) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as both loading and saving, so this helper and isSaving both report true
   * during an expansion.
   */
  static boolean isLoading( ContextWrapper context ) {
    PlaylistStatus status = readStatus( context );

    return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
  }

  static boolean isSaving( ContextWrapper context ) {
    PlaylistStatus status = readStatus( context );

    return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance( this );
  }

  @Override
  public void onDestroy() {
    // Marks an unfinished load cancelled unless a save is in progress, and cancels an unfinished
    // expansion.
    if ( ( status != PlaylistStatus.SAVING ) && ( loader != null ) && ( ( loader.isPending() ) || ( loader.isRunning() ) ) )
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if ( ( expander != null ) && ( ( expander.isPending() ) || ( expander.isRunning() ) ) )
      expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent( Intent intent ) {
    if ( intent != null ) {
      final String action = intent.getAction();

      if ( ACTION_LOAD.equals( action ) ) {
        String playlistFilename;
        long maxAgeMillisecs;
        Playlist playlist;

        // The status becomes LOADING first. The branch then ends in ERROR_LOADING for a missing
        // name, CANCELLED_LOADING, a loaded broadcast, or ACTION_NOT_LOADED carrying whatever
        // status loadPlaylist left, such as STALE or NOT_FOUND.
        setStatus( PlaylistStatus.LOADING );

        playlistFilename = intent.getStringExtra( EXTRA_FILENAME );

        maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );

        if ( ( playlistFilename == null ) || ( "".equals( playlistFilename ) ) ) {
          setStatus( PlaylistStatus.ERROR_LOADING );

          broadcastError( playlistFilename, null );
        } else {
          playlist = loadPlaylist( playlistFilename, maxAgeMillisecs );

          // Cancellation is checked before the result, so a playlist that finished loading after a
          // cancel request is dropped. An expander cancelled earlier in this instance also counts.
          if ( ( cancelled ) || ( ( loader != null ) && ( loader.isCancelled() ) ) || ( ( expander != null ) && ( expander.isCancelled() ) ) ) {
            // The task was cancelled.

            setStatus( PlaylistStatus.CANCELLED_LOADING );

            broadcastError( playlistFilename, null );
          } else if ( playlist != null ) {
            if ( playlist != null ) {
              final Intent broadcastIntent = new Intent();

              broadcastIntent.setAction( ACTION_LOADED );
              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

              // The shared slot is replaced before broadcasting, so receivers calling
              // getSharedPlaylist see the new playlist.
              sharedPlaylist = playlist;

              broadcastIntent.putExtra( EXTRA_FILENAME, playlistFilename );
              broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

              broadcaster.sendBroadcast( broadcastIntent );
            }
          } else {
            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction( ACTION_NOT_LOADED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
            broadcastIntent.putExtra( EXTRA_FILENAME, playlistFilename );

            broadcaster.sendBroadcast( broadcastIntent );
          }
        }
      } else if ( ACTION_EXPAND.equals( action ) ) {
        Playlist playlist, expandedPlaylist;
        int filesResId, titlesResId, descriptionsResId;
        int trackTypesResId;
        String playlistFilename;
        boolean saveAfterExpanding;

        setStatus( PlaylistStatus.EXPANDING );

        // Expansion always starts from the current shared playlist; with none stored, it ends as
        // ERROR_EXPANDING with no id.
        playlist = sharedPlaylist;
        expandedPlaylist = null;
        saveAfterExpanding = false;

        if ( playlist != null ) {
          filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
          titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
          descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
          trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

          playlistFilename = intent.getStringExtra( EXTRA_FILENAME );
          // A null file name passes this test, so a requested save then reaches savePlaylist and
          // ends as ERROR_SAVING.
          saveAfterExpanding = ( !"".equals( playlistFilename ) ) && ( intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

          if ( cancelled ) {
            // The task was cancelled.

            setStatus( PlaylistStatus.CANCELLED_EXPANDING );

            broadcastError( null, playlist.id );
            return;
          } else if ( playlist != null ) {
            Resources resources;

            resources = getResources();

            if ( resources != null ) {
              // The expander takes the base playlist's id and title and is given its folder,
              // author, location, description and artwork before the four resource arrays are
              // added as tracks.
              expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );

              if ( expander != null ) {
                String[] files, titles, descriptions;
                String[] trackTypes;

                files = resources.getStringArray( filesResId );
                titles = resources.getStringArray( titlesResId );
                descriptions = resources.getStringArray( descriptionsResId );
                trackTypes = resources.getStringArray( trackTypesResId );

                expander.folder = playlist.folder;
                expander.author = playlist.author;
                expander.location = playlist.location;
                expander.description = playlist.description;
                expander.artwork = playlist.artwork;

                expandedPlaylist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
              }
            }
          }

          if ( ( expander != null ) && ( expander.isCancelled() ) ) {
            // The task was cancelled.

            setStatus( PlaylistStatus.CANCELLED_EXPANDING );

            broadcastError( null, playlist.id );
          } else if ( expandedPlaylist != null ) {
            // A successful expansion moves the status to EXPANDED and, when a save was requested,
            // on to SAVING and then SAVED or ERROR_SAVING.
            setStatus( PlaylistStatus.EXPANDED );

            AudioService.onPlaylistExpanded( expandedPlaylist );

            if ( expandedPlaylist != null ) {
              final Intent broadcastIntent = new Intent();

              broadcastIntent.setAction( ACTION_EXPANDED );
              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

              // As in the load path, the shared slot is replaced before the broadcast goes out.
              sharedPlaylist = expandedPlaylist;

              broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );

              broadcaster.sendBroadcast( broadcastIntent );
            }

            if ( saveAfterExpanding )
              savePlaylist( expandedPlaylist, playlistFilename );
          } else {
            setStatus( PlaylistStatus.ERROR_EXPANDING );

            broadcastError( null, playlist.id );
          }
        } else {
          setStatus( PlaylistStatus.ERROR_EXPANDING );

          broadcastError( null, null );
        }
      } else if ( ACTION_SAVE.equals( action ) ) {
        String playlistFilename;

        setStatus( PlaylistStatus.SAVING );

        playlistFilename = intent.getStringExtra( EXTRA_FILENAME );

        // Saves whatever playlist is currently shared; with none, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist( sharedPlaylist, playlistFilename );
      } else if ( ACTION_CANCEL.equals( action ) ) {
        // Do nothing.
      }
    }
  }

  @Override
  public int onStartCommand( Intent intent, int flags, int startId ) {
    // This runs on the main thread as each intent arrives, so a cancel request flags the loader
    // and expander at once rather than waiting in the worker queue. The cancel intent is still
    // passed to super and later reaches the empty branch in onHandleIntent.
    if ( ( intent != null ) && ( ACTION_CANCEL.equals( intent.getAction() ) ) ) {
      cancelled = true;

      if ( loader != null )
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if ( expander != null )
        expander.cancel();

      stopSelf();
    }

    return super.onStartCommand( intent, flags, startId );
  }
}
