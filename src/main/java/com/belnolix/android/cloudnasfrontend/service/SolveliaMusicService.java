/*
 * Runs a background music player over the audio files in one folder, either the folder in the
 * shared preference parametersDownloadLocation or Music under external storage. At creation it
 * scans the folder into a playlist with tags and durations, loads the track at the current index,
 * and registers three control objects with the MediaPlayerServiceBinder singleton, through which
 * the player screen drives it. The list control and the track control share the current index, the
 * loaded Music and the isTuning/isPaused flags. A Handler task polls the folder every five seconds
 * and appends files it has not seen before.
 */
package com.belnolix.android.cloudnasfrontend.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.mediaplayer.CurrentTrack;
import com.belnolix.android.cloudnasfrontend.activities.mediaplayer.MP3DataRetriever;
import com.belnolix.android.cloudnasfrontend.activities.mediaplayer.MediaPlayerListControl;
import com.belnolix.android.cloudnasfrontend.activities.mediaplayer.MediaPlayerServiceBinder;
import com.belnolix.android.cloudnasfrontend.activities.mediaplayer.MediaPlayerServiceCallBack;
import com.belnolix.android.cloudnasfrontend.activities.mediaplayer.MediaPlayerTrackControl;
import com.belnolix.android.cloudnasfrontend.activities.mediaplayer.Music;
import com.belnolix.android.cloudnasfrontend.activities.mediaplayer.OggDataRetriever;
import com.belnolix.android.cloudnasfrontend.activities.mediaplayer.TrackListItem;
import com.belnolix.android.crashreport.ErrorReporter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@SuppressWarnings("deprecation")
public class SolveliaMusicService extends Service {

	/**
	 * Matched as substrings of the lowercased name by isMusic, so "Song.MP3" qualifies.
	 */
	private static final String[] EXTENSIONS = { ".mp3", ".mid", ".wav", ".ogg" };

	public static boolean isMusic(String fileName) {
		boolean isMusic = false;
		String tempFileName = fileName.toLowerCase();
		for (String extension : EXTENSIONS) {
			if (tempFileName.contains(extension)) {
				isMusic = true;
				break;
			}
		}
		return isMusic;
	}

	/**
	 * Playlist indexed by currentTrack; built by addTracks and grown by the polling task.
	 */
	private List<TrackListItem> trackItems;
	/**
	 * Every full path seen in the folder so far; the polling task treats any listed path missing
	 * here as new, and does nothing while this is null.
	 */
	private List<String> trackLoaded;

	private CurrentTrack currentTrack;
	/**
	 * True while playback is meant to run; isPlaying reports this flag, not the player's own
	 * state.
	 */
	private boolean isTuning;
	/**
	 * Tells start to resume the loaded player instead of reloading the current track.
	 */
	private boolean isPaused;
	private boolean isShuffle;
	private boolean isRepeat;
	/**
	 * Player for the current index, replaced by loadTrack, which disposes the old one first.
	 */
	private Music track;
	private Random random;

	/**
	 * Music folder, reassigned by each getTracks call; playlist paths are stored relative to it.
	 */
	private File path;
	private Handler mHandler;

	/**
	 * Reads tags with the MP3 or Ogg retriever, chosen by file ending; other formats get no tags.
	 * A missing or empty title falls back to the file name minus its last four characters, e.g.
	 * "/song.mp3" becomes "song". Read errors are logged and reported, and the item stays partly
	 * filled.
	 */
	private void fillDetails(TrackListItem trackItem) {
		try {
			if (trackItem.getPath().toLowerCase().endsWith("mp3")) {
				MP3DataRetriever mp3DR = new MP3DataRetriever(new File((path + trackItem.getPath())));
				trackItem.setTitle(mp3DR.getTitle());
				trackItem.setAlbum(mp3DR.getAlbum());
				trackItem.setArtist(mp3DR.getArtist());
			} else if (trackItem.getPath().toLowerCase().endsWith("ogg")) {
				OggDataRetriever mp3DR = new OggDataRetriever(new File((path + trackItem.getPath())));
				trackItem.setTitle(mp3DR.getTitle());
				trackItem.setAlbum(mp3DR.getAlbum());
				trackItem.setArtist(mp3DR.getArtist());
			}
			if (trackItem.getTitle() == null || (trackItem.getTitle() != null && trackItem.getTitle().length() == 0)) {
				trackItem.setTitle(trackItem.getPath().substring(trackItem.getPath().lastIndexOf('/') + 1,
						(trackItem.getPath().length() - 4)));
			}
		} catch (FileNotFoundException fnfe) {
			Log.e("solveLia", "FileNotFoundException", fnfe);
			ErrorReporter.getInstance().reportException(fnfe);
		} catch (IOException ioe) {
			Log.e("solveLia", "IOException", ioe);
			ErrorReporter.getInstance().reportException(ioe);
		}
	}

