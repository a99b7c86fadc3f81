package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

/**
 * Pojo class to keep track of current track
 * 
 */
public class CurrentTrack {
	/**
	 * Current track index
	 */
	private int currentTrack;

	/**
	 * Decrease track index
	 */
	public void decrease() {
		// No bounds are checked here, so the index can drop below zero or pass the playlist end;
		// callers must wrap or clamp it.
		currentTrack--;
	}
	
	/**
	 * Get current track
	 * 
	 * @return current track index
	 */
	public int get() {
		return currentTrack;
	}
	
	/**
	 * Increase track index
	 */
	public void increase() {
		currentTrack++;
	}
	
	/**
	 * Set current track index
	 * 
	 * @param currentTrack
	 */
	public void setCurrentTrack(int currentTrack) {
		this.currentTrack = currentTrack;
	}
	
}
