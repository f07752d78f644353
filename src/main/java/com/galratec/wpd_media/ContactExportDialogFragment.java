/*
 * Shows a dialog that lists contacts with a selection mark on each row and, in export mode,
 * uploads the selected ones as a CSV file over FTP. A GetContact task fills listContactData in one
 * of two ways: in export mode it reads the phone's contacts provider, and in import mode with
 * isWPD set it reads and parses a CSV file at devicePath over the shared MainActivity.ftpCM
 * connection. listSelect runs parallel to listContactData with one flag per row, and both the row
 * click listener and ContactAdapter read and write it. The Port button passes the selected rows to
 * an ExportContact task and closes the dialog. Once loading has finished, both lists survive
 * recreation through the saved instance state.
 */
package com.galratec.wpd_media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.galratec.arithmetic.ContactData;
import com.galratec.ftp.FtpClientModule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.net.ftp.FTPFile;
import org.holoeverywhere.widget.Toast;

public class ContactExportDialogFragment extends  SherlockDialogFragment {
	
	/**
	 * Log tag for the error messages of both tasks.
	 */
	public static final String TAG = "ContactExportDialogFragment";
	
	boolean isExport;
	boolean isWPD;
	String devicePath;
	GetContact getContact;
	/**
	 * True once the list has been loaded or restored; only then does onSaveInstanceState store the
	 * two lists.
	 */
	boolean isGetContactFinish;
	ArrayList<ContactData> listContactData;
	/**
	 * One flag per entry of listContactData at the same index, where true marks the row as
	 * selected. GetContact.onPostExecute fills it with false.
	 */
	ArrayList<Boolean> listSelect;
	
	ListView listView;
	Button btnPort,btnSelectAll,btnUnSelectAll,btnCancel;
	ProgressBar progressBar;
	ContactAdapter adapter;
	UsefulClass useful = new UsefulClass();
	
	/**
	 * Toggles the tapped row's flag and shows or hides its selection frame at once. The frame is
	 * found by its tag, which ContactAdapter.getView sets to the row position. A row scrolled off
	 * screen has no such child view, so only its flag changes, and getView draws the frame from
	 * listSelect later.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			ImageView frame = (ImageView) listView.findViewWithTag(position);
			if(listSelect.get(position)){
				listSelect.set(position, false);
				if (frame!=null)
					frame.setVisibility(View.INVISIBLE);
			}else{
				listSelect.set(position, true);
				if (frame!=null)
					frame.setVisibility(View.VISIBLE);
			}
		}
		
	};
	
	/**
	 * Stores the three values in the fragment arguments, which the platform keeps when it
	 * recreates the fragment; onCreate reads them back. isExport and isWPD are unboxed when put
	 * into the bundle, so neither may be null.
	 */
	public static ContactExportDialogFragment newInstance(Boolean isExport,Boolean isWPD,String devicePath){
		
		ContactExportDialogFragment cedf = new ContactExportDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("isExport", isExport);
		args.putBoolean("isWPD", isWPD);
		args.putString("devicePath", devicePath);
		cedf.setArguments(args);		
		return cedf;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.contact_dialogfragment, container, false);
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// setStyle only takes effect before the dialog is created, which is why it is called here
		// in onCreate.
		setStyle(SherlockDialogFragment.STYLE_NO_TITLE, R.style.Holo_Theme_Dialog);
		
		Bundle args = getArguments();
		isExport = args.getBoolean("isExport", false);
		isWPD = args.getBoolean("isWPD", false);
		devicePath = args.getString("devicePath");
		isGetContactFinish = false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// getView() only returns the layout after onCreateView has run, so the views are looked up
		// here rather than in onCreate.
		findViews();
		setListeners();
		
