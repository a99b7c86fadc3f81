/*
 * Plays one remote video in a VideoView and closes the activity when playback ends. onCreate sets
 * this activity as the prepared and completion listener. It then hands the view a URI together
 * with an X-Auth-Token header taken from the injected connection. Once the video is prepared,
 * playback starts at one fifth of its duration when seeking is possible, and each touch-down
 * toggles between pause and play.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

public class VideoPlayerActivity extends RoboSherlockActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private VideoView videoPlayer;

    @Inject
    protected DaoConnection daoConnection;

    @Inject
    protected DaoContext daoContext;

    public VideoPlayerActivity() {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    /** Called when the activity is first created . */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoplayer_layout);
        videoPlayer = (VideoView) findViewById(R.id.videoPlayer);
        videoPlayer.setOnPreparedListener(this);
        videoPlayer.setOnCompletionListener(this);
        videoPlayer.setKeepScreenOn(true);
        // The URL comes from the video.url system property, with a built-in default when the
        // property is unset.
        Uri uri = Uri.parse(System.getProperty("video.url", "http://203.0.113.10:8888/v1/AUTH_ACCOUNT_PLACEHOLDER/default/VID_20130523_104346.mp4"));
        try {
            // setVideoURI with headers is looked up by reflection
            Method m = videoPlayer.getClass()
                                  .getMethod("setVideoURI",
                                             new Class[] { Uri.class,
                                                          Map.class });
            Map<String, String> httpHeaders = new HashMap<String, String>();
            httpHeaders.put("X-Auth-Token", daoConnection.getPassword());
            m.invoke(videoPlayer, uri, httpHeaders);
        } catch (SecurityException e) {
            Log.e("solveLia", "hooooooooooooooooooo", e);
        } catch (NoSuchMethodException e) {
            Log.e("solveLia", "hooooooooooooooooooo", e);
        } catch (IllegalArgumentException e) {
            Log.e("solveLia", "hooooooooooooooooooo", e);
        } catch (IllegalAccessException e) {
            Log.e("solveLia", "hooooooooooooooooooo", e);
        } catch (InvocationTargetException e) {
            Log.e("solveLia", "hooooooooooooooooooo", e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (videoPlayer.canSeekForward()) {
            // For example, a 100,000 ms video starts at 20,000 ms; without forward seeking it
            // starts from the beginning.
            videoPlayer.seekTo((videoPlayer.getDuration() / 5));
        }
        videoPlayer.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the press is consumed; returning false for other actions leaves them to default
        // handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
            } else {
                videoPlayer.start();
            }

            return true;
        }
        return false;
    }

}
