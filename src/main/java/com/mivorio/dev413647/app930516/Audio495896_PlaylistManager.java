/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier on the main thread in onStartCommand. Each step records
 * a PlaylistStatus in a volatile field and in shared preferences, so other components can poll it
 * through readStatus and the isSaving, isExpanding and isLoading helpers. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status. The static currentPlaylist
 * links the steps: a load sets it, an expand reads and replaces it, and a save writes it out, so
 * expand or save needs a prior successful load or setCurrentPlaylist.
 */
package com.mivorio.dev413647.app930516;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio495896_PlaylistManager extends IntentService {

    /**
     * Created in onCreate, and every result and error broadcast goes through it, so the broadcasts
     * stay inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Held in fields so onStartCommand and onDestroy, running on the main thread, can flag the
	 * loader or builder as cancelled while the worker thread is still using it; volatile makes the
	 * new reference visible across threads.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;	
	private volatile Playlist.Builder playlistExpander;
	
	/**
	 * The last status passed to setStatus; the broadcasts read it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel request and never cleared in this class, so once it is set, later loads in
	 * the same service instance report CANCELLED_LOADING and later expands report
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single request and is shared with other classes through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio495896_PlaylistManager() {
		super("Audio495896_PlaylistManager");	
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so stopping the service does not mark a save as
		// cancelled; only a pending or running load or expand is cancelled here.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// The default max age is one day, 1000 * 60 * 60 * 24 = 86,400,000 ms;
        		// createLoadIntent passes 0 instead, which accepts any age.
        		long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		} else {
        			Playlist newplaylist = loadPlaylist(filename, maxAgeMilliseconds);        			
        			// Checked after loadPlaylist returns because the flag or the loader state may
        			// have been set from the main thread while the file was read; a cancel wins
        			// even when a playlist was loaded, and currentPlaylist then stays unchanged.
        			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
        	        	setStatus(PlaylistStatus.CANCELLED_LOADING);		
        				broadcastError(filename, null);
        			} else if (newplaylist != null) {
        	            if (newplaylist != null) {
		        			Intent broadcast = new Intent();
		        			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        			// currentPlaylist is replaced only on this success path, so a failed
		        			// or cancelled load keeps the previous playlist for expand and save.
		        			currentPlaylist = newplaylist;
		        			broadcast.putExtra(EXTRA_FILENAME, filename);
		        			broadcast.putExtra(EXTRA_PLAYLIST_ID, newplaylist.id);
		        			broadcastManager.sendBroadcast(broadcast);
	        			}
        			} else {
	        			Intent broadcast = new Intent();
	        			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        			// Status holds whatever loadPlaylist left: STALE, NOT_FOUND or
	        			// ERROR_LOADING.
	        			broadcast.putExtra(EXTRA_STATUS, status.name());
	        			broadcast.putExtra(EXTRA_FILENAME, filename);
	        			broadcastManager.sendBroadcast(broadcast);        				
        			}
        		}
        	} else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = currentPlaylist;
        		if (playlist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		} else {      			
        			String playlistId = playlist.id;
        			
        			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// Saving after the expand needs the extra set to true and a filename other
        			// than the empty string; a missing filename still passes this check and ends
        			// as ERROR_SAVING in savePlaylist.
        			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        			Playlist expandedPlaylist;
        			// in case the user cancelled between the service was started and this thread execution,
        			if (cancelled) {
        	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);		
        				broadcastError(null, playlist.id);
        				expandedPlaylist = null;
        			} else {
	        			expandedPlaylist = null;
	        			if (playlist != null) {
	    	        		Resources resources = getResources();
	    	        		if (resources != null) {
			        			// The builder is stored in the field before tracks are added, so a
			        			// cancel from the main thread can reach it during addTracks or
			        			// build; the copied fields carry the original playlist's metadata
			        			// onto the expanded one.
			        			playlistExpander = new Playlist.Builder(playlist.id, playlist.title);
			        			if (playlistExpander != null) {
				        			String[] files = resources.getStringArray(filesResId);
				        			String[] titles = resources.getStringArray(titlesResId);
				        			String[] descriptions = resources.getStringArray(descriptionsResId);
				        			String[] trackTypes = resources.getStringArray(trackTypesResId);
				        			playlistExpander.creator = playlist.creator;
				        			playlistExpander.imageUrl = playlist.imageUrl;
				        			playlistExpander.description = playlist.description;
				        			playlistExpander.websiteUrl = playlist.websiteUrl;
				        			playlistExpander.shuffleMode = playlist.shuffleMode;
				        			expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
			        			}
	    	        		}
	        			}
        			}
        			// A cancelled builder is reported as cancelled even if build returned a
        			// playlist, and currentPlaylist then keeps the unexpanded playlist.
        			if (playlistExpander != null && playlistExpander.isCancelled()) {
        	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);		
        				broadcastError(null, playlistId);        				
        			} else if (expandedPlaylist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
    					// The unexpanded playlist is removed from AudioService before the expanded
    					// one replaces it as currentPlaylist.
    					AudioService.removePlaylist(playlist);
					    		        			
	        			if (expandedPlaylist != null) {
		        			Intent broadcast = new Intent();
		        			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        			currentPlaylist = expandedPlaylist;
		        			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        			broadcastManager.sendBroadcast(broadcast);
	        			}
	        			// The save runs on this same worker thread after the expanded broadcast,
	        			// so the status goes from EXPANDED to SAVING and then to SAVED or
	        			// ERROR_SAVING.
	        			if (save) {
	        				savePlaylist(expandedPlaylist, filename);
	        			}
        			} else if (!cancelled) { // a cancel before the build was reported above
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistId);
        			}
        		}
        	} else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Saves whatever currentPlaylist holds; a null playlist or a null or empty
        		// filename ends as ERROR_SAVING inside savePlaylist.
        		savePlaylist(currentPlaylist, filename);
        	} else if (ACTION_CANCEL.equals(action)) {
        		// this is handled in the onStartCommand() method
        	}
        }
    }
	
	/**
	 * Every outcome is reported: ERROR_SAVING with an error broadcast for a null playlist, a null
	 * or empty filename or an IOException, otherwise SAVED with a saved broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the same playlistLoader field that loads use; while the status is SAVING,
			// onDestroy leaves it running, but a cancel request in onStartCommand still sets its
			// state to CANCELLED.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
	    		try {
	    			playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	        		Intent broadcast = new Intent();
	    			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			broadcast.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(broadcast);    			
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    			setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(filename, null);
	    		}
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The max age of 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(Audio495896_PlaylistManager.ACTION_LOAD, null, context, Audio495896_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}
	
	/**
	 * Opens the file and checks its timestamp against maxAgeMilliseconds before reading the
	 * playlist, so a stale file is never parsed, and only a fresh playlist is added to
	 * AudioService. It returns null on cancel, failure, staleness or exception, leaving the status
	 * as LOADING, ERROR_LOADING, STALE or NOT_FOUND for the caller to report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
    		try {
    			// Taken before open, so the time spent opening the file does not add to the age.
    			long currentTime = System.currentTimeMillis();
    			playlistLoader.open(this, filename);
    			// A failed open ends ERROR_LOADING; a cancelled one returns null with status still
    			// LOADING, and the caller reports it cancelled.
    			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
    				if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    				return null;
    			}
    			long playlistTime = playlistLoader.timestamp;
    			// Example: with currentTime 10,000 and a timestamp of 4,000 the age is 6,000 ms,
    			// so a max age of 5,000 gives STALE and one of 7,000 gives FRESH; a timestamp
    			// later than currentTime gives a negative age, which counts as stale unless the
    			// max age is zero or less.
    			long age = currentTime - playlistTime;
    			// a max age of zero or less accepts a playlist of any age
    			if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
    				playlist = playlistLoader.loadPlaylist(this);
    				setStatus(PlaylistStatus.FRESH);
    				AudioService.addPlaylist(playlist);
    			} else {
        			setStatus(PlaylistStatus.STALE);
        			return null;
    			}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		return playlist;
	}
	
	/**
	 * Returns the status that setStatus last committed, or UNKNOWN when none has been stored, so
	 * other components can follow progress without binding to the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				String statusText = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusText);
			}
		}
		return status;
	}
	
	/**
	 * The field is set first so the broadcasts that follow carry the new status, then commit
	 * writes the preference synchronously, so readStatus sees it once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
		    	editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries the status already set, which tells receivers what kind of error it
	 * was; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also returns true here, as it does in isLoading.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Prefix for the action and broadcast names below; the extra keys use a separate fixed prefix.
	 */
	public static String getActionPrefix() {
    	return "com.mivorio.dev413647.app930516.Audio495896.PlaylistManager.";
    }
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev413647.app930516.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app930516.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev413647.app930516.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev413647.app930516.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev413647.app930516.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev413647.app930516.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app930516.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev413647.app930516.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app930516.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREFERENCES_NAME = "com.mivorio.dev413647.app930516.Audio495896.PlaylistManager";
    private static final String STATUS = "STATUS";
}
