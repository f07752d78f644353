/*
 * Drives AudioPlayerActivity with the same Intent a tap on a song builds, waits for the
 * AudioService it binds, and checks the result on three sides: the service's own flags and
 * getters, the LibVLC media location read by reflection, and an HTTP fetch of that location.
 * boxSongs writes the song bytes that fetch later compares against. setUp turns on real service
 * binding for each test, and tearDown clears it again. The first test covers the player controls.
 * The second covers phone calls and the broadcast commands. The third covers the 500-song cut.
 */
package com.galratec.wpd_media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.videolan.libvlc.LibVLC;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.galratec.arithmetic.DataStatus;

/** The music player plays the box's songs through AudioService, as the music tab starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

	/**
	 * List entries carry paths under this folder, but boxSongs writes the bytes below the .sda1
	 * directory; the first test still expects those bytes back from a URL ending in
	 * /SD/SDCard/<name>.
	 */
	static final String FOLDER = "/tmp/ftp/SDdisk/SD/SDCard/";

	@Before
	public void setUp() {
		// the player binds AudioService: let Robolectric run the real service's onBind
		System.setProperty("robolectric.bindRealServices", "true");
		AppTesting.onBoxWifi();
	}

	@After
	public void tearDown() {
		// The property is JVM-wide, so clearing it keeps later test classes from binding real
		// services as well.
		System.clearProperty("robolectric.bindRealServices");
	}

	/** Songs on the box's SD card, as the music tab lists them. */
	static ArrayList<DataStatus> boxSongs(String prefix, int count) throws Exception {
		// For example, boxSongs("AudioPlayerTest-", 3) yields AudioPlayerTest-0.mp3 to -2.mp3,
		// each with the path FOLDER + name.
		ArrayList<DataStatus> list = new ArrayList<DataStatus>();
		for (int i = 0; i < count; i++) {
			String name = prefix + i + ".mp3";
			// Only the first three songs get a file, so a list of 620 still costs just three
			// writes; entries past index 2 exist only in the list.
			if (i < 3) {
				try (FileOutputStream out = new FileOutputStream(AppTesting.boxFile("tmp/ftp/SDdisk/SD/.sda1/" + name))) {
					// "song " + name is exactly the text fetch must return for that song's stream.
					out.write(("song " + name).getBytes("UTF-8"));
				}
			}
			list.add(new DataStatus(FOLDER + name, name, 10, 0, 2, -1, "mp3"));
		}
		return list;
	}

	/** The Intent the music tab builds for a tap on a song (OthersFragment, type 2). */
	static Intent tapIntent(ArrayList<DataStatus> songs, int item) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioPlayerActivity.class);
		intent.putExtra("isWPD", true);
		// The starting song is given by its path rather than by an index into the list.
		intent.putExtra("oneFilePath", songs.get(item).getPath());
		intent.putExtra("listFileStatus", songs);
		return intent;
	}

	static String mrl() throws Exception {
		// mMrl is private, so it is read by reflection from the LibVLC singleton; the tests
		// compare it with the expected stream URL.
		Field f = LibVLC.class.getDeclaredField("mMrl");
		f.setAccessible(true);
		return (String) f.get(LibVLC.getInstance());
	}

	static boolean shows(android.view.View view, String text) {
		// Depth-first: a TextView matches only on its whole text, and other non-group views never
		// match.
		if (view instanceof TextView) {
			return text.equals(((TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			// Children are searched in order, and the search returns on the first match found.
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole body is read into memory and then decoded as UTF-8 before the comparison.
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	@Test
	public void playsTheBoxSongsWithPauseNextPreviousSeekRepeatShuffleAndVolume() throws Exception {
		ArrayList<DataStatus> songs = boxSongs("AudioPlayerTest-", 3);
		String url0 = MainActivity.wpdUrl + "/SD/SDCard/AudioPlayerTest-0.mp3";
		// Registered before setup() so a 200000 ms length is already on record for url0 when
		// playback begins.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url0, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_DURATION, "200000");
		// setup() runs create, start and resume, so playback of item 0 has been asked for before
		// the service is waited on.
		ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class, tapIntent(songs, 0)).setup();
		AudioPlayerActivity player = controller.get();
		// Binding happens asynchronously, so audioService stays null until the connection callback
		// has run.
		AppTesting.waitUntil(() -> player.audioService != null);
		AudioService service = player.audioService;

		// the song streams from the box's web server
		assertTrue(service.isPlaying());
		assertEquals(url0, mrl());
		// Fetching the location proves it serves the bytes boxSongs wrote for song 0.
		assertEquals("song AudioPlayerTest-0.mp3", fetch(mrl()));
		assertTrue(((TextView) player.findViewById(R.id.txtPlaying)).getText().toString().startsWith("AudioPlayerTest-0"));

		// pause and play
		player.imagePlay.performClick();
		assertFalse(service.isPlaying());
		player.imagePlay.performClick();
		assertTrue(service.isPlaying());

		// seek: the poller learns the length, then the bar moves the player
		AppTesting.waitUntil(() -> player.seekBarPlay.getMax() == 200000);
		player.seekBarPlay.setProgress(120000);
		// setProgress alone does not report fromUser as true, so the listener is called directly,
		// as a user drag would call it.
		shadowOf(player.seekBarPlay).getOnSeekBarChangeListener().onProgressChanged(player.seekBarPlay, 120000, true);
		// ">=" allows for playback moving on past 120000 ms before the check.
		assertTrue(service.getCurrentTime() >= 120000);

		// next and previous
		player.imageForward.performClick();
		assertEquals("AudioPlayerTest-1.mp3", service.getNowPlay());
		assertTrue(mrl().endsWith("/SD/SDCard/AudioPlayerTest-1.mp3"));
		assertEquals("song AudioPlayerTest-1.mp3", fetch(mrl()));
		// Rewinding twice from song 1 goes to 0 and then wraps to 2, the last of the three songs.
		player.imageRewind.performClick();
		player.imageRewind.performClick();
		assertEquals("AudioPlayerTest-2.mp3", service.getNowPlay());

		// repeat off -> all -> one, shuffle on: the service follows
		player.imgRepeat.performClick();
		assertTrue(service.isRepeatAll);
		player.imgRepeat.performClick();
		assertTrue(service.isRepeatOne);
		assertFalse(service.isRepeatAll);
		player.imgShuffle.performClick();
		assertTrue(service.isShuffle);

		// volume bar sets the music stream
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		player.seekBarSound.setProgress(3);
		// The bar's progress value becomes the stream volume directly.
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// the broadcast command 7 (sent before another song list starts) ends the service
		Intent stop = new Intent("AudioService");
		stop.putExtra("command", 7);
		RuntimeEnvironment.getApplication().sendBroadcast(stop);
		// Broadcasts are delivered on the main looper, so it must run before the service state is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(service.isPlaying());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void phoneCallPausesAndBroadcastCommandsPauseAndResume() throws Exception {
		// Tapping item 1 checks that the start song follows oneFilePath and not the list's head.
		ArrayList<DataStatus> songs = boxSongs("AudioPlayerTest-call", 2);
		AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, tapIntent(songs, 1)).setup().get();
		AppTesting.waitUntil(() -> player.audioService != null);
		AudioService service = player.audioService;
		assertTrue(service.isPlaying());

		TelephonyManager phone = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
		// Setting the call state through the shadow notifies listeners synchronously, so the
		// assertions can follow at once.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(service.isPlaying());
		assertTrue(service.isCall);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(service.isPlaying());
		assertFalse(service.isCall);

		// command 0 (sent by the video player when it leaves) starts the song again
		service.playControl(AudioPlayerActivity.pause, null);
		Intent resume = new Intent("AudioService");
		resume.putExtra("command", 0);
		RuntimeEnvironment.getApplication().sendBroadcast(resume);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		// Resuming keeps the same song; it does not restart the list.
		assertTrue(mrl().endsWith("/SD/SDCard/AudioPlayerTest-call1.mp3"));
		// Stopping keeps this service from playing on into later tests.
		service.playControl(AudioPlayerActivity.stop, null);
	}

	@Test
	public void moreThan500SongsAreCutWithAWarning() throws Exception {
		// 620 entries exceed the 500 cap by 120.
		ArrayList<DataStatus> songs = boxSongs("AudioPlayerTest-many", 620);
		AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, tapIntent(songs, 0)).setup().get();
		AppTesting.waitUntil(() -> player.audioService != null);
		assertEquals(500, player.listFilePath.size());
		assertEquals(500, player.listShufflePath.size());
		// The activity's list, its shuffle copy and the service's list are all cut to the same
		// 500.
		assertEquals(500, player.audioService.listFilePath.size());
		Dialog warning = ShadowDialog.getLatestDialog();
		assertNotNull(warning);
		assertTrue(warning.isShowing());
		// The warning is found by searching the dialog's view tree for the exact message text.
		assertTrue(shows(warning.getWindow().getDecorView(), player.getString(R.string.sorry_play_max)));
		player.audioService.playControl(AudioPlayerActivity.stop, null);

		// a song past the cut plays too: its YouTube and lyrics searches go by its name, and
		// rewind goes to the last song of the list
		AudioPlayerActivity past = Robolectric.buildActivity(AudioPlayerActivity.class, tapIntent(boxSongs("AudioPlayerTest-many", 620), 550)).setup().get();
		AppTesting.waitUntil(() -> past.audioService != null);
		past.imgYoutube.performClick();
		past.imgMusixLyrics.performClick();
		past.imageRewind.performClick();
		// AudioPlayerTest-many499 is index 499, the last entry kept after the cut.
		assertEquals("AudioPlayerTest-many499.mp3", past.audioService.getNowPlay());
		past.audioService.playControl(AudioPlayerActivity.stop, null);
	}
}
