/*
 * Plays one video full screen through a LibVLC instance drawn on a SurfaceView. The file is either
 * local or reached through MainActivity's FTP connection when isWPD is set. Around it sit touch
 * gestures, an overlay of controls and SRT subtitles. onCreate reads the intent's file list,
 * builds a shuffled copy, wires views and listeners, and registers battery, call-state and LibVLC
 * event handlers. onResume gets the LibVLC instance, loads the file and starts the subtitle
 * polling thread; onPause saves a resume point and stops that thread. The subtitle thread and the
 * native size callback post to mHandler rather than touching views.
 */
package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galratec.arithmetic.DataStatus;
import com.galratec.subtitles.ParseSrt;

import it.sephiroth.android.wheel.view.Wheel;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Spinner;
import org.panel.Panel;
import org.videolan.libvlc.EventManager;
import org.videolan.libvlc.IPlayerControl;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.OnPlayerControlListener;
import org.videolan.libvlc.PlayerControlClassic;
import org.videolan.libvlc.Util;
import org.videolan.libvlc.WeakHandler;

/**
 * Implements IVideoPlayer so LibVLC, once a surface is attached, can report video dimensions back
 * through the six-argument setSurfaceSize.
 */
public class VideoPlayerActivity extends Activity implements IVideoPlayer {
	static final String TAG = "VideoPlayerActivity";

	/** For video playback state **/
	private static final int SHOW_PROGRESS = 2;
	/**
	 * SHOW_PROGRESS and SUBTITLES are mHandler message codes; they must stay distinct from
	 * FADE_OUT (1), SURFACE_SIZE (3) and FADE_OUT_INFO (4) because VideoPlayerHandler switches on
	 * msg.what.
	 */
	private static final int SUBTITLES = 5;
	
	/** For video screen size adjust **/
	private int mCurrentSize = 0;
	/**
	 * Size modes cycled by mSizeListener from 0 up to SURFACE_ORIGINAL (6) and back to 0;
	 * changeSurfaceSize switches on mCurrentSize to pick one.
	 */
	private static final int SURFACE_BEST_FIT = 0;
	private static final int SURFACE_FIT_HORIZONTAL = 1;
	private static final int SURFACE_FIT_VERTICAL = 2;
	private static final int SURFACE_FILL = 3;
	private static final int SURFACE_16_9 = 4;
	private static final int SURFACE_4_3 = 5;
	private static final int SURFACE_ORIGINAL = 6;
	/**
	 * A handler message code, not a size mode: it shares the value 3 with SURFACE_FILL, but the
	 * two are only ever compared in different switches (msg.what versus mCurrentSize).
	 */
	private static final int SURFACE_SIZE = 3;
	/**
	 * Video dimensions as last reported by LibVLC; changeSurfaceSize reads them to compute the
	 * aspect ratio and the surface buffer size.
	 */
	private int mVideoHeight;
	private int mVideoWidth;
	private int mVideoVisibleHeight;
	private int mVideoVisibleWidth;
	/**
	 * Sample aspect ratio numerator and denominator; a ratio of exactly 1.0 means square pixels
	 * and takes the simpler branch in changeSurfaceSize.
	 */
	private int mSarNum;
	private int mSarDen;

	/** For video control overlay UI **/
	private static final int FADE_OUT = 1;
	/**
	 * Hides only the info text, so its timer is kept apart from FADE_OUT, which hides the whole
	 * overlay.
	 */
	private static final int FADE_OUT_INFO = 4;
	/**
	 * OVERLAY_TIMEOUT is the delay in ms before FADE_OUT auto-hides the overlay; OVERLAY_INFINITE
	 * (one hour) keeps it up while the user drags the seek bar or the control wheel.
	 */
	private static final int OVERLAY_TIMEOUT = 4000;
	private static final int OVERLAY_INFINITE = 3600000;
	/**
	 * mShowing mirrors whether the overlay rows are visible, and showOverlay only changes
	 * visibility when it is false; mDragging stops the progress loop while the seek bar is held.
	 */
	private boolean mShowing;
	private boolean mDragging;
	/**
	 * While locked, showOverlay reveals only the lock row and every touch just shows the overlay,
	 * so no gestures run.
	 */
	private boolean mIsLocked = false;
	/**
	 * Toggled by tapping either time label; setOverlayProgress then shows the time left instead of
	 * the total length.
	 */
	private boolean mDisplayRemainingTime = false;
	/**
	 * The first brightness gesture seeds the window brightness from the system setting, so later
	 * steps start from the real value.
	 */
	private boolean mIsFirstBrightnessGesture = true;
	/**
	 * Last system UI visibility seen by the listener; starting at -1 makes the first callback
	 * always count as a change.
	 */
	private int mUiVisibility = -1;
	/**
	 * Requested orientation read from preferences. The value 100 means follow the current
	 * rotation. The value 4 (ActivityInfo.SCREEN_ORIENTATION_SENSOR) lets lock and unlock pin or
	 * free the rotation.
	 */
	private int mScreenOrientation;

	/** For subtitles **/
	TextView txtSubtitleSize, txtSubtitleOffset;
	TextView playerInfo, playerBattery, playerSysTime, playerTitle;
	TextView countTime, totalTime;
	SeekBar seekBarPlay, seekBarSubtitleSize;
	/**
	 * Draws the subtitle text; mHandler fills it from SUBTITLES messages, and
	 * mSeekSubtitleListener sets its size.
	 */
	MagicTextView txtSubtitle;
	Spinner spinnerFile, spinnerCharset;
	Wheel wheelSubtitleOffset;
	Panel panelSubtitles;
	ImageButton playerLock, playerSize;
	LinearLayout controlLayoutTop, controlLayoutLock;
	RelativeLayout controlLayoutBottom;
	/**
	 * Parsed cues, replaced on the UI thread by parseSubtitle and read every 250 ms by
	 * SubtitlesThread; null until a file is parsed, which the thread checks.
	 */
	private ArrayList<ParseSrt.Srt> subtitles;
	/**
	 * Entry 0 is always "Disable", so list indexes equal spinnerFile positions and position 0
	 * means no subtitles.
	 */
	private ArrayList<String> listSubtitlesFile;
	/**
	 * At most one polling thread is meant to run; onResume and spinnerFileListener start a new one
	 * only when this one is null or not alive.
	 */
	SubtitlesThread subThread;

	/**
	 * Registered for call-state events in onCreate and unregistered with LISTEN_NONE in onDestroy.
	 */
	TelephonyManager teleManager;

	Thread checkThread;
	AlertDialog alertDialog;
	SurfaceHolder surfaceHolder;
	SurfaceView surface;
	AudioManager audioManager;
	Handler handler;
	Thread thread;
	AlertDialog.Builder alert;
	/**
	 * Assigned in onResume from Util.getLibVlcInstance; null before that, which
	 * updateOverlayPausePlay, setOverlayProgress and onPause check.
	 */
	LibVLC mLibVLC;
	/** Overlay control fragment **/
	private IPlayerControl mControls;
	/** Use for isWPD differentiate local or WPD. **/
	boolean isWPD;
	/** The one file full path. Used for get only path to parse subtitles. **/
	String oneFilePath;
	/** The arrayList about sdcard file sort by time. **/
	ArrayList<DataStatus> listFileStatus;
	/** The arrayList about sdcard file sort by shuffle. **/
	ArrayList<DataStatus> listShuffleStatus;
	/** The arrayList about sdcard file path sort by time. **/
	ArrayList<String> listFilePath;
	/** The arrayList about sdcard file path sort by shuffle. **/
	ArrayList<String> listShufflePath;
	/** The now index about sdcard media file in the listFilePath. **/
	int nowPlayIndex;
	/** The screen width and height. **/
	int videoWidth, videoHeight, setWidth, setHeight;
	/** The audio max volume. **/
	int mAudioMax;
	int infoWhat, infoExtra;
	/** Use for lock, shuffle, repeat, etc. **/
	boolean isLock, isShuffle, isRepeat;
	/** Use for switch start audio service. **/
	boolean isAudioPlaying = false;
	/** Use for other activity finish(); this activity. **/
	boolean isFinish = false;
	/** Use for finish video player check audio service status. **/
	boolean isConfigureChange;
	boolean isFirstPlay;
	boolean isResume;
	boolean isTouch = false;

