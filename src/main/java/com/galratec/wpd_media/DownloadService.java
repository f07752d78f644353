/*
 * Downloads files from the FTP server at MainActivity.wpdIP into folders under external storage
 * and shows progress in an ongoing notification. onStartCommand reads the file lists and options
 * from the intent, connects pocketFTP, sets binary stream mode, posts the notification, registers
 * ServiceReceiver and then starts one of two AsyncTasks. DownloadPdfTask fetches
 * overwriteFiles.get(0) alone when the "isDownloadPdf" extra is positive; DownloadTask fetches a
 * batch made of non-overwrite files plus the selected overwrite files. Both tasks report through
 * Messages to mHandler on the main thread, which redraws the shared notification builder, opens
 * DialogActivity or a share chooser, disconnects pocketFTP and stops the service. ServiceReceiver
 * cancels whichever task is running when a broadcast with action TAG and a true "cancel" extra
 * arrives.
 */
package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.galratec.arithmetic.DataStatus;
import com.galratec.ftp.FtpClientModule;

import org.apache.commons.net.ftp.FTP;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Fields below are shared by onStartCommand, both task classes, mHandler and ServiceReceiver, so
 * the order in which onStartCommand fills them matters before any task or message runs.
 */
public class DownloadService extends Service {
	// download notification id
	static int notificationID = 10;
	/**
	 * mHandler edits this same builder on every progress message, so it has to exist before the
	 * first progress or finish message arrives.
	 */
	NotificationCompat.Builder builder;
	Notification notification;
	NotificationManager mNotificationManager;
	/**
	 * Created in onCreate, registered in onStartCommand only after the FTP connection succeeds,
	 * and unregistered in onDestroy.
	 */
	ServiceReceiver serviceReceiver;
	RemoteViews contentView;
	
	UsefulClass useful = new UsefulClass();
	
	public static String TAG = "DownloadService";
	
	int totalSize = 0;
	/**
	 * Parallel to overwriteFiles: a true at index i means overwriteFiles.get(i) is fetched, a
	 * false means it is skipped and counted nowhere.
	 */
	boolean[] selectOverwrite;
	/**
	 * Taken from the intent; when it is null, DownloadTask fills it from the type of the first
	 * file it handles and every later file in the batch reuses that folder.
	 */
	String savePath;
	
	/**
	 * One connection serves a whole start: the task reads through it in the background and
	 * mHandler or onCancelled disconnects it at the end.
	 */
	FtpClientModule pocketFTP;
	
	/**
	 * The empty lists made in onCreate are replaced by the intent extras in onStartCommand, so
	 * tasks see whatever the caller serialized.
	 */
	ArrayList<DataStatus> overwriteFiles;
	ArrayList<DataStatus> nonOverwriteFiles;
	/**
	 * Names of files whose local length did not match the expected size; DownloadTask clears it in
	 * onPreExecute and fills it in onPostExecute.
	 */
	ArrayList<String> failedFiles;
	
	/**
	 * Read from the FTP client right after connecting and used as the length of each read buffer
	 * in both tasks.
	 */
	int bufferSize;
	// return result type
	final int nonOverwrite = 0;
	/**
	 * DownloadTask passes the same literal values 0 and 1 as the third publishProgress argument to
	 * say which list the file index belongs to.
	 */
	final int overwrite = 1;
	
	// first progress update after 5MB
	final int firstUpdatedSize = 5 * 1024 * 1024;
	
	DownloadTask download;
	/**
	 * Codes 0 to 3 are the msg.what values for batch messages dispatched by mHandler's switch;
	 * every code must stay distinct because the switch matches on them.
	 */
	final private int updateProgress = 0;
	final private int downloadFinish = 1;
	final private int downloadFailed = 2;
	final private int downloadReject = 3;
	
	DownloadPdfTask downloadPdf;
	/**
	 * Codes 4 to 7 drive the single-file notification and dialogs; downloadCancel is shared by
	 * both task types and reads an optional "count" from the bundle.
	 */
	final private int updatePdfProgress = 4;
	final private int downloadPdfFinish = 5;
	final private int downloadPdfFailed = 6;
	final private int downloadCancel = 7;
	
	/**
	 * When true, a finished batch is handed to a share chooser instead of a completion dialog;
	 * shareType then picks the MIME type.
	 */
	boolean isShare;
	int shareType;
	/**
	 * The "isDownloadPdf" extra; a positive value selects the single-file path, offsets that
	 * notification id and tells ServiceReceiver which task to cancel.
	 */
	int countPdf;
	
	/**
	 * Gives the receiver and lists non-null values before onStartCommand replaces the lists from
	 * the intent.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		serviceReceiver = new ServiceReceiver();
		
		overwriteFiles = new ArrayList<DataStatus>();
		nonOverwriteFiles = new ArrayList<DataStatus>();
		failedFiles = new ArrayList<String>();
	}

	/**
	 * Returns null, so clients can only start the service, never bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {		
		return null;
	}
	
	
	/**
	 * Runs on the main thread for each start; the connection and mode calls here are synchronous,
	 * and only the transfer itself moves to an AsyncTask.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart after the process was killed brings no intent, and nothing to resume.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// Unchecked casts: the extras must hold ArrayLists of DataStatus, and the single-file path
		// needs at least one element because it reads index 0.
		overwriteFiles = (ArrayList<DataStatus>) intent.getSerializableExtra("overwriteFiles");
		nonOverwriteFiles = (ArrayList<DataStatus>) intent.getSerializableExtra("nonOverwriteFiles");
		selectOverwrite = intent.getBooleanArrayExtra("selectOverwrite");
		savePath = intent.getStringExtra("savePath");
		isShare = intent.getBooleanExtra("isShare", false);
		shareType = intent.getIntExtra("shareType", -1);
		countPdf = intent.getIntExtra("isDownloadPdf", 0);
		
		if(countPdf > 0) {
			
			// Reads the same extra as countPdf, so count equals countPdf here and becomes the
			// notification id offset and the bundle "count".
			int count = intent.getIntExtra("isDownloadPdf", 0);
			// mimeType must be present on this path because equals is called on it below.
			String mimeType = intent.getStringExtra("mimeType");;
			
			// check file path
			String savePath = null;
			// The APK MIME type goes to Box/Others and any other type to Box/Document; this local
			// savePath shadows the field, which stays as the intent supplied it.
			if(mimeType.equals("application/vnd.android.package-archive")) {
				savePath = Environment.getExternalStorageDirectory().getPath() + "/" + "Box" + "/" + "Others";
			}
			else {
				savePath = Environment.getExternalStorageDirectory().getPath() + "/" + "Box" + "/" + "Document";
			}
			
			/* 取得連線 */
			pocketFTP = new FtpClientModule();
			// Port 21 with user root; on failure downloadPdfFailed is sent with an empty bundle,
			// so the handler reads count 0 and skips the notification cancel while
			// mNotificationManager is still null on a first start.
			boolean connectSuccess = pocketFTP.connect(MainActivity.wpdIP, 21, 
					"root", MainActivity.wpdPsd);

