package com.galratec.wpd_media;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.galratec.ftp.FtpClientModule;
import com.galratec.wifi.WifiConnection;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.net.ftp.FTPFile;
import org.panel.Panel;

@SuppressLint("NewApi")
public class MainActivity extends SlidingFragmentActivity implements
		ActionBar.OnNavigationListener, ViewPager.OnPageChangeListener, Panel.OnPanelListener {
	public static String wpdIP = wpdDefaultIP;
	/**
	 * wpdUrl is built once from wpdIP when the class loads, so assigning wpdIP later does not
	 * change it; it must be rebuilt by hand.
	 */
	public static String wpdUrl = "http://" + wpdIP + "/";
	public static String wpdPsd = "root";
	public static int productVersion = 0;
	public static FtpClientModule ftpCM;
	WifiManager wifiManager;
	ConnectivityManager connectManager;
	SharedPreferences passPrefs;
	BroadcastReceiver receiver;
	WifiConnection connection;
	UsefulClass useful = new UsefulClass();
	
/** 检查固件版本*/	
	public String getFirmVersion(){
		String isVersion = null;
		InputStream ft_inputStream = null;
		DataInputStream inputStream = null;
		BufferedReader reader = null;
		boolean isSuccess = true;
		//Ftp登陆
		if (ftpCM == null) {
			ftpCM = new FtpClientModule();
			 isSuccess = ftpCM.connect(
					MainActivity.wpdIP, 21, "root", wpdPsd);
		}else{
			// The static client is reused across calls and is only dropped and reconnected when it
			// reports it is no longer connected or available.
			if(!(ftpCM.isConnect() && ftpCM.isAvailable())){
				 ftpCM.disconnect();
				 isSuccess = ftpCM.connect(
						 MainActivity.wpdIP, 21, "root", wpdPsd);
			}
		}
		// Callers get null when the FTP login fails, even for product 1, which does not use FTP.
		if(!isSuccess){
			return null;
		}else{
			// productVersion picks the source: 0 reads /etc/versionNumber over FTP, 1 asks the
			// gversion CGI over HTTP, any other value reads the hidden files under /tmp/www over
			// FTP.
			if(productVersion==0){
				try {
						// The name check means a file is read only when the listing shows it
						// exists.
						FTPFile[] fs = ftpCM.getFTP().listFiles("/etc/versionNumber");
						for (FTPFile f : fs) {
							if (f.getName().equals("versionNumber")) {
								ft_inputStream = ftpCM.retrieveFileStream("/etc/versionNumber");
								if(ft_inputStream!=null){
									inputStream = new DataInputStream(ft_inputStream);
									reader = new BufferedReader(new InputStreamReader(inputStream));
									isVersion = reader.readLine().trim();
									ft_inputStream.close();
									inputStream.close();
									reader.close();
								}
								break;
							}
						}
						// retrieveFileStream leaves the transfer open; it has to be completed here
						// before the next listFiles can be sent on the same connection.
						ftpCM.getFTP().completePendingCommand();
						fs = ftpCM.getFTP().listFiles("/tmp/www/version");
						for (FTPFile f : fs) {
							if (f.getName().equals("version")) {
								ft_inputStream = ftpCM.retrieveFileStream("/tmp/www/version");
								if(ft_inputStream!=null){
									inputStream = new DataInputStream(ft_inputStream);
									reader = new BufferedReader(new InputStreamReader(inputStream));
									// The second file's first line is appended after a newline,
									// giving two lines, such as "1.2\n3.4".
									isVersion += "\n"+reader.readLine().trim();
									ft_inputStream.close();
									inputStream.close();
									reader.close();
								}
								break;
							}
						}
						ftpCM.getFTP().completePendingCommand();
				} catch (Exception e) {
					LOG.e("MainActivity","get version error:"+e.toString());
					// Any failure in either read returns null, dropping a first line that was
					// already read.
					isVersion = null;
				}finally{
					try{
						if(ft_inputStream != null){
							ft_inputStream.close();
						}
						if(inputStream != null){
							inputStream.close();
						}
						if(reader != null){
							reader.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}else if (productVersion==1) {
				isVersion = useful.commandRequestConnect(MainActivity.wpdUrl+"cgi-bin/gversion");
			}else{
				try {
					FTPFile[] fs = ftpCM.getFTP().listFiles("/tmp/www/.subversion");
					for (FTPFile f : fs) {
						if (f.getName().equals(".subversion")) {
							ft_inputStream = ftpCM.retrieveFileStream("/tmp/www/.subversion");
							if(ft_inputStream!=null){
								inputStream = new DataInputStream(ft_inputStream);
								reader = new BufferedReader(new InputStreamReader(inputStream));
								isVersion = reader.readLine().trim();
								ft_inputStream.close();
								inputStream.close();
								reader.close();
							}
							break;
						}
					}
					ftpCM.getFTP().completePendingCommand();
					fs = ftpCM.getFTP().listFiles("/tmp/www/.version");
					for (FTPFile f : fs) {
						if (f.getName().equals(".version")) {
							ft_inputStream = ftpCM.retrieveFileStream("/tmp/www/.version");
							if(ft_inputStream!=null){
								inputStream = new DataInputStream(ft_inputStream);
								reader = new BufferedReader(new InputStreamReader(inputStream));
								isVersion += "\n"+reader.readLine().trim();
								ft_inputStream.close();
								inputStream.close();
								reader.close();
							}
							break;
						}
					}
					ftpCM.getFTP().completePendingCommand();
				} catch (Exception e) {
					LOG.e("MainActivity","get version error:"+e.toString());
					isVersion = null;
				}finally{
					try {
						if(ft_inputStream != null){
							ft_inputStream.close();
						}
						if(inputStream != null){
							inputStream.close();
						}
						if(reader != null){
							reader.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
		return isVersion;
	}
	public void initialConnect(boolean showWifi){
		connection = new WifiConnection(this, wifiManager, connectManager,
				receiver, passPrefs, null, this, showWifi);
	}

}
