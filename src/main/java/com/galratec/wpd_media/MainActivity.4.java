package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.galratec.arithmetic.DataStatus;
import com.galratec.wifi.WifiConnection;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.viewpagerindicator.TitlePageIndicator;
import java.util.ArrayList;
import org.panel.EasingType;
import org.panel.ExpoInterpolator;
import org.panel.Panel;

/**
 * Suppresses lint's new-API warnings for the whole class; the SDK_INT check before stripping
 * quotes from the SSID is one of the places that guards by hand.
 */
@SuppressLint("NewApi")
public class MainActivity extends SlidingFragmentActivity implements ActionBar.OnNavigationListener, ViewPager.OnPageChangeListener, Panel.OnPanelListener {

    /**
     * A productVersion of 0 makes showPath start the bar with a home button. It is static, so
     * every instance of this activity shares it.
     */
    public static int productVersion = 0;
    /**
     * The connected menu set is only built when the current SSID, after quotes are stripped,
     * equals this value exactly.
     */
    public static String wpdSSID = "SmartBox";
    /**
     * "unknown" acts as the not-yet-read marker. Because the field is static, once setAppVersion
     * replaces it, later instances skip the lookup.
     */
    public static String appVersion = "unknown";

    LinearLayout linearPath;
    HorizontalScrollView scrollPath;
    LinearLayout linearScrollPath;
    RelativeLayout relativeAll;
    ViewPager viewPager;
    TitlePageIndicator tpIndicator;
    PagerAdapter cpAdapter;
    ImageView imgDefault;
    ProgressBar progressBar;
    TextView txtEmpty;

    Panel panelInfo;
    ImageView panelHandle;
    TextView txtInfoTitle;
    LinearLayout linearBridgeInfo;
    ImageView imgBridgeInfo;
    TextView txtBattery;
    ImageView imgBattery;
    View viewCapacityDriver;
    TextView txtCapacityTitle;
    TextView txtCapacityNotDetect;
    FrameLayout linearProgressCapacity;
    ProgressBar progressCapacity;
    TextView txtPercentCapacity;
    LinearLayout linearCapacity;
    TextView txtTotal;
    TextView txtUsedTitle;
    TextView txtUsed;
    TextView txtFreeTitle;
    TextView txtFree;
    LinearLayout linearUser;
    TextView txtUserTitle;
    TextView txtUser;
    LinearLayout linearFirmVersion;
    TextView txtFirmVerison;
    TextView txtAppVerison;
    TextView txtDeviceInfo;

    WifiConnection connection;
    UsefulClass useful = new UsefulClass();

    // 水平滚动条上面的路径按钮的点击监听
    View.OnClickListener PathBtnClickListener;

    // listDirectoryStatus 目录
    ArrayList<DataStatus> listDirectoryStatus;

    // listPhotoStatus 图片
    ArrayList<DataStatus> listPhotoStatus;

    // listMusicStatus 音频
    ArrayList<DataStatus> listMusicStatus;

    // listVideoStatus 视频
    ArrayList<DataStatus> listVideoStatus;

    // listDocStatus 文档
    ArrayList<DataStatus> listDocStatus;

    // listOtherStatus 其他
    ArrayList<DataStatus> listOtherStatus;

    /**
     * The search entry is offered only while this list is non-null and non-empty.
     */
    ArrayList<DataStatus> listFileStatus;

    /**
     * Without this flag, the menu stays in the disconnected set even on the matching network.
     */
    boolean isBrowseFinish;
    boolean isCreateOK;
    /**
     * Take-photo needs both isCreateOK and isSdcard. Contact backup and create-folder need only
     * isSdcard.
     */
    boolean isSdcard;