			if (!connectSuccess) {
				Message msg = new Message();
				msg.what = downloadPdfFailed;
				mHandler.sendMessage(msg);
				stopSelf();
				// Returns the base class default start mode; the null-intent check above covers a
				// restart that delivers no intent.
				return super.onStartCommand(intent, flags, startId);
			}
			
			// The second call overwrites setType, so only the transfer-mode result reaches the
			// check below; an IOException from either call also leaves it false.
			boolean setType = false;
			try {
				setType = pocketFTP.getFTP().setFileType(FTP.BINARY_FILE_TYPE);
				setType = pocketFTP.getFTP().setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
			} catch (IOException e) {
				LOG.e(TAG, "set type error: " + e.toString());
			}
			if (!setType) {
				LOG.e(TAG, "set type error: failed");
			}
			
			// change work directory to file parent path
			pocketFTP.changeWorkDir(useful.getOnlyPath(overwriteFiles.get(0).getPath()));
			
			bufferSize = pocketFTP.getFTP().getBufferSize();
			
			/* Notification setting */
			builder = new NotificationCompat.Builder(this);
			builder.setTicker(getResources().getString(R.string.downloading));
			builder.setSmallIcon(R.drawable.ic_notification_download);
			builder.setContentTitle(getResources().getString(R.string.downloading));
			// Names of 25 characters or more are cut to their first 25 characters plus "..."; a
			// 30-character name shows 25 characters and the ellipsis.
			if(overwriteFiles.get(0).getOnlyName().length() < 25) {
				builder.setContentText(overwriteFiles.get(0).getOnlyName());
			}
			else {
				builder.setContentText(overwriteFiles.get(0).getOnlyName().substring(0, 25) + "...");
			}
			// The bar's maximum is 100 because the progress messages carry a whole percent from 0
			// to 100.
			builder.setProgress(100, 0, false);
			builder.setWhen(System.currentTimeMillis());
			builder.setOngoing(true);

			// Tapping the notification opens DialogActivity with the transfer flag and this
			// service's TAG; ServiceReceiver reacts to broadcasts whose action equals that TAG.
			Intent notifyIntent = new Intent(getApplicationContext(),
					DialogActivity.class);
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notifyIntent.putExtra("fileTransfer", true);
			notifyIntent.putExtra("TAG", TAG);
			notifyIntent.putExtra("title", 
					getResources().getString(R.string.dialog_cancel));
			// The key is spelled "messange" in every dialog intent of this class, so any reader
			// must use that same spelling.
			notifyIntent.putExtra("messange", 
					getResources().getString(R.string.dialog_cancel_download));

			// Request code 0 with FLAG_UPDATE_CURRENT means a later start replaces the extras of
			// an existing matching PendingIntent rather than creating a second one.
			PendingIntent pendingIntent = PendingIntent.getActivity(this,
					0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);
			mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(notificationID + count, builder.build());

			// register receiver for canceling notification
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(TAG);
			registerReceiver(serviceReceiver, intentFilter);
			
