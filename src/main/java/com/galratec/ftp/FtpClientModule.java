/*
 * Wraps a single Apache Commons Net FTPClient stored in the field ftp, which connect creates and
 * configures for later calls to use. connect must succeed first: most methods check ftp for null
 * and return false or null, but completePendingCommand, allocate, checkDirExists, checkFileExists,
 * changeParentDir, the stream methods and getLocalAddress call it directly. The server's working
 * directory is shared state: changeWorkDir, getListDirectory(path), checkDirExists and
 * createFolders move it, and relative names in listings and transfers resolve against it. Most
 * IOExceptions are logged under TAG or swallowed and become false or null.
 */
package com.galratec.ftp;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Scanner;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpClientModule {
	final String TAG = "FtpClientModule";
	/**
	 * Token positions in the whitespace-split STAT reply that getFileStatus reads; they are also
	 * its switch cases, so which=7 returns the token at index 7.
	 */
	public static final int fileSize = 7;
	public static final int month = 8;
	public static final int day = 9;
	public static final int year = 10;
	public static final int name = 11;
	
	/**
	 * Applied after login in connect (1024*50 = 51200 bytes); being static and non-final, a change
	 * affects only connections made afterwards.
	 */
	public static int bufferSize = 1024*50;
	
	FTPClient ftp = null;
	public FtpClientModule(){
		
	}
	
	/**
	 * @return if it is connected to ftp
	 */
	public boolean isConnect(){
		return ftp == null ? false : ftp.isConnected();
	}
	public boolean isAvailable(){
		return ftp == null ? false : ftp.isAvailable();
	}
	public FTPClient getFTP(){
		return ftp;
	}
	/**
	 * Finishes a transfer started by retrieveFileStream or storeFileStream once the caller has
	 * closed the stream; an IOException is logged and reported as false.
	 */
	public boolean completePendingCommand(){
		boolean state = false;
		try {
			state = ftp.completePendingCommand();
		} catch (IOException e) {

			Log.e(TAG, "FTPcomplete error: "+e.toString());
		}
		return state;
	}
	public boolean allocate(int bytes) throws IOException{
		Log.d(TAG, "allocate bytes: "+bytes);
		return FTPReply.isPositiveCompletion(ftp.allo(bytes));
	}
	
	/**
	 * Each call builds a fresh client and replaces the field; the config key selects the system
	 * type used to parse listings, and the connect timeout is 10000 ms.
	 */
	public boolean connect(String address, int port, String user,String pwd){
		boolean result = false;
		try {
			ftp = new FTPClient();
			FTPClientConfig conf = new FTPClientConfig("TYPE: L8");
			ftp.configure(conf);
			ftp.setControlEncoding("utf-8");
			ftp.setAutodetectUTF8(true);
			ftp.setConnectTimeout(10000);
			ftp.connect(address, port);
			result = ftp.login(user, pwd);
			if(result){
				// Passive mode and buffer size are set only after a successful login; the reply
				// check then tests the code left by the login command.
				ftp.enterLocalPassiveMode();
				ftp.setBufferSize(bufferSize);
				int reply = ftp.getReplyCode();
				if(!FTPReply.isPositiveCompletion(reply)){ //判断返回信息是否支持
					ftp.disconnect();
					ftp = null;
					result = false;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "FTP connect error: "+e.toString());
		}
		return result;
	}

	/**
	 * disconnect from FTP Server
	 */
	public boolean disconnect(){
		boolean state = false;
		if(ftp == null){
			state = true;
		}else{
			try {
				if(ftp.isConnected()){
					state = ftp.logout();
					ftp.disconnect();
				}
			}catch (IOException e) {
				try {
					ftp.disconnect();
				} catch (IOException ignored) {
				}
			}
		}
		return state;
	}

	/**
	 * check whether if the directory is existed or not
	 * @param dirPath
	 * @return
	 * @throws IOException
	 */
	public boolean checkDirExists(String dirPath) throws IOException{
		// Only reply 550 counts as missing, so any other code is treated as existing; when the
		// change succeeds, the working directory stays moved.
		ftp.changeWorkingDirectory(dirPath);
		int returnCode = ftp.getReplyCode();
		if (returnCode == 550) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * to check whether is a file
	 * @param fname
	 * @return
	 * @throws IOException
	 */
	public boolean checkFileExists(String fname) throws IOException{
		// Probes by starting a download; an opened stream is closed and the pending command
		// completed so the control connection can take the next command.
		InputStream inputStream= ftp.retrieveFileStream(fname);  
		int returnCode=ftp.getReplyCode();  
		if(inputStream!=null) {
			inputStream.close();
			ftp.completePendingCommand();
		}
		if(inputStream!=null && returnCode!=550) {  
			return true;  
		}
		return false;  
	}

	public boolean createFile(String path){
		boolean state = false;
		try {
			if(ftp != null){
				// Makes the path absolute; an empty path makes substring throw, which this catch
				// does not handle. state reports only that MKD ran without an IOException, not
				// whether it succeeded.
				path = path.substring(0, 1).equals("/") ? path : "/"+path;
				ftp.makeDirectory(path);
				state = true;
			}
		} catch (IOException e) {
			Log.e(TAG,"[createFile]");
		}
		return state;
	}
	/**
	 * Extends olddir one segment at a time and skips empty segments; for example, olddir "/a" and
	 * newdir "b//c" check and create "/a/b", then "/a/b/c".
	 */
	public boolean createFolders(String olddir, String newdir){
		boolean state = false;
		try {
			if(ftp != null){
				ftp.changeWorkingDirectory(olddir);
				String dirs[] = newdir.split("/");
				for(String p : dirs){
					if(!p.equals("")){
						olddir += "/"+p;
						if(!checkFileExists(olddir)){
							ftp.makeDirectory(olddir);
						}
					}
				}
				state = true;
			}
		} catch (IOException e) {
			Log.e(TAG,"[createFolders]");
		}
		return state;
	}

	/**
	 * Lists the current working directory; returns null when not connected or on IOException.
	 */
	public String[] getListName(){
		String[] list = null;
		if(ftp != null){
			try {
				list = ftp.listNames();
			} catch (IOException e) {
			}
		}
		return list;
	}
	public FTPFile[] getListFile(){
		FTPFile[] list = null;
		if(ftp != null){
			try {
				list = ftp.listFiles();
			} catch (IOException e) {
			}
		}
		return list;
	}
	public FTPFile[] getListDirectory(){
		FTPFile[] list = null;
		if(ftp != null){
			try {
				list = ftp.listDirectories();
			} catch (IOException e) {
			}
		}
		return list;
	}
	public FTPFile[] getListDirectory(String path){
		FTPFile[] list = null;
		if(ftp != null){
			path = path.substring(0, 1).equals("/") ? path : "/"+path;
			try {
				// A failed change is only logged, so the listing that follows is of whichever
				// directory is current.
				if(!ftp.changeWorkingDirectory(path)){ //move to a specific directory
					Log.e(TAG,"[getListDirectory] "+path);
				}
				list = ftp.listDirectories();
			} catch (IOException e) {
				Log.e(TAG,"[getListDirectory] "+e.toString()+" ;"+"ftp="+(ftp==null?"null":" not null"));
			}
		}
		return list;
	}
	public boolean changeWorkDir(String path){
		boolean state = false;
		if(ftp != null){
			path = path.substring(0, 1).equals("/") ? path : "/"+path;
			try {
				if(!(state = ftp.changeWorkingDirectory(path))){
					Log.e(TAG,"[changeWorkDir]"+" path:"+path);
				}
			} catch (IOException e) {
				Log.e(TAG,"[changeWorkDir]"+e.toString()+" ;"+"ftp="+(ftp==null?"null":" not null"));
			}
		}
		return state;
	}
	public boolean changeParentDir(){
		boolean state = false;
		try {
			state = ftp.changeToParentDirectory();
		} catch (IOException e) {
		}
		return state;
	}
	
	
	
	public boolean downloadFile(String srcFilename, String destFilename){
		boolean result = false;
		FileOutputStream fileOutStream;
		if(ftp != null){
			if(srcFilename == null || destFilename == null){
				return result;
			}
			try {
				// The local file is created or truncated before the transfer starts; finally
				// closes it even if retrieveFile throws.
				File file = new File(destFilename);
				fileOutStream = new FileOutputStream(file);
				try {
					result = ftp.retrieveFile(srcFilename, fileOutStream);
				} finally {
					fileOutStream.close();
				}

			} catch (IOException e) {
				Log.e(TAG,"[downloadFile] "+e.toString());
			}
		}
		return result;
	}
	public boolean downloadFile(String fileName, String path, String saveAsFileName){
		boolean result = false;
		FileOutputStream fileOutStream;
		if(ftp != null){
			if(fileName == null || path == null){
				return result;
			}
			try {
				File file;
				if(saveAsFileName == null){
					// The local path is plain concatenation, so path needs a trailing separator,
					// e.g. "/sdcard/" + "a.txt"; the remote name is always fileName.
					file = new File(path+fileName);
				}else{
					file = new File(path+saveAsFileName);
				}
				fileOutStream = new FileOutputStream(file);
				try {
					result = ftp.retrieveFile(fileName, fileOutStream);
				} finally {
					fileOutStream.close();
				}

			} catch (IOException e) {
				Log.e(TAG,"[downloadFile] "+e.toString());
			}
		}
		return result;
	}
	/**
	 * Raw transfer streams: the caller must close them and then call completePendingCommand before
	 * issuing further commands.
	 */
	public InputStream retrieveFileStream(String filename) throws IOException{
		return ftp.retrieveFileStream(filename);
	}
	public OutputStream storeFileStream(String filename) throws IOException{
		return ftp.storeFileStream(filename);
	}
	public boolean storeFile(String fileName, InputStream is){
		boolean result = false;
		if(ftp != null){
			if(fileName == null ){
				return result;
			}
			try {
				// The caller still owns the input stream, and it is not closed here.
				result = ftp.storeFile(fileName, is);
			} catch (IOException e) {
				Log.e(TAG,"[storeFile]"+e.toString()+"");
			}
		}
		return result;
	}
	public boolean appendFile(String fileName, InputStream is){
		boolean result = false;
		if(ftp != null){
			if(fileName == null ){
				return result;
			}
			try {
				result = ftp.appendFile(fileName, is);
			} catch (IOException e) {
				Log.e(TAG,"[appendFile]"+e.toString()+"");
			}
		}
		return result;
	}

	public boolean uploadFile(String fileName, String path, String saveAsFileName){
		boolean result = false;
		if(ftp != null){
			if(fileName == null ||path == null){
				return result;
			}
			try {
				File file;
				if(saveAsFileName == null){
					// saveAsFileName names the local source file here, while the remote name is
					// always fileName.
					file = new File(path+fileName);
				}else{
					file = new File(path+saveAsFileName);
				}
				FileInputStream fileInputStream = new FileInputStream(file);
				try {
					result = ftp.storeFile(fileName, fileInputStream);
				} finally {
					fileInputStream.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "[uploadFile] 1 "+e.toString()+"");
			}
		}
		return result;
	}
	public boolean uploadFile(File srcFile, String destFilename){
		boolean result = false;
		if(ftp != null){
			if(srcFile == null ){
				return result;
			}
			try {
				FileInputStream fileInputStream = new FileInputStream(srcFile);
				try {
					result = ftp.storeFile(destFilename, fileInputStream);
				} finally {
					fileInputStream.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "[uploadFile] 2 "+e.toString()+"");
			}
		}
		return result;
	}
	public boolean deleteFile(String fileName){
		boolean isDelete = false;
		if(ftp != null){
			if(fileName == null ){
				return isDelete;
			}
			try {
				isDelete = ftp.deleteFile(fileName);
			} catch (IOException e) {
				Log.e(TAG, "delete error:"+e.toString());
				e.printStackTrace();
			}
		}
		return isDelete;
	}
	public String getFileStatus(String path,String fileName,int which){
		String info = null;
		if(ftp != null){
			if(fileName == null ){
				return info;
			}
			try {
				// Sends STAT for path+fileName and splits the reply on whitespace. A which value
				// outside the five constants returns null, and a reply with fewer tokens than the
				// index makes get throw an exception that this catch does not handle.
				String str = ftp.getStatus(path+fileName);
				Log.d(TAG, "status:"+str);
				ArrayList<String> a_str = new ArrayList<String>();
				Scanner scanner = new Scanner(str);
				while(scanner.hasNext()){
					a_str.add(scanner.next());
				}
				for(int i=0;i<a_str.size();i++){
					Log.d(TAG, "status:"+a_str.get(i));
				}
				switch (which) {
				case fileSize:
					info = a_str.get(fileSize);
					break;
				case month:
					info = a_str.get(month);
					break;
				case day:
					info = a_str.get(day);
					break;
				case year:
					info = a_str.get(year);
					break;
				case name:
					info = a_str.get(name);
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return info;
	}
	public InetAddress getLocalAddress(){
		return ftp.getLocalAddress();
	}
	public String printWorkingDirectory(){
		String info = null;
		try {
			// Any exception, including a NullPointerException before connect, is printed and
			// yields null.
			info = ftp.printWorkingDirectory();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return info;
	}
}
