package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

import android.media.MediaPlayer;

/**
 * Extending OnCompletionListener means the object that walks the playlist is also told when a
 * track ends. The activity passes list-view positions as track indexes.
 */
public interface MediaPlayerListControl extends MediaPlayer.OnCompletionListener {
	/**
	 * Add a tracts at specified position
	 * 
	 * @param trackIndex
	 *            position of the track in the playlist
	 * @param dstTrackIndex
	 *            destination position
	 */
	void add(int trackIndex, int dstTrackIndex);

	/**
	 * get the current track
	 * 
	 * @return current track
	 */
	int getCurrentTrack();

	/**
	 * Get current track item
	 * 
	 * @return Current track item
	 */
	TrackListItem getCurrentTrackItem();

	/**
	 * Get repeat true/false
	 * 
	 * @return repeat true/false
	 */
	boolean isRepeat();

	/**
	 * get shuffle true/false
	 * 
	 * @return shuffle true/false
	 */
	boolean isShuffle();

	/**
	 * move to a defined track and update the current track to this value
	 * 
	 * @param track
	 *            destination track
	 */
	void moveTo(int track);

	/**
	 * Move to next track
	 */
	void next();

	/**
	 * Move to previous track
	 */
	void previous();

	/**
	 * Remove a tract at specified position
	 * 
	 * @param srcTrackIndex
	 *            position of the track in the playlist
	 */
	void remove(int srcTrackIndex);

	/**
	 * Set repeat true/false
	 * 
	 * @param repeat
	 *            true/false
	 */
	void setRepeat(boolean repeat);

	/**
	 * Set shuffle true/false
	 * 
	 * @param shuffle
	 *            true/false
	 */
	void setShuffle(boolean shuffle);
}
