/*
 * Wraps one android MediaPlayer and uses isPrepared to record whether it can start without another
 * prepare() call. The asset constructor releases the player and throws on a load failure. The
 * file-descriptor constructor instead logs and reports the error, leaving isPrepared false, and
 * keeps a completion callback. When playback ends, onCompletion stops the player, clears the flag
 * and forwards the event, so the next play() prepares again. After dispose() or release() the
 * player must not be used.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.crashreport.ErrorReporter;

import java.io.FileDescriptor;
import java.io.IOException;

public class Music implements MediaPlayer.OnCompletionListener {

    private final MediaPlayer mediaPlayer;
    private boolean            isPrepared     = false;
    private MediaPlayer.OnCompletionListener completionCallback;

    public Music(AssetFileDescriptor desc) {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(desc.getFileDescriptor(),
                                      desc.getStartOffset(),
                                      desc.getLength());
            mediaPlayer.prepare();
            isPrepared = true;
            mediaPlayer.setOnCompletionListener(this);
        } catch (Exception e) {
            mediaPlayer.release();
            throw new RuntimeException("Couldn't load music, uh oh!", e);
        }
    }

    public Music(FileDescriptor fd, MediaPlayer.OnCompletionListener callback) {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(fd);
            mediaPlayer.prepare();
            isPrepared = true;
            mediaPlayer.setOnCompletionListener(this);
            this.completionCallback = callback;
        } catch (Exception e) {
            Log.e("solveLia", "Couldn't load music, uh oh!", e);
            ErrorReporter.getInstance().reportException(e);
        }
    }

    public void dispose() {
        // The player is stopped first only when it is prepared and playing; it is then released,
        // and the flag is cleared.
        if (isPrepared && mediaPlayer.isPlaying()) {
            stop();
        }
        mediaPlayer.release();
        isPrepared = false;
    }

    public int getMediaCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public String getMediaDuration() {
        // Splits the duration into hours, minutes and seconds. For example, 3,725,000 ms gives
        // 3725 s, 1 h, 62 - 60 = 2 m and 3725 - 3600 - 120 = 5 s, so the result is "1h2m5s". Under
        // an hour the hours part is dropped, as in "2m5s".
        int secondes = (int) (mediaPlayer.getDuration() / 1000f);
        int hours = (int) (secondes / 3600f);
        int minutes = (int) (secondes / 60f) - (60 * hours);
        secondes = secondes - (3600 * hours) - (minutes * 60);
        if (hours > 0) {
            return hours + "h" + minutes + "m" + secondes + "s";
        }
        return minutes + "m" + secondes + "s";
    }

    public int getMediaTotalDuration() {
        // Returns 0 instead of querying the player while it is not prepared, such as after stop()
        // or completion.
        if (isPrepared) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    public boolean isLooping() {
        return mediaPlayer.isLooping();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        synchronized (this) {
            mediaPlayer.stop();
            isPrepared = false;
            // no callback is given when loaded from an asset
            if (completionCallback != null) {
                completionCallback.onCompletion(mediaPlayer);
            }

        }
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void play() {
        if (mediaPlayer.isPlaying()) {
            return;
        }

        try {
            synchronized (this) {
                // A stopped or completed player is no longer prepared, so it is prepared again
                // before start(). The lock keeps the flag and the prepare/start pair in step with
                // onCompletion and stop().
                if (!isPrepared) {
                    mediaPlayer.prepare();
                    isPrepared = true;
                }
                mediaPlayer.start();
            }
        } catch (IllegalStateException e) {
            Log.e("solveLia", "Couldn't load music, uh oh!", e);
            ErrorReporter.getInstance().reportException(e);
        } catch (IOException e) {
            Log.e("solveLia", "Couldn't load music, uh oh!", e);
            ErrorReporter.getInstance().reportException(e);
        }
    }

    public void release() {
        mediaPlayer.release();
        isPrepared = false;
    }

    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    public void setVolume(float volume, float volume2) {
        mediaPlayer.setVolume(volume, volume2);
    }

    public void stop() {
        mediaPlayer.stop();
        synchronized (this) {
            isPrepared = false;
        }
    }

    public void switchTracks() {
        // Rewinds to the start and leaves the player paused there.
        mediaPlayer.seekTo(0);
        mediaPlayer.pause();
    }

}
