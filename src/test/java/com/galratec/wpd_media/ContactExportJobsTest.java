/*
 * Drives the contacts dialog of MainActivity under Robolectric, after joining the box's Wi-Fi
 * network. The export test installs PhoneContacts as the phone's contacts provider, ticks every
 * row and waits for one Box_*.csv file to appear in the box's SD folder. The import test writes a
 * CSV there first, then checks the rows the dialog parsed from it. Both tests go through mainOnBox
 * and then show, in that order, so the dialog is attached to a started activity whose first browse
 * has finished.
 */
package com.galratec.wpd_media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.galratec.arithmetic.ContactData;

/** The contacts dialog: the phone's contacts exported to a CSV on the box, and a box CSV listed for import. */
@RunWith(RobolectricTestRunner.class)
public class ContactExportJobsTest {

	/**
	 * Joins the box network by its quoted SSID, builds MainActivity through its full lifecycle and
	 * blocks until isBrowseFinish is set.
	 */
	static MainActivity mainOnBox() throws Exception {
		AppTesting.joinWifi("\"SmartBox\"");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTesting.waitUntil(() -> main.isBrowseFinish);
		return main;
	}

	/**
	 * Each call here passes true as newInstance's second argument. devicePath is the box folder to
	 * write to when exporting, or the box CSV file when importing. The wait for isGetContactFinish
	 * and an enabled btnPort lets callers read the adapter and click without racing the load.
	 */
	static ContactExportDialogFragment show(MainActivity main, boolean isExport, String devicePath) throws Exception {
		ContactExportDialogFragment dialog = ContactExportDialogFragment.newInstance(isExport, true, devicePath);
		dialog.show(main.getSupportFragmentManager(), ContactExportDialogFragment.TAG);
		AppTesting.waitUntil(() -> dialog.isGetContactFinish && dialog.btnPort.isEnabled());
		return dialog;
	}

	@Test
	public void exportWritesTheChosenContactsAsCsvOnTheBox() throws Exception {
		// Registered before the activity is built, so the dialog's contact queries are answered
		// from PEOPLE.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		File sd = AppTesting.boxFile(TransferJobsTest.BOX_SD);
		MainActivity main = mainOnBox();
		// Clears Box_*.csv files left by an earlier run, because the wait below expects exactly
		// one match.
		for (File old : sd.listFiles((d, n) -> n.matches("Box_.*\\.csv"))) {
			old.delete();
		}

		ContactExportDialogFragment dialog = show(main, true, "/" + MainActivity.wpdSto);
		// One row per PEOPLE entry.
		assertEquals(2, dialog.listView.getAdapter().getCount());
		dialog.btnSelectAll.performClick();
		dialog.btnPort.performClick();

		// A one-element array lets the lambda hand the found file out. The nonzero length check
		// keeps the read below off an empty file.
		File[] written = new File[1];
		AppTesting.waitUntil(() -> {
			File[] csv = sd.listFiles((d, n) -> n.matches("Box_.*\\.csv"));
			return csv.length == 1 && (written[0] = csv[0]).length() > 0;
		});
		// a name with a comma is quoted, as CSV does
		assertEquals("Ann,123,ann@example.com\n\"Lee, Bob\",,\n", new String(Files.readAllBytes(written[0].toPath()), "UTF-8"));
		// Deleted so the next run starts with no exported CSV.
		written[0].delete();

		// a folder gone from the box: the export says it failed
		ContactExportDialogFragment gone = show(main, true, "/" + MainActivity.wpdSto + "/contactexport-gone");
		gone.btnSelectAll.performClick();
		gone.btnPort.performClick();
		// This test never creates contactexport-gone, and the export there is expected to end with
		// the upload_failed toast.
		AppTesting.waitUntil(() -> main.getString(R.string.upload_failed).equals(AppTesting.latestToast()));
	}

	@Test
	public void importListsTheRowsOfTheBoxsCsvAndOnlyCloses() throws Exception {
		// The first row's quoted name holds a comma and has an empty e-mail field. The second row
		// has no number.
		File csv = AppTesting.boxFile(TransferJobsTest.BOX_SD + "contactexport-in.csv");
		TransferJobsTest.write(csv, "\"Lee, Cy\",555,\nDee,,dee@example.com\n".getBytes("UTF-8"));
		MainActivity main = mainOnBox();

		// Names the file written above by its path as the box lists it.
		ContactExportDialogFragment dialog = show(main, false, "/tmp/ftp/SDdisk/SD/SDCard/contactexport-in.csv");
		// With isExport false, the action button reads dialog_import.
		assertEquals(main.getString(R.string.dialog_import), dialog.btnPort.getText().toString());
		assertEquals(2, dialog.listView.getAdapter().getCount());
		// Rows keep file order, and the quotes are removed while the comma inside them is kept.
		ContactData cy = (ContactData) dialog.listView.getAdapter().getItem(0);
		assertEquals("Lee, Cy", cy.getName());
		assertEquals("555", cy.getNumber());
		ContactData dee = (ContactData) dialog.listView.getAdapter().getItem(1);
		assertEquals("Dee", dee.getName());
		// An empty field becomes an empty string, not null.
		assertEquals("", dee.getNumber());
		assertEquals("dee@example.com", dee.getEmail());

		// The test only checks that the import click takes the dialog out of the fragment manager.
		dialog.btnPort.performClick();
		AppTesting.waitUntil(() -> !dialog.isAdded());
		assertFalse(dialog.isVisible());

		// a blank line in the file is left out
		TransferJobsTest.write(csv, "Cy,555,\n\nDee,,dee@example.com\n".getBytes("UTF-8"));
		// The file is rewritten with a blank line between the rows, and the count stays 2.
		ContactExportDialogFragment spaced = show(main, false, "/tmp/ftp/SDdisk/SD/SDCard/contactexport-in.csv");
		assertEquals(2, spaced.listView.getAdapter().getCount());
		assertTrue(csv.delete());
	}

	/** The phone's contacts: raw contacts, their names, first phone number and first e-mail address. */
	public static class PhoneContacts extends TransferJobsTest.Contacts {
		/**
		 * Each entry holds a raw contact id, a name, a phone and an e-mail, where null means no
		 * such row. "Lee, Bob" contains a comma, so its exported line is quoted and ends ",," for
		 * the missing fields.
		 */
		static final String[][] PEOPLE = {{"1", "Ann", "123", "ann@example.com"}, {"2", "Lee, Bob", null, null}};

		/**
		 * Answers by URI path. /raw_contacts returns every id, and the other paths return only the
		 * person whose id equals selectionArgs[0]. MatrixCursor.addRow needs exactly as many
		 * values as the projection has columns, so every query must project two columns.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			String path = uri.getPath();
			MatrixCursor rows = new MatrixCursor(projection);
			for (String[] person : PEOPLE) {
				if (path.equals("/raw_contacts")) {
					rows.addRow(new Object[] {person[0], 0});
				} else if (selectionArgs != null && selectionArgs[0].equals(person[0])) {
					if (path.equals("/contacts")) {
						rows.addRow(new Object[] {person[1], null});
					} else if (path.equals("/data/phones") && person[2] != null) {
						rows.addRow(new Object[] {person[2], 2});
					} else if (path.equals("/data/emails") && person[3] != null) {
						rows.addRow(new Object[] {person[3], 1});
					}
				}
			}
			// An unknown path or null selectionArgs gives an empty cursor that still has the
			// projection's columns.
			return rows;
		}
	}
}
