/*
 * Uploads data from the phone to a device's FTP server as an Android service, either backing up
 * every contact into one vCard file or sending a batch of local files. onStartCommand opens the
 * shared FtpClientModule connection, posts an ongoing progress notification and starts one of two
 * AsyncTasks, ContactBackUp or UploadTask, which do the FTP work off the main thread. Progress,
 * success, failure and cancellation reach mHandler as Messages whose what codes choose a
 * notification update or a DialogActivity result dialog; every case but the progress one stops the
 * service. A broadcast with action TAG and a true cancel extra lets ServiceReceiver cancel the
 * running task, and UploadTask's onCancelled then deletes the remote copies. The tasks and the
 * handler share pocketFTP, builder, mNotificationManager and failedFiles, all set up in
 * onStartCommand before a task starts.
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
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.galratec.arithmetic.DataStatus;
import com.galratec.ftp.FtpClientModule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Started, not bound, service: onBind returns null, and all work begins from the extras of the
 * start intent.
 */
@SuppressLint("NewApi")
public class UploadService extends Service {
	/**
	 * Set only when the start intent asks for a contact backup; ServiceReceiver checks it for null
	 * before cancelling.
	 */
	ContactBackUp contactBackUp;
	/**
	 * Set only for a file upload; ServiceReceiver checks it for null before cancelling.
	 */
	UploadTask upload;
	/**
	 * Files the user may overwrite on the server; each index pairs with the same index of
	 * selectOverwrite. Replaced by the list from the start intent.
	 */
	ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
	/**
	 * Files that go up without an overwrite question; all of them are uploaded.
	 */
	ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();

	int[] eachSize;
	boolean[] selectOverwrite;
	RemoteViews contentView;
	/**
	 * Opened in onStartCommand, used by the tasks on their background threads, and disconnected by
	 * mHandler or by ContactBackUp's onPostExecute when the work ends.
	 */
	FtpClientModule pocketFTP;
	ServiceReceiver serviceReceiver;
	/**
	 * Names reported in the failure dialog; UploadTask clears it in onPreExecute and adds to it on
	 * cancel or on a size mismatch.
	 */
	ArrayList<String> failedFiles = new ArrayList<String>();
	int numFile = 0;
	int totalSize = 0;
	/**
	 * When true, the success dialog intent carries isSharedToMe as well.
	 */
	boolean isSharedToMe;
	boolean isContactBackup;
	/**
	 * Remote folder for every file; when null, UploadTask builds a folder per file from its type
	 * code.
	 */
	String uploadPath;
	UsefulClass useful = new UsefulClass();
	public static String TAG = "UploadService";

	/**
	 * Third publishProgress value, telling onProgressUpdate which list the index refers to.
	 */
	final int nonOverwrite = 0;
	final int overwrite = 1;
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes; once this many bytes are sent before the first
	 * ten-percent step, one extra progress update is published.
	 */
	final int firstUpdatedSize = 5 * 1024 * 1024;

	NotificationCompat.Builder builder;
	Notification notification;
	public static int notificationID = 110;
	NotificationManager mNotificationManager;
	/**
	 * what codes for mHandler used by UploadTask and by a failed connect.
	 */
	private final int updateProgress = 0;
	private final int uploadFinish = 1;
	private final int uploadFailed = 2;
	private final int uploadReject = 3;
	private final int uploadCancel = 4;

	/**
	 * what codes for the contact backup; mHandler's switch routes them to their own dialogs.
	 */
	private final int contactUpdateProgress = 4;
	private final int contactFinish = 5;
	private final int contactFailed = 6;
	private final int contactCancel = 7;

	@Override
	public void onCreate() {
		super.onCreate();
		// Only created here; it is registered at the end of onStartCommand, after a successful
		// connect.
		serviceReceiver = new ServiceReceiver();
		// 廣播
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart after the process was killed brings no intent, and nothing to resume.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// Picks the mode: contact backup when true, file upload otherwise.
		isContactBackup = intent.getBooleanExtra("isContactBackup", false);
		isSharedToMe = intent.getBooleanExtra("isSharedToMe", false);
		uploadPath = intent.getStringExtra("uploadPath");
		// A new connection per start, on port 21, with the device address and password held by
		// MainActivity.
		pocketFTP = new FtpClientModule();
		boolean connectSuccess = pocketFTP.connect(MainActivity.wpdIP, 21, "root",
				MainActivity.wpdPsd);

		// On a failed connect the failure message is posted to mHandler, which runs after this
		// method returns, shows the dialog, disconnects and stops the service.
		if (!connectSuccess) {
			if (isContactBackup) {
				Message msg = new Message();
				msg.what = contactFailed;
				mHandler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = uploadFailed;
				mHandler.sendMessage(msg);
			}
			// stopSelf does not leave this method, so it returns here.
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}

		// Both settings must be in place before any transfer; binary type keeps file bytes
		// unchanged on the way to the server.
		boolean setType = false;
		try {
			// binary file type, stream transfer mode
			setType = pocketFTP.getFTP().setFileType(FTP.BINARY_FILE_TYPE);
			setType = pocketFTP.getFTP().setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
		} catch (IOException e) {
			LOG.e(TAG, "set type error: " + e.toString());

		}
		if (!setType) {
			LOG.e(TAG, "set type error: failed");

		}

		// Passive mode makes the client open each data connection to the server, set once here
		// before either task starts a transfer.
		pocketFTP.getFTP().enterLocalPassiveMode();

		if (isContactBackup) {

			// Determinate bar from 0 to 100; onProgressUpdate of ContactBackUp later replaces the
			// range with the contact count.
			builder = new NotificationCompat.Builder(this);

			builder.setTicker(getResources().getString(R.string.now_backup));
			builder.setSmallIcon(R.drawable.ic_notification_backup);

			builder.setContentTitle(getResources().getString(R.string.now_backup));
			builder.setProgress(100, 0, false);

			builder.setWhen(System.currentTimeMillis());
			// Ongoing keeps the notification from being swiped away while the backup runs; it is
			// removed with cancel(notificationID).
			builder.setOngoing(true);

			// Tapping the notification opens DialogActivity with the cancel question; the extras
			// include TAG and isContactBackup so a cancel can be sent back to this service's
			// receiver.
			Intent notifyIntent = new Intent(getApplicationContext(),
					DialogActivity.class);
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notifyIntent.putExtra("fileTransfer", true);
			notifyIntent.putExtra("isContactBackup", true);
			notifyIntent.putExtra("TAG", TAG);
			notifyIntent.putExtra("title", getResources().getString(R.string.dialog_cancel));
			notifyIntent.putExtra("messange", getResources().getString(R.string.dialog_cancel_backup));
			// Request code 0 is used for both modes, and FLAG_UPDATE_CURRENT replaces the extras
			// of an existing PendingIntent, so the latest start's extras apply.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);

			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			mNotificationManager.notify(notificationID, builder.build());

			// Starts the backup on an AsyncTask thread; its callbacks run on the main thread and
			// post to mHandler.
			contactBackUp = new ContactBackUp();
			contactBackUp.execute();
		} else {
			// Both lists arrive as Serializable extras and replace the empty lists set at field
			// initialisation.
			overwriteFiles = (ArrayList<DataStatus>) intent
					.getSerializableExtra("overwriteFiles");
			nonOverwriteFiles = (ArrayList<DataStatus>) intent
					.getSerializableExtra("nonOverwriteFiles");

			// Parallel to overwriteFiles: index i says whether overwriteFiles.get(i) is uploaded.
			selectOverwrite = intent.getBooleanArrayExtra("selectOverwrite");

			builder = new NotificationCompat.Builder(this);

			builder.setTicker(getResources().getString(R.string.uploading));
			builder.setSmallIcon(R.drawable.ic_notification_upload);

			builder.setContentTitle(getResources().getString(R.string.uploading));
			builder.setProgress(100, 0, false);

			builder.setWhen(System.currentTimeMillis());
			builder.setOngoing(true);

			Intent notifyIntent = new Intent(getApplicationContext(),
					DialogActivity.class);
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notifyIntent.putExtra("fileTransfer", true);
			notifyIntent.putExtra("TAG", TAG);
			notifyIntent.putExtra("title", getResources().getString(R.string.dialog_cancel));
			notifyIntent.putExtra("messange", getResources().getString(R.string.dialog_cancel_upload));
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);

			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			mNotificationManager.notify(notificationID, builder.build());

			// The task reads selectOverwrite and both lists in its constructor, so they must be
			// set before this line.
			upload = new UploadTask(UploadService.this, overwriteFiles,
					nonOverwriteFiles, selectOverwrite);
			upload.execute();

		}

