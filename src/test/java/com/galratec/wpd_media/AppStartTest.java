/*
 * Starts the app under Robolectric: the splash shows its image and then opens MainActivity, and
 * the main screen finishes its search and shows its empty state and toast.
 */
package com.galratec.wpd_media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

/** The app's start: the splash, then the main screen; here with no box answering. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void splashShowsItsImageThenOpensMainScreen() throws Exception {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ImageView image = (ImageView) launcher.findViewById(R.id.imgLauncher);
		assertNotNull(image.getDrawable());

		Intent next = null;
		// Polls for up to 10 seconds, idling the main looper every 100 ms so the splash's posted
		// work can run and start the next activity.
		long end = System.currentTimeMillis() + 10000;
		while (next == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(launcher).getNextStartedActivity();
		}
		assertNotNull(next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void mainScreenComesUpAndSaysWhenNoBoxAnswers() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until the main screen's browse has finished, idling the looper in the meantime.
		AppTesting.waitUntil(() -> main.isBrowseFinish);

		// The navigation list holds four entries.
		assertEquals(4, main.getSupportActionBar().getNavigationItemCount());
		assertNotNull(main.getSlidingMenu());
		assertNotNull(main.findViewById(R.id.menu_frame));
		assertEquals(View.VISIBLE, main.findViewById(R.id.imgDefault).getVisibility());
		// The last toast is read from its view, which is why AppTesting.latestToast is used here.
		assertEquals(main.getString(R.string.check_device), AppTesting.latestToast());
		System.out.println(AppTesting.describe(main));
	}
}
