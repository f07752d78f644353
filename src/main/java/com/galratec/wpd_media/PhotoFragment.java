package com.galratec.wpd_media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galratec.arithmetic.DataStatus;
import com.galratec.async.AsyncImageLoader;
import com.galratec.ftp.FtpClientModule;
import com.galratec.wifi.WifiConnection;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPFile;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

/**
 * The fragment is itself the grid's click and long-click listener, so the same instance is
 * registered again whenever the adapter is rebuilt after a delete. The Parcelable methods at the
 * end of the class write nothing.
 */
public class PhotoFragment extends SherlockFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, Parcelable {

    /**
     * Log tag used by the LOG calls in this class and in its inner task and menu classes.
     */
    final String TAG = "PhotoFragment";
    WifiManager wifiManager;
    ConnectivityManager connectManager;
    BroadcastReceiver receiver;
    /**
     * Set by the long-press download-to cases just before the local folder picker opens; it is
     * passed as the picker's last argument, true meaning the external SD row was chosen.
     */
    boolean isWriteSD;
    /**
     * Spinner shared by UploadTask and DeleteTask. Each task creates a new one in onPreExecute,
     * and onPause dismisses whichever one is current.
     */
    ProgressDialog progressDialog;
    /**
     * Helper whose methods supply free space, service checks, folder creation, path encoding and
     * the detail dialog for the actions below.
     */
    UsefulClass useful = new UsefulClass();
    /**
     * True when the files live on the network device and are reached through FTP and HTTP paths,
     * false for local files. Read once in onCreate, it decides every menu, cache key form and
     * transfer direction in this class.
     */
    boolean isWPD;
    SharedPreferences passPrefs;
    /**
     * Files shown in the grid, in display order. The adapter holds this same list object, so an
     * entry removed here disappears from the grid once it is notified or rebuilt.
     */
    ArrayList<DataStatus> listFileStatus;
    GridAdapter adapter;
    /**
     * While true, taps toggle selection flags instead of opening the preview, long presses are
     * ignored, and getView draws frames on marked cells.
     */
    boolean isMultiSelect;
    GridView gridView;
    TextView txtEmpty;
    /**
     * One flag per entry of listFileStatus at the same index. Filled with false in onCreate and
     * shortened in step with every removal, so index i always names the same file in both lists.
     */
    ArrayList<Boolean> selection;
    /**
     * Network helper used by the upload paths to check connectivity, read the current network name
     * and open the Wi-Fi settings.
     */
    WifiConnection connection;
    ActionMode mMode;
    /**
     * Last multi-file delete task; kept so that a second confirm is ignored while it is still
     * RUNNING.
     */
    DeleteTask deleteTask;
    /**
     * Last upload check; doInBackground reads this field to see whether the batch loop was
     * cancelled.
     */
    UploadTask upload;
    /**
     * Most recent dialog created through builder.create(); onPause dismisses it. Dialogs shown
     * straight from builder.show() are not stored here.
     */
    AlertDialog alert;
    /**
     * Scratch counter for the long-press download-to cases; the fall-through from case 2 into case
     * 3 moves it, and it is set back to 0 right after being read.
     */
    int writeFlog = 0;
    /**
     * Thumbnail loader shared by the adapter; the scroll listener and the lifecycle methods lock,
     * unlock, restore and close it.
     */
    AsyncImageLoader imageLoader;
    /**
     * Thumbnail edge length in pixels, read from resources in onCreate and used for both the
     * loader and the column count.
     */
    int imageThumbSize;
    /**
     * Gap between thumbnails in pixels; setGridViewWidth adds it to the thumbnail size per column
     * and subtracts it from each cell height.
     */
    int imageThumbSpacing;

