/*
 * Exposes the track list and paired start and stop calls for following tracks.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

import java.util.List;

public interface MediaPlayerServiceCallBack {

    public List<TrackListItem> getTracksList();

    public void startFollowingTracks();

    public void stopFollowingTracks();

}