			// download file
			downloadPdf = new DownloadPdfTask(this, overwriteFiles, savePath, count, mimeType);
			// execute runs doInBackground off the main thread and the other callbacks on it.
			downloadPdf.execute();
		}
		else {
			/* 取得連線 */
			pocketFTP = new FtpClientModule();
			// On failure the batch path sends downloadFailed, which disconnects pocketFTP and
			// cancels the notification only if the manager exists.
			boolean connectSuccess = pocketFTP.connect(MainActivity.wpdIP, 21, 
					"root", MainActivity.wpdPsd);

			if (!connectSuccess) {
				Message msg = new Message();
				msg.what = downloadFailed;
				mHandler.sendMessage(msg);
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
			
			boolean setType = false;
			try {
				setType = pocketFTP.getFTP().setFileType(FTP.BINARY_FILE_TYPE);
				setType = pocketFTP.getFTP().setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
			} catch (IOException e) {
				LOG.e(TAG, "set type error: " + e.toString());
			}
			if (!setType) {
				LOG.e(TAG, "set type error: failed");
			}
			
			bufferSize = pocketFTP.getFTP().getBufferSize();
			LOG.d(TAG, "bufferSize: " + bufferSize);
			
			/* Notification setting */
			builder = new NotificationCompat.Builder(this);
			builder.setTicker(getResources().getString(R.string.downloading));
			builder.setSmallIcon(R.drawable.ic_notification_download);
			builder.setContentTitle(getResources().getString(R.string.downloading));
			// No content text is set yet; the first progress message fills in the current file
			// name.
			builder.setProgress(100, 0, false);
			builder.setWhen(System.currentTimeMillis());
			builder.setOngoing(true);

			Intent notifyIntent = new Intent(getApplicationContext(),
					DialogActivity.class);
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notifyIntent.putExtra("fileTransfer", true);
			notifyIntent.putExtra("TAG", TAG);
			notifyIntent.putExtra("title", 
					getResources().getString(R.string.dialog_cancel));
			notifyIntent.putExtra("messange", 
					getResources().getString(R.string.dialog_cancel_download));

			PendingIntent pendingIntent = PendingIntent.getActivity(this,
					0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);
			mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// Batch downloads use the base id without offset, matching updateProgress and
			// downloadFinish in mHandler.
			mNotificationManager.notify(notificationID, builder.build());

			// register receiver for canceling notification
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(TAG);
			registerReceiver(serviceReceiver, intentFilter);
			
			// download file
			download = new DownloadTask(this, overwriteFiles, 
					nonOverwriteFiles, selectOverwrite);
			download.execute();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The receiver is registered only after a successful connection, so a service stopped earlier
	 * (no intent, failed connect) reaches here unregistered and unregisterReceiver throws
	 * IllegalArgumentException, which is caught.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(serviceReceiver != null) {
			try {
				unregisterReceiver(serviceReceiver);
			} catch (IllegalArgumentException e) {
				LOG.e(TAG, "unregister receiver error: " + e.toString());
			}
		}
	}
	
	/**
	 * Builds dir/name and throws unless its canonical path lies inside the canonical dir; for dir
	 * "/sdcard/Box/Document" and name "../x" the canonical path "/sdcard/Box/x" lacks the prefix
	 * "/sdcard/Box/Document/" and is rejected.
	 */
	private File localFile(String dir, String name) throws IOException {
		File base = new File(dir + "/").getCanonicalFile();
		File file = new File(dir + "/" + name);
		// Appending the separator stops a sibling such as "/sdcard/Box/DocumentX" from passing the
		// prefix test.
		String basePath = base.getPath().endsWith(File.separator) 
				? base.getPath() : base.getPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("file is outside save folder: " + name);
		}
		return file;
	}
	
	/**
	 * Null-safe close that logs an IOException instead of throwing; the finally blocks call it
	 * even after an explicit close, where closing again has no effect.
	 */
	private void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				LOG.e(TAG, "close stream error: " + e.toString());
			}
		}
	}
	
	/**
	 * Downloads only overwriteFiles.get(0) into savePath, using the work directory and bufferSize
	 * set in onStartCommand, then checks the local length against the remote size.
	 */
	public class DownloadPdfTask extends AsyncTask<Void, Integer, String> {
		ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
		String savePath;
		int count;
		/**
		 * Remote size of the file, set in onPreExecute; it drives the percent thresholds, the
		 * percent sent to the notification and the final length check.
		 */
		long totalSize = 0;
		Context context;
		String mimeType;
		
		/**
		 * Set by any read, write or completion failure; onPostExecute turns it into
		 * downloadPdfFailed.
		 */
		boolean isError;
		/**
		 * Ensures the 5 MB early update fires at most once per task.
		 */
		boolean isFirstUpdated;
		
		public DownloadPdfTask(Context context, ArrayList<DataStatus> overwriteFiles, 
				String savePath, int count, String mimeType) {
			this.context = context;
			
			this.overwriteFiles = overwriteFiles;
			this.savePath = savePath;
			this.count = count;
			this.mimeType = mimeType;
			
			// initialize some variables
			isError = false;
			isFirstUpdated = false;
		}

		/**
		 * The String result is always null; the outcome travels only through isError and the file
		 * on disk.
		 */
		@Override
		protected String doInBackground(Void... params) {
			
			InputStream is = null;
			FileOutputStream os = null;
			try {
				int len;
				byte[] buffer;
				int addLen = 0;
				long timePre;
				long timeNow;
				
				is = pocketFTP.retrieveFileStream(overwriteFiles.get(0).getOnlyName());
				
				if(is != null) {
					// localFile throws for a name that resolves outside savePath, which the catch
					// below turns into an error.
					os = new FileOutputStream(localFile(savePath, overwriteFiles.get(0).getOnlyName()));
					buffer = new byte[bufferSize];
					timePre = System.currentTimeMillis();
					// Fraction of totalSize at which the next update is sent; for a 1,000,000-byte
					// file updates go out after passing 100,000, 200,000 and so on bytes.
					double percent = 0.1;
					
					// Stops on end of stream or when the task is cancelled, so a cancel leaves a
					// partial file for onCancelled to delete.
					while ((len = is.read(buffer)) != -1 && !isCancelled()) {
						os.write(buffer, 0, len);
						os.flush();
						addLen = addLen + len;

						timeNow = System.currentTimeMillis();

						// percent still 0.1 means no 10 percent mark has been passed; for a 100 MB
						// file that mark is about 10 MB, so an update goes out after 5 MB instead.
						if (percent == 0.1 && !isFirstUpdated && addLen > firstUpdatedSize) {
							isFirstUpdated = true;
							publishProgress(addLen);
						}
						
						// Sends an update at least every 10 seconds of transfer, however slow the
						// file is.
						if (timeNow - timePre > 10000) {
							timePre = timeNow;
							publishProgress(addLen);
						}
						
						// Each read raises percent by only 0.1, so a single read crossing two
						// marks lets later reads catch up one mark at a time.
						if (addLen > percent * totalSize) {
							publishProgress(addLen);
							percent = percent + 0.1;
						}
					}

					// The streams are closed before ftpCompleteCommand confirms the transfer; a
					// false result marks the download as failed.
					is.close();
					os.close();
					
					if (!useful.ftpCompleteCommand(pocketFTP)) {
						isError = true;
					}
					
					return null;
				}
				else {
					// A null stream means the server did not open the file, so the task ends with
					// an error.
					isError = true;
				}
			} catch (Exception e) {
				LOG.e(TAG, "download pdf error: " + e.toString());
				isError = true;
			} finally {
				// Covers the exception paths, where the explicit closes above were skipped.
				closeQuietly(is);
				closeQuietly(os);
			}
			
			return null;
		}
		
		/**
		 * Runs on the main thread; percent is bytes over totalSize times 100, so 2,621,440 of
		 * 10,485,760 bytes gives 25.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
			Message msg = new Message();
			msg.what = updatePdfProgress;
			Bundle bundle = new Bundle();
			bundle.putString("filename", overwriteFiles.get(0).getOnlyName());
			bundle.putInt("count", count);
			bundle.putInt("progressValue", progress[0]);
			bundle.putLong("totalSize", totalSize);
			bundle.putInt("percent", (int)((double)progress[0] / (double)totalSize * 100));
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
		
		/**
		 * Runs on the main thread before doInBackground, so totalSize is set before any threshold
		 * test.
		 */
		@Override
		protected void onPreExecute() {
			totalSize = overwriteFiles.get(0).getSize();
		}
		
		/**
		 * After a cancel this runs instead of onPostExecute; it deletes the partial file, reports
		 * downloadCancel with the count so the right notification is cleared, and closes the
		 * connection.
		 */
		@Override
		protected void onCancelled() {
			
			try {
				localFile(savePath, overwriteFiles.get(0).getOnlyName()).delete();
			} catch (IOException e) {
				LOG.e(TAG, "delete download file error: " + e.toString());
			}
			
			Message msg = new Message();
			msg.what = downloadCancel;
			Bundle bundle = new Bundle();
			bundle.putInt("count", count);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
			
			/* close ftp connection */
			pocketFTP.disconnect();
		}

		/**
		 * Disconnects first, then reports failure on isError, failure with deletion on a length
		 * mismatch, or success; a missing file has length 0 and so fails the check unless the
		 * remote size is 0.
		 */
		@Override
		protected void onPostExecute(String result) {

			File downloadFile = new File(savePath + "/" + overwriteFiles.get(0).getOnlyName());
			long fileSize = downloadFile.length();
			
			/* close ftp connection */
			pocketFTP.disconnect();
			
			if (isError) {
				Message msg = new Message();
				msg.what = downloadPdfFailed;
				Bundle bundle = new Bundle();
				bundle.putInt("count", count);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
			else if (fileSize != totalSize) {
				// delete filed downloaded file
				if(downloadFile.delete()) {
					LOG.d(TAG, "delete downloaded files");
				}	
				else {
					LOG.d(TAG, "delete downloaded files");
				}	
				
				Message msg = new Message();
				msg.what = downloadPdfFailed;
				Bundle bundle = new Bundle();
				bundle.putInt("count", count);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
			else {
				// The finish message carries mimeType and savePath so mHandler can rebuild the
				// full local path.
				Message msg = new Message();
				msg.what = downloadPdfFinish;
				Bundle bundle = new Bundle();
				bundle.putInt("count", count);
				bundle.putString("mimeType", mimeType);
				bundle.putString("savePath", savePath);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		}
	}
	
	
	
	/** AsyncTask Framework **/
	public class DownloadTask extends AsyncTask<Void, Integer, String> {
		
		ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
		ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
		
		/**
		 * When overwriteFiles is non-empty this must be non-null and no longer than
		 * overwriteFiles; when overwriteFiles is empty it is never read here.
		 */
		final boolean[] selectOverwrite;
		
		/**
		 * Expected size per file: non-overwrite files take slots 0 to n-1 and overwrite file i
		 * takes slot n+i when both lists are used, or slot i when only overwrite files are; with 2
		 * non-overwrite files and selection {true, false, true} slots 0, 1, 2 and 4 are set and
		 * slot 3 stays 0.
		 */
		long[] eachSize;
		/**
		 * Sum of the sizes of files that will actually be fetched, so progress covers the whole
		 * batch.
		 */
		long totalSize = 0;
		
		boolean isError;
		boolean isFirstUpdated;
		Context context;
		int numFile = 0;
		
		public DownloadTask(Context context, ArrayList<DataStatus> overwriteFiles,
				ArrayList<DataStatus> nonOverwriteFiles, final boolean[] selectOverwrite) {
			this.context = context;

			this.overwriteFiles = overwriteFiles;
			this.nonOverwriteFiles = nonOverwriteFiles;
			this.selectOverwrite = selectOverwrite;
			
			numFile = overwriteFiles.size() + nonOverwriteFiles.size();
			eachSize = new long[numFile];
			
			// initialize some variables
			isError = false;
			isFirstUpdated = false;
		}

		/**
		 * addLen and percent run across all files of the batch, so progress is cumulative: with
		 * files of 3 MB and 7 MB the first file ends at 30 percent of the 10 MB total.
		 */
		@Override
		protected String doInBackground(Void... params) {
			
			InputStream is = null;
			FileOutputStream os = null;
			try {
				int len = 0;
				byte[] buffer;
				int addLen = 0;
				long timePre;
				long timeNow;
				// progress threshold shared by all files of this task
				double percent = 0.1;
				
				// An empty overwrite list selects the first layout; the test order here must match
				// onPreExecute and onPostExecute.
				if(overwriteFiles.size() == 0) {
					
					for (int i = 0; i < nonOverwriteFiles.size() && !isCancelled(); i++) {
						
						// check file path
						if (savePath == null) {
							savePath = Environment.getExternalStorageDirectory() + "/" + "Box" + "/";
							switch (nonOverwriteFiles.get(i).getType()) {
							case 1:
								savePath = savePath + "Photo";
								break;
							case 2:
								savePath = savePath + "Music";
								break;
							case 3:
								savePath = savePath + "Video";
								break;
							case 4:
								savePath = savePath + "Document";
								break;
							case 5:
								savePath = savePath + "Others";
								break;

							default:
								break;
							}
						}
						
						// change work directory to file parent path
						pocketFTP.changeWorkDir(useful.getOnlyPath(nonOverwriteFiles.get(i).getPath()));
						
						is = pocketFTP.retrieveFileStream(nonOverwriteFiles.get(i).getOnlyName());
						
						if(is != null) {
							
							// send message to progress bar the filename
							publishProgress(addLen, i, 0);
							
							os = new FileOutputStream(localFile(savePath, nonOverwriteFiles.get(i).getOnlyName()));
							buffer = new byte[bufferSize];
							timePre = System.currentTimeMillis();
							
							while ((len = is.read(buffer)) != -1 && !isCancelled()) {
								os.write(buffer, 0, len);
								os.flush();
								addLen = addLen + len;

								timeNow = System.currentTimeMillis();

								if (percent == 0.1 && !isFirstUpdated && addLen > firstUpdatedSize) {
									isFirstUpdated = true;
									publishProgress(addLen, i, 0);
								}
								
								if (timeNow - timePre > 10000) {
									timePre = timeNow;
									publishProgress(addLen, i, 0);
								}
								
								if (addLen > percent * totalSize) {
									publishProgress(addLen, i, 0);
									percent = percent + 0.1;
								}
							}

							is.close();
							os.close();
							
							// A failed completion aborts the remaining files and leaves isError
							// set.
							if (!useful.ftpCompleteCommand(pocketFTP)) {
								isError = true;
								return null;
							}
						}
						else {
							isError = true;
							return null;
						}
					}
				}
				else if(nonOverwriteFiles.size() != 0) {
					for (int i = 0; i < nonOverwriteFiles.size() && !isCancelled(); i++) {
						
						// check file path
						if (savePath == null) {
							savePath = Environment.getExternalStorageDirectory() + "/" + "Box" + "/";
							switch (nonOverwriteFiles.get(i).getType()) {
							case 1:
								savePath = savePath + "Photo";
								break;
							case 2:
								savePath = savePath + "Music";
								break;
							case 3:
								savePath = savePath + "Video";
								break;
							case 4:
								savePath = savePath + "Document";
								break;
							case 5:
								savePath = savePath + "Others";
								break;

							default:
								break;
							}
						}
						
						// change work directory to file parent path
						pocketFTP.changeWorkDir(useful.getOnlyPath(nonOverwriteFiles.get(i).getPath()));
						
						is = pocketFTP.retrieveFileStream(nonOverwriteFiles.get(i).getOnlyName());
						
						if(is != null) {
							publishProgress(addLen, i, 0);
							os = new FileOutputStream(localFile(savePath, nonOverwriteFiles.get(i).getOnlyName()));
							buffer = new byte[bufferSize];
							timePre = System.currentTimeMillis();
							
							while ((len = is.read(buffer)) != -1 && !isCancelled()) {
								os.write(buffer, 0, len);
								os.flush();
								addLen = addLen + len;

								timeNow = System.currentTimeMillis();

								if (percent == 0.1 && !isFirstUpdated && addLen > firstUpdatedSize) {
									isFirstUpdated = true;
									publishProgress(addLen, i, 0);
								}
								
								if (timeNow - timePre > 10000) {
									timePre = timeNow;
									publishProgress(addLen, i, 0);
								}
								
								if (addLen > percent * totalSize) {
									publishProgress(addLen, i, 0);
									percent = percent + 0.1;
								}
							}

							is.close();
							os.close();
							
							if (!useful.ftpCompleteCommand(pocketFTP)) {
								isError = true;
								return null;
							}
						}
						else {
							isError = true;
							return null;
						}
					}
					
					// Index i runs over selectOverwrite and reads the same position in
					// overwriteFiles, skipping unselected entries.
					for(int i = 0; i < selectOverwrite.length && !isCancelled(); i++) {
						if(selectOverwrite[i]) {
							// check file path
							if (savePath == null) {
								savePath = Environment.getExternalStorageDirectory() + "/" + "Box" + "/";
								switch (overwriteFiles.get(i).getType()) {
								case 1:
									savePath = savePath + "Photo";
									break;
								case 2:
									savePath = savePath + "Music";
									break;
								case 3:
									savePath = savePath + "Video";
									break;
								case 4:
									savePath = savePath + "Document";
									break;
								case 5:
									savePath = savePath + "Others";
									break;

								default:
									break;
								}
							}
							
							// change work directory to file parent path
							pocketFTP.changeWorkDir(useful.getOnlyPath(overwriteFiles.get(i).getPath()));
							
							is = pocketFTP.retrieveFileStream(overwriteFiles.get(i).getOnlyName());
							
							if(is != null) {
								// List flag 1 tells onProgressUpdate to take the file name from
								// overwriteFiles.
								publishProgress(addLen, i, 1);
								os = new FileOutputStream(localFile(savePath, overwriteFiles.get(i).getOnlyName()));
								buffer = new byte[bufferSize];
								timePre = System.currentTimeMillis();
								
								while ((len = is.read(buffer)) != -1 && !isCancelled()) {
									os.write(buffer, 0, len);
									os.flush();
									addLen = addLen + len;

									timeNow = System.currentTimeMillis();

									if (percent == 0.1 && !isFirstUpdated && addLen > firstUpdatedSize) {
										isFirstUpdated = true;
										publishProgress(addLen, i, 1);
									}
									
									if (timeNow - timePre > 10000) {
										timePre = timeNow;
										publishProgress(addLen, i, 1);
									}
									
									if (addLen > percent * totalSize) {
										publishProgress(addLen, i, 1);
										percent = percent + 0.1;
									}
								}

								is.close();
								os.close();
								
								if (!useful.ftpCompleteCommand(pocketFTP)) {
									isError = true;
									return null;
								}
							}
							else {
								isError = true;
								return null;
							}
						}
					}
				}
				else {
					for(int i = 0; i < selectOverwrite.length && !isCancelled(); i++) {
						if(selectOverwrite[i]) {
							// check file path
							if (savePath == null) {
								savePath = Environment.getExternalStorageDirectory() + "/" + "Box" + "/";
								switch (overwriteFiles.get(i).getType()) {
								case 1:
									savePath = savePath + "Photo";
									break;
								case 2:
									savePath = savePath + "Music";
									break;
								case 3:
									savePath = savePath + "Video";
									break;
								case 4:
									savePath = savePath + "Document";
									break;
								case 5:
									savePath = savePath + "Others";
									break;

								default:
									break;
								}
							}
							
							// change work directory to file parent path
							pocketFTP.changeWorkDir(useful.getOnlyPath(overwriteFiles.get(i).getPath()));
							
							is = pocketFTP.retrieveFileStream(overwriteFiles.get(i).getOnlyName());
							
							if(is != null) {
								publishProgress(addLen, i, 1);
								os = new FileOutputStream(localFile(savePath, overwriteFiles.get(i).getOnlyName()));
								buffer = new byte[bufferSize];
								timePre = System.currentTimeMillis();
								
								while ((len = is.read(buffer)) != -1 && !isCancelled()) {
									os.write(buffer, 0, len);
									os.flush();
									addLen = addLen + len;

									if (percent == 0.1 && !isFirstUpdated && addLen > firstUpdatedSize) {
										isFirstUpdated = true;
										publishProgress(addLen, i, 1);
									}
									
									timeNow = System.currentTimeMillis();

									if (timeNow - timePre > 10000) {
										timePre = timeNow;
										publishProgress(addLen, i, 1);
									}
									
									if (addLen > percent * totalSize) {
										publishProgress(addLen, i, 1);
										percent = percent + 0.1;
									}
								}

								is.close();
								os.close();
								
								if (!useful.ftpCompleteCommand(pocketFTP)) {
									isError = true;
									return null;
								}
							}
							else {
								isError = true;
								return null;
							}
						}
					}
				}
			} catch (IOException e) {
				LOG.e(TAG, e.toString());
				isError = true;
			} finally {
				closeQuietly(is);
				closeQuietly(os);
			}
			
			return null;
		}
		
		/**
		 * progress[1] is the index and progress[2] picks the list, 0 for nonOverwriteFiles and 1
		 * for overwriteFiles, used to look up the file name shown.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
			Message msg = new Message();
			msg.what = updateProgress;
			Bundle bundle = new Bundle();
			bundle.putInt("progressValue", progress[0]);
			bundle.putLong("totalSize", totalSize);
			bundle.putInt("percent", (int)((double)progress[0] / (double)totalSize * 100));
			if(progress[2] == 0) {
				bundle.putString("filename", nonOverwriteFiles.get(progress[1]).getOnlyName());
			}
			else {
				bundle.putString("filename", overwriteFiles.get(progress[1]).getOnlyName());
			}
			
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
		
		/**
		 * Runs on the main thread before the transfer and fills eachSize and totalSize with the
		 * slot layout described at eachSize.
		 */
		@Override
		protected void onPreExecute() {
			failedFiles.clear();
			
			if(overwriteFiles.size() == 0) {
				for (int i = 0; i < nonOverwriteFiles.size(); i++) {
					eachSize[i] = nonOverwriteFiles.get(i).getSize();
					LOG.d(TAG, "" + eachSize[i]);												
					totalSize += eachSize[i];
				}
			}
			else if(nonOverwriteFiles.size() != 0) {
				for (int i = 0; i < nonOverwriteFiles.size(); i++) {
					eachSize[i] = nonOverwriteFiles.get(i).getSize();												
					totalSize += eachSize[i];
					LOG.d(TAG, "" + eachSize[i]);
				}
				
				for(int i = 0; i < selectOverwrite.length; i++) {
					if(selectOverwrite[i]) {
						eachSize[i + nonOverwriteFiles.size()] = overwriteFiles.get(i).getSize();
						LOG.d(TAG, "" + eachSize[i]);
						totalSize += eachSize[i + nonOverwriteFiles.size()];
					}
				}
			}
			else {
				for(int i = 0; i < selectOverwrite.length; i++) {
					if(selectOverwrite[i]) {
						eachSize[i] = overwriteFiles.get(i).getSize();						
						totalSize += eachSize[i];
					}
				}
			}
		}
		
		/**
		 * Sends downloadCancel without a bundle, so mHandler reads count 0 and clears the batch
		 * notification at the base id.
		 */
		@Override
		protected void onCancelled() {
			Message msg = new Message();
			msg.what = downloadCancel;
			mHandler.sendMessage(msg);
		}

		/**
		 * Compares each expected file's local length with its slot in eachSize; a mismatch records
		 * the name in failedFiles, deletes the file and turns the result into downloadFailed, and
		 * any exception during the check does the same.
		 */
		@Override
		protected void onPostExecute(String result) {
			
			try {
				if (isError) {
					Message msg = new Message();
					msg.what = downloadFailed;
					mHandler.sendMessage(msg);
				}
				else {
					boolean downloadOK = true;

					if(overwriteFiles.size() == 0) {
						for (int i = 0; i < nonOverwriteFiles.size(); i++) {
							
							// check file path
							if (savePath == null) {
								savePath = Environment.getExternalStorageDirectory() + "/" + "Box" + "/";
								switch (nonOverwriteFiles.get(i).getType()) {
								case 1:
									savePath = savePath + "Photo";
									break;
								case 2:
									savePath = savePath + "Music";
									break;
								case 3:
									savePath = savePath + "Video";
									break;
								case 4:
									savePath = savePath + "Document";
									break;
								case 5:
									savePath = savePath + "Others";
									break;

								default:
									break;
								}
							}
							
							File downloadFile = new File(savePath + "/" + nonOverwriteFiles.get(i).getOnlyName());
							long fileSize = downloadFile.length();
							
							if(fileSize != eachSize[i]) {
								failedFiles.add(nonOverwriteFiles.get(i).getOnlyName());
								
								// delete filed downloaded file
								if(downloadFile.delete()) {
									LOG.d(TAG, "delete downloaded files");
									downloadOK = false;
								}	
								else {
									LOG.d(TAG, "delete downloaded files");
									downloadOK = false;
								}	
							}
						}
					}
					else if(nonOverwriteFiles.size() != 0) {
						for (int i = 0; i < nonOverwriteFiles.size(); i++) {
							
							// check file path
							if (savePath == null) {
								savePath = Environment.getExternalStorageDirectory() + "/" + "Box" + "/";
								switch (nonOverwriteFiles.get(i).getType()) {
								case 1:
									savePath = savePath + "Photo";
									break;
								case 2:
									savePath = savePath + "Music";
									break;
								case 3:
									savePath = savePath + "Video";
									break;
								case 4:
									savePath = savePath + "Document";
									break;
								case 5:
									savePath = savePath + "Others";
									break;

								default:
									break;
								}
							}
							
							File downloadFile = new File(savePath + "/" + nonOverwriteFiles.get(i).getOnlyName());
							
							long fileSize = downloadFile.length();
							
							if(fileSize != eachSize[i]) {
								failedFiles.add(nonOverwriteFiles.get(i).getOnlyName());
								
								// delete filed downloaded file
								if(downloadFile.delete()) {
									LOG.d(TAG, "delete downloaded files");
									downloadOK = false;
								}	
								else {
									LOG.d(TAG, "delete downloaded files");
									downloadOK = false;
								}	
							}
						}
						
						for(int i = 0; i < selectOverwrite.length; i++) {
							if(selectOverwrite[i]) {
								// check file path
								if (savePath == null) {
									savePath = Environment.getExternalStorageDirectory() + "/" + "Box" + "/";
									switch (overwriteFiles.get(i).getType()) {
									case 1:
										savePath = savePath + "Photo";
										break;
									case 2:
										savePath = savePath + "Music";
										break;
									case 3:
										savePath = savePath + "Video";
										break;
									case 4:
										savePath = savePath + "Document";
										break;
									case 5:
										savePath = savePath + "Others";
										break;

									default:
										break;
									}
								}
								
								File downloadFile = new File(savePath + "/" + overwriteFiles.get(i).getOnlyName());
								
								long fileSize = downloadFile.length();
								
								// Overwrite sizes sit after the n non-overwrite slots in this
								// layout, hence the offset.
								if(fileSize != eachSize[i + nonOverwriteFiles.size()]) {
									failedFiles.add(overwriteFiles.get(i).getOnlyName());
									
									// delete filed downloaded file
									if(downloadFile.delete()) {
										LOG.d(TAG, "delete downloaded files");
										downloadOK = false;
									}	
									else {
										LOG.d(TAG, "delete downloaded files");
										downloadOK = false;
									}	
								}
							}
						}
					}
					else {
						for(int i = 0; i < selectOverwrite.length; i++) {
							if(selectOverwrite[i]) {
								// check file path
								if (savePath == null) {
									savePath = Environment.getExternalStorageDirectory() + "/" + "Box" + "/";
									switch (overwriteFiles.get(i).getType()) {
									case 1:
										savePath = savePath + "Photo";
										break;
									case 2:
										savePath = savePath + "Music";
										break;
									case 3:
										savePath = savePath + "Video";
										break;
									case 4:
										savePath = savePath + "Document";
										break;
									case 5:
										savePath = savePath + "Others";
										break;

									default:
										break;
									}
								}
								
								File downloadFile = new File(savePath + "/" + overwriteFiles.get(i).getOnlyName());
								
								long fileSize = downloadFile.length();
								
								if(fileSize != eachSize[i]) {
									failedFiles.add(overwriteFiles.get(i).getOnlyName());
									
									// delete filed downloaded file
									if(downloadFile.delete()) {
										LOG.d(TAG, "delete downloaded files");
										downloadOK = false;
									}	
									else {
										LOG.d(TAG, "delete downloaded files");
										downloadOK = false;
									}	
								}
							}
						}
					}
					
					// Only a batch in which every checked file matched its size reports
					// downloadFinish.
					if(downloadOK == true) {
						Message msg = new Message();
						msg.what = downloadFinish;
						mHandler.sendMessage(msg);
					}
					else {
						Message msg = new Message();
						msg.what = downloadFailed;
						mHandler.sendMessage(msg);
					}
				}
				
			} catch (Exception e) {
				LOG.d(TAG, "download check error:" + e.toString());
				Message msg = new Message();
				msg.what = downloadFailed;
				mHandler.sendMessage(msg);
			}
		}
	}



	/**
	 * Created without a Looper on the thread that creates the service, so every message is handled
	 * on the main thread; its fields persist between messages, and extras put on showDialog stay
	 * on it for later dialogs.
	 */
	private Handler mHandler = new Handler() {
		Intent showDialog = new Intent();
		int count;
		Bundle bundle = new Bundle();
		String mimeType;
		String savePath;
		
		
		float progressValue;
		float totalSize;
		int percent;
		int unitCount;
		
		String progressUnit;
		String totalUnit;
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Divides by 1024 while the value exceeds 1024 and moves one entry along
			// MainActivity.unit per division, so 5,767,168 bytes becomes 5.5 with unit index 2;
			// the unit array needs enough entries for the largest size.
			case updateProgress:
				bundle = msg.getData();
				
				progressValue = bundle.getInt("progressValue");
				percent = bundle.getInt("percent");
				totalSize = bundle.getLong("totalSize");
				unitCount = 0;
				
				progressUnit = MainActivity.unit[unitCount];
				totalUnit = MainActivity.unit[unitCount];
				
				while(progressValue > 1024) {
					progressValue = progressValue / 1024.0f;
					progressUnit = MainActivity.unit[++unitCount];
				}
				
				unitCount = 0;
				while(totalSize > 1024) {
					totalSize = totalSize / 1024.0f;
					totalUnit = MainActivity.unit[++unitCount];
				}
				
				String filename = bundle.getString("filename");
				
				// "%01.1f" prints one decimal place, giving a title such as the downloading text
				// followed by "5.5" and its unit, a slash, and the total.
				builder.setContentTitle(getResources().getString(R.string.now_downloading) +
						String.format("%01.1f", progressValue) + progressUnit + "/" + 
						String.format("%01.1f", totalSize) + totalUnit);
				if(filename.length() < 25) {
					builder.setContentText(filename);
				}
				else {
					builder.setContentText(filename.substring(0, 25) + "...");
				}
				builder.setProgress(100, percent, false);
				mNotificationManager.notify(notificationID, builder.build());
				break;
			case downloadFinish:
				LOG.i("TestResults", useful.getOperateType() + "Download OK !");
				
				// For sharing, non-overwrite files are taken from the temporary share folder and
				// overwrite files from their Box type folder, all sent in one
				// ACTION_SEND_MULTIPLE.
				if(isShare) {
					
					ArrayList<Uri> uris = new ArrayList<Uri>();
					
					msg.getData();
					// The folder number is MainActivity.shareCount minus one, so with shareCount 3
					// the files are read from ".../smartbatterysharetmpfolder/2".
					int shareCountTmp = MainActivity.shareCount - 1;
					String shareLocalPath = Environment.getExternalStorageDirectory().getPath() +
							"/" + "smartbatterysharetmpfolder" + "/" +  shareCountTmp; 

					int i;
					for (i = 0; i < nonOverwriteFiles.size(); i++) {
						uris.add(Uri.fromFile(new File(shareLocalPath + "/" + nonOverwriteFiles.get(i).getOnlyName())));
					}
					
					if(selectOverwrite != null) {
						for(i = 0; i < overwriteFiles.size(); i++) {
							// This is the handler's own savePath field, recomputed per file from
							// its type.
							savePath = Environment.getExternalStorageDirectory() + "/" + "Box" + "/";
							switch (overwriteFiles.get(i).getType()) {
							case 1:
								savePath = savePath + "Photo";
								break;
							case 2:
								savePath = savePath + "Music";
								break;
							case 3:
								savePath = savePath + "Video";
								break;
							case 4:
								savePath = savePath + "Document";
								break;
							case 5:
								savePath = savePath + "Others";
								break;

							default:
								break;
							}
							
							uris.add(Uri.fromFile(new File(savePath + "/" + overwriteFiles.get(i).getOnlyName())));
						}
					}
					
					showDialog.setAction(Intent.ACTION_SEND_MULTIPLE);
					showDialog.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					
					// Types 1 to 3 give image, audio and video MIME patterns, 4 and 5 accept any
					// type, and other values leave the type unset.
					switch (shareType) {
					case 1:
						showDialog.setType("image/*");
						break;
					case 2:
						showDialog.setType("audio/*");
						break;
					case 3:
						showDialog.setType("video/*");
						break;
					case 4:
						showDialog.setType("*/*");
						break;
					case 5:
						showDialog.setType("*/*");
						break;

					default:
						break;
					}
					
					// FLAG_ACTIVITY_NEW_TASK is needed because the chooser is started from a
					// Service context, not an Activity.
					Intent shareIntent = Intent.createChooser(showDialog, getResources().getString(R.string.menu_share));
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					startActivity(shareIntent);
					
					mNotificationManager.cancel(notificationID);
					pocketFTP.disconnect();
					
					stopSelf();
				}
				else {
					showDialog.setClass(getApplicationContext(),
							DialogActivity.class);
					showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					showDialog.putExtra("title", getResources().getString(
							R.string.download_finished));
					showDialog.putExtra("messange", getResources().getString(
							R.string.download_completely));
					
					startActivity(showDialog);
					
					mNotificationManager.cancel(notificationID);
					pocketFTP.disconnect();
					
					stopSelf();
				}
				break;
			// The failure dialog starts with failFileStr, which is built as empty here, followed
			// by the retry text.
			case downloadFailed:
				
				String failFileStr = "";
				
				showDialog.setClass(getApplicationContext(),
						DialogActivity.class);
				showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showDialog.putExtra("title", getResources().getString(
						R.string.download_failed));
				showDialog.putExtra("messange", failFileStr
						+ getResources().getString(R.string.try_again));
				
				startActivity(showDialog);
				
				// The manager can still be null when the connection failed before the notification
				// was posted.
				if(mNotificationManager != null)
					mNotificationManager.cancel(notificationID);
				pocketFTP.disconnect();
				
				stopSelf();
				break;
			// Shows a wait dialog and stops the service without touching the notification or the
			// connection.
			case downloadReject:
				showDialog.setClass(getApplicationContext(),
						DialogActivity.class);
				showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showDialog.putExtra("title", getResources().getString(
						R.string.wait));
				showDialog.putExtra("messange", getResources().getString(
						R.string.download_files));
				
				startActivity(showDialog);
				
				stopSelf();
				break;
			case downloadCancel:
				showDialog.setClass(getApplicationContext(),
						DialogActivity.class);
				showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showDialog.putExtra("title", getResources().getString(
						R.string.dialog_cancel));
				showDialog.putExtra("messange", getResources().getString(
						R.string.cancel_download));
				
				startActivity(showDialog);
				
				// A single-file cancel carries its count; the batch cancel sends none, so getInt
				// yields 0 and the base id is cleared.
				mNotificationManager.cancel(notificationID + msg.getData().getInt("count"));
				pocketFTP.disconnect();
				
				stopSelf();
				break;
				
				
				
			// Same unit conversion as updateProgress, but the notification id is offset by the
			// file's count.
			case updatePdfProgress:
				bundle = msg.getData();
				
				count = bundle.getInt("count");
				progressValue = bundle.getInt("progressValue");
				percent = bundle.getInt("percent");
				totalSize = bundle.getLong("totalSize");
				unitCount = 0;
				
				progressUnit = MainActivity.unit[unitCount];
				totalUnit = MainActivity.unit[unitCount];
				
				while(progressValue > 1024) {
					progressValue = progressValue / 1024.0f;
					progressUnit = MainActivity.unit[++unitCount];
				}
				
				unitCount = 0;
				while(totalSize > 1024) {
					totalSize = totalSize / 1024.0f;
					totalUnit = MainActivity.unit[++unitCount];
				}
				
				String pdffilename = bundle.getString("filename");
				
				builder.setContentTitle(getResources().getString(R.string.now_downloading) + 
						String.format("%01.1f", progressValue) + 
						progressUnit + "/" + String.format("%01.1f", totalSize) + totalUnit);
				if(pdffilename.length() < 25) {
					builder.setContentText(pdffilename);
				}
				else {
					builder.setContentText(pdffilename.substring(0, 25) + "...");
				}
				builder.setProgress(100, percent, false);
				mNotificationManager.notify(notificationID + count, builder.build());
				break;
			case downloadPdfFinish:
				bundle = msg.getData();
				count = bundle.getInt("count");
				mimeType = bundle.getString("mimeType");
				savePath = bundle.getString("savePath");
				
				// Rebuilt from the service's overwriteFiles and the folder sent by the task,
				// matching where DownloadPdfTask wrote the file.
				String filePath = savePath + "/" + overwriteFiles.get(0).getOnlyName();
				
				mNotificationManager.cancel(notificationID + count);
				// Compares the text after the last dot, so "card.vcf" yields "vcf" and opens the
				// dialog with the path and MIME type; other extensions only clear the notification
				// and stop.
				if(filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length())
						.equals("vcf")) {
					showDialog.setClass(getApplicationContext(), DialogActivity.class);
					showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					showDialog.putExtra("title", getResources().getString(
							R.string.download_finished));
					showDialog.putExtra("messange", getResources().getString(
							R.string.open_pdf));
					showDialog.putExtra("pathFilename", filePath);
					showDialog.putExtra("isDownloadPdf", true);
					showDialog.putExtra("mimeType", mimeType);
					
					getApplicationContext().startActivity(showDialog);
				}
				
				stopSelf();
				break;
			// A failed connection sends this code with no bundle, so count reads as 0 there.
			case downloadPdfFailed:
				bundle = msg.getData();
				count = bundle.getInt("count");
				
				showDialog.setClass(getApplicationContext(), DialogActivity.class);
				showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showDialog.putExtra("title", getResources().getString(
						R.string.download_failed));
				showDialog.putExtra("messange", getResources().getString(
						R.string.try_again));
				
				startActivity(showDialog);
				
				if(mNotificationManager != null) {
					mNotificationManager.cancel(notificationID + count);
				}
				stopSelf();
				break;
			default:
				break;
			}
			// Passes the message to the base Handler after the switch.
			super.handleMessage(msg);
		}
	};

	/* broadcast receiver for notification cancel */
	public class ServiceReceiver extends BroadcastReceiver {

		/**
		 * Acts only on a broadcast with a true "cancel" extra and the TAG action; countPdf decides
		 * whether the single-file or the batch task is cancelled.
		 */
		@Override
		public void onReceive(Context context, Intent intents) {
			
			if (intents.getBooleanExtra("cancel", false) 
					&& intents.getAction().equals(TAG)) {
				
				if(countPdf > 0) {
					// The isCancelled check keeps a repeated broadcast from cancelling twice;
					// cancel(true) may interrupt the transfer thread, and the task's onCancelled
					// then sends downloadCancel.
					if (downloadPdf != null && !downloadPdf.isCancelled()) {
						// cancel AsyncTask
						downloadPdf.cancel(true);
					}
				}
				else {
					if (download != null && !download.isCancelled()) {
						// cancel AsyncTask
						download.cancel(true);
					}
				}
			}
		}
	}
}