    /**
     * Packs the two values into the argument bundle that onCreate reads back. The list travels as
     * a Serializable, so DataStatus entries must be serializable. A fragment created without these
     * arguments has no bundle and onCreate cannot read it.
     */
    public static PhotoFragment newInstance(boolean isWPD, ArrayList<DataStatus> listFileStatus) {
        PhotoFragment pf = new PhotoFragment();
        Bundle args = new Bundle();
        args.putBoolean("isWPD", isWPD);
        args.putSerializable("listFileStatus", listFileStatus);
        pf.setArguments(args);
        return pf;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity)
            ((MainActivity) activity).refreshPhotoFragment(this);
        if (activity instanceof DownloadsActivity)
            ((DownloadsActivity) activity).refreshPhotoFragment(this);
        if (activity instanceof FileManagerActivity)
            ((FileManagerActivity) activity).refreshPhotoFragment(this);
        if (activity instanceof SearchResultActivity)
            ((SearchResultActivity) activity).refreshPhotoFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_fragment, container, false);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Missing key defaults to false, which treats the files as local.
        isWPD = bundle.getBoolean("isWPD", false);
        listFileStatus = (ArrayList<DataStatus>) bundle.getSerializable("listFileStatus");
        isMultiSelect = false;
        // Both dimensions come back in pixels; setGridViewWidth divides the grid width by their
        // sum to pick the column count.
        imageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        imageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        wifiManager = (WifiManager) getSherlockActivity().getSystemService(Context.WIFI_SERVICE);
        connectManager =
                (ConnectivityManager) getSherlockActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Preferences private to the host activity, handed to WifiConnection along with the two
        // system services.
        passPrefs = getSherlockActivity().getPreferences(Context.MODE_PRIVATE);
        connection =
                new WifiConnection(getSherlockActivity(), wifiManager, connectManager, receiver,
                        passPrefs, null, getSherlockActivity(), false);

        // Sized to the list so selection.get(i) stays inside it for every grid position; every
        // cell starts unmarked.
        selection = new ArrayList<Boolean>();
        for (int i = 0; i < listFileStatus.size(); i++) {
            selection.add(false);
        }

        // The loader is given the thumbnail size so it can scale images to the cell.
        imageLoader = new AsyncImageLoader(getSherlockActivity(), imageThumbSize);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        txtEmpty = (TextView) getView().findViewById(R.id.txtEmpty);
        gridView = (GridView) getView().findViewById(R.id.gridView);
        if (listFileStatus.size() > 0) {
            txtEmpty.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.VISIBLE);

            // The adapter receives the fragment's own list and flag objects, so later changes to
            // them are what it draws.
            adapter = new GridAdapter(listFileStatus, selection, isWPD);

            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(this);
            gridView.setOnItemLongClickListener(this);
            // Must follow setAdapter, because the layout listener it installs reads
            // adapter.getNumColumns().
            setGridViewWidth();

            isMultiSelect = false;
            adapter.notifyDataSetChanged();
        } else {
            txtEmpty.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Installs two listeners. The scroll listener pauses thumbnail loading while the finger or a
     * fling moves the grid and loads the visible range once it stops; the layout listener sizes
     * the columns from the measured width. It runs again after every adapter rebuild: the scroll
     * listener replaces the old one, while each call adds another global layout listener.
     */
    private void setGridViewWidth() {
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
                // Only the IDLE state starts loading, so cells that fly past during a fling are
                // not fetched.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        loadImage();
                        break;

                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // Locking holds the loader back while the visible range is still changing.
                        imageLoader.lock();
                        break;

                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        imageLoader.lock();
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onScroll(final AbsListView absListView, final int firstVisibleItem,
                    final int visibleItemCount, final int totalItemCount) {

            }
        });

        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // A fresh adapter starts with zero columns, so the sizing runs once per
                        // adapter even though global layout events fire repeatedly.
                        if (adapter.getNumColumns() == 0) {
                            // Integer division drops the remainder: a width of 720 with thumbnail
                            // 100 and spacing 4 gives 720 / 104 = 6 columns.
                            final int numColumns =
                                    (int) Math.floor((gridView.getWidth())
                                            / (imageThumbSize + imageThumbSpacing));
                            // A grid narrower than one thumbnail plus spacing yields 0 and is
                            // skipped, so the test repeats on the next layout pass.
                            if (numColumns > 0) {
                                // Each column gets an equal share minus the spacing: 720 / 6 - 4 =
                                // 116 pixels, which becomes the height of every cell, making them
                                // close to square.
                                final int columnWidth =
                                        (gridView.getWidth() / numColumns) - imageThumbSpacing;
                                adapter.setNumColumns(numColumns);
                                adapter.setItemHeight(columnWidth);
                            }
                        }
                    }
                });
    }

    /**
     * Tells the loader which positions are on screen and lets it run again. start is raised to 0
     * when the grid reports no first position, and end is kept at or below the last index, so with
     * an empty list end becomes -1.
     */
    public void loadImage() {
        int start = gridView.getFirstVisiblePosition();
        int end = gridView.getLastVisiblePosition();
        if (start < 0) start = 0;
        if (end >= listFileStatus.size()) end = listFileStatus.size() - 1;
        imageLoader.setLoadLimit(start, end);
        imageLoader.unlock();
    }

    /**
     * Called by the host to enter multi-select. The flag is set before notifyDataSetChanged so
     * getView redraws with frames, and the returned ActionMode belongs to the host.
     */
    public ActionMode startActionMode(SherlockFragmentActivity sherlockFragmentActivity) {
        isMultiSelect = true;
        adapter.notifyDataSetChanged();
        return sherlockFragmentActivity.startActionMode(new ActionModeMenu());
    }

    /**
     * Entry point for the upload-to folder picker. The task is stored in upload, which the batch
     * loop reads for cancellation; a position below 0 means every marked cell, otherwise that
     * single index.
     */
    public void uploadTask(String uploadPath, int position) {
        upload = new UploadTask(uploadPath, position);
        upload.execute();
    }

    /**
     * Called with the folder chosen in the download-to picker. Each file is sorted by whether a
     * file of the same name already exists in that folder; existing ones go through an overwrite
     * dialog, new ones go straight to DownloadService together with savePath. A negative position
     * handles all marked cells, any other value only that index.
     */
    public void downloadTask(String downloadPath, int position) {
        ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
        ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
        long selectSize = 0;
        if (position < 0) {
            // Batch case: walks the flags, so only marked cells are considered, in grid order.
            for (int i = 0; i < selection.size(); i++) {
                if (selection.get(i)) {
                    // Existence is checked by plain name under the target, e.g. downloadPath
                    // /sdcard/Pics with name a.jpg tests /sdcard/Pics/a.jpg.
                    File checkOverwriteFile =
                            new File(downloadPath + "/" + listFileStatus.get(i).getOnlyName());
                    if (checkOverwriteFile.exists()) {
                        overwriteFiles.add(listFileStatus.get(i));
                        selectSize = selectSize + listFileStatus.get(i).getSize();
                    } else {
                        nonOverwriteFiles.add(listFileStatus.get(i));
                        selectSize = selectSize + listFileStatus.get(i).getSize();
                    }
                }
            }

            // With no marked cell the toast in the else branch asks for at least one and nothing
            // starts.
            if (overwriteFiles.size() + nonOverwriteFiles.size() >= 1) {
                if (overwriteFiles.size() != 0) {
                    // selectOverwrite[i] answers for overwriteFiles.get(i). Both start unchecked,
                    // and the list dialog's listener edits the array in place, so the buttons
                    // below read the user's ticks from it.
                    final boolean[] selectOverwrite = new boolean[overwriteFiles.size()];
                    final String[] showFileName = new String[overwriteFiles.size()];

                    for (int i = 0; i < selectOverwrite.length; i++) {
                        selectOverwrite[i] = false;
                        showFileName[i] = overwriteFiles.get(i).getOnlyName();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                    builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                    builder.setTitle(getResources().getString(R.string.files_exist));

                    builder.setMultiChoiceItems(showFileName, selectOverwrite,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    selectOverwrite[which] = isChecked;
                                }
                            });

                    builder.setPositiveButton(getResources().getString(R.string.overwrite_above),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Sums the ticked existing files plus every new file. Ticking
                                    // a 5 MB existing file but not a 3 MB one, with one new 2 MB
                                    // file, gives 7 MB, which is compared with
                                    // useful.getFreeSpace().
                                    int count = 0;
                                    long totalSize = 0;
                                    for (int i = 0; i < selectOverwrite.length; i++) {
                                        if (selectOverwrite[i]) {
                                            count++;
                                            totalSize += overwriteFiles.get(i).getSize();
                                        }
                                    }
                                    for (int i = 0; i < nonOverwriteFiles.size(); i++) {
                                        totalSize += nonOverwriteFiles.get(i).getSize();
                                    }

                                    // A total above the free space only shows a toast. Otherwise
                                    // the service starts only if something will be written, so
                                    // unticking every existing file when there are no new files
                                    // does nothing.
                                    if (totalSize > useful.getFreeSpace()) {
                                        Toast
                                                .makeText(
                                                        getSherlockActivity(),
                                                        getResources().getString(
                                                                R.string.no_memory_download), Toast.LENGTH_LONG)
                                                .show();
                                    } else if (count != 0 || nonOverwriteFiles.size() != 0) {
                                        Intent downloadService = new Intent();
                                        downloadService.setClass(getSherlockActivity(),
                                                DownloadService.class);
                                        // DownloadService gets both lists, the tick array in the
                                        // order of overwriteFiles and the target folder.
                                        downloadService.putExtra("overwriteFiles", overwriteFiles);
                                        downloadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
                                        downloadService.putExtra("selectOverwrite", selectOverwrite);
                                        downloadService.putExtra("savePath", downloadPath);

                                        getSherlockActivity().startService(downloadService);
                                    }
                                }
                            });

                    builder.setNeutralButton(getResources().getString(R.string.overwrite_all),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Marks every existing file for overwrite before summing, so
                                    // the array sent to the service is all true and the total
                                    // covers every marked file.
                                    long totalSize = 0;
                                    for (int i = 0; i < selectOverwrite.length; i++) {
                                        selectOverwrite[i] = true;
                                        totalSize += overwriteFiles.get(i).getSize();
                                    }
                                    for (int i = 0; i < nonOverwriteFiles.size(); i++) {
                                        totalSize += nonOverwriteFiles.get(i).getSize();
                                    }

                                    // No count test is needed here: this button only exists when
                                    // overwriteFiles is non-empty, so at least one file is
                                    // written.
                                    if (totalSize > useful.getFreeSpace()) {
                                        Toast
                                                .makeText(
                                                        getSherlockActivity(),
                                                        getResources().getString(
                                                                R.string.no_memory_download), Toast.LENGTH_LONG)
                                                .show();
                                    } else {
                                        Intent downloadService = new Intent();
                                        downloadService.setClass(getSherlockActivity(),
                                                DownloadService.class);
                                        downloadService.putExtra("overwriteFiles", overwriteFiles);
                                        downloadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
                                        downloadService.putExtra("selectOverwrite", selectOverwrite);
                                        downloadService.putExtra("savePath", downloadPath);

                                        getSherlockActivity().startService(downloadService);
                                    }
                                }
                            });
                    // Cancel closes the dialog without starting anything.
                    builder.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    // Stored in alert so onPause can dismiss it.
                    alert = builder.create();
                    alert.show();
                } else {
                    // None of the marked files exists at the target, so the download starts at
                    // once if the space check passes.
                    long totalSize = 0;
                    for (int i = 0; i < nonOverwriteFiles.size(); i++) {
                        totalSize += nonOverwriteFiles.get(i).getSize();
                    }

                    if (totalSize > useful.getFreeSpace()) {
                        Toast
                                .makeText(
                                        getSherlockActivity(),
                                        getResources().getString(R.string.no_memory_download),
                                        Toast.LENGTH_LONG).show();
                    } else {
                        // No file needs an overwrite answer, so the array is sent as null.
                        boolean[] selectOverwrite = null;

                        Intent downloadService = new Intent();
                        downloadService.setClass(getSherlockActivity(), DownloadService.class);
                        downloadService.putExtra("overwriteFiles", overwriteFiles);
                        downloadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
                        downloadService.putExtra("selectOverwrite", selectOverwrite);
                        downloadService.putExtra("savePath", downloadPath);

                        getSherlockActivity().startService(downloadService);
                    }
                }

            } else {
                Toast.makeText(getSherlockActivity(), getResources().getString(R.string.at_least_one),
                        Toast.LENGTH_LONG).show();
            }

            // Redraws the grid after the batch pass; the selection flags keep their values.
            adapter.notifyDataSetChanged();
        } else {
            // Single-file case: the same existence test, for the given position only.
            File checkOverwriteFile =
                    new File(downloadPath + "/" + listFileStatus.get(position).getOnlyName());
            if (checkOverwriteFile.exists()) {
                overwriteFiles.add(listFileStatus.get(position));
                selectSize = selectSize + listFileStatus.get(position).getSize();
            } else {
                nonOverwriteFiles.add(listFileStatus.get(position));
                selectSize = selectSize + listFileStatus.get(position).getSize();
            }

            // With one file exactly one of the two lists holds it, so the dialog asks a plain yes
            // or no instead of listing names.
            if (overwriteFiles.size() != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                builder.setTitle(getResources().getString(R.string.files_exist));
                builder.setMessage(getResources().getString(R.string.want_overwrite));
                builder.setPositiveButton(getResources().getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // overwriteFiles holds only this file, so its size is the whole
                                // space requirement.
                                long totalSize = overwriteFiles.get(0).getSize();

                                if (totalSize > useful.getFreeSpace()) {
                                    Toast
                                            .makeText(
                                                    getSherlockActivity(),
                                                    getResources().getString(
                                                            R.string.no_memory_download), Toast.LENGTH_LONG)
                                            .show();
                                } else {
                                    // One-element answer matching the single entry of
                                    // overwriteFiles.
                                    boolean[] selectOverwrite = { true };

                                    Intent downloadService = new Intent();
                                    downloadService.setClass(getSherlockActivity(),
                                            DownloadService.class);
                                    downloadService.putExtra("overwriteFiles", overwriteFiles);
                                    downloadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
                                    downloadService.putExtra("selectOverwrite", selectOverwrite);
                                    downloadService.putExtra("savePath", downloadPath);

                                    getSherlockActivity().startService(downloadService);
                                }
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alert = builder.create();
                alert.show();
            } else {
                // The file is new, so it is found at index 0 of nonOverwriteFiles.
                long totalSize = nonOverwriteFiles.get(0).getSize();

                if (totalSize > useful.getFreeSpace()) {
                    Toast
                            .makeText(
                                    getSherlockActivity(),
                                    getResources().getString(R.string.no_memory_download),
                                    Toast.LENGTH_LONG).show();
                } else {
                    boolean[] selectOverwrite = null;

                    Intent downloadService = new Intent();
                    downloadService.setClass(getSherlockActivity(), DownloadService.class);
                    downloadService.putExtra("overwriteFiles", overwriteFiles);
                    downloadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
                    downloadService.putExtra("selectOverwrite", selectOverwrite);
                    downloadService.putExtra("savePath", downloadPath);

                    getSherlockActivity().startService(downloadService);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isMultiSelect) {
            ImageView frame = (ImageView) view.findViewById(R.id.frame);
            if (selection.get(position)) {
                selection.set(position, false);
                frame.setVisibility(View.INVISIBLE);
            } else {
                selection.set(position, true);
                frame.setVisibility(View.VISIBLE);
            }
        } else {
            Intent preview = new Intent();
            preview.setClass(getSherlockActivity(), PreviewActivity.class);
            preview.putExtra("isWPD", isWPD);
            preview.putExtra("oneFilePath", listFileStatus.get(position).getPath());
            preview.putExtra("listFileStatus", listFileStatus);

            getSherlockActivity().startActivity(preview);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean r = false;
        if (isMultiSelect) {
            r = false;
        } else {
            r = true;

            // Fresh lists for each long press; the dialog handlers below close over them and over
            // downloadService, so every action builds its own request.
            final ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
            final ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
            // Fixed local target for plain downloads: the Box/Photo folder on external storage.
            final String localPath =
                    Environment.getExternalStorageDirectory().toString() + "/" + "Box"
                            + "/" + "Photo";

            // Parent of the temporary share folders, each one named after the value of
            // MainActivity.shareCount when it was made.
            final String shareLocalPath =
                    Environment.getExternalStorageDirectory().getPath() + "/"
                            + "smartbatterysharetmpfolder";
            // Upload target on the device, under the storage name held in MainActivity.wpdSto.
            final String devicePath =
                    "/" + MainActivity.wpdSto + "/Box/Photo";
            final Intent downloadService = new Intent();

            // isInternet decides whether sharing is offered; the share row is left out of the
            // lists when it is false.
            boolean isBridgeConnect = MainActivity.isInternet;
            int switchOffset = 0;
            int productOffset = 0;
            // Records the type of the pressed file in static state on MainActivity before any
            // action runs.
            MainActivity.operateType = listFileStatus.get(position).getType();

            // Device files offer up to ten actions, numbered 0 share, 1 download, 2 download to, 3
            // download to SD, 4 move, 5 copy, 6 rename, 7 delete, 8 detail, 9 open with. Share is
            // left out without the bridge, download to SD without an external SD, and copy for
            // product versions 0 and 1 or a firmware value below the compared threshold.
            if (isWPD) {
                String[] items = null;
                if (isBridgeConnect) {
                    // External SD present, so the download-to-SD row is included.
                    if (MainActivity.hasExterSD) {
                        // Product versions 0 and 1 and lower firmware get the list without copy.
                        if (MainActivity.productVersion == 0
                                || MainActivity.productVersion == 1
                                || useful.getFirmVersion() < 1007010) {
                            items =
                                    new String[] { getResources().getString(R.string.menu_share),
                                            getResources().getString(R.string.menu_download),
                                            getResources().getString(R.string.download_to),
                                            getResources().getString(R.string.download_to_SD),
                                            getResources().getString(R.string.menu_move_to),
                                            getResources().getString(R.string.menu_rename),
                                            getResources().getString(R.string.menu_delete),
                                            getResources().getString(R.string.detail),
                                            getResources().getString(R.string.open_with) };
                        } else {
                            items =
                                    new String[] { getResources().getString(R.string.menu_share),
                                            getResources().getString(R.string.menu_download),
                                            getResources().getString(R.string.download_to),
                                            getResources().getString(R.string.download_to_SD),
                                            getResources().getString(R.string.menu_move_to),
                                            getResources().getString(R.string.menu_copy),
                                            getResources().getString(R.string.menu_rename),
                                            getResources().getString(R.string.menu_delete),
                                            getResources().getString(R.string.detail),
                                            getResources().getString(R.string.open_with) };
                        }
                    } else {
                        if (MainActivity.productVersion == 0
                                || MainActivity.productVersion == 1
                                || useful.getFirmVersion() < 1007010) {
                            items =
                                    new String[] { getResources().getString(R.string.menu_share),
                                            getResources().getString(R.string.menu_download),
                                            getResources().getString(R.string.download_to),
                                            getResources().getString(R.string.menu_move_to),
                                            getResources().getString(R.string.menu_rename),
                                            getResources().getString(R.string.menu_delete),
                                            getResources().getString(R.string.detail),
                                            getResources().getString(R.string.open_with) };
                        } else {
                            items =
                                    new String[] { getResources().getString(R.string.menu_share),
                                            getResources().getString(R.string.menu_download),
                                            getResources().getString(R.string.download_to),
                                            getResources().getString(R.string.menu_move_to),
                                            getResources().getString(R.string.menu_copy),
                                            getResources().getString(R.string.menu_rename),
                                            getResources().getString(R.string.menu_delete),
                                            getResources().getString(R.string.detail),
                                            getResources().getString(R.string.open_with) };
                        }
                    }
                } else {
                    // Share is the first row and is absent here, so each row index is one lower
                    // than its action number.
                    switchOffset = 1;
                    if (MainActivity.hasExterSD) {
                        if (MainActivity.productVersion == 0
                                || MainActivity.productVersion == 1
                                || useful.getFirmVersion() < 1007010) {
                            items =
                                    new String[] {
                                            getResources().getString(R.string.menu_download),
                                            getResources().getString(R.string.download_to),
                                            getResources().getString(R.string.download_to_SD),
                                            getResources().getString(R.string.menu_move_to),
                                            getResources().getString(R.string.menu_rename),
                                            getResources().getString(R.string.menu_delete),
                                            getResources().getString(R.string.detail),
                                            getResources().getString(R.string.open_with) };
                        } else {
                            items =
                                    new String[] {
                                            getResources().getString(R.string.menu_download),
                                            getResources().getString(R.string.download_to),
                                            getResources().getString(R.string.download_to_SD),
                                            getResources().getString(R.string.menu_move_to),
                                            getResources().getString(R.string.menu_copy),
                                            getResources().getString(R.string.menu_rename),
                                            getResources().getString(R.string.menu_delete),
                                            getResources().getString(R.string.detail),
                                            getResources().getString(R.string.open_with) };
                        }
                    } else {
                        if (MainActivity.productVersion == 0
                                || MainActivity.productVersion == 1
                                || useful.getFirmVersion() < 1007010) {
                            items =
                                    new String[] { getResources().getString(R.string.menu_download),
                                            getResources().getString(R.string.download_to),
                                            getResources().getString(R.string.menu_move_to),
                                            getResources().getString(R.string.menu_rename),
                                            getResources().getString(R.string.menu_delete),
                                            getResources().getString(R.string.detail),
                                            getResources().getString(R.string.open_with) };
                        } else {
                            items =
                                    new String[] { getResources().getString(R.string.menu_download),
                                            getResources().getString(R.string.download_to),
                                            getResources().getString(R.string.menu_move_to),
                                            getResources().getString(R.string.menu_copy),
                                            getResources().getString(R.string.menu_rename),
                                            getResources().getString(R.string.menu_delete),
                                            getResources().getString(R.string.detail),
                                            getResources().getString(R.string.open_with) };
                        }
                    }
                }

                // Copied into a final local so the anonymous listener can read it.
                final int finalSwitchOffset = switchOffset;
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getSherlockActivity());
                builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                builder.setTitle(getResources().getString(R.string.select));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // map the visible item index onto the full action list
                        int switchItem = item + finalSwitchOffset;
                        // Each absent row shifts the later ones up, so the shifts are undone in
                        // order: first the download-to-SD gap at 3, then the copy gap at 5.
                        // Example: no bridge, no SD, old firmware, row 3 (rename) gives 4, then 5
                        // because 4 >= 3, then 6 because 5 >= 5, which is rename.
                        if (!MainActivity.hasExterSD && switchItem >= 3) {
                            switchItem++;
                        }
                        // The same product and firmware test that chose the list without copy, so
                        // the menu and this mapping have to change together.
                        if (MainActivity.productVersion == 0
                                || MainActivity.productVersion == 1
                                || useful.getFirmVersion() < 1007010) {
                            if (switchItem >= 5) {
                                switchItem++;
                            }
                        }
                        switch (switchItem) {
                            // Share of a device file: it is downloaded into a new numbered
                            // temporary folder with isShare set. Refused while either transfer
                            // service runs, as are most actions that follow.
                            case 0:
                                // share
                                if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.uploadServiceName)) {
                                    Toast
                                            .makeText(
                                                    getSherlockActivity(),
                                                    getResources().getString(
                                                            R.string.upload_files), Toast.LENGTH_LONG)
                                            .show();
                                } else if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.downloadServiceName)) {
                                    Toast
                                            .makeText(
                                                    getSherlockActivity(),
                                                    getResources().getString(
                                                            R.string.download_files),
                                                    Toast.LENGTH_LONG).show();
                                } else {
                                    // The shared file always counts as new, since each share gets
                                    // a fresh folder.
                                    nonOverwriteFiles.add(listFileStatus.get(position));

                                    long shareTotalSize = nonOverwriteFiles.get(0).getSize();

                                    if (shareTotalSize > useful.getFreeSpace()) {
                                        Toast.makeText(
                                                getSherlockActivity(),
                                                getResources().getString(
                                                        R.string.no_memory_download),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        // createFolder makes shareLocalPath/<shareCount>; a false
                                        // result is reported as a card that cannot be written.
                                        boolean createFolderResult =
                                                useful.createFolder(shareLocalPath,
                                                        MainActivity.shareCount + "");
                                        if (createFolderResult) {
                                            final boolean[] selectOverwrite = null;

                                            downloadService.setClass(getSherlockActivity(),
                                                    DownloadService.class);
                                            downloadService.putExtra("isShare", true);
                                            downloadService.putExtra("shareType", 1);
                                            downloadService.putExtra("overwriteFiles", overwriteFiles);
                                            downloadService.putExtra("nonOverwriteFiles",
                                                    nonOverwriteFiles);
                                            downloadService.putExtra("selectOverwrite",
                                                    selectOverwrite);
                                            downloadService.putExtra("savePath", shareLocalPath + "/"
                                                    + MainActivity.shareCount);

                                            getSherlockActivity().startService(downloadService);

                                            // Raised only after the service was started, so the
                                            // next share gets the next number: with shareCount 3
                                            // this share uses folder 3 and the next one folder 4.
                                            MainActivity.shareCount++;
                                        } else {
                                            // 请确认内存卡是否可写
                                            Toast
                                                    .makeText(
                                                            getSherlockActivity(),
                                                            getResources().getString(
                                                                    R.string.check_card_writeable),
                                                            Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            // Plain download to the fixed localPath, checked first for an existing
                            // file of the same name there.
                            case 1:
                                // download
                                long selectSize = 0;
                                if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.uploadServiceName)) {
                                    Toast
                                            .makeText(
                                                    getSherlockActivity(),
                                                    getResources().getString(
                                                            R.string.upload_files), Toast.LENGTH_LONG)
                                            .show();
                                } else if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.downloadServiceName)) {
                                    Toast
                                            .makeText(
                                                    getSherlockActivity(),
                                                    getResources().getString(
                                                            R.string.download_files),
                                                    Toast.LENGTH_LONG).show();
                                } else {
                                    // The existence test uses localPath, not a chosen folder,
                                    // because this action has no picker.
                                    File checkOverwriteFile =
                                            new File(localPath + "/"
                                                    + listFileStatus.get(position).getOnlyName());
                                    if (checkOverwriteFile.exists()) {
                                        overwriteFiles.add(listFileStatus.get(position));
                                        selectSize = selectSize + listFileStatus.get(position).getSize();
                                    } else {
                                        nonOverwriteFiles.add(listFileStatus.get(position));
                                        selectSize = selectSize + listFileStatus.get(position).getSize();
                                    }

                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(getSherlockActivity());

                                    if (overwriteFiles.size() != 0) {
                                        AlertDialog.Builder builder2 =
                                                new AlertDialog.Builder(getSherlockActivity());
                                        builder2.setIcon(getResources().getDrawable(
                                                MainActivity.iconAddress));
                                        builder2.setTitle(getResources().getString(R.string.files_exist));
                                        builder2.setMessage(getResources()
                                                .getString(R.string.want_overwrite));
                                        builder2.setPositiveButton(
                                                getResources().getString(R.string.dialog_ok),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The one existing file is the whole space
                                                        // requirement.
                                                        long totalSize =
                                                                overwriteFiles.get(0).getSize();

                                                        if (totalSize > useful.getFreeSpace()) {
                                                            Toast.makeText(
                                                                    getSherlockActivity(),
                                                                    getResources().getString(
                                                                            R.string.no_memory_download),
                                                                    Toast.LENGTH_LONG).show();
                                                        } else {
                                                            // One-element answer: the single existing file is to
                                                            // be overwritten.
                                                            final boolean[] selectOverwrite =
                                                                    { true };

                                                            downloadService.setClass(
                                                                    getSherlockActivity(),
                                                                    DownloadService.class);
                                                            downloadService.putExtra("overwriteFiles",
                                                                    overwriteFiles);
                                                            downloadService.putExtra(
                                                                    "nonOverwriteFiles",
                                                                    nonOverwriteFiles);
                                                            downloadService.putExtra("selectOverwrite",
                                                                    selectOverwrite);

                                                            getSherlockActivity().startService(
                                                                    downloadService);
                                                        }
                                                    }
                                                });
                                        builder2.setNegativeButton(
                                                getResources().getString(R.string.dialog_cancel),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                        alert = builder2.create();
                                        alert.show();
                                    } else {
                                        // The file is new, so it is at index 0 of
                                        // nonOverwriteFiles.
                                        long totalSize = nonOverwriteFiles.get(0).getSize();

                                        if (totalSize > useful.getFreeSpace()) {
                                            Toast.makeText(
                                                    getSherlockActivity(),
                                                    getResources().getString(
                                                            R.string.no_memory_download),
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            final boolean[] selectOverwrite = null;

                                            downloadService.setClass(getSherlockActivity(),
                                                    DownloadService.class);
                                            downloadService.putExtra("overwriteFiles", overwriteFiles);
                                            downloadService.putExtra("nonOverwriteFiles",
                                                    nonOverwriteFiles);
                                            downloadService.putExtra("selectOverwrite", selectOverwrite);

                                            getSherlockActivity().startService(downloadService);
                                        }
                                    }
                                }
                                break;

                            // Download to a chosen folder. Case 2 falls through into case 3 with
                            // writeFlog lowered first: starting from 0, case 2 ends at 0 and sets
                            // isWriteSD false, while case 3 alone ends at 1 and sets it true. The
                            // counter is then put back to 0 for the next press.
                            case 2:
                                writeFlog--;
                            case 3:
                                writeFlog++;

                                if (writeFlog > 0) {
                                    isWriteSD = true;
                                } else {
                                    isWriteSD = false;
                                }

                                writeFlog = 0;
                                if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.uploadServiceName)) {
                                    Toast
                                            .makeText(
                                                    getSherlockActivity(),
                                                    getResources().getString(
                                                            R.string.upload_files), Toast.LENGTH_LONG)
                                            .show();
                                } else if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.downloadServiceName)) {
                                    Toast
                                            .makeText(
                                                    getSherlockActivity(),
                                                    getResources().getString(
                                                            R.string.download_files),
                                                    Toast.LENGTH_LONG).show();
                                } else {
                                    // The folder pickers open only for MainActivity or
                                    // SearchResultActivity hosts; under other hosts the row does
                                    // nothing.
                                    if (getSherlockActivity() instanceof MainActivity
                                            || getSherlockActivity() instanceof SearchResultActivity) {
                                        // A dialog still registered under the same tag is removed
                                        // in the same transaction, and the transaction goes on the
                                        // back stack so Back closes the new picker.
                                        FragmentTransaction ft =
                                                getSherlockActivity().getSupportFragmentManager().beginTransaction();
                                        Fragment prev =
                                                getSherlockActivity().getSupportFragmentManager()
                                                        .findFragmentByTag(
                                                                "SelectLocalDirectoryDialogFragment");
                                        if (prev != null) {
                                            ft.remove(prev);
                                        }
                                        ft.addToBackStack(null);
                                        // The picker receives this file's position and the SD
                                        // choice made above.
                                        SelectLocalDirectoryDialogFragment.newInstance(false,
                                                1, position, isWriteSD)
                                                .show(ft, "SelectLocalDirectoryDialogFragment");
                                    }
                                }
                                break;

                            // Move on the device: refused while a transfer runs, otherwise opens
                            // the move picker with MainActivity.selectMove and the drive derived
                            // from the file's path.
                            case 4:
                                if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.downloadServiceName)) {
                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(getSherlockActivity());
                                    builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                                    builder.setTitle(getResources().getString(R.string.reject))
                                            .setMessage(
                                                    getResources().getString(
                                                            R.string.delete_downloading_file))
                                            .setCancelable(false)
                                            .setPositiveButton(
                                                    getResources().getString(R.string.dialog_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                    builder.show();
                                } else if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.uploadServiceName)) {
                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(getSherlockActivity());
                                    builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                                    builder.setTitle(getResources().getString(R.string.reject))
                                            .setMessage(
                                                    getResources().getString(
                                                            R.string.delete_uploading_file))
                                            .setCancelable(false)
                                            .setPositiveButton(
                                                    getResources().getString(R.string.dialog_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                    builder.show();
                                } else {
                                    if (getSherlockActivity() instanceof MainActivity
                                            || getSherlockActivity() instanceof SearchResultActivity) {
                                        FragmentTransaction ft =
                                                getSherlockActivity().getSupportFragmentManager().beginTransaction();
                                        Fragment prev =
                                                getSherlockActivity()
                                                        .getSupportFragmentManager()
                                                        .findFragmentByTag(
                                                                "SelectFTPMoveDirectoryActivity");
                                        if (prev != null) {
                                            ft.remove(prev);
                                        }
                                        ft.addToBackStack(null);
                                        // Empty start path; the picker gets the single file
                                        // through selectPath and no list.
                                        String startPath = "";
                                        String selectPath = listFileStatus.get(position).getPath();
                                        String srcDrive = MainActivity.getSrcDrive(selectPath);
                                        String actionFlag = MainActivity.selectMove;

                                        SelectFTPMoveDirectoryDialogFragment.newInstance(false,
                                                startPath, selectPath, null, srcDrive, actionFlag)
                                                .show(ft, "SelectFTPMoveDirectoryActivity");
                                    }
                                }
                                break;

                            // Copy opens the same picker with MainActivity.selectCopy and, unlike
                            // move, is not blocked by a running transfer.
                            case 5:
                                if (getSherlockActivity() instanceof MainActivity
                                        || getSherlockActivity() instanceof SearchResultActivity) {
                                    FragmentTransaction ft =
                                            getSherlockActivity().getSupportFragmentManager().beginTransaction();
                                    Fragment prev =
                                            getSherlockActivity()
                                                    .getSupportFragmentManager()
                                                    .findFragmentByTag(
                                                            "SelectFTPMoveDirectoryActivity");
                                    if (prev != null) {
                                        ft.remove(prev);
                                    }
                                    ft.addToBackStack(null);
                                    String startPath = "";
                                    String selectPath = listFileStatus.get(position).getPath();
                                    String srcDrive = MainActivity.getSrcDrive(selectPath);
                                    String actionFlag = MainActivity.selectCopy;

                                    SelectFTPMoveDirectoryDialogFragment.newInstance(false,
                                            startPath, selectPath, null, srcDrive, actionFlag)
                                            .show(ft, "SelectFTPMoveDirectoryActivity");
                                }
                                break;

                            // Rename, refused while a transfer runs. The input reuses the password
                            // layout with its show-password box hidden and is prefilled with the
                            // current name.
                            case 6:
                                if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.downloadServiceName)) {
                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(getSherlockActivity());
                                    builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                                    builder.setTitle(getResources().getString(R.string.reject))
                                            .setMessage(
                                                    getResources().getString(
                                                            R.string.delete_downloading_file))
                                            .setCancelable(false)
                                            .setPositiveButton(
                                                    getResources().getString(R.string.dialog_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                    builder.show();
                                } else if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.uploadServiceName)) {
                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(getSherlockActivity());
                                    builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                                    builder.setTitle(getResources().getString(R.string.reject))
                                            .setMessage(
                                                    getResources().getString(
                                                            R.string.delete_uploading_file))
                                            .setCancelable(false)
                                            .setPositiveButton(
                                                    getResources().getString(R.string.dialog_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                    builder.show();
                                } else {
                                    if (getSherlockActivity() instanceof MainActivity
                                            || getSherlockActivity() instanceof SearchResultActivity) {
                                        AlertDialog.Builder alert =
                                                new AlertDialog.Builder(getSherlockActivity());

                                        alert.setIcon(getSherlockActivity().getResources().getDrawable(
                                                MainActivity.iconAddress));
                                        alert.setTitle(getResources().getString(R.string.menu_rename));
                                        alert.setMessage(getResources().getString(
                                                R.string.enter_new_name));

                                        View editPass =
                                                View.inflate(getSherlockActivity(),
                                                        R.layout.dialog_password, null);
                                        final EditText editRename =
                                                (EditText) editPass.findViewById(R.id.txtPassword);
                                        final CheckBox showBox = (CheckBox) editPass.findViewById(R.id.showBox);
                                        showBox.setVisibility(View.GONE);
                                        // Plain single-line text, so the typed name is visible and
                                        // holds no line break.
                                        editRename.setInputType(InputType.TYPE_CLASS_TEXT);
                                        editRename.setSingleLine(true);
                                        editRename.setText(listFileStatus.get(position).getOnlyName());
                                        alert.setView(editPass);

                                        alert.setPositiveButton(getResources().getString(
                                                R.string.dialog_ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // Names starting with a dot are refused, as are
                                                        // names containing useful.symbol[0]. Only that first
                                                        // entry of the array is tested, and an empty array
                                                        // lets through any name not starting with a dot.
                                                        boolean hasSymbol = false;

                                                        try {
                                                            if (editRename.getText().toString()
                                                                    .startsWith(".")) {
                                                                hasSymbol = true;
                                                            } else {
                                                                String[] symbol = useful.symbol;
                                                                if (symbol.length != 0) {
                                                                    String firstSymbol = symbol[0];

                                                                    if (editRename.getText().toString()
                                                                            .contains(firstSymbol)) {

                                                                        hasSymbol = true;
                                                                    }
                                                                }

                                                            }

                                                            if (!hasSymbol) {
                                                                // The rename uses the shared connection in
                                                                // MainActivity.ftpCM and only runs when it reports a
                                                                // live FTP connection; otherwise the dialog closes
                                                                // with no change and no message.
                                                                if (MainActivity.ftpCM.getFTP() != null
                                                                        && MainActivity.ftpCM.isAvailable()
                                                                        && MainActivity.ftpCM.isConnect()) {
                                                                    // The new path is the old parent folder plus the
                                                                    // typed name, so the file stays in its folder.
                                                                    boolean renameResult =
                                                                            MainActivity.ftpCM
                                                                                    .getFTP()
                                                                                    .rename(listFileStatus
                                                                                            .get(position)
                                                                                            .getPath(),
                                                                                            useful
                                                                                                    .getOnlyPath(listFileStatus
                                                                                                            .get(position)
                                                                                                            .getPath())
                                                                                                    + "/"
                                                                                                    + editRename
                                                                                                    .getText()
                                                                                                    .toString());

                                                                    if (!renameResult) {
                                                                        // "重命名错误，操作失败，请刷新或重试！"
                                                                        Toast
                                                                                .makeText(
                                                                                        getSherlockActivity(),
                                                                                        getResources().getString(
                                                                                                R.string.rename_failed),
                                                                                        Toast.LENGTH_SHORT)
                                                                                .show();
                                                                    } else {
                                                                        LOG
                                                                                .i("TestResults",
                                                                                        useful.getOperateType()
                                                                                                + " Rename is OK !");
                                                                        // Parent folder of the renamed file: for
                                                                        // /<sto>/Box/Photo/a.jpg this is /<sto>/Box/Photo,
                                                                        // and dropping the storage name plus slash leaves
                                                                        // /Box/Photo before the device-name change and UTF-8
                                                                        // encoding.
                                                                        String cmdPath =
                                                                                listFileStatus
                                                                                        .get(position)
                                                                                        .getPath()
                                                                                        .substring(
                                                                                                0,
                                                                                                listFileStatus
                                                                                                        .get(
                                                                                                                position)
                                                                                                        .getPath()
                                                                                                        .lastIndexOf(
                                                                                                                "/"));
                                                                        cmdPath =
                                                                                cmdPath.replace(
                                                                                        MainActivity.wpdSto
                                                                                                + "/", "");
                                                                        cmdPath =
                                                                                useful.getUTF8Path(useful
                                                                                        .changeDeviceName(cmdPath));

                                                                        // Sends the folder path to the device's
                                                                        // cgi-bin/gdirimgscale endpoint, then the host
                                                                        // reloads everything.
                                                                        useful
                                                                                .commandRequestConnect(MainActivity.wpdUrl
                                                                                        + "cgi-bin/gdirimgscale?path="
                                                                                        + cmdPath + "&");

                                                                        // The else branch casts to SearchResultActivity,
                                                                        // which holds because this dialog opens only under
                                                                        // MainActivity or SearchResultActivity.
                                                                        if (getSherlockActivity() instanceof MainActivity) {
                                                                            ((MainActivity) getSherlockActivity())
                                                                                    .refreshAll();
                                                                        } else {
                                                                            ((SearchResultActivity) getSherlockActivity())
                                                                                    .refreshAll();
                                                                        }
                                                                    }
                                                                }

                                                            } else {
                                                                // "重命名错误，操作失败，请刷新或重试！"
                                                                Toast.makeText(
                                                                        getSherlockActivity(),
                                                                        getResources().getString(
                                                                                R.string.rename_failed),
                                                                        Toast.LENGTH_SHORT).show();
                                                            }
                                                        } catch (Exception e) {
                                                            // Any failure in the rename, including FTP errors,
                                                            // is logged and shown as rename_failed.
                                                            LOG.e(TAG, "rename error: " + e.toString());
                                                            Toast.makeText(
                                                                    getSherlockActivity(),
                                                                    getResources().getString(
                                                                            R.string.rename_failed),
                                                                    Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });

                                        alert.setNegativeButton(getResources().getString(
                                                R.string.dialog_cancel),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    }
                                                });

                                        alert.create().show();
                                    }
                                }

                                break;

                            // Delete of one device file, refused while a transfer runs; otherwise
                            // a confirmation shows the name.
                            case 7:
                                if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.downloadServiceName)) {
                                    AlertDialog.Builder builder1 =
                                            new AlertDialog.Builder(getSherlockActivity());
                                    builder1.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                                    builder1
                                            .setTitle(getResources().getString(R.string.reject))
                                            .setMessage(
                                                    getResources().getString(
                                                            R.string.delete_downloading_file))
                                            .setCancelable(false)
                                            .setPositiveButton(
                                                    getResources().getString(R.string.dialog_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                    builder1.show();
                                } else if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.uploadServiceName)) {
                                    AlertDialog.Builder builder1 =
                                            new AlertDialog.Builder(getSherlockActivity());
                                    builder1.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                                    builder1
                                            .setTitle(getResources().getString(R.string.reject))
                                            .setMessage(
                                                    getResources().getString(
                                                            R.string.delete_uploading_file))
                                            .setCancelable(false)
                                            .setPositiveButton(
                                                    getResources().getString(R.string.dialog_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                    builder1.show();
                                } else {
                                    // Long names are cut to 25 characters plus ..., so a
                                    // 30-character name shows its first 25.
                                    String deleteFileStr = listFileStatus.get(position).getOnlyName();
                                    if (deleteFileStr.length() > 25) {
                                        deleteFileStr = deleteFileStr.substring(0, 25) + "...";
                                    }

                                    AlertDialog.Builder builder1 =
                                            new AlertDialog.Builder(getSherlockActivity());
                                    builder1.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                                    builder1.setTitle(getResources().getString(R.string.delete));
                                    builder1.setMessage(getResources()
                                            .getString(R.string.sure_delete) + "\n\n" + deleteFileStr);
                                    builder1.setPositiveButton(getResources().getString(
                                            R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            final String deletePath = listFileStatus.get(position).getPath();
                                            // The FTP delete runs on a background thread; the
                                            // lists and the grid are touched only in
                                            // onPostExecute, back on the UI thread.
                                            new AsyncTask<Void, Void, Boolean>() {
                                                @Override
                                                protected Boolean doInBackground(Void... params) {
                                                    return MainActivity.ftpCM.deleteFile(deletePath);
                                                }

                                                @Override
                                                protected void onPostExecute(Boolean deleted) {
                                            if (deleted) {
                                                // Cache entries for device files are dropped under
                                                // the path without the leading /<sto>, the same form
                                                // getView uses for product versions other than 1.
                                                imageLoader.fileCache.clearOne(
                                                        listFileStatus.get(position).getPath().replace(
                                                                "/" + MainActivity.wpdSto, ""), isWPD);

                                                // Removing from both lists at the same index keeps
                                                // selection aligned with listFileStatus.
                                                listFileStatus.remove(listFileStatus.get(position));
                                                selection.remove(position);

                                                LOG.i("TestResults", useful.getOperateType()
                                                        + " Delete is OK !");
                                                if (listFileStatus.size() == 0) {
                                                    txtEmpty.setVisibility(View.VISIBLE);
                                                    gridView.setVisibility(View.INVISIBLE);
                                                } else {
                                                    txtEmpty.setVisibility(View.INVISIBLE);
                                                    gridView.setVisibility(View.VISIBLE);

                                                    // A new adapter starts with a column count of 0, so
                                                    // the listeners installed by setGridViewWidth size
                                                    // the columns again on the next layout.
                                                    adapter =
                                                            new GridAdapter(listFileStatus, selection, isWPD);

                                                    gridView.setAdapter(adapter);
                                                    gridView.setOnItemClickListener(PhotoFragment.this);
                                                    gridView.setOnItemLongClickListener(PhotoFragment.this);

                                                    setGridViewWidth();
                                                }

                                                // Tells the host to update its title after the
                                                // removal.
                                                if (getSherlockActivity() instanceof MainActivity) {
                                                    ((MainActivity) getSherlockActivity()).updateClusterTitle(false);
                                                } else if (getSherlockActivity() instanceof DownloadsActivity) {
                                                    ((DownloadsActivity) getSherlockActivity()).updateClusterTitle(false);
                                                } else if (getSherlockActivity() instanceof FileManagerActivity) {
                                                    ((FileManagerActivity) getSherlockActivity()).updateClusterTitle(false);
                                                } else if (getSherlockActivity() instanceof SearchResultActivity) {
                                                    ((SearchResultActivity) getSherlockActivity()).updateClusterTitle(false);
                                                }
                                            } else {
                                                // 删除失败
                                                Toast.makeText(getSherlockActivity(),
                                                        getResources().getString(R.string.delete_failed),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                                }
                                            }.execute();
                                        }
                                    });
                                    builder1.setNegativeButton(getResources().getString(
                                            R.string.dialog_cancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                    alert = builder1.create();
                                    alert.show();
                                }

                                break;

                            case 8:
                                // Shows the file details through the helper, which also receives
                                // isWPD.
                                useful.showDetailDialog(getSherlockActivity(), listFileStatus
                                        .get(position), isWPD);
                                break;

                            case 9:
                                // Opens the file's HTTP address on the device, wpdUrl plus the
                                // encoded path without the storage prefix, with type text/html,
                                // and lets the system pick the viewer.
                                Intent preview = new Intent();
                                preview.setAction("android.intent.action.VIEW");
                                preview.setDataAndType(Uri.parse(MainActivity.wpdUrl
                                        + useful.getUTF8Path(listFileStatus.get(position).getPath()
                                                .replace("/" + MainActivity.wpdSto, ""))), "text/html");
                                getSherlockActivity().startActivity(preview);
                                break;

                            default:
                                break;
                        }
                    }
                });

                alert = builder.create();
                alert.show();
            } else {
                // Local files offer up to six actions: 0 share, 1 upload, 2 upload to, 3 delete, 4
                // detail, 5 open with. Share needs the bridge and plain upload is shown only for
                // product version 0; switchOffset covers the absent share row and productOffset
                // the absent upload row.
                String[] items = null;
                if (isBridgeConnect) {
                    if (MainActivity.productVersion == 0) {
                        items =
                                new String[] { getResources().getString(R.string.menu_share),
                                        getResources().getString(R.string.menu_upload),
                                        getResources().getString(R.string.upload_to),
                                        getResources().getString(R.string.menu_delete),
                                        getResources().getString(R.string.detail),
                                        getResources().getString(R.string.open_with) };
                    } else {
                        // Upload is left out here, so rows after share sit one lower than their
                        // action numbers.
                        productOffset = 1;
                        items =
                                new String[] { getResources().getString(R.string.menu_share),
                                        getResources().getString(R.string.upload_to),
                                        getResources().getString(R.string.menu_delete),
                                        getResources().getString(R.string.detail),
                                        getResources().getString(R.string.open_with) };
                    }
                } else {
                    switchOffset = 1;
                    if (MainActivity.productVersion == 0) {
                        items =
                                new String[] { getResources().getString(R.string.menu_upload),
                                        getResources().getString(R.string.upload_to),
                                        getResources().getString(R.string.menu_delete),
                                        getResources().getString(R.string.detail),
                                        getResources().getString(R.string.open_with) };
                    } else {
                        switchOffset = 1;
                        productOffset = 1;
                        items =
                                new String[] { getResources().getString(R.string.upload_to),
                                        getResources().getString(R.string.menu_delete),
                                        getResources().getString(R.string.detail),
                                        getResources().getString(R.string.open_with) };
                    }
                }

                final int finalSwitchOffset = switchOffset;
                final int finalProductOffset = productOffset;

                AlertDialog.Builder builder = new AlertDialog.Builder(this.getSherlockActivity());
                builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                builder.setTitle(getResources().getString(R.string.select));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The first switch handles only share and uses switchOffset alone; the
                        // second adds productOffset for the rest. One row can reach both: with the
                        // bridge and product version not 0, row 0 gives 0 here (share) and 1
                        // below, where the upload case does nothing because it again requires
                        // version 0.
                        switch (item + finalSwitchOffset) {
                            case 0:
                                // share
                                if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.downloadServiceName)) {
                                    Toast
                                            .makeText(
                                                    getSherlockActivity(),
                                                    getResources().getString(
                                                            R.string.download_files),
                                                    Toast.LENGTH_LONG).show();
                                } else if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.uploadServiceName)) {
                                    Toast
                                            .makeText(
                                                    getSherlockActivity(),
                                                    getResources().getString(
                                                            R.string.upload_files), Toast.LENGTH_LONG)
                                            .show();
                                } else {
                                    // Shares the local file directly through a SEND_MULTIPLE
                                    // chooser carrying one image URI.
                                    ArrayList<Uri> shareUris = new ArrayList<Uri>();
                                    shareUris.add(Uri.fromFile(new File(listFileStatus.get(position)
                                            .getPath())));
                                    Intent shareDialog = new Intent();
                                    shareDialog.setAction("android.intent.action.SEND_MULTIPLE");
                                    shareDialog.putParcelableArrayListExtra("android.intent.extra.STREAM",
                                            shareUris);
                                    shareDialog.setType("image/*");
                                    Intent shareIntent =
                                            Intent.createChooser(shareDialog,
                                                    getResources().getString(R.string.menu_share));
                                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(shareIntent);
                                }
                                break;
                        }

                        // Without the bridge and with product version 0, row 0 (upload) gives 1;
                        // with both offsets set, row 0 (upload to) gives 2.
                        switch (item + finalSwitchOffset + finalProductOffset) {
                            case 1:
                                // upload
                                if (MainActivity.productVersion == 0) {
                                    if (useful.isMyServiceRunning(getSherlockActivity(),
                                            MainActivity.downloadServiceName)) {
                                        Toast
                                                .makeText(
                                                        getSherlockActivity(),
                                                        getResources().getString(
                                                                R.string.download_files),
                                                        Toast.LENGTH_LONG).show();
                                    } else if (useful.isMyServiceRunning(getSherlockActivity(),
                                            MainActivity.uploadServiceName)) {
                                        Toast
                                                .makeText(
                                                        getSherlockActivity(),
                                                        getResources().getString(
                                                                R.string.upload_files),
                                                        Toast.LENGTH_LONG).show();
                                    } else {
                                        // A haveInternet() result of 1 goes on to compare the
                                        // network name; -1 or any other value opens the Wi-Fi
                                        // settings.
                                        if (connection.haveInternet() == -1) {
                                            connection.showWifiSetting();
                                        } else if (connection.haveInternet() == 1) {
                                            String SSID = connection.getSSID();

                                            // Double quotes are stripped before the comparison, so
                                            // a reported name "Name" in quotes matches Name.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && SSID != null) {
                                                SSID = SSID.replace("\"", "");
                                            }

                                            if (SSID != null) {
                                                // The upload proceeds only when the phone is on the
                                                // device's own network; any other network opens the
                                                // Wi-Fi settings instead.
                                                if (SSID.equals(MainActivity.wpdSSID)) {
                                                    // Checks the device for this one file before
                                                    // UploadService is started.
                                                    upload = new UploadTask(devicePath, position);
                                                    upload.execute();
                                                } else {
                                                    connection.showWifiSetting();
                                                }
                                            } else {
                                                connection.showWifiSetting();
                                            }
                                        } else {
                                            connection.showWifiSetting();
                                        }
                                    }
                                }
                                break;

                            // Upload to a chosen device folder: same service and network checks,
                            // then the FTP folder picker for this one file.
                            case 2:
                                if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.downloadServiceName)) {
                                    Toast
                                            .makeText(
                                                    getSherlockActivity(),
                                                    getResources().getString(
                                                            R.string.download_files),
                                                    Toast.LENGTH_LONG).show();
                                } else if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.uploadServiceName)) {
                                    Toast
                                            .makeText(
                                                    getSherlockActivity(),
                                                    getResources().getString(
                                                            R.string.upload_files), Toast.LENGTH_LONG)
                                            .show();
                                } else {
                                    if (connection.haveInternet() == -1) {
                                        connection.showWifiSetting();
                                    } else if (connection.haveInternet() == 1) {
                                        String SSID = connection.getSSID();

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && SSID != null) {
                                            SSID = SSID.replace("\"", "");
                                        }

                                        if (SSID != null) {
                                            if (SSID.equals(MainActivity.wpdSSID)) {
                                                FragmentTransaction ft =
                                                        getSherlockActivity()
                                                                .getSupportFragmentManager().beginTransaction();
                                                Fragment prev =
                                                        getSherlockActivity()
                                                                .getSupportFragmentManager()
                                                                .findFragmentByTag(
                                                                        "SelectFTPDirectoryDialogFragment");
                                                if (prev != null) {
                                                    ft.remove(prev);
                                                }
                                                ft.addToBackStack(null);
                                                SelectFTPDirectoryDialogFragment.newInstance(1, position)
                                                        .show(ft, "SelectFTPDirectoryDialogFragment");
                                            } else {
                                                connection.showWifiSetting();
                                            }
                                        } else {
                                            connection.showWifiSetting();
                                        }
                                    } else {
                                        connection.showWifiSetting();
                                    }
                                }
                                break;

                            // Delete of one local file, with the same transfer checks and
                            // confirmation as the device branch.
                            case 3:
                                if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.downloadServiceName)) {
                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(getSherlockActivity());
                                    builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                                    builder.setTitle(getResources().getString(R.string.reject))
                                            .setMessage(
                                                    getResources().getString(
                                                            R.string.delete_downloading_file))
                                            .setCancelable(false)
                                            .setPositiveButton(
                                                    getResources().getString(R.string.dialog_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                    alert = builder.create();
                                    alert.show();
                                } else if (useful.isMyServiceRunning(getSherlockActivity(),
                                        MainActivity.uploadServiceName)) {
                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(getSherlockActivity());
                                    builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                                    builder.setTitle(getResources().getString(R.string.reject))
                                            .setMessage(
                                                    getResources().getString(
                                                            R.string.delete_uploading_file))
                                            .setCancelable(false)
                                            .setPositiveButton(
                                                    getResources().getString(R.string.dialog_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                    alert = builder.create();
                                    alert.show();
                                } else {
                                    String deleteFileStr = listFileStatus.get(position).getOnlyName();
                                    if (deleteFileStr.length() > 25) {
                                        deleteFileStr = deleteFileStr.substring(0, 25) + "...";
                                    }

                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(getSherlockActivity());
                                    builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                                    builder.setTitle(getResources().getString(R.string.delete));
                                    builder.setMessage(getResources().getString(R.string.sure_delete)
                                            + "\n\n" + deleteFileStr);
                                    builder.setPositiveButton(getResources().getString(
                                            R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The local file is deleted directly on the UI thread;
                                            // on success its cache entry, keyed by the full local
                                            // path, is dropped and both lists lose the entry.
                                            File tmpFile = new File(listFileStatus.get(position).getPath());
                                            if (tmpFile.delete()) {
                                                imageLoader.fileCache.clearOne(listFileStatus.get(
                                                        position).getPath(), isWPD);

                                                listFileStatus.remove(listFileStatus.get(position));
                                                selection.remove(position);

                                                if (listFileStatus.size() == 0) {
                                                    txtEmpty.setVisibility(View.VISIBLE);
                                                    gridView.setVisibility(View.INVISIBLE);
                                                } else {
                                                    adapter =
                                                            new GridAdapter(listFileStatus, selection, isWPD);
                                                    gridView.setAdapter(adapter);
                                                    gridView.setOnItemClickListener(PhotoFragment.this);
                                                    gridView.setOnItemLongClickListener(PhotoFragment.this);
                                                    gridView.setVisibility(View.VISIBLE);
                                                    txtEmpty.setVisibility(View.INVISIBLE);

                                                    setGridViewWidth();
                                                }

                                                if (getSherlockActivity() instanceof MainActivity) {
                                                    ((MainActivity) getSherlockActivity()).updateClusterTitle(false);
                                                } else if (getSherlockActivity() instanceof DownloadsActivity) {
                                                    ((DownloadsActivity) getSherlockActivity()).updateClusterTitle(false);
                                                } else if (getSherlockActivity() instanceof FileManagerActivity) {
                                                    ((FileManagerActivity) getSherlockActivity()).updateClusterTitle(false);
                                                } else if (getSherlockActivity() instanceof SearchResultActivity) {
                                                    ((SearchResultActivity) getSherlockActivity()).updateClusterTitle(false);
                                                }
                                            } else {
                                                // 删除失败
                                                Toast.makeText(getSherlockActivity(),
                                                        getResources().getString(R.string.delete_failed),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    builder.setNegativeButton(getResources().getString(
                                            R.string.dialog_cancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                    alert = builder.create();
                                    alert.show();
                                }

                                break;

                            case 4:
                                // Same detail dialog as for device files.
                                useful.showDetailDialog(getSherlockActivity(), listFileStatus
                                        .get(position), isWPD);
                                break;

                            case 5:
                                Intent preview = new Intent();
                                preview.setAction("android.intent.action.VIEW");
                                File file = new File(listFileStatus.get(position).getPath());
                                preview.setDataAndType(Uri.fromFile(file), "image/*");
                                getSherlockActivity().startActivity(preview);
                                break;

                            default:
                                break;
                        }
                    }
                });

                alert = builder.create();
                alert.show();
            }

        }

        return r;
    }

    @Override
    public void onResume() {
        super.onResume();

        imageLoader.restore();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (alert != null && alert.isShowing()) {
                alert.dismiss();
            }
        } catch (Exception e) {
            LOG.e(TAG, "close dialog error while pause: " + e.toString());
        }

        imageLoader.lock();
        imageLoader.cleanMemoryCache();
    }

    /**
     * Closes the loader when the fragment is destroyed.
     */
    public void onDestroy() {
        super.onDestroy();

        imageLoader.close();
    }

    /**
     * Draws one thumbnail cell per entry and uses the selection flags with the outer isMultiSelect
     * to show frames. The constructor keeps the list and flags it is given rather than copies, so
     * changes made through the fragment's fields are what it draws. Column count and cell height
     * start at 0 and are set once by the layout listener from setGridViewWidth.
     */
    public class GridAdapter extends BaseAdapter {
        ArrayList<DataStatus> listFileStatus = new ArrayList<DataStatus>();
        ArrayList<Boolean> selection = new ArrayList<Boolean>();
        LayoutInflater myInflater;
        boolean isWPD;
        /**
         * Holder of the cell being bound; reassigned on every getView call.
         */
        ViewHolder holder;
        int itemHeight = 0;
        /**
         * One layout-params object shared by every icon and frame; setItemHeight replaces it so
         * all cells take the new height when redrawn.
         */
        android.widget.RelativeLayout.LayoutParams imageViewLayoutParams;
        int numColumns = 0;
        int actionBarHeight = 0;
        /**
         * Counts back-to-back getView calls for position 0 and is used to skip repeated thumbnail
         * requests for the first cell.
         */
        int countZeroPosition = 0;

        public GridAdapter(ArrayList<DataStatus> listFileStatus, ArrayList<Boolean> selection,
                boolean isWPD) {
            this.listFileStatus = listFileStatus;
            this.selection = selection;
            // Inflater taken from the fragment's activity, so the adapter must be built while the
            // fragment is attached.
            this.myInflater = LayoutInflater.from(getActivity());
            this.isWPD = isWPD;
            imageViewLayoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);

            // Resolves the theme's action bar size into pixels with the display metrics; stays 0
            // when the theme does not define it.
            TypedValue tv = new TypedValue();
            if (getSherlockActivity().getTheme()
                    .resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight =
                        TypedValue.complexToDimensionPixelSize(tv.data, getSherlockActivity()
                                .getResources().getDisplayMetrics());
            }
        }

        @Override
        public int getCount() {
            return listFileStatus.size();
        }

        @Override
        public Object getItem(int position) {
            return listFileStatus.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the item id, so ids shift when an earlier entry is removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Reuses a recycled cell when given one; its holder travels in the view tag, so
            // findViewById runs only for new cells.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = myInflater.inflate(R.layout.grid_photo_item, null);

                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.frame = (ImageView) convertView.findViewById(R.id.frame);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The grid can bind position 0 several times in a row while measuring. Calls for 0, 0,
            // 0, 1 give counts 1, 2, 3, 0, so only the first of the three loads a thumbnail; a
            // later call for 0 after any other position loads again.
            if (position == 0) {
                countZeroPosition++;
            } else {
                countZeroPosition = 0;
            }

            holder.icon.setLayoutParams(imageViewLayoutParams);
            holder.frame.setLayoutParams(imageViewLayoutParams);
            if (holder.icon.getLayoutParams().height != itemHeight) {
                holder.icon.setLayoutParams(imageViewLayoutParams);
                holder.frame.setLayoutParams(imageViewLayoutParams);
            }
            // The icon carries its position as both id and tag, so the view records which entry it
            // currently shows.
            holder.icon.setId(position);
            holder.icon.setTag(position);

            // Frames appear only in multi-select and only on marked cells; leaving multi-select
            // hides every frame on the next redraw.
            if (isMultiSelect) {
                if (selection.get(position)) {
                    holder.frame.setVisibility(View.VISIBLE);
                } else {
                    holder.frame.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.frame.setVisibility(View.INVISIBLE);
            }

            if (countZeroPosition <= 1) {
                if (isWPD) {
                    String picPath;
                    // Device paths are shortened before loading: product version 1 removes
                    // /<sto>/<usb>, other versions remove /<sto>.
                    if (MainActivity.productVersion == 1) {
                        picPath =
                                listFileStatus.get(position).getPath()
                                        .replace("/" + MainActivity.wpdSto + "/" + MainActivity.wpdUSB, "");
                    } else {
                        picPath =
                                listFileStatus.get(position).getPath()
                                        .replace("/" + MainActivity.wpdSto, "");
                    }
                    // The loader receives the path, the isWPD flag, the position, the target view
                    // and the file size.
                    imageLoader
                            .LoadUrlPic(picPath, 1, isWPD, position, holder.icon, null, listFileStatus.get(position).getSize());
                } else {
                    imageLoader.LoadUrlPic(listFileStatus.get(position).getPath(), 1, isWPD, position,
                            holder.icon, null, listFileStatus.get(position).getSize());
                }
            }

            return convertView;
        }

        public void setItemHeight(int height) {
            // Unchanged heights return early, so repeated layouts do not trigger redraws.
            if (height == itemHeight) {
                return;
            }
            itemHeight = height;
            imageViewLayoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
            // Redraws so existing cells pick up the new params in getView.
            notifyDataSetChanged();
        }

        public void setNumColumns(int numColumns) {
            // Stored for the layout listener's zero test; the grid's own column setting is not
            // changed here.
            this.numColumns = numColumns;
        }

        public int getNumColumns() {
            return numColumns;
        }

        /**
         * Cell views kept in each cell's tag: the thumbnail and the selection frame drawn over it.
         */
        public class ViewHolder {
            ImageView icon;
            ImageView frame;
        }
    }

    /**
     * Action bar for multi-select. Item ids, not menu positions, identify actions: 0 slideshow, 1
     * download or upload, 2 download to or upload to, 3 share, 4 move, 5 delete, 6 select all, 7
     * deselect all.
     */
    class ActionModeMenu implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            boolean r = false;

            r = true;

            // The slideshow item is added in every case.
            menu.add(Menu.NONE, 0, 0, getResources().getString(R.string.menu_slide))
                    .setIcon(R.drawable.ic_menu_slide).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (isWPD) {
                menu.add(Menu.NONE, 1, 1, getResources().getString(R.string.menu_download))
                        .setIcon(R.drawable.ic_menu_download)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                // For local files plain upload exists only for product version 0, matching the
                // long-press menu.
                if (MainActivity.productVersion == 0)
                    menu.add(Menu.NONE, 1, 1, getResources().getString(R.string.menu_upload))
                            .setIcon(R.drawable.ic_menu_upload)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (isWPD) {
                menu.add(Menu.NONE, 2, 2, getResources().getString(R.string.download_to))
                        .setIcon(R.drawable.ic_menu_download_to)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                menu.add(Menu.NONE, 2, 2, getResources().getString(R.string.upload_to))
                        .setIcon(R.drawable.ic_menu_upload_to)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

            if (isWPD) {
                // Move needs device files and a MainActivity or SearchResultActivity host, the
                // hosts for which the move picker opens.
                if (getSherlockActivity() instanceof MainActivity
                        || getSherlockActivity() instanceof SearchResultActivity) {
                    menu.add(Menu.NONE, 4, 4, getResources().getString(R.string.menu_move_to))
                            .setIcon(R.drawable.ic_menu_move)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }

            boolean isBridgeConnect = MainActivity.isInternet;

            // Share is added only when MainActivity.isInternet is true; its order value 3 still
            // places it before move and delete.
            if (isBridgeConnect) {
                menu.add(Menu.NONE, 3, 3, getResources().getString(R.string.menu_share))
                        .setIcon(R.drawable.ic_menu_share)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

            menu.add(Menu.NONE, 5, 5, getResources().getString(R.string.menu_delete))
                    .setIcon(R.drawable.ic_menu_delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            menu.add(Menu.NONE, 6, 6, getResources().getString(R.string.menu_select_all))
                    .setIcon(R.drawable.ic_menu_selectall)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(Menu.NONE, 7, 7, getResources().getString(R.string.menu_deselect_all))
                    .setIcon(R.drawable.ic_menu_deselect)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            return r;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            boolean r = false;

            return r;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean r = false;

            final ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
            final ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
            // Filled only by the delete action and handed to DeleteTask.
            ArrayList<DataStatus> deleteFiles = new ArrayList<DataStatus>();
            final String localPath =
                    Environment.getExternalStorageDirectory().toString() + "/" + "Box"
                            + "/" + "Photo";

            final String shareLocalPath =
                    Environment.getExternalStorageDirectory().getPath() + "/"
                            + "smartbatterysharetmpfolder";
            final String devicePath =
                    "/" + MainActivity.wpdSto + "/Box/Photo";
            final Intent downloadService = new Intent();

            switch (item.getItemId()) {

                // slide
                case 0:
                    // Marked entries in grid order, so the first marked picture starts the
                    // slideshow.
                    ArrayList<DataStatus> slideList = new ArrayList<DataStatus>();

                    for (int i = 0; i < selection.size(); i++) {
                        if (selection.get(i)) {
                            slideList.add(listFileStatus.get(i));
                        }
                    }

                    // A slideshow needs at least two marked pictures.
                    if (slideList.size() < 2) {
                        Toast
                                .makeText(
                                        getSherlockActivity(),
                                        getResources().getString(R.string.at_least_two),
                                        Toast.LENGTH_SHORT).show();
                    } else {
                        Intent preview = new Intent();
                        preview.setClass(getSherlockActivity(), PreviewActivity.class);
                        preview.putExtra("isWPD", isWPD);
                        // isStartSlide tells PreviewActivity to start the slideshow over the
                        // passed subset only.
                        preview.putExtra("isStartSlide", true);
                        preview.putExtra("oneFilePath", slideList.get(0).getPath());
                        preview.putExtra("listFileStatus", slideList);

                        getSherlockActivity().startActivity(preview);
                    }
                    break;

                // download or upload
                case 1:
                    // Device files: the same sorting as the batch path of downloadTask, but
                    // against the fixed localPath.
                    if (isWPD) {
                        long selectSize = 0;
                        if (useful.isMyServiceRunning(getSherlockActivity(),
                                MainActivity.uploadServiceName)) {
                            Toast
                                    .makeText(
                                            getSherlockActivity(),
                                            getResources().getString(
                                                    R.string.upload_files), Toast.LENGTH_LONG)
                                    .show();
                        } else if (useful.isMyServiceRunning(getSherlockActivity(),
                                MainActivity.downloadServiceName)) {
                            Toast
                                    .makeText(
                                            getSherlockActivity(),
                                            getResources().getString(
                                                    R.string.download_files),
                                            Toast.LENGTH_LONG).show();
                        } else {
                            for (int i = 0; i < selection.size(); i++) {
                                if (selection.get(i)) {
                                    File checkOverwriteFile =
                                            new File(localPath + "/"
                                                    + listFileStatus.get(i).getOnlyName());
                                    if (checkOverwriteFile.exists()) {
                                        overwriteFiles.add(listFileStatus.get(i));
                                        selectSize = selectSize + listFileStatus.get(i).getSize();
                                    } else {
                                        nonOverwriteFiles.add(listFileStatus.get(i));
                                        selectSize = selectSize + listFileStatus.get(i).getSize();
                                    }
                                }
                            }

                            // With no marked cell the toast further down asks for at least one.
                            if (overwriteFiles.size() + nonOverwriteFiles.size() >= 1) {
                                if (overwriteFiles.size() != 0) {
                                    // selectOverwrite[i] answers for overwriteFiles.get(i); the
                                    // list dialog edits it in place.
                                    final boolean[] selectOverwrite = new boolean[overwriteFiles.size()];
                                    final String[] showFileName = new String[overwriteFiles.size()];

                                    for (int i = 0; i < selectOverwrite.length; i++) {
                                        selectOverwrite[i] = false;
                                        showFileName[i] = overwriteFiles.get(i).getOnlyName();
                                    }

                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(getSherlockActivity());
                                    builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                                    builder.setTitle(getResources().getString(R.string.files_exist));

                                    builder.setMultiChoiceItems(showFileName, selectOverwrite,
                                            new DialogInterface.OnMultiChoiceClickListener() {
                                                public void onClick(DialogInterface dialog, int which,
                                                        boolean isChecked) {
                                                    selectOverwrite[which] = isChecked;
                                                }
                                            });

                                    builder.setPositiveButton(
                                            getResources().getString(R.string.overwrite_above),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Ticked existing files plus every new file are
                                                    // summed before the free-space check.
                                                    int count = 0;
                                                    long totalSize = 0;
                                                    for (int i = 0; i < selectOverwrite.length; i++) {
                                                        if (selectOverwrite[i]) {
                                                            count++;
                                                            totalSize += overwriteFiles.get(i).getSize();
                                                        }
                                                    }
                                                    for (int i = 0; i < nonOverwriteFiles.size(); i++) {
                                                        totalSize += nonOverwriteFiles.get(i).getSize();
                                                    }

                                                    if (totalSize > useful.getFreeSpace()) {
                                                        Toast
                                                                .makeText(
                                                                        getSherlockActivity(),
                                                                        getResources().getString(
                                                                                R.string.no_memory_download),
                                                                        Toast.LENGTH_LONG).show();
                                                    } else if (count != 0 || nonOverwriteFiles.size() != 0) {
                                                        downloadService.setClass(getSherlockActivity(),
                                                                DownloadService.class);
                                                        downloadService.putExtra("overwriteFiles",
                                                                overwriteFiles);
                                                        downloadService.putExtra("nonOverwriteFiles",
                                                                nonOverwriteFiles);
                                                        downloadService.putExtra("selectOverwrite",
                                                                selectOverwrite);

                                                        getSherlockActivity()
                                                                .startService(downloadService);
                                                    }
                                                }
                                            });

                                    builder.setNeutralButton(
                                            getResources().getString(R.string.overwrite_all),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    long totalSize = 0;
                                                    for (int i = 0; i < selectOverwrite.length; i++) {
                                                        // Overwrite all marks every existing file before
                                                        // summing.
                                                        selectOverwrite[i] = true;
                                                        totalSize += overwriteFiles.get(i).getSize();
                                                    }
                                                    for (int i = 0; i < nonOverwriteFiles.size(); i++) {
                                                        totalSize += nonOverwriteFiles.get(i).getSize();
                                                    }

                                                    if (totalSize > useful.getFreeSpace()) {
                                                        Toast
                                                                .makeText(
                                                                        getSherlockActivity(),
                                                                        getResources().getString(
                                                                                R.string.no_memory_download),
                                                                        Toast.LENGTH_LONG).show();
                                                    } else {
                                                        downloadService.setClass(getSherlockActivity(),
                                                                DownloadService.class);
                                                        downloadService.putExtra("overwriteFiles",
                                                                overwriteFiles);
                                                        downloadService.putExtra("nonOverwriteFiles",
                                                                nonOverwriteFiles);
                                                        downloadService.putExtra("selectOverwrite",
                                                                selectOverwrite);

                                                        getSherlockActivity()
                                                                .startService(downloadService);
                                                    }
                                                }
                                            });
                                    builder.setNegativeButton(
                                            getResources().getString(R.string.dialog_cancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                    alert = builder.create();
                                    alert.show();
                                } else {
                                    long totalSize = 0;
                                    for (int i = 0; i < nonOverwriteFiles.size(); i++) {
                                        totalSize += nonOverwriteFiles.get(i).getSize();
                                    }

                                    if (totalSize > useful.getFreeSpace()) {
                                        Toast.makeText(
                                                getSherlockActivity(),
                                                getResources().getString(
                                                        R.string.no_memory_download),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        // No existing files, so no overwrite answers are sent.
                                        final boolean[] selectOverwrite = null;

                                        downloadService.setClass(getSherlockActivity(),
                                                DownloadService.class);
                                        downloadService.putExtra("overwriteFiles", overwriteFiles);
                                        downloadService.putExtra("nonOverwriteFiles",
                                                nonOverwriteFiles);
                                        downloadService.putExtra("selectOverwrite", selectOverwrite);

                                        getSherlockActivity().startService(downloadService);
                                    }
                                }
                            } else {
                                Toast.makeText(getSherlockActivity(),
                                        getResources().getString(R.string.at_least_one),
                                        Toast.LENGTH_LONG).show();
                            }

                            // Redraws the grid; the flags keep their values.
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Local files: marks are counted first, then the phone must be on the
                        // device's Wi-Fi network before UploadTask checks every marked file (index
                        // -1).
                        if (useful.isMyServiceRunning(getSherlockActivity(),
                                MainActivity.downloadServiceName)) {
                            Toast
                                    .makeText(
                                            getSherlockActivity(),
                                            getResources().getString(
                                                    R.string.download_files),
                                            Toast.LENGTH_LONG).show();
                        } else if (useful.isMyServiceRunning(getSherlockActivity(),
                                MainActivity.uploadServiceName)) {
                            Toast
                                    .makeText(
                                            getSherlockActivity(),
                                            getResources().getString(
                                                    R.string.upload_files), Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            int count = 0;
                            for (int i = 0; i < selection.size(); i++) {
                                if (selection.get(i)) {
                                    count++;
                                }
                            }

                            if (count < 1) {
                                Toast
                                        .makeText(
                                                getSherlockActivity(),
                                                getResources().getString(R.string.at_least_one),
                                                Toast.LENGTH_LONG).show();
                            } else {

                                if (connection.haveInternet() == -1) {
                                    connection.showWifiSetting();
                                } else if (connection.haveInternet() == 1) {
                                    String SSID = connection.getSSID();

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && SSID != null) {
                                        SSID = SSID.replace("\"", "");
                                    }

                                    if (SSID != null) {
                                        if (SSID.equals(MainActivity.wpdSSID)) {
                                            // -1 makes UploadTask walk all marked cells.
                                            upload = new UploadTask(devicePath, -1);
                                            upload.execute();
                                        } else {
                                            connection.showWifiSetting();
                                        }
                                    } else {
                                        connection.showWifiSetting();
                                    }
                                } else {
                                    connection.showWifiSetting();
                                }
                            }
                        }
                    }
                    break;

                // download to / upload to a chosen folder
                case 2:
                    // Download to: with an external SD the user first picks local storage or the
                    // SD, and the picker receives that choice as its last argument; without one
                    // the picker opens for local storage directly. Position -1 means the marked
                    // cells.
                    if (isWPD) {
                        if (useful.isMyServiceRunning(getSherlockActivity(),
                                MainActivity.uploadServiceName)) {
                            Toast
                                    .makeText(
                                            getSherlockActivity(),
                                            getResources().getString(
                                                    R.string.upload_files), Toast.LENGTH_LONG)
                                    .show();
                        } else if (useful.isMyServiceRunning(getSherlockActivity(),
                                MainActivity.downloadServiceName)) {
                            Toast
                                    .makeText(
                                            getSherlockActivity(),
                                            getResources().getString(
                                                    R.string.download_files),
                                            Toast.LENGTH_LONG).show();
                        } else {
                            if (getSherlockActivity() instanceof MainActivity
                                    || getSherlockActivity() instanceof SearchResultActivity) {
                                FragmentTransaction ft =
                                        getSherlockActivity().getSupportFragmentManager().beginTransaction();
                                Fragment prev =
                                        getSherlockActivity().getSupportFragmentManager().findFragmentByTag(
                                                "SelectLocalDirectoryDialogFragment");
                                if (prev != null) {
                                    ft.remove(prev);
                                }
                                ft.addToBackStack(null);
                                if (MainActivity.hasExterSD) {
                                    // Kept in a final copy so the choice dialog can show the
                                    // picker with it later; the remove and back-stack steps are
                                    // already recorded in it.
                                    final FragmentTransaction tmpFt = ft;
                                    final CharSequence[] items =
                                            { getResources().getString(R.string.local_drive),
                                                    getResources().getString(R.string.external_sd) };
                                    AlertDialog.Builder builder1 =
                                            new AlertDialog.Builder(getSherlockActivity());
                                    builder1.setTitle(getResources().getString(R.string.download_to));
                                    builder1.setItems(items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0:
                                                    SelectLocalDirectoryDialogFragment
                                                            .newInstance(false, 1, -1, false)
                                                            .show(tmpFt, "SelectLocalDirectoryDialogFragment");
                                                    break;
                                                case 1:
                                                    SelectLocalDirectoryDialogFragment
                                                            .newInstance(false, 1, -1, true)
                                                            .show(tmpFt, "SelectLocalDirectoryDialogFragment");
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });

                                    builder1.create().show();
                                } else {
                                    SelectLocalDirectoryDialogFragment.newInstance(false, 1, -1, false)
                                            .show(ft, "SelectLocalDirectoryDialogFragment");
                                }

                            }
                        }
                    } else {
                        // Upload to: after the service, selection and network checks, opens the
                        // FTP folder picker for all marked cells.
                        if (useful.isMyServiceRunning(getSherlockActivity(),
                                MainActivity.downloadServiceName)) {
                            Toast
                                    .makeText(
                                            getSherlockActivity(),
                                            getResources().getString(
                                                    R.string.download_files),
                                            Toast.LENGTH_LONG).show();
                        } else if (useful.isMyServiceRunning(getSherlockActivity(),
                                MainActivity.uploadServiceName)) {
                            Toast
                                    .makeText(
                                            getSherlockActivity(),
                                            getResources().getString(
                                                    R.string.upload_files), Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            int count = 0;
                            for (int i = 0; i < selection.size(); i++) {
                                if (selection.get(i)) {
                                    count++;
                                }
                            }

                            if (count < 1) {
                                Toast
                                        .makeText(
                                                getSherlockActivity(),
                                                getResources().getString(R.string.at_least_one),
                                                Toast.LENGTH_LONG).show();
                            } else {
                                if (connection.haveInternet() == -1) {
                                    connection.showWifiSetting();
                                } else if (connection.haveInternet() == 1) {
                                    String SSID = connection.getSSID();

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && SSID != null) {
                                        SSID = SSID.replace("\"", "");
                                    }

                                    if (SSID != null) {
                                        if (SSID.equals(MainActivity.wpdSSID)) {
                                            FragmentTransaction ft =
                                                    getSherlockActivity()
                                                            .getSupportFragmentManager().beginTransaction();
                                            Fragment prev =
                                                    getSherlockActivity()
                                                            .getSupportFragmentManager()
                                                            .findFragmentByTag(
                                                                    "SelectFTPDirectoryDialogFragment");
                                            if (prev != null) {
                                                ft.remove(prev);
                                            }
                                            ft.addToBackStack(null);
                                            SelectFTPDirectoryDialogFragment.newInstance(1, -1)
                                                    .show(ft, "SelectFTPDirectoryDialogFragment");
                                        } else {
                                            connection.showWifiSetting();
                                        }
                                    } else {
                                        connection.showWifiSetting();
                                    }
                                } else {
                                    connection.showWifiSetting();
                                }
                            }
                        }
                    }
                    break;

                // share
                case 3:
                    // Share of marked cells: device files are first downloaded into a fresh
                    // numbered share folder, local files go straight to a SEND_MULTIPLE chooser.
                    if (useful.isMyServiceRunning(getSherlockActivity(),
                            MainActivity.uploadServiceName)) {
                        Toast
                                .makeText(
                                        getSherlockActivity(),
                                        getResources().getString(
                                                R.string.upload_files), Toast.LENGTH_LONG).show();
                    } else if (useful.isMyServiceRunning(getSherlockActivity(),
                            MainActivity.downloadServiceName)) {
                        Toast
                                .makeText(
                                        getSherlockActivity(),
                                        getResources().getString(
                                                R.string.download_files), Toast.LENGTH_LONG).show();
                    } else {

                        if (isWPD) {
                            for (int i = 0; i < selection.size(); i++) {
                                if (selection.get(i)) {
                                    // All marked device files count as new, since the share folder
                                    // is new.
                                    nonOverwriteFiles.add(listFileStatus.get(i));
                                }
                            }

                            long totalSize = 0;
                            if (nonOverwriteFiles.size() >= 1) {
                                for (int i = 0; i < nonOverwriteFiles.size(); i++) {
                                    totalSize += nonOverwriteFiles.get(i).getSize();
                                }

                                if (totalSize > useful.getFreeSpace()) {
                                    Toast.makeText(
                                            getSherlockActivity(),
                                            getResources().getString(
                                                    R.string.no_memory_download),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    boolean createFolderResult =
                                            useful.createFolder(shareLocalPath, MainActivity.shareCount
                                                    + "");

                                    if (createFolderResult) {
                                        final boolean[] selectOverwrite = null;

                                        downloadService.setClass(getSherlockActivity(),
                                                DownloadService.class);
                                        downloadService.putExtra("isShare", true);
                                        downloadService.putExtra("shareType", 1);
                                        downloadService.putExtra("overwriteFiles", overwriteFiles);
                                        downloadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
                                        downloadService.putExtra("selectOverwrite", selectOverwrite);
                                        downloadService.putExtra("savePath", shareLocalPath + "/"
                                                + MainActivity.shareCount);

                                        getSherlockActivity().startService(downloadService);

                                        // Raised only after the service was started, so each share
                                        // uses its own folder number.
                                        MainActivity.shareCount++;
                                    } else {
                                        // 请确认内存卡是否可写
                                        Toast
                                                .makeText(
                                                        getSherlockActivity(),
                                                        getResources().getString(
                                                                R.string.check_card_writeable),
                                                        Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                Toast.makeText(getSherlockActivity(),
                                        getResources().getString(R.string.at_least_one),
                                        Toast.LENGTH_LONG).show();
                            }

                            adapter.notifyDataSetChanged();
                        } else {
                            long selectSize = 0;
                            // Each marked local file becomes a file URI; an empty result asks for
                            // at least one.
                            ArrayList<Uri> shareUris = new ArrayList<Uri>();
                            for (int i = 0; i < selection.size(); i++) {
                                if (selection.get(i)) {
                                    selectSize += listFileStatus.get(i).getSize();
                                    shareUris
                                            .add(Uri.fromFile(new File(listFileStatus.get(i).getPath())));
                                }
                            }

                            if (shareUris.size() < 1) {
                                Toast
                                        .makeText(
                                                getSherlockActivity(),
                                                getResources().getString(R.string.at_least_one),
                                                Toast.LENGTH_LONG).show();
                            } else {
                                Intent shareDialog = new Intent();
                                shareDialog.setAction("android.intent.action.SEND_MULTIPLE");
                                shareDialog.putParcelableArrayListExtra("android.intent.extra.STREAM",
                                        shareUris);
                                shareDialog.setType("image/*");
                                Intent shareIntent =
                                        Intent.createChooser(shareDialog,
                                                getResources().getString(R.string.menu_share));
                                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(shareIntent);
                            }
                        }
                    }
                    break;

                // Move of marked device files, refused while a transfer runs. The marked entries
                // are gathered in overwriteFiles, which here only holds the files to move; the
                // source drive comes from the first marked file and selectPath stays empty because
                // the list is passed instead.
                case 4:
                    if (useful.isMyServiceRunning(getSherlockActivity(),
                            MainActivity.downloadServiceName)) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getSherlockActivity());
                        builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                        builder.setTitle(getResources().getString(R.string.reject))
                                .setMessage(
                                        getResources()
                                                .getString(R.string.delete_downloading_file))
                                .setCancelable(false)
                                .setPositiveButton(
                                        getResources().getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                        builder.show();
                    } else if (useful.isMyServiceRunning(getSherlockActivity(),
                            MainActivity.uploadServiceName)) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getSherlockActivity());
                        builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                        builder.setTitle(getResources().getString(R.string.reject))
                                .setMessage(
                                        getResources()
                                                .getString(R.string.delete_uploading_file))
                                .setCancelable(false)
                                .setPositiveButton(
                                        getResources().getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                        builder.show();
                    } else {
                        for (int i = 0; i < selection.size(); i++) {
                            if (selection.get(i)) {
                                overwriteFiles.add(listFileStatus.get(i));
                            }
                        }

                        if (overwriteFiles.size() < 1) {
                            Toast
                                    .makeText(
                                            getSherlockActivity(),
                                            getResources().getString(R.string.at_least_one),
                                            Toast.LENGTH_SHORT).show();
                        } else {
                            if (getSherlockActivity() instanceof MainActivity
                                    || getSherlockActivity() instanceof SearchResultActivity) {
                                FragmentTransaction ft =
                                        getSherlockActivity().getSupportFragmentManager().beginTransaction();
                                Fragment prev =
                                        getSherlockActivity().getSupportFragmentManager().findFragmentByTag(
                                                "SelectFTPMoveDirectoryActivity");
                                if (prev != null) {
                                    ft.remove(prev);
                                }
                                ft.addToBackStack(null);
                                String startPath = "";
                                String selectPath = "";
                                String srcDrive = MainActivity.getSrcDrive(overwriteFiles.get(0).getPath());
                                String actionFlag = MainActivity.selectMove;

                                SelectFTPMoveDirectoryDialogFragment
                                        .newInstance(false, startPath, selectPath, overwriteFiles, srcDrive,
                                                actionFlag)
                                        .show(ft, "SelectFTPMoveDirectoryActivity");
                            }
                        }
                    }

                    break;

                // Delete of marked files, refused while a transfer runs; otherwise a confirmation
                // lists the names.
                case 5:
                    if (useful.isMyServiceRunning(getSherlockActivity(),
                            MainActivity.downloadServiceName)) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getSherlockActivity());
                        builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                        builder.setTitle(getResources().getString(R.string.reject))
                                .setMessage(
                                        getResources()
                                                .getString(R.string.delete_downloading_file))
                                .setCancelable(false)
                                .setPositiveButton(
                                        getResources().getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                        alert = builder.create();
                        alert.show();
                    } else if (useful.isMyServiceRunning(getSherlockActivity(),
                            MainActivity.uploadServiceName)) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getSherlockActivity());
                        builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                        builder.setTitle(getResources().getString(R.string.reject))
                                .setMessage(
                                        getResources()
                                                .getString(R.string.delete_uploading_file))
                                .setCancelable(false)
                                .setPositiveButton(
                                        getResources().getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                        alert = builder.create();
                        alert.show();
                    } else {
                        String deleteFileStr = "";
                        // Builds the confirmation text with one line per marked file, each name
                        // cut to 25 characters plus ....
                        for (int i = 0; i < selection.size(); i++) {
                            if (selection.get(i)) {
                                deleteFiles.add(listFileStatus.get(i));
                                String tempName = listFileStatus.get(i).getOnlyName();
                                if (tempName.length() > 25) {
                                    tempName = tempName.substring(0, 25) + "...";
                                }
                                deleteFileStr += tempName + "\n";
                            }
                        }

                        if (deleteFiles.size() < 1) {
                            Toast.makeText(getSherlockActivity(),
                                    getResources().getString(R.string.at_least_one),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            AlertDialog.Builder builder =
                                    new AlertDialog.Builder(getSherlockActivity());
                            builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                            builder.setTitle(getResources().getString(R.string.delete));
                            builder.setMessage(getResources().getString(R.string.sure_delete) + "\n\n"
                                    + deleteFileStr);
                            builder.setPositiveButton(
                                    getResources().getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A new DeleteTask starts only when none exists or the
                                            // last one is no longer RUNNING, so a second confirm
                                            // during a delete does nothing. An AsyncTask runs only
                                            // once, which is why a new instance is made each time.
                                            if (deleteTask == null) {
                                                deleteTask = new DeleteTask(deleteFiles, isWPD);
                                                deleteTask.execute();
                                            } else if (!deleteTask.getStatus().equals(
                                                    AsyncTask.Status.RUNNING)) {
                                                deleteTask = new DeleteTask(deleteFiles, isWPD);
                                                deleteTask.execute();
                                            }
                                        }
                                    });
                            builder.setNegativeButton(
                                    getResources().getString(R.string.dialog_cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            alert = builder.create();
                            alert.show();
                        }
                    }

                    break;

                case 6:
                    // Marks every cell and redraws so all frames show.
                    for (int i = 0; i < selection.size(); i++) {
                        selection.set(i, true);
                    }

                    adapter.notifyDataSetChanged();
                    break;

                case 7:
                    // Clears every mark and redraws so all frames hide.
                    for (int i = 0; i < selection.size(); i++) {
                        selection.set(i, false);
                    }

                    adapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
            r = true;
            return r;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            isMultiSelect = false;
            adapter.notifyDataSetChanged();
            LOG.d(TAG, "action finished");
        }
    }

    /**
     * Checks the device before an upload. On a background thread it opens its own FTP connection,
     * reads the free space at devicePath and sorts the files into those already present there and
     * those that are new; onPostExecute then asks about overwrites, compares the total with that
     * free space and starts UploadService, closing the connection at the end. currentIndex below 0
     * means all marked cells, otherwise that one index.
     */
    class UploadTask extends AsyncTask<Void, Integer, String> {
        FtpClientModule ftpCM;
        ArrayList<DataStatus> overwriteFiles;
        ArrayList<DataStatus> nonOverwriteFiles;
        String devicePath;
        Intent uploadService;
        /**
         * Sum of the sorted files' sizes, built in doInBackground.
         */
        long selectSize;
        /**
         * Free space on the device read in doInBackground; the dialog handlers in onPostExecute
         * compare totals against it.
         */
        long availableSize = 0;
        int currentIndex;
        /**
         * Set when the connection, a listing or a null listing fails; onPostExecute then only
         * shows the check-device toast.
         */
        boolean isError;

        public UploadTask(String devicePath, int currentIndex) {
            this.devicePath = devicePath;
            this.currentIndex = currentIndex;
            isError = false;
            uploadService = new Intent();
            ftpCM = new FtpClientModule();
            overwriteFiles = new ArrayList<DataStatus>();
            nonOverwriteFiles = new ArrayList<DataStatus>();
        }

        /**
         * Free space as reported by useful.getFTPFreeSpace; product version 0 with no devicePath
         * falls back to the storage root /<sto>.
         */
        private long getWPDAvailSize() {
            long size = 0;
            if (MainActivity.productVersion == 0 && devicePath == null) {
                size = useful.getFTPFreeSpace("/" + MainActivity.wpdSto);
            } else {
                size = useful.getFTPFreeSpace(devicePath);
            }

            return size;
        }

        @Override
        protected String doInBackground(Void... params) {
            selectSize = 0;
            // Connects to the device address on FTP port 21 with the stored device password; a
            // failed connect sets isError and skips all checks.
            isError = !ftpCM.connect(MainActivity.wpdIP, 21, "root", MainActivity.wpdPsd);
            if (!isError) {
                availableSize = getWPDAvailSize();

                FTPFile[] selectFTPFile;
                String uploadFileName;
                boolean isFind;
                boolean isUpperCase;
                if (currentIndex < 0) {
                    for (int i = 0; i < selection.size(); i++) {
                        // Cancellation is read through the fragment's upload field, which holds
                        // this task when it was started by uploadTask or the menus.
                        if (upload.isCancelled())
                            break;
                        if (selection.get(i)) {
                            // Names that useful.isUpperCase accepts are looked up in lower case,
                            // and the lowered name is also what is compared below.
                            isUpperCase = useful.isUpperCase(listFileStatus.get(i).getOnlyName());
                            if (isUpperCase) {
                                uploadFileName = listFileStatus.get(i).getOnlyName().toLowerCase();
                            } else {
                                uploadFileName = listFileStatus.get(i).getOnlyName();
                            }
                            try {
                                // Lists the one target path on the device, with spaces in the
                                // whole path replaced by ?; an exception ends the check with an
                                // error.
                                selectFTPFile = ftpCM.getFTP().listFiles((devicePath + "/" + uploadFileName).replace(" ", "?"));
                            } catch (Exception e) {
                                isError = true;
                                LOG.e(TAG, "upload check error:" + e.toString());
                                return null;
                            }
                            // A null listing counts as a failed check and ends the loop; the error
                            // branch of onPostExecute then ignores the files sorted so far.
                            if (selectFTPFile == null) {
                                isError = true;
                                LOG.d(TAG, "upload check error");
                                break;
                            }
                            // An empty listing means no file of that name: the file is new.
                            if (selectFTPFile.length <= 0) {
                                nonOverwriteFiles.add(listFileStatus.get(i));
                                selectSize += listFileStatus.get(i).getSize();
                            } else {
                                isFind = false;
                                // Only an entry whose name, with the folder prefix removed, equals
                                // the upload name counts as existing; other returned entries do
                                // not.
                                for (FTPFile file : selectFTPFile) {
                                    if ((file.getName()
                                            .replace(devicePath + "/", "")).equals(uploadFileName)) {
                                        isFind = true;
                                        overwriteFiles.add(listFileStatus.get(i));
                                        selectSize += listFileStatus.get(i).getSize();
                                        break;
                                    }
                                }
                                if (!isFind) {
                                    nonOverwriteFiles.add(listFileStatus.get(i));
                                    selectSize += listFileStatus.get(i).getSize();
                                }
                            }
                        }
                    }
                } else {
                    // Single-file check: the same steps for currentIndex.
                    isUpperCase = useful.isUpperCase(listFileStatus.get(currentIndex).getOnlyName());
                    if (isUpperCase) {
                        uploadFileName = listFileStatus.get(currentIndex).getOnlyName().toLowerCase();
                    } else {
                        uploadFileName = listFileStatus.get(currentIndex).getOnlyName();
                    }
                    try {
                        // Here only the spaces in the file name are replaced before the folder is
                        // put in front.
                        selectFTPFile = ftpCM.getFTP().listFiles(devicePath + "/" + uploadFileName.replace(" ", "?"));
                    } catch (Exception e) {
                        isError = true;
                        LOG.d(TAG, "upload check error:" + e.toString());
                        return null;
                    }
                    if (selectFTPFile == null) {
                        isError = true;
                        LOG.d(TAG, "upload check error");
                    } else {
                        if (selectFTPFile.length <= 0) {
                            nonOverwriteFiles.add(listFileStatus.get(currentIndex));
                            selectSize += listFileStatus.get(currentIndex).getSize();
                        } else {
                            isFind = false;
                            for (FTPFile file : selectFTPFile) {
                                if ((file.getName()
                                        .replace(devicePath + "/", "")).equals(uploadFileName)) {
                                    isFind = true;
                                    overwriteFiles.add(listFileStatus.get(currentIndex));
                                    selectSize += listFileStatus.get(currentIndex).getSize();
                                    break;
                                }
                            }
                            if (!isFind) {
                                nonOverwriteFiles.add(listFileStatus.get(currentIndex));
                                selectSize += listFileStatus.get(currentIndex).getSize();
                            }
                        }
                    }
                }
            }

            // The result is unused; isError and the two lists carry the outcome to onPostExecute.
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the check; the user cannot cancel it, and it stays
            // until onPostExecute.
            progressDialog = new ProgressDialog(getSherlockActivity());
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getResources().getString(R.string.now_checking));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {
                LOG.e(TAG, "Cloes progress dialog error while checking files: " + e.toString());
            }

            if (isError) { // connection or file check failed
                Toast
                        .makeText(
                                getSherlockActivity(),
                                getResources().getString(R.string.check_device),
                                Toast.LENGTH_LONG).show();
            } else {
                // Batch case: moves the FTP working directory to devicePath, then follows the same
                // overwrite flow as downloads, but against the device's free space.
                if (currentIndex < 0) {
                    ftpCM.changeWorkDir(devicePath);

                    if (overwriteFiles.size() + nonOverwriteFiles.size() >= 1) {
                        if (overwriteFiles.size() != 0) {
                            // selectOverwrite[i] answers for overwriteFiles.get(i); the list
                            // dialog edits it in place.
                            final boolean[] selectOverwrite = new boolean[overwriteFiles.size()];
                            final String[] showFileName = new String[overwriteFiles.size()];

                            for (int i = 0; i < selectOverwrite.length; i++) {
                                selectOverwrite[i] = false;
                                showFileName[i] = overwriteFiles.get(i).getOnlyName();
                            }

                            AlertDialog.Builder builder =
                                    new AlertDialog.Builder(getSherlockActivity());
                            builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                            builder.setTitle(getResources().getString(R.string.files_exist));

                            builder.setMultiChoiceItems(showFileName, selectOverwrite,
                                    new DialogInterface.OnMultiChoiceClickListener() {
                                        public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                            selectOverwrite[which] = isChecked;
                                        }
                                    });

                            builder.setPositiveButton(
                                    getResources().getString(R.string.overwrite_above),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Ticked existing files plus every new file are
                                            // summed, as in the download dialogs.
                                            int count = 0;
                                            long totalSize = 0;
                                            for (int i = 0; i < selectOverwrite.length; i++) {
                                                if (selectOverwrite[i]) {
                                                    count++;
                                                    totalSize += overwriteFiles.get(i).getSize();
                                                }
                                            }
                                            for (int i = 0; i < nonOverwriteFiles.size(); i++) {
                                                totalSize += nonOverwriteFiles.get(i).getSize();
                                            }

                                            try {
                                                // Nothing is sent when no existing file is ticked
                                                // and there is no new file; an exception in this
                                                // step is reported as lack of space.
                                                if (count != 0 || nonOverwriteFiles.size() != 0) {
                                                    if (availableSize < totalSize) {
                                                        Toast
                                                                .makeText(
                                                                        getSherlockActivity(),
                                                                        getResources().getString(
                                                                                R.string.no_memory_upload),
                                                                        Toast.LENGTH_LONG).show();
                                                    } else {
                                                        uploadService.setClass(getSherlockActivity(),
                                                                UploadService.class);
                                                        uploadService.putExtra("overwriteFiles",
                                                                overwriteFiles);
                                                        uploadService.putExtra("nonOverwriteFiles",
                                                                nonOverwriteFiles);
                                                        uploadService.putExtra("selectOverwrite",
                                                                selectOverwrite);
                                                        uploadService.putExtra("uploadPath", devicePath);

                                                        getSherlockActivity().startService(uploadService);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                LOG.e(TAG, "upload check memory error:" + e.toString());
                                                Toast.makeText(getSherlockActivity(),
                                                        getResources().getString(R.string.no_memory_upload),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });

                            builder.setNeutralButton(
                                    getResources().getString(R.string.overwrite_all),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            long totalSize = 0;
                                            for (int i = 0; i < selectOverwrite.length; i++) {
                                                // Overwrite all marks every existing file before
                                                // summing.
                                                selectOverwrite[i] = true;
                                                totalSize += overwriteFiles.get(i).getSize();
                                            }
                                            for (int i = 0; i < nonOverwriteFiles.size(); i++) {
                                                totalSize += nonOverwriteFiles.get(i).getSize();
                                            }

                                            try {
                                                if (availableSize < totalSize) {
                                                    Toast
                                                            .makeText(
                                                                    getSherlockActivity(),
                                                                    getResources().getString(
                                                                            R.string.no_memory_upload),
                                                                    Toast.LENGTH_LONG).show();
                                                } else {
                                                    uploadService.setClass(getSherlockActivity(),
                                                            UploadService.class);
                                                    uploadService
                                                            .putExtra("overwriteFiles", overwriteFiles);
                                                    uploadService.putExtra("nonOverwriteFiles",
                                                            nonOverwriteFiles);
                                                    uploadService
                                                            .putExtra("selectOverwrite", selectOverwrite);
                                                    uploadService.putExtra("uploadPath", devicePath);

                                                    getSherlockActivity().startService(uploadService);
                                                }
                                            } catch (Exception e) {
                                                LOG.e(TAG, "upload check memory error:" + e.toString());
                                                Toast.makeText(getSherlockActivity(),
                                                        getResources().getString(R.string.no_memory_upload),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                            builder.setNegativeButton(
                                    getResources().getString(R.string.dialog_cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            alert = builder.create();
                            alert.show();
                        } else {
                            long totalSize = 0;
                            for (int i = 0; i < nonOverwriteFiles.size(); i++) {
                                totalSize += nonOverwriteFiles.get(i).getSize();
                            }

                            try {
                                if (availableSize < totalSize) {
                                    Toast
                                            .makeText(
                                                    getSherlockActivity(),
                                                    getResources().getString(
                                                            R.string.no_memory_upload),
                                                    Toast.LENGTH_LONG).show();
                                } else {
                                    // No existing files, so no overwrite answers are sent.
                                    final boolean[] selectOverwrite = null;

                                    uploadService.setClass(getSherlockActivity(),
                                            UploadService.class);
                                    uploadService.putExtra("overwriteFiles", overwriteFiles);
                                    uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
                                    uploadService.putExtra("selectOverwrite", selectOverwrite);
                                    uploadService.putExtra("uploadPath", devicePath);

                                    getSherlockActivity().startService(uploadService);
                                }
                            } catch (Exception e) {
                                LOG.e(TAG, "upload check memory error:" + e.toString());
                                Toast.makeText(getSherlockActivity(),
                                        getResources().getString(R.string.no_memory_upload),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // Reached when nothing was sorted, for example when no cell was marked.
                        Toast.makeText(getSherlockActivity(),
                                getResources().getString(R.string.at_least_one),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Single file: exactly one of the two lists holds it, so a plain yes or no
                    // dialog is enough.
                    if (overwriteFiles.size() != 0) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getSherlockActivity());
                        builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                        builder.setTitle(getResources().getString(R.string.files_exist));
                        builder.setMessage(getResources().getString(R.string.want_overwrite));
                        builder.setPositiveButton(getResources().getString(R.string.dialog_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The one existing file is the whole space requirement.
                                        long totalSize = overwriteFiles.get(0).getSize();

                                        try {
                                            if (availableSize < totalSize) {
                                                Toast
                                                        .makeText(
                                                                getSherlockActivity(),
                                                                getResources().getString(
                                                                        R.string.no_memory_upload),
                                                                Toast.LENGTH_LONG)
                                                        .show();
                                            } else {
                                                // One-element answer: overwrite the single existing
                                                // file.
                                                boolean[] selectOverwrite = { true };

                                                uploadService.setClass(getSherlockActivity(),
                                                        UploadService.class);
                                                uploadService.putExtra("overwriteFiles", overwriteFiles);
                                                uploadService
                                                        .putExtra("nonOverwriteFiles", nonOverwriteFiles);
                                                uploadService.putExtra("selectOverwrite", selectOverwrite);
                                                uploadService.putExtra("uploadPath", devicePath);

                                                getSherlockActivity().startService(uploadService);
                                            }
                                        } catch (Exception e) {
                                            LOG.e(TAG, "upload check memory error:" + e.toString());
                                            Toast.makeText(getSherlockActivity(),
                                                    getResources().getString(R.string.no_memory_upload),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                        builder.setNegativeButton(
                                getResources().getString(R.string.dialog_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alert = builder.create();
                        alert.show();
                    } else {
                        // No error with one index means exactly one file was sorted, so here it is
                        // at index 0 of nonOverwriteFiles.
                        long totalSize = nonOverwriteFiles.get(0).getSize();
                        try {
                            if (availableSize < totalSize) {
                                Toast
                                        .makeText(
                                                getSherlockActivity(),
                                                getResources().getString(
                                                        R.string.no_memory_upload),
                                                Toast.LENGTH_LONG).show();
                            } else {
                                final boolean[] selectOverwrite = null;

                                uploadService.setClass(getSherlockActivity(), UploadService.class);
                                uploadService.putExtra("overwriteFiles", overwriteFiles);
                                uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
                                uploadService.putExtra("selectOverwrite", selectOverwrite);
                                uploadService.putExtra("uploadPath", devicePath);

                                getSherlockActivity().startService(uploadService);
                            }
                        } catch (Exception e) {
                            LOG.e(TAG, "upload check memory error:" + e.toString());
                            Toast.makeText(getSherlockActivity(),
                                    getResources().getString(R.string.no_memory_upload),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            // Closes this task's own connection once the dialog is shown; the dialog handlers only
            // use availableSize and the lists gathered earlier.
            ftpCM.disconnect();
        }
    }

    /**
     * Deletes a list of files on a background thread, over the shared FTP connection for device
     * files or with File.delete for local ones, recording which succeeded and which failed.
     * onPostExecute removes the successes from the grid lists and reports the failures in one
     * dialog.
     */
    class DeleteTask extends AsyncTask<Void, Integer, Boolean> {
        ArrayList<DataStatus> deleteFiles;
        ArrayList<DataStatus> failFiles;
        ArrayList<DataStatus> doneFiles;
        boolean isWPD;

        public DeleteTask(ArrayList<DataStatus> deleteFiles, boolean isWPD) {
            this.isWPD = isWPD;
            this.deleteFiles = deleteFiles;
            this.failFiles = new ArrayList<DataStatus>();
            this.doneFiles = new ArrayList<DataStatus>();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Starts true and turns false on the first failure; the remaining files are still
            // tried.
            boolean isSuccess = true;
            if (isWPD) {
                for (int i = 0; i < deleteFiles.size(); i++) {
                    if (MainActivity.ftpCM.deleteFile(deleteFiles.get(i).getPath())) {
                        doneFiles.add(deleteFiles.get(i));
                    } else {
                        isSuccess = false;
                        failFiles.add(deleteFiles.get(i));
                    }
                }
            } else {
                for (int i = 0; i < deleteFiles.size(); i++) {
                    File deleteFile = new File(deleteFiles.get(i).getPath());
                    if (deleteFile.delete()) {
                        doneFiles.add(deleteFiles.get(i));
                    } else {
                        isSuccess = false;
                        failFiles.add(deleteFiles.get(i));
                    }
                }
            }
            return isSuccess;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread for the whole delete; the user cannot cancel it.
            progressDialog = new ProgressDialog(getSherlockActivity());
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getResources().getString(R.string.now_checking));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);

            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {
                LOG.e(TAG, "Cloes progress dialog error while checking files: " + e.toString());
            }
            // Each removed entry is looked up afresh with indexOf because every removal shifts
            // later indexes down by one: removing entries at 2 and 5 finds the second one at 4.
            for (int i = 0; i < doneFiles.size(); i++) {
                int index = listFileStatus.indexOf(doneFiles.get(i));
                if (isWPD) {
                    // Device cache keys drop the /<sto> prefix; local keys are the full path.
                    imageLoader.fileCache.clearOne(
                            listFileStatus.get(index).getPath().replace("/" + MainActivity.wpdSto, ""), isWPD);
                } else {
                    imageLoader.fileCache.clearOne(listFileStatus.get(index).getPath(), isWPD);
                }

                listFileStatus.remove(listFileStatus.get(index));
                selection.remove(index);
            }
            if (!isSuccess) {
                // One line per failed file under the failure message.
                String failStr = getResources().getString(R.string.delete_failed) + "\n\n";
                for (int i = 0; i < failFiles.size(); i++) {
                    failStr += failFiles.get(i).getOnlyName() + "\n";
                }
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getSherlockActivity());
                builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                builder.setTitle(getResources().getString(R.string.error))
                        .setMessage(failStr)
                        .setPositiveButton(
                                getResources().getString(R.string.dialog_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                builder.show();
            }

            // Shows the empty text when nothing is left, otherwise rebuilds the adapter, which
            // makes the column sizing run again.
            if (listFileStatus.size() == 0) {
                txtEmpty.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.INVISIBLE);
            } else {
                txtEmpty.setVisibility(View.INVISIBLE);
                gridView.setVisibility(View.VISIBLE);

                adapter = new GridAdapter(listFileStatus, selection, isWPD);

                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(PhotoFragment.this);
                gridView.setOnItemLongClickListener(PhotoFragment.this);

                setGridViewWidth();
            }
            // Tells the host to update its title, here with true.
            if (getSherlockActivity() instanceof MainActivity) {
                ((MainActivity) getSherlockActivity()).updateClusterTitle(true);
            } else if (getSherlockActivity() instanceof DownloadsActivity) {
                ((DownloadsActivity) getSherlockActivity()).updateClusterTitle(true);
            } else if (getSherlockActivity() instanceof FileManagerActivity) {
                ((FileManagerActivity) getSherlockActivity()).updateClusterTitle(true);
            } else if (getSherlockActivity() instanceof SearchResultActivity) {
                ((SearchResultActivity) getSherlockActivity()).updateClusterTitle(true);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
