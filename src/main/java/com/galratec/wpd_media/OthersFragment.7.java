package com.galratec.wpd_media;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galratec.arithmetic.DataStatus;
import com.galratec.ftp.FtpClientModule;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPFile;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

public class OthersFragment extends SherlockFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, Parcelable {

	/**
	 * This fragment keeps one list row per file. selection.get(i) is the checkbox state for
	 * listFileStatus.get(i), so the two lists must keep the same length and order.
	 */
	UsefulClass useful = new UsefulClass();
	UploadTask upload;

	ProgressDialog progressDialog;

	String devicePath;

	ArrayList<Boolean> selection;// checkboxes state for listview
	ArrayList<DataStatus> listFileStatus;// file array data

	AlertDialog alert;// dialog to check overwrite file.

	// upload files to the device
	class UploadTask extends AsyncTask<Void, Integer, String> {
		String devicePath;// ftp current path
		long availableSize = 0;
		long selectSize;
		String transLimitPath = "";
		boolean hasTransLimi = false;
		boolean isError;
		FtpClientModule ftpCM;
		int currentIndex;
		ArrayList<DataStatus> overwriteFiles;
		ArrayList<DataStatus> nonOverwriteFiles;
		Intent uploadService;

		/**
		 * A negative currentIndex means every checked row in selection is checked against the
		 * device. Otherwise only listFileStatus.get(currentIndex) is checked, and each list then
		 * holds at most that one file.
		 */
		public UploadTask(String devicePath, int currentIndex) {
			this.devicePath = devicePath;
			this.currentIndex = currentIndex;
			isError = false;
			uploadService = new Intent();
			ftpCM = new FtpClientModule();
			overwriteFiles = new ArrayList<DataStatus>();
			nonOverwriteFiles = new ArrayList<DataStatus>();
		}

		// product zero get available size from ftp server
		private long getWPDAvailSize() {
			// Product version 0 with no browsed path yet falls back to the root of
			// MainActivity.wpdSto for the free-space query.
			if (MainActivity.productVersion == 0 && devicePath == null) {// no path yet, use the default storage
				return useful.getFTPFreeSpace("/" + MainActivity.wpdSto);
			} else {
				return useful.getFTPFreeSpace(devicePath);
			}
		}

