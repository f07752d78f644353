/*
 * Plays a list of audio files through a bound AudioService and shows progress, volume, cover art
 * and a song list. onCreate takes the file lists from the launching intent, or from the Bundle
 * retained across a configuration change. When names are missing it builds name lists capped at
 * listMax entries plus a shuffled order, and it splits the start file into a folder (audioPath)
 * and a bare name (oneFilePath). onResume starts or binds the service; on connection the lists go
 * to it with a refresh command and AudioThread starts. AudioThread polls the service each second
 * and posts updateUI to mHandler. Button handlers send numbered commands through playControl and
 * clear isInitialChange so the next update redraws the per-song parts.
 */
package com.galratec.wpd_media;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.galratec.arithmetic.DataStatus;
import com.galratec.arithmetic.MetaData;
import com.galratec.arithmetic.YoutubeData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.holoeverywhere.app.AlertDialog;

/**
 * Registers itself as the song list's item listener in setListeners, so taps on a row arrive in
 * onItemClick.
 */
public class AudioPlayerActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {
	static final public String TAG="AudioPlayerActivity";
	//-------------------------------------------------------- UI ----------------------------------------
	SeekBar seekBarPlay,seekBarSound;
	TextView txtPlaying,txtTotalTime,txtCurrentTime;
	ImageView imagePlay,imageRewind,imageForward,imgCover,imgBack,imgExit,imgMusixLyrics,imgYoutube,imgShuffle,imgRepeat;
	ListView listMusic;
	ProgressBar progressStream;
	//---------------------------------------------------- Class files------------------------------------
	AudioManager audioManager;
	MediaPlayer mediaPlayer;
	UsefulClass useful=new UsefulClass();
	MusicListAdapter adapter;
	//---------------------------------------------------- Thread files------------------------------------
	Handler handler;
	Thread thread;
	SoundThread soundThread;
	AudioThread audioThread;
	//------------------------------------------------adjust parameters in the below ----------------------------------------
	PopupWindow popupWindow;
	/**
	 * Command codes passed as the first argument of audioService.playControl; terminate is also
	 * sent as the "command" extra of the broadcast in onPause.
	 */
	public static final int pause=1;
	public static final int play=0;
	public static final int forward=2;
	public static final int rewind=3;
	public static final int stop=4;
	public static final int seek=5;
	public static final int playother=6;
	public static final int terminate=7;
	public static final int repeat=8;
	public static final int shuffle=9;
	public static final int refresh=10;
	public static final int resume=11;
	public static final int pause_by_video=12;
	/**
	 * Position of the playing file in listFilePath, or -1 when indexOf finds no match; it indexes
	 * listMusicMeta and listFileStatus in the search handlers, which check for -1 first.
	 */
	int currentIndex;
	/**
	 * After onCreate this holds only a bare file name, the form stored in listFilePath and
	 * listShufflePath, so indexOf lookups match.
	 */
	String oneFilePath,baseName;
	/**
	 * Milliseconds, as showTime divides by 1000; written by AudioThread from the service and read
	 * by the updateUI case on the main thread.
	 */
	long totalTime,currentTime;
	/**
	 * Local copies of the service's play modes; AudioThread overwrites them every second with the
	 * service's values.
	 */
	boolean isRepeatAll,isRepeatOne,isShuffle;
	/**
	 * Cap on how many entries onCreate keeps when it builds the name lists itself; anything past
	 * it is dropped from the end.
	 */
	int listMax=500;
	/**
	 * Once a cover load fails, further cover loads are skipped until a song change resets this
	 * flag.
	 */
	boolean isLoadCoverError;
	/**
	 * False means the next updateUI message does the once-per-song work (cover, mode icons, list
	 * scroll) and then sets it true. playNext, the rewind handler, onItemClick and onResume clear
	 * it.
	 */
	public boolean isInitialChange;
	//--------------------------------------------------Flow -----------------------
	boolean isWPD;
	/**
	 * Bare file names parallel to listFileStatus; the adapter counts rows from this list but takes
	 * row text from listFileStatus.
	 */
	ArrayList<String>listFilePath;
	ArrayList<DataStatus> listFileStatus,listShuffleStatus;
	ArrayList<String>listShufflePath;
	/**
	 * Used for cover art only when its size equals listFilePath's, and for search keywords only
	 * when it has an entry at currentIndex.
	 */
	ArrayList<MetaData> listMusicMeta;
	/**
	 * Folder part of the path, ending with a separator if the original path had one; the service
	 * gets it together with the bare name.
	 */
	String audioPath;
	//-------------------------------------------------Program Parameters -----------------------------
	int listSize,listFileSize=0,listShuffleSize=0;
	/**
	 * When true, the play and forward buttons move to the next song and clear the flag.
	 */
	public boolean isLastSong=false;
	//-------------------------------------------------- for service control------------------------------
	AudioService audioService;
	//-------------------------------------------------- for ping Internet ---------------------------------------
	Runnable runnableInternet=new Runnable(){
		public void run() {
			if(!MainActivity.ping(MainActivity.wwwName))	{	
				Message msg=new Message();
				msg.what=withoutInternet;
				mHandler.sendMessage(msg);			
			}
			else{
				Message msg=new Message();
				msg.what=withInternet;
				mHandler.sendMessage(msg);
			}					
		}
	};
	/**
	 * Message codes for mHandler; a separate number space from the playControl command codes.
	 */
	final int withInternet=0;
	final int withoutInternet=1;
	final int updateUI=2;
	final int soundUI=3;
	/**
	 * Created during field setup on the main thread, so messages from AudioThread, SoundThread and
	 * the ping thread are handled on the main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {    	
			switch (msg.what) {
			case withInternet:
				imgMusixLyrics.setVisibility(View.VISIBLE);
				imgYoutube.setVisibility(View.VISIBLE);	
				break;
			case withoutInternet:
				imgMusixLyrics.setVisibility(View.GONE);
				imgYoutube.setVisibility(View.GONE);	
				break;							
			// Redraws both times, asks the service for the current file name and recomputes
			// currentIndex from it, so the screen follows song changes the service makes by
			// itself.
			case updateUI:
				txtCurrentTime.setText(showTime(currentTime));
				txtTotalTime.setText(showTime(totalTime));
				oneFilePath=audioService.getNowPlay();
				if(oneFilePath!=null)
				{
					currentIndex=listFilePath.indexOf(oneFilePath);
					txtPlaying.setText(useful.getOnlyFileName(oneFilePath));
					if(totalTime!=0)
						seekBarPlay.setMax(Integer.parseInt(Long.toString(totalTime)));
					if(audioService.isPlaying())
					{
						seekBarPlay.setProgress(Integer.parseInt(Long.toString(currentTime)));	
						imagePlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_pause));
					}
					else
					{
						seekBarPlay.setProgress(Integer.parseInt(Long.toString(currentTime)));
						imagePlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_play));
					}
					txtPlaying.setSelected(true);
					// Runs once per song change, because isInitialChange is set true right away.
					if(!isInitialChange)//每次换歌只初始化一次
					{
						isInitialChange=true;
						if(!isWPD)//读取mp内部cover图片的前提是音乐不是Ｗpd格式
						{
							// Reads album art only when metadata lines up one-to-one with
							// listFilePath, the entry exists, and no earlier load failed.
							if(currentIndex>=0&&listMusicMeta!=null&&listMusicMeta.size()==listFilePath.size()&&listMusicMeta.get(currentIndex)!=null&& !isLoadCoverError)
							{
								// The album ID is appended as the last path segment; for example,
								// album ID 7 gives the albumart URI ending in /7.
								Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
								Uri uri = ContentUris.withAppendedId(sArtworkUri, listMusicMeta.get(listFilePath.indexOf(oneFilePath)).getAlbumID()); 
								ContentResolver res = getContentResolver();
								InputStream coverStream=null;
								try {
									coverStream = res.openInputStream(uri);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									isLoadCoverError=true;
								}
								if(coverStream!=null)
								{
									try {
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inJustDecodeBounds = true;
										if(options.outHeight==-1 ||options.outWidth==-1)
										{
											imgCover.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_default));
										}
										else
										{
											// Decodes the full image at its original size, since a
											// sample size of 1 means no downscaling.
											options.inJustDecodeBounds = false;
											options.inSampleSize=1;//设置采样率
										    imgCover.setImageBitmap(BitmapFactory.decodeStream(coverStream,null,options));
										}
									} catch (Exception e) {
										e.printStackTrace();
										isLoadCoverError=true;
										imgCover.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_default));
									} 							
								}
								else
								{
									imgCover.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_default));
								}
								// The stream is closed in all three cases once decoding is over.
								if(coverStream!=null)
								{
									try {
										coverStream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}	
						}
						// Only three of the four flag combinations pick an icon; with both flags
						// true the icon is left as it was.
						if(isRepeatAll&&!isRepeatOne)
							imgRepeat.setImageResource(R.drawable.ic_music_repeating);
						else if(!isRepeatAll&&isRepeatOne)
							imgRepeat.setImageResource(R.drawable.ic_music_repeatone);
						else if(!isRepeatAll&&!isRepeatOne)
							imgRepeat.setImageResource(R.drawable.ic_music_repeat);	
						if(isShuffle)
							imgShuffle.setImageResource(R.drawable.ic_music_shuffling);
						else
							imgShuffle.setImageResource(R.drawable.ic_music_shuffle);		
						// Redraws the rows so the highlight moves to the new song, then scrolls
						// the list to it.
						adapter.notifyDataSetChanged();
						listMusic.setSelection(currentIndex);
					}
				}
				break;
			// Keeps the volume bar in step with the system music volume, for example after
			// hardware key presses.
			case soundUI:
				seekBarSound.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Intent extras are read first; a Bundle from onRetainCustomNonConfigurationInstance replaces
	 * all of them after a rotation. Views are then found, flags reset, listeners wired and the
	 * adapter attached, in that order, since the listeners and adapter use the views.
	 */
	@Override
	public void onCreate(Bundle saveInstanceState)
	{	    	
		super.onCreate(saveInstanceState); 
		setTheme(R.style.Holo_Theme_NoActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setContentView(R.layout.activity_audioplayer); 
		//---------------------------- 获得資料--------------------
        isWPD=getIntent().getBooleanExtra("isWPD", false);
		oneFilePath=getIntent().getStringExtra("oneFilePath");	
		listFilePath=getIntent().getStringArrayListExtra("listFilePath");
		listShufflePath=getIntent().getStringArrayListExtra("listShufflePath");
		listFileStatus=(ArrayList<DataStatus>) getIntent().getSerializableExtra("listFileStatus");	
		listShuffleStatus=(ArrayList<DataStatus>) getIntent().getSerializableExtra("listShuffleStatus");	
		listMusicMeta=(ArrayList<MetaData>) getIntent().getSerializableExtra("listMusicMeta");	
        // The retained Bundle already holds a bare file name and a folder-only audioPath, which
        // the split further down leaves unchanged.
        Bundle savedState=(Bundle)getLastCustomNonConfigurationInstance();		  
        if(savedState != null) {    	
            isWPD=savedState.getBoolean("isWPD", false);
    		oneFilePath=savedState.getString("oneFilePath");	
    		listFilePath=savedState.getStringArrayList("listFilePath");
    		listShufflePath=savedState.getStringArrayList("listShufflePath");
    		listFileStatus=(ArrayList<DataStatus>) savedState.getSerializable("listFileStatus");
    		listShuffleStatus=(ArrayList<DataStatus>) savedState.getSerializable("listShuffleStatus");	
    		listMusicMeta=(ArrayList<MetaData>) savedState.getSerializable("listMusicMeta");	    
        }    
        // Builds names from listFileStatus when none were given. For example, with 620 entries,
        // listFileSize becomes 620, the loop removes the last entry 120 times, and listSize is
        // 500.
        if(listFilePath==null)
        {
    		listFilePath=new ArrayList<String>();		
        	if(listFileStatus.size()>listMax)
        	{
        		listSize=listMax;
        		listFileSize=listFileStatus.size();
        		for(int i=listMax;i<listFileSize;i++)
        			listFileStatus.remove(listFileStatus.size()-1);
        	}
        	else
        		listSize=listFileStatus.size();
        	for(int i=0;i<listSize;i++)
        	{
    			// Keeps only the text after the last '/', so a path ending in /Music/a.mp3 gives
    			// a.mp3.
    			String[] splname=listFileStatus.get(i).getPath().split("/");	    			
    	   		String basename=splname[splname.length-1];
    	   		listFilePath.add(basename);	 
        	}
        }
        // Copies listFileStatus, already capped if that branch ran, shuffles the whole copy, then
        // caps it and derives names the same way as above.
        if(listShuffleStatus==null)
        {
    		listShufflePath=new ArrayList<String>();		
    		listShuffleStatus=new ArrayList<DataStatus>();	    			
    	    	listShuffleStatus.addAll(listFileStatus);		
    	    	Collections.shuffle(listShuffleStatus.subList(0, listShuffleStatus.size()));
            	if(listShuffleStatus.size()>listMax)
            	{
            		listSize=listMax;
            		listShuffleSize=listShuffleStatus.size();
            		for(int i=listMax;i<listShuffleSize;i++)
            			listShuffleStatus.remove(listShuffleStatus.size()-1);
            	}
            	else
            		listSize=listShuffleStatus.size();	   	    	
        	for(int i=0;i<listSize;i++)
        	{
    			String[] splname=listShuffleStatus.get(i).getPath().split("/");	    			
    	   		String basename=splname[splname.length-1];
    	   		listShufflePath.add(basename);	 
        	}
        }        
        // The warning appears only when a list was cut during this onCreate; its close button only
        // dismisses it.
        if(listShuffleSize>listMax||listFileSize>listMax)
        {
        	AlertDialog.Builder builder=new AlertDialog.Builder(this);
        	builder.setIcon(getResources().getDrawable(MainActivity.iconAddress));
        	builder.setTitle(getResources().getString(R.string.warn));
        	builder.setMessage(getResources().getString(R.string.sorry_play_max));
        	builder.setPositiveButton(getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {		
    			@Override
    			public void onClick(DialogInterface dialog, int which)
    			{
    			}
    		});
        	AlertDialog alert=builder.create();
    		alert.show();
        }
		// A missing base path is treated as empty, so audioPath starts as just oneFilePath.
		String basePath=(savedState==null)?getIntent().getStringExtra("audioPath"):savedState.getString("audioPath");
		// For example, base "/sdcard/Music/" and file "a.mp3" give "/sdcard/Music/a.mp3"; removing
		// the base name then leaves audioPath "/sdcard/Music/" and oneFilePath "a.mp3".
		audioPath=(basePath==null?"":basePath)+oneFilePath;//一開始是完整路徑
		String[] splname=oneFilePath.split("/");
		String basename=splname[splname.length-1];	
		audioPath=audioPath.replace(basename, "");//audioPath只剩資料夾路徑
		oneFilePath=basename;//最後剩餘檔名
		//-----
		findviews();
		// The play modes start cleared; the first AudioThread pass replaces them with the
		// service's values.
		isRepeatOne=false;
		isRepeatAll=false;
		isShuffle=false;
		isLoadCoverError=false;
		isInitialChange=false;
		handler=new Handler();
		currentIndex=listFilePath.indexOf(oneFilePath);	
		txtPlaying.setSelected(true);
		txtPlaying.setTextColor(Color.WHITE);
		txtPlaying.setText(useful.getOnlyFileName(oneFilePath));
		audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE); 
		// The volume bar's range equals the music stream's maximum, so a progress value can be
		// passed to setStreamVolume as is.
		seekBarSound.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		seekBarSound.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		//-----
		setListeners();
		// The adapter gets listFileStatus for row text; row count comes from listFilePath.
		adapter =new MusicListAdapter(this,listFileStatus);
		listMusic.setAdapter(adapter);
		listMusic.setSelection(currentIndex);
	}

