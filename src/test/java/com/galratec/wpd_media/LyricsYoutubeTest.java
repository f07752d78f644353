/*
 * Plays one song through AudioPlayerActivity and checks the lyrics and YouTube search dialogs that
 * its buttons open. Each test sets the system property robolectric.bindRealServices and clears it
 * afterwards. playing waits until the activity's audioService is set before returning. Each test
 * clicks a player button and idles the main looper so the dialog fragment can be found by its tag.
 * It then polls that fragment's fields, because the search results arrive asynchronously. The
 * lyrics tests stop playback through audioService at the end.
 */
package com.galratec.wpd_media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galratec.arithmetic.DataStatus;

/** The music player's lyrics button searches the lyrics service for the song. */
@RunWith(RobolectricTestRunner.class)
public class LyricsYoutubeTest {

	@Before
	public void setUp() {
		System.setProperty("robolectric.bindRealServices", "true");
		AppTesting.onBoxWifi();
	}

	@After
	public void tearDown() {
		// Cleared after each test so the property does not carry over into other test classes run
		// in the same JVM.
		System.clearProperty("robolectric.bindRealServices");
	}

	static AudioPlayerActivity playing(String name) throws Exception {
		ArrayList<DataStatus> songs = new ArrayList<DataStatus>();
		songs.add(new DataStatus(AudioPlayerTest.FOLDER + name, name, 10, 0, 2, -1, "mp3"));
		AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, AudioPlayerTest.tapIntent(songs, 0)).setup().get();
		// The player's buttons are only used after the service connection has set audioService.
		AppTesting.waitUntil(() -> player.audioService != null);
		return player;
	}

	static TextView rowTitle(ListView list, int row) {
		// Inflates a fresh row through the adapter, with no recycled view, and reads its title
		// view.
		return (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.txtTitle);
	}

	@Test
	public void lyricsAreFoundForTheSongAndShown() throws Exception {
		AudioPlayerActivity player = playing("Scarborough_Fair.mp3");
		player.imgMusixLyrics.performClick();
		// Running the queued main-thread work is needed before findFragmentByTag can see the
		// dialog that the click added.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		SearchLyricsDialogFragment lyrics = (SearchLyricsDialogFragment) player.getSupportFragmentManager().findFragmentByTag("SearchLyricsActivity");
		AppTesting.waitUntil(() -> lyrics.isSearchFinish);
		assertEquals(View.VISIBLE, lyrics.listView.getVisibility());
		// The search must give exactly one hit, with the title as shown in the row.
		assertEquals(1, lyrics.listView.getCount());
		assertEquals("Scarborough Fair", rowTitle(lyrics.listView, 0).getText().toString());

		// Tapping the row swaps the list for the lyrics view, which loads asynchronously.
		lyrics.listView.performItemClick(null, 0, 0);
		AppTesting.waitUntil(() -> lyrics.scrollLyrics.getVisibility() == View.VISIBLE);
		assertTrue(lyrics.txtLyrics.getText().toString().startsWith("Are you going to Scarborough Fair?"));
		// back returns to the list, then closes
		lyrics.imgBack.performClick();
		assertEquals(View.VISIBLE, lyrics.listView.getVisibility());
		player.audioService.playControl(AudioPlayerActivity.stop, null);
	}

	@Test
	public void lyricsSearchWithoutResultSaysSo() throws Exception {
		// A song name meant to match no lyrics: the empty-text view is shown and the list becomes
		// INVISIBLE rather than GONE.
		AudioPlayerActivity player = playing("LyricsYoutubeTest_zzqx.mp3");
		player.imgMusixLyrics.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		SearchLyricsDialogFragment lyrics = (SearchLyricsDialogFragment) player.getSupportFragmentManager().findFragmentByTag("SearchLyricsActivity");
		AppTesting.waitUntil(() -> lyrics.isSearchFinish);
		assertEquals(View.VISIBLE, lyrics.txtEmpty.getVisibility());
		assertEquals(View.INVISIBLE, lyrics.listView.getVisibility());
		player.audioService.playControl(AudioPlayerActivity.stop, null);
	}

	@Test
	public void youtubeSearchListsVideosAndAPickOpensIt() throws Exception {
		AudioPlayerActivity player = playing("Scarborough_Fair.mp3");
		player.imgYoutube.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		SearchYoutubeDialogFragment youtube = (SearchYoutubeDialogFragment) player.getSupportFragmentManager().findFragmentByTag("SearchYoutubeDialogFragment");
		// Both the adapter and its first rows arrive asynchronously, so the wait checks for a
		// non-null adapter and at least one row.
		AppTesting.waitUntil(() -> youtube.listView.getAdapter() != null && youtube.listView.getAdapter().getCount() > 0);
		assertTrue(rowTitle(youtube.listView, 0).getText().toString().contains("Scarborough"));

		youtube.listView.performItemClick(null, 0, 0);
		// Picking a video starts an activity whose data Uri carries that video's id.
		android.content.Intent opened = shadowOf(player).getNextStartedActivity();
		assertTrue(opened.getData().toString().contains("vScarbo0004"));
	}
}