	/**
	 * When zero or more, onPause stops the player instead of pausing it; it starts at -1.
	 */
	private int savedIndexPosition = -1;
	/**
	 * Set when the media ends, so a later video-output-lost event is not taken as a switch to
	 * audio.
	 */
	private boolean mEndReached;
	/**
	 * Set when the video track is lost; onPause then skips saving the position, pausing and
	 * restarting the audio service.
	 */
	private boolean mSwitchingView;
	public static int pauseTime = 0;
	/**
	 * Resume position in ms written by onPause and applied in onResume after load; zero or below
	 * means start from the beginning.
	 */
	private long mSavedTime = 0;

	UsefulClass useful = new UsefulClass();
	/**
	 * mTouchX and mTouchY are set only on ACTION_DOWN, so each move is measured from the start of
	 * the gesture. mVol is the music volume at that moment, so volume gestures are relative to it.
	 */
	private float mTouchY, mTouchX, mVol;

	/**
	 * True once a vertical gesture has changed volume or brightness; it keeps ACTION_UP from
	 * toggling the overlay and is what onTouchEvent returns.
	 */
	private boolean mIsAudioOrBrightnessChanged;
	/**
	 * Length in px of the shorter screen side, computed once on the first touch; volume and
	 * brightness deltas are scaled against it.
	 */
	private int mSurfaceYDisplayRange;
	/** Select language use for parse subtitles. **/
	private String[] charsets = new String[] { "Big5", "UTF-8", "Big5-HKSCS",
			"EUC-JP", "EUC-KR", "GB18030", "GBK", "HZ-GB-2312", "ISO-8859-1", };
	/** Use for adjust the subtitles synchronize. **/
	private float floatSubtitleOffset = 0;

	/**
	 * Checked by the delayed task in onCreate before selecting the first embedded subtitle track.
	 */
	private String[] mSubtitleTracksLibVLC;
	private String[] mAudioTracksLibVLC;
	private ArrayAdapter<String> mSubtitleTracksAdapter;
	private ArrayAdapter<String> mAudioTracksAdapter;

	boolean isVideoSizeKnown = false;
	boolean isVideoReadyToBePlayed = false;

