package com.galratec.wpd_media;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the help tour: shows the layout it is given. The id is kept in the arguments, so
 * the page survives being recreated by the framework through the empty constructor.
 */
public class HelpFragment extends Fragment {

	public HelpFragment() {
	}

	public HelpFragment(int layoutId) {
		Bundle args = new Bundle();
		args.putInt("layoutId", layoutId);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getArguments().getInt("layoutId"), container, false);
	}
}