    // 获取各个组件
    private void findViews() {
        relativeAll = (RelativeLayout) findViewById(R.id.relativeAll);
        linearPath = (LinearLayout) findViewById(R.id.linearPath);
        scrollPath = (HorizontalScrollView) findViewById(R.id.scrollPath);
        linearScrollPath = (LinearLayout) findViewById(R.id.linearScrollPath);
        // The cast requires scrollPath to sit inside a LinearLayout. The 30 dip right margin keeps
        // the bar clear of whatever is drawn at its right edge.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollPath.getLayoutParams();
        params.rightMargin = useful.dip2px(this, 30);
        scrollPath.setLayoutParams(params);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tpIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        imgDefault = (ImageView) findViewById(R.id.imgDefault);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtEmpty = (TextView) findViewById(R.id.txtEmpty);

        panelInfo = (Panel) findViewById(R.id.panelInfo);
        panelHandle = (ImageView) findViewById(R.id.panelHandle);
        txtInfoTitle = (TextView) findViewById(R.id.txtInfoTitle);
        linearBridgeInfo = (LinearLayout) findViewById(R.id.linearBridgeInfo);
        imgBridgeInfo = (ImageView) findViewById(R.id.imgBridgeInfo);
        txtBattery = (TextView) findViewById(R.id.txtBattery);
        imgBattery = (ImageView) findViewById(R.id.imgBattery);
        viewCapacityDriver = findViewById(R.id.view_capacity_driver);
        txtCapacityTitle = (TextView) findViewById(R.id.txtCapacityTitle);
        txtCapacityNotDetect = (TextView) findViewById(R.id.txtCapacityNotDetect);
        linearProgressCapacity = (FrameLayout) findViewById(R.id.linearProgressCapacity);
        progressCapacity = (ProgressBar) findViewById(R.id.progressCapacity);
        txtPercentCapacity = (TextView) findViewById(R.id.txtPercentCapacity);
        linearCapacity = (LinearLayout) findViewById(R.id.linearCapacity);
        txtTotal = (TextView) findViewById(R.id.txtTotal);
        txtUsedTitle = (TextView) findViewById(R.id.txtUsedTitle);
        txtUsed = (TextView) findViewById(R.id.txtUsed);
        txtFreeTitle = (TextView) findViewById(R.id.txtFreeTitle);
        txtFree = (TextView) findViewById(R.id.txtFree);
        linearUser = (LinearLayout) findViewById(R.id.linearUser);
        txtUserTitle = (TextView) findViewById(R.id.txtUserTitle);
        txtUser = (TextView) findViewById(R.id.txtUser);
        linearFirmVersion = (LinearLayout) findViewById(R.id.linearFirmVersion);
        txtFirmVerison = (TextView) findViewById(R.id.txtFirmVerison);
        txtAppVerison = (TextView) findViewById(R.id.txtAppVerison);
        // The version is resolved before the label is filled, so the label never shows the marker
        // once setAppVersion has set a value.
        if (appVersion.equals("unknown")) {
            setAppVersion();
        }
        txtAppVerison.setText(appVersion);
        txtDeviceInfo = (TextView) findViewById(R.id.txtDeviceInfo);

        // This activity implements Panel.OnPanelListener, so it receives the panel's callbacks.
        // The expo interpolator eases the panel out.
        panelInfo.setOnPanelListener(this);
        panelInfo.setInterpolator(new ExpoInterpolator(EasingType.Type.OUT));
    }