	/**
	 * Setup order matters: window flags and theme before setContentView, views before listeners,
	 * and the intent's lists before load can index them. Subtitle discovery is delayed by 1.5 s so
	 * LibVLC can start first.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		// Set theme.
		setTheme(R.style.Holo_Theme_NoActionBar_Fullscreen);
		// Window features must be requested before setContentView, which follows below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_videoplayer);
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// On API 14+, whenever system bars appear or hide, the surface is resized to the new space
		// and the overlay is shown if bars came back.
		if (Build.VERSION.SDK_INT >= 14) {
			getWindow().getDecorView().findViewById(android.R.id.content)
					.setOnSystemUiVisibilityChangeListener(
							new View.OnSystemUiVisibilityChangeListener() {
								@SuppressLint("NewApi")
								@Override
								public void onSystemUiVisibilityChange(
										int visibility) {
									// Comparing with the stored value skips callbacks that report
									// no change.
									if (visibility != mUiVisibility) {
										setSurfaceSize(mVideoWidth,
												mVideoHeight, mSarNum, mSarDen);
										if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && !mShowing)
											showOverlay();
										mUiVisibility = visibility;

									}
								}
							});
		}

		// Pause the audio service if it is running.
		if (useful.isMyServiceRunning(this, MainActivity.audioServiceName)) {
			// Records that this activity paused the audio service, so onPause knows to send the
			// restart broadcast.
			isAudioPlaying = true;
			Intent pauseNow = new Intent();
			pauseNow.setAction("AudioService");
			// Command 1 asks the audio service to pause; onPause sends command 0 to restart it.
			pauseNow.putExtra("command", 1);
			this.sendBroadcast(pauseNow);
		}
		// Must run before setListeners and the spinner setup below, which use the fields it fills.
		findViews();

		// MediaPlayer
		isWPD = getIntent().getBooleanExtra("isWPD", false);
		oneFilePath = getIntent().getStringExtra("oneFilePath");
		// The intent must carry listFileStatus; the loop below builds the parallel list of paths
		// used to locate the current file.
		listFileStatus = (ArrayList<DataStatus>) getIntent()
				.getSerializableExtra("listFileStatus");
		listFilePath = new ArrayList<String>();
		for (int i = 0; i < listFileStatus.size(); i++) {
			listFilePath.add(listFileStatus.get(i).getPath());
		}

		isResume = false;
		isRepeat = false;
		isShuffle = false;
		isLock = false;
		isConfigureChange = false;
		mSwitchingView = false;
		mEndReached = false;
		// Precondition: oneFilePath must be one of the listed paths, since load reads
		// listFileStatus at this index; indexOf returns -1 when it is absent.
		nowPlayIndex = listFilePath.indexOf(oneFilePath);
		handler = new Handler();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mAudioMax = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		listShufflePath = new ArrayList<String>();
		listShuffleStatus = new ArrayList<DataStatus>();
		listShuffleStatus.addAll(listFileStatus);
		// Shuffling a subList covering the whole list shuffles the copy in place, so
		// listFileStatus keeps its original order.
		Collections.shuffle(listShuffleStatus.subList(0,
				listShuffleStatus.size()));
		for (int j = 0; j < listShuffleStatus.size(); j++) {
			listShufflePath.add(listShuffleStatus.get(j).getPath());
		}

		// The surface callback attaches LibVLC output on surfaceChanged and detaches it on
		// surfaceDestroyed.
		surfaceHolder = surface.getHolder();
		surfaceHolder.setFormat(PixelFormat.RGBX_8888);
		surfaceHolder.addCallback(mSurfaceCallback);
		setListeners();

		// getSystemService may return null on devices without telephony, hence the guard.
		teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (teleManager != null) {
			teleManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		}
		// init the battery receiver .
		registerReceiver(mBatteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		// register for libvlc events
		final EventManager em = EventManager.getInstance();
		// LibVLC player events are delivered to eventHandler until onDestroy removes it.
		em.addHandler(eventHandler);

		// Parsed from a string preference with default "4"; any value other than 100 is passed
		// straight through as the requested orientation.
		mScreenOrientation = Integer.valueOf(pref.getString(
				"screen_orientation_value", "4"));
		setRequestedOrientation(mScreenOrientation != 100 ? mScreenOrientation
				: getScreenOrientation());

		// Spinner positions map one to one onto the charsets array, which parseSubtitle callers
		// index by getSelectedItemPosition.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, charsets);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCharset.setAdapter(adapter);
		spinnerCharset.setSelection(0);
		spinnerCharset.setOnItemSelectedListener(spinnerCharsetListener);

		/** Find subtitles file. **/
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// After the delay, the first embedded subtitle track is selected if LibVLC
				// reported any; then external .srt files beside the video are listed.
				if (mSubtitleTracksLibVLC != null && mSubtitleTracksLibVLC.length > 0)
					mLibVLC.setSpuTrack(0);
				getSubtitles();
			}
		}, 1500);
	}

	/**
	 * Find subtitles file and list at the spinner.
	 */
	private void getSubtitles() {
		// Index into listSubtitlesFile of the file whose name contains the video's base name; it
		// stays 0 (Disable) when none matches.
		int matchSubtitle = 0;
		listSubtitlesFile = new ArrayList<String>();
		// Index 0 is reserved so spinner position 0 means subtitles off in spinnerFileListener.
		listSubtitlesFile.add("Disable");
		if (!isWPD) {
			// Accepts any name containing ".srt" in any letter case, not only names ending with
			// it.
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.getName().toLowerCase().contains(".srt");
				}
			};
			// Lists the directory that holds the video.
			File sdfile = new File(useful.getOnlyPath(oneFilePath));
			File[] sdfiles = sdfile.listFiles(filter);
			for (File inFile : sdfiles) {
				listSubtitlesFile.add(inFile.getName());
				// A file matches when its name contains the video's name without extension; when
				// several match, the last one listed wins.
				if (inFile.getName().contains(
						useful.getOnlyFileName(oneFilePath.replace(
								useful.getExt(oneFilePath), "")))) {
					matchSubtitle = listSubtitlesFile.size() - 1;
				}
			}
		} else {
			// Remote listing needs a live FTP connection; without one only "Disable" remains and
			// the panel is hidden below.
			if (MainActivity.ftpCM != null && MainActivity.ftpCM.isAvailable()
					&& MainActivity.ftpCM.isConnect()) {
				FTPFileFilter filter = new FTPFileFilter() {
					@Override
					public boolean accept(FTPFile file) {
						return file.getName().toLowerCase().contains(".srt");
					}
				};
				FTPFile[] files = null;
				try {
					files = MainActivity.ftpCM.getFTP().listFiles(
							useful.getOnlyPath(oneFilePath), filter);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A failed listing returns early, leaving the panel's visibility unchanged.
				if (files == null) {
					return;
				}
				int count = files.length;
				for (int i = 0; i < count; i++) {
					FTPFile remoteFile = files[i];
					listSubtitlesFile.add(remoteFile.getName());
					if (remoteFile
							.getName()
							.contains(
									useful.getOnlyFileName(oneFilePath.replace(
											useful.getExt(oneFilePath), "")))) {
						matchSubtitle = listSubtitlesFile.size() - 1;
					}
				}
			}
		}
		// More than one entry means at least one subtitle file was found besides "Disable".
		if (listSubtitlesFile.size() > 1) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item,
			        listSubtitlesFile.toArray(new String[listSubtitlesFile.size()]));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerFile.setAdapter(adapter);
			// Preselects the auto-matched file before the listener is attached.
			spinnerFile.setSelection(matchSubtitle);
			spinnerFile.setOnItemSelectedListener(spinnerFileListener);
			
			//Parse subtitle if match.
			if (matchSubtitle > 0)
				parseSubtitle(useful.getOnlyPath(oneFilePath) + "/"
					+ listSubtitlesFile.get(matchSubtitle), charsets[spinnerCharset.getSelectedItemPosition()]);
			
			// Shown only when there is at least one file to choose.
			panelSubtitles.setVisibility(View.VISIBLE);
		}
		else {
			// Also keeps showOverlay from revealing the panel, since it checks the list size.
			panelSubtitles.setVisibility(View.GONE);
		}
	}

	/**
	 * Parse the subtitle file.
	 * 
	 * @param srtFilePath
	 *            The subtitles file path.
	 * @param charset
	 *            The subtitle language, select use before.
	 */
	private void parseSubtitle(String srtFilePath, String charset) {
		// Makes the text visible again in case "Disable" had set it to GONE.
		txtSubtitle.setVisibility(View.VISIBLE);
		// Remote files are read through MainActivity's FTP connection; the stream is closed before
		// completePendingCommand, which finishes the transfer so the connection can take further
		// commands.
		if (isWPD) {
			// WPD SDcard
			try {
				InputStream is = MainActivity.ftpCM
						.retrieveFileStream(srtFilePath);
				if (is != null) {
					ParseSrt parseSrt = new ParseSrt();
					// Replaces the cue list wholesale; if reading throws, the previous cues stay
					// in place.
					subtitles = parseSrt.parseSrt(is, charset);
					if (is != null)
						is.close();
					MainActivity.ftpCM.getFTP().completePendingCommand();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Local SDcard
			FileInputStream is = null;
			// A missing file leaves is null, so nothing is parsed and the old cues remain.
			try {
				is = new FileInputStream(srtFilePath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (is != null) {
				ParseSrt parseSrt = new ParseSrt();
				subtitles = parseSrt.parseSrt(is, charset);
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
	}

	/**
	 * @return Get the screen oriented.
	 */
	private int getScreenOrientation() {
		// Maps the display rotation to a fixed orientation, e.g. ROTATION_90 gives LANDSCAPE.
		// Reverse orientations are used only from Froyo on; older releases fall back to the plain
		// ones.
		final int rot = getScreenRotation();
		int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		switch (rot) {
		case Surface.ROTATION_0:
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		case Surface.ROTATION_90:
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		case Surface.ROTATION_180:
			orientation = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		case Surface.ROTATION_270:
			orientation = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		default:
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		}
		return orientation;
	}

	/**
	 * @return Get the screen rotation.
	 */
	private int getScreenRotation() {
		// Uses reflection to call getRotation from Froyo on, keeping 0 if the call fails, and the
		// older getOrientation below that.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int orientation;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			orientation = 0;
			try {
				final Method m = display.getClass().getDeclaredMethod(
						"getRotation");
				orientation = (Integer) m.invoke(display);
			} catch (Exception e) {
			}
		} else
			orientation = display.getOrientation();
		return orientation;
	}

	/**
	 * Find the views and set up the overlay controls.
	 */
	private void findViews() {
		panelSubtitles = (Panel) findViewById(R.id.panelSubtitle);
		spinnerFile = (Spinner) findViewById(R.id.spinnerFile);
		spinnerCharset = (Spinner) findViewById(R.id.spinnerCharset);
		seekBarSubtitleSize = (SeekBar) findViewById(R.id.seekBarSubtitleSize);
		txtSubtitleSize = (TextView) findViewById(R.id.txtSubtitleSize);
		wheelSubtitleOffset = (Wheel) findViewById(R.id.wheelSubtitleOffset);
		txtSubtitleOffset = (TextView) findViewById(R.id.txtSubtitleOffset);

		// The slider holds 0 to 44 and the text size is 16 plus progress, so sizes run 16 to 60
		// and start at 24.
		seekBarSubtitleSize.setMax(44);
		seekBarSubtitleSize.setProgress(8);

		controlLayoutTop = (LinearLayout) findViewById(R.id.controlLayoutTop);
		controlLayoutBottom = (RelativeLayout) findViewById(R.id.controlLayoutBottom);
		controlLayoutLock = (LinearLayout) findViewById(R.id.controlLayoutLock);
		surface = (SurfaceView) findViewById(R.id.surfaceView);
		txtSubtitle = (MagicTextView) findViewById(R.id.txtSubtitles);
		playerInfo = (TextView) findViewById(R.id.playerInfo);
		totalTime = (TextView) findViewById(R.id.txtTotalTime);
		countTime = (TextView) findViewById(R.id.txtCountTime);
		seekBarPlay = (SeekBar) findViewById(R.id.seekBarPlay);
		playerTitle = (TextView) findViewById(R.id.playerTitle);
		playerBattery = (TextView) findViewById(R.id.playerBattery);
		playerSysTime = (TextView) findViewById(R.id.playerSystime);
		playerLock = (ImageButton) findViewById(R.id.playerLock);
		playerSize = (ImageButton) findViewById(R.id.playerSize);

		/** Set overlay control fragment. **/
		mControls = new PlayerControlClassic(this);
		// Play/pause, seek and wheel actions of the control view come back through
		// mPlayerControlListener.
		mControls.setOnPlayerControlListener(mPlayerControlListener);

		/** Set overlay layout. **/
		FrameLayout mControlContainer = (FrameLayout) findViewById(R.id.playerControl);
		// The control object is itself a View, which is what this cast relies on.
		mControlContainer.addView((View) mControls);
	}

	/**
	 * Must run after findViews, since every listener here is attached to a view it fills.
	 */
	private void setListeners() {
		countTime.setOnClickListener(mRemainingTimeListener);
		totalTime.setOnClickListener(mRemainingTimeListener);
		playerLock.setOnClickListener(mLockListener);
		playerSize.setOnClickListener(mSizeListener);

		seekBarPlay.setOnSeekBarChangeListener(mSeekListener);

		panelSubtitles.setOnPanelListener(panelListener);
		seekBarSubtitleSize
				.setOnSeekBarChangeListener(mSeekSubtitleListener);
		wheelSubtitleOffset.setOnScrollListener(offsetScrollListener);
	}

	/**
	 * lock the screen (fix the orientation).
	 */
	private void lockScreen() {
		// Only when the preference asks for sensor rotation is the current orientation pinned;
		// fixed preferences are left alone.
		if (mScreenOrientation == 4)
			setRequestedOrientation(getScreenOrientation());
		showInfo("Screen lock", 1000);
		playerLock.setBackgroundResource(R.drawable.ic_lock_glow);
		// Hides without animation; because mIsLocked is already true, later showOverlay calls
		// reveal only the lock row.
		hideOverlay(true);
	}

	/**
	 * cancel lock the mainWindow (cancel fix orientation).
	 */
	private void unlockScreen() {
		// Restores sensor rotation only in the same preference case that lockScreen pinned.
		if (mScreenOrientation == 4)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		showInfo("Screen unlock", 1000);
		playerLock.setBackgroundResource(R.drawable.ic_lock);
		// showOverlay only sets visibility when mShowing is false, so clearing it forces the top
		// and bottom rows to reappear.
		mShowing = false;
		showOverlay();
	}

	/**
	 * Display the video played status.
	 * 
	 * @param text
	 *            The video playing status (such as start playing buffering,
	 *            seek, battery etc.).
	 * @param duration
	 *            Display the info duration time.
	 */
	private void showInfo(String text, int duration) {
		// Cancels any pending fade so the new text gets its full duration.
		playerInfo.setVisibility(View.VISIBLE);
		playerInfo.setText(text);
		mHandler.removeMessages(FADE_OUT_INFO);
		mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
	}

	private void showInfo(int textid, int duration) {
		playerInfo.setVisibility(View.VISIBLE);
		playerInfo.setText(textid);
		mHandler.removeMessages(FADE_OUT_INFO);
		mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
	}

	/**
	 * No fade is scheduled, so the text stays until hideInfo runs, as after a seek-bar drag.
	 */
	private void showInfo(String text) {
		playerInfo.setVisibility(View.VISIBLE);
		playerInfo.setText(text);
		mHandler.removeMessages(FADE_OUT_INFO);
	}

	/**
	 * Hide the info.
	 */
	private void hideInfo(int delay) {
		// Does not cancel an earlier FADE_OUT_INFO, so an earlier-scheduled fade can still fire
		// first.
		mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, delay);
	}

	private void hideInfo() {
		hideInfo(0);
	}

	/**
	 * Plays the fade animation only if the text is visible; the view ends up INVISIBLE either way.
	 */
	private void fadeOutInfo() {
		if (playerInfo.getVisibility() == View.VISIBLE)
			playerInfo.startAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out));
		playerInfo.setVisibility(View.INVISIBLE);
	}

	/**
	 * Every UI update from timers, the subtitle thread and size callbacks goes through this
	 * handler; it reaches the activity only through getOwner, so messages after the activity is
	 * gone are dropped.
	 */
	private final Handler mHandler = new VideoPlayerHandler(this);

	private static class VideoPlayerHandler extends
			WeakHandler<VideoPlayerActivity> {
		public VideoPlayerHandler(VideoPlayerActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			VideoPlayerActivity activity = getOwner();
			if (activity == null) // WeakReference could be GC'ed early
				return;
			switch (msg.what) {
			case FADE_OUT:
				activity.hideOverlay(false);
				break;
			case SHOW_PROGRESS:
				// Re-arms at the next whole second of playback: pos 12345 gives a delay of 1000 -
				// 345 = 655 ms. The loop stops when canShowProgress is false, and showOverlay
				// restarts it.
				int pos = activity.setOverlayProgress();
				if (activity.canShowProgress()) {
					msg = obtainMessage(SHOW_PROGRESS);
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
			case SUBTITLES:
				// Runs on the UI thread, which is why SubtitlesThread sends text here instead of
				// setting it itself.
				activity.txtSubtitle.setText(msg.getData().getString(
						"subtitles"));
				break;
			case SURFACE_SIZE:
				// The resize is deferred to here so it reads the decor view size on the UI thread.
				activity.changeSurfaceSize();
				break;
			case FADE_OUT_INFO:
				activity.fadeOutInfo();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Check the video playing time, send handler message for display the video
	 * subtitles.
	 */
	public class SubtitlesThread extends Thread {
		/**
		 * Volatile so a stopThread call from the UI thread is seen by the polling loop.
		 */
		volatile boolean running;

		public void stopThread() {
			running = false;
		}

		@Override
		public void run() {
			running = true;
			while (running) {
				try {
					// Polls every 250 ms; an interrupt during sleep throws, is logged below, and
					// the loop then rechecks running.
					sleep(250);
					if (mLibVLC != null && subtitles != null) {
						boolean isSubtitles = false;
						/** Current playing time. **/
						long time = mLibVLC.getTime();
						// Nothing is shown or cleared before playback reports a positive time.
						if (time > 0) {
							for (int i = 0; i < subtitles.size(); i++) {
								/**
								 * Subtitle start and end time. Plus subtitles
								 * offset for adjust
								 **/
								float begin = subtitles.get(i).getBeginTime()
										- floatSubtitleOffset * 1000;
								// The offset, in seconds, moves cues earlier: a cue starting at
								// 10000 ms with offset 1.5 begins at 8500 ms. Both bounds are
								// exclusive, and the first matching cue in list order wins.
								float end = subtitles.get(i).getEndTime()
										- floatSubtitleOffset * 1000;
								if (time > begin && time < end) {
									/**
									 * Send handler message for display the
									 * subtitles.
									 **/
									Message msg = new Message();
									msg.what = SUBTITLES;
									Bundle data = new Bundle();
									data.putString("subtitles", subtitles.get(i).getSrtBody());
									msg.setData(data);
									mHandler.sendMessage(msg);
									isSubtitles = true;
									break;
								}
							}
							// With no cue active, empty text is sent on every tick, which clears
							// any cue whose end has passed.
							if (!isSubtitles) {
								Message msg = new Message();
								msg.what = SUBTITLES;
								Bundle data = new Bundle();
								data.putString("subtitles", "");
								msg.setData(data);
								mHandler.sendMessage(msg);
							}
						}
					}
				} catch (Exception ex) {
					// Any error, including an interrupt, is logged and the loop continues until
					// running is false.
					LOG.e(TAG, "subtitle thread error: " + ex.toString());
				}
			}
		}
	}

	/*************************************************************************/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		/**
		 * Resize the surface(video layout), or you layout had screen
		 * rotate(switch landscape and portrait).
		 **/
		setSurfaceSize(mVideoWidth, mVideoHeight, mSarNum, mSarDen);
		// setSurfaceSize above only queues a SURFACE_SIZE message, so changeSurfaceSize measures
		// the decor view later on the handler, after this call returns.
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Order: get LibVLC, load the file, seek to the saved point, check the keyguard after 500 ms,
	 * show the overlay, start subtitle polling, then pause the audio service on later resumes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// If LibVLC cannot be created, the method returns before anything is loaded or the
			// subtitle thread starts.
			mLibVLC = Util.getLibVlcInstance();
		} catch (LibVlcException e) {
			LOG.d(TAG, "LibVLC initialisation failed");
			return;
		}
		load();
		// Applies the position saved in onPause right after playMRL; zero or below is skipped.
		if (mSavedTime > 0)
			mLibVLC.setTime(mSavedTime);

		/** Pause playback if the keyguard is showing. **/
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Playback that resumed behind the lock screen is paused until the user unlocks.
				if (mLibVLC != null && mLibVLC.isPlaying()) {
					KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
					if (km.inKeyguardRestrictedInputMode())
						mLibVLC.pause();
				}
			}
		}, 500);

		showOverlay();
		// onResume Subtitles.
		if (subThread == null || !subThread.isAlive()) {
			// A thread stopped in onPause cannot be restarted, so a new one is created.
			subThread = new SubtitlesThread();
			subThread.start();
		}
		// Skipped on the first resume, because onCreate already paused the service; isResume
		// becomes true afterwards.
		if (isResume && useful.isMyServiceRunning(this, MainActivity.audioServiceName)) {
			isAudioPlaying = true;
			Intent pauseNow = new Intent();
			pauseNow.setAction("AudioService");
			pauseNow.putExtra("command", 1);
			this.sendBroadcast(pauseNow);
		}
		isResume = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Everything is skipped when the video track was lost (mSwitchingView) or LibVLC never
		// started.
		if (!mSwitchingView && mLibVLC != null) {
			long savedTime = 0;
			long time = mLibVLC.getTime();
			long length = mLibVLC.getLength();
			// Saves a point 5 s back: time 60000 of 120000 saves 55000. With fewer than 5 s left
			// it saves 0. At time 3000 it saves -2000, which onResume ignores.
			if (length - time >= 5000) {
				savedTime = time - 5000;
			}
			mSavedTime = savedTime;
			// With the default -1 the player is paused; zero or more stops it.
			if (savedIndexPosition >= 0) {
				mLibVLC.stop();
			} else {
				mLibVLC.pause();
			}
			surface.setKeepScreenOn(false);
			// subtitles
			if (subThread != null && subThread.isAlive()) {
				// stopThread ends the loop and interrupt breaks its current sleep.
				subThread.stopThread();
				subThread.interrupt();
			}
			// Restarts the audio service only if this activity paused it, and clears the flag so
			// it happens once.
			if (isAudioPlaying) {
				isAudioPlaying = false;
				Intent restart = new Intent();
				restart.setAction("AudioService");
				restart.putExtra("command", 0);
				this.sendBroadcast(restart);
			}
			System.gc();
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes the three registrations made in onCreate: battery receiver, call-state listener
		// and LibVLC event handler.
		super.onDestroy();
		unregisterReceiver(mBatteryReceiver);
		if (teleManager != null) {
			teleManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		final EventManager em = EventManager.getInstance();
		em.removeHandler(eventHandler);


		audioManager = null;
	}

	/********************************* surface *****************************/

	/**
	 * Change the surface size according to the selected size mode.
	 */
	private void changeSurfaceSize() {
		// Starts from the decor view size, swapped when it disagrees with the configured
		// orientation, e.g. 1920x1080 in portrait becomes 1080x1920. A zero size, before layout,
		// makes it return without resizing.
		int dw = getWindow().getDecorView().getWidth();
		int dh = getWindow().getDecorView().getHeight();
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		if ((dw > dh && isPortrait) || (dw < dh && !isPortrait)) {
			int d = dw;
			dw = dh;
			dh = d;
		}

		if (dw * dh == 0)
			return;

		/** Calculate aspect ratio. **/
		double ar, vw;
		// Display aspect with non-square pixels: 720x576 with SAR 16/15 gives vw = 768 and ar =
		// 768 / 576 ≈ 1.333.
		double density = (double) mSarNum / (double) mSarDen;
		if (density == 1.0) {
			/** Square pixels. **/
			vw = mVideoWidth;
			ar = (double) mVideoWidth / (double) mVideoHeight;
		} else {
			/** Use the specified aspect ratio. **/
			vw = mVideoWidth * density;
			ar = vw / mVideoHeight;
		}
		/** Compute the aspect ratio. **/
		double dar = (double) dw / (double) dh;

		// Best fit on a 1920x1080 screen (dar ≈ 1.778) with ar 1.333 keeps dh = 1080 and sets dw =
		// 1440. The two fit modes scale one side only and can exceed the screen; fill keeps the
		// screen size.
		switch (mCurrentSize) {
		case SURFACE_BEST_FIT:
			if (dar < ar)
				dh = (int) (dw / ar);
			else
				dw = (int) (dh * ar);
			break;
		case SURFACE_FIT_HORIZONTAL:
			dh = (int) (dw / ar);
			break;
		case SURFACE_FIT_VERTICAL:
			dw = (int) (dh * ar);
			break;
		case SURFACE_FILL:
			break;
		case SURFACE_16_9:
			ar = 16.0 / 9.0;
			if (dar < ar)
				dh = (int) (dw / ar);
			else
				dw = (int) (dh * ar);
			break;
		case SURFACE_4_3:
			ar = 4.0 / 3.0;
			if (dar < ar)
				dh = (int) (dw / ar);
			else
				dw = (int) (dh * ar);
			break;
		case SURFACE_ORIGINAL:
			// Shows the video at its own pixel height and SAR-corrected width, centred by the
			// layout.
			dh = mVideoHeight;
			dw = (int) vw;
			break;
		}
		// The buffer stays at the video's pixel size; only the layout parameters below scale it on
		// screen.
		surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		ViewGroup.LayoutParams lp = surface.getLayoutParams();
		lp.width = dw;
		lp.height = dh;
		surface.setLayoutParams(lp);
		surface.invalidate();
	}

	/**
	 * Callback from LibVLC; it stores the size and posts SURFACE_SIZE so the layout change runs on
	 * the handler's thread.
	 */
	@Override
	public void setSurfaceSize(int width, int height, int visible_width,
			int visible_height, int sar_num, int sar_den) {
		// Zero dimensions are ignored so the stored size is never overwritten with an empty one.
		if (width * height == 0)
			return;
		// store video size
		mVideoHeight = height;
		mVideoWidth = width;
		mVideoVisibleHeight = visible_height;
		mVideoVisibleWidth = visible_width;
		mSarNum = sar_num;
		mSarDen = sar_den;
		Message msg = mHandler.obtainMessage(SURFACE_SIZE);
		mHandler.sendMessage(msg);
	}

	/** Use for Android surface. **/
	private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		// Reattaches the output on every surface change, including the first one after creation.
		@Override
		public void surfaceChanged(SurfaceHolder surfaceholder, int format,
				int width, int height) {
			mLibVLC.attachSurface(surfaceholder.getSurface(),
					VideoPlayerActivity.this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder surfaceholder) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceholder) {
			// Detaches so LibVLC stops drawing to a surface that is going away.
			mLibVLC.detachSurface();
		}
	};

	/**
	 * Keep-screen-on follows play and pause so the display may sleep while paused.
	 */
	private void play() {
		mLibVLC.play();
		surface.setKeepScreenOn(true);
	}

	private void pause() {
		mLibVLC.pause();
		surface.setKeepScreenOn(false);
	}

	private void load() {
		// Remote paths are built from the WPD base URL plus the UTF-8 path with the storage prefix
		// removed; local paths are converted to a URI by LibVLC, and path stays null if that
		// throws.
		String path = null;
		if (isWPD) {
			path = MainActivity.wpdUrl
					+ useful.getUTF8Path(oneFilePath).replace(
							"/" + MainActivity.wpdSto, "");
		} else {
			try {
				path = LibVLC.getInstance().nativeToURI(oneFilePath);
			} catch (LibVlcException e) {
				e.printStackTrace();
			}
		}
		surface.setKeepScreenOn(true);
		mLibVLC.playMRL(path);
		mLibVLC.eventVideoPlayerActivityCreated(true);
		// nowPlayIndex is only set in onCreate, so the title is always the entry this activity was
		// started with.
		playerTitle.setText(listFileStatus.get(nowPlayIndex).getOnlyName());
	}

	/*********************************** Media ************************************/
	/** Handle libvlc media player events. **/
	private final Handler eventHandler = new VideoPlayerEventHandler(this);

	/**
	 * Translates LibVLC events: end of media and video-output changes close the activity, and the
	 * rest are only logged.
	 */
	private static class VideoPlayerEventHandler extends
			WeakHandler<VideoPlayerActivity> {
		public VideoPlayerEventHandler(VideoPlayerActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			VideoPlayerActivity activity = getOwner();
			if (activity == null) // WeakReference could be GC'ed early
				return;
			switch (msg.getData().getInt("event")) {
			case EventManager.MediaPlayerPlaying:
				LOG.i(TAG, "MediaPlayerPlaying");
				break;
			case EventManager.MediaPlayerPaused:
				LOG.i(TAG, "MediaPlayerPaused");
				break;
			case EventManager.MediaPlayerStopped:
				LOG.i(TAG, "MediaPlayerStopped");
				break;
			case EventManager.MediaPlayerEndReached:
				LOG.i(TAG, "MediaPlayerEndReached");
				activity.endReached();
				break;
			case EventManager.MediaPlayerVout:
				activity.handleVout(msg);
				break;
			default:
				LOG.e(TAG, String.format("Event not handled (0x%x)", msg
						.getData().getInt("event")));
				break;
			}
			// Runs after every event so the play/pause control matches the player state.
			activity.updateOverlayPausePlay();
		}
	}

	/**
	 * Flag set before finish so a later video-output event is not read as a switch to audio.
	 */
	private void endReached() {
		mEndReached = true;
		finish();
	}

	private void handleVout(Message msg) {
		// A video-output count of 0 before the end means the video track is gone; the activity
		// finishes and onPause skips its usual save and pause.
		if (msg.getData().getInt("data") == 0 && !mEndReached) {
			/* Video track lost, switching to audio */
			LOG.i(TAG, "Video track lost, switching to audio");
			mSwitchingView = true;
			finish();
		}
	}

	private void updateOverlayPausePlay() {
		if(mLibVLC != null) {
			// Guarded because events can arrive before onResume has created mLibVLC.
			mControls.setState(mLibVLC.isPlaying());
		}
	}

	/**
	 * Set the overlay progress.
	 * 
	 * @return The countTime according to mLibVLC.
	 */
	private int setOverlayProgress() {
		// Updates the seek bar in milliseconds, the time labels and the clock, and returns the
		// position so the SHOW_PROGRESS loop can align to whole seconds.
		if (mLibVLC == null)
			return 0;
		int time = (int) mLibVLC.getTime();
		int length = (int) mLibVLC.getLength();
		// Calling setProgress here triggers mSeekListener too, which ignores it because fromuser
		// is false.
		seekBarPlay.setMax(length);
		seekBarPlay.setProgress(time);
		playerSysTime.setText(DateFormat.format("kk:mm", System
				.currentTimeMillis()));
		countTime.setText(Util.millisToString(time));
		// Shows "- " plus the time left only when the length is known; otherwise the total length.
		if (mDisplayRemainingTime && length > 0) {
			totalTime.setText("- " + Util.millisToString(length - time));
		} else {
			totalTime.setText(Util.millisToString(length));
		}
		return time;
	}

	/**
	 * @return Whether the progress should keep updating.
	 */
	private boolean canShowProgress() {
		// The progress loop runs only while the overlay is up, no drag is under way and the player
		// is playing.
		return !mDragging && mShowing && mLibVLC.isPlaying();
	}

	/********************************* overlay ***********************************/

	/**
	 * show the overlay .
	 */
	private void showOverlay() {
		// Suppressed while the subtitle panel is open, so the controls do not cover it.
		if(!panelSubtitles.isOpen())
			showOverlay(OVERLAY_TIMEOUT);
	}

	private void showOverlay(int timeout) {
		// Always kicks the progress loop; the loop re-arms itself only while canShowProgress
		// holds.
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
		if (!mShowing) {
			mShowing = true;
			controlLayoutLock.setVisibility(View.VISIBLE);
			// When locked, only the lock row appears; the panel is shown only if subtitle files
			// exist.
			if (!mIsLocked) {
				controlLayoutTop.setVisibility(View.VISIBLE);
				controlLayoutBottom.setVisibility(View.VISIBLE);
				if (listSubtitlesFile != null && listSubtitlesFile.size() > 1)
					panelSubtitles.setVisibility(View.VISIBLE);
				dimStatusBar(false);
			}
		}
		// Send a FADE_OUT message.
		Message msg = mHandler.obtainMessage(FADE_OUT);
		// A timeout of 0 schedules no auto-hide and leaves any pending FADE_OUT in place.
		if (timeout != 0) {
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendMessageDelayed(msg, timeout);
		}
		updateOverlayPausePlay();
	}

	/**
	 * Hide the overlay (seek, next and previous bar).
	 * 
	 * @param fromUser
	 *            True: hide without the fade-out animation.
	 */
	private void hideOverlay(boolean fromUser) {
		// fromUser hides at once; the timed fade animates only when unlocked. An open subtitle
		// panel is left visible.
		if (mShowing) {
			mHandler.removeMessages(SHOW_PROGRESS);
			LOG.i(TAG, "remove View!");
			if (!fromUser) {
				if (!mIsLocked) {
					controlLayoutLock.startAnimation(AnimationUtils
							.loadAnimation(this, android.R.anim.fade_out));
					controlLayoutTop.startAnimation(AnimationUtils
							.loadAnimation(this, android.R.anim.fade_out));
					controlLayoutBottom.startAnimation(AnimationUtils
							.loadAnimation(this, android.R.anim.fade_out));
					if(!panelSubtitles.isOpen())
						panelSubtitles.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
				}
			}
			controlLayoutLock.setVisibility(View.INVISIBLE);
			controlLayoutTop.setVisibility(View.INVISIBLE);
			controlLayoutBottom.setVisibility(View.INVISIBLE);
			if(!panelSubtitles.isOpen())
				panelSubtitles.setVisibility(View.INVISIBLE);
			mShowing = false;
			// Hiding the overlay also dims or hides the system bars.
			dimStatusBar(true);
		}
	}
	
	/**
	 * On API 11+, dimming hides the status bar when the device has a separate navigation bar, and
	 * otherwise only switches to low-profile mode; undimming restores full visibility.
	 */
	@TargetApi(11)
	private void dimStatusBar(boolean dim) {
		/** Android 3.0 and above only. **/
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			/** check devices have navigation bar. **/
			final boolean show = (!Util.hasCombBar() && Util.hasNavBar());
			if(dim)
				surface.setSystemUiVisibility(show ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_LOW_PROFILE);
			else
				surface.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

	/**
	 * Formats milliseconds: 3725000 gives "01:02:05", and 65000 gives "01:05" because the hour
	 * field appears only from one hour up.
	 */
	private String showTime(int duration) {
		String time = "00:00";
		double seconds = Double
				.parseDouble(Integer.toString(duration)) / 1000;
		double minutes = seconds / 60;
		double hours = Math.floor(minutes / 60);
		seconds = Math.floor(seconds % 60);
		minutes = Math.floor(minutes % 60);
		if (hours >= 1)
			time = String.format("%02.0f:%02.0f:%02.0f", hours, minutes,
					seconds);
		else
			time = String.format("%02.0f:%02.0f", minutes, seconds);
		return time;
	}

	/**************************** Receiver ***************************/
	/**
	 * Listens for phone call state changes.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		// Only forwards to the superclass; call state does not change playback here.
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Colours the raw level extra: 50 and up green, 30 to 49 yellow, below red; a missing
			// extra reads as 0.
			final int level = intent.getIntExtra("level", 0);
			if (level >= 50) {
				playerBattery.setTextColor(Color.GREEN);
			} else if (level >= 30) {
				playerBattery.setTextColor(Color.YELLOW);
			} else {
				playerBattery.setTextColor(Color.RED);
			}
			playerBattery.setText(String.format("%d%%", level));
		}
	};

	/*********************************** Touch **********************************/
	/**
	 * touch event handler .
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Locked screens only bring up the overlay, and an open subtitle panel swallows nothing.
		// Otherwise, steep vertical moves change volume or brightness, and mostly horizontal moves
		// preview and then perform a seek.
		boolean ret = false;
		if (mIsLocked) {
			showOverlay();
		} else if (!panelSubtitles.isOpen()) {
			final DisplayMetrics screen = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(screen);

			// Computed once on the first touch from the shorter side, so rotation does not change
			// the gesture scale.
			if (mSurfaceYDisplayRange == 0)
				mSurfaceYDisplayRange = Math.min(screen.widthPixels,
						screen.heightPixels);

			float touch_y = event.getRawY();
			float touch_x = event.getRawX();
			float y_changed = touch_y - mTouchY;
			float x_changed = touch_x - mTouchX;
			// Ratio of vertical to horizontal movement since ACTION_DOWN; with no horizontal
			// movement the float division gives infinity, so the move counts as vertical.
			float y_abs = Math.abs(y_changed / x_changed);
			// Horizontal movement in centimetres: 320 px at an xdpi of 320 is one inch, or 2.54
			// cm.
			float x_abs = x_changed / screen.xdpi * 2.54f;

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTouchY = touch_y;
				// Snapshot of the volume at touch-down, so the volume gesture sets an offset from
				// it rather than piling up.
				mVol = (int) audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				mIsAudioOrBrightnessChanged = false;
				mTouchX = touch_x;
				break;
			case MotionEvent.ACTION_UP:
				// A plain tap toggles the overlay; a gesture that changed volume or brightness
				// does not.
				if (!mIsAudioOrBrightnessChanged) {
					if (!mShowing) {
						showOverlay();
					} else {
						hideOverlay(true);
					}
				}
				// On release the same horizontal measure actually seeks; during moves it is only
				// previewed.
				doSeekTouch(y_abs, x_abs, true);
				break;
			case MotionEvent.ACTION_MOVE:
				// Only moves more than twice as vertical as horizontal adjust volume (right half)
				// or brightness (left half); a touch exactly at the centre does neither.
				if (y_abs > 2) {
					/** If right edge. **/
					if (mTouchX > (screen.widthPixels / 2))
						doVolumeTouch(y_changed);
					/** If left edge. **/
					if (mTouchX < (screen.widthPixels / 2))
						doBrightnessTouch(y_changed);
				}
				doSeekTouch(y_abs, x_abs, false);
				break;
			}
			ret = mIsAudioOrBrightnessChanged;
		}
		return ret;
	}

	/**
	 * handle seek touch event.
	 * 
	 * @param y_changed
	 *            Ratio of vertical to horizontal movement.
	 * @param x_changed
	 *            Horizontal movement in centimeters.
	 */
	private void doSeekTouch(float y_changed, float x_changed, boolean seek) {
		// Ignores moves that are not mostly horizontal (ratio over 0.5) or are shorter than 1 cm.
		if (y_changed > 0.5 || Math.abs(x_changed) < 1.0f)
			return;

		if (!mShowing)
			showOverlay();

		long length = mLibVLC.getLength();
		long time = mLibVLC.getTime();

		// Seek through the video.
		float delta = Math.abs(x_changed / 8);
		// Grows with the fourth power of distance: 1 cm gives about 3146 ms, 4 cm gives 40500 ms
		// and 8 cm gives 603000 ms, signed by direction.
		double gap = 3000 + 600000.0 * Math.pow(delta, 4);
		int jump = (int) (Math.signum(x_changed) * gap);

		// Clamps the jump so the target stays between 0 and the media length.
		if (jump > 0) {
			// Skip forward.
			if (jump + time > length) {
				jump = (int) (length - time);
			}
		}
		if (jump < 0) {
			// Skip backward.
			if (jump + time < 0) {
				jump = (int) -time;
			}
		}

		// Seek to the new time.
		if (seek)
			mPlayerControlListener.onSeekTo(time + jump);

		// Shows the signed jump and the resulting position, with "+" for forward or zero jumps.
		showInfo(String.format("%s%s (%s)", jump >= 0 ? "+" : "",
				Util.millisToString(jump),
				Util.millisToString(jump + time)), 1000);
	}

	/**
	 * handle volume touch event .
	 * 
	 * @param y_changed
	 */
	private void doVolumeTouch(float y_changed) {
		// A swipe across the full shorter side spans the whole volume range: with a maximum of 15
		// and a range of 1080 px, a 360 px upward swipe adds 5 to the touch-down volume, clamped
		// to 0..max.
		int delta = -(int) ((y_changed / mSurfaceYDisplayRange) * mAudioMax);
		int vol = (int) Math.min(Math.max(mVol + delta, 0), mAudioMax);
		if (delta != 0) {
			audioManager
					.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
			mIsAudioOrBrightnessChanged = true;
			showInfo("Volumn" + Integer.toString(vol), 1000);
		}
	}

	/**
	 * init the brightness .
	 * 
	 */
	private void initBrightnessTouch() {
		// Converts the 0 to 255 system brightness to the window's 0 to 1 scale; if the setting is
		// missing, 0.01 is used.
		float brightnesstemp = 0.01f;
		try {
			brightnesstemp = Settings.System.getInt(
					getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightnesstemp;
		getWindow().setAttributes(lp);
		mIsFirstBrightnessGesture = false;
	}

	/**
	 * handles brightness touch event
	 * 
	 * @param y_changed
	 */
	private void doBrightnessTouch(float y_changed) {
		// Each move adds a delta based on total travel since touch-down, not since the last move:
		// a 540 px upward drag on a 1080 px range adds 0.035 per move event.
		if (mIsFirstBrightnessGesture)
			initBrightnessTouch();
		mIsAudioOrBrightnessChanged = true;
		// Set delta : 0.07 is arbitrary.
		float delta = -y_changed / mSurfaceYDisplayRange
				* 0.07f;
		// Estimate and adjust Brightness.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Clamped to 0.01..1 so the window never goes fully dark.
		lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + delta,
				0.01f), 1);
		// Set Brightness.
		getWindow().setAttributes(lp);
		// Shown on a 0 to 15 scale: full brightness reads 15.
		showInfo("Brightness" + Math.round(lp.screenBrightness * 15), 1000);
	}

	/**
	 * Show the overlay on trackball events.
	 * 
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Any trackball event shows the overlay and is consumed.
		showOverlay();
		return true;
	}

	private final Wheel.OnScrollListener offsetScrollListener = new Wheel.OnScrollListener() {
		@Override
		public void onScrollStarted(Wheel wheel, float value, int roundValue) {
		}

		@Override
		public void onScrollFinished(Wheel wheel, float value, int roundValue) {
		}

		@Override
		public void onScroll(Wheel wheel, float changed, int changedInt) {
			// Offset moves in half-second steps: a wheel value of 3 gives 1.5 s, which
			// SubtitlesThread subtracts from every cue time.
			floatSubtitleOffset = (float) (changedInt / 2.0);
			txtSubtitleOffset.setText(Float.toString(floatSubtitleOffset));
		}
	};

	private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// setOverlayProgress reads this flag the next time the labels refresh.
			mDisplayRemainingTime = !mDisplayRemainingTime;
			showOverlay();
		}
	};

	private final OnPlayerControlListener mPlayerControlListener = new OnPlayerControlListener() {

		@Override
		public void onPlayPause() {
			// Toggles the player and refreshes the overlay, which also updates the play/pause
			// state.
			if ( mLibVLC.isPlaying()) {
				pause();
			} else {
				play();
			}
			showOverlay();
		}

		@Override
		public void onSeek(int delta) {
			// Relative seek clamped at 0; the upper bound is left to LibVLC.
			long position = mLibVLC.getTime() + delta;
			if (position < 0) position = 0;
			mLibVLC.setTime(position);
			showOverlay();
		}

		@Override
		public void onSeekTo(long delta) {
			// Despite the parameter name, this is an absolute position in ms; doSeekTouch passes
			// time + jump.
			mLibVLC.setTime(delta);
			countTime.setText(Util.millisToString(delta));
		}

		@Override
		public long onWheelStart() {
			// Keeps the overlay up during a wheel drag and returns the current time as the drag's
			// starting point.
			showOverlay(OVERLAY_INFINITE);
			return mLibVLC.getTime();
		}

		@Override
		public void onShowInfo(String description) {
			// A description shows info with no timeout; null clears it and re-arms the overlay
			// timer.
			if (description != null) {
				showInfo(description);
			} else {
				hideInfo();
				showOverlay();
			}
		}
	};

	private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Holding the thumb stops the progress loop through canShowProgress and keeps the
			// overlay up.
			mDragging = true;
			showOverlay(OVERLAY_INFINITE);
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			mDragging = false;
			showOverlay();
			hideInfo();
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromuser) {
			// Ignores progress set by setOverlayProgress, so refreshes do not trigger seeks.
			if (!fromuser)
				return;
			// Each drag step seeks at once; the info text shows the target until
			// onStopTrackingTouch calls hideInfo.
			mLibVLC.setTime(progress);
			setOverlayProgress();
			countTime.setText(Util.millisToString(progress));
			showInfo(Util.millisToString(progress));
		}
	};

	private final SeekBar.OnSeekBarChangeListener mSeekSubtitleListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromuser) {
			if (!fromuser)
				return;
			// Text size is 16 plus progress, so progress 8 gives 24; updates come only from the
			// user.
			txtSubtitle.setTextSize(16 + progress);
			txtSubtitleSize.setText("" + (16 + progress));
		}
	};

	private Panel.OnPanelListener panelListener = new Panel.OnPanelListener() {
		@Override
		public void onPanelOpened(Panel panel) {}

		@Override
		public void onPanelClosed(Panel panel) {
			// hideOverlay leaves an open panel visible, so it is faded here when it closes while
			// the overlay is hidden.
			if(!mShowing) {
				panelSubtitles.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out));
				panelSubtitles.setVisibility(View.INVISIBLE);
			}
		}
	};

	/** Use for lock button. **/
	private final View.OnClickListener mLockListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The flag is flipped first because lockScreen and unlockScreen call hideOverlay and
			// showOverlay, which read it.
			if (mIsLocked) {
				mIsLocked = false;
				unlockScreen();
			} else {
				mIsLocked = true;
				lockScreen();
			}
		}
	};

	/** Use for change video size button. **/
	private final View.OnClickListener mSizeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Cycles 0 through 6 and wraps to best fit.
			if (mCurrentSize < SURFACE_ORIGINAL)
				mCurrentSize++;
			else
				mCurrentSize = 0;
			changeSurfaceSize();
			switch (mCurrentSize) {
			case SURFACE_BEST_FIT:
				showInfo("Best fit", 1000);
				break;
			case SURFACE_FIT_HORIZONTAL:
				showInfo("Fit horizontal", 1000);
				break;
			case SURFACE_FIT_VERTICAL:
				showInfo("Fit vertical", 1000);
				break;
			case SURFACE_FILL:
				showInfo("Fill", 1000);
				break;
			case SURFACE_16_9:
				showInfo("16:9", 1000);
				break;
			case SURFACE_4_3:
				showInfo("4:3", 1000);
				break;
			case SURFACE_ORIGINAL:
				// The original-size mode is labelled "Center" because the surface keeps the
				// video's own size.
				showInfo("Center", 1000);
				break;
			}
			showOverlay();
		}
	};

	/**
	 * Used for rotation and system UI changes with the stored size; unlike the LibVLC callback, it
	 * has no zero check and leaves the visible-size fields unchanged.
	 */
	public void setSurfaceSize(int width, int height, int sar_num, int sar_den) {
		// store video size
		mVideoHeight = height;
		mVideoWidth = width;
		mSarNum = sar_num;
		mSarDen = sar_den;
		Message msg = mHandler.obtainMessage(SURFACE_SIZE);
		mHandler.sendMessage(msg);
	}

	/** Use for parse subtitle, just select a subtitles file. **/
	private final AdapterView.OnItemSelectedListener spinnerFileListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			LOG.i(TAG, "subtitles selection:" + position);
			// Position 0 hides the text and stops polling; the parsed cues stay in memory.
			if (position == 0) {
				/** Disable all subtitle. **/
				txtSubtitle.setVisibility(View.GONE);
				if (subThread != null) {
					subThread.stopThread();
					subThread.interrupt();
				}
			} else {
				// The path is the video's directory plus the chosen name, whether the file is
				// local or remote.
				parseSubtitle(
						useful.getOnlyPath(oneFilePath) + "/"
								+ listSubtitlesFile.get(position),
						charsets[spinnerCharset.getSelectedItemPosition()]);
				// Starts polling again if the thread had been stopped by an earlier "Disable".
				if (subThread == null
						|| !subThread.isAlive()
						|| subThread.isInterrupted()) {
					subThread = new SubtitlesThread();
					subThread.start();
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/** Use for parse subtitle, a subtitles file convert charset. **/
	private final AdapterView.OnItemSelectedListener spinnerCharsetListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Re-parses the selected file with the new charset; nothing happens while "Disable" is
			// selected.
			if (spinnerFile.getSelectedItemPosition() > 0) {
				parseSubtitle(
						useful.getOnlyPath(oneFilePath)
								+ "/"
								+ listSubtitlesFile.get(spinnerFile
										.getSelectedItemPosition()),
						charsets[position]);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
}