	/**
	 * Opens a throwaway Music on the file only to read its total duration, then disposes it and
	 * closes the stream.
	 */
	private void fillLength(TrackListItem trackItem) {
		try {
			FileInputStream fis = (new FileInputStream(new File((path + trackItem.getPath()))));
			FileDescriptor fd = fis.getFD();
			Music trackAux = new Music(fd, mptc);
			trackItem.setLength(trackAux.getMediaTotalDuration());
			trackAux.dispose();
			fis.close();
		} catch (IOException ioe) {
			Log.e("solveLia", "Error Loading " + trackItem.getTitle(), ioe);
			ErrorReporter.getInstance().reportException(ioe);
		}
	}

	/**
	 * Keeps only names that pass isMusic and strips the folder's absolute path, e.g.
	 * "/sdcard/Music/a.mp3" is stored as "/a.mp3", which later joins back onto path.
	 */
	private List<TrackListItem> getTrackItems(String[] trackNames) {
		List<TrackListItem> tracks = new ArrayList<TrackListItem>();
		if (trackNames != null && trackNames.length > 0) {
			for (String temp : trackNames) {
				if (isMusic(temp)) {
					TrackListItem trackItem = new TrackListItem();
					trackItem.setPath(temp.substring(path.getAbsolutePath().length()));
					fillDetails(trackItem);
					fillLength(trackItem);
					tracks.add(trackItem);
				}
			}
		}
		return tracks;
	}

	/**
	 * Returns the full path of every entry in the folder; a missing or unreadable folder gives an
	 * empty array, because File.list returns null then.
	 */
	private String[] getTracks() {
		path = new File(getTracksLocation());
		String[] trackNames = path.list();
		if (trackNames == null) {
			trackNames = new String[0];
		}
		String[] tracksRelatifPath = new String[trackNames.length];
		int i = 0;
		for (String f : trackNames) {
			tracksRelatifPath[i++] = path.getAbsolutePath() + "/" + f;
		}
		return tracksRelatifPath;
	}

	/**
	 * A non-null result always ends in "/"; the result is null only when the preference is unset
	 * and there is no external storage directory.
	 */
	private String getTracksLocation() {
		String downloadLocation = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
				.getString("parametersDownloadLocation", null);
		if (downloadLocation == null) {
			File storageFile = Environment.getExternalStorageDirectory();
			if (storageFile != null) {
				downloadLocation = storageFile.toString() + "/Music/";
			}
		}

		if (downloadLocation != null && !downloadLocation.endsWith("/")) {
			downloadLocation += "/";
		}

		return downloadLocation;
	}

	/**
	 * Snapshots the current listing, so the polling task later reports only files added after
	 * start-up.
	 */
	private void initialFollowingTracks() {
		trackLoaded = new ArrayList<String>();
		for (String s : getTracks()) {
			trackLoaded.add(s);
		}
	}

	public SolveliaMusicService() {
	}

	/**
	 * Resets the shuffle and playback flags and rebuilds the playlist from a fresh scan; repeat
	 * keeps its value.
	 */
	public void addTracks() {
		trackItems = new ArrayList<TrackListItem>();
		currentTrack = new CurrentTrack();
		isShuffle = false;
		isTuning = false;
		isPaused = false;
		random = new Random();
		trackItems = getTrackItems(getTracks());
	}

	public List<TrackListItem> getTracksList() {
		return trackItems;
	}

