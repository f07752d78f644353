/*
 * A dialog fragment that searches a YouTube video feed for a keyword, lists the hits with
 * thumbnails, and passes the chosen item back to the host activity. newInstance stores the keyword
 * in the arguments and onCreate reads it back. onActivityCreated then either restores a list saved
 * by onSaveInstanceState or starts a SearchYoutube task. That task fills the shared listResults
 * field in the background, and its onPostExecute binds a YoutubeListAdapter to that list. The
 * isSearchFinish flag becomes true only after a search completes or a list is restored, and it
 * decides whether the list is saved when the fragment is recreated.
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
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.AQuery;
import com.galratec.arithmetic.YoutubeData;

import java.net.URLEncoder;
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

public class SearchYoutubeDialogFragment extends SherlockDialogFragment{
	static final String TAG = "SearchYoutubeDialogFragment";
	UsefulClass useful = new UsefulClass();
	//VIEWS
	LinearLayout linearAll;
	ImageView imgBack;
	TextView txtEmpty;
	ProgressBar progressBar;
	ListView listView;
	//DATA
	String keyWord;
	ArrayList<YoutubeData> listResults;
	YoutubeListAdapter adapter;
	boolean isSearchFinish;
	//ASYNC TASK
    SearchYoutube searchYoutube;
    
    /**
     * The keyword is stored in the arguments bundle so it survives recreation by the system, and
     * onCreate reads it back under the same "keyWord" key.
     */
    public static SearchYoutubeDialogFragment newInstance(String keyWord){
    	SearchYoutubeDialogFragment sydf = new SearchYoutubeDialogFragment();
    	Bundle args = new Bundle();
		args.putString("keyWord", keyWord);
		sydf.setArguments(args);
		return sydf;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		return inflater.inflate(R.layout.search_result_dialogfragment, container, false);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(STYLE_NO_TITLE, R.style.Holo_Theme_Dialog);
		
		// getArguments returns null unless setArguments was called, so the fragment must be built
		// through newInstance or this line throws.
		keyWord = getArguments().getString("keyWord");
	    isSearchFinish = false;
	    listResults = new ArrayList<YoutubeData>();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//find views
		findViews();
		//set listener
		setListeners();
		// restore finished results, otherwise start a new search
		if(savedInstanceState!=null && savedInstanceState.containsKey("listResults")){
			// Restored results count as finished, so the next onSaveInstanceState saves them again
			// instead of dropping them.
			isSearchFinish = true;
			listResults = (ArrayList<YoutubeData>) savedInstanceState.getSerializable("listResults");
			if(listResults.size()==0){
				progressBar.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.INVISIBLE);
				txtEmpty.setVisibility(View.VISIBLE);
			}else{
				//set list adapter
				adapter = new YoutubeListAdapter(listResults);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(onItemClickListener);
				progressBar.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				txtEmpty.setVisibility(View.INVISIBLE);
			}
		}else{
			//search youtube
			searchYoutube = new SearchYoutube(keyWord);
			searchYoutube.execute();
		}
	}
	/**
	 * getView returns the view from onCreateView, so this must run after onCreateView, as it does
	 * from onActivityCreated.
	 */
	private void findViews(){
		View view = this.getView();
		//FIND VIEWS
	    linearAll = (LinearLayout) view.findViewById(R.id.linearAll);
	    imgBack = (ImageView) view.findViewById(R.id.imgBack);
	    txtEmpty = (TextView) view.findViewById(R.id.txtEmpty);
	    progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
	    listView = (ListView) view.findViewById(R.id.listResults);
	}
	private void setListeners(){
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchYoutubeDialogFragment.this.dismiss();
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState){
		super.onSaveInstanceState(saveInstanceState);
		
		// While a search is running the list is still being filled off the UI thread, so only a
		// completed list is saved.
		if(isSearchFinish){
			saveInstanceState.putSerializable("listResults", listResults);
		}
	}
	
	@Override
	public void onDestroyView() {
		if(searchYoutube!=null){
			// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the task never
			// touches these views after they are destroyed; passing true also interrupts the
			// running background thread.
			searchYoutube.cancel(true);
		}
		super.onDestroyView();
	}
	
	class SearchYoutube extends AsyncTask<Void, Integer, String>{

		String keyWord;
		
		public SearchYoutube(String keyWord){
			this.keyWord = keyWord;
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground and shows only the spinner.
			isSearchFinish = false;
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
			txtEmpty.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// A fresh list replaces the shared field. The adapter receives it only in
			// onPostExecute, so the UI never reads it while it is being filled.
			listResults = new ArrayList<YoutubeData>();
			HttpClient client = null;
			try {
				// Both the connection and the read timeouts are 3500 ms, so a stalled network ends
				// up in the catch block and leaves the list empty.
				HttpParams httpParameters = new BasicHttpParams();
		        // Set the timeout in milliseconds until a connection is established.
		        int timeoutConnection = 3500;
		        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		        // Set the default socket timeout (SO_TIMEOUT)
		        // in milliseconds which is the timeout for waiting for data.
		        int timeoutSocket = 3500;
		        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				client = new DefaultHttpClient(httpParameters);
				// URL-encoding keeps spaces and symbols in the keyword from breaking the query; a
				// null keyword is concatenated as the text "null".
				String query = keyWord != null ? URLEncoder.encode(keyWord, "UTF-8") : keyWord;
				HttpGet request = new HttpGet("https://gdata.youtube.com/feeds/api/videos?q="+query+"&alt=jsonc&orderby=viewCount&v=2");
				HttpResponse response = client.execute(request);
				// Any other status leaves the list empty, and onPostExecute then shows the empty
				// message.
				if(response.getStatusLine().getStatusCode() == 200){
					String htmlContent = EntityUtils.toString(response.getEntity());
					JSONObject jsonObj = new JSONObject(htmlContent);
					JSONObject data = jsonObj.getJSONObject("data");
					JSONArray arrayItems = data.getJSONArray("items");
					for(int i=0; i<arrayItems.length(); i++){
						JSONObject json = arrayItems.getJSONObject(i);
						String id = json.optString("id");
						String uploaded = json.optString("uploaded");
						// replace swaps every "T", not only the separator; with the ".000Z" suffix
						// stripped below, an ISO timestamp reads as date, space, time.
						uploaded = uploaded.replace("T", " ");
						String fakeDate = ".000Z";
						uploaded = uploaded.replace(fakeDate, "");
						String updated = json.optString("updated");
						String uploader = json.optString("uploader");
						String category = json.optString("category");
						String title = json.optString("title");
						String description = json.optString("description");
						// getJSONObject throws when "thumbnail" is missing, which ends the loop
						// through the catch block; items already added stay in the list, while
						// absent optString fields just become "".
						JSONObject thumbnail = json.getJSONObject("thumbnail");
						// Index 0 (sqDefault) is the image the adapter loads for each row.
						String[] s = {thumbnail.optString("sqDefault"), thumbnail.optString("hqDefault")};
						String player[] = null;
						// optInt gives 0 when duration is missing, which showTime renders as
						// "00:00".
						int duration = json.optInt("duration");
						//Add to list 
						listResults.add(new YoutubeData(id, uploaded, updated, uploader, category, title, description, s, player, duration));
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(client!=null){
					client.getConnectionManager().shutdown();
				}
			}
			// The result is unused; onPostExecute reads the listResults field instead.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread once doInBackground has returned.
			isSearchFinish = true;
			if(listResults.size()==0){ //No result
				progressBar.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.INVISIBLE);
				txtEmpty.setVisibility(View.VISIBLE);
			}else{ //has found items
				//set list adapter
				adapter = new YoutubeListAdapter(listResults);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(onItemClickListener);
				progressBar.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				txtEmpty.setVisibility(View.INVISIBLE);
			}
		}
		@Override
		protected void onCancelled() {
		}
	}
	
	/**
	 * position indexes the fragment's listResults, which is the same list object the adapter was
	 * built with, so rows and items line up. The host must be an AudioPlayerActivity or the cast
	 * throws.
	 */
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			((AudioPlayerActivity) SearchYoutubeDialogFragment.this.getSherlockActivity()).selectYoutubeItemClick(listResults.get(position));
			SearchYoutubeDialogFragment.this.dismiss();
		}
	};
	
	public class YoutubeListAdapter extends BaseAdapter {
		final String TAG = "ListAdapter";
		LayoutInflater myInflater;
		ArrayList<YoutubeData> listResults;
	    
	    /**
	     * The adapter keeps a reference to the given list, not a copy.
	     */
	    public YoutubeListAdapter(ArrayList<YoutubeData> listResults){
	    	myInflater = LayoutInflater.from(SearchYoutubeDialogFragment.this.getSherlockActivity());
	        this.listResults = listResults;
	    }
	    @Override
	    public int getCount() {
	        return listResults.size();
	    }
	    @Override
	    public Object getItem(int position) {
	        return listResults.get(position);
	    }
	    @Override
	    public long getItemId(int position) {
	        // Item ids are just row positions.
	        return position;
	    }
		
	    /**
	     * A single field reused by every getView call; it only holds the row currently being
	     * bound.
	     */
	    ViewHolder holder;
	    public class ViewHolder{
	    	ProgressBar progress;
	    	ImageView imgThum;
	    	TextView txtDuration, txtTitle, txtUploaded;
	    	AQuery aq;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A null convertView means no recycled row is available. The tagged holder lets
	        // recycled rows skip findViewById, and the row's AQuery loads thumbnail index 0 with
	        // the row spinner shown, memory cache on, file cache off.
	        if (convertView == null) {
	        	holder = new ViewHolder();
	            convertView = myInflater.inflate(R.layout.list_youtube_item, null);
	            //VIEWS
	            holder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
	            holder.imgThum = (ImageView)convertView.findViewById(R.id.imgThum);
	            holder.txtDuration = (TextView)convertView.findViewById(R.id.txtDuration);
	            holder.txtTitle = (TextView)convertView.findViewById(R.id.txtTitle);
	            holder.txtUploaded = (TextView)convertView.findViewById(R.id.txtUploaded);
	            holder.aq = new AQuery(convertView);
	            convertView.setTag(holder);
	        }
	        else {
	        	holder = (ViewHolder)convertView.getTag();
	        }
			//set thumbnail
	        ((AQuery) (holder.aq.id(R.id.imgThum)).progress(R.id.progressBar)).image(listResults.get(position).getThumbnail()[0], true, false);
			//set duration
	        holder.txtDuration.setText(showTime(listResults.get(position).getDuration()));
			//set title
	        holder.txtTitle.setText(listResults.get(position).getTitle());
			//set Uploaded
	        holder.txtUploaded.setText(listResults.get(position).getUploaded());
			// The value is in pixels, not dp.
			convertView.setMinimumHeight(60);
	        return convertView;
	    }
	    
	    /**
	     * Formats seconds as hh:mm:ss, or mm:ss under an hour. For 3725: temp is 62.08, hours
	     * floor(1.03)=1, seconds 3725%60=5, minute floor(62.08%60)=2, giving "01:02:05". For 125:
	     * hours 0, so the result is "02:05".
	     */
	    private String showTime(int time){
			// The round trip through a String only widens the int to a double of the same value.
			double myTime = Double.parseDouble(Integer.toString(time));
			
			double temp = myTime/60;
			double hours = Math.floor(temp/60);
			double seconds = Math.floor(myTime%60);
			double minute = Math.floor(temp%60);
			
			if(hours>=1){
				return String.format("%02.0f:%02.0f:%02.0f", hours, minute, seconds);
			}else{
				return String.format("%02.0f:%02.0f", minute, seconds);
			}
		}
	    
	}
}
