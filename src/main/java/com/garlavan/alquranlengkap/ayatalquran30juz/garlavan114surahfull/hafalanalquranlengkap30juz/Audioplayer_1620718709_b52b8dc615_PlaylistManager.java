package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.Playlist.PlaylistExpander;
import com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling loading, expanding and saving playlist files in a background thread. 
 */
public class Audioplayer_1620718709_b52b8dc615_PlaylistManager extends IntentService {
 
    /**
     * Shared by every instance and by the static accessors. It holds the last loaded or expanded
     * playlist and outlives the service between intents.
     */
    private static Playlist playlist;
    /**
     * These fields are volatile because onStartCommand() and onDestroy() write them on the main
     * thread while onHandleIntent() reads them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Once set, this flag is never cleared for the life of this service instance, so every later
     * load or expand in the same queue is treated as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    
    /**
     * Sets the originally loaded (unexpanded) or expanded currently active playlist.
     * @param playlist The loaded playlist.
     */
    static void setPlaylist(Playlist playlist) {
    	Audioplayer_1620718709_b52b8dc615_PlaylistManager.playlist = playlist;
    }
    
    /**
     * Gets the originally loaded (unexpanded) or expanded currently active playlist.
     * @return The loaded playlist.
     */
    static Playlist getPlaylist() {
    	return playlist;
    }

    /**
     * Creates the service.
     */
    public Audioplayer_1620718709_b52b8dc615_PlaylistManager() {
        super("Audioplayer_1620718709_b52b8dc615_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Get instance of LocalBroadcastManager 
    	localBroadcastManager = LocalBroadcastManager.getInstance(this); 
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is not interrupted when the service is destroyed, so a playlist file
    	// is not left half written. Loading and expanding are cancelled.
    	if (status != LoadStatus.SAVING) {
    		// Cancel loading of the playlist
    		if ((loader != null) && ((loader.state == PlaylistLoader.LoaderState.LOADING)
    				|| (loader.state == PlaylistLoader.LoaderState.SAVING))) {
    			loader.state = PlaylistLoader.LoaderState.CANCELLING;
    		}
    	}
    	
    	if ((expander != null) && ((expander.state == PlaylistExpander.ExpanderState.PREPARING)
				|| (expander.state == PlaylistExpander.ExpanderState.EXPANDING))) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * This runs on the main thread before the intent is queued. A cancel request can therefore
     * reach the loader or expander while onHandleIntent() is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// Check if marked for cancellation
    	if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
    	    	if (loader != null) {
    	    		loader.state = PlaylistLoader.LoaderState.CANCELLING;
    	    	}
				
    	    	if (expander != null) {
    	    		expander.cancel();
    	    	}

    	    	stopSelf();
			}
    	}
    	
		// The cancel intent is still passed on and queued. onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	
            final String action = intent.getAction();
            
