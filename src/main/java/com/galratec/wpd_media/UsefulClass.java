/*
 * Instance helpers for the app's activities: view teardown, dp and pixel conversion, locking and
 * unlocking screen rotation, local storage and path handling, dialogs, and blocking HTTP and FTP
 * calls to the device at MainActivity.wpdUrl and MainActivity.wpdIP. The CGI helpers all go
 * through the private cgi_issue, which returns a raw HttpResponse or null; each caller then checks
 * for status 200, reads the body and often keeps only the text between <pre> and </pre>. Several
 * methods read static fields of MainActivity (productVersion, unit, wpdSto, wpdSDCard, wpdUSB,
 * listStorageData), and getFTPFreeSpace also writes wpdSDDevname and wpdSDCardPath, so results
 * depend on that shared state. Network methods hold the calling thread until the request finishes
 * or its timeout runs out.
 */
package com.galratec.wpd_media;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galratec.arithmetic.DataStatus;
import com.galratec.arithmetic.StorageData;
import com.galratec.ftp.FtpClientModule;
import com.galratec.setting_item.HelpItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsefulClass {

	final String TAG = "UsefulClass";
	public final String[] symbol = {"/", ":", "\\", "*", "?", "<", ">", "|", "\""};
	
	/**
	 * Connect and read timeout in milliseconds, used only by getFileSizeViaHttp.
	 */
	final int timeout = 2000;
	/**
	 * Sentinel that getFileSizeViaHttp returns when encoding or the request fails, so callers can
	 * tell it apart from the -1 that getContentLength gives when the length header is absent.
	 */
	public static int connectionError = -2;
	ProgressDialog progressDialog;
	
	/**
	 * Walks the view tree depth first. It clears each background drawable's callback so the
	 * drawable no longer points back at its view, then empties each container. A null view is
	 * ignored.
	 */
	public void unbindDrawables(View view) {  
	if (view != null) {
		if (view.getBackground() != null) {  
			view.getBackground().setCallback(null);  
		}  
		// AdapterView is skipped entirely, children included, because removeAllViews on an
		// AdapterView throws UnsupportedOperationException.
		if (view instanceof ViewGroup && !(view instanceof AdapterView<?>)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {  
				unbindDrawables(((ViewGroup) view).getChildAt(i));  
			}
			// Runs only after every child has been visited, because removing first would leave
			// getChildCount at zero and the children unvisited.
			try {
				((ViewGroup) view).removeAllViews();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}  
    }
	}
	
	/**
	 * Reads the stream to its end. A contact card's declared length can be unknown, and one read
	 * can return less than it.
	 */
	public byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		// Copies whatever count each read reports until read returns -1. For example a 10000-byte
		// stream might arrive as 4096, 4096 and 1808 bytes.
		for (int n; (n = in.read(chunk)) != -1;)
			out.write(chunk, 0, n);
		return out.toByteArray();
	}

	/**
	 * True only when the string has at least one uppercase letter and no lowercase letter. Digits,
	 * spaces and symbols neither pass nor fail it, so "ABC1" gives true, "AbC" gives false at the
	 * first 'b', and both "123" and "" give false. A null argument throws at toCharArray.
	 */
	public boolean isUpperCase(String chkStr){
		boolean result = false;
	    char chkr[] = chkStr.toCharArray();
	    int anotherCount = 0;
	    int bigWordCount = 0;
	    for (int i = 0; i < chkr.length; i++){	// run all char

	    	if(Character.isLowerCase(chkr[i])){		// check whether is lower or not. if yes, then return false ;
		    	return result;
	    	}else if (Character.isUpperCase(chkr[i])){ // check whether is upper or not. if yes, the add with 1. No lower char
	    		bigWordCount++;	    		
	    	}else{ // not A~Z
	        	anotherCount++;	    			    		
	    	}
	    }

	    // Reached only when no lowercase letter was found. This check rejects strings made up only
	    // of non-letters.
	    if (bigWordCount > 0){
	    	result = true;
	    }
	        return result;
	}
	
	/**
	 * Multiplies by the screen density, and adding 0.5 before the int cast rounds non-negative
	 * values to the nearest pixel. For example 11 dp at density 1.5 is 16.5, then 17.0, which
	 * gives 17.
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	  
	/**
	 * Reverse of dip2px with the same rounding. For example 25 px at density 1.5 is 16.67, plus
	 * 0.5 is 17.17, which gives 17 dp.
	 */
	public int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	
	/**
	 * Locks the activity to the orientation it is showing now. It reads the logical orientation
	 * and the display rotation, and requests the matching normal or reverse screen orientation. If
	 * the orientation is neither portrait nor landscape, nothing is requested.
	 */
	public void disableRotation(Activity e) {
		int currentOrientation = e.getResources().getConfiguration().orientation;
		int currentRotation = e.getWindowManager().getDefaultDisplay().getOrientation();
		// Reverse orientation values from ActivityInfo
		int SCREEN_ORIENTATION_REVERSE_LANDSCAPE = 8;
		int SCREEN_ORIENTATION_REVERSE_PORTRAIT = 9;
		
		//SDK version < 9
		if (Build.VERSION.SDK_INT <= 8){
			// On API 8 and below the reverse orientation values are not accepted, so the lock
			// falls back to the normal portrait and landscape constants.
			SCREEN_ORIENTATION_REVERSE_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			SCREEN_ORIENTATION_REVERSE_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		
		// Rotations 0 and 90 map to the normal constants, and 180 and 270 map to the reverse ones.
		// The screen then stays at its current side instead of flipping, for example portrait at
		// rotation 180 requests value 9.
		if ((currentRotation == Surface.ROTATION_0) || (currentRotation == Surface.ROTATION_90)) {
			if (currentOrientation == Configuration.ORIENTATION_PORTRAIT){
				e.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			//portar normal
			}
			else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
				e.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			//landscape normal
			}
		}
		else if ((currentRotation == Surface.ROTATION_180) || (currentRotation == Surface.ROTATION_270)){
			if (currentOrientation == Configuration.ORIENTATION_PORTRAIT){
				e.setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
			else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
				  e.setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		}
	}
	
	/**
	 * Undoes disableRotation by handing the orientation choice back to the system.
	 */
	public void enableRotation(Activity e) {
		e.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	/**
	 * Returns true once a connection opens within 5 seconds. The response code is never read, so
	 * any HTTP status counts as reachable. A malformed URL or a connect failure gives false.
	 */
	public boolean isHttpConnect(String Url){

		try{
			URL url = new URL(Url);
			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			urlc.setRequestMethod("GET");
			urlc.setDoOutput(true);
			urlc.setConnectTimeout(5000);
			urlc.setReadTimeout(5000);
			urlc.connect();
			urlc.disconnect();
			} catch (Exception e){
				LOG.e(TAG, "http connect error: " + e.toString());
				return false;
			}
	    return true;
	}
	
	/**
	 * Requests url + "/" + encoded file name and returns the Content-Length header. The result is
	 * -1 if the server sends no length, and connectionError if encoding or the request fails.
	 */
	public int getFileSizeViaHttp(String url, String f_name){
		String encode_name;
		
		try{
			encode_name = URLEncoder.encode(f_name, "utf-8");
			// URLEncoder uses form encoding, where a space becomes '+', and a path segment would
			// read that literally. For example "my song.mp3" becomes "my+song.mp3" and then
			// "my%20song.mp3".
			encode_name = encode_name.replace("+", "%20");
		}catch(UnsupportedEncodingException e){
			LOG.e(TAG, "encode error: " + e.toString());
			return connectionError;
		}
		
		try{

			URL request = new URL(url + "/" + encode_name);
			HttpURLConnection connection = (HttpURLConnection) request.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("GET");
			connection.setDoOutput(true);
			connection.connect();
			// Only the headers are used; the body is never read before disconnect.
			int file_size = connection.getContentLength();
			connection.disconnect();
			return file_size;
		} catch (Exception e){
			LOG.e(TAG, "http error: " + e.toString());
			return connectionError;
		}
	}

	/**
	 * Compares the fully qualified class name with the component class of each running service,
	 * stopping at the first match. Integer.MAX_VALUE asks for the whole list.
	 */
	public boolean isMyServiceRunning(Context context, String className) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (className.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Decodes an image in two passes. The first reads only the dimensions, and the second decodes
	 * with a power-of-two sample size so that neither side drops below about 200 px. Returns null
	 * on file errors or if the decoder cannot read the data.
	 */
	public Bitmap decodeFile(File f, int sc){
		Bitmap finalBitmap = null;
		try{
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			// With inJustDecodeBounds set, decodeStream returns null and fills only outWidth and
			// outHeight. That consumes the stream, so a fresh one is opened for the real decode.
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			final int REQUIRED_SIZE=200;
			int width_tmp=o.outWidth, height_tmp=o.outHeight;
			int scale=sc;
			// Halves the size while both halves stay at 200 or above, doubling scale each time.
			// For example 1600x1200 with sc 1 goes to 800x600 (scale 2), then 400x300 (scale 4),
			// then stops because 300/2 is 150. Passing sc greater than 1 multiplies the final
			// factor.
			while(true){
				if(width_tmp/2 < REQUIRED_SIZE || height_tmp/2 < REQUIRED_SIZE){
					break;
				}
				width_tmp/=2;
				height_tmp/=2;
				scale*=2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize=scale;
			in = new FileInputStream(f);
			// inSampleSize 4 makes the decoder keep every fourth pixel in each direction, so the
			// 1600x1200 example decodes to about 400x300.
			finalBitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();
		}catch(FileNotFoundException e){
			LOG.e(TAG,e.toString());
		}catch(IOException e){
			LOG.e(TAG,e.toString());
		}
		return finalBitmap;
	}
	
	/**
	 * Plain GET with the client's default settings. Returns the body only on status 200, and "" on
	 * any other status or on a protocol or IO error; the commandRequest helpers return null in
	 * these cases instead.
	 */
	public String requestHttp(String requestUri){
		String responseStr = "";
		try{
			HttpGet httpGet = new HttpGet(requestUri);
			HttpClient httpClient = new DefaultHttpClient();
			
			HttpResponse response = httpClient.execute(httpGet);
		    int statusCode = response.getStatusLine().getStatusCode();
		    
	        if (statusCode == HttpStatus.SC_OK) {
	            HttpEntity entity = response.getEntity();
	            responseStr = EntityUtils.toString(entity);
	        }		    
		} catch (ClientProtocolException e){
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		}
		return responseStr;
	}
	
	// check there have any external storage
	public boolean hasStorage(boolean requireWriteAccess){

	    // MEDIA_MOUNTED means readable and writable. A read-only mount is accepted only when the
	    // caller does not need write access.
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state))
	        return true;
	    else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
	        return true;
	    return false;
	}
	
	// get capacity of the disk or sd
	public long getFreeSpace(){
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());	//disk
		// Both factors are widened to long before multiplying so the product cannot overflow int.
		// For example 4096-byte blocks times 1,000,000 blocks is 4,096,000,000, which is beyond
		// Integer.MAX_VALUE.
		long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
		return bytesAvailable;
	}
	
	// check folder whether exist or not
	public boolean dirExist(String dirPath){
		File dirPathFile = new File(dirPath);
		// False both when nothing exists at the path and when the path is a regular file.
		return dirPathFile.isDirectory();
	}
	
	/**
	 * Creates one folder under path and returns true if it exists as a directory afterwards. mkdir
	 * builds only the last segment, so path itself must already exist. Returns false when external
	 * storage is not writable.
	 */
	public boolean createFolder(String path, String folderName){
		boolean result = true;
		if(hasStorage(true)){
			File directory = new File(path+"/"+folderName);
			// Checking isDirectory first keeps an existing folder a success, because mkdir returns
			// false when the folder is already there.
			if(directory.isDirectory() || directory.mkdir()){		//if the folder that we want to create have been exist , mkdir will return false.

			}else{
				result = false;
			}
		}else{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Deletes a single file or an empty directory at path/folderName. File.delete fails on a
	 * non-empty directory; deleteDirectory handles that case. A missing target counts as failure.
	 */
	public boolean deleteFile(String path, String folderName){
		boolean result = true;
		if(hasStorage(true)){
			File wantDelete = new File(path+"/"+folderName);
			if(wantDelete.exists()){
				if(!wantDelete.delete()){
					result = false;
				}
			}else{
				result = false;
			}
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * Deletes a tree depth first: files are removed one by one and subdirectories through
	 * recursion, then the directory itself. Child results are not checked; the returned value is
	 * only whether the final delete removed path.
	 */
	public boolean deleteDirectory(File path) {

	    if (path.exists()) {
	        File[] files = path.listFiles();
	        // listFiles returns null for a plain file or an unreadable directory, so path is
	        // deleted directly.
	        if (files == null) {
	            return path.delete();
	        }
	        for (int i = 0; i < files.length; i++) {
	            if (files[i].isDirectory()) {
	                deleteDirectory(files[i]);
			} else {
	               files[i].delete();
	            }
	        }
	    }
	    // If path did not exist, this delete returns false.
	    return (path.delete());
	}
	
	/**
	 * Divides by 1024 while the value is above 1024, and after k divisions uses
	 * MainActivity.unit[k] as the unit. So MainActivity.unit needs entries up to index 6, which
	 * Long.MAX_VALUE reaches. For example 1536 becomes 1.5 with unit[1], giving "1.5" + unit[1]
	 * with no space. Exactly 1024 stays "1024.0bytes" because the test is strictly greater.
	 */
	public String getSizeWithUnit(long size) {
		String unit = "bytes";
		double tempSize = Double.parseDouble(Long.toString(size));
		int unitCount = 0;
		
		while(tempSize > 1024){
			tempSize /= 1024;
			unit = MainActivity.unit[++unitCount];
		}
		// String.format uses the default locale, so the decimal separator can be a comma.
		return String.format("%01.1f",tempSize)+unit; 
	}
		
	/**
	 * Returns the text after the last '/'. For example "a/b/c.mp3" gives "c.mp3", a trailing slash
	 * gives "", and a string with no slash is returned whole.
	 */
	public String getOnlyFileName(String path){
		String onlyFileName;
		int index = path.lastIndexOf("/");
		if (index != -1){
			onlyFileName = path.substring(index+1);
		}else{
			onlyFileName = path;
		}
		return onlyFileName;
	}
	
	/**
	 * Returns the text before the last '/'. For example "a/b/c.mp3" gives "a/b", and "/c.mp3"
	 * gives "". A string with no slash is returned whole, not as "".
	 */
	public String getOnlyPath(String path){
		String onlyPath;
		int index = path.lastIndexOf("/");
		if (index != -1){
			onlyPath = path.substring(0, index);
		}else{
			onlyPath = path;
		}
		return onlyPath;
	}
	
	/**
	 * Returns the text after the last dot. For example "a.tar.gz" gives "gz", and a name with no
	 * dot such as "README" gives the whole name. split drops trailing empty pieces, so "name."
	 * gives "name".
	 */
	public String getExt(String filename){
		String[] stringArray = filename.split("\\.");
		// The length is zero only when every piece is empty, for example "..." or "."; "" itself
		// splits to one empty piece and returns "".
		if (stringArray.length == 0){
			return "unknown";
		} else {
			return stringArray[stringArray.length - 1];
		}
	}
	
	// replace "\\uXXXX" escapes with their characters
	public String getDropPath(String input){
		StringBuffer buf = new StringBuffer();
		Matcher m = Pattern.compile("\\\\u([0-9A-Fa-f]{4})").matcher(input);
		while(m.find()){
			try{
				int cp = Integer.parseInt(m.group(1), 16);
				m.appendReplacement(buf, "");
				buf.appendCodePoint(cp);
			} catch(NumberFormatException e){}
		}
		m.appendTail(buf);
		return buf.toString();
	}
	
	/**
	 * Form-encodes the whole string, so spaces become '+' and slashes become %2F. Returns null if
	 * the encoding is not supported.
	 */
	public String getUTF8Str(String str){
		String UTF8Str = null;
		try{
			UTF8Str = URLEncoder.encode(str, "UTF-8");
		}catch(UnsupportedEncodingException e1){
			e1.printStackTrace();
		}
		return UTF8Str;
	}
	
	/**
	 * Encodes each path segment on its own, keeping the '/' separators and using %20 for spaces as
	 * in getFileSizeViaHttp. Empty segments are dropped, so "/Music/my song/" gives
	 * "/Music/my%20song" and "" or "/" gives "". On any exception the input is returned unchanged.
	 */
	public String getUTF8Path(String path){
		String[] arrayPath = path.split("/");
		String tempPath = "";
		try{
			for (int i = 0; i < arrayPath.length; i++){
				if(!arrayPath[i].equals("")){
					arrayPath[i] = URLEncoder.encode(arrayPath[i], "utf-8");
					arrayPath[i] = arrayPath[i].replace("+", "%20");
					tempPath = tempPath+ "/" +arrayPath[i];
				}
			}
		}catch(Exception e){
            LOG.e(TAG, "[getUTF8Path]"+e.toString());
			tempPath = path;
		}
		return tempPath;
	}
	
	/**
	 * Maps MainActivity.operateType 0 to 5 to a bracketed label. Any other value gives "".
	 */
	public String getOperateType(){
		String operateFileType = "";
		switch(MainActivity.operateType){
		case 0:
			operateFileType = "[Directory]";
			break;
		case 1:
			operateFileType = "[Photo]";
			break;
		case 2:
			operateFileType = "[Music]";
			break;
		case 3:
			operateFileType = "[Video]";
			break;
		case 4:
			operateFileType = "[Document]";
			break;
		case 5:
			operateFileType = "[Other]";
			break;
		}
		return operateFileType;
	}
	
	/**
	 * Packs the device's dotted version into one comparable int as a*1000000 + b*1000 + c, so each
	 * part must stay under 1000 to keep the fields apart. Returns 0 when productVersion is 0, when
	 * the request gives null, when there are fewer than three parts, or when parsing fails.
	 */
	public int getFirmVersion(){
		int tmpc = 0;
		if(MainActivity.productVersion != 0){
		try{
		String strVer = null;
		int tmpa = 0, tmpb = 0;
		

				strVer = commandRequestConnect(MainActivity.wpdUrl+"cgi-bin/gversion");

		if(strVer != null){
			// If the text contains 'r' anywhere, its first character is dropped. For example
			// "r1.2.3\n" becomes "1.2.3", which gives 1*1000000 + 2*1000 + 3 = 1002003.
			if(!strVer.contains("r")){
				strVer = strVer.replace("\n", "").substring(0);		// substring content and get version.
			}else{
				strVer = strVer.replace("\n", "").substring(1);		// substring content and get version.
			}
			String[] splVer = strVer.split("\\.");	//split version.
			if (splVer.length > 2){
			tmpa = Integer.parseInt(splVer[0]);
			tmpb = Integer.parseInt(splVer[1]);
			tmpc = Integer.parseInt(splVer[2]);
			// tmpc is overwritten only after all three parses succeed, so a parse failure leaves
			// it at 0.
			tmpc = tmpa*1000000+tmpb*1000+tmpc;
			}
		}else{
			return 0;
		}
		}catch(Exception e){
            LOG.e(TAG, "[getFirmVersion]" + e.toString());
		}
		}
		return tmpc;
	}
	
	/**
	 * Replaces the link-folder segment of a storage path with "." plus the device name that the
	 * gstorage JSON reports for it. The path must start with '/' so segment 1 is the SD or USB
	 * name and segment 2 the link folder. For example "/S/L/a.jpg", where S is wpdSDCard and the
	 * entry with link_folder "L" has device "d1", becomes "/S/.d1/a.jpg". On a request or JSON
	 * failure the input is returned unchanged.
	 */
	public String changeDeviceName(String o_path){
		
		String path = o_path;
		String changedDevName = "";
		String deviceLinkFolderStr = "";
		String[] splDevicePath;
		int sdCount = 0, usbCount = 0;
		splDevicePath = path.split("/");
		// Takes the segment right after the first one equal to the SD or USB name. It stays "" if
		// that name is the last segment.
		for(int h = 0; h < splDevicePath.length; h++){
			if(splDevicePath[h].equals(MainActivity.wpdSDCard) || splDevicePath[h].equals(MainActivity.wpdUSB)){
				if(splDevicePath.length > h + 1){
					deviceLinkFolderStr = splDevicePath[h+1];
					break;
				}
			}
		}
		try{
			// A null response throws inside this try and is caught below, leaving path unchanged.
			HttpResponse resp = cgi_issue(MainActivity.wpdUrl + "cgi-bin/gstorage",5000);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = resp.getEntity();
				String htmlContent = EntityUtils.toString(entity);
				try{
				JSONObject jsonObj = new JSONObject(htmlContent);
				sdCount = jsonObj.optInt("sd_count");		//get sd count if no will return 0
				usbCount = jsonObj.optInt("usb_count");		//get usb count if no will return 0
				//if have sd to check
				if(splDevicePath[1].contains(MainActivity.wpdSDCard)){
					if (sdCount > 0){
						JSONArray jsonArray = jsonObj.optJSONArray("sd");	//get info
						// Array entries are read from index 1, so the entry at index 0 is never
						// matched.
						for(int g = 1; g < jsonArray.length(); g++){
							JSONObject json = jsonArray.optJSONObject(g);
							if(deviceLinkFolderStr != null && deviceLinkFolderStr.equals(json.optString("link_folder"))){
								changedDevName = "." + json.optString("device");
								break;
							}
						}
					}
				//if have usb to check
				}else if(splDevicePath[1].contains(MainActivity.wpdUSB)){
					if (usbCount > 0){
						JSONArray jsonArray = jsonObj.optJSONArray("usb");	//get info
						for(int g = 1; g < jsonArray.length(); g++){
							JSONObject json = jsonArray.optJSONObject(g);
							if(deviceLinkFolderStr != null && deviceLinkFolderStr.equals(json.optString("link_folder"))){
								changedDevName = "." + json.optString("device");
								break;
							}
						}
					}
				}
				// Even when no device matched, the path is rebuilt from its segments, so a
				// trailing slash is dropped.
				if(changedDevName.length() > 0) splDevicePath[2] = changedDevName;
				path = "";
				// Starts at 1 because segment 0 is the empty text before the leading '/'.
				for(int l = 1; l < splDevicePath.length; l++){
					path= path + "/" + splDevicePath[l];
				}
				
				
				}catch (JSONException e) {
					LOG.e(TAG, "[changeDeviceName]" + e.toString());
				}
			}else{
				LOG.d(TAG, "[changeDeviceName]" + resp.getStatusLine().getStatusCode());
			}
		}catch(Exception e){
            LOG.e(TAG, "[changeDeviceName]" + e.toString());
		}
		return path;
	}
	
	/**
	 * Looks up the storage type of the link folder in devicePath from
	 * MainActivity.listStorageData, defaulting to "Format". The default is also returned for a
	 * null path and when productVersion is 0.
	 */
	public String getStorageFormat(String devicePath){
		String storageFormat = "Format";
		
		if(devicePath == null){
            LOG.w(TAG, "[getStorageFormat] devicePath is null");
		}else{
			if(MainActivity.productVersion != 0){
				// After the storage prefix is removed, segment 0 is the SD or USB name and segment
				// 1 the link folder. For example "/T/S/L/x", with T as wpdSto, becomes "S/L/x",
				// giving "L".
				String relativePath = devicePath.replace("/" +MainActivity.wpdSto+ "/", "");
				for(StorageData oneStorageData : MainActivity.listStorageData){
					// There is no break, so when several entries share the link folder the last
					// one wins.
					if(oneStorageData.getLinkFolder().equals(relativePath.split("/")[1]))
						storageFormat = oneStorageData.getType();
				}
				return storageFormat;
			}
		}
		return storageFormat;
	}
	
	/**
	 * Returns free space in bytes for the storage holding devicePath, using one of two gstorage
	 * response formats depending on productVersion. Returns 0 for a null path, a failed request or
	 * unparsable content.
	 */
	public long getFTPFreeSpace(String devicePath){
		long size = 0;
		
		if(devicePath == null){
            LOG.w(TAG, "[getFTPFreeSpace] devicePath is null");
		}else{
			if(MainActivity.productVersion == 0){

                HttpResponse resp = cgi_issue(MainActivity.wpdUrl + "cgi-bin/gstorage",5000);
                if (resp == null) return size;
                if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    HttpEntity entity = null;
                    String htmlContent = null;
                    try {
                        entity = resp.getEntity();
                        htmlContent = EntityUtils.toString(entity);
                    } catch (ParseException e) {
                        LOG.e(TAG, "[getFTPFreeSpace]" + e.toString());
                    } catch (IOException e) {
                        LOG.e(TAG, "[getFTPFreeSpace]" + e.toString());
                    }
                    if (htmlContent == null || !htmlContent.contains("<pre>") || !htmlContent.contains("</pre>")) return size;
                    // The +6 skips the five characters of "<pre>" plus the one character that
                    // follows. Lines are then counted from there.
                    htmlContent = htmlContent.substring(htmlContent.indexOf("<pre>") + 6, htmlContent.indexOf("</pre>"));
                    String[] splitContent = htmlContent.split("\n");
                    
                    // The word "null" anywhere in the block means no storage, giving 0.
                    if(htmlContent.contains("null")){
                        size = 0;
                    }
                    else{
                        if(splitContent.length < 7){
                            // A block with fewer than seven lines gives this fixed value instead
                            // of a measured one.
                            size = 4294967295L;
                        }else{
                            // The seventh line is multiplied by 1000. For example 2048 gives
                            // 2,048,000.
                            size = Long.parseLong(splitContent[6]);
                            size = size*1000;
                        }
                    }
                }else {
                    LOG.d(TAG, "http status: " + resp.getStatusLine().getStatusCode());
                }
				
			}else{

				// JSON format: segment 0 of the relative path picks the "sd" or "usb" array and
				// segment 1 is matched against link_folder, starting at index 1. "available" is
				// multiplied by 1024, so 1000 gives 1,024,000.
				HttpResponse resp = cgi_issue(MainActivity.wpdUrl + "cgi-bin/gstorage",5000);
				if (resp != null && resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					HttpEntity entity = null;
					String htmlContent = null;
					try {
						entity = resp.getEntity();
						htmlContent = EntityUtils.toString(entity);
					} catch (ParseException e) {
                        LOG.e(TAG, "[getFTPFreeSpace]" + e.toString());
					} catch (IOException e) {
                        LOG.e(TAG, "[getFTPFreeSpace]" + e.toString());
					}
					String relativePath = devicePath.replace("/" + MainActivity.wpdSto + "/", "");
					String [] splDevicePath = relativePath.split("/");
					JSONObject jsonObj = null;
					try {
						jsonObj = new JSONObject(htmlContent);
					} catch (JSONException e) {
						e.printStackTrace();
						return size;
					}
						if(splDevicePath[0].equals(MainActivity.wpdSDCard)){
							int sdCount = jsonObj.optInt("sd_count");	//get sd count if no will return 0
							if (sdCount > 0){
								JSONArray jsonArray = jsonObj.optJSONArray("sd");	//get info
								JSONObject json = null;

									for(int k=1;k<jsonArray.length();k++){
										json = jsonArray.optJSONObject(k);
										if(splDevicePath[1].equals(json.optString("link_folder"))){
											size = json.optLong("available") * 1024;
											break;
										}
										
									}
								// Size is still 0 either when no entry matched or when the match
								// reported 0 available. The first entry is then used, and
								// MainActivity.wpdSDDevname and wpdSDCardPath are rewritten to
								// point at it. Other screens that read those fields see the
								// change.
								if(size == 0){
									json = jsonArray.optJSONObject(1);
									MainActivity.wpdSDDevname = ("." + json.optString("device"));
									MainActivity.wpdSDCardPath = "/" + MainActivity.wpdSto + "/" + MainActivity.wpdSDCard + "/" + MainActivity.wpdSDDevname;
									size = json.optLong("available") * 1024;
								}
							}
						}else if(splDevicePath[0].equals(MainActivity.wpdUSB)){
							int usbCount = jsonObj.optInt("usb_count");	//get usb count if no will return 0
							if ( usbCount > 0){
								JSONArray jsonArray = jsonObj.optJSONArray("usb");
								JSONObject json = null;
									for(int k=1;k<jsonArray.length();k++){
										json = jsonArray.optJSONObject(k);
										if(splDevicePath[1].equals(json.optString("link_folder"))){
											size = json.optLong("available") * 1024;
											break;
										}
									}
							}
						}else{
                            LOG.e(TAG, "[getFTPFreeSpace] no device found");
						}
				}
			}
		}
			
		return size;
	}
	
	/**
	 * Returns "ok" on HTTP 200 and null for any other status or error. getResponseCode opens the
	 * connection itself. Only a 7-second connect timeout is set.
	 */
	public String commandRequestInternet(String getUrlStr){
		String str = null;
		URL myurl;
		try {
			myurl = new URL(getUrlStr);
			URLConnection myConn = myurl.openConnection();
			myConn.setConnectTimeout(7000);
			
			if(((HttpURLConnection) myConn).getResponseCode() == HttpURLConnection.HTTP_OK){
				str = "ok";
			}else{
				((HttpURLConnection) myConn).disconnect();
			}
		} catch (Exception e) {
            LOG.e(TAG, "[commandRequestInternet]" + e.toString());
		}
		return str;
	}
	
	/**
	 * Builds a new client for each call with a fixed 5-second connect timeout and the given socket
	 * read timeout. Returns null on protocol or IO failure, so callers that do not check for null
	 * throw inside their own catch-all and report failure that way.
	 */
	private HttpResponse cgi_issue(String url, int respTimeout) {
		HttpResponse resp = null;
		
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = respTimeout;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet request = new HttpGet(url);
		try {
			resp = client.execute(request);
		} catch (ClientProtocolException e1) {
            LOG.e(TAG, "[cgi_issue]" + url + " " + e1.toString());
		} catch (IOException e1) {
            LOG.e(TAG, "[cgi_issue]" + url + " " + e1.toString());
		}
		
		return resp;
	}
	
	
	/*
	 * Returns the response body (the part inside <pre> if present),
	 * or null on a non-200 status or any error.
	 */
	public String commandRequestConnect(String url) {
		
		String str = null;
		HttpEntity entity = null;
		
		try {
			// Uses a 15-second read timeout. The one-argument form has no other difference from
			// the overload below.
			HttpResponse resp = cgi_issue(url,15000);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				entity = resp.getEntity();
				str = EntityUtils.toString(entity);

				if(str.contains("<pre>") && str.contains("</pre>")){
					// The +6 skips "<pre>" and one following character, as in getFTPFreeSpace.
					// Without both tags the whole body is kept.
					str = str.substring(str.indexOf("<pre>") + 6,str.indexOf("</pre>"));
				}
				LOG.d(TAG, "content: " + str);
			} else {
				LOG.d(TAG, "status: " + resp.getStatusLine().getStatusCode());
			}

		} catch (Exception e) {
			LOG.e(TAG, "[commandRequestConnect]" + url + " " + e.toString());
			str = null;
		}
		
		return str;
	}

	/*
	 * Returns the response body (the part inside <pre> if present),
	 * or null on a non-200 status or any error.
	 */
	public String commandRequestConnect(String url, int timeout) {
		
		String str = null;
		HttpEntity entity = null;
		
		try {
			// Same as the one-argument version, with the read timeout supplied by the caller.
			HttpResponse resp = cgi_issue(url,timeout);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				entity = resp.getEntity();
				str = EntityUtils.toString(entity);

				if(str.contains("<pre>") && str.contains("</pre>")){
					str = str.substring(str.indexOf("<pre>") + 6,str.indexOf("</pre>"));
				}
				LOG.d(TAG, "content: " + str);
			} else {
				LOG.d(TAG, "status: " + resp.getStatusLine().getStatusCode());
			}

		} catch (Exception e) {
			LOG.e(TAG, "[commandRequestConnect]" + url + " " + e.toString());
			str = null;
		}
		
		return str;
	}
	
	/**
	 * Same flow as commandRequestConnect with a 5-second read timeout, but the content is not
	 * logged.
	 */
	public String commandRequestBattery(String url){
		String str = null;
		HttpEntity entity = null;

		try{
			HttpResponse resp = cgi_issue(url,5000);
			if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				entity = resp.getEntity();
				str = EntityUtils.toString(entity);
				if(str.contains("<pre>") && str.contains("</pre>")){
					str = str.substring(str.indexOf("<pre>") + 6,str.indexOf("</pre>"));
				}
			}else{
				LOG.d(TAG, "status: " + resp.getStatusLine().getStatusCode());
			}
		}catch(Exception e){
            LOG.e(TAG, "[commandRequestBattery]" + e.toString());
			str = null;
		}
		
		return str;
	}
	
	/**
	 * Returns the full body on 200 without the <pre> trimming, null otherwise. The read timeout is
	 * 5 seconds.
	 */
	public String commandRequestUser(String url){
		String str = null;
		HttpEntity entity = null;
		
		try{
			HttpResponse resp = cgi_issue(url,5000);			
			if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				entity = resp.getEntity();
				str = EntityUtils.toString(entity);
				LOG.d(TAG, "content: " + str);
			}else{
				LOG.d(TAG, "status: " + resp.getStatusLine().getStatusCode());
			}
			
		}catch(Exception e){
            LOG.e(TAG, "[commandRequestUser]" + e.toString());
			str = null;
		}
		
		return str;
	}

	/**
	 * Same as the one-argument version, with the read timeout supplied by the caller.
	 */
	public String commandRequestUser(String url, int timeout){
		String str = null;
		HttpEntity entity = null;
		
		try{
			HttpResponse resp = cgi_issue(url, timeout);			
			if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				entity = resp.getEntity();
				str = EntityUtils.toString(entity);
				LOG.d(TAG, "content: " + str);
			}else{
				LOG.d(TAG, "status: " + resp.getStatusLine().getStatusCode());
			}
			
		}catch(Exception e){
            LOG.e(TAG, "[commandRequestUser]" + e.toString());
			str = null;
		}
		
		return str;
	}
	
	// get admin code and status.
	public String[] commandRequestAdminCode(String url){
		// Returns a pair {code, status}. On 200 it is the body's second line and "200", or
		// MainActivity.administrator if the body has fewer than two lines. On 404 it is
		// MainActivity.administrator and "404". Any other status, a null response or an error
		// gives null.
		String str = null;
		String[] temp = null;
		
		try{
			HttpResponse resp = cgi_issue(url,5000);			
			if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = resp.getEntity();
				String htmlContent = EntityUtils.toString(entity);
				String tempArr[] = htmlContent.split("\n");
				if(tempArr != null && tempArr.length >= 2){
					str = tempArr[1];	//new admin code
				}else{
					str = MainActivity.administrator;
				}
				temp = new String[]{str,Integer.toString(200)};
			}else{
				LOG.d(TAG, "status: " + resp.getStatusLine().getStatusCode());
				if (resp.getStatusLine().getStatusCode() == 404){
					//set new password
					temp = new String[]{MainActivity.administrator,Integer.toString(404)} ;
				}
			}
		}catch(Exception e){
            LOG.e(TAG, "[commandRequestAdminCode]" + e.toString());
		}
		
		return temp;
	}
	
	// get bridge mode and status.
	public String[] commandRequestBridgeMode(String url){
		// Returns {body, "200"} on success and {null, "404"} on a 404, else null. With a null
		// response the status read in the else branch throws, and the catch turns it into null.
		String str = null;
		String[] temp = null;
		
		try{
			HttpResponse resp = cgi_issue(url,5000);
			if(resp != null && resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = resp.getEntity();
				String htmlContent = EntityUtils.toString(entity);
				LOG.d(TAG, "content: " + htmlContent);
				str = htmlContent;	//bridge mode
				temp = new String[]{str,Integer.toString(200)};
			}else{
				LOG.d(TAG, "status: " + resp.getStatusLine().getStatusCode());
				if (resp.getStatusLine().getStatusCode() == 404){
					temp = new String[]{null, Integer.toString(404)} ;
				}
			}
		}catch(Exception e){
            LOG.e(TAG,"[commandRequestBridgeMode]"+url+e.toString());
		}
		
		return temp;
	}
	
	/**
	 * Finishes the pending FTP transfer command. If that fails, it disconnects and reconnects on
	 * port 21 to MainActivity.wpdIP with user "root" and MainActivity.wpdPsd. Returns true if
	 * either the completion or the reconnect succeeded, and false when there is no FTP session.
	 */
	public boolean ftpCompleteCommand(FtpClientModule ftp) {
		boolean ftpSuccess = false;
		
		if (ftp.getFTP() != null) {
			if (!ftp.completePendingCommand()) {
				ftp.disconnect();
                LOG.d(TAG, "FTP Completetion error");
				if(ftp.connect(MainActivity.wpdIP, 21, "root", MainActivity.wpdPsd)){
					ftpSuccess = true;
				}
			} else {
				ftpSuccess = true;
			}
		}
		
		return ftpSuccess;
	}
	
	/**
	 * Shows a dialog with name, path, size, type and, for local files, modification time. The path
	 * hides the "/" + wpdSto prefix. The size uses the same 1024 steps and MainActivity.unit table
	 * as getSizeWithUnit, but with a space before the unit.
	 */
	public void showDetailDialog(Activity activity, final DataStatus dataStatus, boolean isWPD){
		String [] allType = activity.getResources().getStringArray(R.array.Array_Type);

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setIcon(activity.getResources().getDrawable(MainActivity.iconAddress));
		alert.setTitle(activity.getResources().getString(R.string.detail_dialog));
		
		View view = View.inflate(activity, R.layout.dialog_detail, null);
		TextView txtName = (TextView) view.findViewById(R.id.txtName);
		TextView txtPath = (TextView) view.findViewById(R.id.txtPath);
		TextView txtSize = (TextView) view.findViewById(R.id.txtSize);
		TextView txtMime = (TextView) view.findViewById(R.id.txtMime);
		TextView txtDate = (TextView) view.findViewById(R.id.txtDate);
		TextView txtModified = (TextView) view.findViewById(R.id.txtModified);

		txtName.setText(dataStatus.getOnlyName());
		txtPath.setText(dataStatus.getPath().replace("/" + MainActivity.wpdSto, ""));
		String unit = "bytes";
		double tempSize = Double.parseDouble(Long.toString(dataStatus.getSize()));
		int unitCount = 0;
		while(tempSize > 1024){
			tempSize /= 1024;
			unit = MainActivity.unit[++unitCount];
		}
		txtSize.setText(String.format("%01.1f",tempSize)+" "+unit);
		
		//show mime
		if(dataStatus.getType() == 0){
			txtMime.setText(allType[0]);
		}else{
			txtMime.setText(dataStatus.getExt());
		}
		
		//show & hide date
		if (isWPD){
			txtModified.setVisibility(View.GONE);
			txtDate.setVisibility(View.GONE);
		}else{
			// getTime is multiplied by 1000L, which treats it as seconds, and the long literal
			// keeps the multiply from overflowing int. The Date getters use the local time zone:
			// getYear counts from 1900 and getMonth from 0, hence the +1900 and +1.
			Date fileDate = new Date(dataStatus.getTime()*1000L);
			String monthDayTime = String.format("%04d/%02d/%02d %02d:%02d", fileDate.getYear()+1900,fileDate.getMonth()+1, 
					fileDate.getDate(), fileDate.getHours(), fileDate.getMinutes());
			txtDate.setText(monthDayTime);
		}

		alert.setView(view);	
		// The empty listener still gives an OK button, and clicking it closes the dialog.
		alert.setPositiveButton(activity.getResources().getString(R.string.dialog_ok),
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
				}
			}
		);
		alert.show();
	}
	
	/**
	 * Builds a help dialog from three groups of string arrays, with the first group chosen by
	 * productVersion. Each group's names array is paired by index with its details array, so each
	 * details array must be at least as long as its names array.
	 */
	public void helpView(final Activity activity, final int from){
        final int comeFrom = from;
		//set main listview
		List<List<HelpItem>> mData = new ArrayList<List<HelpItem>>();
		int[] mDetailIds = new int[]{R.array.usage_list_detail, R.array.network_list_detail, R.array.qa_list_detail};
		int[] mGroupArrays;
		
		if(MainActivity.productVersion == 0){
			mGroupArrays = new int[]{R.array.usage_list_a2, R.array.network_list, R.array.qa_list};
		}else{
			mGroupArrays = new int[]{R.array.usage_list_a4, R.array.network_list, R.array.qa_list};
		}
		
		for (int i = 0; i < mGroupArrays.length; i++) {
			List<HelpItem> list = new ArrayList<HelpItem>();
			String[] childs = activity.getResources().getStringArray(mGroupArrays[i]);
			String[] details = activity.getResources().getStringArray(mDetailIds[i]);
			for (int j = 0; j < childs.length; j++) {
				HelpItem item = new HelpItem(childs[j], details[j]);
				list.add(item);
			}

			mData.add(list);
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setIcon(activity.getResources().getDrawable(MainActivity.iconAddress));
		alert.setTitle(activity.getResources().getString(R.string.menu_help));
		
		final View view = View.inflate(activity, R.layout.dialog_help_list_view, null);
		ExpandableListView helpList = (ExpandableListView) view.findViewById(R.id.helpList);			
		final HelpExpandAdapter mAdapter = new HelpExpandAdapter(activity, mData);
		helpList.setAdapter(mAdapter);
		// FOCUS_AFTER_DESCENDANTS lets focusable child rows take focus before the list itself.
		helpList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		helpList.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
			// Each click builds a new dialog titled with the item's name. Group 0 children 0, 2
			// and 3 and group 1 children 0 and 1 show a layout. Group 0 child 1 opens
			// HelpNavigationActivity with "comeFrom" set to from. Other positions show nothing.
			// Returning true marks the click as handled.
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
				HelpItem item = mAdapter.getChild(groupPosition, childPosition);
				
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setIcon(activity.getResources().getDrawable(MainActivity.iconAddress));
				alert.setTitle(item.getName());
				
				switch (groupPosition) {
				case 0: // Use Usage
					switch (childPosition) {
					case 0: // operation
						View view = View.inflate(activity, R.layout.help_operation_fragment, null);
						alert.setView(view);
						alert.setNegativeButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {}
						});
						alert.show();
						break;
					case 1: // navigation
						// In this case the dialog built above is never shown; only the activity
						// starts.
						Intent intent = new Intent();
                        intent.setClass(activity, HelpNavigationActivity.class);
                        intent.putExtra("comeFrom", comeFrom);
                        activity.startActivity(intent);
						break;
					case 2: // wifi_bridge
						View viewBridge = View.inflate(activity, R.layout.help_wifi_bridge_fragment, null);
						alert.setView(viewBridge);
						alert.setNegativeButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {}
						});
						alert.show();
						break;
					case 3: // differential_backup
						View viewBackup = View.inflate(activity, R.layout.help_differential_backup_fragment, null);
						alert.setView(viewBackup);
						alert.setNegativeButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {}
						});
						alert.show();
						break;
					}
					break;
				case 1: // Network Connection
					switch (childPosition) {
					case 0: // standard mode
						View viewStandard = View.inflate(activity, R.layout.help_standard_mode_fragment, null);
						alert.setView(viewStandard);
						alert.setNegativeButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {}
						});
						alert.show();
						break;
					case 1: // nas mode
						View viewNas = View.inflate(activity, R.layout.help_nas_mode_fragment, null);
						alert.setView(viewNas);
						alert.setNegativeButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {}
						});
						alert.show();
						break;
					}
					break;
				case 2: // Q & A
					switch (childPosition) {
					case 0: // question 1
						break;
					}
					break;
				}
				return true;
			}
		});
		
		alert.setView(view);	
		// The empty listener still gives a cancel button that closes the dialog.
		alert.setNegativeButton(activity.getResources().getString(R.string.dialog_cancel),
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					// cancel
				}
			}
		);
		alert.show();
	}
}
