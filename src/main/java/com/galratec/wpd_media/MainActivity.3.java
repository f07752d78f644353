package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.galratec.arithmetic.DataStatus;
import com.galratec.wifi.WifiConnection;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import java.io.File;
import java.net.HttpURLConnection;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;
import org.panel.Panel;

@SuppressLint("NewApi")
public class MainActivity extends SlidingFragmentActivity implements ActionBar.OnNavigationListener, ViewPager.OnPageChangeListener, Panel.OnPanelListener {
    private Handler mHandler;
    /**
     * The URL ends with "/", so request paths are appended without a leading slash, as in
     * "cgi-bin/gstorage".
     */
    public static String wpdDefaultUrl = "http://"+MainActivity.wpdDefaultIP+"/";

    public static int iconAddress;
    public static int operateType = 0;
    ActionMode actionMode;
    PagerAdapter cpAdapter;
    CheckConnection chkConnection;
    public static boolean isANSMode;

    UsefulClass useful = new UsefulClass();
    WifiConnection connection;
    
    final int showPanelInfo;
    
    ViewPager viewPager;
    PhotoFragment pf;
    OthersFragment ofMusic, ofVideo, ofDoc, ofOther;
    public static boolean isClearShareFolder = false;
	String localSD, strBattery, strStorage, devicePath;
	boolean isCreateOK;
	String cameraFileName;
	
	public boolean isResume;
	ImageView imgBridgeInfo, imgBattery, panelHandle;
	TextView txtBattery;
	String[] strBridge;

	LinearLayout linearBridgeInfo;
	static Boolean isInternet = false;

	int guessClick;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int i = 0;
		
