/*
 * Builds a second side-menu screen that holds a backup switch, an add image and a list view, and
 * defines an adapter that renders storage volumes as rows. Tapping the add image plays the
 * image_click animation on it. The switch and list view are looked up in onActivityCreated, after
 * onCreateView has produced the layout. The nested adapter draws each StorageData row with its
 * name, an SD or USB icon, a capacity bar and the total, used and free sizes.
 */
package com.galratec.wpd_media;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galratec.arithmetic.StorageData;

import java.util.ArrayList;

import org.holoeverywhere.widget.Switch;

public class MenuSecondFragment extends SherlockFragment implements AdapterView.OnItemClickListener {
	ListTypeAdapter adapter;
	final String TAG = "MenuSecondFragment";
	Switch switchBackup;
	ListView listView;
	ImageView imageAdd;

	UsefulClass useful = new UsefulClass();

	/**
	 * Creates the fragment without an arguments bundle, so getArguments returns null for it.
	 */
	public static MenuSecondFragment newInstance() {
		MenuSecondFragment msf = new MenuSecondFragment();

		return msf;
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.menu_second_fragment, container, false);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView is non-null only after onCreateView has returned, which is why the lookups
		// happen here rather than in onCreate.
		switchBackup = (Switch) getView().findViewById(R.id.checkBox);
		imageAdd = (ImageView) getView().findViewById(R.id.image_add);
		imageAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The animation is loaded again on each tap and started on the tapped view itself.
				Animation myFadeIn = AnimationUtils.loadAnimation(getSherlockActivity(),
						R.anim.image_click);
				v.startAnimation(myFadeIn);
			}
		});
		listView = (ListView) getView().findViewById(R.id.listView);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	public class ListTypeAdapter extends BaseAdapter {
		final String TAG = "ListTypeAdapter";
		LayoutInflater myInflater;
		/**
		 * Holder of the most recently bound row; each getView call reassigns it.
		 */
		ViewHolder holder;
		ArrayList<StorageData> listStorageStatus;

		public ListTypeAdapter(ArrayList<StorageData> listStorageStatus) {
			myInflater = LayoutInflater.from(getSherlockActivity());
			this.listStorageStatus = listStorageStatus;
		}

		@Override
		public int getCount() {
			return this.listStorageStatus.size();
		}

		@Override
		public Object getItem(int position) {
			return listStorageStatus.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A null convertView means a new row is inflated and its child views are cached in a
			// ViewHolder tag; a recycled row reuses the cached views.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = myInflater.inflate(R.layout.list_type_item, null);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
				holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				holder.progressCapacity = (ProgressBar) convertView.findViewById(R.id.progressCapacity);
				holder.txtPercentCapacity = (TextView) convertView.findViewById(R.id.txtPercentCapacity);
				holder.txtTotal = (TextView) convertView.findViewById(R.id.txtTotal);
				holder.txtUsed = (TextView) convertView.findViewById(R.id.txtUsed);
				holder.txtFree = (TextView) convertView.findViewById(R.id.txtFree);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.txtName.setText(listStorageStatus.get(position).getLinkFolder());
			// A value of 1 marks an SD volume; every other value gets the USB icon.
			if (listStorageStatus.get(position).getUsbOrSd() == 1) {
				holder.imgIcon.setImageResource(R.drawable.ic_file_sd);
			} else {
				holder.imgIcon.setImageResource(R.drawable.ic_file_usb);
			}
			// The bar uses size and used divided by 1024, so 2,097,152 gives a maximum of 2048,
			// while the text fields below pass the same values multiplied by 1024 to
			// getSizeWithUnit.
			holder.progressCapacity.setMax((int) (listStorageStatus.get(position).getSize() / 1024L));// Unit:MB
			holder.progressCapacity.setProgress((int) (listStorageStatus.get(position).getUsed() / 1024L));// Unit:MB
			holder.txtPercentCapacity.setText(listStorageStatus.get(position).getUsedPercent());
			holder.txtTotal.setText(useful
					.getSizeWithUnit(listStorageStatus.get(position).getSize() * 1024L));
			holder.txtUsed.setText(useful
					.getSizeWithUnit(listStorageStatus.get(position).getUsed() * 1024L));
			holder.txtFree.setText(useful.getSizeWithUnit(listStorageStatus.get(position)
					.getAvailable() * 1024L));
			return convertView;
		}

		public class ViewHolder {
			ImageView imgIcon;
			TextView txtName;
			ProgressBar progressCapacity;
			TextView txtPercentCapacity;
			TextView txtTotal;
			TextView txtUsed;
			TextView txtFree;
		}

	}
}