            // The status is set before any broadcast, because sendErrorBroadcast() reports the
            // current status name.
            if (ACTION_LOAD.equals(action)) {
            	
            	setStatus(LoadStatus.LOADING);
            	
            	// Extract extras from intent
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// If the extra is absent, the age limit is 24 hours. createLoadIntent() always
            	// passes 0, which disables the staleness check.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            	// Check that the filename extra has been passed
            	if ((filename != null) && !("".equals(filename))) {
            	
	            	// Load the playlist
	            	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            	
	            	// Check if got cancelled
	            	if (cancelled || ((loader != null) && loader.hasError()) ||
	            			(((expander != null) && expander.isCancelled()))) {
	            		// A user cancel, a loader error and a cancelled expander are all reported
	            		// the same way, as CANCELLED_LOADING.
	            		setStatus(LoadStatus.CANCELLED_LOADING);
	            		sendErrorBroadcast(filename, null);
	            		return;
	            	}
	            	
	            	// If the playlist loaded successfully
	            	if (playlist != null) {
	    				// Send an intent to the UI broadcasting that the playlist was successfully loaded
	    				// First create an intent with a custom action
	    				if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Save playlist to the static reference
							Audioplayer_1620718709_b52b8dc615_PlaylistManager.playlist = playlist;
							
							broadcast.putExtra(EXTRA_FILENAME, filename);
							
							// Put the playlist ID as one of the extras
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							// Broadcast the intent
							localBroadcastManager.sendBroadcast(broadcast);
	    				}
	    				
	    				return;
	            	} else {
	            	// Send an intent to the UI broadcasting that the playlist did not load
	            		Intent broadcast = new Intent();
	            		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				
	    				// Status should indicate why it did not load
	            		broadcast.putExtra(EXTRA_STATUS, status.name());
	            		broadcast.putExtra(EXTRA_FILENAME, filename);
	    				
	    				// Broadcast the intent
	    				localBroadcastManager.sendBroadcast(broadcast);
	            	}
            	} else {
            		// Both a null and an empty filename end here.
            		setStatus(LoadStatus.ERROR_LOADING);
            		sendErrorBroadcast(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expanding starts from the playlist kept in the static field. A load must have
            	// succeeded earlier, or this reports ERROR_EXPANDING with no ID.
            	setStatus(LoadStatus.EXPANDING);
            	
            	// Get the playlist ID
            	Playlist playlist = Audioplayer_1620718709_b52b8dc615_PlaylistManager.playlist;
          		String playlistID = null;
            	Playlist expandedPlaylist = null;
            	
            	if (playlist != null) {
            		playlistID = playlist.id;
            	
		            // Get resource IDs from intent
		            final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            
		            // Get filename of saved expanded playlist (if we need to save it after expanding)
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // An empty filename turns off saving after expanding, whatever the boolean
		            // extra says.
		            final boolean saveAfterExpanding = (("".equals(filename)) ? false 
		            		: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
					// Check if marked for cancellation
					if (cancelled) {
	            		setStatus(LoadStatus.CANCELLED_EXPANDING);
	            		sendErrorBroadcast(null, playlist.id);
	            		return;
	            	} else if (playlist != null) {
	            		
	            		// Load resources
	            		Resources resources = getResources();

        				// Expand the playlist with the tracks from resources
	            		if (resources != null) {
		                	// The new expander is stored in the field before it does any work, so
		                	// a cancel arriving through onStartCommand() can reach it.
		                	expander = new PlaylistExpander(playlist.id, playlist.tag);
		                	if (expander != null) {
		                		final String[] files = resources.getStringArray(filesResourceID); 
		                		final String[] titles = resources.getStringArray(titlesResourceID);
		                		final String[] descriptions = resources.getStringArray(descriptionsResourceID);
		                		final String[] trackTypes = resources.getStringArray(trackTypesResourceID);
		                		
		                		// Copy some other attributes from the original (unexpanded) playlist
		                		expander.sourceId = playlist.sourceId;
		                		expander.type = playlist.type;
		                		expander.flags = playlist.flags;

		                		// Copy extras from unexpanded playlist
		                		expander.extras = playlist.extras;
		                		
		                		expandedPlaylist = expander.withTracks(files, titles, descriptions, trackTypes).build();
		                	}
	            		}
	            	}
					
					// Check if got cancelled
					if ((expander != null) && expander.isCancelled()) {
	            		setStatus(LoadStatus.CANCELLED_EXPANDING);
	            		sendErrorBroadcast(null, playlistID);
	            		
	            		return;
	            	}
	            
					if (expandedPlaylist != null) {
		            	setStatus(LoadStatus.EXPANDED);
		            	
		            	AudioService.onPlaylistExpanded(expandedPlaylist);
		            	
		    			if (expandedPlaylist != null) {
		    				// Send an intent to the UI broadcasting that the playlist was successfully 
		    				// expanded
		    				// First create an intent with a custom action
		    				Intent broadcast = new Intent();
		    				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				
		    				// Save playlist to the static reference
		    				Audioplayer_1620718709_b52b8dc615_PlaylistManager.playlist = expandedPlaylist;
		    				
		    				// Put the playlist ID as one of the extras
		    				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    				
		    				// Broadcast the intent
		    				localBroadcastManager.sendBroadcast(broadcast);
		    			}
		    			
		    			// Save the playlist to file if a filename is given
		    			if (saveAfterExpanding) {
		    				// The save runs only after the EXPANDED broadcast has been sent. It
		    				// then sends its own SAVED or ERROR broadcast.
		    				savePlaylist(expandedPlaylist, filename);
		    			}
	            	} else {
	            		// Failed to expand the playlist
	            		setStatus(LoadStatus.ERROR_EXPANDING);
	            		sendErrorBroadcast(null, playlistID);
	            	}
            	} else {
            		// No playlist to be expanded
            		setStatus(LoadStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                
                // Get the filename as one of the intent's extras
                String filename = intent.getStringExtra(EXTRA_FILENAME);
 
                // This saves the playlist from the static field. If none has been loaded,
                // savePlaylist() reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Loads a playlist file.
     * @param filename File name in the private internal files directory, as given by 
     * Context.getFilesDir().
     * @param maxAgeMillis Maximum age of the loaded playlist; zero or less means never stale.
     * @return If loaded successfully, the loaded {@link Playlist} object; otherwise <code>null</code>.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist loadedPlaylist = null;
    	// The loader is stored in the field so that a cancel from the main thread can set its
    	// state to CANCELLING during load().
    	loader = new PlaylistLoader();
        
        if (loader != null) {
        	try {
        		// Get current time before loading
        		final long now = System.currentTimeMillis();  
        		
				loader.load(this, filename);

				// If the playlist loaded successfully then create a Playlist object 
				final boolean cancelled = (loader.state == PlaylistLoader.LoaderState.CANCELLED);  
	        	if (!loader.hasError() && !cancelled) {
		        	// Create a playlist object from the loader's attributes
	        		// Check if the playlist is not too old
	        		final long ageMillis = now - loader.loadedAt; 
	        		// A negative age means loadedAt lies after the current time, and that is
	        		// treated as stale. A maxAgeMillis of zero or less skips the check entirely.
	        		if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
	        			setStatus(LoadStatus.STALE);
	        		} else {
		        		loadedPlaylist = new Playlist(loader, this);
		        		
		        		// Set status to success
	        			setStatus(LoadStatus.FRESH);
		        		
		        		// AudioService is notified only for fresh playlists. Stale, cancelled and
		        		// failed loads return null without notifying it.
		        		AudioService.onPlaylistLoaded(loadedPlaylist);
	        		}
	        	}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, because it is a
				// subclass. Otherwise it would be reported as ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
        }
    	
    	return loadedPlaylist;
    }
    
    /**
     * Saves a playlist to file.
     * @param playlist Playlist to be saved.
     * @param filename File name in the private internal files directory, as given by 
     * Context.getFilesDir().
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported through the error broadcast with ERROR_SAVING and writes
        // nothing.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
    		setStatus(LoadStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
            return;
        }

    	setStatus(LoadStatus.SAVING);
    	
    	// Create a loader loaded with the playlist to be saved
    	loader = new PlaylistLoader(playlist);
        if (loader == null) {
        	return;
        }
        
        try {
    		loader.save(this, filename);
    		
        	// SAVED is set and broadcast only after save() returns without an exception.
        	setStatus(LoadStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
		}
    }

    /**
     * Sets the status of playlist loading and saves it as a {@link SharedPreferences} entry.
     * @param status The new status.
     */
    private void setStatus(LoadStatus status) {
    	// The status is kept both in memory, for the broadcasts from this service, and in
    	// preferences, so other components can read it without binding.
    	this.status = status;
    	
    	// Set the same status into SharedPreferences so that components will be able to query the 
    	// playlist loading status
    	persistStatus("STATUS", status);
    }

    /**
     * Persist a shared preference entry using a key and a value.
     * @param key Preference key.
     * @param value Preference value.
     */
	private void persistStatus(String key, LoadStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously on this worker thread, so the new status is
				// already stored by the time the broadcast that follows it is sent.
				editor.commit();
			}
		}
	}

    /**
     * Gets the status of playlist loading from the preferences.
     * @param contextWrapper Context to use
     * @return The status.
     */
    static LoadStatus getStatus(ContextWrapper contextWrapper) {
    	LoadStatus status = LoadStatus.UNKNOWN;
    	
		// The status is read from preferences, not from the field, so callers see the last status
		// of any instance, including one from an earlier run.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			String strStatus = preferences.getString("STATUS", LoadStatus.UNKNOWN.name()); 
			// valueOf() throws IllegalArgumentException for a name that is not a LoadStatus
			// constant. Renaming or removing a constant affects values already stored.
			status = LoadStatus.valueOf(strStatus);  
		}
		
    	return status;
    }
    
    /**
     * Is a playlist being expanded?
     * @param contextWrapper Context to use
     * @return <code>true</code> if a playlist is being expanded; <code>false</code> if not.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (getStatus(contextWrapper) == LoadStatus.EXPANDING);
    }
    
    /**
     * Is a playlist being loaded or expanded?
     * @param contextWrapper Context to use
     * @return <code>true</code> if a playlist is being loaded or expanded; <code>false</code> if not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	LoadStatus status = getStatus(contextWrapper); 
    	return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
    }
    
    /**
     * Is a playlist being saved or expanded?
     * @param contextWrapper Context to use
     * @return <code>true</code> if a playlist is being saved or expanded; <code>false</code> if not.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	LoadStatus status = getStatus(contextWrapper); 
    	return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
    }
    
    /**
     * This is 24 hours: 24 × 60 × 60 × 1000 = 86400000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    private static final String PACKAGE_NAME = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.Audioplayer_1620718709_b52b8dc615";

    // Intent actions
    public static String getActionPrefix() {
    	// All action and broadcast names share this prefix. Senders and receivers must use these
    	// constants so the strings match exactly.
    	return PACKAGE_NAME + ".PlaylistManager.";
    }
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Intent broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    // Intent extras
    private static final String EXTRA_PREFIX = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    private static final String PREFS_NAME = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.Audioplayer_1620718709_b52b8dc615.PlaylistManager";

    /**
     * Creates an intent to load a playlist file.
     * @param context Context to be used to create the intent.
     * @param filename File name in the private internal files directory, as given by 
     * Context.getFilesDir().
     * @return The created intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1620718709_b52b8dc615_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        // Set maximum age to zero - this means never stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
    	return intent;
    }
    
    /**
     * Utility method to send a broadcast indicating that a playlist has been saved.
     * @param filename Filename of the saved playlist.
     */
    private void sendSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Utility method to send a broadcast indicating an error has occurred.
     * @param filename Filename of the playlist, or <code>null</code>.
     * @param playlistID ID of the playlist, or <code>null</code>.
     */
    private void sendErrorBroadcast(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name is always included. Callers must set the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		localBroadcastManager.sendBroadcast(broadcast);
    }
    
}
