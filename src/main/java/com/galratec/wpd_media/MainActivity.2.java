package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.galratec.arithmetic.DataStatus;
import com.galratec.arithmetic.MetaData;
import com.galratec.arithmetic.StorageData;
import com.galratec.wifi.WifiConnection;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.viewpagerindicator.TitlePageIndicator;
import java.io.File;
import java.util.ArrayList;
import org.holoeverywhere.widget.Toast;
import org.panel.Panel;

/**
 * Main screen. It sets up the storage folders, then either restores the browse state kept across a
 * configuration change or starts a fresh connection check. Several fields are static, so their
 * values outlive a single instance of the activity.
 */
@SuppressLint("NewApi")
public class MainActivity extends SlidingFragmentActivity implements
        ActionBar.OnNavigationListener, ViewPager.OnPageChangeListener, Panel.OnPanelListener {

    String devicePath;

    /**
     * Stays null unless the API level is 19 or above and a second external files directory exists.
     */
    public static String exterSDPath;

    WifiConnection connection;
    ProgressBar progressBar;
    TextView txtEmpty;
    TitlePageIndicator tpIndicator;
    PagerAdapter cpAdapter;
    ViewPager viewPager;
    ImageView imgDefault;
    LinearLayout linearPath;

    Handler handler;

    /**
     * Index into the filtered tab titles, not into Array_Type. -1 means no tab to restore.
     */
    private static int selectCategory;

    static ArrayList<StorageData> listStorageData;

    ArrayList<DataStatus> listFileStatus;
    ArrayList<DataStatus> listDirectoryStatus;

    ArrayList<DataStatus> listPhotoStatus;
    ArrayList<DataStatus> listMusicStatus;
    ArrayList<DataStatus> listVideoStatus;
    ArrayList<DataStatus> listDocStatus;
    ArrayList<DataStatus> listOtherStatus;

    ArrayList<MetaData> listMusicMeta;

    SharedPreferences passPrefs;

    boolean isBrowseFinish;
    boolean isEmpty;
    boolean isSdcard;

    UsefulClass useful = new UsefulClass();
    String localSD;

    WifiManager wifiManager;
    ConnectivityManager connectManager;

    MenuFragment mf;
    CheckConnection chkConnection;

    public static int productVersion;
    public static String wpdSto = "tmp/ftp/SDdisk";
    public static String wpdSDCard = "SD";
    public static String wpdUSB = "USB";
    public static String wpdSSID = "SmartBox";

    boolean isCreateOK;

    String[] strBridge;
    String strStorage;
    String strBattery;
    String strUser;
    String strFirmVersion;

    String cameraFileName;

    String[] charSet;

    String[] extImage, extAudio, extVideo, extPdf, extWeb, extText, extPpt,
            extExl, extWord;

    private Context context;

    NotificationManager mNotificationManager;
    InfoThread infoThread;

    public boolean isResume;

    public static String appVersion = "unknown";

    Panel panelInfo;

    public static String packageName = "unknown";

    public static int index_Address;

    public static int index_land_Address;

    public static int iconAddress;

    SharedPreferences settingPrefs;

    /**
     * Static, so the share temp folder is emptied at most once per process, not on every
     * recreation such as a rotation.
     */
    public static boolean isClearShareFolder = false;

    /**
     * True only when the Photo folder could be created under exterSDPath.
     */
    public static boolean hasExterSD = false;// 是否有外部sd卡

    /**
     * Window features must be requested before setContentView, or Android throws. Both the
     * progress and no-title requests therefore come before the layout is set.
     */
    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setTheme(R.style.Holo_Theme);
        this.requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        if (Build.VERSION.SDK_INT < 14) {// ICS以下的設定
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.activity_main);
        setBehindContentView(R.layout.menu_frame);

        getSherlock().setProgressBarIndeterminateVisibility(false);

        // 設定
        settingPrefs = getSharedPreferences("PocketFiPref", 0);

        // 取得裝置存放位置
        devicePath = getIntent().getStringExtra("devicePath");

        context = this;

        if (Build.VERSION.SDK_INT >= 19) {
            // Index 0 is primary storage and later entries are secondary volumes. An entry is null
            // while its volume is unavailable, so only a non-null second entry is used.
            File[] tmpFile = this.getExternalFilesDirs("Download");
            if (tmpFile.length > 1) {
                if (tmpFile[1] != null)
                    exterSDPath = tmpFile[1].getPath();
            }
        }

        findViews();

        // 取得當前的版本號碼
        setAppVersion();

        // 取得app package name
        packageName = getApplicationContext().getPackageName();
        // Splits on a literal dot because split takes a regex. For example, "com.galratec.wpd_media"
        // gives "wpd_media", which picks the media icon set. Any unmatched last segment falls
        // through to the default set.
        final String splName[] = packageName.split("\\.");
        final String packageLastname = splName[splName.length - 1];
        if (packageLastname.equals("wpd") || packageLastname.equals("wpd_ch")) {
            iconAddress = R.drawable.ic_launcher;
            index_Address = R.drawable.ic_launcher_index;
            index_land_Address = R.drawable.ic_launcher_index_land;
        } else if (packageLastname.equals("wpd_athree")) {
            iconAddress = R.drawable.ic_launcher_gigastone;
            index_Address = R.drawable.ic_launcher_index_gigastone;
            index_land_Address = R.drawable.ic_launcher_index_land_gigastone;
        } else if (packageLastname.equals("wpd_afour")
                || packageLastname.equals("wpd_ch_afour")) {
            iconAddress = R.drawable.ic_launcher_a4;
            index_Address = R.drawable.ic_launcher_index_a4;
            index_land_Address = R.drawable.ic_launcher_index_land_a4;
        } else if (packageLastname.equals("wpd_media")) {
            iconAddress = R.drawable.ic_launcher_media;
            index_Address = R.drawable.ic_launcher_index_media;
            index_land_Address = R.drawable.ic_launcher_index_land_media;
        } else if (packageLastname.equals("smartbattery")) {
            iconAddress = R.drawable.ic_launcher;
            index_Address = R.drawable.ic_launcher_index_smartbattery;
            index_land_Address = R.drawable.ic_launcher_index_land_smartbattery;
        } else {
            iconAddress = R.drawable.ic_launcher_wpd;
            index_Address = R.drawable.ic_launcher_index_wpd;
            index_land_Address = R.drawable.ic_launcher_index_land_wpd;
        }

        isResume = false;
        isCreateOK = true;
        isEmpty = false;
        isSdcard = false;
        isBrowseFinish = false;
        selectCategory = -1;

        productVersion = -1;

        handler = new Handler();

        // With no intent extra, browsing starts at the device root "/tmp/ftp/SDdisk".
        if (devicePath == null) {
            devicePath = "/" + wpdSto;
        }

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        passPrefs = MainActivity.this.getPreferences(MODE_PRIVATE);

        initialConnect(true);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        charSet = getResources().getStringArray(R.array.CharSet);

        extImage = getResources().getStringArray(R.array.ExtImage);
        extAudio = getResources().getStringArray(R.array.ExtAudio);
        extVideo = getResources().getStringArray(R.array.ExtVideo);
        extPdf = getResources().getStringArray(R.array.ExtPdf);
        extWeb = getResources().getStringArray(R.array.ExtWebText);
        extText = getResources().getStringArray(R.array.ExtText);

        extWord = getResources().getStringArray(R.array.ExtWord);
        extPpt = getResources().getStringArray(R.array.ExtPowerPoint);
        extExl = getResources().getStringArray(R.array.ExtExcel);

        // actionBar下拉式選單
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        SpinnerAdapter spinnerAdapter = new MainSpinnerAdapter(this,
                getResources().getStringArray(R.array.Array_Main),// names array
                wpdSSID);
        actionBar.setListNavigationCallbacks(spinnerAdapter, this);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.color.bg_black));
        actionBar.setSplitBackgroundDrawable(getResources().getDrawable(
                R.color.bg_black));

        // customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        setSlidingActionBarEnabled(true);

        // The result for Photo decides hasExterSD and whether the other folders are attempted at
        // all. The results for the other folders are not checked.
        if (exterSDPath != null) {
            hasExterSD = useful.createFolder(exterSDPath, "Photo");
            if (hasExterSD) {
                useful.createFolder(exterSDPath, "Music");
                useful.createFolder(exterSDPath, "Video");
                useful.createFolder(exterSDPath, "Document");
                useful.createFolder(exterSDPath, "Others");
                useful.createFolder(exterSDPath, "smartbatterysharetmpfolder");
            }
        }

        // 檢查SDCard讀寫的狀態
        if (useful.hasStorage(true)) {

            localSD = Environment.getExternalStorageDirectory().getPath();
            /* 檢查sd是否可讀/寫 */
            File file = new File(localSD);
            LOG.d("MainActivity", "Build Device:" + Build.DEVICE);
            LOG.d("MainActivity", "Build Manufacturer:" + Build.MANUFACTURER);
            LOG.d("MainActivity",
                    "external_sd can read?" + (file.canRead() ? "Yes" : "No"));
            LOG.d("MainActivity",
                    "external_sd can write?"
                            + (file.canWrite() ? "Yes" : "No"));
            LOG.d("MainActivity",
                    "external_sd exists?" + (file.exists() ? "Yes" : "No"));

            // Checked before the Box folder is created below, so the help view depends on whether
            // Box existed before this launch.
            if (!new File(localSD + "/" + "Box").exists()) {
                useful.helpView(this, 0);
            }

            if (useful.createFolder(localSD, "Box")) {

                final String path = localSD + "/" + "Box";

                // Each failed folder clears isCreateOK and shows its own toast, so several
                // failures show several toasts.
                if (!useful.createFolder(path, "Photo")) {
                    isCreateOK = false;
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.check_card_writeable),
                            Toast.LENGTH_LONG).show();
                }

                if (!useful.createFolder(path, "Music")) {
                    isCreateOK = false;
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.check_card_writeable),
                            Toast.LENGTH_LONG).show();
                }

                if (!useful.createFolder(path, "Video")) {
                    isCreateOK = false;
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.check_card_writeable),
                            Toast.LENGTH_LONG).show();
                }

                if (!useful.createFolder(path, "Document")) {
                    isCreateOK = false;
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.check_card_writeable),
                            Toast.LENGTH_LONG).show();
                }

                if (!useful.createFolder(path, "Others")) {
                    isCreateOK = false;
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.check_card_writeable),
                            Toast.LENGTH_LONG).show();
                }

                // The share temp folder lives at the storage root, not inside Box.
                if (!useful.createFolder(
                        localSD + "/",
                        "smartbatterysharetmpfolder")) {
                    isCreateOK = false;
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.check_card_writeable),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Delete and recreate leave the folder empty. The flag is set even if either
                    // step fails, so no retry happens in this process.
                    if (!isClearShareFolder) {
                        File dir = new File(localSD + "/"
                                + "smartbatterysharetmpfolder");

                        if (!useful.deleteDirectory(dir)) {
                            Toast.makeText(MainActivity.this,
                                    getResources().getString(R.string.check_card_writeable),
                                    Toast.LENGTH_LONG).show();
                        }

                        if (!useful.createFolder(
                                localSD + "/",
                                "smartbatterysharetmpfolder")) {
                            Toast.makeText(MainActivity.this,
                                    getResources().getString(R.string.check_card_writeable),
                                    Toast.LENGTH_LONG).show();
                        }

                        isClearShareFolder = true;
                    }
                }

            } else {
                isCreateOK = false;
                Toast.makeText(MainActivity.this,
                        getResources().getString(R.string.check_card_writeable),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Without usable storage, localSD is null and isCreateOK is false for the rest of the
            // activity.
            localSD = null;
            isCreateOK = false;
        }

        // Non-null only when the activity is recreated after a configuration change. The object
        // must be a Bundle, and the keys read below must match the ones it was stored with.
        final Bundle data = (Bundle) getLastCustomNonConfigurationInstance();// 取得資料
        if (data != null) {
            isBrowseFinish = true;

            isSdcard = data.getBoolean("isSdcard");
            devicePath = data.getString("devicePath");
            strBridge = data.getStringArray("strBridge");

            strStorage = data.getString("strStorage");
            strBattery = data.getString("strBattery");
            strUser = data.getString("strUser");
            strFirmVersion = data.getString("strFirmVersion");
            cameraFileName = data.getString("cameraFileName");

            productVersion = data.getInt("productVersion");

            if (devicePath == null) {
                devicePath = "/" + wpdSto;
            }

            linearPath.setVisibility(View.VISIBLE);

            // replace removes every occurrence of the root prefix. "/tmp/ftp/SDdisk" becomes ""
            // and is shown as "/". "/tmp/ftp/SDdisk/SD/a" is shown as "/SD/a".
            if ((devicePath.replace("/" + wpdSto, "").length() == 0)) {
                showPath(devicePath.replace("/" + wpdSto, "/"));
            } else {
                showPath(devicePath.replace("/" + wpdSto, ""));
            }

            listStorageData = (ArrayList<StorageData>) data
                    .getSerializable("listStorageData");

            listFileStatus = (ArrayList<DataStatus>) data
                    .getSerializable("listFileStatus");
            listDirectoryStatus = (ArrayList<DataStatus>) data
                    .getSerializable("listDirectoryStatus");

            listPhotoStatus = (ArrayList<DataStatus>) data
                    .getSerializable("listPhotoStatus");
            listMusicStatus = (ArrayList<DataStatus>) data
                    .getSerializable("listMusicStatus");
            listVideoStatus = (ArrayList<DataStatus>) data
                    .getSerializable("listVideoStatus");
            listDocStatus = (ArrayList<DataStatus>) data
                    .getSerializable("listDocStatus");
            listOtherStatus = (ArrayList<DataStatus>) data
                    .getSerializable("listOtherStatus");

            listMusicMeta = (ArrayList<MetaData>) data
                    .getSerializable("listMusicMeta");

            // A missing file list counts as empty.
            if (listFileStatus == null) {
                isEmpty = true;
            } else {
                isEmpty = listFileStatus.isEmpty();
            }

            // With productVersion 0 the only root is the device root and the sliding menu stays
            // off. Otherwise the SD and USB folders are roots too, and the menu is built from
            // listStorageData.
            if (productVersion == 0) {
                if (devicePath.equals("/" + wpdSto)) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                } else {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
                getSlidingMenu().setSlidingEnabled(false);
            } else {
                if (devicePath.equals("/" + wpdSto)
                        || devicePath.equals("/" + wpdSto + "/" + wpdSDCard)
                        || devicePath.equals("/" + wpdSto + "/" + wpdUSB)) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                } else {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                mf = MenuFragment.newInstance(listStorageData);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.menu_frame, mf).commit();
                getSlidingMenu().setSlidingEnabled(true);
            }

            // Counts as connected only when haveInternet() returns 1 and the SSID equals wpdSSID
            // exactly.
            boolean isConnect = false;
            if (connection.haveInternet() == 1) {
                String SSID = connection.getSSID();
                if (Build.VERSION.SDK_INT >= 14) {
                    // Strips the double quotes around the SSID so that "\"SmartBox\"" compares
                    // equal to wpdSSID.
                    SSID = SSID.replace("\"", "");
                }
                if (SSID != null) {
                    if (SSID.equals(wpdSSID)) {
                        isConnect = true;
                    }
                }
            }

            if (productVersion == 0) {
                if (isEmpty) {

                    if (isConnect) {

                        if (isSdcard) {

                            Toast.makeText(MainActivity.this,
                                    getResources().getString(R.string.no_file),
                                    Toast.LENGTH_LONG).show();

                            progressBar.setVisibility(View.INVISIBLE);
                            txtEmpty.setVisibility(View.VISIBLE);
                            tpIndicator.setVisibility(View.INVISIBLE);
                            viewPager.setVisibility(View.INVISIBLE);
                        } else {

                            linearPath.setVisibility(View.GONE);
                            imgDefault.setVisibility(View.VISIBLE);
                            tpIndicator.setVisibility(View.INVISIBLE);
                            viewPager.setVisibility(View.INVISIBLE);
                            txtEmpty.setVisibility(View.INVISIBLE);

                            Toast.makeText(MainActivity.this,
                                    getResources().getString(R.string.no_detect_card),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        linearPath.setVisibility(View.GONE);
                        imgDefault.setVisibility(View.VISIBLE);
                        tpIndicator.setVisibility(View.INVISIBLE);
                        viewPager.setVisibility(View.INVISIBLE);
                        txtEmpty.setVisibility(View.INVISIBLE);

                        Toast.makeText(MainActivity.this,
                                getResources().getString(R.string.check_device),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Tab titles include only the non-empty categories, in a fixed order.
                    // Array_Type must hold at least six entries: directories, photo, music, video,
                    // document, other. For example, if only photos and videos exist, the titles
                    // are types[1] and types[3]. All six category lists must be non-null whenever
                    // listFileStatus is non-empty.
                    final String[] types = getResources().getStringArray(
                            R.array.Array_Type);
                    ArrayList<String> nonEmptyTypes = new ArrayList<String>();

                    if (!listDirectoryStatus.isEmpty()) {
                        nonEmptyTypes.add(types[0]);
                    }
                    if (!listPhotoStatus.isEmpty()) {
                        nonEmptyTypes.add(types[1]);
                    }
                    if (!listMusicStatus.isEmpty()) {
                        nonEmptyTypes.add(types[2]);
                    }
                    if (!listVideoStatus.isEmpty()) {
                        nonEmptyTypes.add(types[3]);
                    }
                    if (!listDocStatus.isEmpty()) {
                        nonEmptyTypes.add(types[4]);
                    }
                    if (!listOtherStatus.isEmpty()) {
                        nonEmptyTypes.add(types[5]);
                    }

                    cpAdapter = new ClusterFragmentPagerAdapter(
                            getSupportFragmentManager(),
                            true,
                            MainActivity.this,
                            nonEmptyTypes.toArray(new String[0]),
                            listFileStatus,
                            listDirectoryStatus,
                            listPhotoStatus,
                            listMusicStatus,
                            listVideoStatus,
                            listDocStatus,
                            listOtherStatus,
                            listMusicMeta);

                    viewPager.setAdapter(cpAdapter);

                    tpIndicator.setViewPager(viewPager);

                    // Restores the previously selected tab. The index refers to the filtered
                    // titles.
                    if (selectCategory >= 0) {
                        tpIndicator.setCurrentItem(selectCategory);
                    }
                    tpIndicator.setOnPageChangeListener(MainActivity.this);

                    progressBar.setVisibility(View.INVISIBLE);
                    tpIndicator.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                }

            } else {

                // When not connected, the spinner is rebuilt with null instead of wpdSSID and the
                // sliding menu is disabled.
                if (!isConnect) {

                    SpinnerAdapter spinnerAdapter1 = new MainSpinnerAdapter(
                            this,
                            getResources().getStringArray(R.array.Array_Main),// names
                                                                              // array
                            null);

                    getSupportActionBar().setListNavigationCallbacks(
                            spinnerAdapter1, this);

                    linearPath.setVisibility(View.GONE);

                    panelInfo.setVisibility(View.INVISIBLE);
                    imgDefault.setVisibility(View.VISIBLE);
                    tpIndicator.setVisibility(View.INVISIBLE);
                    viewPager.setVisibility(View.INVISIBLE);
                    txtEmpty.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);

                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.check_device),
                            Toast.LENGTH_SHORT).show();

                    getSlidingMenu().setSlidingEnabled(false);
                } else {

                    // An empty listing or a position at a device root shows the storage picker
                    // instead of the pager. listStorageData must be non-null here.
                    if (listFileStatus == null || listFileStatus.isEmpty()
                            || devicePath.equals("/" + wpdSto)
                            || devicePath.equals("/" + wpdSto + "/" + wpdSDCard)
                            || devicePath.equals("/" + wpdSto + "/" + wpdUSB)) {
                        if (listStorageData.isEmpty()) {

                            linearPath.setVisibility(View.GONE);
                            imgDefault.setVisibility(View.VISIBLE);
                            tpIndicator.setVisibility(View.INVISIBLE);
                            viewPager.setVisibility(View.INVISIBLE);
                            txtEmpty.setVisibility(View.INVISIBLE);

                            Toast.makeText(MainActivity.this,
                                    getResources().getString(R.string.no_detect_card),
                                    Toast.LENGTH_SHORT).show();
                        } else {

                            linearPath.setVisibility(View.GONE);
                            imgDefault.setVisibility(View.VISIBLE);
                            tpIndicator.setVisibility(View.INVISIBLE);
                            viewPager.setVisibility(View.INVISIBLE);
                            txtEmpty.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);

                            // 開啟選單
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getSlidingMenu().showMenu();
                                }
                            }, 500);

                            getSlidingMenu().setSlidingEnabled(true);
                        }

                    } else {

                        final String[] types = getResources().getStringArray(
                                R.array.Array_Type);
                        ArrayList<String> nonEmptyTypes = new ArrayList<String>();

                        if (!listDirectoryStatus.isEmpty()) {
                            nonEmptyTypes.add(types[0]);
                        }
                        if (!listPhotoStatus.isEmpty()) {
                            nonEmptyTypes.add(types[1]);
                        }
                        if (!listMusicStatus.isEmpty()) {
                            nonEmptyTypes.add(types[2]);
                        }
                        if (!listVideoStatus.isEmpty()) {
                            nonEmptyTypes.add(types[3]);
                        }
                        if (!listDocStatus.isEmpty()) {
                            nonEmptyTypes.add(types[4]);
                        }
                        if (!listOtherStatus.isEmpty()) {
                            nonEmptyTypes.add(types[5]);
                        }

                        // Unlike the productVersion 0 branch, no music metadata is passed here.
                        cpAdapter = new ClusterFragmentPagerAdapter(
                                getSupportFragmentManager(),
                                true, MainActivity.this, nonEmptyTypes
                                        .toArray(new String[0]), listFileStatus,
                                listDirectoryStatus, listPhotoStatus,
                                listMusicStatus, listVideoStatus, listDocStatus,
                                listOtherStatus, null);

                        viewPager.setAdapter(cpAdapter);

                        tpIndicator.setViewPager(viewPager);
                        if (selectCategory >= 0) {
                            tpIndicator.setCurrentItem(selectCategory);
                        }
                        tpIndicator.setOnPageChangeListener(MainActivity.this);

                        progressBar.setVisibility(View.INVISIBLE);
                        tpIndicator.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                    }
                }

            }

            // The info panel and its thread appear only while connected to wpdSSID. A running
            // thread is kept and not replaced.
            if (isConnect) {
                if (infoThread == null
                        || !infoThread.getState().equals(AsyncTask.Status.RUNNING)) {
                    infoThread = new InfoThread();
                    infoThread.start();
                    panelInfo.setVisibility(View.VISIBLE);
                }
            }

            invalidateOptionsMenu();
        } else {

            // Fresh start with no retained state: the connection check runs asynchronously and
            // decides what is shown.
            chkConnection = new CheckConnection();
            chkConnection.execute();
        }

    }

    /**
     * 設置app version
     */
    private void setAppVersion() {
        // If the package lookup fails, appVersion keeps its previous value, "unknown" at first.
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MainActivity", "[setAppVersion]" + e.toString());
        }

        if (pinfo != null) {
            appVersion = pinfo.versionName;
        }
    }

    /**
     * Returns the part of the code that follows the first occurrence of the
     * first two characters of the key, or an empty string if there is none.
     * 
     * @param code
     *            :barcode
     * @param key
     *            :keyword
     */
    private String parseBarcode(String code, String key) {

        // Only the first two characters of key are used. key needs at least two characters once
        // its first character matches, or indexing throws. An empty code returns "". For example,
        // code "XYAB123" with key "AB" returns "123". Code "X1AB" with key "AB" matches at the end
        // and returns "".
        String rets = "";
        char[] c = code.toCharArray();
        char[] k = key.toCharArray();
        for (int i = 0; i < c.length; i++) {

            if (c[i] == k[0]) {
                if (i < c.length - 1 && c[i + 1] == k[1]) {
                    rets = code.substring(i + 2, c.length);
                    break;
                }
            }

        }
        return rets;
    }

}