	/**
	 * Opens the file at the current index and wraps its descriptor in a Music. On failure it logs,
	 * reports, shows a toast and returns null.
	 */
	public Music loadMusic() {
		Music track = null;
		try {
			FileInputStream fis = (new FileInputStream(new File(path, trackItems.get(currentTrack.get()).getPath())));
			FileDescriptor fd = fis.getFD();
			track = new Music(fd, mptc);
			fis.close();
		} catch (IOException ioe) {
			Log.e("solveLia", "Error Loading " + trackItems.get(currentTrack.get()).getTitle(), ioe);
			ErrorReporter.getInstance().reportException(ioe);
			Toast.makeText(this.getBaseContext(), "Error Loading " + trackItems.get(currentTrack.get()).getTitle(),
					Toast.LENGTH_LONG).show();
		}
		return track;
	}

	/**
	 * Removes the callback's handler and disposes the old player before loading the current index;
	 * with an empty playlist nothing new is loaded.
	 */
	public void loadTrack() {
		if (track != null) {
			MediaPlayerServiceBinder.getInstance().getMediaPlayerCallBack().removeHandler();
			track.dispose();
		}
		if (!trackItems.isEmpty()) {
			track = loadMusic();
		}
	}

	private final MediaPlayerListControl mptc = new MediaPlayerListControl() {
		@Override
		public void add(int src, int target) {
			if (currentTrack.get() == target) {
				currentTrack.setCurrentTrack(src);
			} else if (currentTrack.get() == src) {
				currentTrack.setCurrentTrack(target);
			}
		}

		@Override
		public int getCurrentTrack() {
			return currentTrack.get();
		}

		@Override
		public TrackListItem getCurrentTrackItem() {
			return (!trackItems.isEmpty() ? trackItems.get(currentTrack.get()) : null);
		}

		@Override
		public boolean isRepeat() {
			return isRepeat;
		}

		@Override
		public boolean isShuffle() {
			return isShuffle;
		}

		@Override
		public void moveTo(int position) {
			currentTrack.setCurrentTrack(position);
		}

		@Override
		public void next() {
			if (!trackItems.isEmpty()) {
				setTrack(1);
				MediaPlayerServiceBinder.getInstance().getMediaPlayerCallBack()
						.update(trackItems.get(currentTrack.get()).getTitle(), trackItems.get(currentTrack.get())
								.getAlbum(), trackItems.get(currentTrack.get()).getArtist());
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (!isRepeat) {
				next();
			}
			mpc.start();
			MediaPlayerServiceBinder.getInstance().getMediaPlayerCallBack()
					.update(trackItems.get(currentTrack.get()).getTitle(), trackItems.get(currentTrack.get()).getAlbum(), trackItems.get(currentTrack.get()).getArtist());
		}

		@Override
		public void previous() {
			if (!trackItems.isEmpty()) {
				setTrack(0);
				MediaPlayerServiceBinder.getInstance().getMediaPlayerCallBack()
						.update(trackItems.get(currentTrack.get()).getTitle(), trackItems.get(currentTrack.get())
								.getAlbum(), trackItems.get(currentTrack.get()).getArtist());
			}
		}

		@Override
		public void remove(int position) {
			if (currentTrack.get() == position) {
				isTuning = false;
				if (track != null && track.isPlaying()) {
					track.stop();
					track.dispose();
				}
				MediaPlayerServiceBinder.getInstance().getMediaPlayerCallBack().removeHandler();
				currentTrack.setCurrentTrack(0);
			} else if (position < currentTrack.get()) {
				currentTrack.setCurrentTrack(currentTrack.get() - 1);
			}
		}

		@Override
		public void setRepeat(boolean repeat) {
			isRepeat = repeat;
		}

		@Override
		public void setShuffle(boolean shuffle) {
			isShuffle = shuffle;
		}

	};

	/**
	 * Track control called by the player screen; canSeekBackward and canSeekForward report false,
	 * while seekTo still moves the player.
	 */
	private final MediaPlayerTrackControl mpc = new MediaPlayerTrackControl() {
		@Override
		public boolean canPause() {
			return true;
		}

		@Override
		public boolean canSeekBackward() {
			return false;
		}

		@Override
		public boolean canSeekForward() {
			return false;
		}

		@Override
		public int getAudioSessionId() {
			return 0;
		}

		@Override
		public int getBufferPercentage() {
			return 0;
		}

		@Override
		public int getCurrentPosition() {
			return (track != null ? track.getMediaCurrentPosition() : 0);
		}

		@Override
		public int getDuration() {
			return (track != null ? track.getMediaTotalDuration() : 0);
		}

		@Override
		public boolean isPaused() {
			return isPaused;
		}

		@Override
		public boolean isPlaying() {
			return isTuning;
		}

		@Override
		public void pause() {
			if (track != null) {
				isTuning = false;
				isPaused = true;
				track.pause();
				MediaPlayerServiceBinder.getInstance().getMediaPlayerCallBack()
						.update(trackItems.get(currentTrack.get()).getTitle(), trackItems.get(currentTrack.get())
								.getAlbum(), trackItems.get(currentTrack.get()).getArtist());
			}
		}

		@Override
		public void seekBackward() {
			seekTrackBackward();
		}

		@Override
		public void seekForward() {
			seekTrackForward();
		}

		@Override
		public void seekTo(int pos) {
			if (track != null) {
				track.seekTo(pos);
			}
		}

		@Override
		public void setPaused(boolean paused) {
			isPaused = paused;
		}

		@Override
		public void start() {
			if (track != null) {
				isTuning = true;
				if (!isPaused) {
					loadTrack();
				}
				playTrack();
				isPaused = false;
				MediaPlayerServiceBinder.getInstance().getMediaPlayerCallBack()
						.update(trackItems.get(currentTrack.get()).getTitle(), trackItems.get(currentTrack.get())
								.getAlbum(), trackItems.get(currentTrack.get()).getArtist());
			}
		}

		@Override
		public void stop() {
			if (track != null) {
				isTuning = false;
				isPaused = false;
				track.stop();
			}
		}
	};

	/**
	 * Callback the player screen uses to read the playlist and to switch folder polling on or off.
	 */
	private final MediaPlayerServiceCallBack mpsc = new MediaPlayerServiceCallBack() {

		@Override
		public List<TrackListItem> getTracksList() {
			return SolveliaMusicService.this.getTracksList();
		}

		@Override
		public void startFollowingTracks() {
			// The Handler is bound to the thread of the first call. Later calls drop any pending
			// run, so only one polling chain is scheduled. The first poll comes after 5000 ms.
			if (mHandler == null) {
				mHandler = new Handler();
			} else {
				mHandler.removeCallbacks(mUpdateTimeTask);
			}
			mHandler.postDelayed(mUpdateTimeTask, 5000);
		}

		@Override
		public void stopFollowingTracks() {
			if (mHandler != null) {
				mHandler.removeCallbacks(mUpdateTimeTask);
			}
		}
	};

	/**
	 * Polling task: each run finds paths not in trackLoaded, appends any music among them, and
	 * posts itself again after 5000 ms.
	 */
	private final Runnable mUpdateTimeTask = new Runnable() {

		// Builds items the same way getTrackItems does, appends each one, passes the whole list to
		// the callback if one is registered, and toasts each added title.
		private void addNewTracks(String[] trackNames) {
			if (trackNames != null && trackNames.length > 0) {
				for (String temp : trackNames) {
					if (isMusic(temp)) {
						TrackListItem trackItem = new TrackListItem();
						trackItem.setPath(temp.substring(path.getAbsolutePath().length()));
						fillDetails(trackItem);
						fillLength(trackItem);
						trackItems.add(trackItem);
						if (MediaPlayerServiceBinder.getInstance().getMediaPlayerCallBack() != null) {
							MediaPlayerServiceBinder.getInstance().getMediaPlayerCallBack().insert(trackItems);
						}
						Toast.makeText(
								SolveliaMusicService.this.getBaseContext(),
								SolveliaMusicService.this.getResources().getString(R.string.musicplayer_playlist_added)
										+ trackItem.getTitle(),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		// Each unseen path goes into trackLoaded at once, so a non-music file is also never
		// reported twice. The new paths are collected in traksLoaded.
		private void getNewTracks(String[] trackNames, List<String> traksLoaded) {
			for (int i = 0; i < trackNames.length; i++) {
				if (!SolveliaMusicService.this.trackLoaded.contains(trackNames[i])) {
					SolveliaMusicService.this.trackLoaded.add(trackNames[i]);
					traksLoaded.add(trackNames[i]);
				}
			}
		}

		@Override
		public void run() {
			if (trackLoaded != null) {
				String[] trackNames = getTracks();
				List<String> traksLoaded = new ArrayList<String>();
				// Every listed path is compared with the paths already seen.
				getNewTracks(trackNames, traksLoaded);
				if (!traksLoaded.isEmpty()) {
					addNewTracks(traksLoaded.toArray(new String[traksLoaded.size()]));
				}
				// Posting again keeps the chain alive until stopFollowingTracks or onDestroy
				// removes the callback.
				mHandler.postDelayed(this, 5000);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// Order matters: addTracks sets path and the playlist, initialFollowingTracks snapshots
		// the listing, and loadTrack then has items to load. isTuning stays false, so nothing
		// plays until start.
		super.onCreate();
		addTracks();
		initialFollowingTracks();
		loadTrack();
		isTuning = false;
		MediaPlayerServiceBinder.getInstance().getMediaPlayerCallBack().insert(trackItems);
		MediaPlayerServiceBinder.getInstance().registerMediaPlayerListControl(mptc);
		MediaPlayerServiceBinder.getInstance().registerMediaPlayerTrackControl(mpc);
		MediaPlayerServiceBinder.getInstance().registerMediaPlayerServiceCallBack(mpsc);
	}

	@Override
	public void onDestroy() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateTimeTask);
		}
		if (track != null) {
			track.dispose();
			track = null;
		}
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	/**
	 * Plays only while isTuning is true; the toast with title and duration is shown either way.
	 */
	public void playTrack() {
		if (track != null) {
			if (isTuning) {
				track.play();
			}
			Toast.makeText(this.getBaseContext(),
					trackItems.get(currentTrack.get()).getTitle() + " [ " + track.getMediaDuration() + " ]", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Steps back 10000 in the player's position units. A target at or below 0 is ignored, e.g. at
	 * 7000 nothing happens instead of jumping to the start.
	 */
	public void seekTrackBackward() {
		if (track != null) {
			int currentPosition = track.getMediaCurrentPosition();
			int newPosition = currentPosition - 10000;
			if (newPosition > 0) {
				track.seekTo(newPosition);
			}
		}
	}

	/**
	 * Steps forward 10000 only if the target stays before the total duration.
	 */
	public void seekTrackForward() {
		if (track != null) {
			int currentPosition = track.getMediaCurrentPosition();
			int totalPosition = track.getMediaTotalDuration();
			int newPosition = currentPosition + 10000;
			if (newPosition < totalPosition) {
				track.seekTo(newPosition);
			}
		}
	}

	/**
	 * Direction 0 steps back and 1 steps forward, wrapping at both ends, e.g. with 5 tracks,
	 * forward from 4 gives 0; any other value leaves the index alone. In shuffle mode with more
	 * than two tracks, a random index replaces the stepped one. If the draw equals the stepped
	 * index, it moves up by one and wraps, e.g. 2 drawn against 2 becomes 3.
	 */
	public void setTrack(int direction) {
		int numTracks = trackItems.size();
		if (direction == 0) {
			currentTrack.decrease();
			if (currentTrack.get() < 0) {
				currentTrack.setCurrentTrack(numTracks - 1);
			}
		} else if (direction == 1) {
			currentTrack.increase();
			if (currentTrack.get() > numTracks - 1) {
				currentTrack.setCurrentTrack(0);
			}
		}
		// With one or two tracks there is no other track to pick, so the plain step stands
		if (isShuffle && numTracks > 2) {
			numTracks = trackItems.size();
			int nextTrack = random.nextInt(numTracks);
			while (nextTrack == currentTrack.get()) {
				nextTrack++;
				if (nextTrack > numTracks - 1) {
					nextTrack = 0;
				}
			}
			currentTrack.setCurrentTrack(nextTrack);
		}
	}
}
