package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

import java.util.List;

/**
 * Interface class to set and communicate between Activity and Music Player
 * Service class
 */
public interface MediaPlayerCallBack {
	/**
	 * Insert new tracks
	 * 
	 * @param mp3Songs
	 *            List of tracks
	 */
	void insert(List<TrackListItem> mp3Songs);

	/**
	 * removes the time updater handler
	 */
	void removeHandler();

	/**
	 * Update player view
	 * 
	 * @param title
	 *            new track title
	 * @param album
	 *            new track album
	 * @param artist
	 *            new track artist
	 */
	void update(String title, String album, String artist);
}