	// 初始化
	private void findviews() {
		// Must run before setListeners and before any mHandler message, since both use these
		// fields.
		seekBarPlay=(SeekBar)findViewById(R.id.seekBarPlay);
		seekBarSound=(SeekBar)findViewById(R.id.seekBarSound);
		txtPlaying=(TextView)findViewById(R.id.txtPlaying);
		txtTotalTime=(TextView)findViewById(R.id.txtTotalTime);
		txtCurrentTime= (TextView) findViewById(R.id.txtCountTime);
		imagePlay=(ImageView)findViewById(R.id.imagePlay);
		imageRewind=(ImageView)findViewById(R.id.imageRewind);
		imageForward=(ImageView)findViewById(R.id.imageForward);
		imgCover=(ImageView)findViewById(R.id.imgCover);		
		imgBack=(ImageView)findViewById(R.id.imgBack);
		imgExit=(ImageView)findViewById(R.id.imgExit);
		imgMusixLyrics=(ImageView)findViewById(R.id.imgMusixLyrics);
		imgYoutube=(ImageView)findViewById(R.id.imgYoutube);
		imgRepeat=(ImageView)findViewById(R.id.imgRepeat);
		imgShuffle=(ImageView)findViewById(R.id.imgShuffle);
		listMusic=(ListView)findViewById(R.id.listMusic);
	} 
	//設置監聽
	private void setListeners() {
		// 查询youtube
		imgYoutube.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(AudioPlayerActivity.this, R.anim.image_click));
				String keyWord;
				if(currentIndex>=0&&listMusicMeta!=null&&listMusicMeta.size()>currentIndex&&listMusicMeta.get(currentIndex)!=null&&listMusicMeta.get(currentIndex).getTitle()!=null&&!listMusicMeta.get(currentIndex).getTitle().equals(""))
				{
					keyWord=listMusicMeta.get(currentIndex).getTitle();	
				}
				else
				{
					keyWord=(currentIndex>=0?listFileStatus.get(currentIndex).getOnlyName().replace(listFileStatus.get(currentIndex).getExt(), ""):oneFilePath.replaceAll("\\.[^.]*$", "")).replace("_", "+").replace("-", "+").replace(" ", "+").replace(".", "");
				}
				// Each pass removes non-overlapping "++" pairs, so "My+Song+++Live" becomes
				// "My+Song+Live"; a doubled separator such as "A--B" collapses fully to "AB".
				while(keyWord.indexOf("++")!=-1)
					keyWord=keyWord.replace("++","");	
	            	// Any dialog already shown under the same tag is removed in the same
	            	// transaction, so only one search dialog exists; the back stack entry lets
	            	// Back close it.
	            	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	            	Fragment prev = getSupportFragmentManager().findFragmentByTag("SearchYoutubeDialogFragment");
	            	if (prev != null) {
	                ft.remove(prev);
	            	}
	            	ft.addToBackStack(null);
	            	// Create and show the dialog.
	            	SearchYoutubeDialogFragment.newInstance(keyWord).show(ft, "SearchYoutubeDialogFragment");
			}
		});
		//搜尋歌詞
		imgMusixLyrics.setOnClickListener(new View.OnClickListener() {
			// Uses the same title or file-name rule as the video search; the artist is sent only
			// in the metadata branch and is null otherwise.
			@Override
			public void onClick(View v) {
				String songName;
				String artistName=null;
				v.startAnimation(AnimationUtils.loadAnimation(AudioPlayerActivity.this, R.anim.image_click));
				if(currentIndex>=0&&listMusicMeta!=null&&listMusicMeta.size()>currentIndex&&listMusicMeta.get(currentIndex)!=null&&listMusicMeta.get(currentIndex).getTitle()!=null&&!listMusicMeta.get(currentIndex).getTitle().equals(""))
				{
					songName=useful.getUTF8Path(listMusicMeta.get(currentIndex).getTitle());						
					artistName=useful.getUTF8Path(listMusicMeta.get(currentIndex).getArtist());
				}
				else
				{
					songName=(currentIndex>=0?listFileStatus.get(currentIndex).getOnlyName().replace(listFileStatus.get(currentIndex).getExt(), ""):oneFilePath.replaceAll("\\.[^.]*$", "")).replace("_", "+").replace("-", "+").replace(" ", "+").replace(".", "");
				}
				while(songName.indexOf("++")!=-1)
					songName=songName.replace("++","");
	            	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	            	Fragment prev = getSupportFragmentManager().findFragmentByTag("SearchLyricsActivity");
	            	if (prev != null) {
	                ft.remove(prev);
	            	}
	            	ft.addToBackStack(null);
	            	// Create and show the dialog.
	            	SearchLyricsDialogFragment.newInstance(songName,artistName).show(ft, "SearchLyricsActivity");
			}
		});
		// 離開
		imgExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imgExit.setImageResource(R.drawable.ic_video_exit_push);
				finish();
			}
		});
		// 切換
		imgCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(AudioPlayerActivity.this, R.anim.image_click));
				v.setVisibility(View.INVISIBLE);
				imgBack.setVisibility(View.VISIBLE);
				listMusic.setVisibility(View.VISIBLE);
			}
		});
		// 切換
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(AudioPlayerActivity.this, R.anim.image_click));
				listMusic.startAnimation(AnimationUtils.loadAnimation(AudioPlayerActivity.this, R.anim.image_click));
				v.setVisibility(View.INVISIBLE);
				listMusic.setVisibility(View.INVISIBLE);
				imgCover.setVisibility(View.VISIBLE);			
			}
		});
		// 播放與停止
		imagePlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(AudioPlayerActivity.this, R.anim.image_click));
				if(isLastSong)
				{
					playNext();
					isLastSong=false;
				}
				else if(audioService!=null)
				{
					if(audioService.isStop) {
						audioService.isStop=false;
						audioService.playControl(resume, null);
						if(audioThread!=null)
							audioThread.pauseThread(false);
						imagePlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_pause));
					}
					else if(audioService.isPlaying()) {
						audioService.playControl(pause, null);
						if(audioThread!=null)
							audioThread.pauseThread(true);
						imagePlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_play));
					}
					else {
						audioService.playControl(play, null);
						if(audioThread!=null)
							audioThread.pauseThread(false);
						imagePlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_pause));
					}							
				}
			 }});
		// 前進
		imageForward.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(AudioPlayerActivity.this, R.anim.image_click));
				if(isLastSong)
					isLastSong=false;
				playNext();
			}		
		});
		// 后退
		imageRewind.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(AudioPlayerActivity.this, R.anim.image_click));
				isLoadCoverError=false;//换歌只用一次true
				if(isLastSong)
					isLastSong=false;
				if(audioService!=null&&audioService.isPlaying())
					audioService.playControl(stop, null);
				// The index sent to the service is a position in the active order, while the list
				// selection below always uses the position in listFilePath.
				int currentIndexRewind;
				if(isShuffle)
				{
					// Moves one step back in the active order, wrapping from 0, or from a song not in
					// the list, to the last entry. For example, with 5 entries, index 0 goes to 4.
					currentIndexRewind=listShufflePath.indexOf(oneFilePath);	
					if(currentIndexRewind<=0)
						currentIndexRewind=listShufflePath.size()-1;	
					else
						currentIndexRewind-=1;
					oneFilePath=listShufflePath.get(currentIndexRewind);
				}
				else
				{
					currentIndexRewind=listFilePath.indexOf(oneFilePath);	
					if(currentIndexRewind<=0)
						currentIndexRewind=listFilePath.size()-1;	
					else
						currentIndexRewind-=1;
					oneFilePath=listFilePath.get(currentIndexRewind);	
				}
				Bundle data = new Bundle();
				data.putInt("index", currentIndexRewind);
				// The index travels in the "index" extra, the same key playNext uses with the
				// forward command.
				audioService.playControl(rewind, data);
				currentIndex=currentIndexRewind;
				adapter.notifyDataSetChanged();
				listMusic.setSelection(listFilePath.indexOf(oneFilePath));	
				isLoadCoverError=false;//换歌只用一次true
				isInitialChange=false;//换歌只用一次true
				imagePlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_pause));//无论何种状态，强制显示暂停图示
				if(audioThread!=null)
					audioThread.pauseThread(false);
			}		
		});
		// 播放進度控制
		seekBarPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {			
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				if(fromUser)
				{
					if(audioService!=null&&audioService.isSeekable()&&seekBar.getProgress()<totalTime-1000)
					{
						Bundle data = new Bundle();
						data.putInt("seekTime",seekBar.getProgress());
						audioService.playControl(seek, data);
					}
				}
			}});
		// 聲音控制
		seekBarSound.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {							
			// While the user drags, SoundThread stops posting volume updates so the bar does not
			// jump back under the finger.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(soundThread!=null&&soundThread.isAlive())
					soundThread.setTouching(false);
			}							
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if(soundThread!=null&&soundThread.isAlive())
					soundThread.setTouching(true);
			}							
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Flag 0 changes the volume without showing the system volume panel.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						progress, 0); // 调节的声音的部分就是在这里进行调节的
			}
		});
		// 列表選歌
		listMusic.setOnItemClickListener(this);
		// 重覆與循環
		imgRepeat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!isRepeatAll&&!isRepeatOne)
				{
					isRepeatAll=true;
					isRepeatOne=false;
					if(audioService!=null)
					{
						audioService.isRepeatAll=isRepeatAll;
						audioService.isRepeatOne=isRepeatOne;
					}					
					imgRepeat.setImageResource(R.drawable.ic_music_repeating);
				}
				else if(isRepeatAll&&!isRepeatOne)
				{
					isRepeatAll=false;
					isRepeatOne=true;	
					if(audioService!=null)
					{
						audioService.isRepeatAll=isRepeatAll;
						audioService.isRepeatOne=isRepeatOne;
					}
					imgRepeat.setImageResource(R.drawable.ic_music_repeatone);
				}
				else if(!isRepeatAll&&isRepeatOne)
				{
					isRepeatAll=false;
					isRepeatOne=false;
					if(audioService!=null)
					{
						audioService.isRepeatAll=isRepeatAll;
						audioService.isRepeatOne=isRepeatOne;
					}
					imgRepeat.setImageResource(R.drawable.ic_music_repeat);
				}
			}
		});
		// 隨機播放
		imgShuffle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isShuffle)
				{
					isShuffle=false;
					if(audioService!=null)
						audioService.isShuffle=isShuffle;
					imgShuffle.setImageResource(R.drawable.ic_music_shuffle);
				}
				else
				{
					isShuffle=true;	
					if(audioService!=null)
						audioService.isShuffle=isShuffle;
					imgShuffle.setImageResource(R.drawable.ic_music_shuffling);
				}
			}
		});	
		
	}

	//---------------------------------Thread start-----------------------------------
	// 音频线程
	public class AudioThread extends Thread {
		volatile boolean isRunning=true;
		volatile boolean isPause=false;
		public void stopThread() {
			isRunning=false;
		}
		public void pauseThread(boolean isPause) {
			this.isPause=isPause;
		}		
		public void run() {
			while (isRunning) { 
				try {
					// An interrupt only ends the sleep early; the loop exits only after
					// stopThread, so onPause calls stopThread before interrupt.
					Thread.sleep(1000);//1秒才跑一次
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				currentTime=audioService.getCurrentTime();
				totalTime=audioService.getTotalTime();
				isRepeatOne=audioService.isRepeatOne;
				isRepeatAll=audioService.isRepeatAll;	
				isShuffle=audioService.isShuffle;	
				if(!isPause&&!audioService.isCall)
				{
					//这里更新播放界面
					Message msg=new Message();
					msg.what=updateUI;
					mHandler.sendMessage(msg);	
				}
			}
		}
	}	
	/**
	 * Every 500 ms posts soundUI, except while the volume bar is being dragged.
	 */
	public class SoundThread extends Thread {
		final String TAG="SoundThread";		
		volatile boolean running;
		UsefulClass useful=new UsefulClass();			
		volatile boolean touching=false;
		public void stopThread() {
			running=false;	
		}
		public void setTouching(boolean touching) {
			this.touching=touching;	
		}
		public void run() {			
			// running is set true at the start of run, so stopThread has an effect only once the
			// thread is running.
			running=true;	
			while(running)
			{
				try{
					Thread.sleep(500);
					if(!touching)
					{
						Message msg=new Message();
						msg.what=soundUI;
						mHandler.sendMessage(msg);					
					}
				}
				catch(Exception e){
					LOG.e(TAG,"sound thread error: "+e.toString());
				}
			}
		}
	}	
	//-------------------------------------------Thread end------------------------------------

	//-----------播放下一首
	private void playNext() {
		if(audioService!=null&&audioService.isPlaying())
			audioService.playControl(stop, null);
		int currentIndexForward;
		if(isShuffle)
		{
			currentIndexForward=listShufflePath.indexOf(oneFilePath);	
			if(currentIndexForward==listShufflePath.size()-1)
				currentIndexForward=0;	
			else
				currentIndexForward+=1;
			oneFilePath=listShufflePath.get(currentIndexForward);
		}
		else
		{
			currentIndexForward=listFilePath.indexOf(oneFilePath);	
			if(currentIndexForward==listFilePath.size()-1)
				currentIndexForward=0;	
			else
				currentIndexForward+=1;
			oneFilePath=listFilePath.get(currentIndexForward);	
		}
		Bundle data = new Bundle();
		data.putInt("index", currentIndexForward);
		audioService.playControl(forward, data);
		currentIndex=currentIndexForward;
		adapter.notifyDataSetChanged();
		// The selection uses the file-order position, so in shuffle mode the highlighted row still
		// matches the playing song.
		listMusic.setSelection(listFilePath.indexOf(oneFilePath));
		isLoadCoverError=false;//换歌只用一次true
		isInitialChange=false;//换歌只用一次true
		imagePlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_pause));//无论何种状态，强制显示暂停图示
		if(audioThread!=null)
			audioThread.pauseThread(false);
		}
	//-------------------------列表Adapter-----------------------------	
	public class MusicListAdapter extends BaseAdapter{	
		ViewHolder holder;
		LayoutInflater myInflater;
		UsefulClass useful=new UsefulClass();
		final String TAG="MusicListAdapter";
		Context context;
		ArrayList<DataStatus> listFileStatus;
		public MusicListAdapter(Context context,ArrayList<DataStatus> listFileStatus) {
			super();
			myInflater=LayoutInflater.from(context);
			this.context=context;
			this.listFileStatus=listFileStatus;
		}
		public class ViewHolder
		{
			TextView text;
		}
		@Override
		public int getCount() {
			return listFilePath.size();
		}
		@Override
		public Object getItem(int position) {
			return listFilePath.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null)
			{
				// A recycled row keeps its ViewHolder in the view tag, so findViewById runs only
				// when a row is first inflated.
				holder=new ViewHolder();
				convertView=myInflater.inflate(R.layout.list_music_item, null);	
				holder.text=(TextView)convertView.findViewById(R.id.text);
				convertView.setTag(holder);				
			}
			else
				holder=(ViewHolder)convertView.getTag();
			holder.text.setText(listFileStatus.get(position).getOnlyName());	
			// Highlights the row whose file name equals the current oneFilePath in black; other rows
			// are gray.
			if(listFilePath.get(position).equals(oneFilePath))
			{
				holder.text.setSelected(true);
				holder.text.setTextColor(Color.BLACK);
			}
			else
			{
				holder.text.setSelected(false);
				holder.text.setTextColor(Color.GRAY);
			}
			convertView.setMinimumHeight(50);
			return convertView;
		}
	}
	//-------------------------------------------------参数显示---------------------------------------------		
	//显示时间
	private String showTime(long time) {
		double temp=Double.parseDouble(Long.toString(time))/1000;
		double min=temp/60;
		double hour=Math.floor(min/60);
		double sec=Math.floor(temp%60);
		min=Math.floor(min%60);
		String result;
		if(hour>=1)
			result=String.format("%02.0f:%02.0f:%02.0f", hour,min, sec);
		else
			result=String.format("%02.0f:%02.0f",min, sec);
		return result;
	}	
	/**
	 * Stops playback and sends the tapped file name with all lists under the playother command.
	 * The row position indexes listFilePath, which is file order even in shuffle mode.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(isLastSong)
			isLastSong=false;
		isLoadCoverError=false;//换歌只用一次true
		isInitialChange=false;//換歌只用一次true
		if(audioService!=null&&audioService.isPlaying())
			audioService.playControl(stop, null);
		oneFilePath=listFilePath.get((int)position);
		Bundle data = new Bundle();
		data.putString("oneFilePath", oneFilePath);
		data.putStringArrayList("listFilePath", listFilePath);
		data.putSerializable("listFileStatus", listFileStatus);
		data.putStringArrayList("listShufflePath", listShufflePath);	
		data.putSerializable("listShuffleStatus", listShuffleStatus);	
		data.putSerializable("listMusicMeta",listMusicMeta);
		audioService.playControl(playother, data);
		currentIndex=listFilePath.indexOf(oneFilePath);
		adapter.notifyDataSetChanged();
		listMusic.setSelection(currentIndex);
		imagePlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_pause));//无论何种状态，强制显示暂停图示
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
		isInitialChange=false;
		if(useful.isMyServiceRunning(this,MainActivity.audioServiceName))//service已启用
		{
			Intent i=new Intent(this,AudioService.class);
			bindService(i,audioConnection , BIND_AUTO_CREATE);
		}
		else
		{
			Intent i=new Intent(this,AudioService.class);
			startService(i);
			i=new Intent(this,AudioService.class);
			i.putExtra("isWPD", isWPD);
			i.putExtra("audioPath", audioPath);
			i.putExtra("oneFilePath", oneFilePath);
			i.putExtra("listFileStatus", listFileStatus);
			i.putExtra("listShuffleStatus", listShuffleStatus);
			i.putStringArrayListExtra("listFilePath", listFilePath);
			i.putStringArrayListExtra("listShufflePath", listShufflePath);
			i.putExtra("listMusicMeta",listMusicMeta);
			bindService(i,audioConnection , BIND_AUTO_CREATE);
			imagePlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_pause));
		}
		if(thread==null||!thread.isAlive())//查询网络状态
		{	
			thread=new Thread(runnableInternet);	
			thread.start();
		}
		if(soundThread==null||!soundThread.isAlive())//更新UI
		{	
			soundThread=new SoundThread();	
			soundThread.start();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(thread!=null&&thread.isAlive())//停止查询网络状态
			thread.interrupt();
		if(soundThread!=null&&soundThread.isAlive())//停止更新UI
		{
			soundThread.stopThread();
			soundThread.interrupt();
		}
		if(audioThread!=null&&audioThread.isAlive())//停止更新UI
		{
			audioThread.stopThread();
			audioThread.interrupt();
		}		
		unbindService(audioConnection);//解除绑定
		if(audioService==null||!audioService.isPlaying())//没有在播放就结束service
		{
			Intent intent = new Intent();
			intent.setAction("AudioService");
			intent.putExtra("command", terminate);
			sendBroadcast(intent);
		}
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:		
				handler.postDelayed(runnableSound, 500);		
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				handler.postDelayed(runnableSound, 500);				
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Runs on the main thread through handler, so it can set the bar directly.
	 */
	Runnable runnableSound=new Runnable(){
		public void run() {
			seekBarSound.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
	};
	//-------------------------------------切换视窗数据放置----------------------------
	public Object onRetainCustomNonConfigurationInstance() {
		Bundle bundle=new Bundle();
		bundle.putBoolean("isWPD", isWPD);
		bundle.putString("oneFilePath", oneFilePath);
		bundle.putString("audioPath", audioPath);
		bundle.putStringArrayList("listFilePath", listFilePath);
		bundle.putStringArrayList("listShufflePath", listShufflePath);
		bundle.putSerializable("listFileStatus", listFileStatus);
		bundle.putSerializable("listShuffleStatus", listShuffleStatus);
		bundle.putSerializable("listMusicMeta", listMusicMeta);
		return bundle;
	}
	//-------------------------------------------service bind-------------------------------------
    private ServiceConnection audioConnection = new ServiceConnection() {  
        public void onServiceConnected(ComponentName className,IBinder localbinder) {
            LOG.i(TAG,"service connected");
            audioService =((AudioService.AudioBinder)localbinder).getService();  
            ((AudioService.AudioBinder)localbinder).setActivity(AudioPlayerActivity.this);
			Bundle data = new Bundle();
			data.putBoolean("isWPD", isWPD);
			data.putString("oneFilePath", oneFilePath);
			data.putSerializable("listFileStatus", listFileStatus);
			data.putSerializable("listShuffleStatus", listShuffleStatus);
			data.putStringArrayList("listFilePath", listFilePath);
			data.putStringArrayList("listShufflePath", listShufflePath);
			data.putSerializable("listMusicMeta",listMusicMeta);
			data.putString("audioPath", audioPath);
			audioService.playControl(refresh, data); 	
			if(audioThread == null || !audioThread.isAlive())
			{
				audioThread=new AudioThread();
				audioThread.start();
			}

        }           
        // Clears the reference; most handlers check audioService for null before using it.
        public void onServiceDisconnected(ComponentName className) {
        	LOG.i(TAG,"service disconnected");
        	audioService = null;  
        }   
    }; 	
	
	//--------------------------------------------------------AlertDialog_selectSearch-----------------------------------------
	public void selectYoutubeItemClick(YoutubeData ytData) {
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("vnd.youtube:"+ytData.getID()));
			startActivity(intent);	
		}
		catch(ActivityNotFoundException e)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.youtube.com/watch?v="+ytData.getID()));
			startActivity(intent);	
		}
	}
}
