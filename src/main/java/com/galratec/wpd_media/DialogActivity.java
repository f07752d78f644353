package com.galratec.wpd_media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

/**
 * Shows the "title" and "messange" extras of the services in a dialog and closes with it.
 * With "fileTransfer", OK asks the service named by "TAG" to cancel its transfer. With
 * "isDownloadPdf", OK opens "pathFilename" as "mimeType".
 */
public class DialogActivity extends Activity {

	public static String TAG = "DialogActivity";

	/**
	 * Set when a dialog is created. MainActivity resets it on resume; until then MainActivity
	 * and PreviewActivity skip their resume-time reconnect.
	 */
	public static boolean isDialogCreate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isDialogCreate = true;

		final Intent intent = getIntent();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(MainActivity.iconAddress);
		builder.setTitle(intent.getStringExtra("title"));
		builder.setMessage(intent.getStringExtra("messange"));

		if (intent.getBooleanExtra("fileTransfer", false)) {
			builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The service's receiver listens for its own TAG as the action.
					Intent cancel = new Intent(intent.getStringExtra("TAG"));
					cancel.putExtra("cancel", true);
					cancel.putExtra("isContactBackup", intent.getBooleanExtra("isContactBackup", false));
					sendBroadcast(cancel);
					LOG.d(TAG, "cancel " + intent.getStringExtra("TAG"));
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
		} else if (intent.getBooleanExtra("isDownloadPdf", false)) {
			builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent open = new Intent(Intent.ACTION_VIEW);
					open.setDataAndType(Uri.fromFile(new File(intent.getStringExtra("pathFilename"))),
							intent.getStringExtra("mimeType"));
					try {
						startActivity(open);
					} catch (ActivityNotFoundException e) {
						LOG.e(TAG, "open file: " + e.toString());
						Toast.makeText(DialogActivity.this, getResources().getString(R.string.no_support_pdf),
								Toast.LENGTH_LONG).show();
					}
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
		} else {
			builder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
		}

		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}
}
