/*
 * Shows the playlist and player controls and drives playback through the MediaPlayerServiceBinder
 * singleton, asking it on each action for the track control, the list control or the service
 * callback. onCreate builds the views and the Handler. onStart then registers mediaPlayerCallBack
 * and starts the music service, so insert, update and removeHandler can reach this screen. A
 * Handler re-posts mUpdateTimeTask every 300 ms to refresh the time labels and seek bar;
 * removeHandler, seek-bar touches and onDestroy cancel it. onDestroy posts an ongoing notification
 * while music keeps playing, and onStart cancels it by the same id.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.databinding.DataBindingUtil;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.SeekBar;

import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.account.SavedAccountManager;
import com.belnolix.android.cloudnasfrontend.activities.login.LoginActivity;
import com.belnolix.android.cloudnasfrontend.databinding.ActivityMediaPlayerLayoutBinding;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.service.SolveliaMusicService;
import com.belnolix.android.dragndrop.DragNDropListView;

import java.util.List;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

/**
 * Media player
 */
public class MediaPlayerActivity extends RoboSherlockActivity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Notification id
	 */
	private static final int NOTIFICATION = 49879879;

	/**
	 * Account manager
	 */
	@Inject
	protected SavedAccountManager accountManager;

	/**
	 * View binding
	 */
	ActivityMediaPlayerLayoutBinding binding;

	/**
	 * Media player service binder
	 */
	protected ServiceConnection connection;

	/**
	 * Is starting
	 */
	private boolean isStarting;

	/**
	 * Update progress bar task trigger
	 */
	private Handler mHandler;

	/**
	 * Music service
	 */
	protected SolveliaMusicService service;

	/**
	 * Shared preferences
	 */
	@Inject
	protected SharedPreferences sharedPreferences;

	/**
	 * WebDav connection
	 */
	@Inject
	protected DaoConnection webDavConnection;

	/**
	 * Media player callback
	 */
	private final MediaPlayerCallBack mediaPlayerCallBack = new MediaPlayerCallBack() {
		// Replaces the adapter's rows with the given list, after asking the service callback, if
		// one is registered, to start following tracks.
		@Override
		public void insert(List<TrackListItem> mp3Songs) {
			if (MediaPlayerServiceBinder.getInstance().getMediaPlayerServiceCallBack() != null) {
				MediaPlayerServiceBinder.getInstance().getMediaPlayerServiceCallBack().startFollowingTracks();
			}
			trackAdapter.clear();
			trackAdapter.setTracks(mp3Songs);
			trackAdapter.notifyDataSetChanged();

			// The null check short-circuits, so isPlaying runs only when a track control exists;
			// only then are the timer, pause icon and header synced to the current track.
			if (MediaPlayerServiceBinder.getInstance().getMediaPlayerTrackControl() != null && MediaPlayerServiceBinder.getInstance().getMediaPlayerTrackControl().isPlaying()) {
				updateProgressBar();
				binding.btnPlay.setImageResource(R.drawable.player_icon_pause);
				binding.songTitleTop.setText(MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().getCurrentTrackItem().getTitle());
				binding.songAlbumTop.setText(MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().getCurrentTrackItem().getAlbum());
				binding.songArtistTop.setText(MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().getCurrentTrackItem().getArtist());
			}
		}

		// mHandler stays null until initializeControls runs in onCreate, hence the check before
		// cancelling the update task.
		@Override
		public void removeHandler() {
			if (mHandler != null) {
				mHandler.removeCallbacks(mUpdateTimeTask);
			}
		}

		// Restarts the progress timer and shows the new track's details; notifyDataSetChanged lets
		// the adapter redraw rows, for example to mark the new current track.
		@Override
		public void update(String title, String album, String artist) {
			updateProgressBar();
			binding.songTitleTop.setText(title);
			binding.songAlbumTop.setText(album);
			binding.songArtistTop.setText(artist);
			trackAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Notification manager
	 */
	private NotificationManager notificationManager;

	/**
	 * Playlist ListView adapter
	 */
	private TrackListAdapter trackAdapter;

	/**
	 * Update progress bar task
	 */
	private final Runnable mUpdateTimeTask = new Runnable() {
		// Reads duration and position in milliseconds from the track control, then reschedules
		// itself, so it loops until removeCallbacks is called. For a 245000 ms track at 61000 ms,
		// the seek bar gets max 245000 and progress 61000, so seek-bar units are milliseconds.
		@Override
		public void run() {
			long totalDuration = MediaPlayerServiceBinder.getInstance().getMediaPlayerTrackControl().getDuration();
			long currentDuration = MediaPlayerServiceBinder.getInstance().getMediaPlayerTrackControl().getCurrentPosition();

			binding.songTotalDurationLabel.setText(MusicUtils.milliSecondsToTimer(totalDuration));
			binding.songCurrentDurationLabel.setText(MusicUtils.milliSecondsToTimer(currentDuration));

			int progress = (int) currentDuration;
			binding.songProgressBar.setProgress(progress);

			binding.songProgressBar.setMax((int) totalDuration);

			mHandler.postDelayed(this, 300);
		}
	};

	/**
	 * Set up Player controls
	 */
	private void initializeControls() {
		// Mediaplayer
		binding.btnPlay.setImageResource(R.drawable.player_icon_play);
		// Placeholder range of 0 of 100 until mUpdateTimeTask sets the max to the track's
		// duration.
		binding.songProgressBar.setProgress(0);
		binding.songProgressBar.setMax(100);

		// Update current progress
		mHandler = new Handler();
	}

	/**
	 * Initialize Media player service
	 */
	private void initializeService() {
		// The callback goes on the binder before startService, so it is already registered once
		// the service has been started.
		MediaPlayerServiceBinder.getInstance().registerCallBack(mediaPlayerCallBack);
		final Intent serviceIntent = new Intent(this, SolveliaMusicService.class);
		startService(serviceIntent);
	}

	/**
	 * Set up Playlist
	 */
	private void initializeTracks() {
		// Mediaplayer
		// All tracks
		DragNDropListView lv = (DragNDropListView) findViewById(R.id.mylist);

		// Listeners
		binding.songProgressBar.setOnSeekBarChangeListener(this);

		trackAdapter = new TrackListAdapter(this, 0);
		lv.setAdapter(trackAdapter);

		// Play new track listener
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Moves the list to the tapped row, then stops and restarts so that row plays from
				// its beginning.
				MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().moveTo(position);
				MediaPlayerServiceBinder.getInstance().getMediaPlayerTrackControl().stop();
				MediaPlayerServiceBinder.getInstance().getMediaPlayerTrackControl().start();

				binding.btnPlay.setImageResource(R.drawable.player_icon_pause);
				// Header text comes from the service callback's track list at the same index, so
				// that list and the adapter must keep the same order.
				binding.songTitleTop.setText(MediaPlayerServiceBinder.getInstance().getMediaPlayerServiceCallBack().getTracksList().get(position).getTitle());
				binding.songAlbumTop.setText(MediaPlayerServiceBinder.getInstance().getMediaPlayerServiceCallBack().getTracksList().get(position).getAlbum());
				binding.songArtistTop.setText(MediaPlayerServiceBinder.getInstance().getMediaPlayerServiceCallBack().getTracksList().get(position).getArtist());

				trackAdapter.notifyDataSetChanged();
			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(MediaPlayerActivity.this).setTitle(R.string.musicplayer_playlist_remove).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// When the row being removed is the current track, the header falls back
						// to the app name before the adapter drops the row.
						if (MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl() != null && MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().getCurrentTrack() == position) {
							binding.btnPlay.setImageResource(R.drawable.player_icon_pause);
							binding.songTitleTop.setText(R.string.app_name);
							binding.songAlbumTop.setText("");
							binding.songArtistTop.setText("");
						}
						trackAdapter.onRemove(position);
						dialog.dismiss();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				}).create().show();
				return true;
			}
		});

		// The adapter handles drag, drop and remove gestures, so reordering and deleting rows go
		// through it.
		lv.setDragListener(trackAdapter);
		lv.setDropListener(trackAdapter);
		lv.setRemoveListener(trackAdapter);
	}

	/**
	 * Display a notification about the current state of streaming
	 */
	private void showNotification() {
		// The current track's title serves as both ticker and body text.
		String pText = MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().getCurrentTrackItem().getTitle();

		// Tapping the notification opens LoginActivity; SINGLE_TOP reuses it if it is on top, and
		// FLAG_UPDATE_CURRENT refreshes any pending intent with request code 0.
		Intent landingIntent = new Intent(getApplicationContext(), LoginActivity.class);
		landingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent landingPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, landingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		// Set the info for the views that show in the notification panel.
		builder.setSmallIcon(R.drawable.player_icon_play) // the status icon
				.setTicker(pText) // the status text
				.setContentIntent(landingPendingIntent) // the PendingIntent to launch when the user clicks the expanded notification
				.setContentText(pText) // the text of the notification
				.setContentTitle(getResources().getString(R.string.app_name)); // the label of the entry

		Notification notification = builder.build();

		// Make this notification ongoing so it can’t be dismissed by the user
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// Reusing the NOTIFICATION id replaces an earlier notification rather than adding one, and
		// lets onStart cancel it.
		notificationManager.notify(NOTIFICATION, notification);
	}

	/**
	 * Method to stop the mediaplayer
	 */
	private void stopSong() {
		// Stops playback and resets labels, progress and max to zero with a play icon; the update
		// task is not cancelled here.
		MediaPlayerServiceBinder.getInstance().getMediaPlayerTrackControl().stop();
		binding.songTotalDurationLabel.setText(MusicUtils.milliSecondsToTimer(0));
		binding.songCurrentDurationLabel.setText(MusicUtils.milliSecondsToTimer(0));
		binding.songProgressBar.setProgress(0);
		binding.songProgressBar.setMax(0);
		binding.btnPlay.setImageResource(R.drawable.player_icon_play);
	}

	public void click(View v) {
		switch (v.getId()) {

		// Click on play check if music is playing or not
		case R.id.btnPlay:
			// Toggles on the current state: a playing track is paused, otherwise playback starts
			// and the timer restarts. The break inside the synchronized block ends this case.
			synchronized (this) {
				if (MediaPlayerServiceBinder.getInstance().getMediaPlayerTrackControl().isPlaying()) {
					MediaPlayerServiceBinder.getInstance().getMediaPlayerTrackControl().pause();
					binding.btnPlay.setImageResource(R.drawable.player_icon_play);
				} else {
					MediaPlayerServiceBinder.getInstance().getMediaPlayerTrackControl().start();
					binding.btnPlay.setImageResource(R.drawable.player_icon_pause);
					updateProgressBar();
				}
				break;
			}

		// Next track
		case R.id.btnNext:
			// Advances in both branches, but only keeps playing if music was already playing;
			// otherwise stopSong leaves the new track stopped with a reset display.
			if (MediaPlayerServiceBinder.getInstance().getMediaPlayerTrackControl().isPlaying()) {
				MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().next();
				MediaPlayerServiceBinder.getInstance().getMediaPlayerTrackControl().start();
			} else {
				MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().next();
				stopSong();
			}
			break;

		// Previous track
		case R.id.btnPrevious:
			// Same pattern as next: step back, then play on only if music was already playing.
			if (MediaPlayerServiceBinder.getInstance().getMediaPlayerTrackControl().isPlaying()) {
				MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().previous();
				MediaPlayerServiceBinder.getInstance().getMediaPlayerTrackControl().start();
			} else {
				MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().previous();
				stopSong();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title feature is requested before setContentView, since Android requires window
		// features to be requested before content is added.
		super.onCreate(savedInstanceState);
		// Requesting to turn the title OFF
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Set volume buttons to use music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Bind view
		binding = DataBindingUtil.setContentView(this, R.layout.activity_media_player_layout);

		// initializeControls creates mHandler here, before onStart registers the callback that can
		// call updateProgressBar.
		initializeControls();
		initializeTracks();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateTimeTask);
		}
		if (connection != null) {
			unbindService(connection);
		}

		// Playback outliving the activity is signalled by an ongoing notification; otherwise none
		// is shown.
		if (MediaPlayerServiceBinder.getInstance().getMediaPlayerTrackControl().isPlaying() == true) {
			// Launch notification
			showNotification();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without a stored email and password the player closes at once.
		if (webDavConnection.getEmail() == null || webDavConnection.getPassword() == null) {
			finish();
		}

		Log.i("solveLia", "MediaChooserActivity onResume " + isStarting);
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers the callback and starts the service each time the screen becomes visible, and
		// clears any notification left by onDestroy.
		initializeService();
		notificationManager.cancel(NOTIFICATION);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the timer while the user drags, so it cannot overwrite the thumb position.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops track following and finishes, so leaving the screen always ends the activity;
		// onDestroy then decides about the notification.
		if (MediaPlayerServiceBinder.getInstance().getMediaPlayerServiceCallBack() != null) {
			MediaPlayerServiceBinder.getInstance().getMediaPlayerServiceCallBack().stopFollowingTracks();
		}
		finish();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mHandler.removeCallbacks(mUpdateTimeTask);
		// The seek bar's progress is in milliseconds, as mUpdateTimeTask sets it, so it goes
		// straight to seekTo; the timer then resumes.
		MediaPlayerServiceBinder.getInstance().getMediaPlayerTrackControl().seekTo(seekBar.getProgress());
		updateProgressBar();
	}

	/**
	 * Repeat track
	 * 
	 * @param v
	 *            current view
	 */
	public void repeat(View v) {
		// RepeatTrack
		if (MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().isRepeat()) {
			// Flips the repeat flag on the list control and swaps the icon so it shows the new
			// state.
			MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().setRepeat(false);
			binding.btnRepeat.setImageResource(R.drawable.player_icon_repeat);
		} else {
			MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().setRepeat(true);
			binding.btnRepeat.setImageResource(R.drawable.player_icon_repeat_selected);
		}
	}

	/**
	 * Shuffle playlist
	 * 
	 * @param v
	 *            current view
	 */
	public void shuffle(View v) {
		// Shuffle
		if (MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().isShuffle()) {
			// Flips shuffle the same way repeat is flipped, with a matching icon.
			MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().setShuffle(false);
			binding.btnShuffle.setImageResource(R.drawable.player_icon_shuffle);
		} else {
			MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().setShuffle(true);
			binding.btnShuffle.setImageResource(R.drawable.player_icon_shuffle_selected);
		}
	}

	/**
	 * Update played track timer
	 */
	public void updateProgressBar() {
		// Schedules the first run 300 ms from now; after that mUpdateTimeTask reschedules itself.
		mHandler.postDelayed(mUpdateTimeTask, 300);
	}
}