		/**
		 * The result string is always null. The outcome is carried by isError and by splitting
		 * each file into overwriteFiles (the name already exists on the device) or
		 * nonOverwriteFiles. availableSize is also read here, once per run.
		 */
		@Override
		protected String doInBackground(Void... params) {
			selectSize = 0;
			// A failed connect skips every check, so onPostExecute only shows the check_device
			// toast.
			isError = !ftpCM.connect(MainActivity.wpdIP, 21, "root", MainActivity.wpdPsd);
			if (!isError) {
				availableSize = getWPDAvailSize();
				// check from ftp
				if (currentIndex < 0) {
					for (int i = 0; i < selection.size(); i++) {
						// Cancelling stops the scan, but files already sorted stay in the two
						// lists.
						if (upload.isCancelled()) {
							break;
						}

						if (selection.get(i)) {
							// Names that isUpperCase flags are looked up and compared in lower
							// case. The lower-case form is what gets matched against the server
							// listing.
							boolean isUpperCase = useful.isUpperCase(listFileStatus.get(i).getOnlyName());
							String uploadFileName;
							if (isUpperCase) {
								uploadFileName = listFileStatus.get(i).getOnlyName().toLowerCase();
							} else {
								uploadFileName = listFileStatus.get(i).getOnlyName();
							}
							FTPFile[] selectFTPFile;
							try {
								// Spaces are sent as '?' in the LIST argument, while the match
								// below still uses the unmodified uploadFileName.
								selectFTPFile = ftpCM.getFTP().listFiles((devicePath + "/" + uploadFileName).replace(" ", "?"));
							} catch (Exception e) {
								isError = true;
								LOG.e("OthersFragment", "upload check error:" + e.toString());
								// Any listing failure aborts the whole check, so no file is
								// uploaded from a partial result.
								return null;
							}

							if (selectFTPFile == null) {// ftp command error
								isError = true;
								LOG.d("OthersFragment", "upload check error");
								return null;
							} else {// success check
								if (selectFTPFile.length > 0) {
									boolean isFind = false;
									for (FTPFile file : selectFTPFile) {
										// Listings may return names with or without the directory
										// prefix. Stripping devicePath + "/" lets both forms
										// compare equal to the bare name.
										if (file.getName().replace(devicePath + "/", "").equals(uploadFileName)) {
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
								} else {
									nonOverwriteFiles.add(listFileStatus.get(i));
									selectSize += listFileStatus.get(i).getSize();
								}
							}
						}
					}
				} else {
					boolean isUpperCase = useful.isUpperCase(listFileStatus.get(currentIndex).getOnlyName());
					String uploadFileName;
					if (isUpperCase) {
						uploadFileName = listFileStatus.get(currentIndex).getOnlyName().toLowerCase();
					} else {
						uploadFileName = listFileStatus.get(currentIndex).getOnlyName();
					}
					FTPFile[] selectFTPFile;
					try {
						selectFTPFile = ftpCM.getFTP().listFiles(devicePath + "/" + uploadFileName.replace(" ", "?"));
					} catch (Exception e) {
						isError = true;
						LOG.d("OthersFragment", "upload check error:" + e.toString());
						return null;
					}
					// The result here is the same as the early returns above: isError is set and
					// both lists stay empty.
					if (selectFTPFile == null) {
						isError = true;
						LOG.d("OthersFragment", "upload check error");
					} else {
						if (selectFTPFile.length > 0) {
							boolean isFind = false;
							for (FTPFile file : selectFTPFile) {
								if (file.getName().replace(devicePath + "/", "").equals(uploadFileName)) {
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
						} else {
							nonOverwriteFiles.add(listFileStatus.get(currentIndex));
							selectSize += listFileStatus.get(currentIndex).getSize();
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(getSherlockActivity());
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.now_checking));
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			// A failure while closing the dialog is only logged, so the result is still reported.
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LOG.e("OthersFragment", "Cloes progress dialog error while checking files: " + e.toString());
			}
			if (isError) {
				Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.check_device), Toast.LENGTH_LONG).show();
			} else {
				if (currentIndex < 0) {
					ftpCM.changeWorkDir(devicePath);
					// This is reached when no row was checked.
					if ((overwriteFiles.size() + nonOverwriteFiles.size()) < 1) {
						Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.at_least_one), Toast.LENGTH_LONG).show();
					} else {
						if (overwriteFiles.size() != 0) {
							// Flags start false and are indexed like overwriteFiles. The same
							// array is sent to UploadService as the per-file overwrite choice.
							final boolean[] selectOverwrite = new boolean[overwriteFiles.size()];
							String[] showFileName = new String[overwriteFiles.size()];

							for (int i = 0; i < selectOverwrite.length; i++) {
								selectOverwrite[i] = false;
								showFileName[i] = overwriteFiles.get(i).getOnlyName();
							}

							AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
							builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
							builder.setTitle(getResources().getString(R.string.files_exist));
							builder.setMultiChoiceItems(showFileName, selectOverwrite, new DialogInterface.OnMultiChoiceClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which, boolean isChecked) {
									selectOverwrite[which] = isChecked;
								}
							});
							builder.setPositiveButton(getResources().getString(R.string.overwrite_above),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Only checked existing files count toward the size,
											// while every new file always counts.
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
												// 4294967295 is 2^32 - 1 bytes, the largest file
												// FAT32 can store. A 4294967296-byte file on a FAT32
												// target is listed in transLimitPath instead of
												// being uploaded.
												if (nonOverwriteFiles.get(i).getSize() > 4294967295L
														&& useful.getStorageFormat(devicePath).toUpperCase().equals("FAT32")) {
													hasTransLimi = true;
													transLimitPath += nonOverwriteFiles.get(i).getPath()
															.substring(nonOverwriteFiles.get(i).getPath().lastIndexOf("/") + 1) + "\n";
												}
											}

											try {
												// If nothing is checked and there are no new files,
												// the button does nothing.
												if (count != 0 || nonOverwriteFiles.size() != 0) {
													// Equal sizes pass. For example, 1000 bytes free
													// with 1000 to send uploads, but 999 free shows
													// no_memory_upload.
													if (availableSize < totalSize) {
														Toast.makeText_2(getSherlockActivity(),
																getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG)
																.show();
													} else {
														if (hasTransLimi) {
															fatErrorDialog(transLimitPath);
														} else {
															uploadService.setClass(getSherlockActivity(), UploadService.class);
															uploadService.putExtra("overwriteFiles", overwriteFiles);
															uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
															uploadService.putExtra("selectOverwrite", selectOverwrite);
															uploadService.putExtra("uploadPath", devicePath);
															getSherlockActivity().startService(uploadService);
														}
													}
												}

											} catch (Exception e) {
												LOG.e("OthersFragment", "upload check memory error:" + e.toString());
												Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.no_memory_upload),
														Toast.LENGTH_LONG).show();
											}
										}
									});
							builder.setNeutralButton(getResources().getString(R.string.overwrite_all),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											long totalSize = 0;
											for (int i = 0; i < selectOverwrite.length; i++) {
												// Every flag is forced to true, so the service
												// receives an all-true array of the same length as
												// overwriteFiles.
												selectOverwrite[i] = true;
												totalSize += overwriteFiles.get(i).getSize();
												if (overwriteFiles.get(i).getSize() > 4294967295L
														&& useful.getStorageFormat(devicePath).toUpperCase().equals("FAT32")) {
													hasTransLimi = true;
													transLimitPath += overwriteFiles.get(i).getPath()
															.substring(overwriteFiles.get(i).getPath().lastIndexOf("/") + 1) + "\n";
												}
											}

											for (int i = 0; i < nonOverwriteFiles.size(); i++) {
												totalSize += nonOverwriteFiles.get(i).getSize();
											}
											try {
												if (availableSize < totalSize) {
													Toast.makeText_2(getSherlockActivity(),
															getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG).show();
												} else {
													if (hasTransLimi) {
														fatErrorDialog(transLimitPath);
													} else {
														uploadService.setClass(getSherlockActivity(), UploadService.class);
														uploadService.putExtra("overwriteFiles", overwriteFiles);
														uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
														uploadService.putExtra("selectOverwrite", selectOverwrite);
														uploadService.putExtra("uploadPath", devicePath);
														getSherlockActivity().startService(uploadService);
													}
												}

											} catch (Exception e) {
												LOG.e("OthersFragment", "upload check memory error:" + e.toString());
												Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.no_memory_upload),
														Toast.LENGTH_LONG).show();
											}
										}
									});
							builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							// The dialog is kept in the fragment's alert field.
							alert = builder.create();
							alert.show();
						} else {
							// There are no existing files, so every checked file counts toward the
							// space and FAT32 checks.
							long totalSize = 0;
							for (int i = 0; i < nonOverwriteFiles.size(); i++) {
								totalSize += nonOverwriteFiles.get(i).getSize();
								if (nonOverwriteFiles.get(i).getSize() > 4294967295L
										&& useful.getStorageFormat(devicePath).toUpperCase().equals("FAT32")) {
									hasTransLimi = true;
									transLimitPath += nonOverwriteFiles.get(i).getPath()
											.substring(nonOverwriteFiles.get(i).getPath().lastIndexOf("/") + 1) + "\n";
								}
							}
							try {
								if (availableSize < totalSize) {
									Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.no_memory_upload),
											Toast.LENGTH_LONG).show();
								} else {
									if (hasTransLimi) {
										fatErrorDialog(transLimitPath);
									} else {
										// With no existing files, the service receives a null
										// overwrite array.
										final boolean[] selectOverwrite = null;
										uploadService.setClass(getSherlockActivity(), UploadService.class);
										uploadService.putExtra("overwriteFiles", overwriteFiles);
										uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
										uploadService.putExtra("selectOverwrite", selectOverwrite);
										uploadService.putExtra("uploadPath", devicePath);
										getSherlockActivity().startService(uploadService);

									}
								}

							} catch (Exception e) {
								LOG.e("OthersFragment", "upload check memory error:" + e.toString());
								Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.no_memory_upload),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					// In single-file mode, the checked file sits at index 0 of exactly one of the
					// two lists.
					if (overwriteFiles.size() != 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
						builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
						builder.setTitle(getResources().getString(R.string.files_exist));
						builder.setMessage(getResources().getString(R.string.want_overwrite));
						builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// There is only one file, so its size is the total and its name is
								// added without a trailing newline.
								long totalSize = overwriteFiles.get(0).getSize();
								if (totalSize > 4294967295L
										&& useful.getStorageFormat(devicePath).toUpperCase().equals("FAT32")) {
									hasTransLimi = true;
									transLimitPath += overwriteFiles.get(0).getPath()
											.substring(overwriteFiles.get(0).getPath().lastIndexOf("/") + 1);
								}
								try {
									if (availableSize < totalSize) {
										Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.no_memory_upload),
												Toast.LENGTH_LONG).show();
									} else {
										if (hasTransLimi) {
											fatErrorDialog(transLimitPath);
										} else {
											// This one-element array matches the single entry at
											// overwriteFiles.get(0).
											boolean[] selectOverwrite = new boolean[1];
											selectOverwrite[0] = true;
											uploadService.setClass(getSherlockActivity(), UploadService.class);
											uploadService.putExtra("overwriteFiles", overwriteFiles);
											uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
											uploadService.putExtra("selectOverwrite", selectOverwrite);
											uploadService.putExtra("uploadPath", devicePath);
											getSherlockActivity().startService(uploadService);
										}
									}

								} catch (Exception e) {
									LOG.e("OthersFragment", "upload check memory error:" + e.toString());
									Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.no_memory_upload),
											Toast.LENGTH_LONG).show();
								}
							}
						});
						builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alert = builder.create();
						alert.show();
					} else {
						// This relies on doInBackground having put the file into
						// nonOverwriteFiles, which holds whenever isError is false and it was not
						// found on the device.
						long totalSize = nonOverwriteFiles.get(0).getSize();
						if (totalSize > 4294967295L
								&& useful.getStorageFormat(devicePath).toUpperCase().equals("FAT32")) {
							hasTransLimi = true;
							transLimitPath += nonOverwriteFiles.get(0).getPath()
									.substring(nonOverwriteFiles.get(0).getPath().lastIndexOf("/") + 1);
						}

						try {
							if (availableSize < totalSize) {
								Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG)
										.show();
							} else {
								if (hasTransLimi) {
									fatErrorDialog(transLimitPath);
								} else {
									final boolean[] selectOverwrite = null;
									uploadService.setClass(getSherlockActivity(), UploadService.class);
									uploadService.putExtra("overwriteFiles", overwriteFiles);
									uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
									uploadService.putExtra("selectOverwrite", selectOverwrite);
									uploadService.putExtra("uploadPath", devicePath);
									getSherlockActivity().startService(uploadService);
								}
							}

						} catch (Exception e) {
							LOG.e("OthersFragment", "upload check memory error:" + e.toString());
							Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG)
									.show();
						}
					}
				}
			}

			// Reached on every path, including isError, so the checking connection is closed even
			// when dialogs are still open.
			ftpCM.disconnect();
		}
	}
}
