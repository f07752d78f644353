package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.galratec.arithmetic.DataStatus;
import com.galratec.ftp.FtpClientModule;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.viewpagerindicator.TitlePageIndicator;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPFile;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;
import org.panel.Panel;

@SuppressLint("NewApi")
public class MainActivity extends SlidingFragmentActivity implements
		ActionBar.OnNavigationListener, ViewPager.OnPageChangeListener, Panel.OnPanelListener {
	
	public static FtpClientModule ftpCM;
	public static int iconAddress;
	public static int productVersion;
	
	public static String selectMove = "move";
	public static String selectCopy = "copy";
	
	ActionMode actionMode;
	BrowseFolder browseFolder;
	PagerAdapter cpAdapter;
	String devicePath;
	TitlePageIndicator tpIndicator;
	ViewPager viewPager;
	UsefulClass useful = new UsefulClass();
	
	/**
	 * 选择文件移动
	 */
	public void selectMoveDirectory(final String selectPath,
			final String movePath, ArrayList<DataStatus> listSelectFiles,
			boolean isSameDrive, final String actionFlag) {
		String finalMovePath = movePath;
		// remove the end '/'
		if(finalMovePath.lastIndexOf("/")==finalMovePath.length()-1){
			finalMovePath = finalMovePath.substring(0, finalMovePath.length()-1);
		}
		// Cross-drive operations need firmware at or above 1007010. Below that, the user is told
		// the firmware lacks support, and pressing OK reloads the current folder.
		if (!isSameDrive && useful.getFirmVersion() < 1007010) { // 旧固件不支持跨盘路径
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setIcon(getResources().getDrawable(iconAddress));
			builder.setTitle(getResources().getString(R.string.error))
					.setMessage(
							getResources().getString(R.string.firm_no_support))
					.setPositiveButton(
							getResources().getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									browseFolder = new BrowseFolder(devicePath);
									browseFolder.execute();
								}
							});
			builder.show();
			return;
		}
		// On productVersion 1, cross-drive copy or move is refused with a toast, even when the
		// firmware is new enough.
		if (!isSameDrive
				&& productVersion == 1) {  // 该机型不允许跨盘拷贝
			Toast.makeText_2(MainActivity.this, getResources().getString(
					R.string.invalid_operation), 0).show();
			return;
		}
		// 选择路径进行移动或者复制
		if (listSelectFiles == null) {
			LOG.d("MainActivity", "[selectMoveDirectory] from " + selectPath + " to "
					+ finalMovePath);
			// Moving into the folder the item already sits in does nothing.
			if (finalMovePath.equals(useful.getOnlyPath(selectPath))) {
				return;
			}
			FTPFile ftpFiles[] = null;
			boolean isExist = false;
			try {
				// If listing fails, ftpFiles stays null and the target is treated as holding no
				// clash.
				ftpFiles = ftpCM.getFTP().listFiles(finalMovePath);
			} catch (Exception e) {
				LOG.e("MainActivity", "[selectMoveDirectory]" + e.toString());
			}
			if (ftpFiles == null) {
				LOG.d("MainActivity", "[selectMoveDirectory] null");
			} else if (ftpFiles.length > 0) {
				for (FTPFile ftpfile : ftpFiles) {
					// Returned names may carry the target folder prefix, so it is removed before
					// comparing. This single-item check ignores case.
					if (ftpfile.getName().replace(finalMovePath + "/", "")
							.toLowerCase().equals(useful.getOnlyFileName(selectPath).toLowerCase())) {
						isExist = true;
						break;
					}
				}
			}
			if (isExist) {
				// Overwrite is only offered for a same-drive move. A copy or a cross-drive
				// operation onto an existing name stops and asks the user to rename.
				if (!isSameDrive || actionFlag.contains(selectCopy)) {
					Toast.makeText_2(MainActivity.this,
							getResources().getString(R.string.files_exist_rename),
							0).show();
					return;
				}
				final String selectPathFinal = selectPath;
				final String movePathFinal = finalMovePath;
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setIcon(getResources().getDrawable(iconAddress));
				builder.setTitle(getResources().getString(R.string.files_exist));
				builder.setMessage(
						getResources().getString(R.string.want_overwrite));
				builder.setPositiveButton(
						getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								boolean isSuccess = true;
								try {
									// With no usable connection the dialog just closes, with no
									// message.
									if (ftpCM.getFTP() == null || !ftpCM.isAvailable() || !ftpCM.isConnect()) {
										return;
									}
									isSuccess = ftpCM.getFTP().rename(
											selectPathFinal, movePathFinal + "/"
													+ useful.getOnlyFileName(selectPathFinal));
									if (!isSuccess) {
										Toast.makeText_2(MainActivity.this,
												getResources().getString(
														R.string.move_failed),
												0).show();
									}else {
										LOG.i("TestResults",useful.getOperateType()+" Move is OK !");
										browseFolder = new BrowseFolder(devicePath);
										browseFolder.execute();
									}
								} catch (Exception e) {
									LOG.e("MainActivity", "[selectMoveDirectory] " + e.toString());
								}
							}
						});
				builder.setNegativeButton(
						getResources().getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				// A same-drive move is a server-side rename. Copies and cross-drive operations go
				// through MoveToAnotherDrive with actionFlag passed on unchanged.
				if (isSameDrive && !actionFlag.equals(selectCopy)) {
					boolean isSuccess = true;
					try {
						if (ftpCM.getFTP() == null || !ftpCM.isAvailable() || !ftpCM.isConnect()) {
							return;
						}
						isSuccess = ftpCM.getFTP().rename(selectPath,
								finalMovePath + "/"
										+ useful.getOnlyFileName(selectPath));
						if (!isSuccess) {
							Toast.makeText_2(MainActivity.this,
									getResources().getString(
											R.string.move_failed),
									0).show();
						}else {
							LOG.i("TestResults",useful.getOperateType()+" Move is OK !");
							browseFolder = new BrowseFolder(devicePath);
							browseFolder.execute();
						}
					} catch (Exception e) {
						LOG.e("MainActivity", "Remove file error: " + e.toString());
					}
				} else {
					ArrayList<String> srcListPath = new ArrayList<String>();
					srcListPath.add(selectPath);
					MoveToAnotherDrive moveToAnother = new MoveToAnotherDrive(
							finalMovePath, srcListPath, actionFlag);
					moveToAnother.execute();
				}
			}
			return;
		}
		// Every selected file lands in exactly one of these two lists, so their sizes add up to
		// listSelectFiles.size().
		final ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
		final ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
		// All selected files are taken to share the parent folder of the first one. An empty list
		// throws IndexOutOfBoundsException here.
		String oldPath = useful.getOnlyPath(listSelectFiles.get(0).getPath());
		LOG.d("MainActivity", oldPath + " move to " + finalMovePath);
		if (finalMovePath.equals(oldPath)) {
			return;
		}
		for (int i = 0; i < listSelectFiles.size(); i++) {
			// 检查目标目录上是否存在相同的文件
			FTPFile ftpFiles[] = null;
			try {
				// The full target path of each file is listed, and a returned name equal to the
				// file's name counts as a clash. Unlike the single-item check, this comparison is
				// case-sensitive.
				ftpFiles = ftpCM.getFTP().listFiles(
						finalMovePath + "/" + listSelectFiles.get(i).getOnlyName());
			} catch (Exception e) {
				LOG.e("MainActivity", "upload check error:" + e.toString());
			}
			// A failed listing counts the file as non-conflicting.
			if (ftpFiles == null) {
				LOG.d("MainActivity", "upload check error");
				nonOverwriteFiles.add(listSelectFiles.get(i));
			} else if (ftpFiles.length > 0) {
				boolean isFind = false;
				for (FTPFile ftpfile : ftpFiles) {
					if (ftpfile.getName()
							.replace(finalMovePath + "/", "")
							.equals(listSelectFiles.get(i).getOnlyName())) {
						isFind = true;
						overwriteFiles.add(listSelectFiles.get(i));
						break;
					}
				}
				if (!isFind) {
					nonOverwriteFiles.add(listSelectFiles.get(i));
				}
			} else {
				nonOverwriteFiles.add(listSelectFiles.get(i));
			}
		}
		if (overwriteFiles.size() + nonOverwriteFiles.size() < 1) {
			Toast.makeText_2(MainActivity.this,
					getResources().getString(R.string.at_least_one),
					1).show();
			return;
		}
		// With no clashes on the same drive, every file is renamed directly. Failures are gathered
		// and listed by name in a dialog that cannot be cancelled, and its OK reloads the folder.
		if (overwriteFiles.size() == 0 && isSameDrive) {
			/* Move files to destination path when none of them exists there */
			final ArrayList<DataStatus> failFiles = new ArrayList<DataStatus>();
			boolean isSuccess = true;
			for (int i = 0; i < listSelectFiles.size(); i++) {
				try {
					// If the connection check fails, rename is not attempted and the file is not
					// added to failFiles.
					if (ftpCM.getFTP() != null && ftpCM.isAvailable() && ftpCM.isConnect()
							&& !ftpCM.getFTP().rename(
							listSelectFiles.get(i).getPath(),
							finalMovePath + "/"
									+ listSelectFiles.get(i).getOnlyName())){
						isSuccess = false;
						failFiles.add(listSelectFiles.get(i));
					} 
				} catch (Exception e) {
					LOG.e("MainActivity", "remove file error: " + e.toString());
					isSuccess = false;
					failFiles.add(listSelectFiles.get(i));
				}
			}
			if(isSuccess){
				LOG.i("TestResults",useful.getOperateType()+" Move is OK !");
				browseFolder = new BrowseFolder(devicePath);
				browseFolder.execute();
			}else{
				String info = getResources().getString(R.string.move_failed)+"\n\n";
				for (int i =0; i < failFiles.size(); i++){
					info += failFiles.get(i).getOnlyName()+"\n";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setIcon(getResources().getDrawable(iconAddress));
				builder.setTitle(getResources().getString(R.string.error))
				.setMessage(info)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							browseFolder = new BrowseFolder(devicePath);
							browseFolder.execute();
						}
					});
				builder.show();
			}
			return;
		}
		final String finaldestinationPath = finalMovePath;
		// All boxes start unticked, so a clashing file is only overwritten if the user ticks it.
		// fileName[i] matches overwriteFiles.get(i) by index.
		boolean[] isCheck = new boolean[overwriteFiles.size()];
		String[] fileName = new String[overwriteFiles.size()];
		for (int i = 0; i < isCheck.length; i++) {
			isCheck[i] = false;
			fileName[i] = overwriteFiles.get(i)
					.getOnlyName();
		}
		if (isSameDrive) {
			final String[] overwriteFilePath = fileName;
			final boolean[] selectOverwrite = isCheck;
			final ArrayList<DataStatus> failFiles = new ArrayList<DataStatus>();
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setIcon(getResources().getDrawable(iconAddress));
			builder.setTitle(getResources().getString(R.string.files_exist));
			builder.setMultiChoiceItems(overwriteFilePath, selectOverwrite,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							// Ticks are written straight into the array that the positive button
							// reads.
							selectOverwrite[which] = isChecked;
						}
					});
			builder.setPositiveButton(
					getResources().getString(R.string.overwrite_above),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							boolean isSuccess = true;
							// "Overwrite above" renames only the ticked clashes, then every
							// non-clashing file. Unticked clashes stay where they are.
							for (int i = 0; i < selectOverwrite.length; i++) {
								if (selectOverwrite[i]) {
									try {
										if (ftpCM.getFTP() != null && ftpCM.isAvailable() && ftpCM.isConnect()
												&& !ftpCM.getFTP().rename(
												overwriteFiles.get(i)
														.getPath(),
												finaldestinationPath
														+ "/"
														+ overwriteFiles.get(i)
																.getOnlyName())){
											isSuccess = false;
											failFiles.add(overwriteFiles.get(i));
										} 
									} catch (Exception e) {
										LOG.e("MainActivity", "move file error: " + e.toString());
										isSuccess = false;
										failFiles.add(overwriteFiles.get(i));
									}
								}
							}
							for (int i = 0; i < nonOverwriteFiles.size(); i++) {
								try {
									if (ftpCM.getFTP() != null && ftpCM.isAvailable() && ftpCM.isConnect()
											&& !ftpCM.getFTP().rename(
											nonOverwriteFiles.get(i).getPath(),
											finaldestinationPath
													+ "/"
													+ nonOverwriteFiles.get(i)
															.getOnlyName())){
										isSuccess = false;
										failFiles.add(nonOverwriteFiles.get(i));
									} 
								} catch (Exception e) {
									LOG.e("MainActivity", "move file error: " + e.toString());
									isSuccess = false;
									failFiles.add(nonOverwriteFiles.get(i));
								}
							}
							if(!isSuccess){
								String info = getResources().getString(R.string.move_failed)+"\n\n";
								for (int i =0; i < failFiles.size(); i++){
									info += failFiles.get(i).getOnlyName()+"\n";
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
								builder.setIcon(getResources().getDrawable(iconAddress));
								builder.setTitle(getResources().getString(R.string.error))
								.setMessage(info)
								.setCancelable(false)
								.setPositiveButton(getResources().getString(R.string.dialog_ok),
										new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											browseFolder = new BrowseFolder(devicePath);
											browseFolder.execute();
										}
									});
								builder.show();
								return;
							} else {
								LOG.i("TestResults",useful.getOperateType()+" Move is OK !");
								browseFolder = new BrowseFolder(devicePath);
								browseFolder.execute();
							}
						}
					});
			builder.setNeutralButton(
					getResources().getString(R.string.overwrite_all),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							boolean isSuccess = true;
							// "Overwrite all" renames every selected file, clashing or not.
							for (int i = 0; i < listSelectFiles.size(); i++) {
								try {
									if (ftpCM.getFTP() != null && ftpCM.isAvailable() && ftpCM.isConnect()
											&& !ftpCM.getFTP().rename(
											listSelectFiles.get(i).getPath(),
											finaldestinationPath
													+ "/"
													+ listSelectFiles.get(i)
															.getOnlyName())){
										isSuccess = false;
										failFiles.add(listSelectFiles.get(i));
									} 
								} catch (Exception e) {
									LOG.e("MainActivity", "remove file error: " + e.toString());
									isSuccess = false;
									failFiles.add(listSelectFiles.get(i));
								}
							}
							if(!isSuccess){
								String info = getResources().getString(R.string.move_failed)+"\n\n";
								for (int i =0; i < failFiles.size(); i++){
									info += failFiles.get(i).getOnlyName()+"\n";
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
								builder.setIcon(getResources().getDrawable(iconAddress));
								builder.setTitle(getResources().getString(R.string.error))
								.setMessage(info)
								.setCancelable(false)
								.setPositiveButton(getResources().getString(R.string.dialog_ok),
										new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											browseFolder = new BrowseFolder(devicePath);
											browseFolder.execute();
										}
									});
								builder.show();
								return;
							}else {
								LOG.i("TestResults",useful.getOperateType()+" Move is OK !");
								browseFolder = new BrowseFolder(devicePath);
								browseFolder.execute();
							}
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.dialog_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			// Cross-drive batch: only non-clashing files are transferred, while clashing names are
			// only shown. The operation passed here is always selectMove. fileNames is used only
			// for its length.
			String[] fileNames = new String[nonOverwriteFiles.size()];
			ArrayList<String> srcListPath = new ArrayList<String>();
			for (int i = 0; i < fileNames.length; i++) {
				srcListPath.add(nonOverwriteFiles.get(i).getPath());
			}
			String info = "";
			for (int i = 0; i < fileName.length; i++) {
				info += fileName[i] + "\n";
			}
			final String destinationPath = finalMovePath;
			final ArrayList<String> finalSrcListPath = srcListPath;
			// With no clashes, the transfer starts at once without a dialog.
			if (fileName.length < 1) {
				MoveToAnotherDrive moveToAnother = new MoveToAnotherDrive(
						destinationPath, finalSrcListPath, selectMove);
				moveToAnother.execute();
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setIcon(getResources().getDrawable(iconAddress));
			builder.setTitle(getResources().getString(R.string.files_exist))
					.setMessage(info)
					.setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// If every selected file clashes, OK only closes the dialog.
									if (finalSrcListPath.size() > 0) {
										MoveToAnotherDrive moveToAnother = new MoveToAnotherDrive(
												destinationPath,
												finalSrcListPath, selectMove);
										moveToAnother.execute();
									}
								}
							});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	public void updateClusterTitle(boolean isMultiSelect){
		// if this directory is empty
		if(cpAdapter.getPageTitle(viewPager.getCurrentItem()).toString().contains("(0)")){
			if (actionMode != null){
				actionMode.finish();
			}
			refreshAll();
			return;
		}else{
			if (cpAdapter != null) {
				cpAdapter.notifyDataSetChanged();
			}
			if(tpIndicator != null){
				tpIndicator.notifyDataSetChanged();
			}
		}
		if(isMultiSelect){
			multiSelect();
		}
	}
}
