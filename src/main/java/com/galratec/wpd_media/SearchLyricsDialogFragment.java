/*
 * Shows a dialog that searches a lyrics web service for a song, optionally narrowed by artist,
 * lists the matching tracks and shows the lyrics of a tapped track. SearchLyrics fills
 * listSearchResults in the background, and its onPostExecute binds that list to the ListView
 * through LyricsListAdapter. A tap runs GetLyricsContent, which stores the lyrics on the tapped
 * LyricsData so a later tap reuses them. selectLyrics and the visibility of progressBar, listView,
 * txtEmpty and scrollLyrics decide which screen shows. Finished results survive recreation through
 * the saved state.
 */
package com.galratec.wpd_media;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.AQuery;
import com.galratec.arithmetic.LyricsContentData;
import com.galratec.arithmetic.LyricsData;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchLyricsDialogFragment extends SherlockDialogFragment {

	static final String TAG = "SearchLyricsActivity";
	UsefulClass useful = new UsefulClass();

	LinearLayout  linearAll;
	ImageView imgLogo,imgBack;
	TextView txtTitle,txtEmpty,txtLyrics;
	ProgressBar progressBar;
	ListView listView;	
	ScrollView scrollLyrics;

	/**
	 * Shared between the UI thread and both background tasks; the adapter, the click listener and
	 * the saved state all index into this same list.
	 */
	ArrayList<LyricsData> listSearchResults;
	LyricsListAdapter  adapter;
	SearchLyrics searchLyrics;
	GetLyricsContent getLyrics;

	/**
	 * isSearchFinish gates saving, so state is only written once a search has completed.
	 */
	boolean isSearchFinish,isResume;
	/**
	 * Index of the track whose lyrics are open, or -1 while the result list is shown.
	 */
	int selectLyrics;
	String song,artist;
	
	/**
	 * Passes song and artist through the arguments bundle rather than fields, so onCreate can read
	 * them again when the system recreates the fragment.
	 */
	public static SearchLyricsDialogFragment newInstance(String song,String artist) {
		SearchLyricsDialogFragment sldf = new SearchLyricsDialogFragment();
		Bundle args = new Bundle();
		args.putString("song", song);
		args.putString("artist", artist);
        sldf.setArguments(args);
		return sldf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.search_result_dialogfragment, container, false);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle has to run here in onCreate, before the dialog is built, or the no-title style
		// and theme would not apply.
		setStyle(SherlockDialogFragment.STYLE_NO_TITLE, R.style.Holo_Theme_Dialog);
		song=getArguments().getString("song");
		artist=getArguments().getString("artist");
		isSearchFinish=false;
		selectLyrics=-1;
		listSearchResults=new ArrayList<LyricsData>();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findViews();
		setListeners();

		if(savedInstanceState!=null && savedInstanceState.containsKey("listSearchResults")){
			isSearchFinish=true;
			selectLyrics = savedInstanceState.getInt("selectLyrics",-1);
			// The list arrives from the bundle as a Serializable and is cast back. Restoring it
			// replaces the empty list made in onCreate.
			listSearchResults=(ArrayList<LyricsData>) savedInstanceState.getSerializable("listSearchResults");

			// A restored index of 0 or more means lyrics were open: the list is bound first so
			// that back returns to it, and then the lyrics view is laid over it.
			if(selectLyrics>=0){

				if(listSearchResults.size()==0){			
					progressBar.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.INVISIBLE);
					txtEmpty.setVisibility(View.VISIBLE);
				}else{
					adapter = new LyricsListAdapter(listSearchResults);			
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(onItemClickListener);
					progressBar.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.VISIBLE);
					txtEmpty.setVisibility(View.INVISIBLE);			
				}

				// When the restored track has no lyrics, for example because the fetch was still
				// running when state was saved, the empty text is shown in place of lyrics.
				if(listSearchResults.get(selectLyrics).getLyricsContent()!=null){				
					progressBar.setVisibility(View.INVISIBLE);					
					listView.setVisibility(View.GONE);
					txtLyrics.setText(listSearchResults.get(selectLyrics).getLyricsContent().getLyricsBody());
					scrollLyrics.setVisibility(View.VISIBLE);					
				}else{
					progressBar.setVisibility(View.INVISIBLE);					
					listView.setVisibility(View.INVISIBLE);
					txtEmpty.setVisibility(View.VISIBLE);
					scrollLyrics.setVisibility(View.GONE);
				}	
			}else{
				if(listSearchResults.size()==0){			
					progressBar.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.INVISIBLE);
					txtEmpty.setVisibility(View.VISIBLE);
				}else{
					adapter = new LyricsListAdapter(listSearchResults);			
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(onItemClickListener);
					progressBar.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.VISIBLE);
					txtEmpty.setVisibility(View.INVISIBLE);			
				}
			}
		}else{
			// Only reached on a fresh start or when the earlier search had not finished, so an
			// interrupted search is simply run again.
			searchLyrics = new SearchLyrics(song,artist);
			searchLyrics.execute();
		}	
	}

	private void findViews(){
		View view = getView();
		imgLogo = (ImageView) view.findViewById(R.id.imgLogo);
		txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		linearAll= (LinearLayout) view.findViewById(R.id.linearAll);
		imgBack= (ImageView) view.findViewById(R.id.imgBack);
		txtEmpty = (TextView) view.findViewById(R.id.txtEmpty);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		listView = (ListView) view.findViewById(R.id.listResults);
		scrollLyrics = (ScrollView) view.findViewById(R.id.scrollLyrics);
		txtLyrics = (TextView) view.findViewById(R.id.txtLyrics);
		imgLogo.setImageResource(R.drawable.ic_music_lyrics);
		txtTitle.setText("Lyrics");
	}

	private void setListeners(){
		// Back works in two steps: with lyrics open it cancels any lyrics fetch and returns to the
		// list, and with the list showing it closes the dialog.
		imgBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(selectLyrics!=-1){
					selectLyrics=-1;
					if(getLyrics!=null){
						getLyrics.cancel(true);
					}
					progressBar.setVisibility(View.INVISIBLE);
					// The list stays hidden and the empty text shows when the search returned no
					// tracks.
					if(listSearchResults.size()==0){						
						listView.setVisibility(View.INVISIBLE);
						txtEmpty.setVisibility(View.VISIBLE);
						scrollLyrics.setVisibility(View.GONE);
					}else{	
						listView.setVisibility(View.VISIBLE);
						txtEmpty.setVisibility(View.INVISIBLE);
						scrollLyrics.setVisibility(View.GONE);
					}			
				}else{
					dismiss();
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		// Nothing is saved during a running search, so onActivityCreated sees no
		// "listSearchResults" key and searches again.
		if(isSearchFinish){
			saveInstanceState.putInt("selectLyrics", selectLyrics);
			saveInstanceState.putSerializable("listSearchResults", listSearchResults);
		}
	}

	@Override
	public void onDestroy() {
		// cancel(true) may interrupt the background thread. After cancellation onPostExecute is
		// not called, so the task cannot touch views that are being torn down.
		if(searchLyrics!=null){
			searchLyrics.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Background task for the track search. Its String result is always null; results reach the UI
	 * only through listSearchResults.
	 */
	class SearchLyrics extends AsyncTask<Void, Integer, String> {

		String requestUrl,song,artist;

		public SearchLyrics(String song,String artist){
			this.song=song;
			this.artist=artist;

			// With no artist the whole song text is sent as a free-text q parameter, and every '&'
			// is turned into %26 so it cannot end the parameter. For example, "Salt & Pepper"
			// becomes "Salt %26 Pepper". With an artist, track and artist go in separate
			// parameters, unchanged.
			if(artist==null){
				requestUrl="http://api.musixmatch.com/ws/1.1/track.search?q="+song.replace("&", "%26")+"&f_has_lyrics=1&apikey=YOUR_API_KEY";
			}else{
				requestUrl="http://api.musixmatch.com/ws/1.1/track.search?q_track="+song+"&q_artist="+artist+"&f_has_lyrics=1&apikey=YOUR_API_KEY";
			}		

			// the API key is left out of the log
			LOG.d(TAG,"url:"+requestUrl.substring(0, requestUrl.indexOf("&apikey=")));
		}

		protected String doInBackground(Void... args) {

			// A fresh list each run keeps results from an earlier search from mixing in. When
			// onPostExecute builds the adapter, it binds this new list.
			listSearchResults=new ArrayList<LyricsData>();

			HttpClient client = null;
			try {
				HttpParams httpParameters = new BasicHttpParams();
				// Both the connect timeout and the socket read timeout are 3500 ms; on timeout the
				// exception is caught below and the list stays empty.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3500);
				HttpConnectionParams.setSoTimeout(httpParameters, 3500);
				client = new DefaultHttpClient(httpParameters);
				HttpGet request = new HttpGet(requestUrl);
				HttpResponse response = client.execute(request);

				// Any status other than 200 leaves the list empty, which onPostExecute shows as
				// the empty text.
				if (response.getStatusLine().getStatusCode() == 200) {
					String htmlContent = EntityUtils.toString(response.getEntity());
					JSONObject jsonObj = new JSONObject(htmlContent);
					JSONObject jsonMsg = jsonObj.getJSONObject("message");
					JSONObject jsonBody = jsonMsg.getJSONObject("body");

					// Expected shape is message.body.track_list[i].track. A missing level throws
					// and ends the loop, keeping tracks already added.
					JSONArray jsonArray = jsonBody.getJSONArray("track_list");
					for(int i=0;i<jsonArray.length();i++){
						JSONObject json= jsonArray.getJSONObject(i);
						JSONObject jsonTrack = json.getJSONObject("track");

						// opt* getters return 0, false or an empty string for absent fields
						// instead of throwing, so one incomplete track does not abort the list.
						long track_id = jsonTrack.optLong("track_id");
						String track_mbid = jsonTrack.optString("track_mbid");
						String track_name = jsonTrack.optString("track_name");
						int track_rating = jsonTrack.optInt("track_rating");
						int track_length = jsonTrack.optInt("track_length");
						long commontrack_id = jsonTrack.optLong("commontrack_id");
						boolean instrumental = jsonTrack.optBoolean("instrumental");
						boolean has_lyrics = jsonTrack.optBoolean("has_lyrics");
						boolean has_subtitles = jsonTrack.optBoolean("has_subtitles");
						long lyrics_id = jsonTrack.optLong("lyrics_id");
						long subtitle_id = jsonTrack.optLong("subtitle_id");
						long album_id = jsonTrack.optLong("album_id");
						String album_name = jsonTrack.optString("album_name");
						long artist_id = jsonTrack.optLong("artist_id");
						String artist_mbid = jsonTrack.optString("artist_mbid");
						String artist_name = jsonTrack.optString("artist_name");
						// Cover sizes go smallest first; the adapter shows index 0, the 100x100
						// image.
						String[] album_coverart = new String[4];
						album_coverart[0] = jsonTrack.optString("album_coverart_100x100");
						album_coverart[1] = jsonTrack.optString("album_coverart_350x350");
						album_coverart[2] = jsonTrack.optString("album_coverart_500x500");
						album_coverart[3] = jsonTrack.optString("album_coverart_800x800");
						String updated_time = jsonTrack.optString("updated_time");					

						LOG.i("test", track_id+":"+album_coverart[0]+":"+album_name+":"+artist_name);

						listSearchResults.add(new LyricsData(track_id,track_mbid,track_name,track_rating,track_length,commontrack_id,
								instrumental,has_lyrics,has_subtitles,lyrics_id,subtitle_id,album_id,album_name,artist_id,artist_mbid,
								artist_name,album_coverart,updated_time));
					}	
				}
			} catch (Exception e) {
				// All failures are swallowed, so network, status and JSON errors all reach the
				// user only as an empty or short list.
				e.printStackTrace();
			} finally {
				if(client!=null){
					// Shutting down the connection manager in finally releases the connection
					// whether the request succeeded, failed or threw.
					client.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		/**
		 * Left empty, so after a cancel the views stay as onPreExecute left them.
		 */
		protected void onCancelled() {			
		}

		/**
		 * Runs on the UI thread before doInBackground; hides list and empty text behind the
		 * spinner.
		 */
		protected void onPreExecute() {			
			isSearchFinish=false;
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
			txtEmpty.setVisibility(View.INVISIBLE);
		}

		/**
		 * Runs on the UI thread after doInBackground, so it can touch views; marking the search
		 * finished here is what lets onSaveInstanceState keep the results.
		 */
		protected void onPostExecute(String a) {	
			isSearchFinish=true;

			if(listSearchResults.size()==0){			
				progressBar.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.INVISIBLE);
				txtEmpty.setVisibility(View.VISIBLE);
			}else{
				adapter = new LyricsListAdapter(listSearchResults);			
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(onItemClickListener);
				progressBar.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				txtEmpty.setVisibility(View.INVISIBLE);			
			}
		}
	}

	/**
	 * The clicked position is used directly as an index into listSearchResults, which holds
	 * because the adapter is backed by that same list in the same order.
	 */
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			selectLyrics=position;
			// Lyrics already fetched for this track are shown at once without another request.
			if(listSearchResults.get(position).getLyricsContent()!=null){
				listView.setVisibility(View.GONE);
				txtLyrics.setText(listSearchResults.get(position).getLyricsContent().getLyricsBody());
				scrollLyrics.setVisibility(View.VISIBLE);				
			}else{
				getLyrics = new GetLyricsContent(listSearchResults.get(position).getTrackId(),position);
				getLyrics.execute();
			}			
		}
	};	

	/**
	 * Background task that fetches the lyrics of one track and attaches them to the LyricsData at
	 * position.
	 */
	class GetLyricsContent extends AsyncTask<Void, Integer, String> {

		String requestUrl;
		long trackId;
		int position;

		public GetLyricsContent(long trackId,int position){
			this.trackId=trackId;
			this.position=position;
			requestUrl="http://api.musixmatch.com/ws/1.1/track.lyrics.get?track_id="+Long.toString(trackId)+"&apikey=YOUR_API_KEY";
			// the API key is left out of the log
			LOG.d(TAG,"url:"+requestUrl.substring(0, requestUrl.indexOf("&apikey=")));
		}

		/**
		 * Follows the same request, timeout and error pattern as the search; any failure leaves
		 * the track's lyrics null.
		 */
		protected String doInBackground(Void... args) {	

			HttpClient client = null;
			try {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3500);
				HttpConnectionParams.setSoTimeout(httpParameters, 3500);
				client = new DefaultHttpClient(httpParameters);
				HttpGet request = new HttpGet(requestUrl);
				HttpResponse response = client.execute(request);

				if (response.getStatusLine().getStatusCode() == 200) {
					String htmlContent = EntityUtils.toString(response.getEntity());
					JSONObject jsonObj = new JSONObject(htmlContent);
					JSONObject jsonMsg = jsonObj.getJSONObject("message");
					JSONObject jsonBody = jsonMsg.getJSONObject("body");				

					// Expected shape is message.body.lyrics; absent fields default through opt*.
					JSONObject jsonLyrics = jsonBody.getJSONObject("lyrics");
					long lyrics_id = jsonLyrics.optLong("lyrics_id");
					boolean restricted = jsonLyrics.optBoolean("restricted");
					boolean instrumental = jsonLyrics.optBoolean("instrumental");
					String lyrics_body = jsonLyrics.optString("lyrics_body");
					String lyrics_language = jsonLyrics.optString("lyrics_language");
					String script_tracking_url = jsonLyrics.optString("script_tracking_url");
					String pixel_tracking_url = jsonLyrics.optString("pixel_tracking_url");
					String html_tracking_url = jsonLyrics.optString("html_tracking_url");
					String lyrics_copyright = jsonLyrics.optString("lyrics_copyright");
					String updated_time = jsonLyrics.optString("updated_time");

					LyricsContentData lyricsContent = new LyricsContentData(lyrics_id, restricted, instrumental, lyrics_body, 
							lyrics_language, script_tracking_url, pixel_tracking_url, html_tracking_url, lyrics_copyright, updated_time);

					// Writing the result onto the list item caches it, so the click listener and
					// state restore can show it later without a request.
					listSearchResults.get(position).setLyricsContent(lyricsContent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(client!=null){
					client.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		protected void onCancelled() {

		}

		protected void onPreExecute() {	
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
			txtEmpty.setVisibility(View.INVISIBLE);
			scrollLyrics.setVisibility(View.GONE);
		}

		protected void onPostExecute(String a) {	

			// A null content here means the fetch failed or returned no lyrics object, and the
			// empty text is shown as the failure message.
			if(listSearchResults.get(position).getLyricsContent()!=null){				
				progressBar.setVisibility(View.INVISIBLE);					
				listView.setVisibility(View.GONE);
				txtLyrics.setText(listSearchResults.get(position).getLyricsContent().getLyricsBody());
				scrollLyrics.setVisibility(View.VISIBLE);					
			}else{
				progressBar.setVisibility(View.INVISIBLE);					
				listView.setVisibility(View.INVISIBLE);
				txtEmpty.setVisibility(View.VISIBLE);
				scrollLyrics.setVisibility(View.GONE);
			}	
		}
	}

	/**
	 * Binds each LyricsData to a reused list row, showing cover art, track name and "album -
	 * artist".
	 */
	public class LyricsListAdapter extends BaseAdapter {
		final String TAG = "ListAdapter";
		LayoutInflater myInflater;
		ArrayList<LyricsData> listResults;  
		ViewHolder holder;

		public LyricsListAdapter(ArrayList<LyricsData> listResults) {
			myInflater= LayoutInflater.from(getSherlockActivity());
			this.listResults = listResults;
		}

		public int getCount() {
			return listResults.size();//returns total of items in the list
		}

		public Object getItem(int position) {
			return listResults.get(position);//returns list item at the specified position
		}

		/**
		 * The row id is just the position, matching how the click listener indexes the list.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when none is recycled; their child views and an AQuery bound
			// to the row are kept in a ViewHolder on the row tag, so reused rows skip
			// findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = myInflater.inflate(R.layout.list_youtube_item, null);			
				holder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
				holder.imgThum = (ImageView) convertView.findViewById(R.id.imgThum);
				holder.txtDuration=(TextView) convertView.findViewById(R.id.txtDuration);
				holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
				holder.txtUploaded=(TextView) convertView.findViewById(R.id.txtUploaded);
				holder.aq=new AQuery(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Loads the smallest cover into imgThum with progressBar shown while loading; the two
			// flags turn the memory cache on and the file cache off.
			holder.aq.id(R.id.imgThum).progress(R.id.progressBar)
			.image(listResults.get(position).getAlbumCoverart()[0], true, false);
			// This row layout has a duration field that these results do not fill, so it is
			// hidden.
			holder.txtDuration.setVisibility(View.GONE);			
			holder.txtTitle.setText(listResults.get(position).getTrackName());
			holder.txtUploaded.setText(listResults.get(position).getAlbumName()+" - "+listResults.get(position).getArtistName());
			return convertView;
		}


		public class ViewHolder {
			TextView txtDuration, txtTitle, txtUploaded;
			ImageView imgThum;
			ProgressBar progress;
			AQuery aq;
		}


		/**
		 * Formats a count of seconds as mm:ss, or hh:mm:ss from one hour up. For 3725: hour is
		 * floor(62.08/60)=1, minute floor(62.08%60)=2, second 3725%60=5, giving "01:02:05"; 125
		 * gives "02:05".
		 */
		private String showTime(int time){
			double timeDouble=Double.parseDouble(Integer.toString(time));
			double minute,hour,second;

			minute=timeDouble/60;
			hour=Math.floor(minute/60);
			second=Math.floor(timeDouble%60);
			minute=Math.floor(minute%60);

			if(hour>=1){				
				return String.format("%02.0f:%02.0f:%02.0f",hour,minute,second); 
			}else{
				return String.format("%02.0f:%02.0f",minute,second);
			}
		}		

	}
}