		// register receiver
		IntentFilter intentFilter = new IntentFilter();
		// The action equals TAG, "UploadService", which is the value the notification's
		// DialogActivity intent carries in its TAG extra.
		intentFilter.addAction(TAG);
		registerReceiver(serviceReceiver, intentFilter);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver was registered only when the connect succeeded, so unregistering can throw
		// IllegalArgumentException after a failed connect; that case is logged and ignored.
		if (serviceReceiver != null) {
			try {
				unregisterReceiver(serviceReceiver);
			} catch (IllegalArgumentException e) {
				LOG.e(TAG, "unregister receiver error: " + e.toString());
			}
		}
	}

	/**
	 * Writes one vCard file for the contacts in the contacts provider, appending one entry per
	 * contact to a single remote file in uploadPath.
	 */
	@SuppressLint("SimpleDateFormat")
	public class ContactBackUp extends AsyncTask<Void, Integer, String> {

		/**
		 * Created in doInBackground but never filled.
		 */
		ArrayList<String> listVCardData;
		/**
		 * Kept as a field so onCancelled and onPostExecute can close it whichever way the task
		 * ends.
		 */
		Cursor cursor;
		String strVCard = "";
		/**
		 * Reset in onPreExecute; read in onPostExecute to choose the failure message or the
		 * success dialog.
		 */
		boolean isFailed;

		@Override
		protected String doInBackground(Void... params) {
			listVCardData = new ArrayList<String>();

			// Queries every row of the contacts table, one row per contact, with no filter or sort
			// order.
			cursor = getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, null, null, null,
					null);
			Date date = new Date();
			// kk is the hour from 1 to 24, so the name Contact_<date-time>.vcf changes every
			// second.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss",
					Locale.US);

			// A missing uploadPath folder fails the backup at once; unlike UploadTask, no folder
			// is created.
			if (!pocketFTP.changeWorkDir(uploadPath)) {
				isFailed = true;
			}
			if (!isFailed) {
				String newContactFile = uploadPath + "/" + "Contact_"
						+ df.format(date) + ".vcf";
				// With no contacts nothing is written and isFailed stays false, so the success
				// dialog is still shown.
				if (cursor != null && cursor.getCount() > 0) {
					// Sets the notification range to the contact count before the first entry; the
					// step after entry i reports i, so three contacts show 0/3, 0/3, 1/3 and 2/3.
					publishProgress(cursor.getCount(), 0);
					cursor.moveToFirst();

					try {

						// The cursor holds one row per contact, with or without a phone number.
						for (int i = 0; i < cursor.getCount() && !isCancelled(); i++) {

							// lookup is the lookup key column, which CONTENT_VCARD_URI takes to
							// return that one contact as vCard text.
							String lookupKey = cursor.getString(cursor
									.getColumnIndex("lookup"));
							Uri uri = Uri.withAppendedPath(
									ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

							AssetFileDescriptor fd;
							fd = getContentResolver().openAssetFileDescriptor(
									uri, "r");

							FileDescriptor fdd = fd.getFileDescriptor();
							InputStream fis = new FileInputStream(fdd);
							// Reads the whole vCard into memory before any network call, so the
							// provider stream is closed before the FTP append starts.
							byte[] buffer = useful.readAll(fis);
							fis.close();
							fd.close();

							if (!isCancelled()) {
								InputStream is = new ByteArrayInputStream(buffer);
								// Appends to the same remote file for every contact, so a failure
								// part way leaves a file holding only the earlier contacts.
								if (!pocketFTP.appendFile(newContactFile, is)) {
									isFailed = true;
									return null;
								}
							}else{
								return null;
							}
							

							publishProgress(cursor.getCount(), i);
							cursor.moveToNext();
						}
					} catch (Exception e) {
						LOG.w(TAG, "[ContactBackUp]" + e.toString());
						isFailed = true;
					}

				} else {
					LOG.w(TAG, "[ContactBackUp] no contacts");
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			isFailed = false;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			// A late progress call after a cancel is dropped so it cannot re-post the notification
			// that the cancel path removes.
			if (!isCancelled()) {
				builder.setContentTitle(getResources().getString(
						R.string.now_backup)
						+ "(" + values[1] + "/" + values[0] + ")");
				builder.setProgress(values[0], values[1], false);
				mNotificationManager.notify(notificationID, builder.build());
			}
		}

		@Override
		protected void onCancelled(String result) {

			// Runs instead of onPostExecute after cancel(true); it closes the cursor and lets
			// mHandler show the cancel dialog, disconnect and stop the service.
			super.onCancelled(result);
			if (cursor != null)
				cursor.close();
			Message msg = new Message();
			msg.what = contactCancel;
			mHandler.sendMessage(msg);
		}

		@Override
		protected void onPostExecute(String result) {
			if (cursor != null)
				cursor.close();
			// Failure goes through mHandler, which also disconnects and stops; success does those
			// steps here directly.
			if (isFailed) {
				Message msg = new Message();
				msg.what = contactFailed;
				mHandler.sendMessage(msg);
			} else {
				mNotificationManager.cancel(notificationID);

				Intent showDialog = new Intent();
				showDialog.setClass(getApplicationContext(), DialogActivity.class);
				showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showDialog.putExtra(
						"title",
						getResources().getString(R.string.contact)
								+ " "
								+ getResources().getString(
										R.string.backup_finished));
				showDialog.putExtra(
						"messange",
						getResources().getString(R.string.contact)
								+ " "
								+ getResources().getString(
										R.string.backup_completely));
				getApplicationContext().startActivity(showDialog);
				pocketFTP.disconnect();
				stopSelf();

			}

		}
	}

	/**
	 * Registered for action TAG; only intents with a true cancel extra act, and isContactBackup
	 * chooses which task to cancel.
	 */
	public class ServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isCancel = intent.getBooleanExtra("cancel", false);
			// Cancelling with true interrupts the task thread; its loops also stop on isCancelled,
			// and the task's onCancelled runs in place of onPostExecute.
			if (isCancel && intent.getAction().equals(TAG)) {
				if (intent.getBooleanExtra("isContactBackup", false)) {
					if (contactBackUp != null && !contactBackUp.isCancelled())
						contactBackUp.cancel(true);
				} else {
					if (upload != null && !upload.isCancelled())
						upload.cancel(true);
				}

			}
		}

	}

	/**
	 * Uploads the selected files one after another over pocketFTP, then checks each remote size
	 * against the local size. Its fields eachSize, numFile, totalSize and the two lists shadow the
	 * service fields of the same names, so inside the task only its own copies are used.
	 */
	public class UploadTask extends AsyncTask<Void, Integer, String> {

		Context context;
		ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
		ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();

		/**
		 * Local size per file: non-overwrite files at 0 to n-1, selected overwrite files at n + i,
		 * where n is the non-overwrite count; with no non-overwrite files overwrite file i is at
		 * i.
		 */
		long[] eachSize;
		int numFile = 0;
		/**
		 * Sum of the sizes of the files that will be sent, filled in onPreExecute and used as the
		 * 100 percent mark.
		 */
		long totalSize = 0;
		final boolean[] selectOverwrite;
		String savePath;
		boolean isError;
		boolean hasPhoto = false;

		/**
		 * Guards the one extra early progress update at 5 MiB so it fires at most once for the
		 * whole batch.
		 */
		boolean isFirstUpdated;

		/**
		 * Both lists must be non-null; selectOverwrite must have no more entries than
		 * overwriteFiles, since each index reads overwriteFiles.get(i).
		 */
		public UploadTask(Context context,
				ArrayList<DataStatus> overwriteFiles,
				ArrayList<DataStatus> nonOverwriteFiles,
				boolean selectOverwrite[]) {

			this.context = context;
			this.overwriteFiles = overwriteFiles;
			this.nonOverwriteFiles = nonOverwriteFiles;
			this.selectOverwrite = selectOverwrite;
			// Counts every overwrite candidate, selected or not, so eachSize has a slot for each
			// and unselected slots stay 0.
			numFile = overwriteFiles.size() + nonOverwriteFiles.size();
			eachSize = new long[numFile];
			isError = false;
			isFirstUpdated =false;
		}

		/**
		 * Three branches cover only non-overwrite files, both kinds, and only overwrite files;
		 * each sends a file by switching to its folder, opening a store stream and copying the
		 * local file in buffer-sized chunks.
		 */
		protected String doInBackground(Void... params) {
			try {
				int i;
				// Bytes sent so far across all files, not per file; the progress bar and the
				// percent steps are measured against totalSize with it.
				int addLen = 0;

				// Next fraction of totalSize that triggers an update, raised by 0.1 each time; for
				// totalSize 700 updates fire after 70, 140, 210 bytes and so on.
				double percent = 0.1;
				if (overwriteFiles.size() == 0) {
					for (i = 0; i < nonOverwriteFiles.size() && !isCancelled(); i++) {

						FileInputStream is;
						is = new FileInputStream(new File(
								nonOverwriteFiles.get(i).getPath()));
						// A folder given in the intent is used for every file; otherwise the type
						// code picks Photo, Music, Video, Document or Others below the device save
						// path, and any other code leaves the path ending in a slash.
						String savePath = uploadPath;

						if (nonOverwriteFiles.get(i).getType() == 1) {
							hasPhoto = true;
						}

						if (savePath == null) {
							savePath = MainActivity.getWpdSaveFullPath() + "/";
							switch (nonOverwriteFiles.get(i).getType()) {
							case 1:
								savePath += "Photo";
								break;
							case 2:
								savePath += "Music";
								break;
							case 3:
								savePath += "Video";
								break;
							case 4:
								savePath += "Document";
								break;
							case 5:
								savePath += "Others";
								break;
							}

						}

						// When the folder cannot be entered it is created and entered again; the
						// file is then stored by name alone, relative to that working directory.
						if (!pocketFTP.changeWorkDir(savePath)) {
							pocketFTP.createFile(savePath);
							pocketFTP.changeWorkDir(savePath);
						} 
						OutputStream os;
						// Names that useful.isUpperCase flags are stored in lower case; the cancel
						// and size-check code applies the same rule so they look up the same
						// remote name.
						if(useful.isUpperCase(nonOverwriteFiles.get(i).getOnlyName())){
							
							os = pocketFTP.storeFileStream(nonOverwriteFiles.get(i)
									.getOnlyName().toLowerCase());
						}else{
							os = pocketFTP.storeFileStream(nonOverwriteFiles.get(i)
									.getOnlyName());
						}

						// A null stream means the server refused the store; the reply text is
						// logged and the task ends with isError set.
						if (os == null) {
							LOG.e(TAG,
									"OutputStream null "
											+ nonOverwriteFiles.get(i)
													.getOnlyName()
											+ ","
											+ pocketFTP.getFTP()
													.getReplyString());
							isError = true;
							return null;
						} else {

							// Marks the start of each file so the notification shows the new name
							// even before any bytes go out.
							publishProgress(addLen, i, nonOverwrite);
							int len = 0;
							// The buffer matches the FTP client's buffer size, so each write
							// carries one full client buffer.
							byte[] buffer = new byte[pocketFTP.getFTP()
									.getBufferSize()];
                            LOG.d(TAG,"bufferSize: "+pocketFTP.getFTP().getBufferSize());

                            long timePre = System.currentTimeMillis();

							// Cancellation is checked between chunks, so a cancel leaves a partly
							// written remote file, which onCancelled deletes.
							while ((len = is.read(buffer)) != -1 && !isCancelled()) {

								os.write(buffer, 0, len);
								os.flush();
								addLen += len;

                                long timeNow = System.currentTimeMillis();
                                // percent still 0.1 means no ten-percent step has fired yet; for a
                                // batch of 200 MiB the first step is at 20 MiB, so this gives an
                                // update at 5 MiB.
                                if(percent == 0.1 && !isFirstUpdated && addLen >firstUpdatedSize){
                                    isFirstUpdated = true;
                                    publishProgress(addLen, i, nonOverwrite);

                                }
                                // Also publishes at least once every ten seconds while bytes flow,
                                // so a slow link still updates the notification.
                                if(timeNow -timePre >( 1000 * 10)){
                                    timePre = timeNow;
                                    publishProgress(addLen, i, nonOverwrite);

                                }
                                if (addLen > totalSize * percent) {
                                    publishProgress(addLen, i, nonOverwrite);
										percent += 0.1;
								}

							}
							// With Commons Net, a store stream must be closed and the pending
							// command completed before the next command on the control connection;
							// a false result from the helper counts as a failed transfer.
							is.close();
							os.close();
							if(!useful.ftpCompleteCommand(pocketFTP)){
								LOG.e(TAG,"ftp complete error");
								isError = true;
								return null;
							}
						}
					}

				} else {
					// With both kinds, all non-overwrite files go first and then the selected
					// overwrite files, matching the eachSize layout.
					if (nonOverwriteFiles.size() != 0) {
						for (i = 0; i < nonOverwriteFiles.size()
								&& !isCancelled(); i++) {
							FileInputStream is;

							is = new FileInputStream(new File(
									nonOverwriteFiles.get(i).getPath()));
							String savePath = uploadPath;

							if (nonOverwriteFiles.get(i).getType() == 1) {
								hasPhoto = true;
							}

							if (savePath == null) {
								savePath = MainActivity.getWpdSaveFullPath()
										+ "/";
								switch (nonOverwriteFiles.get(i).getType()) {
								case 1:
									savePath += "Photo";
									break;
								case 2:
									savePath += "Music";
									break;
								case 3:
									savePath += "Video";
									break;
								case 4:
									savePath += "Document";
									break;
								case 5:
									savePath += "Others";
									break;
								}
							}

							if (!pocketFTP.changeWorkDir(savePath)) {
								pocketFTP.createFile(savePath);
								pocketFTP.changeWorkDir(savePath);
							} 
							
							OutputStream os;
							if(useful.isUpperCase(nonOverwriteFiles.get(i).getOnlyName())){
								
								os = pocketFTP.storeFileStream(nonOverwriteFiles.get(i)
										.getOnlyName().toLowerCase());
							}else{
								os = pocketFTP.storeFileStream(nonOverwriteFiles.get(i)
										.getOnlyName());
							}

							if (os == null) {
								LOG.e(TAG,
										"OutputStream null "
												+ nonOverwriteFiles.get(i)
												+ ","
												+ pocketFTP.getFTP()
														.getReplyString());
								isError = true;
								// Here a failure breaks out of this loop only, so the overwrite
								// loop below still starts with isError already set.
								break;
							} else {

								publishProgress(addLen, i, nonOverwrite);
								int len = 0;
								byte[] buffer = new byte[pocketFTP.getFTP()
										.getBufferSize()];

								long timePre = System.currentTimeMillis();

								while ((len = is.read(buffer)) != -1
										&& !isCancelled()) {

									os.write(buffer, 0, len);
									os.flush();
									addLen += len;

                                    long timeNow = System.currentTimeMillis();
                                    if(percent == 0.1 && !isFirstUpdated && addLen >firstUpdatedSize){
                                        isFirstUpdated = true;
                                        publishProgress(addLen, i, nonOverwrite);

                                    }
                                    if (timeNow - timePre > (1000 * 10)) {
											timePre = timeNow;
											publishProgress(addLen, i,
													nonOverwrite);

									}
									if (addLen > totalSize * percent) {
											publishProgress(addLen, i, nonOverwrite);
											percent += 0.1;
									}

								}
								is.close();
								os.close();
								if(!useful.ftpCompleteCommand(pocketFTP)){
									LOG.e(TAG,"ftp complete error");
									isError = true;
									break;
								}
							}
						}

						// Only entries with selectOverwrite true are uploaded; the progress index
						// passed is the overwriteFiles index.
						for (i = 0; i < selectOverwrite.length && !isCancelled(); i++) {
							if (selectOverwrite[i]) {
								FileInputStream is;

								is = new FileInputStream(new File(
										overwriteFiles.get(i).getPath()));
								String savePath = uploadPath;

								if (savePath == null) {
									savePath = MainActivity.getWpdSaveFullPath()
											+ "/";
									switch (overwriteFiles.get(i).getType()) {
									case 1:
										savePath += "Photo";
										break;
									case 2:
										savePath += "Music";
										break;
									case 3:
										savePath += "Video";
										break;
									case 4:
										savePath += "Document";
										break;
									case 5:
										savePath += "Others";
										break;
									}
								}

								if (!pocketFTP.changeWorkDir(savePath)) {
									pocketFTP.createFile(savePath);
									pocketFTP.changeWorkDir(savePath);
								} 

								OutputStream os ;
								if(useful.isUpperCase(overwriteFiles.get(i).getOnlyName())){
									
									os = pocketFTP.storeFileStream(overwriteFiles.get(i)
											.getOnlyName().toLowerCase());
								}else {
									os = pocketFTP.storeFileStream(overwriteFiles.get(i)
											.getOnlyName());
								}

								
								if (os == null) {
									LOG.e(TAG,
											"OutputStream null "
													+ overwriteFiles.get(i)
															.getOnlyName()
													+ ","
													+ pocketFTP.getFTP()
															.getReplyString());
									isError = true;
									return null;
								} else {

									publishProgress(addLen, i, overwrite);
									int len = 0;
									byte[] buffer = new byte[pocketFTP.getFTP()
											.getBufferSize()];
									long timePre = System.currentTimeMillis();

									while ((len = is.read(buffer)) != -1
											&& !isCancelled()) {
										os.write(buffer, 0, len);
										os.flush();
										addLen += len;

	                                    if(percent == 0.1 && !isFirstUpdated && addLen >firstUpdatedSize){
	                                        isFirstUpdated = true;
	                                        publishProgress(addLen, i, overwrite);

	                                    }

	                                    long timeNow = System.currentTimeMillis();
										if (timeNow - timePre > (1000 * 10)) {
												timePre = timeNow;
												publishProgress(addLen, i,
														overwrite);
										}

										if (addLen > totalSize * percent) {
												publishProgress(addLen, i, overwrite);
												percent += 0.1;
										}
									}
									is.close();
									os.close();
									if(!useful.ftpCompleteCommand(pocketFTP)){
										LOG.e(TAG,"ftp complete error");
										isError = true;
										return null;
									}

								}
							}

						}
					} else {
						for (i = 0; i < selectOverwrite.length && !isCancelled(); i++) {
							if (selectOverwrite[i]) {
								FileInputStream is;

								is = new FileInputStream(new File(
										overwriteFiles.get(i).getPath()));
								String savePath = uploadPath;

								if (overwriteFiles.get(i).getType() == 1) {
									hasPhoto = true;
								}

								// In this branch the default folder is built from
								// MainActivity.wpdSto and Box rather than from getWpdSaveFullPath.
								if (savePath == null) {
									savePath = "/" + MainActivity.wpdSto
											+ "/Box" + "/";
									switch (overwriteFiles.get(i).getType()) {
									case 1:
										savePath += "Photo";
										break;
									case 2:
										savePath += "Music";
										break;
									case 3:
										savePath += "Video";
										break;
									case 4:
										savePath += "Document";
										break;
									case 5:
										savePath += "Others";
										break;
									}
								}

								if (!pocketFTP.changeWorkDir(savePath)) {
									pocketFTP.createFile(savePath);
									pocketFTP.changeWorkDir(savePath);
								} 

								OutputStream os ;
								if(useful.isUpperCase(overwriteFiles.get(i).getOnlyName())){
									
									os = pocketFTP.storeFileStream(overwriteFiles.get(i)
											.getOnlyName().toLowerCase());
								}else {
									os = pocketFTP.storeFileStream(overwriteFiles.get(i)
											.getOnlyName());
								}

								if (os == null) {
									LOG.e(TAG,
											"OutputStream null "
													+ overwriteFiles.get(i)
															.getOnlyName()
													+ ","
													+ pocketFTP.getFTP()
															.getReplyString());
									isError = true;
									return null;
								} else {

									publishProgress(addLen, i, overwrite);
									int len = 0;
									byte[] buffer = new byte[pocketFTP.getFTP()
											.getBufferSize()];
									long timePre = System.currentTimeMillis();

									while ((len = is.read(buffer)) != -1
											&& !isCancelled()) {
										os.write(buffer, 0, len);
										os.flush();
										addLen += len;

										long timeNow = System.currentTimeMillis();
										if(percent == 0.1 && !isFirstUpdated && addLen >firstUpdatedSize){
											isFirstUpdated = true;
											publishProgress(addLen, i, overwrite);

										}
										if (timeNow - timePre > (1000 * 10)) {
												timePre = timeNow;
												publishProgress(addLen, i,
														overwrite);
										}

										if (addLen > totalSize * percent) {
												publishProgress(addLen, i, overwrite);
												percent += 0.1;
										}
									}
									is.close();
									os.close();
									if(!useful.ftpCompleteCommand(pocketFTP)){
										LOG.e(TAG,"ftp complete error");
										isError = true;
										return null;
									}

								}
							}

						}
					}

				}

			} catch (IOException e) {

				// A missing local file or a lost connection ends the upload and sends the failure
				// message from onPostExecute.
				LOG.e(TAG, e.toString());
				isError = true;
			}
			return null;
		}

		/**
		 * progress holds bytes sent so far, the index of the current file within its list, and
		 * which list that is.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {

			// update msg
			Message msg = new Message();
			msg.what = updateProgress;
			Bundle bundle = new Bundle();
			bundle.putInt("progressValue", progress[0]);
			bundle.putLong("totalSize", totalSize);
			// Percent of the whole batch, truncated: 350 of 700 bytes gives 50.
			int percent = (int) (progress[0] / (double) totalSize * 100);
			bundle.putInt("percent", percent);

			// The list flag picks which list the index points into; mHandler shows at most 25
			// characters of the name.
			if (progress[2] == nonOverwrite) {
				bundle.putString("filename", nonOverwriteFiles.get(progress[1])
						.getOnlyName());
			} else {
				bundle.putString("filename", overwriteFiles.get(progress[1])
						.getOnlyName());
			}
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}

		/**
		 * Runs on the main thread before doInBackground and fills eachSize and totalSize; for
		 * sizes 100 and 200 plus overwrite sizes 300 and 400 with only the second selected,
		 * eachSize is 100, 200, 0, 400 and totalSize 700.
		 */
		protected void onPreExecute() {
			// failedFiles belongs to the service, so entries from an earlier run are dropped here.
			failedFiles.clear();
			if (overwriteFiles.size() == 0) {

				for (int i = 0; i < nonOverwriteFiles.size(); i++) {
					eachSize[i] = nonOverwriteFiles.get(i).getSize();
					LOG.d(TAG, eachSize[i] + "");
					totalSize += eachSize[i];
				}
			} else if (nonOverwriteFiles.size() != 0) {
				for (int i = 0; i < nonOverwriteFiles.size(); i++) {
					eachSize[i] = nonOverwriteFiles.get(i).getSize();
					totalSize += eachSize[i];
					LOG.d(TAG, eachSize[i] + "");
				}
				for (int i = 0; i < selectOverwrite.length; i++) {
					if (selectOverwrite[i]) {
						// Overwrite entries go after the non-overwrite ones, at offset
						// nonOverwriteFiles.size().
						eachSize[i + nonOverwriteFiles.size()] = overwriteFiles
								.get(i).getSize();
						LOG.d(TAG, eachSize[i] + "");
						totalSize += eachSize[i + nonOverwriteFiles.size()];
					}
				}
			} else {
				for (int i = 0; i < selectOverwrite.length; i++) {
					if (selectOverwrite[i]) {
						eachSize[i] = overwriteFiles.get(i).getSize();

						totalSize += eachSize[i];
					}
				}
			}

		}

		/**
		 * Deletes the remote copy of every file in the batch, sent or not, and lists every name as
		 * failed; folder names use getWpdSavePartialPath.
		 */
		protected void onCancelled() {
			try {

			
			if (overwriteFiles.size() == 0) {
				for (int i = 0; i < nonOverwriteFiles.size(); i++) {
					String savePath = uploadPath;
					
					if (savePath == null) {
						savePath = MainActivity.getWpdSavePartialPath()+ "/";
						switch (nonOverwriteFiles.get(i).getType()) {
						case 1:
							savePath += "Photo";
							break;
						case 2:
							savePath += "Music";
							break;
						case 3:
							savePath += "Video";
							break;
						case 4:
							savePath += "Document";
							break;
						case 5:
							savePath += "Others";
							break;
						}
					}

					if(useful.isUpperCase(nonOverwriteFiles.get(i).getOnlyName())){
						pocketFTP.deleteFile(savePath+"/"+ nonOverwriteFiles.get(i).getOnlyName().toLowerCase());

					}else{
						pocketFTP.deleteFile(savePath+"/"+  nonOverwriteFiles.get(i).getOnlyName());

					}
					// Every non-overwrite name is added here whether or not its delete worked.
					failedFiles.add(nonOverwriteFiles.get(i).getOnlyName());
				}
			} else {
				if (nonOverwriteFiles.size() != 0) {
					for (int i = 0; i < nonOverwriteFiles.size(); i++) {
						String savePath = uploadPath;
						
						if (savePath == null) {
							savePath = MainActivity.getWpdSavePartialPath()+ "/";
							switch (nonOverwriteFiles.get(i).getType()) {
							case 1:
								savePath += "Photo";
								break;
							case 2:
								savePath += "Music";
								break;
							case 3:
								savePath += "Video";
								break;
							case 4:
								savePath += "Document";
								break;
							case 5:
								savePath += "Others";
								break;
							}
						}
						if(useful.isUpperCase(nonOverwriteFiles.get(i).getOnlyName())){
							pocketFTP.deleteFile(savePath+"/"+ nonOverwriteFiles.get(i).getOnlyName().toLowerCase());
						}else{
							pocketFTP.deleteFile(savePath+"/"+  nonOverwriteFiles.get(i).getOnlyName());
						}
						failedFiles.add(nonOverwriteFiles.get(i).getOnlyName());
					}
					for (int i = 0; i < selectOverwrite.length; i++) {
						if (selectOverwrite[i]) {
							String savePath = uploadPath;
							
							if (savePath == null) {
								savePath = MainActivity.getWpdSavePartialPath()+ "/";
								switch (overwriteFiles.get(i).getType()) {
								case 1:
									savePath += "Photo";
									break;
								case 2:
									savePath += "Music";
									break;
								case 3:
									savePath += "Video";
									break;
								case 4:
									savePath += "Document";
									break;
								case 5:
									savePath += "Others";
									break;
								}
							}
							if(useful.isUpperCase(overwriteFiles.get(i).getOnlyName())){
								pocketFTP.deleteFile(savePath+"/"+ overwriteFiles.get(i).getOnlyName().toLowerCase());
							}else{
								pocketFTP.deleteFile(savePath+"/"+  overwriteFiles.get(i).getOnlyName());
							}
							failedFiles.add(overwriteFiles.get(i).getOnlyName());
						}
					}
					
				}else{
					for (int i = 0; i < selectOverwrite.length; i++) {
						if (selectOverwrite[i]) {
							
							String savePath = uploadPath;
							
							if (savePath == null) {
								savePath = MainActivity.getWpdSavePartialPath()+ "/";
								switch (overwriteFiles.get(i).getType()) {
								case 1:
									savePath += "Photo";
									break;
								case 2:
									savePath += "Music";
									break;
								case 3:
									savePath += "Video";
									break;
								case 4:
									savePath += "Document";
									break;
								case 5:
									savePath += "Others";
									break;
								}
							}
							if(useful.isUpperCase(overwriteFiles.get(i).getOnlyName())){
								pocketFTP.deleteFile(savePath+"/"+ overwriteFiles.get(i).getOnlyName().toLowerCase());
							}else{
								pocketFTP.deleteFile(savePath+"/"+  overwriteFiles.get(i).getOnlyName());
							}
							failedFiles.add(overwriteFiles.get(i).getOnlyName());
							
							
						}
					}
				}
			}
			}catch (Exception e){
				
			}
			// Sent after the cleanup even when the cleanup threw, so the cancel dialog and
			// stopSelf always follow.
			Message msg = new Message();
			msg.what = uploadCancel;
			mHandler.sendMessage(msg);
		}

		/**
		 * Runs only when the task was not cancelled; an error during sending reports failure
		 * without the size check.
		 */
		protected void onPostExecute(String result) {
			if (isError) {
				Message msg = new Message();
				msg.what = uploadFailed;
				mHandler.sendMessage(msg);
			} else {
				// Stays true only if every file's remote size matches its eachSize entry.
				boolean uploadOK = true;
			

				// Each uploaded file is listed on the server and its size compared with the local
				// size. A mismatch deletes the remote file and marks the whole upload failed. An
				// exception, including a listing with no entry, ends the check early and marks the
				// upload failed too.
				try {
					if (overwriteFiles.size() == 0) {
						for (int i = 0; i < nonOverwriteFiles.size(); i++) {
							String savePath = uploadPath;
							
							if (savePath == null) {
								savePath =  "/" + MainActivity.wpdSto
										+ "/Box" + "/";
								switch (nonOverwriteFiles.get(i).getType()) {
								case 1:
									savePath += "Photo";
									break;
								case 2:
									savePath += "Music";
									break;
								case 3:
									savePath += "Video";
									break;
								case 4:
									savePath += "Document";
									break;
								case 5:
									savePath += "Others";
									break;
								}
							}
							FTPFile[] checkFile;
							if(useful.isUpperCase(nonOverwriteFiles.get(i).getOnlyName())){
							checkFile = pocketFTP
									.getFTP()
									.listFiles(
											savePath
											+ "/"
											+ nonOverwriteFiles.get(i).getOnlyName().toLowerCase());
							}else{
								checkFile = pocketFTP
										.getFTP()
										.listFiles(
												savePath
												+ "/"
												+ nonOverwriteFiles.get(i).getOnlyName());
							}
								// The first entry of the listing is taken as the uploaded file.
								long fileSize = checkFile[0].getSize();
								LOG.d(TAG,"non:"+nonOverwriteFiles.get(i).getOnlyName()+":"+fileSize+"="+eachSize[i]);

								if (fileSize != eachSize[i]) {
									if(useful.isUpperCase(nonOverwriteFiles.get(i).getOnlyName())){
										pocketFTP
										.deleteFile(savePath + "/"
												+ nonOverwriteFiles.get(i).getOnlyName().toLowerCase());
									}else{
									pocketFTP
											.deleteFile(savePath + "/"
													+ nonOverwriteFiles.get(i).getOnlyName());
									}
										failedFiles.add(nonOverwriteFiles.get(i)
												.getOnlyName());
										LOG.d(TAG, "delete uploaded files");
										uploadOK = false;
									}
						}
					} else {
						if (nonOverwriteFiles.size() != 0) {
							for (int i = 0; i < nonOverwriteFiles.size(); i++) {
								String savePath = uploadPath;
								
								if (savePath == null) {
									savePath = MainActivity.getWpdSavePartialPath()+ "/";
									switch (nonOverwriteFiles.get(i).getType()) {
									case 1:
										savePath += "Photo";
										break;
									case 2:
										savePath += "Music";
										break;
									case 3:
										savePath += "Video";
										break;
									case 4:
										savePath += "Document";
										break;
									case 5:
										savePath += "Others";
										break;
									}
								}
								FTPFile[] checkFile;
								if(useful.isUpperCase(nonOverwriteFiles.get(i).getOnlyName())){
								checkFile = pocketFTP
										.getFTP()
										.listFiles(
												savePath
												+ "/"
												+ nonOverwriteFiles.get(i).getOnlyName().toLowerCase());
								}else{
									checkFile = pocketFTP
											.getFTP()
											.listFiles(
													savePath
													+ "/"
													+ nonOverwriteFiles.get(i).getOnlyName());
								}
									long fileSize = checkFile[0].getSize();
									LOG.d(TAG,"non"+fileSize+"="+eachSize[i]);

									if (fileSize != eachSize[i]) {
										if(useful.isUpperCase(nonOverwriteFiles.get(i).getOnlyName())){
											pocketFTP
											.deleteFile(savePath + "/"
													+ nonOverwriteFiles.get(i).getOnlyName().toLowerCase());
										}else{
										pocketFTP
												.deleteFile(savePath + "/"
														+ nonOverwriteFiles.get(i).getOnlyName());
										}
											failedFiles.add(nonOverwriteFiles.get(i)
													.getOnlyName());
											LOG.d(TAG, "delete uploaded files");
											uploadOK = false;
									}
							}
							for (int i = 0; i < selectOverwrite.length; i++) {
								if (selectOverwrite[i]) {
									String savePath = uploadPath;
									
									if (savePath == null) {
										savePath = MainActivity.getWpdSaveFullPath()+ "/";
										switch (overwriteFiles.get(i).getType()) {
										case 1:
											savePath += "Photo";
											break;
										case 2:
											savePath += "Music";
											break;
										case 3:
											savePath += "Video";
											break;
										case 4:
											savePath += "Document";
											break;
										case 5:
											savePath += "Others";
											break;
										}
									}
									FTPFile[] checkFile;
									if(useful.isUpperCase(overwriteFiles.get(i).getOnlyName())){
									checkFile = pocketFTP
											.getFTP()
											.listFiles(
													savePath
													+ "/"
													+ overwriteFiles.get(i).getOnlyName().toLowerCase());
									}else{
										checkFile = pocketFTP
												.getFTP()
												.listFiles(
														savePath
														+ "/"
														+ overwriteFiles.get(i).getOnlyName());
									}
										long fileSize = checkFile[0].getSize();

										// Overwrite sizes sit after the non-overwrite ones in
										// eachSize, hence the offset.
										if (fileSize != eachSize[nonOverwriteFiles
												.size() + i]) {
											if(useful.isUpperCase(overwriteFiles.get(i).getOnlyName())){
												pocketFTP
												.deleteFile(savePath + "/"
														+ overwriteFiles.get(i).getOnlyName().toLowerCase());
											}else{
											pocketFTP
													.deleteFile(savePath + "/"
															+ overwriteFiles.get(i).getOnlyName());
											}
												failedFiles.add(overwriteFiles.get(i)
														.getOnlyName());
												LOG.d(TAG, "delete uploaded files");
												uploadOK = false;

										}
										
									}
							}
						} else {
							
							for (int i = 0; i < selectOverwrite.length; i++) {
								if (selectOverwrite[i]) {
									String savePath = uploadPath;
									
									if (savePath == null) {
										savePath = MainActivity.getWpdSavePartialPath()+ "/";
										switch (overwriteFiles.get(i).getType()) {
										case 1:
											savePath += "Photo";
											break;
										case 2:
											savePath += "Music";
											break;
										case 3:
											savePath += "Video";
											break;
										case 4:
											savePath += "Document";
											break;
										case 5:
											savePath += "Others";
											break;
										}
									}
									FTPFile[] checkFile;

									if(useful.isUpperCase(overwriteFiles.get(i).getOnlyName())){
									checkFile = pocketFTP
											.getFTP()
											.listFiles(
													savePath
													+ "/"
													+ overwriteFiles.get(i).getOnlyName().toLowerCase());
									}else{
										checkFile = pocketFTP
												.getFTP()
												.listFiles(
														savePath
														+ "/"
														+ overwriteFiles.get(i).getOnlyName());
									}
										long fileSize = checkFile[0].getSize();
										LOG.d(TAG,"over:"+fileSize+"="+eachSize[i]);

										if (fileSize != eachSize[i]) {
											if(useful.isUpperCase(overwriteFiles.get(i).getOnlyName())){
												pocketFTP
												.deleteFile(savePath + "/"
														+ overwriteFiles.get(i).getOnlyName().toLowerCase());
											}else{
											pocketFTP
													.deleteFile(savePath + "/"
															+ overwriteFiles.get(i).getOnlyName());
											}
												failedFiles.add(overwriteFiles.get(i)
														.getOnlyName());
												LOG.d(TAG, "delete uploaded files");
												uploadOK = false;
										}
								}
							}
						}

					}

				} catch (Exception e) {
					// A size check that cannot list the file does not count as a good upload.
					uploadOK = false;
				}
				// Failure shows the names in failedFiles above the retry text; success shows the
				// finished dialog.
				if (uploadOK) {
					Message msg = new Message();
					msg.what = uploadFinish;
					mHandler.sendMessage(msg);

				} else {
					Message msg = new Message();
					msg.what = uploadFailed;
					mHandler.sendMessage(msg);
				}
			}

		}
	}

	/**
	 * Handler created with the service on the main thread, so task callbacks and the connect
	 * failure both end up here. Its fields keep state between messages.
	 */
	private Handler mHandler = new Handler() {

		int percent;
		Bundle bundle = new Bundle();
		int unitCount;
		float progressValue;
		float totalSize;
		String progressUnit;
		String totalUnit;

		// One Intent reused for every dialog, so extras put for one message stay on it for later
		// ones.
		Intent showDialog = new Intent();
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case contactCancel:
				showDialog.setClass(getApplicationContext(),
						DialogActivity.class);

				showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showDialog.putExtra("title", getResources().getString(R.string.dialog_cancel));
				showDialog.putExtra("messange", getResources().getString(R.string.cancel_contact_backup));

				startActivity(showDialog);
				mNotificationManager.cancel(notificationID);
				pocketFTP.disconnect();
				stopSelf();
				break;
			case contactFailed:
				showDialog.setClass(getApplicationContext(),
						DialogActivity.class);

				showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showDialog.putExtra("title", getResources().getString(R.string.backup_failed));
				showDialog.putExtra("messange", getResources().getString(R.string.try_again));

				startActivity(showDialog);
				if (mNotificationManager != null)
					mNotificationManager.cancel(notificationID);
				pocketFTP.disconnect();
				stopSelf();
				break;
			case updateProgress:

				// Converts byte counts to a readable size by dividing by 1024 while above 1024 and
				// stepping through MainActivity.unit; 3,500,000 bytes becomes 3417.97 and then
				// 3.34 with unit index 2.
				bundle = msg.getData();
				progressValue = (float) (bundle.getInt("progressValue"));
				percent = bundle.getInt("percent");
				totalSize = (float) (bundle.getLong("totalSize"));
				unitCount = 0;
				progressUnit = MainActivity.unit[unitCount];
				totalUnit = MainActivity.unit[unitCount];

				while (progressValue > 1024) {
					progressValue /= 1024f;
					progressUnit = MainActivity.unit[++unitCount];
				}
				unitCount = 0;
				while (totalSize > 1024) {
					totalSize /= 1024f;
					totalUnit = MainActivity.unit[++unitCount];
				}
				String filename = bundle.getString("filename");
				// The title shows sent and total sizes with one decimal, such as 3.3 and 700.0
				// with their units.
				builder.setContentTitle(getResources().getString(
						R.string.now_uploading)
						+ String.format("%01.1f", progressValue)
						+ progressUnit
						+ "/"
						+ String.format("%01.1f", totalSize) + totalUnit);
				// Names of 25 characters or more are cut to their first 25 characters plus three
				// dots.
				if (filename.length() < 25) {
					builder.setContentText(filename);
				} else {
					builder.setContentText(filename.substring(0, 25) + "...");
				}
				// The bar always runs from 0 to 100 with the batch percent computed in
				// onProgressUpdate.
				builder.setProgress(100, percent, false);
				mNotificationManager.notify(notificationID, builder.build());

				break;
			case uploadFinish:

				LOG.i("TestResults", useful.getOperateType() + " Upload is OK !");
				// The flag is added only when true and, with the reused Intent, stays set once
				// added.
				if(isSharedToMe){
					showDialog.putExtra("isSharedToMe", true);
				}
				showDialog.setClass(getApplicationContext(),
						DialogActivity.class);

				showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showDialog.putExtra("title", getResources().getString(R.string.upload_finished));
				showDialog.putExtra("messange", getResources().getString(R.string.upload_completely));

				getApplicationContext().startActivity(showDialog);
				mNotificationManager.cancel(notificationID);
				pocketFTP.disconnect();
				stopSelf();
				break;
			case uploadFailed:

				// Builds one line per failed name, so the dialog lists each name above the
				// try-again text.
				String failFileStr = "";
				if (failedFiles.size() > 0) {
					for (int i = 0; i < failedFiles.size(); i++) {
						failFileStr = failFileStr + failedFiles.get(i) + "\n";
					}
				}
				showDialog.setClass(getApplicationContext(),
						DialogActivity.class);

				showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showDialog.putExtra("title", getResources().getString(R.string.upload_failed));
				showDialog.putExtra("messange", (failFileStr
						+ getResources().getString(R.string.try_again)));

				UploadService.this.startActivity(showDialog);
				if (mNotificationManager != null)
					mNotificationManager.cancel(notificationID);
				pocketFTP.disconnect();
				stopSelf();
				break;
			case uploadCancel:

				showDialog.setClass(getApplicationContext(),
						DialogActivity.class);

				showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showDialog.putExtra("title", getResources().getString(R.string.dialog_cancel));
				showDialog.putExtra("messange", getResources().getString(R.string.cancel_upload));

				startActivity(showDialog);

				mNotificationManager.cancel(notificationID);
				pocketFTP.disconnect();
				stopSelf();
				break;
			case uploadReject:
				showDialog.setClass(getApplicationContext(),
						DialogActivity.class);

				showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showDialog.putExtra("title", getResources().getString(R.string.wait));
				showDialog.putExtra("messange", getResources().getString(R.string.upload_files));

				startActivity(showDialog);
				stopSelf();
				break;

			}

			super.handleMessage(msg);
		}
	};

}
