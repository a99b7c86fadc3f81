/*
 * Caches the four TextViews of one track row (title, album, artist and time).
 * TrackListAdapter.getView attaches it once as the row's tag, and when a row is recycled the views
 * are reused instead of being looked up again.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

import android.widget.TextView;

public class ViewHolder {
    private TextView titleView;
    private TextView artistView;
    private TextView timeView;
    private TextView albumView;

    public TextView getArtistView() {
        return artistView;
    }

    public TextView getTimeView() {
        return timeView;
    }

    public TextView getAlbumView() {
        return albumView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setArtistView(TextView artistView) {
        this.artistView = artistView;
    }

    public void setTimeView(TextView timeView) {
        this.timeView = timeView;
    }

    public void setAlbumView(TextView albumView) {
        this.albumView = albumView;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

}
