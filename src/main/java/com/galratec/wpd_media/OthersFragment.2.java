package com.galratec.wpd_media;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galratec.arithmetic.DataStatus;
import com.galratec.arithmetic.MetaData;

import java.io.File;
import java.util.ArrayList;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;

public class OthersFragment extends SherlockFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, Parcelable {
	
	GridAdapter adapter;
	AlertDialog alert;
	int contactPosition;
	boolean isMultiSelect;
	boolean isWPD;
	ArrayList<DataStatus> listFileStatus;
	ArrayList<MetaData> listMusicMeta;
	String localPath;
	ArrayList<Boolean> selection; // selection[i]记录第i个文件是否被选中，true选中,false未选中。
	Thread thread;
	int type; //2, music; 3, video; 4, doc file; 5, others
	UsefulClass useful = new UsefulClass();
	Runnable runnableAdmin;
	
	/**
	 * Sorts the chosen files into those whose name already exists under fileOrDirPath and those
	 * that do not, asks about overwriting when needed, and checks free space before starting
	 * DownloadService. A negative item means every index set in selection; otherwise item is one
	 * index into listFileStatus.
	 */
	public void downloadTask(String fileOrDirPath, int item){
		ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
		ArrayList<DataStatus> nonOverwriteFiles = new ArrayList<DataStatus>();
		long selectSize = 0;
		if(item < 0){
			// 多选下载
			for(int i = 0; i < selection.size(); i++){
				// selection is indexed in step with listFileStatus, so both lists must keep the
				// same length and order.
				if(selection.get(i)){
					File checkOverwriteFile = new File(fileOrDirPath + "/" + listFileStatus.get(i).getOnlyName());
					if(checkOverwriteFile.exists()){
						overwriteFiles.add(listFileStatus.get(i));
						selectSize = selectSize + listFileStatus.get(i).getSize();
					}
					else{
						nonOverwriteFiles.add(listFileStatus.get(i));
						selectSize = selectSize + listFileStatus.get(i).getSize();
					}
				}
			}
			
			if((overwriteFiles.size() + nonOverwriteFiles.size())>= 1){
				if(overwriteFiles.size() == 0){ // 没有可以覆盖的文件
					long totalSize = 0;
					for(int i = 0; i < nonOverwriteFiles.size(); i++){
						totalSize += nonOverwriteFiles.get(i).getSize();
					}
					if(totalSize > useful.getFreeSpace()){
						Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.no_memory_download), Toast.LENGTH_LONG).show();
					}
					else{
						// A null flag array goes with an empty overwriteFiles list. The service
						// gets no overwrite choices because there are none to make.
						boolean[] selectOverwrite = null;
						Intent intent = new Intent();
						intent.setClass(getSherlockActivity(), DownloadService.class);
						intent.putExtra("overwriteFiles", overwriteFiles);
						intent.putExtra("nonOverwriteFiles", nonOverwriteFiles);
						intent.putExtra("selectOverwrite", selectOverwrite);
						intent.putExtra("savePath", fileOrDirPath);
						getSherlockActivity().startService(intent);
					}
				}
				else{
					// One flag per entry of overwriteFiles, in the same order. The service reads a
					// true flag as "overwrite this file". Every flag starts false, so the dialog
					// opens with nothing ticked.
					final boolean[] selectOverwrite = new boolean[overwriteFiles.size()];
					String[] showFileName = new String[overwriteFiles.size()];
					for(int i = 0; i < selectOverwrite.length; i++){
						selectOverwrite[i] = false;
						showFileName[i] = overwriteFiles.get(i).getOnlyName();
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
					builder.setTitle(getResources().getString(R.string.files_exist));
					builder.setMultiChoiceItems(showFileName, selectOverwrite, 
												new DialogInterface.OnMultiChoiceClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which, boolean isChecked) {
											// The listener writes straight into the array that the
											// button handlers later put into the intent, so the
											// ticks the user makes are the ones the service
											// receives.
											selectOverwrite[which] = isChecked;
										}
					});
					builder.setPositiveButton(getResources().getString(R.string.overwrite_above), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only ticked overwrite files count toward the space check. Every
							// non-overwrite file always counts. For example, with overwrite files
							// of 3 MB and 5 MB, only the first ticked, and one 2 MB new file, the
							// total is 5 MB.
							int count = 0;
							long totalSize =0;
							for(int i = 0; i < selectOverwrite.length; i++){
								if(selectOverwrite[i]){
									count++;
									totalSize +=overwriteFiles.get(i).getSize();
								}
							}
							for(int i = 0; i < nonOverwriteFiles.size(); i++)
								totalSize += nonOverwriteFiles.get(i).getSize();
							
							if(totalSize > useful.getFreeSpace()){
								Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.no_memory_download), Toast.LENGTH_LONG).show();
							}
							else if(count != 0 || nonOverwriteFiles.size() != 0){
								Intent intent = new Intent();
								intent.setClass(getSherlockActivity(), DownloadService.class);
								intent.putExtra("overwriteFiles", overwriteFiles);
								intent.putExtra("nonOverwriteFiles", nonOverwriteFiles);
								intent.putExtra("selectOverwrite", selectOverwrite);									
								intent.putExtra("savePath", fileOrDirPath);
								getSherlockActivity().startService(intent);
							}
						}
					});
					
					builder.setNeutralButton(getResources().getString(R.string.overwrite_all), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							long totalSize =0;
							for(int i = 0; i < selectOverwrite.length; i++){
								// Marks every flag true before sending, so the service sees all
								// existing files as chosen for overwrite.
								selectOverwrite[i] = true;
								totalSize +=overwriteFiles.get(i).getSize();
							}
							
							for(int i = 0; i < nonOverwriteFiles.size(); i++)
								totalSize += nonOverwriteFiles.get(i).getSize();
							
							if(totalSize > useful.getFreeSpace()){
								Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.no_memory_download), Toast.LENGTH_LONG).show();
							}
							else{
								Intent intent = new Intent();
								intent.setClass(getSherlockActivity(), DownloadService.class);
								intent.putExtra("overwriteFiles", overwriteFiles);
								intent.putExtra("nonOverwriteFiles", nonOverwriteFiles);
								intent.putExtra("selectOverwrite", selectOverwrite);									
								intent.putExtra("savePath", fileOrDirPath);
								getSherlockActivity().startService(intent);
							}
						}
					});
					
					builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
				         public void onClick(DialogInterface dialog, int id) {
				         }
				    });
					alert = builder.create();
					alert.show();
				}
			}
			else{
				Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.at_least_one), Toast.LENGTH_LONG).show();
			}
			// This runs as soon as the dialog is shown, before the user answers, and it leaves
			// selection as it is.
			adapter.notifyDataSetChanged();
		}
		else{
			// 单个下载
			File checkOverwriteFile = new File(fileOrDirPath + "/" + listFileStatus.get(item).getOnlyName());
			if(checkOverwriteFile.exists()){
				overwriteFiles.add(listFileStatus.get(item));
				selectSize = selectSize + listFileStatus.get(item).getSize();
			}
			else{
				nonOverwriteFiles.add(listFileStatus.get(item));
				selectSize = selectSize + listFileStatus.get(item).getSize();
			}
			if(overwriteFiles.size() != 0){ //单个文件覆盖
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
				builder.setTitle(getResources().getString(R.string.files_exist));
				builder.setMessage(getResources().getString(R.string.want_overwrite));
				builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						long totalSize = overwriteFiles.get(0).getSize();
						if(totalSize > useful.getFreeSpace()){
							Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.no_memory_download), Toast.LENGTH_LONG).show();
						}
						else{
							// A single flag for the single existing file, matching the one-entry
							// overwriteFiles list.
							boolean[] selectOverwrite = {true};
							Intent intent = new Intent();
							intent.setClass(getSherlockActivity(), DownloadService.class);
							intent.putExtra("overwriteFiles", overwriteFiles);
							intent.putExtra("nonOverwriteFiles", nonOverwriteFiles);
							intent.putExtra("selectOverwrite", selectOverwrite);									
							intent.putExtra("savePath", fileOrDirPath);
							getSherlockActivity().startService(intent);
						}
					}
				});
			
				builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            }
		        });
			
				alert = builder.create();
				alert.show();
			}
			else{ //文件不存在，直接下载
				// This is safe because the single-item path put exactly one entry into one of the
				// two lists, and overwriteFiles is empty here.
				long totalSize = nonOverwriteFiles.get(0).getSize();
				if(totalSize > useful.getFreeSpace()){
					Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.no_memory_download), Toast.LENGTH_LONG).show();
				}
				else{
					boolean[] selectOverwrite = null;
					Intent intent = new Intent();
					intent.setClass(getSherlockActivity(), DownloadService.class);
					intent.putExtra("overwriteFiles", overwriteFiles);
					intent.putExtra("nonOverwriteFiles", nonOverwriteFiles);
					intent.putExtra("selectOverwrite", selectOverwrite);									
					intent.putExtra("savePath", fileOrDirPath);
					getSherlockActivity().startService(intent);
				}
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int item, long arg3) {
		if(isMultiSelect){
			ImageView frame = (ImageView) v.findViewById(R.id.frame);
			if(selection.get(item)){
				selection.set(item, false);
				frame.setVisibility(View.INVISIBLE);
			}
			else {
				selection.set(item, true);
				frame.setVisibility(View.VISIBLE);
			}
		}
		else{
			Intent intent = new Intent();
			switch(type){
			case 2: //音乐
				Intent intenttmp = new Intent();
				// Broadcasts command 7 to the "AudioService" action before the player activity
				// starts.
				intenttmp.setAction("AudioService");
				intenttmp.putExtra("command", 7);
				getSherlockActivity().sendBroadcast(intenttmp);
				intent.setClass(getSherlockActivity(), AudioPlayerActivity.class);
				intent.putExtra("isWPD", isWPD);
				intent.putExtra("oneFilePath", listFileStatus.get(item).getPath());
				intent.putExtra("listFileStatus", listFileStatus);
				intent.putExtra("listMusicMeta", listMusicMeta);
				getSherlockActivity().startActivity(intent);
				break;
			case 3: //视频
				intent.setAction(android.content.Intent.ACTION_VIEW);
				String url = MainActivity.wpdUrl;
				String videoType = "*/*";
				// The MIME type follows the item's own type code: 2 gives audio, 3 gives video,
				// and anything else stays as the wildcard.
				switch(listFileStatus.get(item).getType()){
				case 2:
					videoType = "audio/*";
					break;
				case 3:
					videoType = "video/*";
					break;
				default:
					break;
				}
				if(isWPD){
					String urlPath = null;
					// When productVersion is 1 the storage prefix includes the USB segment, so
					// both are removed before the path is appended to wpdUrl. Otherwise only the
					// storage segment is removed.
					if(MainActivity.productVersion == 1){
						urlPath = useful.getUTF8Path(listFileStatus.get(item).getPath().replace("/" + MainActivity.wpdSto + "/" + MainActivity.wpdUSB , ""));
					}
					else{
						urlPath = useful.getUTF8Path(listFileStatus.get(item).getPath().replace("/" + MainActivity.wpdSto , ""));
					}
					intent.setDataAndType(Uri.parse(url + "/" + urlPath), videoType);
				}
				else {
					intent.setDataAndType(Uri.fromFile(new File(listFileStatus.get(item).getPath())), videoType);
				}
				getSherlockActivity().startActivity(intent);
				break;
			case 4: //doc
				String docType = null;
				// Doc type codes 0 to 5 map to PDF, text, HTML, Word, PowerPoint and Excel. The
				// x-suffixed extensions get the newer Office types. Any other code leaves docType
				// null.
				switch(listFileStatus.get(item).getDocType()){
				case 0:
					docType = "application/pdf";
					break;
				case 1:
					docType = "text/plain";
					break;
				case 2:
					docType = "text/html";
					break;
				case 3:
					docType = "application/msword";
					if(listFileStatus.get(item).getExt().toLowerCase().equals("docx")) //office 2007
						docType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
					break;
				case 4:
					docType = "application/vnd.ms-powerpoint";
					if(listFileStatus.get(item).getExt().toLowerCase().equals("pptx"))
						docType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
					break;
				case 5:
					docType = "application/vnd.ms-excel";
					if(listFileStatus.get(item).getExt().toLowerCase().equals("xlsx"))
						docType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
					break;
				}
				if(isWPD){
					File localFile = new File(localPath + "/" + listFileStatus.get(item).getOnlyName());
					// A local copy is reused only if its length equals the remote size. A partial
					// copy, or one with a different size, is downloaded again.
					if(localFile.exists() && (localFile.length() == listFileStatus.get(item).getSize())){
						Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW);
						intent1.setDataAndType(Uri.fromFile(localFile), docType);
						try{
							getSherlockActivity().startActivity(intent1);
							} catch(ActivityNotFoundException exce){
				            
				                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				                
					    		// The same error text is shown for every file kind that has no
					    		// viewer, not only PDFs.
					    		builder.setTitle(getResources().getString(R.string.error))
					    			   .setMessage(getResources().getString(R.string.no_support_pdf))
					    		       .setCancelable(false)
					    		       .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					    		           public void onClick(DialogInterface dialog, int id) {
					    		        	   
					    		           }
					    		       });
					    		builder.show();
							} 
					}
					else{
						// Only one download runs at a time. While DownloadService is running, the
						// user just gets a toast and nothing is queued.
						if(useful.isMyServiceRunning(getSherlockActivity(), MainActivity.downloadServiceName)){
							Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.download_files), Toast.LENGTH_LONG).show();
							
						} else{
							ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
							overwriteFiles.add(listFileStatus.get(item));
							Intent intent1 = new Intent();
							intent1.setClass(getSherlockActivity(), DownloadService.class);
							intent1.putExtra("overwriteFiles", overwriteFiles);
							// This flag and mimeType are the only extras here, with no savePath or
							// overwrite flags. The file goes through the service's
							// open-after-download path.
							intent1.putExtra("isDownloadPdf", 1);
							intent1.putExtra("mimeType", docType); //docType
							getSherlockActivity().startService(intent1);
						}
					}
				}
				else{ //no wpd
					Intent intent1 = new Intent(Intent.ACTION_VIEW);
					intent1.setDataAndType(Uri.fromFile(new File(listFileStatus.get(item).getPath())), docType);
					try{
						getSherlockActivity().startActivity(intent1);
					} catch(ActivityNotFoundException e){
		                
		                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		                
			    		builder.setTitle(getResources().getString(R.string.error))
			    			   .setMessage(getResources().getString(R.string.no_support_pdf))
			    		       .setCancelable(false)
			    		       .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			    		           public void onClick(DialogInterface dialog, int id) {
			    		        	   
			    		           }
			    		       });
			    		alert = builder.create();
			    		builder.show();
			    	} 
				}
                break;

			case 5:
                if(isWPD){
                	// Extensions are compared in lower case, so APK and apk match alike.
                	if(listFileStatus.get(item).getExt().toLowerCase().equals("apk")){
                		 File localFile = new File(localPath + "/" + listFileStatus.get(item).getOnlyName());
                         if(localFile.exists() && (localFile.length() == listFileStatus.get(item).getSize())){
                             Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW);
                             intent1.setDataAndType(Uri.fromFile(localFile), "application/vnd.android.package-archive");
                             try{
     							getSherlockActivity().startActivity(intent1);
                             }catch(ActivityNotFoundException e){
     		                
                                 AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
     		                
     			    		builder.setTitle(getResources().getString(R.string.error))
     			    			   .setMessage(getResources().getString(R.string.no_support_pdf))
     			    		       .setCancelable(false)
     			    		       .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
     			    		           public void onClick(DialogInterface dialog, int id) {
     			    		        	   int i = 100;
     			    		        	   int i1 = i + 1;
     			    		           }
     			    		       });
     			    		alert = builder.create();
                               builder.show();
                             } 
                         }
                         else{
                             if(useful.isMyServiceRunning(getSherlockActivity(), MainActivity.downloadServiceName)){
                                 Toast.makeText_2(getSherlockActivity(), getResources().getString(R.string.download_files), Toast.LENGTH_LONG).show();

                             } else{
                                 ArrayList<DataStatus> overwriteFiles = new ArrayList<DataStatus>();
                                 overwriteFiles.add(listFileStatus.get(item));
                                 Intent intent1 = new Intent();
                                 intent1.setClass(getSherlockActivity(), DownloadService.class);
                                 intent1.putExtra("overwriteFiles", overwriteFiles);
                                 intent1.putExtra("isDownloadPdf", 1);
                                 intent1.putExtra("mimeType", "application/vnd.android.package-archive");
                                 getSherlockActivity().startService(intent1);
                             }
                         }
                	}else if(listFileStatus.get(item).getExt().toLowerCase().equals("vcf")){
                		// runnableAdmin works on the file at contactPosition, so the position is
                		// stored before the thread starts.
                		contactPosition = item;
                		// If an earlier import thread is still alive, the tap is ignored. Because
                		// of this, contactPosition may already point to the newer item while the
                		// old thread runs.
                		if (thread != null && thread.isAlive())return;
                	    thread = new Thread(runnableAdmin);
                	    thread.start();
					}else{
                	  // Any other file type in this category gets the long-click handling, with
                	  // the same arguments.
                	  onItemLongClick(arg0, v, item, arg3);
					}
				} else{
				 if(listFileStatus.get(item).getExt().toLowerCase().equals("apk")){
                     Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW);
                     intent1.setDataAndType(Uri.fromFile(new File(listFileStatus.get(item).getPath())), "application/vnd.android.package-archive");
                     try{
 						getSherlockActivity().startActivity(intent1);
                     } catch(ActivityNotFoundException exce){

                         AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                         builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
                	    	builder.setTitle(getResources().getString(R.string.error))
                	    		   .setMessage(getResources().getString(R.string.no_support_pdf))
                	    	       .setCancelable(false)
                	    	       .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                	    	           public void onClick(DialogInterface dialog, int id) {
                	    	        	  
                	    	           }
                	    	       });
                	    	alert = builder.create();
                	    	builder.show();
                     	} 
                }else if(listFileStatus.get(item).getExt().toLowerCase().equals("vcf")){
                	Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW);
                    // Outside WPD, a contact card is handed to the system viewer directly instead
                    // of to runnableAdmin.
                    intent1.setDataAndType(Uri.fromFile(new File(listFileStatus.get(item).getPath())), "text/x-vcard");
                    try{
						getSherlockActivity().startActivity(intent1);
                    } catch(ActivityNotFoundException exce){

                        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                        builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
               	    	builder.setTitle(getResources().getString(R.string.error))
               	    		   .setMessage(getResources().getString(R.string.no_support_pdf))
               	    	       .setCancelable(false)
               	    	       .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
               	    	           public void onClick(DialogInterface dialog, int id) {
               	    	        	    		        	   
               	    	           }
               	    	       });
               	    	alert = builder.create();
               	    	builder.show();
                    } 
               }else{
                	onItemLongClick(arg0, v, item, arg3);
               }
		 }
                break;
				
			}
		}
	}
}
