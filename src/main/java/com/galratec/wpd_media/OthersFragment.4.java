package com.galratec.wpd_media;

import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import org.holoeverywhere.app.AlertDialog;

public class OthersFragment extends SherlockFragment implements 
AdapterView.OnItemClickListener, 
AdapterView.OnItemLongClickListener,
Parcelable{
	boolean isWPD;
	int type;
	
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {

    }
	
	private final class ActionModeMenu implements ActionMode.Callback{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Menu ids are fixed per action (0 play, 1 download/upload, 2 download-to/upload-to, 3
			// share, 4 move, 5 delete, 6 select all, 7 deselect all). Each id is also its order,
			// so the bar keeps this sequence whatever items are skipped.
			if(type==2){
				menu.add(0, 0, 0 , getResources().getString(R.string.menu_play)).setIcon(R.drawable.ic_menu_play)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			// Id 1 means download when isWPD and upload otherwise, so click handling must branch
			// on isWPD the same way. When neither condition holds, no id 1 item exists.
			if(isWPD){
				menu.add(0, 1, 1 , getResources().getString(R.string.menu_download)).setIcon(R.drawable.ic_menu_download)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			} else if(MainActivity.productVersion==0){
				menu.add(0, 1, 1 , getResources().getString(R.string.menu_upload)).setIcon(R.drawable.ic_menu_upload)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			if(isWPD){
				menu.add(0, 2, 2 , getResources().getString(R.string.download_to)).setIcon(R.drawable.ic_menu_download_to)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			} else {
				menu.add(0, 2, 2 , getResources().getString(R.string.upload_to)).setIcon(R.drawable.ic_menu_upload_to)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			if(isWPD && (getSherlockActivity() instanceof MainActivity || getSherlockActivity() instanceof SearchResultActivity)){
				menu.add(0, 4, 4 , getResources().getString(R.string.menu_move_to)).setIcon(R.drawable.ic_menu_move)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			// Share is added only if MainActivity.isInternet is set when the mode is created.
			if(MainActivity.isInternet){
				menu.add(0, 3, 3 , getResources().getString(R.string.menu_share)).setIcon(R.drawable.ic_menu_share)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			menu.add(0, 5, 5 , getResources().getString(R.string.menu_delete)).setIcon(R.drawable.ic_menu_delete)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 6, 6 , getResources().getString(R.string.menu_select_all)).setIcon(R.drawable.ic_menu_selectall)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 7, 7 , getResources().getString(R.string.menu_deselect_all)).setIcon(R.drawable.ic_menu_deselect)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// Returning false leaves the menu as built, so later flag changes don't add or remove
			// items until the mode restarts.
			return false;
		}
	}
	
	 private void fatErrorDialog(String transLimitPath){
	  	  AlertDialog.Builder dialogError = new AlertDialog.Builder(getSherlockActivity());
	  	  dialogError.setIcon(getResources().getDrawable(MainActivity.iconAddress));		  	  
	  	  // The message shows the path, a blank line, then the fat32_no_support text. OK only
	  	  // dismisses.
	  	  dialogError.setTitle(getResources().getString(R.string.error))
	  	  .setMessage(transLimitPath+"\n"+"\n"+
	  			getResources().getString(R.string.fat32_no_support))
	  	  .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {			
			}
		  });
	      dialogError.show();				    
	  }
}
