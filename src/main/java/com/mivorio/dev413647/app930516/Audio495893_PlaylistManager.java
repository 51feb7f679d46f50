/*
 * Background worker that loads a saved playlist file, expands the current playlist with tracks
 * from string-array resources, and saves playlists, reporting each outcome through local
 * broadcasts. Intents are handled one at a time on the IntentService worker thread. CANCEL is
 * intercepted in onStartCommand on the main thread so it can flag the loader or builder in use.
 * Each step writes a PlaylistStatus both to a volatile field and to shared preferences, where the
 * static getStatus helpers read it. A loaded or expanded playlist is published through the static
 * currentPlaylist, which EXPAND and SAVE then read.
 */
package com.mivorio.dev413647.app930516;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio495893_PlaylistManager extends IntentService {
	/**
	 * Latest status of this instance; error broadcasts copy it, and setStatus mirrors it to
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Kept in fields so onStartCommand and onDestroy, which run off the worker thread, can cancel
	 * the load, save or expansion in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	/**
	 * Shared by all instances and callers; it is written on the worker thread and read through the
	 * static accessors without synchronization.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a CANCEL intent and not cleared within this instance, so later LOAD and EXPAND
	 * intents it handles report cancelled too.
	 */
	private volatile boolean cancelled;

    public Audio495893_PlaylistManager() {
        super("Audio495893_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a file
     * of any age; an intent without the extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
		final Intent workerIntent = new Intent(Audio495893_PlaylistManager.getActionPrefix() + "action.LOAD", null,
				context, Audio495893_PlaylistManager.class);
        workerIntent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.FILENAME", filename);
        workerIntent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        
        return workerIntent;
	}
	
	/**
	 * Reads the status persisted by setStatus; with no stored value the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev413647.app930516.Audio495893.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

        return status;
    }
	
	static boolean isExpanding(final ContextWrapper wrapper) {
		return Audio495893_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper wrapper) {
		final PlaylistStatus status = Audio495893_PlaylistManager.getStatus(wrapper);
		// EXPANDING counts for both isLoading and isSavingOrExpanding, so either check sees an
		// expansion in progress.
		return (status == PlaylistStatus.LOADING || status
				== PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = Audio495893_PlaylistManager.getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status
				== PlaylistStatus.EXPANDING);
	}
    
    /**
     * commit writes synchronously, so a getStatus call after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
    	status = newStatus;
    	final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev413647.app930516.Audio495893.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
        	final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Error broadcasts carry the current status name so receivers can tell which step failed; file
     * name and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
    	final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio495893_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.STATUS", status.name());
        
        if (fileName != null) {
        	broadcastIntent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.FILENAME", fileName);
        }
        
        if (playlistId != null) {
        	broadcastIntent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
		broadcaster.sendBroadcast(broadcastIntent);
    }
    
    public static String getActionPrefix() {
    	return "com.mivorio.dev413647.app930516.Audio495893.PlaylistManager.";
    }
    
    @Override
	protected void onHandleIntent(final Intent workIntent) {
    	if (workIntent == null) {
    		return;
    	}
    	
    	final String action = workIntent.getAction();
        
		// LOAD moves from LOADING to whatever loadPlaylist sets; an empty or missing file name
		// goes straight to ERROR_LOADING.
		if ((Audio495893_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String fileName = workIntent.getStringExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.FILENAME");
			// Default when the extra is absent: 1000*60*60*24 = 86,400,000 ms, one day.
			final long maxAgeMillis = workIntent.getLongExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
			Playlist playlist = null;
			
			if (fileName != null && !"".equals(fileName)) {
				playlist = this.loadPlaylist(fileName, maxAgeMillis);
				
				// Cancellation is checked after the blocking load, so a cancel during loading
				// discards any result and reports CANCELLED_LOADING instead.
				if (!this.cancelled && ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))) {
					if (playlist != null) {
		            	if (playlist != null) {
					    	final Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(Audio495893_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The playlist becomes current before the broadcast, so receivers
					        // calling getCurrentPlaylist see it.
					        Audio495893_PlaylistManager.setCurrentPlaylist(playlist);
					        broadcastIntent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.FILENAME", fileName);
					        broadcastIntent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

	                        broadcaster.sendBroadcast(broadcastIntent);
		            	}
					} else {
						final Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(Audio495893_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
				        // ERROR_LOADING.
				        broadcastIntent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.STATUS", status.name());
				        broadcastIntent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.FILENAME", fileName);

                        broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
	        	this.broadcastError(fileName, null);
			}
		} else if ((Audio495893_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
			// EXPAND rebuilds the current playlist under the same id and title, keeping its
			// creator, image, description, website and shuffle mode. It adds tracks from four
			// parallel string arrays whose resource ids come from the extras.
			this.setStatus(PlaylistStatus.EXPANDING);
			final Playlist oldPlaylist = Audio495893_PlaylistManager.getCurrentPlaylist();
			String id = null;
			
			if (oldPlaylist != null) {
				id = oldPlaylist.id;
				final int filesResId = workIntent.getIntExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = workIntent.getIntExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = workIntent.getIntExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = workIntent.getIntExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = workIntent.getStringExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.FILENAME");
				// A save needs a non-empty file name and the SAVE_AFTER_EXPANDING flag; a null
				// name passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(fileName) && workIntent.getBooleanExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist playlist = null;
				
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	this.broadcastError(null, oldPlaylist.id);
				} else if (oldPlaylist != null) {
					final Resources res = this.getResources();
					
					if (res != null) {
						expander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.title);
						
						if (expander != null) {
			                final String[] playlistUrls = res.getStringArray(filesResId);
			                final String[] trackTitles = res.getStringArray(titlesResId);
			                final String[] trackDescriptions = res.getStringArray(descriptionsResId);
			                final String[] trackTypes = res.getStringArray(trackTypesResId);
			                expander.creator = oldPlaylist.creator;
			                expander.imageUrl = oldPlaylist.imageUrl;
			                expander.description = oldPlaylist.description;
			                expander.websiteUrl = oldPlaylist.websiteUrl;
			                expander.shuffleMode = oldPlaylist.shuffleMode;
                            playlist = expander.addTracks(playlistUrls, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}
		        
		        // A cancel that reaches the builder while it runs is reported as
		        // CANCELLED_EXPANDING with the old playlist id.
		        if (expander != null && expander.isCancelled()) {
		        	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	this.broadcastError(null, id);
		        } else if (playlist != null) {
		        	this.setStatus(PlaylistStatus.EXPANDED);
		        	
                    // The old playlist is dropped from AudioService before the new one becomes
                    // current and is announced.
                    AudioService.removePlaylist(oldPlaylist);
    	        	
	            	if (playlist != null) {
				    	final Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(Audio495893_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        Audio495893_PlaylistManager.setCurrentPlaylist(playlist);
					    broadcastIntent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

	                    broadcaster.sendBroadcast(broadcastIntent);
	            	}
		        	
		        	if (saveAfterExpanding) {
		        		this.savePlaylist(playlist, fileName);
		        	}
		        } else if (!this.cancelled) { // a cancel before the build was reported above
		        	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	this.broadcastError(null, id);
		        }
			} else {
				// With no current playlist there is nothing to expand, so the error carries
				// neither file name nor id.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	this.broadcastError(null, null);
			}
		} else if ((Audio495893_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
			// SAVE writes whatever playlist is current; savePlaylist sets SAVING again and handles
			// a null playlist or an empty name.
			this.setStatus(PlaylistStatus.SAVING);
            final Playlist currentPlaylist = Audio495893_PlaylistManager.getCurrentPlaylist();
            final String fileName = workIntent.getStringExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.FILENAME");
			this.savePlaylist(currentPlaylist, fileName);
		} else if ((Audio495893_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
    }
    
    /**
     * The save reuses the loader field, so a CANCEL during saving also flags it, while onDestroy
     * leaves that loader alone when the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
    	if (playlist == null || fileName == null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
    		this.broadcastError(fileName, null);
			
    		return;
    	}

    	this.setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        
        if (loader != null) {
			try {
				loader.save(this, fileName);
	    		this.setStatus(PlaylistStatus.SAVED);
		    	final Intent broadcastIntent = new Intent();
				// This literal action equals getActionPrefix() plus broadcast.PLAYLIST_SAVED.
				broadcastIntent.setAction("com.mivorio.dev413647.app930516.Audio495893.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.FILENAME", fileName);
		        broadcaster.sendBroadcast(broadcastIntent);
			} catch (final IOException e) {
				e.printStackTrace();
	    		this.setStatus(PlaylistStatus.ERROR_SAVING);
	    		this.broadcastError(fileName, null);
	        }
        }
    }
 
    /**
     * Opens the file to read its timestamp, checks cancellation, failure and age, and only then
     * reads the whole playlist; a successful load is also registered with AudioService.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null) {
			try {
				final long startTimeMillis = System.currentTimeMillis();
				loader.open(this, fileName);
				
				// A failed header read ends ERROR_LOADING; a cancelled one returns with status still
				// LOADING, and the caller reports it cancelled.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				final long fileTimeMillis = loader.timestamp;
				// Example: with the one-day default, a file written 30 hours before the start is
				// 108,000,000 ms old and is STALE. A timestamp after the start gives a negative
				// age, which is STALE as well. A max age of 0 or less skips the check.
				final long ageMillis = startTimeMillis - fileTimeMillis;
				
				if (maxAgeMillis > 0l && (ageMillis < 0l || ageMillis > maxAgeMillis)) {
		    		this.setStatus(PlaylistStatus.STALE);
		    		return null;
		    	}
		    	
				playlist = loader.loadPlaylist(this);
	    		this.setStatus(PlaylistStatus.FRESH);
	    		AudioService.addPlaylist(playlist);
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
	    		this.setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
    	
    	return playlist;
    }

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio495893_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// IntentService would queue CANCEL behind the running intent, so it is acted on here at
		// once: the flag and the loader and expander states are set, and the service is asked to
		// stop. The intent still goes to super and later reaches onHandleIntent, which does
		// nothing with it.
		if (intent != null) {
	    	final String action = intent.getAction();
	        
			if ((Audio495893_PlaylistManager.getActionPrefix()
					+ "action.CANCEL").equals(action)) {
				this.cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				this.stopSelf();
			}
		}

        return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Cancels unfinished work on teardown; a loader whose status is SAVING is left running.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
}
