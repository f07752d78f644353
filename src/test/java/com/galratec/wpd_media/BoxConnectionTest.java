package com.galratec.wpd_media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.ListView;

/** With the phone on the box's Wi-Fi, the main screen finds the box and shows its storage. */
@RunWith(RobolectricTestRunner.class)
public class BoxConnectionTest {

	@Test
	public void mainScreenFindsTheBoxAndShowsItsStorage() throws Exception {
		File photo = AppTesting.boxFile("tmp/ftp/SDdisk/SD/.sda1/connection-test.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[] {1, 2, 3});
		}
		AppTesting.joinWifi("\"SmartBox\"");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTesting.waitUntil(() -> main.isBrowseFinish);
		assertEquals(2, MainActivity.productVersion);
		assertEquals(2, MainActivity.listStorageData.size());

		// the sliding menu lists the storages; picking one browses it into the tabs
		ListView storages = (ListView) main.mf.getView().findViewById(R.id.listView);
		assertEquals(2, storages.getCount());
		storages.performItemClick(null, 0, 0);
		AppTesting.waitUntil(() -> main.isBrowseFinish && main.listPhotoStatus != null && !main.listPhotoStatus.isEmpty());
		assertTrue(main.listPhotoStatus.stream().anyMatch(p -> p.getOnlyName().equals("connection-test.jpg")));
		System.out.println(AppTesting.describe(main));
	}
}
