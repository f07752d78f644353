package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.galratec.arithmetic.DataStatus;
import com.galratec.arithmetic.MetaData;
import com.galratec.ftp.FtpClientModule;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.viewpagerindicator.TitlePageIndicator;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.net.ftp.FTPFile;
import org.holoeverywhere.widget.Toast;
import org.panel.Panel;

@SuppressLint("NewApi")
public class MainActivity extends SlidingFragmentActivity implements
		ActionBar.OnNavigationListener, ViewPager.OnPageChangeListener,
		Panel.OnPanelListener {
	
	static public FtpClientModule		ftpCM;
	ViewPager 							viewPager;
	TitlePageIndicator					tpIndicator;
	UsefulClass							useful = new UsefulClass();
	Panel								panelInfo;
	ProgressBar							progressBar;
	ImageView							imgDefault;
	TextView							txtEmpty;
	LinearLayout						linearPath;
	
	ArrayList<DataStatus>				listFileStatus;
	ArrayList<DataStatus>				listDirectoryStatus;
	ArrayList<DataStatus>				listPhotoStatus;
	ArrayList<DataStatus>				listMusicStatus;
	ArrayList<DataStatus>				listVideoStatus;
	ArrayList<DataStatus>				listDocStatus;
	ArrayList<DataStatus>				listOtherStatus;
	ArrayList<MetaData>					listMusicMeta;
	
	static public String				wpdIP = MainActivity.wpdDefaultIP;
	/**
	 * Built once when the class loads. Assigning wpdIP later does not change wpdUrl.
	 */
	static public String				wpdUrl = "http://" + wpdIP + "/";
	static public String				wpdPsd = "root";
	static public String				wpdSto = "tmp/ftp/SDdisk";
	static public String				wpdSDCard = "SD";
	static public String				wpdUSB = "USB";
	public static int					productVersion;  //manage product//
	
	String								devicePath;
	String[]							extImage;
	String[]							extAudio;
	String[]							extVideo;
	String[]							extPdf;
	String[]							extText;
	String[]							extWeb;
	String[]							extWord;
	String[]							extPpt;
	String[]							extExl;
	
	boolean								isBrowseFinish;
	boolean								isEmpty;
	static private int					selectCategory;
	ActionMode							actionMode;
	InfoThread							infoThread;
	PagerAdapter						cpAdapter;
	
	/**
	 * Lists one remote folder over FTP in the background, splits its entries into category lists,
	 * then rebuilds the category pager on the UI thread.
	 */
	class BrowseFolder extends AsyncTask<Void, Integer, String> {
		String							path;

		public BrowseFolder(String path) {
			this.path = path;
		}

		@Override
		protected void onPreExecute() {
			// Reset both flags before the background work so the UI doesn't act on the previous
			// folder's results.
			isEmpty = false;
			isBrowseFinish = false;
			
			imgDefault.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			tpIndicator.setVisibility(View.INVISIBLE);
			viewPager.setVisibility(View.INVISIBLE);
			txtEmpty.setVisibility(View.INVISIBLE);
			
			linearPath.setVisibility(View.VISIBLE);
			// Strip the storage root from the displayed path. "/tmp/ftp/SDdisk" becomes "", which
			// is shown as "/" instead of blank. "/tmp/ftp/SDdisk/SD/a" shows as "/SD/a".
			if (path.replace("/" + wpdSto, "").length() == 0)
				showPath(path.replace("/" + wpdSto, "/"));
			else
				showPath(path.replace("/" + wpdSto, ""));
			
			// On the non-managed product, Up is off only at the storage root. On the managed
			// product, it is also off at the SD and USB drive roots.
			if (productVersion == 0)  //not manage product//
			{
				if (!devicePath.equals("/" + wpdSto))
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				else
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			}
			else  //manage product//
			{
				if (devicePath.equals("/" + wpdSto) 
						|| devicePath.equals("/" + wpdSto + "/" + wpdSDCard) 
						|| devicePath.equals("/" + wpdSto + "/" + wpdUSB))
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				else
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
			
			// Stop the info thread while browsing. onPostExecute starts a new one.
			if(infoThread!=null){
				  infoThread.stopThread();
				  infoThread.interrupt();
				  infoThread = null;
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String							drv = wpdSDCard;
			
			if (productVersion != 0)  //manage product//
			{
				String[]					pathSpl = path.split("/");
				
				// Example: "/tmp/ftp/SDdisk/USB/Music".split("/") gives ["", "tmp", "ftp",
				// "SDdisk", "USB", "Music"], so index 4 is the drive folder under the storage
				// root. Any other path keeps the SD drive.
				if (pathSpl.length >= 5 && pathSpl[4].equals(wpdUSB))
					drv = wpdUSB;
			}
			
			useful.commandRequestConnect(wpdUrl + "cgi-bin/" + "gscandir?path=" + path + "&drive=" + drv);

			// All lists are recreated before any early return, so onPostExecute never sorts or
			// pages a list left over from an earlier browse.
			listFileStatus = new ArrayList<DataStatus>();
			listDirectoryStatus = new ArrayList<DataStatus>();
			listPhotoStatus = new ArrayList<DataStatus>();
			listMusicStatus = new ArrayList<DataStatus>();
			listVideoStatus = new ArrayList<DataStatus>();
			listDocStatus = new ArrayList<DataStatus>();
			listOtherStatus = new ArrayList<DataStatus>();
			listMusicMeta = new ArrayList<MetaData>();
			
			boolean						check = true;
			
			// 检查FTP是否开启
			if(ftpCM.printWorkingDirectory()==null){
				ftpCM.disconnect();
				check = ftpCM.connect(wpdIP, 21, "root", wpdPsd);
				LOG.d("MainActivity", check? "Connect to FTP successfully!" : "Connect to FTP failed!");

				if (check) {
					String			savePath = getWpdSaveFullPath();
					// If the save folder can't be entered, create it and try once more. Any
					// failure clears check, so the listing is skipped and the folder is reported
					// empty.
					if (!ftpCM.changeWorkDir(savePath)) {
						if (!ftpCM.createFile(savePath))
							check = false;
						else {
							if (!ftpCM.changeWorkDir(savePath))
								check = false;
						}
					}
				}
				else{
					check = false;
				}
			}
			
			
			if (ftpCM.changeWorkDir(path) && check) {
				try {
					// A NOOP failure is only logged. The listing is still attempted.
					ftpCM.getFTP().sendNoOp();
				} catch (IOException e) {
					e.printStackTrace();
					LOG.e("MainActivity", "set noop error:"+e.toString());
				}
				FTPFile[]				files = null;
				
				try {
					files = ftpCM.getFTP().listFiles(path);
				} catch (Exception e) {
					LOG.e("MainActivity", "Get list of FTP error: " + e.toString());
				}

				// A null or zero-length listing is treated as an empty folder, the same as a
				// failed directory change below.
				if (files == null || files.length == 0) {
					isEmpty = true;
					LOG.e("MainActivity", "Get ftp list error:" + ftpCM.getFTP().getReplyString());
					return null;
				}

				boolean				condition = false;
				int					type = 5;  //file is not directory//
				int					docType = -1;  //not doc file//
				for (FTPFile ftpFile : files) {
					// Names starting with "." are skipped, which also drops "." and "..". A folder
					// holding only such entries ends up empty.
					if (ftpFile.getName().indexOf(".") == 0)  //pass over point file//
						continue;
					
					if (ftpFile.isDirectory()) {
						type = 0;  //file is directory//
						listDirectoryStatus.add(new DataStatus(path
								+ "/" + ftpFile.getName(), ftpFile.getName(),
								ftpFile.getSize(), 
								ftpFile.getTimestamp().getTimeInMillis() / 1000,
								type, docType, useful.getExt(ftpFile.getName())));
					} else {
						// condition and type are reset for every plain file so the previous
						// entry's category doesn't carry over.
						condition = false;
						type = 5;  //others//
						
						//photo//
						for (String item : extImage) {
							if (ftpFile.getName().toLowerCase().endsWith(item)) {
								condition = true;
								type = 1;  //photo//
								listPhotoStatus.add(new DataStatus(path
										+ "/" + ftpFile.getName(), 
										ftpFile.getName(), ftpFile.getSize(),
										ftpFile.getTimestamp().getTimeInMillis() / 1000,
										type, docType, useful.getExt(ftpFile.getName())));
								break;
							}
						}
						
						if (!condition) {  //music//
							for (String item : extAudio) {
								if (ftpFile.getName().toLowerCase().endsWith(item)) {
									condition = true;
									type = 2;  //music//
									listMusicStatus.add(new DataStatus(path
											+ "/" + ftpFile.getName(), 
											ftpFile.getName(), ftpFile.getSize(),
											ftpFile.getTimestamp().getTimeInMillis() / 1000,
											type, docType, useful.getExt(ftpFile.getName())));
									break;
								}
							}
						}
						
						if (!condition) {  //video//
							for (String item : extVideo) {
								if (ftpFile.getName().toLowerCase().endsWith(item)) {
									condition = true;
									type = 3;  //video//
									listVideoStatus.add(new DataStatus(path
											+ "/" + ftpFile.getName(), 
											ftpFile.getName(), ftpFile.getSize(),
											ftpFile.getTimestamp().getTimeInMillis() / 1000,
											type, docType, useful.getExt(ftpFile.getName())));
									break;
								}
							}
						}
						
						if (!condition) {  //pdf//
								for (String item : extPdf) {
									if (ftpFile.getName().toLowerCase().endsWith(item)) {
										condition = true;
										type = 4;  //doc files//
										docType = 0;
										listDocStatus.add(new DataStatus(path
												+ "/" + ftpFile.getName(), 
												ftpFile.getName(), ftpFile.getSize(),
												ftpFile.getTimestamp().getTimeInMillis() / 1000,
												type, docType, useful.getExt(ftpFile.getName())));
										break;
									}
								}
						}
						
						if (!condition) {  //text//
							for (String item : extText) {
								if (ftpFile.getName().toLowerCase().endsWith(item)) {
									condition = true;
									type = 4;  //doc files//
									docType = 1;
									listDocStatus.add(new DataStatus(path
											+ "/" + ftpFile.getName(), 
											ftpFile.getName(), ftpFile.getSize(),
											ftpFile.getTimestamp().getTimeInMillis() / 1000,
											type, docType, useful.getExt(ftpFile.getName())));
									break;
								}
							}
						}
						
						if (!condition) {  //web//
							for (String item : extWeb) {
								if (ftpFile.getName().toLowerCase().endsWith(item)) {
									condition = true;
									type = 4;  //doc files//
									docType = 2;
									listDocStatus.add(new DataStatus(path
											+ "/" + ftpFile.getName(), 
											ftpFile.getName(), ftpFile.getSize(),
											ftpFile.getTimestamp().getTimeInMillis() / 1000,
											type, docType, useful.getExt(ftpFile.getName())));
									break;
								}
							}
						}
						
						if (!condition) {  //word//
							for (String item : extWord) {
								if (ftpFile.getName().toLowerCase().endsWith(item)) {
									condition = true;
									type = 4;  //doc files//
									docType = 3;
									listDocStatus.add(new DataStatus(path
											+ "/" + ftpFile.getName(), 
											ftpFile.getName(), ftpFile.getSize(),
											ftpFile.getTimestamp().getTimeInMillis() / 1000,
											type, docType, useful.getExt(ftpFile.getName())));
									break;
								}
							}
						}
						
						if (!condition) {  //powerpoint//
							for (String item : extPpt) {
								if (ftpFile.getName().toLowerCase().endsWith(item)) {
									condition = true;
									type = 4;  //doc files//
									docType = 4;
									listDocStatus.add(new DataStatus(path
											+ "/" + ftpFile.getName(), 
											ftpFile.getName(), ftpFile.getSize(),
											ftpFile.getTimestamp().getTimeInMillis() / 1000,
											type, docType, useful.getExt(ftpFile.getName())));
									break;
								}
							}
						}
						
						if (!condition) {  //excel//
							for (String item : extExl) {
								if (ftpFile.getName().toLowerCase().endsWith(item)) {
									condition = true;
									type = 4;  //doc files//
									docType = 5;
									listDocStatus.add(new DataStatus(path
											+ "/" + ftpFile.getName(), 
											ftpFile.getName(), ftpFile.getSize(),
											ftpFile.getTimestamp().getTimeInMillis() / 1000,
											type, docType, useful.getExt(ftpFile.getName())));
									break;
								}
							}
						}
						
						// Anything matching no extension list counts as type 5.
						if (!condition) {  //others//
							type = 5;  //others//
							listOtherStatus.add(new DataStatus(path
									+ "/" + ftpFile.getName(), 
									ftpFile.getName(), ftpFile.getSize(),
									ftpFile.getTimestamp().getTimeInMillis() / 1000,
									type, docType, useful.getExt(ftpFile.getName())));
						}
					}
					
					//存放所有的内容//
					listFileStatus.add(new DataStatus(path + "/" + ftpFile.getName(),
							ftpFile.getName(), ftpFile.getSize(), 
							ftpFile.getTimestamp().getTimeInMillis() / 1000, type, 
							docType, useful.getExt(ftpFile.getName())));
				}
				
				// Every entry was a dot-file, so nothing is shown.
				if (listFileStatus.size() == 0)
					isEmpty = true;
			} else {
				isEmpty = true;
				LOG.e("MainActivity", "Change ftp dir error:" + ftpCM.getFTP().getReplyString());
			}

			return null;
		}

		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Sorting on type code puts directories (0) before photo, music, video, doc and other
			// (1 to 5). Collections.sort is stable, so the server order is kept within each type.
			// Subtraction can't overflow with codes 0 to 5.
			Collections.sort(listFileStatus, new Comparator<DataStatus>() {
				@Override
				public int compare(DataStatus file1, DataStatus file2) {
					return file1.getType() - file2.getType();  //the data type is ascending order//
				}
			});
			
			isBrowseFinish = true;
			
			if (isEmpty) {
				Toast.makeText(MainActivity.this, getResources().getString(R.string.no_file), Toast.LENGTH_LONG).show();
				progressBar.setVisibility(View.INVISIBLE);
				txtEmpty.setVisibility(View.VISIBLE);
			} else {
				String[]				titlePage = getResources().getStringArray(R.array.Array_Type);
				ArrayList<String>		listTitle = new ArrayList<String>();
				
				// Titles are added only for categories that have entries, in type-code order. So
				// titlePage must have at least six entries, indexed the same as the type codes,
				// and the page count equals the number of non-empty categories.
				if (!listDirectoryStatus.isEmpty())
					listTitle.add(titlePage[0]);
				if (!listPhotoStatus.isEmpty())
					listTitle.add(titlePage[1]);
				if (!listMusicStatus.isEmpty())
					listTitle.add(titlePage[2]);
				if (!listVideoStatus.isEmpty())
					listTitle.add(titlePage[3]);
				if (!listDocStatus.isEmpty())
					listTitle.add(titlePage[4]);
				if (!listOtherStatus.isEmpty())
					listTitle.add(titlePage[5]);
				cpAdapter = new ClusterFragmentPagerAdapter(
						getSupportFragmentManager(), true, MainActivity.this, 
						listTitle.toArray(new String[0]), 
						listFileStatus, listDirectoryStatus, 
						listPhotoStatus, listMusicStatus, 
						listVideoStatus, listDocStatus, 
						listOtherStatus, listMusicMeta);
				viewPager.setAdapter(cpAdapter);
				tpIndicator.setViewPager(viewPager);
				// selectCategory is a page index into this filtered title list. A negative value
				// leaves the indicator on its first page.
				if (selectCategory >= 0)
					tpIndicator.setCurrentItem(selectCategory);
				tpIndicator.setOnPageChangeListener(MainActivity.this);
				
				progressBar.setVisibility(View.INVISIBLE);
				tpIndicator.setVisibility(View.VISIBLE);
				viewPager.setVisibility(View.VISIBLE);
				
				// The adapter and its items were just replaced, so any selection mode tied to the
				// old pages is closed.
				if (actionMode != null)
					actionMode.finish();
			}
			// The info panel is shown whether or not the folder had entries.
			panelInfo.setVisibility(View.VISIBLE);
			
			if(infoThread==null || !infoThread.getState().equals(AsyncTask.Status.RUNNING)){
				infoThread = new InfoThread();
				infoThread.start();
			}
			
			invalidateOptionsMenu();
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	class CheckConnection extends AsyncTask<Void, Integer, Boolean> {
		boolean isSetNasMode;
	
		private final static int	UDP_SERVER_PORT = 8383;
		private final static int	MAX_UDP_DATAGRAM_LEN = 1500;
	}
}
