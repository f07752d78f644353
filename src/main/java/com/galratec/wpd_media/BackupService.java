/*
 * Backs up the phone's DCIM photos and its contacts to a device over FTP from a started Android
 * service. onStartCommand reads a bit mask and an upload path, posts an ongoing progress
 * notification, opens one FTP client per selected kind through createFTPClient and starts the
 * matching AsyncTask. Both tasks share the cached remote directory list, the notification builder
 * and backupRunningCount. Worker threads report through publishProgress and through messages to
 * mHandler, which shows results in DialogActivity on the main thread. A broadcast with the action
 * TAG and a true cancel extra cancels the tasks, and the service stops itself once the running
 * count returns to zero.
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
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.galratec.arithmetic.DataStatus;
import com.galratec.ftp.FtpClientModule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.holoeverywhere.widget.Toast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class BackupService extends Service {
    // Bit values of the backupFlag extra; a flag of 3 selects both, so onStartCommand tests each
    // bit separately with a mask.
    public static final int contactBackupFlag = 2;
    public static final int photoBackupFlag = 1;

    // ==========================================================================
    // Variables
    // ==========================================================================
    public static int notificationID = 110;

    // Also used as the broadcast action for cancel requests and as an extra in the notification's
    // intent.
    public static String TAG = "BackupService";
    int backupFlag;
    NotificationCompat.Builder builder;
    ContactBackup contactBackup;
    FtpClientModule contactFTP;
    RemoteViews contentView;
    int[] eachSize;
    NotificationManager mNotificationManager;
    Notification notification;
    PhotoBackup photoBackup;
    FtpClientModule photoFTP;
    boolean[] selectOverwrite;
    ServiceReceiver serviceReceiver;
    String uploadPath;
    ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
    ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
    // Each entry becomes one line of the uploadFailed dialog text, ahead of the try-again message.
    ArrayList<String> failedFiles = new ArrayList<String>();
    // Raised in each task's onPreExecute and lowered when it ends, so it counts the tasks still running.
    int backupRunningCount = 0;

    int numFile = 0;
    int totalSize = 0;
    final int nonOverwrite = 0;
    final int overwrite = 1;
    final int firstUpdatedSize = 5 * 1024 * 1024;
    // Filled once by whichever createFTPClient call connects first and then read by both tasks;
    // when both bits are set the photo client fills it.
    FTPFile[] Dirs = null; // directory list of the upload path
    UsefulClass useful = new UsefulClass();

    // ==========================================================================
    // The Handler that gets information back from the other threads and
    // displays in this (UI) thread
    // ==========================================================================

    private final int updateProgress = 0;
    // Message codes for mHandler's switch; the values 4 and 5 have no case, so such a message only
    // reaches super.handleMessage.
    private final int uploadFinish = 1;
    private final int uploadFailed = 2;
    private final int uploadReject = 3;
    private final int contactFailed = 6;
    private final int contactCancel = 7;
    private final int photoCancel = 8;

    // Runs on the main thread, so worker tasks report results here instead of touching dialogs or
    // the service directly. Terminal cases call stopSelf() once no backup task is still running.
    private Handler mHandler = new Handler() {
        // Reused for every dialog: each case sets the class, the flags and both the title and
        // messange extras again, so values from an earlier message are overwritten.
        Intent showDialog = new Intent();
        // These fields keep their scaled values between messages, but updateProgress reloads all
        // of them from the bundle each time.
        float progressValue;// value of progress
        int unitCount;// the index of unit
        String progressUnit;
        String totalUnit;
        Bundle bundle = new Bundle();
        float totalSize;
        int percent;

        // updateProgress reformats byte counts for the notification. Every other case opens
        // DialogActivity with FLAG_ACTIVITY_NEW_TASK, which is required when a service starts an
        // activity. The failure and cancel cases close the notification and stop the service only
        // when backupRunningCount is zero, so a task that is still running keeps the service
        // alive.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case updateProgress:
                bundle = msg.getData();
                progressValue = bundle.getInt("progressValue");
                percent = bundle.getInt("percent");
                totalSize = bundle.getLong("totalSize");
                unitCount = 0;
                progressUnit = MainActivity.unit[unitCount];
                totalUnit = MainActivity.unit[unitCount];
                // Divides by 1024 until the value is at most 1024, stepping the unit index each
                // time; 3,500,000 becomes 3417.97 and then 3.34, which leaves
                // MainActivity.unit[2].
                while (progressValue > 1024.0) {
                    progressValue = progressValue / 1024.0f;
                    progressUnit = MainActivity.unit[++unitCount];
                }
                // The index is reset so the total is scaled independently of the progress value.
                unitCount = 0;
                while (totalSize > 1024.0) {
                    totalSize = totalSize / 1024.0f;
                    totalUnit = MainActivity.unit[++unitCount];
                }
                String filename = bundle.getString("filename");

                // %01.1f keeps one decimal, so the title reads as the progress value and its unit,
                // a slash, then the total and its unit.
                builder.setContentTitle(getResources().getString(R.string.now_uploading) + String.format("%01.1f", progressValue)
                        + progressUnit + "/" + String.format("%01.1f", totalSize) + totalUnit);
                // Names of 25 characters or more are cut to their first 25 characters plus "...",
                // so a 30-character name shows 25 of them.
                if (filename.length() < 25) {
                    builder.setContentText(filename);

                }
                else {
                    builder.setContentText(filename.substring(0, 25) + "...");

                }
                // percent is read as a value from 0 to 100 against a fixed maximum of 100.
                builder.setProgress(100, percent, false);
                mNotificationManager.notify(notificationID, builder.build());
                break;
            // This case closes the notification and stops the service without looking at
            // backupRunningCount.
            case uploadFinish:
                showDialog.setClass(getApplicationContext(), DialogActivity.class);
                showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                showDialog.putExtra("title", getResources().getString(R.string.upload_finished));
                showDialog.putExtra("messange", getResources().getString(R.string.upload_completely));
                getApplicationContext().startActivity(showDialog);
                mNotificationManager.cancel(notificationID);
                stopSelf();
                break;
            case uploadFailed:
                String failFileStr = "";
                // Lists each failed name on its own line; with an empty list the message is only
                // the try-again text.
                if (failedFiles.size() > 0) {
                    for (int i = 0; i < failedFiles.size(); i++)
                        failFileStr += failedFiles.get(i) + "\n";
                }
                showDialog.setClass(getApplicationContext(), DialogActivity.class);
                showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                showDialog.putExtra("title", getResources().getString(R.string.upload_failed));
                showDialog.putExtra("messange", failFileStr + getResources().getString(R.string.try_again));
                startActivity(showDialog);
                // Only the last running task closes the notification; otherwise the other task's
                // progress stays visible.
                if (backupRunningCount == 0) {
                    mNotificationManager.cancel(notificationID);
                    stopSelf();
                }
                break;
            case uploadReject:
                showDialog.setClass(getApplicationContext(), DialogActivity.class);
                showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                showDialog.putExtra("title", getResources().getString(R.string.wait));
                showDialog.putExtra("messange", getResources().getString(R.string.upload_files));
                startActivity(showDialog);
                stopSelf();
                break;
            case contactFailed:
                showDialog.setClass(getApplicationContext(), DialogActivity.class);
                showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                showDialog.putExtra("title", getResources().getString(R.string.backup_failed));
                showDialog.putExtra("messange", getResources().getString(R.string.try_again));
                startActivity(showDialog);
                if (backupRunningCount == 0) {
                    mNotificationManager.cancel(notificationID);
                    stopSelf();
                }
                break;

            case contactCancel:
                showDialog.setClass(getApplicationContext(), DialogActivity.class);
                showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                showDialog.putExtra("title", getResources().getString(R.string.dialog_cancel));
                showDialog.putExtra("messange", getResources().getString(R.string.cancel_contact_backup));
                startActivity(showDialog);
                if (backupRunningCount == 0) {
                    mNotificationManager.cancel(notificationID);
                    stopSelf();
                }
                break;
            case photoCancel:
                showDialog.setClass(getApplicationContext(), DialogActivity.class);
                showDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                showDialog.putExtra("title", getResources().getString(R.string.dialog_cancel));
                showDialog.putExtra("messange", getResources().getString(R.string.cancel_photo_backup));
                startActivity(showDialog);
                if (backupRunningCount == 0) {
                    mNotificationManager.cancel(notificationID);
                    stopSelf();
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    // ==========================================================================
    // Service lifecycle
    // ==========================================================================
    @Override
    public void onCreate() {
        // The receiver is created here, but it is registered for the TAG action only in
        // onStartCommand, and onDestroy unregisters it.
        super.onCreate();
        serviceReceiver = new ServiceReceiver();
    }

    // The service is started, not bound; returning null means no client can bind to it.
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Opens the FTP session for the given flag and sets binary, stream and passive mode. On a
    // failed connect it posts the matching failure message, whose handler stops the service once
    // no backup task is still running. The result is the outcome of the connect, or of
    // setFileTransferMode when the connect succeeded. An IOException during setup also gives false.
    private boolean createFTPClient(int key) {
        boolean retStatus = true;
        if (key == photoBackupFlag) {
            photoFTP = new FtpClientModule();
            // Connects on port 21 as root, with the host and password taken from MainActivity.
            retStatus = photoFTP.connect(MainActivity.wpdIP, 21, "root", MainActivity.wpdPsd);
            if (retStatus == false) {
                Message msg = new Message();
                msg.what = uploadFailed;
                mHandler.sendMessage(msg);
            }
            else {
                try {
                    photoFTP.getFTP().setFileType(FTP.BINARY_FILE_TYPE);
                    retStatus = photoFTP.getFTP().setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                    photoFTP.getFTP().enterLocalPassiveMode();
                    // The listing of uploadPath is fetched once; later calls, including the
                    // contact client's, reuse it.
                    if (null == Dirs) {
                        // Get directory list from WPD
                        Dirs = photoFTP.getListDirectory(uploadPath);
                    }
                }
                catch (IOException e) {
                    // A setup error returns false without posting a message, so no task is started
                    // for this kind.
                    retStatus = false;
                }
            }
        }

        if (key == contactBackupFlag) {
            contactFTP = new FtpClientModule();
            retStatus = contactFTP.connect(MainActivity.wpdIP, 21, "root", MainActivity.wpdPsd);
            if (retStatus == false) {
                Message msg = new Message();
                msg.what = contactFailed;
                mHandler.sendMessage(msg);
            }
            else {
                try {
                    contactFTP.getFTP().setFileType(FTP.BINARY_FILE_TYPE);
                    retStatus = contactFTP.getFTP().setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                    contactFTP.getFTP().enterLocalPassiveMode();
                    if (null == Dirs) {
                        // Get directory list from WPD
                        Dirs = contactFTP.getListDirectory(uploadPath);
                    }
                }
                catch (IOException e) {
                    retStatus = false;
                }
            }
        }
        return retStatus;
    }

    // Starts whichever backups the bit mask selects; with a flag of 0 nothing is uploaded and only
    // the cancel receiver is registered. The return value comes from Service, which by default
    // asks for a sticky restart.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed brings no intent, and nothing to resume.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        backupFlag = intent.getIntExtra("backupFlag", 0);
        uploadPath = intent.getStringExtra("uploadPath");
        LOG.d(TAG, "get path in backup Service : " + uploadPath);

        if (backupFlag != 0) {
            builder = new NotificationCompat.Builder(this);
            builder.setTicker(getResources().getString(R.string.now_backup));
            builder.setSmallIcon(R.drawable.ic_notification_backup);
            builder.setContentTitle(getResources().getString(R.string.now_backup));

            // Starts as a determinate bar at 0 of 100; the tasks later replace the maximum with
            // their own counts.
            builder.setProgress(100, 0, false);
            builder.setWhen(System.currentTimeMillis());
            // An ongoing notification cannot be swiped away while uploads run; it is removed by
            // cancel(notificationID) when the last task ends.
            builder.setOngoing(true);
            // Tapping the notification opens DialogActivity with the cancel texts; the TAG extra
            // carries the same string the receiver filters on.
            Intent notifyIntent = new Intent(getApplicationContext(), DialogActivity.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notifyIntent.putExtra("fileTransfer", true);
            notifyIntent.putExtra("TAG", TAG);
            notifyIntent.putExtra("title", getResources().getString(R.string.dialog_cancel));
            notifyIntent.putExtra("messange", getResources().getString(R.string.dialog_cancel_backup));

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
            // extras on each start.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(notificationID, builder.build());

            /* photoBackup */
            if ((backupFlag & photoBackupFlag) == photoBackupFlag) {
                // A task starts only if its client connected and was configured; a failed connect
                // has already posted its own message.
                if (createFTPClient(photoBackupFlag)) {
                    LOG.d(TAG, "[photoBackup] launch");
                    photoBackup = new PhotoBackup();
                    photoBackup.execute();

                }
            }

            /* contactBackup */
            if ((backupFlag & contactBackupFlag) == contactBackupFlag) {
                if (createFTPClient(contactBackupFlag)) {
                    LOG.d(TAG, "[conatctBackup] launch");
                    contactBackup = new ContactBackup();
                    contactBackup.execute();
                }
            }
        }
        // Registered after the tasks are launched; a cancel broadcast must carry the action TAG
        // and a cancel extra set to true.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TAG);
        registerReceiver(serviceReceiver, intentFilter);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != serviceReceiver) {
            unregisterReceiver(serviceReceiver);
        }
    }

    // ==========================================================================
    // Custom Class(s)
    // ==========================================================================
    public class ServiceReceiver extends BroadcastReceiver {
        /**
         * cancel(true) also interrupts the worker thread, and AsyncTask then calls onCancelled
         * instead of onPostExecute, which posts contactCancel or photoCancel. A task that is
         * already cancelled is left alone, and a null task means that kind was never started.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getBooleanExtra("cancel", false) && intent.getAction().equals(TAG)) {
                Message msg = new Message();

                if (null != contactBackup) {
                    if (!contactBackup.isCancelled()) {
                        contactBackup.cancel(true);
                    }
                }

                if (null != photoBackup) {
                    if (!photoBackup.isCancelled()) {
                        photoBackup.cancel(true);
                    }
                }

            }
        }
    }

    // Uploads every contact's vCard into Contact/<android id> under uploadPath as one appended
    // Contact.vcf, with a companion .vcf file that holds the decimal checksum of all cards. A
    // first pass computes the checksum and compares it with the stored one; if they are equal the
    // task ends with needBackup false, and otherwise a second pass rewrites the file.
    public class ContactBackup extends AsyncTask<Void, Integer, String> {
        /**
         * The per-device id names the remote folder, so each phone writes to its own folder.
         */
        private String androidID = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String strVCard = "";
        ArrayList<String> listVCardData;

        /**
         * Built when the task object is created, from the uploadPath of the start that created it.
         */
        String contactFullPath = uploadPath + '/' + "Contact" + '/' + androidID;
        String vcfInfo = contactFullPath + "/" + ".vcf";

        Cursor cursor;
        int recordCount;
        /**
         * Running checksum shared by crc16 and both passes; each pass seeds it with 0xFFFF before
         * the first card.
         */
        int crc;
        boolean isFailed;
        /**
         * onPostExecute shows the finished toast only while this is true, and it turns false only
         * when the stored checksum matches.
         */
        boolean needBackup = true; // don't need backup if this flag is set false.

        /**
         * Folds each byte into crc: the two bytes are swapped, the data byte is xored in, then
         * shifted copies of the low bits are xored in. The 0xFFFF masks keep the value in 16 bits,
         * and because the state carries over between calls, feeding the cards one at a time gives
         * the same result as feeding them joined.
         */
        private void crc16(byte[] buf) {
            for (int i = 0; i < buf.length; i++) {
                crc = ((crc << 8) | (crc >> 8)) & 0xFFFF;
                crc ^= buf[i] & 0xFF;
                crc ^= (crc & 0xFF) >> 4;
                crc ^= (crc << 12) & 0xFFFF;
                crc ^= (crc & 0xFF) << 5 & 0xFFFF;
            }
            crc &= 0xFFFF;
        }

        /**
         * Returns true when the path already exists or createFolders makes it; an IOException is
         * logged and gives false.
         */
        private boolean wpdFolderMake(String pfolder, String folder) {
            boolean ok = false;
            try {
                boolean exist = contactFTP.checkFileExists(pfolder + folder);
                if (exist == true || contactFTP.createFolders(pfolder, folder)) {
                    ok = true;
                }
                else {
                    LOG.e(TAG, "[contactFTP]" + folder);
                }
            }
            catch (IOException e) {
                LOG.e(TAG, "[contactFTP]" + folder + " " + e.toString());
            }
            return ok;
        }

        /**
         * When the phone has no contacts nothing is uploaded and isFailed stays false, so that
         * case still ends with the finished toast.
         */
        @Override
        protected String doInBackground(Void... params) {
            // start query contact info
            listVCardData = new ArrayList<String>();
            // Get Contact list from Phone
            cursor = BackupService.this.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            recordCount = cursor.getCount();
            if (recordCount == 0) {
                LOG.d("TAG", "No Contacts in Your Phone");
            }
            else {
                // prepare root directory
                boolean isDirContactExist = false;
                // If the folder can neither be found nor created, the task fails before any
                // contact is read.
                if (wpdFolderMake(uploadPath, "Contact/" + androidID) == false) {
                    isFailed = true;
                }
                else {
                    try {
                        String contactPath = "Contact/" + androidID;
                        // Looks for a listing entry named Contact/<id>; when none matches,
                        // createFile is called on the full path. Errors in this block are only
                        // logged and do not fail the task.
                        for (int ii = 0; ii < Dirs.length; ii++) {
                            String d = Dirs[ii].getName();
                            if (d.equals(contactPath)) {
                                isDirContactExist = true;
                                break;
                            }
                        }

                        // If androidID dir/folder doesn't exist in your WPD, then create one and contact's info file .vcf will be saved there
                        if (!isDirContactExist) {
                            boolean isDirCreated = contactFTP.createFile(contactFullPath);
                            if (!isDirCreated) {
                                LOG.e(TAG, "[ContactBackup] create:" + contactFullPath);
                            }
                            else {
                                LOG.d(TAG, "[ContactBackup] create:" + contactFullPath);
                            }
                        }

                    }
                    catch (Exception e) {
                        LOG.e(TAG, "[ContactBackup] " + e.toString());
                    }

                    if (isFailed == false && cursor != null && recordCount > 0) {
                        // check if it is necessary to backup contact to wpd
                        try {
                            // Check pass: reseed, then fold every card into crc without uploading
                            // anything.
                            crc = 0xFFFF;
                            cursor.moveToFirst();
                            int i;
                            // Cancellation is checked before each contact, so a cancel stops the
                            // pass after the current card.
                            for (i = 0; i < recordCount && (!this.isCancelled()); i++) {
                                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

                                // Each contact's vCard is opened through its lookup key and read
                                // fully into memory before it is folded.
                                AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(uri, "r");
                                FileDescriptor fds = fd.getFileDescriptor();
                                InputStream fis = new FileInputStream(fds);
                                byte[] buf = useful.readAll(fis);
                                fis.close();
                                fd.close();
                                crc16(buf);
                                cursor.moveToNext();
                                // updateProgress back to the UI thread
                                publishProgress(recordCount, -i);
                            }

                            // Negative counts mark the check pass, and onProgressUpdate makes them
                            // positive and picks the checkup label. After the loop i equals the
                            // number of contacts processed, so a full pass shows n of n.
                            publishProgress(recordCount, -i);
                            // A null stream means there is no stored checksum, and the code falls
                            // through to a full backup.
                            InputStream is = contactFTP.retrieveFileStream(vcfInfo);
                            if (is != null) {
                                DataInputStream in = new DataInputStream(is);
                                BufferedReader buf = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                                // The first line holds the checksum as decimal text, as written by
                                // the upload pass; an equal value means the contacts have not
                                // changed since that upload, so the task returns with needBackup
                                // false.
                                String sCRC = buf.readLine();
                                if (sCRC != null) {
                                    if (Integer.valueOf(sCRC) == crc) {
                                        needBackup = false;
                                        is.close();
                                        useful.ftpCompleteCommand(contactFTP);
                                        return null; // complete no error happened
                                    }
                                }
                                is.close();
                                // A checksum that differs falls through to the upload pass only if
                                // ftpCompleteCommand succeeds; a false result fails the task.
                                if (!useful.ftpCompleteCommand(contactFTP)) {
                                    LOG.e(TAG, "ftp complete error");
                                    isFailed = true;
                                    return null; // error happened
                                }
                            }
                        }
                        catch (IOException e) {
                            // An IOException during the check is logged, and the upload pass still
                            // runs.
                            LOG.e(TAG, "[contactCheck] " + e.toString());
                        }

                        /*** preparing file in W* **/
                        publishProgress(recordCount, 0);
                        /*** append files ***/
                        String newContactFile = contactFullPath + "/" + "Contact.vcf";
                        // Rewound because the check pass left the cursor past the last row.
                        cursor.moveToFirst();
                        // delete old contact
                        MainActivity.ftpCM.deleteFile(newContactFile);
                        // Removing the old card file and checksum first makes appendFile build
                        // Contact.vcf from the first card rather than extend the previous upload.
                        MainActivity.ftpCM.deleteFile(vcfInfo);
                        try {
                            // Reseeding makes this pass reach the same checksum as the check pass
                            // once all cards are appended.
                            crc = 0xFFFF;
                            int i;
                            for (i = 0; i < recordCount && (!this.isCancelled()); i++) {
                                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                                AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(uri, "r");
                                FileDescriptor fds = fd.getFileDescriptor();
                                InputStream fis = new FileInputStream(fds);
                                byte[] buf = useful.readAll(fis);
                                fis.close();
                                fd.close();
                                InputStream is = new ByteArrayInputStream(buf);
                                crc16(buf);
                                // A failed append stops the loop and fails the task; the checksum
                                // already stored covers only the cards appended before it.
                                if (!contactFTP.appendFile(newContactFile, is)) {
                                    isFailed = true;
                                    break;
                                }
                                is = new ByteArrayInputStream(String.valueOf(crc).getBytes());
                                // The checksum file is rewritten after every card, so it matches
                                // the cards appended so far. With three contacts, a run stopped
                                // after the second leaves the checksum of two cards, and a later
                                // check over all three normally differs from it, so that run
                                // uploads again.
                                contactFTP.storeFile(vcfInfo, is);
                                // updateProgress back to the UI thread
                                publishProgress(recordCount, i);
                                cursor.moveToNext();
                            }
                            publishProgress(recordCount, i);

                        }
                        catch (Exception e) {
                            LOG.e(TAG, "[ContactBackup] " + e.toString());
                            isFailed = true;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread, like onPostExecute and onCancelled, so backupRunningCount
            // changes only on that thread.
            isFailed = false;
            backupRunningCount++;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            String msg;
            // The sign picks the label and is dropped before display, so -4 with 10 contacts shows
            // as 4/10 with the checkup text.
            if (values[1] < 0) {
                values[1] = -values[1];
                msg = getResources().getString(R.string.now_checkup);
            }
            else {
                msg = getResources().getString(R.string.now_backup);
            }
            super.onProgressUpdate(values);
            // A cancelled task stops updating the notification, so a late progress update cannot
            // overwrite it.
            if (!this.isCancelled()) {
                builder.setContentTitle(msg + getResources().getString(R.string.contact) + "(" + values[1] + "/" + values[0] + ")");
                builder.setProgress(values[0], values[1], false);
                mNotificationManager.notify(notificationID, builder.build());
            }
        }

        @Override
        protected void onCancelled(java.lang.String data) {
            super.onCancelled(data);
            // onPostExecute is not called for a cancelled task, so the count and the cleanup
            // happen here, and the handler stops the service once the count is zero.
            backupRunningCount--;
            if (cursor != null) {
                cursor.close();
            }
            contactFTP.disconnect();
            Message msg = new Message();
            msg.what = contactCancel;
            mHandler.sendMessage(msg);
        }

        @Override
        protected void onPostExecute(final String data) {
            // On failure the handler shows the dialog and does the stop check; on success the
            // notification is removed only when no other task is still running.
            backupRunningCount--;
            if (isFailed) {
                Message msg = new Message();
                msg.what = contactFailed;
                mHandler.sendMessage(msg);
            }
            else {
                if (backupRunningCount == 0) {
                    mNotificationManager.cancel(notificationID);
                }
                // No toast when the contacts were unchanged and nothing was uploaded.
                if (needBackup) {
                    Toast t = Toast.makeText(getApplicationContext(), getResources().getString(R.string.contact) + " "
                            + getResources().getString(R.string.backup_finished), Toast.LENGTH_SHORT);
                    t.show();
                }
            }
            contactFTP.disconnect();
            if (cursor != null) {
                cursor.close();
            }
            // On success the service stops here; on failure the handler also checks the count,
            // after this task has already decremented it.
            if (backupRunningCount == 0) {
                stopSelf();
            }
        }
    }

    // Mirrors the public DCIM tree into Photo under uploadPath, keeping each file's full local
    // path below that folder. When the device already has the Photo folder, its .list file is
    // downloaded as XML and used to skip files whose device copy is newer. preDoBackup counts the
    // files first, so progress can show uploaded files against the total.
    public class PhotoBackup extends AsyncTask<Void, Integer, String> {
        String photoFullPath = uploadPath + '/' + "Photo";
        /**
         * Local copy of the device's Photo/.list, parsed again by wpdDirlistCheck for every file.
         */
        String dirlistFile = Environment.getExternalStorageDirectory() + "/" + "polist.xml";
        boolean isDirPhotoExist = false;
        /**
         * Set only when the list was downloaded; while it is false, every file is uploaded without
         * a time check.
         */
        boolean isWpdPhotoListAvail = false;
        boolean isFailed = false;
        int backupFileCount = 0; // count of file backuped.
        int totFileCount = 0; // count of file for backup.
        long totBackupSize = 0; // Size of file backuped.

        private boolean wpdFolderMake(String pfolder, String folder) {
            boolean ok = false;
            try {
                boolean exist = photoFTP.checkFileExists(pfolder + folder);
                if (exist == true || photoFTP.createFolders(pfolder, folder)) {
                    ok = true;
                }
                else {
                    LOG.e(TAG, "[photoFTP]" + folder);
                }
            }
            catch (IOException e) {
                LOG.e(TAG, "[photoFTP]" + folder + " " + e.toString());
            }
            return ok;
        }

        /**
         * Finds a dir element whose name equals the file's parent path, then a file element with
         * the same name, and compares its time attribute with the local modification time. Only a
         * strictly newer device time returns false. A file missing from the list returns true,
         * while any read or parse error returns false, so that file is skipped.
         */
        private boolean wpdDirlistCheck(File f) {
            boolean stat = true;
            String sParent = f.getParent();
            String sName = f.getName();
            Date lastModified = new Date(f.lastModified());
            // A local time of 5,000,999 ms becomes 5000 s; a device time of 5001 skips the upload,
            // and a device time of 5000 keeps it.
            long srcFileTime = lastModified.getTime() / 1000; // Don't support in milliseconds
            try {
                InputStream is = new FileInputStream(new File(dirlistFile));
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    // the list comes from the device; never load external entities
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch (ParserConfigurationException e) {
                    // feature not supported by this parser
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(is));
                doc.getDocumentElement().normalize();
                NodeList nodeList = doc.getElementsByTagName("dir");
                int nodeListLen = nodeList.getLength();
                for (int i = 0; i < nodeListLen; i++) {
                    Node node = nodeList.item(i);
                    Element element = (Element) node;
                    String targetDname = element.getAttribute("name");
                    if (sParent.equals(targetDname)) {
                        // getElementsByTagName also finds file elements nested deeper than direct
                        // children.
                        NodeList fileNodes = element.getElementsByTagName("file");
                        int fileNodesLen = fileNodes.getLength();
                        for (int j = 0; j < fileNodesLen; j++) {
                            Node fnode = fileNodes.item(j);
                            Element fel = (Element) fnode;
                            String targetFname = fel.getAttribute("name");
                            if (sName.equals(targetFname)) {
                                // The break ends the search within this dir at the first matching
                                // name; later dir elements with the same name are still searched.
                                long time = Integer.parseInt(fel.getAttribute("time"));
                                if (srcFileTime < time) { // wpd is newer
                                    stat = false;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                LOG.e(TAG, "[wpdDirlistCheck]" + e.toString());
                stat = false;
            }
            return stat;
        }

        /**
         * Returns true only when an upload ran and succeeded. A skipped file returns false and is
         * not counted, and a failed upload sets isFailed but lets the walk continue.
         */
        private boolean wpdFileWrite(File f, String fname) {
            // upload only when the device list is missing or holds no newer copy
            boolean ok = false;
            // The || short-circuits, so with no list the XML is never parsed.
            if (!isWpdPhotoListAvail || (wpdDirlistCheck(f) && f.exists())) {
                LOG.d(TAG, "[wpdFileWrite] " + f.getAbsolutePath() + "->" + fname);
                if (!photoFTP.uploadFile(f, fname)) {
                    LOG.e(TAG, "[wpdFileWrite]");
                    isFailed = true;
                }
                else {
                    ok = true;
                }
            }
            return ok;
        }

        /**
         * Counts the files below fsrc recursively to give the progress total. Names starting with
         * a dot are skipped, and for a directory that skips its whole subtree. It must run before
         * doBackup so that totFileCount is final when the first progress value is posted.
         */
        private void preDoBackup(File fsrc) {
            File[] file = fsrc.listFiles();
            for (int i = 0; i < file.length; i++) {
                if (file[i].getName().substring(0, 1).equals("."))
                    continue;
                if (file[i].isDirectory()) {
                    preDoBackup(file[i]);
                }
                else {
                    totFileCount++;
                }
            }
        }

        /**
         * Walks the same tree in the same order, creating each directory on the device before its
         * contents. The remote path is photoFullPath followed by the absolute local path, so
         * /storage/x/DCIM/Camera becomes <uploadPath>/Photo/storage/x/DCIM/Camera.
         */
        private void doBackup(File fsrc) {
            LOG.d(TAG, "[PhotoBackup]" + fsrc.getAbsolutePath());
            File[] file = fsrc.listFiles();
            // Cancellation is checked between entries at every level of the recursion, so a cancel
            // ends the whole walk.
            for (int i = 0; i < file.length && (!this.isCancelled()); i++) {
                if (file[i].getName().substring(0, 1).equals("."))
                    continue;
                if (file[i].isDirectory()) {
                    // A folder failure marks the task failed and stops this directory only; the
                    // callers' loops go on with their next entries.
                    if (wpdFolderMake(photoFullPath, file[i].getAbsolutePath()) == false) {
                        isFailed = true;
                        break;
                    }
                    doBackup(file[i]);
                }
                else {
                    // Progress counts uploaded files only: with 10 files of which 4 are newer on
                    // the device, it ends at 6 of 10.
                    if (wpdFileWrite(file[i], photoFullPath + file[i].getAbsolutePath())) {
                        backupFileCount++;
                        totBackupSize += file[i].length();
                        publishProgress(totFileCount, backupFileCount);
                    }
                }
            }
        }

        /**
         * Either creates Photo, which leaves no list, or downloads its .list, then counts and
         * uploads. A failure in that first step marks the task failed, but the walk still runs.
         */
        @Override
        protected String doInBackground(Void... params) {
            long timestamp = System.currentTimeMillis();

            try {
                // Dirs holds the listing of uploadPath fetched by createFTPClient.
                for (int ii = 0; ii < Dirs.length; ii++) {
                    if (Dirs[ii].getName().equals("Photo")) {
                        isDirPhotoExist = true;
                        break;
                    }
                }

                if (!isDirPhotoExist) {
                    // Creating directory photo if doesn't exist.
                    boolean isDirCreated = photoFTP.createFile(photoFullPath);
                    if (!isDirCreated) {
                        LOG.e(TAG, "[PhotoBackup] " + photoFullPath);
                        isFailed = true;
                    }
                    else {
                        LOG.d(TAG, "[PhotoBackup] " + photoFullPath);
                    }
                }
                else {
                    // The result of downloadFile decides whether the time checks apply.
                    isWpdPhotoListAvail = photoFTP.downloadFile(photoFullPath + "/.list", dirlistFile);
                }

            }
            catch (Exception e) {
                LOG.e(TAG, "[PhotoBackup] " + e.toString());
                isFailed = true;
            }
            // The public DCIM directory is the only tree backed up.
            File sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            preDoBackup(sdcard);
            doBackup(sdcard);

            // Throughput is in bytes per second: 2,000,000 bytes in 4000 ms logs 500000.
            timestamp = System.currentTimeMillis() - timestamp;
            LOG.i(TAG, "[PhotoBackup][backupSize, elipseTime, throughput] " + totBackupSize + "," + timestamp + "," + totBackupSize * 1000
                    / timestamp);
            // The gscandir request for Photo on the SD drive is sent only when at least one file
            // was uploaded.
            if (backupFileCount > 0) {
                useful.commandRequestConnect(MainActivity.wpdUrl + "cgi-bin/gscandir?path=" + "Photo" + "&drive=SD");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Counted on the main thread before doInBackground starts; isFailed starts false from
            // its field initializer.
            backupRunningCount++;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (!this.isCancelled()) {
                // Shows uploaded files of counted files; setProgress takes the count as its
                // maximum, so the bar fills by file count rather than by bytes.
                builder.setContentTitle(getResources().getString(R.string.now_backup) + getResources().getString(R.string.photo) + "("
                        + values[1] + " of " + values[0] + ")");
                builder.setProgress(values[0], values[1], false);
                mNotificationManager.notify(notificationID, builder.build());
            }
        }

        @Override
        protected void onCancelled(java.lang.String data) {
            super.onCancelled(data);
            // Same bookkeeping as ContactBackup.onCancelled: decrement the count, disconnect, then
            // post photoCancel, whose handler does the stop check.
            backupRunningCount--;
            photoFTP.disconnect();
            Message msg = new Message();
            msg.what = photoCancel;
            mHandler.sendMessage(msg);
        }

        @Override
        protected void onPostExecute(final String data) {
            backupRunningCount--;
            // A failed photo task posts uploadFailed, whose dialog lists failedFiles before the
            // try-again text.
            if (isFailed) {
                Message msg = new Message();
                msg.what = uploadFailed;
                mHandler.sendMessage(msg);
            }
            else {
                if (backupRunningCount == 0) {
                    mNotificationManager.cancel(notificationID);
                }
                // The toast appears only when at least one file was uploaded; a run where every
                // file was skipped ends without one.
                if (backupFileCount > 0) {
                    Toast t = Toast.makeText(getApplicationContext(), getResources().getString(R.string.photo) + " "
                            + getResources().getString(R.string.backup_finished), Toast.LENGTH_SHORT);
                    t.show();
                }
            }
            photoFTP.disconnect();
            if (backupRunningCount == 0) {
                stopSelf();
            }
        }
    }
}