	    switch (requestCode) {
        case 0:
            if(resultCode == RESULT_OK) {  
                //取得從Barcode傳回的內容
                String barcode = data.getStringExtra("SCAN_RESULT");
                // The scanned text is split on ';' into fields. The first field containing "S:"
                // supplies the SSID, and the first containing "P:" supplies the password, which
                // stays empty if there is none.
                String[] splitBarcode = barcode.split(";");
                String mySSID = "";
                String myPass ="";
                
                for(i=0 ; i<splitBarcode.length ; i++) {
                    if(splitBarcode[i].contains("S:")) {
                        mySSID = parseBarcode(splitBarcode[i], "S:");
                        break;
                    }
                }
                
                // When no S: field was found, mySSID keeps its initial literal and the invalid-QR
                // dialog is shown instead of connecting.
                if(mySSID!="") {
                    for(i=0 ; i<splitBarcode.length ; i++) {
                        if(splitBarcode[i].contains("P:")) {
                            myPass = parseBarcode(splitBarcode[i], "P:");
                            break;
                        }
                    }
                    
                    connection.startScan();
                    int connectionRequest = connection.connect(mySSID, myPass);
                    String connectionRequestMsg = null;
                    
                    // connect returns 1 on success. Codes 2, 3 and 4 map to specific messages, and
                    // any other failure code logs nothing and shows no dialog.
                    switch(connectionRequest) {
	                case 2:
	                    connectionRequestMsg = getResources().getString(R.string.SSID_error);
	                    break;

	                case 3:
	                    connectionRequestMsg = getResources().getString(R.string.pw_error);
	                    break;

	                case 4:
	                    connectionRequestMsg = getResources().getString(R.string.wifi_set_error);
	                    break;
	                    
	                default:
	                    break;
	                }
                    
                    if(connectionRequest!=1) {
                        if(connectionRequestMsg!=null) {
                            LOG.e("TestResults", "[QRcode] connection fail");
                            
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setIcon(getResources().getDrawable(iconAddress));
                            builder.setTitle(getResources().getString(R.string.error))
                            .setMessage(connectionRequestMsg)      
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }); 
                            builder.show();
                        }
                    }
                    else {
                        LOG.i("TestResults", "[QRcode] connection ok");
                    }
                    
                    //等待wifi連線成功後request connect與刷新
                    for(i=0 ; i<3 ; i++) {
                        strStorage = useful.commandRequestConnect(wpdDefaultUrl+"cgi-bin/gstorage");
                        if(strStorage!=null) {
                            break;
                        }
                        
                        try {
                            Thread.sleep(1000);
                        } 
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {              
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(getResources().getDrawable(iconAddress));
                    builder.setTitle(getResources().getString(R.string.error))
                    .setMessage(getResources().getString(R.string.invalid_QRcode))      
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }); 
                    builder.show();
                } 
            }
            else if(resultCode == RESULT_CANCELED) {
                LOG.d("MainActivity", "RESULT_CANCELED");
            }
            // refreshAll runs for every result of the scan request, including a cancelled scan.
            refreshAll();
            break;
            
        case 1:
            // onActivityResult runs before onResume. Clearing isResume here makes the next
            // onResume skip the folder setup and connection check after returning from the camera.
            isResume = false;
            if(resultCode == RESULT_OK) {
                Uri uri = null;

                if (data != null) {
                    uri = data.getData();

                }

                // A capture that writes to a supplied output file can return no Intent data, so
                // the Uri falls back to the file at cameraFileName.
                if (uri == null && cameraFileName != null) {
                    uri = Uri.fromFile(new File(cameraFileName));
                }
                
                File file = new File(cameraFileName);
                
                DataStatus status = new DataStatus(file.getPath(),
                        file.getName(), file.length(),
                        file.lastModified(), 1,
                        -1, "jpg");
                
                // The upload starts only when some Uri was obtained. The file metadata itself is
                // always read from cameraFileName.
                if (uri != null) {    
                    UploadTask upload = new UploadTask(devicePath, status);
                    upload.execute();
                }

            } 
            else {
                LOG.w("MainActivity",
                        "Unknown Activity Result from mediaImport: "
                                + resultCode);
            }
            break;
	    }
	}

	@SuppressLint("NewApi")
    @Override
	protected void onResume() {
		super.onResume();
		
		// guessClick starts counting from zero on every resume.
		guessClick = 0;
		
		// The setup runs only on a resume after the first one, since isResume becomes true only at
		// the end of this method. It is also skipped while DialogActivity reports a dialog was
		// created. Both flags are reset below, so each skip lasts a single resume.
		if(isResume && !DialogActivity.isDialogCreate) {
		    //check SD card
	        if (useful.hasStorage(true)) {
	            localSD = Environment.getExternalStorageDirectory().getPath();
	            //create new folders
	            if (useful.createFolder(localSD, "Box") == false) {
	                isCreateOK = false;
	                Toast.makeText_2(this,getResources().getString(R.string.check_card_writeable), 1).show();
	            }
	            else {
	                String tmpPath = localSD + "/" + "Box";
	                if (useful.createFolder(tmpPath, "Photo") == false) {
	                    isCreateOK = false;
	                    Toast.makeText_2(this,getResources().getString(R.string.check_card_writeable), 1).show();
	                }
	                if (useful.createFolder(tmpPath, "Music") == false) {
	                    isCreateOK = false;
	                    Toast.makeText_2(this,getResources().getString(R.string.check_card_writeable), 1).show();
	                }
	                if (useful.createFolder(tmpPath, "Video") == false) {
	                    isCreateOK = false;
	                    Toast.makeText_2(this,getResources().getString(R.string.check_card_writeable), 1).show();
	                }
	                if (useful.createFolder(tmpPath, "Document") == false) {
	                    isCreateOK = false;
	                    Toast.makeText_2(this,getResources().getString(R.string.check_card_writeable), 1).show();
	                }
	                if (useful.createFolder(tmpPath, "Others") == false) {
	                    isCreateOK = false;
	                    Toast.makeText_2(this,getResources().getString(R.string.check_card_writeable), 1).show();
	                }

	                // create wpd share temp folder
	                String sharePath = localSD + "/";
	                if (useful.createFolder(sharePath, "smartbatterysharetmpfolder") == false) {
	                    isCreateOK = false;
	                    Toast.makeText_2(
	                            this,
	                            getResources().getString(
	                                    R.string.check_card_writeable), 1)
	                            .show();
	                } else if (isClearShareFolder == false) {
	                    // clear share temp folder
	                    File shareDir = new File(localSD + "/"
	                            + "smartbatterysharetmpfolder");
	                    if (useful.deleteDirectory(shareDir) == false) {
	                        Toast.makeText_2(
	                                this,
	                                getResources().getString(
	                                        R.string.check_card_writeable), 1)
	                                .show();
	                    }
	                    // create share temp folder again
	                    sharePath = localSD + "/";
	                    if (useful.createFolder(sharePath,
	                            "smartbatterysharetmpfolder") == false) {
	                        Toast.makeText_2(
	                                this,
	                                getResources().getString(
	                                        R.string.check_card_writeable), 1)
	                                .show();
	                    }

	                    isClearShareFolder = true;
	                }
	            }
	        } else {
	            // Without usable storage, localSD is null, which marks that no local folder is
	            // available.
	            localSD = null;
	            isCreateOK = false;
	        }
	        
	        chkConnection = new CheckConnection();
			chkConnection.execute();
        	
        	invalidateOptionsMenu();
		}
		
		isResume = true;
		
		DialogActivity.isDialogCreate = false;
	}
	
	public void showConnectionIcon(){
		// The icon follows a fixed priority: internet reachable, then bridge connected, then
		// neither. The NAS and bridge variants differ only by isANSMode. The bridge check reads
		// strBridge[0] directly.
		if(isInternet){
			if(MainActivity.isANSMode)
				imgBridgeInfo.setImageResource(R.drawable.ic_connection_nas_internet);
			else
				imgBridgeInfo.setImageResource(R.drawable.ic_connection_bridge_internet);
		} else if(isBridgeConnected()) {
			if(MainActivity.isANSMode)
				imgBridgeInfo.setImageResource(R.drawable.ic_connection_nas);
			else
				imgBridgeInfo.setImageResource(R.drawable.ic_connection_bridge);
		} else {
			imgBridgeInfo.setImageResource(R.drawable.ic_connection_smartbox);
		}
		linearBridgeInfo.setVisibility(View.VISIBLE);
	}
	
	public void showA2PanelInfo(){
		if(strBattery.contains("ERROR")){
			txtBattery.setText(getResources().getString(R.string.no_detect_battery));
			txtBattery.setVisibility(View.VISIBLE);
		} else {
			String[] splitContent = strBattery.split("\n");
			// The third line of the battery response holds the percentage text. Only exactly
			// "25%", "50%", "75%" or "100%" change the icons, and "75%" shares the full icons with
			// "100%".
			txtBattery.setText(splitContent[2]);
			if(splitContent[2].equals("25%")){
				imgBattery.setImageResource(R.drawable.ic_battery_twentyfive);
				// The plain battery icon is set first so that it stays whenever the bridge checks
				// below fail or throw. Only a later match overwrites it with a bridge variant.
				panelHandle.setImageResource(R.drawable.ic_status_battery_twentyfive);
				if(strBridge!=null && strBridge[1].equals(Integer.toString((HttpURLConnection.HTTP_OK)))){
					try{
	                	JSONObject jsonInfo = new JSONObject(strBridge[0]);
	                	if(jsonInfo!=null){
	                		//Bridge Mode enable or disable
	    					String strCurrentMode = jsonInfo.getString("Current_Mode");
	    					if(strCurrentMode!=null && strCurrentMode.equals("enable")){
	    						//Bridge AP exist
	    						String connectedSSID = jsonInfo.optString("CUR_connected_AP");
	        					if(connectedSSID!=null && !connectedSSID.equals("")){
	        						if(isInternet)
	        							panelHandle.setImageResource(R.drawable.ic_status_battery_twentyfive_bridge_internet);
	        						else
	        							panelHandle.setImageResource(R.drawable.ic_status_battery_twentyfive_bridge);
	        					}
	    					}   					
	                	}
	                } catch (JSONException e) {
	                	LOG.e("MainActivity", "transform json error: "+e.toString());
	                }
				} else {
					panelHandle.setImageResource(R.drawable.ic_status_battery_twentyfive);
				}
			} else if(splitContent[2].equals("50%")){
				imgBattery.setImageResource(R.drawable.ic_battery_fifty);
				panelHandle.setImageResource(R.drawable.ic_status_battery_fifty);
				if(strBridge!=null && strBridge[1].equals(Integer.toString((HttpURLConnection.HTTP_OK)))){
					try{
	                	JSONObject jsonInfo = new JSONObject(strBridge[0]);
	                	if(jsonInfo!=null){
	                		//Bridge Mode enable or disable
	    					String strCurrentMode = jsonInfo.getString("Current_Mode");
	    					if(strCurrentMode!=null && strCurrentMode.equals("enable")){
	    						//Bridge AP exist
	    						String connectedSSID = jsonInfo.optString("CUR_connected_AP");
	        					if(connectedSSID!=null && !connectedSSID.equals("")){
	        						if(isInternet)
	        							panelHandle.setImageResource(R.drawable.ic_status_battery_fifty_bridge_internet);
	        						else
	        							panelHandle.setImageResource(R.drawable.ic_status_battery_fifty_bridge);
	        					}
	    					}   					
	                	}
	                } catch (JSONException e) {
	                	LOG.e("MainActivity", "transform json error: "+e.toString());
	                }
				} else {
					panelHandle.setImageResource(R.drawable.ic_status_battery_fifty);
				}
			} else if(splitContent[2].equals("75%")){
				imgBattery.setImageResource(R.drawable.ic_battery_full);
				panelHandle.setImageResource(R.drawable.ic_status_battery_full);
				if(strBridge!=null && strBridge[1].equals(Integer.toString((HttpURLConnection.HTTP_OK)))){
					try{
	                	JSONObject jsonInfo = new JSONObject(strBridge[0]);
	                	if(jsonInfo!=null){
	                		//Bridge Mode enable or disable
	    					String strCurrentMode = jsonInfo.getString("Current_Mode");
	    					if(strCurrentMode!=null && strCurrentMode.equals("enable")){
	    						//Bridge AP exist
	    						String connectedSSID = jsonInfo.optString("CUR_connected_AP");
	        					if(connectedSSID!=null && !connectedSSID.equals("")){
	        						if(isInternet)
	        							panelHandle.setImageResource(R.drawable.ic_status_battery_full_bridge_internet);
	        						else
	        							panelHandle.setImageResource(R.drawable.ic_status_battery_full_bridge);
	        					}
	    					}     					
	                	}
	                } catch (JSONException e) {
	                	LOG.e("MainActivity", "transform json error: "+e.toString());
	                }
				} else {
					panelHandle.setImageResource(R.drawable.ic_status_battery_full);
				}
			} else if(splitContent[2].equals("100%")){
				imgBattery.setImageResource(R.drawable.ic_battery_full);
				panelHandle.setImageResource(R.drawable.ic_status_battery_full);
				if(strBridge!=null && strBridge[1].equals(Integer.toString((HttpURLConnection.HTTP_OK)))){
					try{
	                	JSONObject jsonInfo = new JSONObject(strBridge[0]);
	                	if(jsonInfo!=null){
	                		//Bridge Mode enable or disable
	    					String strCurrentMode = jsonInfo.getString("Current_Mode");
	    					if(strCurrentMode!=null && strCurrentMode.equals("enable")){
	    						//Bridge AP exist
	    						String connectedSSID = jsonInfo.optString("CUR_connected_AP");
	        					if(connectedSSID!=null && !connectedSSID.equals("")){
	        						if(isInternet)
	        							panelHandle.setImageResource(R.drawable.ic_status_battery_full_bridge_internet);
	        						else
	        							panelHandle.setImageResource(R.drawable.ic_status_battery_full_bridge);
	        					}
	    					}     					
	                	}
	                } catch (JSONException e) {
	                	LOG.e("MainActivity", "transform json error: "+e.toString());
	                }
				} else {
					panelHandle.setImageResource(R.drawable.ic_status_battery_full);
				}
			}
		}
	}
	
	/**
	 * Finds the first digit in str and reads at most three digits from there: '0' gives 0, a
	 * nonzero digit followed by '0' gives its tens value, and a further '0' makes it 100. For
	 * example, "level 80%" gives 80 and "100%" gives 100, while "5%" or "75%" give -1 because the
	 * digit after the first is not '0'. The result is always -1, 0, a multiple of 10 up to 90, or
	 * 100.
	 */
	public int strBatteryParse(String str){
		int retv = -1;
		
		int i=0;
		for(i=0; i<str.length(); i++){
			char curc = str.charAt(i);
			if(curc == '0'){
				retv=0;
				break;
			} else if(curc > '0' && curc <= '9'){
				char cnext = str.charAt(i+1);
				if(cnext == '0'){
					retv=(curc-'0')*10;
					// a third digit "0" means 100
					if(i+2<str.length() && str.charAt(i+2)=='0')
						retv*=10;
				}
				break;
			} else
				continue;
		}
		
		return retv;
	}
	
	public boolean isBridgeConnected(){
		boolean isBridgeExist = false;
		JSONObject jsonInfo;
	    try{
	    	// strBridge[0] holds the bridge response body and strBridge[1] its HTTP status as
	    	// text, so strBridge must be set before this is called. An unparsable body counts as
	    	// not connected.
	    	jsonInfo = new JSONObject(strBridge[0]);
	    } catch (JSONException e) {
	    	return isBridgeExist;
	    }
		// optString yields an empty string for a missing key, so a bridge counts as connected only
		// when CUR_connected_AP is present and non-empty.
		String connectedSSID = jsonInfo.optString("CUR_connected_AP");
		if(connectedSSID!=null && !connectedSSID.equals(""))
			isBridgeExist = true;
		
		return isBridgeExist;
	}
	
	public void showPanelInfo(){
		int bat = strBatteryParse(strBattery);
		// Only -1, 0, 20, 40, 60, 80 and 100 are handled here. A parsed 10, 30, 50, 70 or 90
		// matches no case and leaves both battery icons as they were.
		switch(bat){
		case -1:
			txtBattery.setText(getResources().getString(R.string.no_detect_battery));
			txtBattery.setVisibility(View.VISIBLE);
			break;
		case 0:
		case 20:
			imgBattery.setImageResource(R.drawable.ic_battery_twentyfive);
			// The bridge variants apply only when the bridge request returned 200. Otherwise the
			// plain battery icon is used.
			if(strBridge!=null && strBridge[1].equals(Integer.toString((HttpURLConnection.HTTP_OK)))){
				if(isInternet)
					panelHandle.setImageResource(R.drawable.ic_status_battery_twentyfive_bridge_internet);
				else if(isBridgeConnected())
					panelHandle.setImageResource(R.drawable.ic_status_battery_twentyfive_bridge);
			} else {
				panelHandle.setImageResource(R.drawable.ic_status_battery_twentyfive);
			}
			break;
		case 40:
		case 60:
			imgBattery.setImageResource(R.drawable.ic_battery_fifty);
			if(strBridge!=null && strBridge[1].equals(Integer.toString((HttpURLConnection.HTTP_OK)))){
				if(isInternet)
					panelHandle.setImageResource(R.drawable.ic_status_battery_fifty_bridge_internet);
				else if(isBridgeConnected())
					panelHandle.setImageResource(R.drawable.ic_status_battery_fifty_bridge);
			} else {
				panelHandle.setImageResource(R.drawable.ic_status_battery_fifty);
			}
			break;
		case 80:	
			imgBattery.setImageResource(R.drawable.ic_battery_seventyfive);
			if(strBridge!=null && strBridge[1].equals(Integer.toString((HttpURLConnection.HTTP_OK)))){
				if(isInternet)
					panelHandle.setImageResource(R.drawable.ic_status_battery_seventyfive_bridge_internet);
				else if(isBridgeConnected())
					panelHandle.setImageResource(R.drawable.ic_status_battery_seventyfive_bridge);
			} else {
				panelHandle.setImageResource(R.drawable.ic_status_battery_seventyfive);
			}
			break;
		case 100:
			imgBattery.setImageResource(R.drawable.ic_battery_full);
			if(strBridge!=null && strBridge[1].equals(Integer.toString((HttpURLConnection.HTTP_OK)))){
				if(isInternet)
					panelHandle.setImageResource(R.drawable.ic_status_battery_full_bridge_internet);
				else if(isBridgeConnected())
					panelHandle.setImageResource(R.drawable.ic_status_battery_full_bridge);
			} else {
				panelHandle.setImageResource(R.drawable.ic_status_battery_full);
			}
	        break;
		}
	}
	
	/**
	 * "Wrong administrator password" alert dialog
	 */
	private void inputErrorAdminDialog(){
	    AlertDialog.Builder errorAdminAlert = new AlertDialog.Builder(this);
	    errorAdminAlert.setCancelable(false)
        .setIcon(getResources().getDrawable(iconAddress))
        .setTitle(getResources().getString(R.string.error))
        .setMessage(getResources().getString(R.string.error_administrator_pwd))      
        .setCancelable(false )
        .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Pressing OK posts message 2 to mHandler, so mHandler must be set before this
                // dialog can be shown.
                Message msg = new Message();
                msg.what = 2;
                mHandler.sendMessage(msg);
            }
        })
        .create();
        errorAdminAlert.show();
	}
	
	private void multiSelect() {
		if (cpAdapter != null) {
			if (cpAdapter.getCount() > 0) {
				String strPageName = cpAdapter.getPageTitle(
						viewPager.getCurrentItem()).toString();
				String[] strPageArray = getResources().getStringArray(
						R.array.Array_Type);

				// Page titles are matched with contains against Array_Type, and entries 1 to 5 are
				// tested before entry 0. A title containing both entry 0 and another entry
				// therefore starts the other page's action mode.
				if (strPageName.contains(strPageArray[1])) {
					// operateType records which page owns the action mode: 1 for photo, then
					// music, video, document and other, in that order up to 5.
					operateType = 1;
					if (pf != null)
						actionMode = pf.startActionMode(this);
				} else if (strPageName.contains(strPageArray[2])) {
					operateType = 2;
					if (ofMusic != null)
						actionMode = ofMusic.startActionMode(this);
				} else if (strPageName.contains(strPageArray[3])) {
					operateType = 3;
					if (ofVideo != null)
						actionMode = ofVideo.startActionMode(this);
				} else if (strPageName.contains(strPageArray[4])) {
					operateType = 4;
					if (ofDoc != null)
						actionMode = ofDoc.startActionMode(this);
				} else if (strPageName.contains(strPageArray[5])) {
					operateType = 5;
					if (ofOther != null)
						actionMode = ofOther.startActionMode(this);
				} else if (strPageName.contains(strPageArray[0])) {
					// The entry 0 page has no selection mode, so switching to it only ends any
					// open action mode.
					if (actionMode != null)
						actionMode.finish();
				}
			}
		}
	}
	
}