		// After a recreation that followed a finished load, the saved lists are reused and no task
		// runs; otherwise the contacts are loaded again.
		if(savedInstanceState!=null&&savedInstanceState.getSerializable("listContactData")!=null){
			isGetContactFinish = true;
			listContactData = (ArrayList<ContactData>) savedInstanceState.getSerializable("listContactData");
			listSelect = (ArrayList<Boolean>) savedInstanceState.getSerializable("listSelect");
			
			if(listContactData.size()>0){
				adapter = new ContactAdapter(getSherlockActivity());
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(onItemClickListener);
				
				btnPort.setEnabled(true);
				btnSelectAll.setEnabled(true);
				btnUnSelectAll.setEnabled(true);
				progressBar.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
			}
		}else{
			getContact = new GetContact(isExport, isWPD);
			getContact.execute();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		super.onSaveInstanceState(savedInstanceState);
		
		// The lists are saved only after loading, so a recreation during loading starts a new load
		// instead of restoring lists that are half filled.
		if(isGetContactFinish==true){
			savedInstanceState.putSerializable("listContactData", listContactData);
			savedInstanceState.putSerializable("listSelect", listSelect);
		}
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		if(getContact!=null){
			if(!getContact.getStatus().equals(AsyncTask.Status.RUNNING)){
				getContact.cancel(true);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		if(getContact!=null){
			// A load still running at destruction is cancelled with interruption, and AsyncTask
			// then skips its onPostExecute, so it does not touch the views of a destroyed
			// fragment.
			if(getContact.getStatus().equals(AsyncTask.Status.RUNNING)){
				getContact.cancel(true);
			}
		}
	}
	
	private void findViews(){
		
		View view = getView();
		listView = (ListView) view.findViewById(R.id.listView);
		btnPort = (Button) view.findViewById(R.id.btnPort);
		btnSelectAll = (Button) view.findViewById(R.id.btnSelectAll);
		btnUnSelectAll = (Button) view.findViewById(R.id.btnUnSelectAll);
		btnCancel = (Button) view.findViewById(R.id.btnCancel);

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar); 
		
		if(isExport){
			btnPort.setText(getText(R.string.dialog_export));
		}else{
			btnPort.setText(getText(R.string.dialog_import));
		}
	}
	
	private void setListeners(){
		
		btnPort.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only export mode starts a transfer: the flagged rows are collected in list order
				// and handed to ExportContact. With none selected nothing is sent. In either mode
				// the dialog then closes.
				if(isExport==true){
					ArrayList<ContactData> listSelectContact = new ArrayList<ContactData>();
					for(int i=0;i<listSelect.size();i++){
						if(listSelect.get(i))
							listSelectContact.add(listContactData.get(i));
					}
					
					if(listSelectContact.size()>0){
						// ExportContact is built before dismiss() because it reads the activity
						// when it is constructed.
						ExportContact exportContact = new ExportContact(listSelectContact,devicePath);
						exportContact.execute();
					}
				}
				
				dismiss();
			}
		});
		
		btnSelectAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Sets every flag and redraws the list, so getView shows each frame from
				// listSelect.
				for(int i=0;i<listSelect.size();i++){
					listSelect.set(i, true);
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		btnUnSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				for(int i=0;i<listSelect.size();i++){
					listSelect.set(i, false);
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Cancel stops a load that is still running before closing; a task that has
				// finished or is still pending is left alone.
				if(getContact!=null){
					if(getContact.getStatus().equals(AsyncTask.Status.RUNNING)){
						getContact.cancel(true);
					}
				}
				
				dismiss();
			}
		});
	}
	
	/**
	 * Loads the contacts off the main thread and then shows them. doInBackground replaces both
	 * outer lists at its start, and listSelect stays empty until onPostExecute adds one false flag
	 * per contact. The task keeps its own copies of isExport and isWPD, taken from the
	 * constructor.
	 */
	class GetContact extends AsyncTask<Void, Integer, String>{

		boolean isExport;
		boolean isWPD;
		
		public GetContact(boolean _isExport,boolean _isWPD){
			this.isExport = _isExport;
			this.isWPD = _isWPD;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			// Fresh lists on every run, so a second load does not append to the first.
			listContactData = new ArrayList<ContactData>();
			listSelect = new ArrayList<Boolean>();
			
			if(isExport){
				queryAllRawContacts();
			}else{
				// Import without isWPD leaves both lists empty.
				if(isWPD){
					ArrayList<String> contactAll = getContactForImport(devicePath);
					if(contactAll!=null){
						for(int i=0;i<contactAll.size();i++){
							// keep trailing empty fields written for missing number or email; a
							// comma inside quotes belongs to its field
							String[] contactSplit = contactAll.get(i).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
							// Lines with fewer than three fields are skipped. For example,
							// "Ann,123" splits into two fields and an empty line into one.
							if(contactSplit.length<3)
								continue;
							// The line "Lee, Ann",123, splits into the quoted name, "123" and an
							// empty string, and csvValue strips the quotes to give Lee, Ann. A
							// missing field therefore arrives as an empty string, not null.
							String name = csvValue(contactSplit[0]);
							String number = csvValue(contactSplit[1]);
							String email = csvValue(contactSplit[2]);
							
							// Imported rows carry -1 where provider contacts carry their contact
							// id, and they have no photo.
							listContactData.add(new ContactData(-1,name,number,email,null));
						}			
					}
				}	
			}
			return null;
		}
		
	    /**
	     * Adds the details of every raw contact that is not deleted to listContactData
	     */
	    private void queryAllRawContacts() {
	    	
	    	// Only the contact id and the deleted flag are read here; the details come from one
	    	// query per contact in queryDetailsForContact.
	    	String[] projection = new String[] {ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.DELETED};
	        Cursor rawContacts = getSherlockActivity().getContentResolver().query
	        		(RawContacts.CONTENT_URI, projection, null, null, null);

	        int contactIdColumnIndex = rawContacts.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
	        int deletedColumnIndex = rawContacts.getColumnIndex(ContactsContract.RawContacts.DELETED);

	        if (rawContacts.moveToFirst()) {
	            while (!rawContacts.isAfterLast()) {
	                int contactId = rawContacts.getInt(contactIdColumnIndex);
	                // DELETED is 1 for a raw contact marked for deletion, and such rows are
	                // skipped.
	                boolean deleted = rawContacts.getInt(deletedColumnIndex) == 1;
	                if (!deleted) {
	                	// A null result, which comes from a detached fragment or a missing contact
	                	// row, is not added.
	                	ContactData cd = queryDetailsForContact(contactId);
	                	if(cd!=null)
	                		listContactData.add(queryDetailsForContact(contactId));
	                }
	                rawContacts.moveToNext();
	            }
	        }
	        rawContacts.close();
	    }
	
	    /**
	     * Returns the contact details for a chosen contact
	     */
	    private ContactData queryDetailsForContact(int contactId) {
	
	        ContactData data = null;
	
	        String[] projection = new String[] {ContactsContract.Contacts.DISPLAY_NAME, 
	        		ContactsContract.Contacts.PHOTO_ID};
	        // Returns null when the fragment is detached, since the resolver comes from the
	        // activity, or when no contact has this id.
	        if(getSherlockActivity()!=null){
	        	Cursor contact = getSherlockActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, 
	        			projection, BaseColumns._ID + "=?", new String[] { String.valueOf(contactId) }, null);
	
		        if (contact.moveToFirst()) {
		                String name = contact.getString(contact.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		                String photoId = contact.getString(contact.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
		
		                Bitmap photo = null;
		                // PHOTO_ID is the _ID of the data row that holds the photo. A contact
		                // without a photo has null here and gets no bitmap.
		                if (photoId != null) {
		                	photo = queryContactBitmap(photoId);
		                }
		                // The contact cursor is closed before the phone and email queries open
		                // their own.
		                contact.close();
		
		                String number = queryAllPhoneNumbersForContact(contactId);
		                String email = queryAllEmailAddressesForContact(contactId);
		                
		                data = new ContactData(contactId,name,number,email,photo);
	        	}else{
	        		contact.close();
	        	}
	        }	        
	        return data;
	    }
	
	    /**
	     * Decodes the photo stored in the data row with the given id
	     */
	    private Bitmap queryContactBitmap(String photoId) {
	
	        Bitmap photo = null;
	
	        if(getSherlockActivity()!=null){
	        	Cursor photoCursor = getSherlockActivity().getContentResolver().query
	        			(Data.CONTENT_URI,
	        			new String[] { Photo.PHOTO },
	        			BaseColumns._ID + "=?",
	        			new String[] { photoId },
	        			null);
	
	        	if (photoCursor.moveToFirst()) {
	        		byte[] photoBlob = photoCursor.getBlob
	        				(photoCursor.getColumnIndex(Photo.PHOTO));
	        		// BitmapFactory returns null for bytes it cannot decode, and that leaves the
	        		// contact without a photo.
	        		photo = BitmapFactory.decodeByteArray(photoBlob,0,photoBlob.length);
	        	}
	        	photoCursor.close();
	        }
	        return photo;
	    }
	
	    /**
	     * Returns the number from the first phone row of the contact, or null when it has none or
	     * the fragment is detached. Any further numbers are not read.
	     */
	    public String queryAllPhoneNumbersForContact(int contactId) {
	
	        String phoneNumber = null;
	
	        String[] projection = new String[] {Phone.NUMBER,Phone.TYPE};     
	
	        if(getSherlockActivity()!=null){
	        	Cursor phones = getSherlockActivity().getContentResolver().query(Phone.CONTENT_URI, 
	        			projection, Data.CONTACT_ID+ " =?", 
	        			new String[] { String.valueOf(contactId)}, null);
	
	        	if (phones.moveToFirst()) {
	
	                final int contactNumberColumnIndex = phones.getColumnIndex(Phone.NUMBER);
	                final int contactTypeColumnIndex = phones.getColumnIndex(Phone.TYPE);
	
	                phoneNumber = phones.getString(contactNumberColumnIndex);
	
	            }
	            phones.close();
	        }	        
	        return phoneNumber;
	    }
	
	    /**
	     * Returns the address from the first email row of the contact, or null when it has none or
	     * the fragment is detached.
	     */
	    public String queryAllEmailAddressesForContact(int contactId) {
	
	        String emailAddress = null;
	
	        String[] projection = new String[] { 
	        		Email.ADDRESS, Email.TYPE };
	
	        if(getSherlockActivity()!=null){
	        	Cursor emails = getSherlockActivity().getContentResolver().query(Email.CONTENT_URI,
	        			projection, Data.CONTACT_ID+ " =?", new String[] { String.valueOf(contactId)}, null);
	
		        if (emails.moveToFirst()) {
		                final int contactEmailColumnIndex = emails.getColumnIndex(Email.ADDRESS);
		                final int contactTypeColumnIndex = emails.getColumnIndex(Email.TYPE);
		
		                emailAddress = emails.getString(contactEmailColumnIndex);
		        }
		        emails.close();
	        }	
	        return emailAddress;
	    }
    
		/**
		 * Reads the file at path from the device over FTP and returns its lines. It returns null
		 * when no connection can be made or when any step throws. The shared MainActivity.ftpCM is
		 * reused when it reports connected and available; otherwise it is disconnected and
		 * reconnected on port 21 with MainActivity's stored address and password, and it is
		 * created first when absent. A path whose file is not listed yields an empty list.
		 */
		private ArrayList<String> getContactForImport(String path){
			
			ArrayList<String> contactAll = new ArrayList<String>();
			boolean isInitialSuccess = true;
			InputStream is = null;
	        DataInputStream in = null;
	        BufferedReader buf = null;
	        
			if(MainActivity.ftpCM!=null){				
				if(!MainActivity.ftpCM.isConnect()||!MainActivity.ftpCM.isAvailable()){
					MainActivity.ftpCM.disconnect();
					isInitialSuccess = MainActivity.ftpCM.connect(MainActivity.wpdIP, 21, "root", MainActivity.wpdPsd);
				}
			}else{
				MainActivity.ftpCM = new FtpClientModule();
				isInitialSuccess = MainActivity.ftpCM.connect(MainActivity.wpdIP, 21, "root", MainActivity.wpdPsd);
			}
			
			if(!isInitialSuccess){
				return null;
			}
			
			try
	        {
	            // Lists the path itself and looks for an entry whose name equals what
	            // useful.getOnlyFileName returns for the path, so the download starts only when
	            // such an entry exists.
	            FTPFile[] subFile = MainActivity.ftpCM.getFTP().listFiles(path);
	           
				for (FTPFile ftpFile : subFile) {
					if(ftpFile.getName().equals(useful.getOnlyFileName(path))){

				        is = MainActivity.ftpCM.retrieveFileStream(path);
				        if(is!=null){
				        	in = new DataInputStream(is);
				        	// Lines are decoded as UTF-8, the same encoding ExportContact writes.
				        	buf = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				            String strLine = null;

				            while (( strLine = buf.readLine()) != null){
				            	contactAll.add(strLine);
				            }
				            
				            is.close();
				            in.close();
				            buf.close();
				            
				            // The first matching entry ends the search, whether or not the
				            // download stream opened.
				            break;
				        }else{
				        	break;
				        }
					}
				}
				// After a stream download, commons-net's FTPClient needs completePendingCommand to
				// read the transfer's closing reply before the connection can take another
				// command. It is skipped when no download was opened.
				if(is!=null)
					MainActivity.ftpCM.getFTP().completePendingCommand();
	        }
	        catch(Exception e)
	        {
	        	LOG.e(TAG, "get version error:" + e.toString());
	            return null;
	        }finally {
	            // Closing here as well covers the paths that leave the loop early or throw while
	            // reading.
	            try {
	                if(is!=null){
	                	is.close();
	                }
	                if(in!=null){
	                	in.close();
	                }
	                if(buf!=null){
	                	buf.close();
	                }               
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
			
			return contactAll;
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			// Runs on the main thread before loading: the buttons that need contacts are disabled
			// and the spinner replaces the list.
			isGetContactFinish = false;
			btnPort.setEnabled(false);
			btnSelectAll.setEnabled(false);
			btnUnSelectAll.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			isGetContactFinish = true;
			// When the fragment has lost its activity, the views are left untouched. With no
			// contacts loaded, the spinner stays and the three buttons stay disabled, so only
			// Cancel remains usable.
			if(getSherlockActivity()!=null){
				if(listContactData.size()>0){
					adapter = new ContactAdapter(getSherlockActivity());
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(onItemClickListener);
					
					btnPort.setEnabled(true);
					btnSelectAll.setEnabled(true);
					btnUnSelectAll.setEnabled(true);
					progressBar.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.VISIBLE);
					
					// listSelect gets one false flag per contact after the adapter is set, but
					// within the same main-thread call, so it is full before the list draws its
					// first row.
					for(int i=0;i<listContactData.size();i++){
						listSelect.add(false);
					}
				}			
			}			
		}
		
	}
	
	/**
	 * Uploads the given contacts as one CSV file into the directory path over MainActivity.ftpCM,
	 * which this task never connects, and shows a toast only when the upload fails.
	 */
	class ExportContact extends AsyncTask<Void, Integer, String>{
		
		ArrayList<ContactData> listSelectContact;
		String path;
		// Kept while the dialog is still open, so a failure can be shown after it has closed.
		Context context = getSherlockActivity().getApplicationContext();
		
		public ExportContact(ArrayList<ContactData> listSelectContact, String _path){			
			this.listSelectContact = listSelectContact;
			this.path = _path;			
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			String contactAll = "";
			
			for(int i=0;i<listSelectContact.size();i++){
				
				String number = listSelectContact.get(i).getNumber();
				String email = listSelectContact.get(i).getEmail();
				if(number==null)
					number = "";
				if(email==null)
					email = "";
				// One line per contact as name,number,email. Null fields become empty so every
				// line keeps two commas for the import split. For example, name "Ann", number
				// "123" and no email give "Ann,123,\n". A field with a comma or a quote is quoted
				// as CSV does, so "Lee, Ann" is written as "\"Lee, Ann\"".
				contactAll = contactAll + csvField(listSelectContact.get(i).getName()) + "," 
						+ csvField(number) + "," + csvField(email) + "\n";				
			}
			
			// Starts as the failure message and becomes null only when storeFile reports success.
			// Any exception, including one from an unset MainActivity.ftpCM, therefore ends as a
			// failure.
			String result = context.getString(R.string.upload_failed);
			try {
				InputStream is = new ByteArrayInputStream(contactAll.getBytes("UTF-8"));
				Date date = new Date();
				// kk writes the hour as 1 to 24, so the midnight hour appears as 24. The name is
				// path, a slash, MainActivity.getWpdSavePartialPath(), an underscore, the local
				// time down to seconds and .csv, so two exports within the same second get the
				// same name.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss");
				String newContactFile = path+"/"+MainActivity.getWpdSavePartialPath()
						+"_"+df.format(date)+".csv";
				if (MainActivity.ftpCM.getFTP().storeFile(newContactFile, is))
					result = null;
			} catch (Exception e) {
				LOG.e(TAG, "contact back error:" + e.toString());
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Nothing else tells that no file was written.
			if (result != null)
				Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
		}
	}

	/** Quotes a field that holds a comma or a quote, doubling its quotes. */
	static String csvField(String field) {
		// For Say "hi" the quotes are doubled and the whole is wrapped, giving "Say ""hi""". A
		// null field or one without a comma or quote is returned unchanged.
		return field != null && (field.contains(",") || field.contains("\""))
				? "\"" + field.replace("\"", "\"\"") + "\"" : field;
	}

	/** Undoes csvField. A field that is not quoted is read as it stands. */
	static String csvValue(String field) {
		// The field must not be null. The length check keeps a lone quote as it is. "Say ""hi"""
		// loses its outer quotes and each doubled quote becomes one, giving back Say "hi".
		return field.length() > 1 && field.startsWith("\"") && field.endsWith("\"")
				? field.substring(1, field.length() - 1).replace("\"\"", "\"") : field;
	}
	
	/**
	 * Reads listContactData and listSelect by position on every call, so after flags change,
	 * notifyDataSetChanged redraws the rows from the lists.
	 */
	public class ContactAdapter extends BaseAdapter{
		
		LayoutInflater myInflater;
		/**
		 * Reassigned on each getView call; it only holds the current row's views within that call.
		 */
		ViewHolder holder;
		
		public ContactAdapter(Context context){
			this.myInflater = LayoutInflater.from(getSherlockActivity());
		}
		
		@Override
		public int getCount() {
			return listContactData.size();
		}
		
		@Override
		public Object getItem(int position) {
			return listContactData.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Cached in the row's tag, so a recycled row skips the findViewById lookups.
		 */
		public class ViewHolder {
			ImageView imageView;
			ImageView frame;
			TextView txtName;
			TextView txtNumber;
			TextView txtMail;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView == null){
				
				holder = new ViewHolder();
				convertView = myInflater.inflate(R.layout.list_contact_item, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				holder.frame = (ImageView) convertView.findViewById(R.id.frame);
				holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				holder.txtNumber = (TextView) convertView.findViewById(R.id.txtNumber);
				holder.txtMail = (TextView) convertView.findViewById(R.id.txtMail);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// The frame is set both ways because a recycled row may still show the state of the
			// row it showed before.
			if(listSelect.get(position)){
				holder.frame.setVisibility(View.VISIBLE);
			}else{
				holder.frame.setVisibility(View.INVISIBLE);
			}
			if(listContactData.get(position).getPhoto()!=null){
				holder.imageView.setImageBitmap(listContactData.get(position).getPhoto());
			}else{
				holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_contact_photo));
			}
			// A null field hides its text view. VISIBLE is set again for non-null fields because a
			// recycled row may have been hidden earlier.
			if(listContactData.get(position).getName()!=null){
				holder.txtName.setText(listContactData.get(position).getName());
				holder.txtName.setVisibility(View.VISIBLE);
			}else{
				holder.txtName.setVisibility(View.GONE);
			}
			if(listContactData.get(position).getNumber()!=null){
				holder.txtNumber.setText(listContactData.get(position).getNumber());
				holder.txtNumber.setVisibility(View.VISIBLE);
			}else{
				holder.txtNumber.setVisibility(View.GONE);
			}
			if(listContactData.get(position).getEmail()!=null){
				holder.txtMail.setText(listContactData.get(position).getEmail());
				holder.txtMail.setVisibility(View.VISIBLE);
			}else{
				holder.txtMail.setVisibility(View.GONE);
			}
			
			// The tag lets the click listener find this row's frame by position. It is reset on
			// each call because a recycled view may now show a different row.
			holder.frame.setTag(position);
			
			return convertView;
		}		
	}
}
