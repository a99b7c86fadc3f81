/*
 * Holds, in one lazily created process-wide instance, the four collaborators that the media player
 * parts register with each other: a player callback, a service callback, a track control and a
 * list control. Each getter returns null until its register method runs, and registering again
 * replaces the earlier object.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

public class MediaPlayerServiceBinder {

    private static MediaPlayerServiceBinder instance;
    private MediaPlayerCallBack playerCallBack;
    private MediaPlayerServiceCallBack serviceCallBack;
    private MediaPlayerTrackControl trackControl;
    private MediaPlayerListControl listControl;

    private MediaPlayerServiceBinder() {

    }

    public static synchronized MediaPlayerServiceBinder getInstance() {
        if (instance == null) {
            instance = new MediaPlayerServiceBinder();
        }
        return instance;
    }

    public MediaPlayerCallBack getMediaPlayerCallBack() {
        return playerCallBack;
    }

    public MediaPlayerListControl getMediaPlayerListControl() {
        return listControl;
    }

    public MediaPlayerServiceCallBack getMediaPlayerServiceCallBack() {
        return serviceCallBack;
    }

    public MediaPlayerTrackControl getMediaPlayerTrackControl() {
        return trackControl;
    }

    public void registerCallBack(MediaPlayerCallBack callBack) {
        playerCallBack = callBack;
        // The current track list is pushed to the new player callback only when the service
        // callback was registered first; registering in the reverse order pushes nothing.
        if (serviceCallBack != null) {
            playerCallBack.insert(serviceCallBack.getTracksList());
        }

    }

    public void registerMediaPlayerListControl(MediaPlayerListControl callBack) {
        listControl = callBack;
    }

    public void registerMediaPlayerServiceCallBack(MediaPlayerServiceCallBack serviceCallBack) {
        this.serviceCallBack = serviceCallBack;
    }

    public void registerMediaPlayerTrackControl(MediaPlayerTrackControl trackControl2) {
        trackControl = trackControl2;
    }

}
