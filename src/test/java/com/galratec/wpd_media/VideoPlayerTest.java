/*
 * Robolectric tests that start VideoPlayerActivity from the same Intent extras the app's video
 * list uses, then drive it through its views, listeners and raw touch events and check the results
 * on the shared LibVLC instance, the audio and window settings and the subtitle views. setUp
 * places the app on the box's Wi-Fi before any activity is built. tearDown undoes the static state
 * that tests set: a system property and MainActivity.ftpCM. The helpers write the media and .srt
 * files, build the play Intent, fake user drags and taps, and reach control buttons by position.
 */
package com.galratec.wpd_media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.videolan.libvlc.LibVLC;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.galratec.arithmetic.DataStatus;
import com.galratec.ftp.FtpClientModule;

/** The video player plays box or phone videos on LibVLC, with its controls and .srt subtitles. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	/**
	 * CRLF cues at 9–12 s and 13–15 s. The first cue's non-ASCII letters make the result depend on
	 * the charset the file is read with. Example: a seek to 11.5 s lands in cue 1, and with a 2 s
	 * offset 11.5 + 2 = 13.5 s lands in cue 2.
	 */
	static final String SRT = "1\r\n00:00:09,000 --> 00:00:12,000\r\nGr\u00fc\u00dfe from the box\r\n\r\n"
			+ "2\r\n00:00:13,000 --> 00:00:15,000\r\nSecond line\r\n";

	@Before
	public void setUp() {
		// System properties are global to the JVM, so tearDown clears this one again to keep it
		// from carrying into later test classes.
		System.setProperty("robolectric.bindRealServices", "true");
		AppTesting.onBoxWifi();
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.bindRealServices");
		// ftpCM is static and outlives the activity, so it is disconnected and nulled here;
		// otherwise the next test would start with this test's connection.
		if (MainActivity.ftpCM != null) {
			MainActivity.ftpCM.disconnect();
			MainActivity.ftpCM = null;
		}
	}

	/** The Intent the video tab's long-press "play" builds (OthersFragment, item 9). */
	static Intent playIntent(boolean isWPD, String path) {
		// A one-entry list holding the same path as oneFilePath, so the playlist and the file to
		// play agree.
		ArrayList<DataStatus> list = new ArrayList<DataStatus>();
		list.add(new DataStatus(path, new File(path).getName(), 10, 0, 3, -1, "mp4"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
		intent.putExtra("isWPD", isWPD);
		intent.putExtra("oneFilePath", path);
		intent.putExtra("listFileStatus", list);
		return intent;
	}

	static void write(File file, byte[] bytes) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}

	/**
	 * setProgress reports the change with fromUser false, so the listener is called again by hand
	 * with true, as a finger drag would.
	 */
	static void seekBarDraggedTo(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	static View control(VideoPlayerActivity player, int index) {
		// Buttons are found by their position inside the first child of playerControl. The tests
		// use 1 as play/pause and 2 as forward 10 s, so reordering that layout breaks them.
		return ((ViewGroup) ((ViewGroup) player.findViewById(R.id.playerControl)).getChildAt(0)).getChildAt(index);
	}

	static void touch(VideoPlayerActivity player, int action, float x, float y) {
		// Sent straight to the activity's onTouchEvent rather than through view dispatch; down
		// time and event time are the same.
		long now = SystemClock.uptimeMillis();
		player.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void boxVideoPlaysWithTheBoxSubtitlesInTheirCharsetOffsetAndSize() throws Exception {
		// The files are written under .sda1 but played as SD/SDCard, so the test expects the box
		// environment to serve that folder under the SDCard name.
		write(AppTesting.boxFile("tmp/ftp/SDdisk/SD/.sda1/VideoPlayerTest-film.mp4"), new byte[] {0, 0, 0, 24});
		write(AppTesting.boxFile("tmp/ftp/SDdisk/SD/.sda1/VideoPlayerTest-film.srt"), SRT.getBytes("UTF-8"));
		String url = MainActivity.wpdUrl + "/SD/SDCard/VideoPlayerTest-film.mp4";
		// The key must equal the data source built from this URL with empty headers; the 60000 ms
		// duration is what the wait for getLength below expects to reach the player.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
		MainActivity.ftpCM = new FtpClientModule();
		// The connection must exist before the activity is built, because the box's .srt files are
		// listed during the 1.5 s idle below.
		assertTrue(MainActivity.ftpCM.connect(MainActivity.wpdIP, 21, "root", MainActivity.wpdPsd));

		// setup() runs create, start and resume, so playback has already begun when the assertions
		// run.
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
				playIntent(true, "/tmp/ftp/SDdisk/SD/SDCard/VideoPlayerTest-film.mp4")).setup().get();
		LibVLC vlc = LibVLC.getInstance();
		assertTrue(vlc.isPlaying());
		assertEquals(url, AudioPlayerTest.mrl());
		assertEquals("VideoPlayerTest-film.mp4", player.playerTitle.getText().toString());

		// 1.5 s later the box's .srt files are listed and the one named like the video is read
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Two entries are expected, although only one .srt was written, and the second one is the
		// selected entry.
		assertEquals(2, player.spinnerFile.getCount());
		assertEquals(1, player.spinnerFile.getSelectedItemPosition());
		assertEquals(View.VISIBLE, player.panelSubtitles.getVisibility());
		AppTesting.waitUntil(() -> vlc.getLength() == 60000);

		// pause, then drag the bar into the first subtitle: read as Big5 it is garbled
		control(player, 1).performClick();
		assertFalse(vlc.isPlaying());
		// 11500 ms lies inside cue 1 (9000–12000).
		seekBarDraggedTo(player.seekBarPlay, 11500);
		assertEquals(11500, vlc.getTime());
		AppTesting.waitUntil(() -> player.txtSubtitle.getText().length() > 0);
		// Only inequality is asserted, so the exact wrong text does not matter.
		assertNotEquals("Gr\u00fc\u00dfe from the box", player.txtSubtitle.getText().toString());

		// UTF-8 reads it right
		player.spinnerCharset.setSelection(1);
		// setSelection alone does not fire the callback here, so the listener is called directly
		// with position 1, which the test takes to be UTF-8.
		player.spinnerCharset.getOnItemSelectedListener().onItemSelected(player.spinnerCharset, null, 1, 1);
		AppTesting.waitUntil(() -> player.txtSubtitle.getText().toString().equals("Gr\u00fc\u00dfe from the box"));

		// turning the offset wheel 4 ticks shows the subtitles 2 s earlier
		View wheel = player.wheelSubtitleOffset;
		long now = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 5, 0));
		// One tick is 16 dp in pixels; at density 1 four ticks are a 64 px move, and the expected
		// "2.0" means 0.5 s per tick.
		float tick = 16 * player.getResources().getDisplayMetrics().density;
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 4 * tick, 5, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 4 * tick, 5, 0));
		assertEquals("2.0", player.txtSubtitleOffset.getText().toString());
		// 11.5 s plus the 2 s offset is 13.5 s, inside cue 2 (13–15 s).
		AppTesting.waitUntil(() -> player.txtSubtitle.getText().toString().equals("Second line"));

		// the size bar sets the subtitle size
		shadowOf(player.seekBarSubtitleSize).getOnSeekBarChangeListener().onProgressChanged(player.seekBarSubtitleSize, 10, true);
		assertEquals("26", player.txtSubtitleSize.getText().toString());
		// The text size is compared in pixels as 26 × scaledDensity, that is 26 sp.
		assertEquals(26 * player.getResources().getDisplayMetrics().scaledDensity, player.txtSubtitle.getTextSize(), 0.01);

		// play again
		control(player, 1).performClick();
		assertTrue(vlc.isPlaying());
	}

	@Test
	public void phoneVideoControlsLockSizeModesAndSwipes() throws Exception {
		File video = new File(Environment.getExternalStorageDirectory(), "Movies/VideoPlayerTest-clip.mp4");
		write(video, new byte[] {0, 0, 0, 24});
		// LF-only line endings and a single cue from 1 s to 50 s.
		write(new File(video.getParentFile(), "VideoPlayerTest-clip.srt"),
				"1\n00:00:01,000 --> 00:00:50,000\nPhone subtitle\n".getBytes("UTF-8"));
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
				playIntent(false, video.getPath())).setup().get();
		LibVLC vlc = LibVLC.getInstance();
		assertEquals("file://" + video.getPath(), AudioPlayerTest.mrl());
		assertTrue(vlc.isPlaying());
		AppTesting.waitUntil(() -> vlc.getLength() == 60000);

		// subtitles from the phone folder, shown at their time
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(2, player.spinnerFile.getCount());
		control(player, 1).performClick();
		assertFalse(vlc.isPlaying());
		AppTesting.waitUntil(() -> player.txtSubtitle.getText().toString().equals("Phone subtitle"));

		// forward 10 s
		long before = vlc.getTime();
		control(player, 2).performClick();
		// An exact +10000 holds only because playback is paused, so the clock does not move
		// between the two reads.
		assertEquals(before + 10000, vlc.getTime());

		// lock fixes the orientation and hides the controls; the size button cycles the modes
		player.playerLock.performClick();
		assertEquals("Screen lock", player.playerInfo.getText().toString());
		// Only "not SENSOR" is checked, so any fixed orientation passes.
		assertNotEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR, player.getRequestedOrientation());
		assertEquals(View.INVISIBLE, player.controlLayoutTop.getVisibility());
		player.playerLock.performClick();
		assertEquals("Screen unlock", player.playerInfo.getText().toString());
		// Each click is expected to move to the next label, in this order.
		String[] modes = {"Fit horizontal", "Fit vertical", "Fill", "16:9", "4:3", "Center", "Best fit"};
		for (String mode : modes) {
			player.playerSize.performClick();
			assertEquals(mode, player.playerInfo.getText().toString());
		}

		// swipe up on the right raises the volume; a sideways swipe seeks forward
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		// A low starting volume of 2 leaves room for a measurable rise; flag 0 shows no volume UI.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		int width = player.getResources().getDisplayMetrics().widthPixels;
		// 10 px from the right edge, moving 200 px upward (y 300 → 100).
		touch(player, MotionEvent.ACTION_DOWN, width - 10, 300);
		touch(player, MotionEvent.ACTION_MOVE, width - 10, 100);
		touch(player, MotionEvent.ACTION_UP, width - 10, 100);
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 2);
		// swipe up on the left brightens
		touch(player, MotionEvent.ACTION_DOWN, 10, 300);
		// Read after ACTION_DOWN. A window that never set it reports -1 (no override), hence the
		// Math.max with 0.01 in the check.
		float brightness = player.getWindow().getAttributes().screenBrightness;
		touch(player, MotionEvent.ACTION_MOVE, 10, 100);
		touch(player, MotionEvent.ACTION_UP, 10, 100);
		assertTrue(player.getWindow().getAttributes().screenBrightness > Math.max(brightness, 0.01f));
		before = vlc.getTime();
		// Pixels per centimetre; the next swipe goes 2 cm to the right with no MOVE in between and
		// must seek forward by more than 3 s.
		float cm = player.getResources().getDisplayMetrics().xdpi / 2.54f;
		touch(player, MotionEvent.ACTION_DOWN, 10, 200);
		touch(player, MotionEvent.ACTION_UP, 10 + 2 * cm, 200);
		assertTrue(vlc.getTime() > before + 3000);
	}

	@Test
	public void playingMusicIsPausedForTheVideoAndResumedAfter() throws Exception {
		ArrayList<DataStatus> songs = AudioPlayerTest.boxSongs("VideoPlayerTest-song", 1);
		ActivityController<AudioPlayerActivity> music = Robolectric.buildActivity(AudioPlayerActivity.class,
				AudioPlayerTest.tapIntent(songs, 0)).setup();
		// The music activity binds its service asynchronously; the test waits for the binding so
		// the song's MRL can be read.
		AppTesting.waitUntil(() -> music.get().audioService != null);
		String song = AudioPlayerTest.mrl();
		assertTrue(song.endsWith("/SD/SDCard/VideoPlayerTest-song0.mp3"));
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// The shadowed ActivityManager reports AudioService as running, so a running-services
		// lookup made while the video starts finds it.
		shadowOf(am).setServices(Collections.singletonList(running));

		File video = new File(Environment.getExternalStorageDirectory(), "Movies/VideoPlayerTest-short.mp4");
		write(video, new byte[] {0, 0, 0, 24});
		ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class,
				playIntent(false, video.getPath())).setup();
		assertEquals("file://" + video.getPath(), AudioPlayerTest.mrl());
		player.pause();
		// Runs the tasks that pausing the video posted; the song's MRL must then be back on the
		// player and playing.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(song, AudioPlayerTest.mrl());
		assertTrue(LibVLC.getInstance().isPlaying());
		// Stops the song so the shared LibVLC instance is not left playing into later tests.
		music.get().audioService.playControl(AudioPlayerActivity.stop, null);
	}
}
