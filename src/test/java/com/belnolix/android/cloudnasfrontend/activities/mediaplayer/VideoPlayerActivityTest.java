/*
 * Stores a short video object on the test server, logs in, and points the video.url system
 * property at its address under the default URI before building VideoPlayerActivity with an empty
 * intent. The VideoView's private mUri and mHeaders are read by reflection. The X-Auth-Token found
 * there is sent on a fresh HttpURLConnection to show the server answers 200 with the stored bytes.
 * The view's prepared, touch and completion paths are then driven by hand.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.belnolix.android.cloudnasfrontend.AppTestBase;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The video player, started by the host, plays the address the video.url setting gives with the
 * storage token header; a tap pauses it and the end of the video closes it.
 */
public class VideoPlayerActivityTest extends AppTestBase {

    @After
    public void clearSetting() {
        System.clearProperty("video.url");
    }

    @Test
    public void playsTheSetAddressWithTheStorageTokenThatTheServerAccepts() throws Exception {
        byte[] video = new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' };
        server.putObject(EMAIL, "default", "clip.mp4", "video/mp4", video);
        loginFromStart();
        String address = injector.getInstance(DaoConnection.class).getDefaultUri() + "/clip.mp4";
        System.setProperty("video.url", address);

        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class)).setup().get();
        VideoView view = (VideoView) player.findViewById(R.id.videoPlayer);
        assertEquals(Uri.parse(address), ReflectionHelpers.getField(view, "mUri"));
        Map<String, String> headers = ReflectionHelpers.getField(view, "mHeaders");
        // Only the token header is set, so a 200 shows that this header alone is accepted.
        HttpURLConnection get = (HttpURLConnection) new URL(address).openConnection();
        get.setRequestProperty("X-Auth-Token", headers.get("X-Auth-Token"));
        assertEquals(200, get.getResponseCode());
        try (InputStream in = get.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Reads one byte at a time until -1, the end of the body.
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            assertArrayEquals(video, body.toByteArray());
        }

        // once the phone has prepared the video it plays; a tap pauses it, its end closes the screen
        shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(view.isPlaying());
        player.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(view.isPlaying());
        shadowOf(view).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertTrue(player.isFinishing());
    }
}