    // 显示水平滚动条中的地址
    private void showPath(String path) {
        if (productVersion == 0) {
            linearScrollPath.removeAllViews();
            // 图标按钮
            LinearLayout.LayoutParams paramsRoot = new LinearLayout.LayoutParams(useful.dip2px(this, 50), useful.dip2px(this, 35));
            // Negative margins are in pixels, not dip, so neighbouring buttons overlap by a fixed
            // 2 px sideways and 3 px vertically on every density.
            paramsRoot.setMargins(-2, -3, -2, -3);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, useful.dip2px(this, 35));
            params.setMargins(-2, -3, -2, -3);

            // 根目录
            if (path.length() == 1) {
                ImageButton btn = new ImageButton(this);
                btn.setImageResource(R.drawable.ic_status_home);
                btn.setTag(path);
                btn.setOnClickListener(PathBtnClickListener);
                linearScrollPath.addView(btn, paramsRoot);
            }

            // 根目录以下目录
            else {
                // Each button's tag is the absolute path up to that folder, with no trailing
                // slash. For "/a/bb", split gives "", "a", "bb", and the tags are "/", "/a" and
                // "/a/bb".
                String[] splitPath = path.split("/");
                String allPath = "/";

                ImageButton ibtn = new ImageButton(this);
                ibtn.setImageResource(R.drawable.ic_status_home);
                ibtn.setTag(path);
                // 根目录
                ibtn.setTag(allPath);
                ibtn.setOnClickListener(PathBtnClickListener);
                linearScrollPath.addView(ibtn, paramsRoot);

                for (String folder : splitPath) {
                    if (folder.length() == 0) {
                        continue;
                    }

                    // The folder is appended to allPath before the label is shortened, so the tag
                    // always holds the full name even when the button shows "...".
                    allPath += folder;
                    if (folder.length() > 15) {
                        // Names longer than 15 characters become the first 14 plus "...". For
                        // example, a 20-character name shows as 14 characters followed by "...".
                        folder = folder.substring(0, 14) + "...";
                    }

                    Button btn = new Button(this);
                    btn.setText(folder);
                    btn.setTag(allPath);
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);

                    // Screens with density 3 or more get the smaller text size value; all others
                    // get the larger one.
                    if (dm.density >= 3) {
                        btn.setTextSize(useful.dip2px(this, 3.5f));
                    } else {
                        btn.setTextSize(useful.dip2px(this, 7.5f));
                    }
                    btn.setOnClickListener(PathBtnClickListener);
                    linearScrollPath.addView(btn, params);

                    // The slash is added after the tag is set, so the next folder joins correctly
                    // and no tag other than the root ends with "/".
                    allPath += "/";
                }
            }
        } else {
            // Any productVersion other than 0 shows no home button. The first button is the top
            // folder, and a root path leaves the bar empty.
            linearScrollPath.removeAllViews();

            LinearLayout.LayoutParams paramsRoot = new LinearLayout.LayoutParams(useful.dip2px(this, 50), useful.dip2px(this, 35));
            paramsRoot.setMargins(-2, -3, -2, -3);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, useful.dip2px(this, 35));
            params.setMargins(-2, -3, -2, -3);

            String[] splitPath = path.split("/");
            String allPath = "/";

            for (String folder : splitPath) {
                if (folder.length() == 0) {
                    continue;
                }

                allPath += folder;
                if (folder.length() > 15) {
                    folder = folder.substring(0, 14) + "...";
                }

                Button btn = new Button(this);
                btn.setText(folder);
                btn.setTag(allPath);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);

                if (dm.density >= 3) {
                    btn.setTextSize(useful.dip2px(this, 3.5f));
                } else {
                    btn.setTextSize(useful.dip2px(this, 7.5f));
                }
                btn.setOnClickListener(PathBtnClickListener);
                linearScrollPath.addView(btn, params);

                allPath += "/";
            }
        }

        // Posted rather than run directly so the scroll happens after the freshly added buttons
        // are laid out; this keeps the deepest folder visible at the right end.
        scrollPath.post(new Runnable()
        {
            @Override
            public void run()
            {
                scrollPath.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, getResources().getString(R.string.connect_status)).setIcon(R.drawable.ic_status_wifi_connect).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 1, 1, getResources().getString(R.string.menu_barcode)).setIcon(R.drawable.ic_menu_barcode).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 2, 2, getResources().getString(R.string.refresh)).setIcon(R.drawable.ic_status_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 3, 3, getResources().getString(R.string.menu_multiselect)).setIcon(R.drawable.ic_menu_multiselect2).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        SubMenu subMenuAdditional = menu.addSubMenu(0, 4, 4, getResources().getString(R.string.menu_additional)).setIcon(R.drawable.ic_menu_additional);
        MenuItem menuAdditional = menu.getItem(3);
        menuAdditional.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        subMenuAdditional.add(0, 5, 5, getResources().getString(R.string.menu_take_photo)).setIcon(R.drawable.ic_menu_take_photo).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        subMenuAdditional.add(0, 6, 6, getResources().getString(R.string.menu_contact_backup)).setIcon(R.drawable.ic_contact_photo).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        subMenuAdditional.add(0, 7, 7, getResources().getString(R.string.create_folder)).setIcon(R.drawable.ic_menu_create_folder).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        subMenuAdditional.add(0, 8, 8, getResources().getString(R.string.menu_sort)).setIcon(R.drawable.ic_menu_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        subMenuAdditional.add(0, 9, 9, getResources().getString(R.string.menu_search)).setIcon(R.drawable.ic_menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        subMenuAdditional.add(0, 10, 10, getResources().getString(R.string.menu_help)).setIcon(R.drawable.ic_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    // 相对每个Tab的选项菜单
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops entries from onCreateOptionsMenu or an earlier pass from being
        // duplicated.
        menu.clear();

        boolean isConnect = false;

        // The SSID is only checked when haveInternet returns 1; any other value leaves isConnect
        // false.
        if (connection.haveInternet() == 1) {
            String SSID = connection.getSSID();

            // On SDK 14 and above, double quotes are removed so a quoted network name still
            // matches wpdSSID.
            if (Build.VERSION.SDK_INT >= 14) {
                SSID = SSID.replace("\"", "");
            }

            if (SSID != null && SSID.equals(wpdSSID)) {
                isConnect = true;
            }
        }

        if (isConnect && isBrowseFinish) {
            menu.add(0, 0, 0, getResources().getString(R.string.connect_status)).setIcon(R.drawable.ic_status_wifi_connect).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, 1, 1, getResources().getString(R.string.menu_barcode)).setIcon(R.drawable.ic_menu_barcode).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, 2, 2, getResources().getString(R.string.refresh)).setIcon(R.drawable.ic_status_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            // While imgDefault is visible, the additional submenu is left out and only help is
            // added beside the first three items.
            if (!imgDefault.isShown()) {
                SubMenu subMenuAdditional = menu.addSubMenu(0, 4, 4, getResources().getString(R.string.menu_additional)).setIcon(R.drawable.ic_menu_additional);
                MenuItem menuAdditional = menu.getItem(2);
                menuAdditional.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                menuAdditional.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (isCreateOK && isSdcard) {
                    subMenuAdditional.add(0, 5, 5, getResources().getString(R.string.menu_take_photo)).setIcon(R.drawable.ic_menu_take_photo).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
                if (isSdcard) {
                    subMenuAdditional.add(0, 6, 6, getResources().getString(R.string.menu_contact_backup)).setIcon(R.drawable.ic_contact_photo).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    subMenuAdditional.add(0, 7, 7, getResources().getString(R.string.create_folder)).setIcon(R.drawable.ic_menu_create_folder).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }

                if (listFileStatus != null && !listFileStatus.isEmpty()) {
                    subMenuAdditional.add(0, 9, 9, getResources().getString(R.string.menu_search)).setIcon(R.drawable.ic_menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }

                // The current page title is matched against Array_Type by contains, in array
                // order, and the first match wins. A title that also contains an earlier entry's
                // text is handled by that earlier branch.
                if (cpAdapter != null && cpAdapter.getCount() > 0) {
                    String title = cpAdapter.getPageTitle(viewPager.getCurrentItem()).toString();
                    String[] types = getResources().getStringArray(R.array.Array_Type);

                    if (title.contains(types[0])) {
                        // The directory tab gets sort but never multiselect. The other tabs get
                        // both, and only when their list has entries.
                        if (listDirectoryStatus != null && listDirectoryStatus.size() > 0) {
                            subMenuAdditional.add(0, 8, 8, getResources().getString(R.string.menu_sort)).setIcon(R.drawable.ic_menu_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        }
                    } else if (title.contains(types[1])) {
                        if (listPhotoStatus != null && listPhotoStatus.size() > 0) {
                            subMenuAdditional.add(0, 8, 8, getResources().getString(R.string.menu_sort)).setIcon(R.drawable.ic_menu_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            menu.add(0, 3, 3, getResources().getString(R.string.menu_multiselect)).setIcon(R.drawable.ic_menu_multiselect2).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        }
                    } else if (title.contains(types[2])) {
                        if (listMusicStatus != null && listMusicStatus.size() > 0) {
                            subMenuAdditional.add(0, 8, 8, getResources().getString(R.string.menu_sort)).setIcon(R.drawable.ic_menu_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            menu.add(0, 3, 3, getResources().getString(R.string.menu_multiselect)).setIcon(R.drawable.ic_menu_multiselect2).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        }
                    } else if (title.contains(types[3])) {
                        if (listVideoStatus != null && listVideoStatus.size() > 0) {
                            subMenuAdditional.add(0, 8, 8, getResources().getString(R.string.menu_sort)).setIcon(R.drawable.ic_menu_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            menu.add(0, 3, 3, getResources().getString(R.string.menu_multiselect)).setIcon(R.drawable.ic_menu_multiselect2).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        }
                    } else if (title.contains(types[4])) {
                        if (listDocStatus != null && listDocStatus.size() > 0) {
                            subMenuAdditional.add(0, 8, 8, getResources().getString(R.string.menu_sort)).setIcon(R.drawable.ic_menu_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            menu.add(0, 3, 3, getResources().getString(R.string.menu_multiselect)).setIcon(R.drawable.ic_menu_multiselect2).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        }
                    } else if (title.contains(types[5])) {
                        if (listOtherStatus != null && listOtherStatus.size() > 0) {
                            subMenuAdditional.add(0, 8, 8, getResources().getString(R.string.menu_sort)).setIcon(R.drawable.ic_menu_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            menu.add(0, 3, 3, getResources().getString(R.string.menu_multiselect)).setIcon(R.drawable.ic_menu_multiselect2).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        }
                    }
                }
                // Help is added last so it always ends the submenu, whatever was added above it.
                subMenuAdditional.add(0, 10, 10, getResources().getString(R.string.menu_help)).setIcon(R.drawable.ic_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                menu.add(0, 10, 10, getResources().getString(R.string.menu_help)).setIcon(R.drawable.ic_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        } else {
            // Off the matching network, or before browsing finishes, the plain wifi icon is used
            // and multiselect and the submenu are never offered.
            menu.add(0, 0, 0, getResources().getString(R.string.connect_status)).setIcon(R.drawable.ic_status_wifi).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, 1, 1, getResources().getString(R.string.menu_barcode)).setIcon(R.drawable.ic_menu_barcode).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, 2, 2, getResources().getString(R.string.refresh)).setIcon(R.drawable.ic_status_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, 10, 10, getResources().getString(R.string.menu_help)).setIcon(R.drawable.ic_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
