package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.galratec.arithmetic.DataStatus;
import com.galratec.ftp.FtpClientModule;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPFile;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;
import org.panel.Panel;

@SuppressLint("NewApi")
public class MainActivity extends SlidingFragmentActivity implements ActionBar.OnNavigationListener, ViewPager.OnPageChangeListener, Panel.OnPanelListener {
	
	public static int iconAddress;
	public static int productVersion;
	public static String wpdIP = wpdDefaultIP;
	/**
	 * Built once when the class loads, so a later change to wpdIP does not update wpdUrl.
	 */
	public static String wpdUrl = "http://" + wpdIP + "/";
	public static String wpdPsd = "root";
	public static String wpdSto = "tmp/ftp/SDdisk";
	public static String selectMove = "move";
	public static String selectCopy = "copy";
	BrowseFolder browseFolder;
	ProgressDialog progressDialog, spinProgress;
	String devicePath;
	UsefulClass useful = new UsefulClass();
	
	private class MoveToAnotherDrive extends AsyncTask<Void, Integer, String> {
		String doingResult = "",destPath,postTitle,postMsg,spinMsg,strCmd,strArg,basename,srcPath;
		ArrayList<String> srcListPath;
		String actionFlag;
		
		public MoveToAnotherDrive(String destPath, ArrayList<String> srcListPath, String actionFlag) {
			this.destPath = destPath;
			this.srcListPath = srcListPath;
			this.actionFlag = actionFlag;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			if(actionFlag.equals(selectMove)) {
				strCmd = "mv";
			} else {
				strCmd = "cp";
			}
			
			//Replace some strings for move or copy File
			if(productVersion == 3) {
				// Strips the storage prefix so the CGI receives paths relative to wpdSto. Other
				// product versions also pass the result through changeDeviceName.
				destPath = destPath.replace(wpdSto+"/", "");
			} else {
				destPath = useful.changeDeviceName(destPath.replace(wpdSto+"/", ""));
			}
			
			for(int i = 0; i < srcListPath.size(); i++) {
				if(productVersion == 3) {
					srcPath = srcListPath.get(i).replace(wpdSto+"/", "");
				} else {
					srcPath = useful.changeDeviceName(srcListPath.get(i).replace(wpdSto+"/", ""));
				}
				
				String[] splname = destPath.split("/");
				basename = splname[splname.length-1];
				try {
					String boxStatus = useful.commandRequestConnect(wpdUrl+"cgi-bin/gfilemanage?cmd="+useful.getUTF8Str(strCmd));
					// Sends only the command with no arguments, to read the device state. A
					// transfer is requested only when the reply holds "[I]" and "idle". "busy" and
					// anything else are reported without sending the transfer.
					if(boxStatus.contains("[I]")) {
						if(boxStatus.contains("idle")) {
							String moveRequest = useful.commandRequestConnect(wpdUrl+"cgi-bin/gfilemanage?cmd="+useful.getUTF8Str(strCmd)+"&arg="+useful.getUTF8Str(strArg)+"&src="+useful.getUTF8Path(srcPath)+"&dest="+useful.getUTF8Path(destPath));
							if(!moveRequest.contains("[E]") && !moveRequest.contains("null")) {		//request accepted, first line holds the size
								// The size is taken from the first reply line by dropping its
								// first four and last two characters. For a 10-character line,
								// characters 4 to 7 are kept. A non-numeric result throws, which
								// the catch below turns into "[E]".
								char[] ch = moveRequest.split("\n")[0].toCharArray();
								String moveSize_str = "";
								for(int inx = 4; inx < ch.length-2; inx++) {
									moveSize_str += ch[inx];
								}
								final long moveSize = Long.valueOf(moveSize_str);
								Thread t1 = new Thread() {
									@Override
									public void run() {
										try {
											// One poll is made every 2 s for count+1 rounds. For
											// moveSize 10240, count is 12, giving 13 polls or up
											// to 26 s. If neither "idle" nor "error" appears in
											// time, doingResult keeps the value it already held.
											int count = (int) moveSize/1024 + 2;
											for(int i = count; i >= 0; i--) {
												sleep(2*1000);
												String boxStatus = useful.commandRequestConnect(wpdUrl+"cgi-bin/gfilemanage?cmd="+useful.getUTF8Str(strCmd));
												if(boxStatus.contains("idle")) {
													doingResult = "ok";
													LOG.i("MainActivity","Move files to another drive is OK!");
													return ;
												} else if (boxStatus.contains("error")) {
													doingResult = "[E]";
													return ;
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								};	//end thread t1
								t1.start();
								// Waits for the polling thread, so files are handled one after
								// another. doingResult is overwritten for each file, so the
								// returned value reflects the last file handled.
								t1.join();
							} else {
								if(moveRequest.contains("disk size too small")) {
									doingResult = "small";
								} else {
									doingResult = "[E]";
								}
							}
						} else if(boxStatus.contains("busy")) {
							doingResult = "busy";
						} else {
							doingResult = "[E]";
						}	//end if Move or Copy is on going
					} else {
						doingResult = "[E]";
					}	//end if WPD response status message
				} catch (Exception e) {
					LOG.e("MainActivity","[moveFile]"+e.toString());
					doingResult = "[E]";
				}
			}	//end for handling every file
			
			return doingResult;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String moveRequest = result;
			spinProgress.dismiss();
			// Errors are checked before "small", "busy" and "ok". With an empty source list the
			// result is "", which matches no branch, so only the spinner is dismissed.
			if(moveRequest.contains("[E]") || moveRequest.contains("null") || moveRequest == null) {
				String errorMsg;
				if(actionFlag.equals(selectMove)) {
					errorMsg = getResources().getString(R.string.move_failed);
				} else {
					errorMsg = getResources().getString(R.string.copy_failed);
				}
				
		        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		        
		        builder.setIcon(getResources().getDrawable(iconAddress));
		        builder.setTitle(getResources().getString(R.string.error)).setMessage(errorMsg+"\n"+getResources().getString(R.string.try_again)).setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}});
		        builder.show();
			} else if(moveRequest.contains("small")) {
				if(actionFlag.equals(selectCopy)) {
					Toast.makeText_2(MainActivity.this, getResources().getString(R.string.no_memory_copy), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText_2(MainActivity.this, getResources().getString(R.string.no_memory_move), Toast.LENGTH_LONG).show();
				}
			} else if(moveRequest.contains("busy")) {
				Toast.makeText_2(MainActivity.this, getResources().getString(R.string.device_busy), Toast.LENGTH_LONG).show();
			} else if(moveRequest.contains("ok")){
				LOG.i("TestResults",useful.getOperateType()+actionFlag+" is OK !");
		        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		        
		        builder.setIcon(getResources().getDrawable(iconAddress));
		        builder.setTitle(postTitle).setMessage(postMsg).setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						browseFolder = new BrowseFolder(devicePath);
						browseFolder.execute();
					}});
		        builder.show();
				LOG.d("MainActivity","Move Success");
			}
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(actionFlag.equals(selectMove)) {
				spinMsg = getResources().getString(R.string.move_file);
				postTitle = getResources().getString(R.string.move_finished);
				postMsg = getResources().getString(R.string.move_completely);
				// onPreExecute runs before doInBackground, so strArg is already set when the
				// transfer request is built.
				strArg = "-f";
			} else {
				spinMsg = getResources().getString(R.string.copy_file);
				postTitle = getResources().getString(R.string.copy_finished);
				postMsg = getResources().getString(R.string.copy_completed);
				strArg = "-rf";
			}
			spinProgress = new ProgressDialog(MainActivity.this);
  			spinProgress.setMessage(spinMsg);
  			spinProgress.setCancelable(false);
  			spinProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
  			spinProgress.show();
		}
	}
	
	public class NASMode {
        public String IP;
        public String SSID;

        public NASMode(String IP,String SSID) {
            this.IP = IP;
            this.SSID = SSID;
        }

        public String getIP() {
            return IP;
        }

        public String getSSID() {
            return SSID;
        }
    }
	
	/**
	 * Checks whether one file already exists in devicePath and whether it fits, then hands the
	 * upload to UploadService.
	 */
	class UploadTask extends AsyncTask<Void, Integer, String> {
        String devicePath;
        DataStatus fileStatus;
	    ArrayList<DataStatus> overwriteFiles,nonOverwriteFiles;
	    boolean isError;
	    Intent uploadService;
	    long selectSize,availableSize = 0;
	    FtpClientModule ftpCM;            
	    
	    public UploadTask(String devicePath,DataStatus fileStatus) {
	    	this.devicePath = devicePath;
	    	this.fileStatus = fileStatus;
	    	isError = false;
	    	uploadService = new Intent();
	    	ftpCM = new FtpClientModule();
	    	overwriteFiles = new ArrayList<DataStatus>();
	    	nonOverwriteFiles = new ArrayList<DataStatus>();
	    }
	    
	    private long getWPDAvailSize() {
	    	long size = 0;
			// With no target path on product version 0, the free space of the storage root is
			// used.
			if(productVersion == 0 && devicePath == null) {
				size = useful.getFTPFreeSpace("/"+wpdSto);
			} else {
				size = useful.getFTPFreeSpace(devicePath);
			}
			return size;
	    }
	    
	    @Override
	    protected String doInBackground(Void... params) {
	    	selectSize = 0;
	    	// A failed login makes the task return at once with isError set.
	    	isError = !ftpCM.connect(wpdIP, 21, "root", wpdPsd);
	    	if(!isError) {
		    	availableSize = getWPDAvailSize();
	    	} else {
	    		return null;
	    	}

    		FTPFile[] selectFTPFile = null;
    		try {
    			// Each space becomes "?" so the name stays one listing argument. That pattern can
    			// also match other names, which is why the loop below compares exact names.
    			selectFTPFile = ftpCM.getFTP().listFiles(devicePath+"/"+fileStatus.getOnlyName().replace(" ", "?"));
			} catch (Exception e) {
				isError = true;
				LOG.d("MainActivity","upload check error:"+e.toString());
				return null;
			}
    		// A null listing is treated like a failed check.
    		if(selectFTPFile == null) {		//select folder may not exist or wrong
    			isError = true;
				LOG.d("MainActivity","upload check error");
    		} else {
    			if(selectFTPFile.length > 0) {
    				boolean isFind = false;
    				for(FTPFile file : selectFTPFile) {
    					// Listed names may carry the directory prefix, so it is removed before
    					// comparing.
    					if(file.getName().replace(devicePath+"/", "").equals(fileStatus.getOnlyName())) {
    						isFind = true;
    						overwriteFiles.add(fileStatus);
		            		selectSize += fileStatus.getSize();
    						break;
    					}
    				}
    				if(!isFind) {
            			nonOverwriteFiles.add(fileStatus);
                        selectSize += fileStatus.getSize();
    				}
    			} else {		//nothing listed under this name
        			nonOverwriteFiles.add(fileStatus);
                    selectSize += fileStatus.getSize();
    			}
    		}
	        return null;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	try {
	    		// A failure to dismiss is only logged, so the result below is still handled.
	    		progressDialog.dismiss();
			} catch (Exception e) {
				LOG.e("MainActivity", "Cloes progress dialog error while checking files: " + e.toString());
			}
	    	
	    	if(isError) {
	    		Toast.makeText_2(MainActivity.this, getResources().getString(R.string.check_device), Toast.LENGTH_LONG).show();
	    	} else {
                ftpCM.changeWorkDir(devicePath);
                if(overwriteFiles.size() != 0) {
                	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                	builder.setIcon(getResources().getDrawable(iconAddress));
                	builder.setTitle(getResources().getString(R.string.files_exist));
            		builder.setMessage(getResources().getString(R.string.want_overwrite))
            		.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which) {
            				// Exactly one of the two lists holds fileStatus whenever isError is
            				// false, so get(0) here reads that file.
            				long totalSize = overwriteFiles.get(0).getSize();
            				try {
	            				if(availableSize < totalSize) {	//not enough space
	            		    		Toast.makeText_2(MainActivity.this, getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG).show();
	            		    	} else {
		                            // A one-element true array marks the file for overwrite. The
		                            // other path passes null instead.
		                            boolean[] selectOverwrite = new boolean[1];
		                            selectOverwrite[0] = true;
		                            uploadService.setClass(MainActivity.this, UploadService.class);
						            uploadService.putExtra("overwriteFiles", overwriteFiles);
						            uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
						            uploadService.putExtra("selectOverwrite", selectOverwrite);
						            uploadService.putExtra("uploadPath", devicePath);
						            startService(uploadService);
	            		    	}
            				} catch (Exception e) {
            					LOG.e("MainActivity","upload check memory error:"+e.toString());
        			    		Toast.makeText_2(MainActivity.this, getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG).show();
            				}
            			}
            			})
            		.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                    });
            		AlertDialog alert = builder.create();
            		
            		alert.show();
                } else {
	    		    // The same single-file rule applies: without an existing match, the file is in
	    		    // nonOverwriteFiles.
	    		    long totalSize = nonOverwriteFiles.get(0).getSize();
	    		    try {
	    			    if(availableSize < totalSize) {
	    				    Toast.makeText_2(MainActivity.this, getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG).show();
	    		    	} else {
	                        boolean selectOverwrite[] = null;
	                        uploadService.setClass(MainActivity.this, UploadService.class);
	                        uploadService.putExtra("overwriteFiles", overwriteFiles);
	                        uploadService.putExtra("nonOverwriteFiles", nonOverwriteFiles);
	                        uploadService.putExtra("selectOverwrite", selectOverwrite);
	                        uploadService.putExtra("uploadPath", devicePath);
	                        startService(uploadService);
	    		    	}
	    		    } catch (Exception e) {
	    			    LOG.e("MainActivity","upload check memory error:"+e.toString());
	    			    Toast.makeText_2(MainActivity.this, getResources().getString(R.string.no_memory_upload), Toast.LENGTH_LONG).show();
	    		    }
	    	    }
	    	}
	    	
	        // Runs as soon as the dialog is shown, before the user answers. The click handlers use
	        // only the sizes and lists gathered earlier.
	        ftpCM.disconnect();
	    }
	}
}
