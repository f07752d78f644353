/*
 * Shows a full-screen splash image chosen by orientation, then moves on after two seconds.
 * LauncherThread sleeps and then posts gotoMain or finish to mHandler. The choice depends on
 * isBack, which is set by onPause, Back and the Home key and cleared by onResume. gotoMain starts
 * MainActivity, and both paths close this activity.
 */
package com.galratec.wpd_media;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class LauncherActivity extends Activity {

	ImageView imgLauncher;
	/**
	 * Read by LauncherThread after its sleep; true means the user left, so the main screen is not
	 * opened.
	 */
	boolean isBack = false;
	
	final String TAG = "LauncherActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_launcher);

		imgLauncher = (ImageView) this.findViewById(R.id.imgLauncher);

		// Portrait uses index_Address and landscape index_land_Address; onConfigurationChanged
		// makes the same choice when the orientation changes.
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			imgLauncher.setImageResource(MainActivity.index_Address);
		} else {
			imgLauncher.setImageResource(MainActivity.index_land_Address);
		}
		

		
		thread = new LauncherThread();
		thread.start();
		
	}

	Thread thread;
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			imgLauncher.setImageResource(MainActivity.index_Address);
		} else {
			imgLauncher.setImageResource(MainActivity.index_land_Address);
		}

	}


	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Set on pause and cleared on resume, so only the state at the two-second mark counts:
		// paused at 1 s and resumed at 1.5 s still opens the main screen.
		isBack = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isBack = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		isBack = true;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Below Ice Cream Sandwich the window type becomes TYPE_KEYGUARD, which goes with the
		// KEYCODE_HOME check in onKeyDown.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_HOME) {
			isBack = true;
		}

		return super.onKeyDown(keyCode, event);

	}


	// shows the splash for two seconds, then opens the main screen unless the user left
	class LauncherThread extends Thread {
		public void run() {
			try {
				// If interrupted, the thread still goes on to post a message.
				sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (isBack) {
				Message msg = new Message();
				msg.what = finish;
				mHandler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = gotoMain;
				mHandler.sendMessage(msg);
			}
		}
	}

	private final int gotoMain = 0;
	private final int finish = 1;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case gotoMain: {

				Intent main = new Intent();
				main.setClass(LauncherActivity.this, MainActivity.class);
				startActivity(main);
				// The splash closes after starting MainActivity, so Back from the main screen does
				// not return to it.
				LauncherActivity.this.finish();
			}
				break;

			case finish:
				LauncherActivity.this.finish();
				break;
			}
			super.handleMessage(msg);
		}
	};

}
