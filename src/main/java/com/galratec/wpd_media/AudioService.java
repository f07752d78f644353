/*
 * Plays audio through a LibVLC instance, either from a local file turned into a URI or from a
 * network URL built from MainActivity's WPD fields, over a playlist of plain and shuffled paths
 * with matching status and metadata lists. Binding does all the setup: it reads the playlist from
 * the intent, posts an ongoing notification, starts playback and registers a receiver for the
 * "AudioService" action, while the bound activity drives playback through playControl. Each
 * startAudio starts an AudioThread that polls once a second, saves the position in pauseTime and,
 * when LibVLC stops playing, picks the next track from the repeat and shuffle flags and tells the
 * activity by broadcast. Phone calls and audio focus changes pause and resume playback through the
 * same thread pause flag. releaseMediaPlayer has to run before any later startAudio so that the
 * old poll thread is stopped first.
 */
package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.galratec.arithmetic.DataStatus;
import com.galratec.arithmetic.MetaData;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.Util;

@SuppressLint("NewApi")
public class AudioService extends Service implements
		AudioManager.OnAudioFocusChangeListener {

	public static final String TAG = "AudioService";
	/**
	 * Returned from every onBind so the client can reach this instance and register its activity.
	 */
	private final IBinder audioBinder = new AudioBinder();

	/**
	 * Set only when a ringing or off-hook call paused playback, and the idle state resumes
	 * playback only while it is set.
	 */
	public boolean isCall;
	/**
	 * Set only by a transient focus loss that paused playback, and a later focus gain resumes only
	 * while it is set.
	 */
	boolean isFocusLost;
	/**
	 * Becomes true when the end of the list is reached with no repeat mode, and onBind clears it.
	 */
	public boolean isStop;
	/**
	 * Read by AudioThread when a track ends, and by playControl to choose which path list
	 * nowPlayIndex indexes.
	 */
	public boolean isShuffle;
	public boolean isRepeatOne;
	public boolean isRepeatAll;

	/**
	 * Chooses between a network URL and a local file URI in startAudio.
	 */
	private boolean isWPD;
	/**
	 * Static, so it is shared across instances; it holds the last positive position seen by the
	 * poll and is restored on receiver command 0 and on focus gain.
	 */
	private static long pauseTime;

	/**
	 * A fixed id, so each notify replaces the one notification and cancel removes it.
	 */
	int notificationID = 510;
	Notification notification;
	/**
	 * Null until the client calls AudioBinder.setActivity; the poll thread writes flags on it only
	 * when it is set.
	 */
	AudioPlayerActivity audioActivity;
	AudioManager audioManager;
	SharedPreferences musicPref;
	TelephonyManager teleManager;
	ServiceReceiver serviceReceiver;
	AudioThread audioThread;
	NotificationManager mNotificationManager;

	ArrayList<DataStatus> listFileStatus;
	ArrayList<DataStatus> listShuffleStatus;
	ArrayList<String> listFilePath;
	ArrayList<String> listShufflePath;
	ArrayList<MetaData> listMusicMeta;

	LibVLC mLibVLC;
	String audioPath;
	String oneFilePath;
	String oneFilePathFull;
	/**
	 * Index into listShufflePath when isShuffle is set and into listFilePath otherwise; indexOf
	 * gives -1 when the path is absent.
	 */
	int nowPlayIndex;
	int infoExtra;
	int infoWhat;
	Thread checkThread;

	UsefulClass useful;

	public AudioService() {
		// The helper supplies display file names, UTF-8 paths and the connectivity and storage
		// checks.
		useful = new UsefulClass();
	}

	public class AudioBinder extends Binder {
		AudioService getService() {
			return AudioService.this;
		}

		void setActivity(AudioPlayerActivity activity) {
			audioActivity = activity;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Only logs; the setup happens in onBind because it needs the intent extras.
		LOG.i(TAG, "onCreate");
	}

	@Override
	public IBinder onBind(Intent intent) {
		LOG.i(TAG, "onBind");
		isCall = false;
		isStop = false;
		serviceReceiver = new ServiceReceiver();
		teleManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		musicPref = PreferenceManager.getDefaultSharedPreferences(getApplication());
		listFileStatus = new ArrayList<DataStatus>();
		listShuffleStatus = new ArrayList<DataStatus>();
		listFilePath = new ArrayList<String>();
		listShufflePath = new ArrayList<String>();
		listMusicMeta = new ArrayList<MetaData>();
		try {
			// A failure is only printed, and mLibVLC keeps its earlier value.
			mLibVLC = Util.getLibVlcInstance();
		} catch (LibVlcException e1) {
			e1.printStackTrace();
		}
		if (teleManager != null)
			teleManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// The lists created above are replaced by the intent extras, so any list extra that is
		// missing leaves that field null.
		isWPD = intent.getBooleanExtra("isWPD", false);
		audioPath = intent.getStringExtra("audioPath");
		oneFilePath = intent.getStringExtra("oneFilePath");
		oneFilePathFull = audioPath + oneFilePath;
		listFileStatus = (ArrayList<DataStatus>) intent.getSerializableExtra("listFileStatus");
		listShuffleStatus = (ArrayList<DataStatus>) intent.getSerializableExtra("listShuffleStatus");
		listMusicMeta = (ArrayList<MetaData>) intent.getSerializableExtra("listMusicMeta");
		listFilePath = intent.getStringArrayListExtra("listFilePath");
		listShufflePath = intent.getStringArrayListExtra("listShufflePath");
		// Looked up in listFilePath whatever the shuffle mode is, because isShuffle is still false
		// on a fresh bind.
		nowPlayIndex = listFilePath.indexOf(oneFilePath);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setTicker(getResources().getString(R.string.playing));
		builder.setSmallIcon(R.drawable.ic_notification_play);
		builder.setContentTitle(getResources().getString(R.string.playing));
		builder.setContentText(useful.getOnlyFileName(oneFilePath));
		builder.setWhen(System.currentTimeMillis());
		builder.setOngoing(true);

		Intent notifyIntent = new Intent(this, AudioPlayerActivity.class);
		notifyIntent.putExtra("isWPD", isWPD);
		notifyIntent.putExtra("audioPath", audioPath);
		notifyIntent.putExtra("oneFilePath", oneFilePath);
		notifyIntent.putExtra("listFileStatus", listFileStatus);
		notifyIntent.putExtra("listShuffleStatus", listShuffleStatus);
		notifyIntent.putExtra("listFilePath", listFilePath);
		notifyIntent.putExtra("listShufflePath", listShufflePath);
		notifyIntent.putExtra("listMusicMeta", listMusicMeta);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap reopens the activity with the latest playlist.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationID, builder.build());
		// startAudio calls showNotification, which reposts this notification under the same id.
		startAudio();
		IntentFilter intentFilter = new IntentFilter();
		// ServiceReceiver reacts to broadcasts with this action that carry an int "command" extra.
		intentFilter.addAction("AudioService");
		registerReceiver(serviceReceiver, intentFilter);

		return audioBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LOG.i(TAG, "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LOG.i(TAG, "onDestroy");
		// The receiver is created only in onBind, so a service that was never bound has nothing to
		// unregister.
		if (serviceReceiver != null)
			unregisterReceiver(serviceReceiver);
		if (teleManager != null)
			teleManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		releaseMediaPlayer();
		if (mNotificationManager != null)
			mNotificationManager.cancel(notificationID);
	}

	/**
	 * Get isPlaying
	 * 
	 * @return boolean isPlaying
	 */
	public boolean isPlaying() {
		// Gives false instead of failing when no LibVLC instance exists.
		return mLibVLC == null ? false : mLibVLC.isPlaying();
	}

	/**
	 * Get isSeekable
	 * 
	 * @return boolean isSeekable
	 */
	public boolean isSeekable() {
		return mLibVLC == null ? false : mLibVLC.isSeekable();
	}

	/**
	 * Get total play time
	 * 
	 * @return long totalTime
	 */
	public long getTotalTime() {
		return mLibVLC.getLength();
	}

	/**
	 * Get current play time
	 * 
	 * @return long currentTime
	 */
	public long getCurrentTime() {
		return mLibVLC.getTime();
	}

	/**
	 * Get now play audio
	 * 
	 * @return String oneFilePath
	 */
	public String getNowPlay() {
		// Returns the path relative to audioPath, not oneFilePathFull.
		return oneFilePath;
	}

	/**
	 * Audio controller
	 * 
	 * @param control
	 * @param dataControl
	 */
	public void playControl(int control, Bundle dataControl) {
		// Codes: 0 play, 1 pause, 2 and 3 jump to "index", 4 stop, 5 seek to "seekTime", 6 load a
		// playlist and play, 10 load a playlist and restart only on a new path. For example,
		// control 2 with index 3 and isShuffle false plays listFilePath.get(3).
		switch (control) {
		case 0:
			// Play
			if (audioThread != null)
				audioThread.pauseThread(false);
			mLibVLC.play();
			break;

		case 1:
			// Pause
			if (audioThread != null)
				audioThread.pauseThread(true);
			mLibVLC.pause();
			break;

		case 2:
			// A missing "index" gives 0, and an index out of range throws from get before anything
			// is released.
			nowPlayIndex = dataControl.getInt("index", 0);
			if (isShuffle) {
				oneFilePath = listShufflePath.get(nowPlayIndex);
			} else {
				oneFilePath = listFilePath.get(nowPlayIndex);
			}
			// Release comes first so the old poll thread and player stop before startAudio creates
			// new ones.
			releaseMediaPlayer();
			startAudio();
			break;

		case 3:
			nowPlayIndex = dataControl.getInt("index", 0);
			if (isShuffle) {
				oneFilePath = listShufflePath.get(nowPlayIndex);
			} else {
				oneFilePath = listFilePath.get(nowPlayIndex);
			}
			releaseMediaPlayer();
			startAudio();
			break;

		case 4:
			// Stop
			releaseMediaPlayer();
			break;

		case 5:
			// Seek to
			int msec = dataControl.getInt("seekTime", 0);
			// LibVLC takes the position in milliseconds.
			mLibVLC.setTime(msec);
			break;

		case 6:
			oneFilePath = dataControl.getString("oneFilePath");
			listFilePath = dataControl.getStringArrayList("listFilePath");
			listShufflePath = dataControl.getStringArrayList("listShufflePath");
			listFileStatus = (ArrayList<DataStatus>) dataControl.getSerializable("listFileStatus");
			listShuffleStatus = (ArrayList<DataStatus>) dataControl.getSerializable("listShuffleStatus");
			listMusicMeta = (ArrayList<MetaData>) dataControl.getSerializable("listMusicMeta");
			// The index is looked up in the list that matches the shuffle mode, and a path that is
			// missing gives -1.
			releaseMediaPlayer();
			if (isShuffle) {
				nowPlayIndex = listShufflePath.indexOf(oneFilePath);
			} else {
				nowPlayIndex = listFilePath.indexOf(oneFilePath);
			}
			startAudio();
			break;
		case 10:
			isWPD = dataControl.getBoolean("isWPD", false);
			// The playlist and isWPD are always replaced, but the track restarts only when the
			// requested path differs. Re-entering with the same song keeps playback going. The
			// path must be non-null because equals is called on it.
			String TEMPnowPlay = dataControl.getString("oneFilePath");
			listFilePath = dataControl.getStringArrayList("listFilePath");
			listFileStatus = (ArrayList<DataStatus>) dataControl.getSerializable("listFileStatus");
			listShufflePath = dataControl.getStringArrayList("listShufflePath");
			listShuffleStatus = (ArrayList<DataStatus>) dataControl.getSerializable("listShuffleStatus");
			listMusicMeta = (ArrayList<MetaData>) dataControl.getSerializable("listMusicMeta");
			if (!TEMPnowPlay.equals(oneFilePath)) {
				releaseMediaPlayer();
				oneFilePath = TEMPnowPlay;
				if (isShuffle) {
					nowPlayIndex = listShufflePath.indexOf(oneFilePath);
				} else {
					nowPlayIndex = listFilePath.indexOf(oneFilePath);
				}
				startAudio();
			}
			break;
		}
	}

	/**
	 * Start play
	 */
	@SuppressLint("NewApi")
	private void startAudio() {
		try {
			// Any exception in these steps is logged by the catch below, and then no poll thread
			// starts for this track.
			showNotification();
			oneFilePathFull = audioPath + oneFilePath;
			if (audioManager != null)
				audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
			// Every occurrence of the storage prefix, plus the USB segment when productVersion is
			// 1, is removed from the full path. The rest goes through getUTF8Path and is appended
			// to wpdUrl. With wpdSto "sda" and wpdUSB "usb1", "/sda/usb1/Music/a.mp3" becomes
			// "/Music/a.mp3".
			if (isWPD) {
				String wpdPlayPath = "";
				if (MainActivity.productVersion == 1) {
					String TEMPwpd = "/" + MainActivity.wpdSto + "/" + MainActivity.wpdUSB;
					wpdPlayPath = useful.getUTF8Path(oneFilePathFull.replace(TEMPwpd, ""));
				} else {
					String TEMPwpd = "/" + MainActivity.wpdSto;
					wpdPlayPath = useful.getUTF8Path(oneFilePathFull.replace(TEMPwpd, ""));
				}
				mLibVLC.playMRL(MainActivity.wpdUrl + wpdPlayPath);
			} else {
				// Turns the filesystem path into a URI that playMRL accepts.
				String path = LibVLC.PathToURI(oneFilePathFull);
				mLibVLC.playMRL(path);
			}
			// A fresh thread for each start, because a stopped AudioThread has left its loop and
			// cannot be restarted.
			audioThread = new AudioThread();
			audioThread.start();
		} catch (Exception e) {
			LOG.e(TAG, "start streaming:" + e.toString());
		}
	}

	/**
	 * Needs mNotificationManager from onBind; the tap intent carries the current playlist and
	 * current track.
	 */
	private void showNotification() {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_notification_play);
		builder.setContentTitle(getResources().getString(R.string.playing));
		builder.setContentText(useful.getOnlyFileName(oneFilePath));
		builder.setWhen(System.currentTimeMillis());
		builder.setOngoing(true);

		Intent notifyIntent = new Intent(this, AudioPlayerActivity.class);
		notifyIntent.putExtra("isWPD", isWPD);
		notifyIntent.putExtra("audioPath", audioPath);
		notifyIntent.putExtra("oneFilePath", oneFilePath);
		notifyIntent.putExtra("listFileStatus", listFileStatus);
		notifyIntent.putExtra("listShuffleStatus", listShuffleStatus);
		notifyIntent.putExtra("listFilePath", listFilePath);
		notifyIntent.putExtra("listShufflePath", listShufflePath);
		notifyIntent.putExtra("listMusicMeta", listMusicMeta);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		mNotificationManager.notify(notificationID, builder.build());
	}

	/**
	 * Release play
	 */
	private void releaseMediaPlayer() {
		// The notification and pauseTime are left alone, and the null checks let this run before
		// onBind has set things up.
		infoExtra = 0;
		infoWhat = 0;
		if (audioThread != null) {
			audioThread.stopThread();
			// The interrupt wakes the thread from its one-second sleep so it sees isRunning false
			// at once.
			audioThread.interrupt();
		}
		if (mLibVLC != null)
			mLibVLC.stop();
		if (audioManager != null)
			audioManager.abandonAudioFocus(this);
	}

	/**
	 * Polls once a second. stopThread plus interrupt ends it; an interrupt during sleep is only
	 * logged, and a stopped thread then checks nothing more, so it cannot advance the track.
	 */
	public class AudioThread extends Thread {

		/**
		 * Volatile because other threads write these flags and the poll loop reads them.
		 */
		volatile boolean isRunning = true;
		volatile boolean isPause = false;

		public void stopThread() {
			isRunning = false;
		}

		public void pauseThread(boolean isPause) {
			this.isPause = isPause;
		}

		@Override
		public void run() {
			while (isRunning) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Checked after the sleep so a stop or pause set during it takes effect before
				// LibVLC is examined.
				if (!isPause && isRunning) {
					try {
						if (mLibVLC != null) {
							if (mLibVLC.isPlaying()) {

								if (isRunning) {
									// Only positive times are stored. If track A was last polled
									// at 42000 and track B still reports 0, pauseTime stays at
									// 42000.
									if (mLibVLC.getTime() > 0) {
										pauseTime = mLibVLC.getTime();
									}
								}
							} else {
								// Playback ended: pick the next track according to the repeat and shuffle modes
								if (!isPause) {
									if (audioActivity != null) {
										// Cleared before the track changes so the activity sees
										// the change as automatic.
										audioActivity.isInitialChange = false;
									}
									// The bound comes from listFilePath in both modes. With 5
									// entries, indices 0 to 3 advance and index 4 takes the
									// end-of-list branch.
									if (nowPlayIndex < listFilePath.size() - 1) {
										// This thread ends its own loop and hands off to the
										// thread that startAudio creates.
										isRunning = false;
										releaseMediaPlayer();
										// Repeat one takes priority over shuffle and replays
										// oneFilePath unchanged.
										if (isRepeatOne) {
											startAudio();
											LOG.d(TAG, "Repeat one mode!");
										} else if (isShuffle) {
											nowPlayIndex = nowPlayIndex + 1;
											oneFilePath = listShufflePath.get(nowPlayIndex);
											oneFilePathFull = audioPath + listShufflePath.get(nowPlayIndex);
											// The activity is told the new full path before
											// playback starts.
											Intent playnext = new Intent();
											playnext.setAction("AudioPlayerActivity");
											playnext.putExtra("nowplay", oneFilePathFull);
											playnext.putExtra("isNext", true);
											sendBroadcast(playnext);
											startAudio();
											LOG.d(TAG, "Shuffle mode!");
										} else {
											nowPlayIndex = nowPlayIndex + 1;
											oneFilePathFull = audioPath + listFilePath.get(nowPlayIndex);
											oneFilePath = listFilePath.get(nowPlayIndex);
											releaseMediaPlayer();
											Intent playnext = new Intent();
											playnext.setAction("AudioPlayerActivity");
											playnext.putExtra("nowplay", oneFilePathFull);
											playnext.putExtra("isNext", true);
											sendBroadcast(playnext);
											startAudio();
											LOG.d(TAG, "Play next!");
										}
									} else {
										// At the last index, repeat one replays, repeat all wraps
										// to index 0 of the list that matches the shuffle mode,
										// and otherwise playback stops.
										isRunning = false;
										releaseMediaPlayer();
										if (isRepeatOne) {
											startAudio();
											LOG.d(TAG, "Repeat one mode!");
										} else if (isRepeatAll) {
											if (isShuffle) {
												nowPlayIndex = 0;
												oneFilePathFull = audioPath + listShufflePath.get(nowPlayIndex);
												oneFilePath = listShufflePath.get(nowPlayIndex);
												Intent playnext = new Intent();
												playnext.setAction("AudioPlayerActivity");
												playnext.putExtra("nowplay", oneFilePathFull);
												playnext.putExtra("isNext", true);
												sendBroadcast(playnext);
												startAudio();
												LOG.d(TAG, "Restart. Shuffle mode!");
											} else {
												nowPlayIndex = 0;
												oneFilePathFull = audioPath + listFilePath.get(nowPlayIndex);
												oneFilePath = listFilePath.get(nowPlayIndex);
												Intent playnext = new Intent();
												playnext.setAction("AudioPlayerActivity");
												playnext.putExtra("nowplay", oneFilePathFull);
												playnext.putExtra("isNext", true);
												sendBroadcast(playnext);
												startAudio();
												LOG.d(TAG, "Restart. Play next!");
											}
										} else {
											LOG.d(TAG, "stop!!!!!");
											// With no startAudio here, no new poll thread starts
											// and polling ends until playback is started again.
											if (audioActivity != null)
												audioActivity.isLastSong = true;
											isStop = true;
											releaseMediaPlayer();
										}
									}
								}
							}
						}
					} catch (Exception e) {
						// The loop goes on after a logged error only while isRunning is still
						// true.
						LOG.e(TAG, "play audio thread error:" + e.toString());
					}
				}
			}
		}
	}

	public class ServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent getintent) {

			// Broadcasts without "command" give -1 and are ignored.
			int command = getintent.getIntExtra("command", -1);
			if (command != -1) {
				switch (command) {
				case 0:
					// Restarts the current track on a freshly fetched LibVLC instance, then seeks
					// to the last polled position.
					releaseMediaPlayer();
					try {
						mLibVLC = Util.getLibVlcInstance();
					} catch (LibVlcException e) {
						e.printStackTrace();
					}
					startAudio();
					if (pauseTime > 0)
						mLibVLC.setTime(pauseTime);
					break;

				case 1:
					// Stops polling and abandons focus but leaves LibVLC running.
					infoExtra = 0;
					infoWhat = 0;
					if (audioThread != null) {
						audioThread.stopThread();
						audioThread.interrupt();
					}
					if (audioManager != null)
						audioManager.abandonAudioFocus(AudioService.this);
					break;

				case 7:
					// A full shutdown: release, remove the notification, stop the service.
					releaseMediaPlayer();
					mNotificationManager.cancel(notificationID);
					stopSelf();
					break;
				}
			}
		}
	}

	/**
	 * Registered in onBind and removed in onDestroy.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String inComingNumber) {
			// Ringing and off-hook pause only when something is playing, and set isCall. Idle
			// resumes only when a call paused playback and LibVLC is not playing, and clears isCall.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				if (mLibVLC != null) {
					if (mLibVLC.isPlaying()) {
						isCall = true;
						if (audioThread != null)
							audioThread.pauseThread(true);
						mLibVLC.pause();
					}
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (mLibVLC != null) {
					if (isCall && !mLibVLC.isPlaying()) {
						isCall = false;
						if (audioThread != null)
							audioThread.pauseThread(false);
						mLibVLC.play();
					}
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				if (mLibVLC != null) {
					if (mLibVLC.isPlaying()) {
						isCall = true;
						if (audioThread != null)
							audioThread.pauseThread(true);
						mLibVLC.pause();
					}
				}
			}
			super.onCallStateChanged(state, inComingNumber);
		}
	};

	Runnable r = new Runnable() {

		public void run() {
			// A WPD playlist needs wpdUrl to be reachable and a local one needs storage. On
			// failure it shows a dialog, broadcasts isTerminate to the activity and stops the
			// service.
			if (isWPD) {
				if (!useful.isHttpConnect(MainActivity.wpdUrl)) {
					Intent showDialog = new Intent();
					showDialog.setClass(getApplicationContext(), DialogActivity.class);
					// Needed because the activity is started from the application context, not
					// from an activity.
					showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					showDialog.putExtra("title", getResources().getString(R.string.connect_failed));
					showDialog.putExtra("messange", getResources().getString(R.string.check_device));
					getApplicationContext().startActivity(showDialog);
					Intent stopMusic = new Intent();
					stopMusic.setAction("AudioPlayerActivity");
					stopMusic.putExtra("isTerminate", true);
					sendBroadcast(stopMusic);
					releaseMediaPlayer();
					mNotificationManager.cancel(notificationID);
					stopSelf();
				}
			} else if (!useful.hasStorage(true)) {
				Intent showDialog = new Intent();
				showDialog.setClass(getApplicationContext(), DialogActivity.class);
				showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showDialog.putExtra("title", getResources().getString(R.string.access_failed));
				showDialog.putExtra("messange", getResources().getString(R.string.check_card));
				getApplicationContext().startActivity(showDialog);
				Intent stopMusic = new Intent();
				stopMusic.setAction("AudioPlayerActivity");
				stopMusic.putExtra("isTerminate", true);
				sendBroadcast(stopMusic);
				releaseMediaPlayer();
				mNotificationManager.cancel(notificationID);
				stopSelf();
			}
		};
	};

	private void checkConnection() {
		// A new check starts only when none is running, so repeated calls do not stack threads.
		if (checkThread == null || !checkThread.isAlive()) {
			checkThread = new Thread(r);
			checkThread.start();
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			// Without a LibVLC instance there is nothing to resume, so the service shuts down.
			// Otherwise a duck is undone, and playback resumes only when a focus loss paused it.
			if (mLibVLC == null) {
				releaseMediaPlayer();
				mNotificationManager.cancel(notificationID);
				stopSelf();
			} else {
				// Undoes the volume of 36 that a duck sets.
				mLibVLC.setVolume(100);
				if (isFocusLost && !mLibVLC.isPlaying()) {
					isFocusLost = false;
					if (audioThread != null)
						audioThread.pauseThread(false);
					mLibVLC.play();
					// Seeks back to the last polled position after resuming.
					if (pauseTime > 0)
						mLibVLC.setTime(pauseTime);
				}
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if (mLibVLC.isPlaying()) {
				// The volume drops only while something is playing, and focus gain restores 100.
				mLibVLC.setVolume(36);
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			if (mLibVLC.isPlaying()) {
				// Marks the pause as focus-caused so the next gain resumes playback.
				isFocusLost = true;
				if (audioThread != null)
					audioThread.pauseThread(true);
				mLibVLC.pause();
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			// isFocusLost is not set here, so a later gain does not resume playback on its own.
			if (mLibVLC.isPlaying()) {
				if (audioThread != null)
					audioThread.pauseThread(true);
				mLibVLC.pause();
			}
			break;
		}
	}
}
