/*
 * Adds paused-state access, backward and forward seeking, and stop to the platform
 * MediaController.MediaPlayerControl contract.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

import android.widget.MediaController;

public interface MediaPlayerTrackControl extends MediaController.MediaPlayerControl {

	public boolean isPaused();

	public void seekBackward();

	public void seekForward();

	public void setPaused(boolean value);

	public void stop();

}
