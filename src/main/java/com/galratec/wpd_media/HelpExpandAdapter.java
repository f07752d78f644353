/*
 * Maps a two-level list of help entries onto an ExpandableListView. Group count and children come
 * from mData, while group titles come from a string array read once in the constructor. Rows are
 * inflated from the platform's built-in one-line and two-line list layouts and reused when the
 * list passes one back.
 */
package com.galratec.wpd_media;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.galratec.setting_item.HelpItem;

import java.util.List;

/**
 * Expandable help list: one group per list of mData, titled by R.array.help_group at the same
 * index; each child shows its name and, below it, its detail.
 */
public class HelpExpandAdapter extends BaseExpandableListAdapter {

	LayoutInflater myInflater;
	List<List<HelpItem>> mData;
	String[] groupNames;

	public HelpExpandAdapter(Activity activity, List<List<HelpItem>> mData) {
		myInflater = LayoutInflater.from(activity);
		this.mData = mData;
		// R.array.help_group needs at least as many entries as mData has lists, because getGroup
		// indexes it directly and a shorter array throws ArrayIndexOutOfBoundsException.
		groupNames = activity.getResources().getStringArray(R.array.help_group);
	}

	@Override
	public int getGroupCount() {
		return mData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mData.get(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return groupNames[groupPosition];
	}

	@Override
	public HelpItem getChild(int groupPosition, int childPosition) {
		return mData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are unique only inside a group; for example, child 0 of every group has id 0,
		// which matches hasStableIds returning false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled convertView is kept as it is and only its text is reset, so each reused row
		// shows the title of its current group.
		if (convertView == null)
			convertView = myInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(getGroup(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null)
			convertView = myInflater.inflate(android.R.layout.simple_expandable_list_item_2, parent, false);
		HelpItem item = getChild(groupPosition, childPosition);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getDetail());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// The list's child click listener opens the help page of the entry.
		return true;
	}
}
