/*
 * Puts MP3 and Ogg files into a Music folder set as the download location, opens the player from
 * the file explorer menu, then builds the music service from the start intent the screen sent.
 * ShadowMediaPlayer gives every source a one-minute duration, and its create listener keeps the
 * newest MediaPlayer so tests can check whether it plays. Rows are read by inflating each adapter
 * position. Current track, shuffle and repeat state come from the list control reached through the
 * MediaPlayerServiceBinder singleton. Tests cover tag display, transport buttons, shuffle, repeat,
 * reordering and removing by drag, an absent folder and an untagged file.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.AppTestBase;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filexplorer.FileExplorerActivity;
import com.belnolix.android.cloudnasfrontend.activities.login.LoginActivity;
import com.belnolix.android.cloudnasfrontend.service.SolveliaMusicService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The music player plays the music files of the download location, with title, album and artist
 * read from their MP3 and Ogg tags.
 */
public class MediaPlayerActivityTest extends AppTestBase {

    private File music;
    /**
     * Replaced by the create listener each time a MediaPlayer is made, so after a track change or
     * a repeat it refers to the new player.
     */
    private MediaPlayer lastPlayer;

    /** A few silent MPEG-1 layer III frames followed by an ID3v1.1 tag. */
    public static byte[] mp3(String title, String artist, String album, int track, int genre) {
        // Three 417-byte frames, each only its four header bytes followed by zeros, then the tag;
        // from the tag start, title is at 3, artist at 33, album at 63, year at 93 and comment at
        // 97. Offset 125 stays zero so the byte at 126 is read as a track number, and 127 is the
        // genre.
        byte[] data = new byte[3 * 417 + 128];
        for (int frame = 0; frame < 3; frame++) {
            System.arraycopy(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64 }, 0, data, frame * 417, 4);
        }
        int tag = 3 * 417;
        put(data, tag, "TAG");
        put(data, tag + 3, title);
        put(data, tag + 33, artist);
        put(data, tag + 63, album);
        put(data, tag + 93, "2024");
        put(data, tag + 97, "made by the test");
        data[tag + 126] = (byte) track;
        data[tag + 127] = (byte) genre;
        return data;
    }

    private static void put(byte[] data, int at, String text) {
        // Writes one byte per character in ISO-8859-1, copied without padding; zeros already in
        // the array end shorter texts, and a longer text would run into the next field.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, data, at, bytes.length);
    }

    /** An Ogg Vorbis file of 0.1 s of silence whose comment header holds title, album and artist. */
    public static byte[] ogg() throws Exception {
        // Copies the song.ogg resource next to this class; read returns -1 at the end, which stops
        // the loop.
        try (InputStream in = MediaPlayerActivityTest.class.getResourceAsStream("song.ogg")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Before
    public void musicFolder() throws Exception {
        // The folder lives in the app's files directory, and commit writes the setting before the
        // player reads it.
        music = new File(app.getFilesDir(), "Music");
        music.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("parametersDownloadLocation", music.getPath()).commit();
        // the phone's decoder: every file plays for a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
    }

    /** Opens the player from the file explorer's menu; the system then creates the service it starts. */
    private ActivityController<MediaPlayerActivity> openPlayer() {
        FileExplorerActivity explorer = loginFromStart();
        shadowOf(explorer).clickMenuItem(R.id.mediaplayer);
        Intent intent = shadowOf(explorer).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume on the started intent; the screen also starts other
        // services, so the queue is read up to the music service's intent, which is then created
        // and given a start command with start id 1.
        ActivityController<MediaPlayerActivity> player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
        Intent service = shadowOf(app).getNextStartedService();
        while (!SolveliaMusicService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(SolveliaMusicService.class, service).create().startCommand(0, 1);
        return player;
    }

    private static List<String> rows(MediaPlayerActivity player, int id) {
        ListView list = (ListView) player.findViewById(R.id.mylist);
        List<String> texts = new ArrayList<String>();
        // A null convertView makes the adapter build each row anew, so every position is read, not
        // only the ones on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static String header(MediaPlayerActivity player) {
        return ((TextView) player.findViewById(R.id.songTitleTop)).getText().toString();
    }

    private static MediaPlayerListControl tracks() {
        // Reads track state through the binder singleton rather than from the screen's views.
        return MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl();
    }

    @Test
    public void playsTheTaggedMusicOfTheDownloadLocationAndLeavesANotification() throws Exception {
        Files.write(new File(music, "one.mp3").toPath(), mp3("MP3 Song", "MP3 Artist", "MP3 Album", 1, 17));
        Files.write(new File(music, "two.ogg").toPath(), ogg());
        Files.write(new File(music, "notes.txt").toPath(), "not music".getBytes("UTF-8"));
        ActivityController<MediaPlayerActivity> controller = openPlayer();
        MediaPlayerActivity player = controller.get();

        // The folder listing's order is not assumed: titles are compared sorted and the Ogg row is
        // found by title. With two rows, 1 - ogg is the MP3 one, and notes.txt gives no row.
        List<String> titles = rows(player, R.id.songtitle);
        assertEquals(Arrays.asList("MP3 Song", "Ogg Song"), sorted(titles));
        int ogg = titles.indexOf("Ogg Song");
        assertEquals("Ogg Album", rows(player, R.id.songalbum).get(ogg));
        assertEquals("Ogg Artist", rows(player, R.id.songartist).get(ogg));
        assertEquals("MP3 Artist", rows(player, R.id.songartist).get(1 - ogg));
        assertEquals("1:00", rows(player, R.id.timetext).get(0));

        // Play starts the first row, Next and Previous move along the list and change the header,
        // and Play on a playing track pauses it before a third press resumes.
        player.findViewById(R.id.btnPlay).performClick();
        assertTrue(lastPlayer.isPlaying());
        assertEquals(titles.get(0), header(player));
        player.findViewById(R.id.btnNext).performClick();
        assertEquals(titles.get(1), header(player));
        assertTrue(lastPlayer.isPlaying());
        player.findViewById(R.id.btnPrevious).performClick();
        assertEquals(titles.get(0), header(player));
        player.findViewById(R.id.btnPlay).performClick();
        assertTrue(!lastPlayer.isPlaying());
        player.findViewById(R.id.btnPlay).performClick();
        assertTrue(lastPlayer.isPlaying());

        // leaving the screen while it plays leaves an ongoing notification that leads back to the app
        controller.pause().stop().destroy();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(49879879);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(titles.get(0), shadowOf(notification).getContentText().toString());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private static void touch(ListView list, int action, int x, int y) {
        // Down time 0 and meta state 0; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags a row by its left edge and lets it go at the given point. */
    private static void drag(ListView list, int from, int x, int y) {
        // Starts at x 5 on the vertical middle of the row, moves once straight to the target and
        // lifts there; the rows must have been laid out first.
        View row = list.getChildAt(from);
        int startY = row.getTop() + row.getHeight() / 2;
        touch(list, MotionEvent.ACTION_DOWN, 5, startY);
        touch(list, MotionEvent.ACTION_MOVE, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
    }

    private MediaPlayerActivity playerWith(String... titles) throws Exception {
        for (String title : titles) {
            // Each title names both the file and its tag, with empty artist and album, track 0 and
            // genre 0.
            Files.write(new File(music, title + ".mp3").toPath(), mp3(title, "", "", 0, 0));
        }
        return openPlayer().get();
    }

    @Test
    public void shuffleWithTwoTracksNeverReplaysTheTrack() throws Exception {
        MediaPlayerActivity player = playerWith("A", "B");
        player.findViewById(R.id.btnShuffle).performClick();
        // With two tracks, a shuffled next that never replays the track has to alternate; ten
        // presses check it.
        for (int i = 0; i < 10; i++) {
            int playing = tracks().getCurrentTrack();
            player.findViewById(R.id.btnNext).performClick();
            assertNotEquals(playing, tracks().getCurrentTrack());
        }
    }

    @Test
    public void aMissingMusicFolderOpensAnEmptyPlayer() throws Exception {
        // The folder is not created; the player still opens, with no rows.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("parametersDownloadLocation", new File(app.getFilesDir(), "NoMusic").getPath()).commit();
        assertTrue(rows(openPlayer().get(), R.id.songtitle).isEmpty());
    }

    @Test
    public void draggingARowMovesItsTrackAndDraggingItOutRemovesItWhileTheCurrentTrackIsKept() throws Exception {
        MediaPlayerActivity player = playerWith("A", "B", "C");
        ListView list = (ListView) player.findViewById(R.id.mylist);
        // Laid out at 480x800 so the three rows exist as children to drag.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> before = rows(player, R.id.songtitle);
        String current = tracks().getCurrentTrackItem().getTitle();
        assertEquals(before.get(0), current);

        View last = list.getChildAt(2);
        // Row 0 dropped on the middle of row 2 gives rows 1, 2, 0 of the old order, and the
        // playing track moves to index 2 with it.
        drag(list, 0, 5, last.getTop() + last.getHeight() / 2);
        assertEquals(Arrays.asList(before.get(1), before.get(2), before.get(0)), rows(player, R.id.songtitle));
        assertEquals(2, tracks().getCurrentTrack());

        list.layout(0, 0, 480, 800);
        // Released at x 600, right of the 480-wide list, row 0, which is old row 1, is removed,
        // leaving old rows 2 and 0. The playing title stays, and the service's list also has two
        // tracks.
        drag(list, 0, 600, 10);
        assertEquals(Arrays.asList(before.get(2), before.get(0)), rows(player, R.id.songtitle));
        assertEquals(current, tracks().getCurrentTrackItem().getTitle());
        assertEquals(2, MediaPlayerServiceBinder.getInstance().getMediaPlayerServiceCallBack().getTracksList().size());
    }

    @Test
    public void nextAndPreviousWrapShuffleNeverTakesTheFollowingTrackAndRepeatReplaysTheTrack() throws Exception {
        MediaPlayerActivity player = playerWith("A", "B", "C");
        View next = player.findViewById(R.id.btnNext);
        // From index 0, Previous wraps to 2, and Next from 2 wraps to 0.
        player.findViewById(R.id.btnPrevious).performClick();
        assertEquals(2, tracks().getCurrentTrack());
        next.performClick();
        assertEquals(0, tracks().getCurrentTrack());

        player.findViewById(R.id.btnShuffle).performClick();
        assertTrue(tracks().isShuffle());
        // Thirty shuffled presses, none of which lands on the index right after the current one
        // modulo 3.
        for (int i = 0; i < 30; i++) {
            int following = (tracks().getCurrentTrack() + 1) % 3;
            next.performClick();
            assertNotEquals(following, tracks().getCurrentTrack());
        }
        player.findViewById(R.id.btnShuffle).performClick();

        // at the end of a track, repeat plays it again; without repeat the next one starts
        player.findViewById(R.id.btnRepeat).performClick();
        assertTrue(tracks().isRepeat());
        player.findViewById(R.id.btnPlay).performClick();
        int playing = tracks().getCurrentTrack();
        MediaPlayer ended = lastPlayer;
        shadowOf(ended).invokeCompletionListener();
        assertEquals(playing, tracks().getCurrentTrack());
        assertTrue(lastPlayer != ended && lastPlayer.isPlaying());
        player.findViewById(R.id.btnRepeat).performClick();
        shadowOf(lastPlayer).invokeCompletionListener();
        assertEquals((playing + 1) % 3, tracks().getCurrentTrack());
        assertEquals(tracks().getCurrentTrackItem().getTitle(), header(player));
    }

    @Test
    public void aTrackWithoutTagsIsNamedAfterItsFile() throws Exception {
        // 1000 zero bytes have no tag, so the title is the file name without .mp3.
        Files.write(new File(music, "untagged.mp3").toPath(), new byte[1000]);
        MediaPlayerActivity player = openPlayer().get();
        assertEquals(Arrays.asList("untagged"), rows(player, R.id.songtitle));
    }

    /**
     * Sorts a copy so the caller's list keeps its row order for index lookups.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<String>(list);
        java.util.Collections.sort(copy);
        return copy;
    }
}
