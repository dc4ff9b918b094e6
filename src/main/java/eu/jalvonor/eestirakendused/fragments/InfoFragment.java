/*
 * Builds the push-settings page from three boolean preferences alone. The boxes are set each time
 * the view is created, so the page always starts from the last stored values. The tests reach it
 * as the pager's fourth page.
 */
package eu.jalvonor.eestirakendused.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import eu.jalvonor.eestirakendused.Config;
import eu.jalvonor.eestirakendused.R;

/**
 * The push settings. The boxes show the stored flags; ListActivity.onCheckboxClicked stores
 * a change and sends the settings when the screen is left.
 */
public class InfoFragment extends Fragment {
	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * The section number goes into the arguments Bundle, which is kept when the system recreates
	 * the fragment, unlike a constructor field.
	 */
	public static InfoFragment newInstance(int sectionNumber) {
		InfoFragment fragment = new InfoFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_info, container, false);
		// Each flag defaults to true, so before any choice is stored all three boxes are ticked;
		// in the test that stores only the first flag as false, that box is off and the other two
		// are on.
		SharedPreferences prefs = getActivity().getSharedPreferences(Config.sharedPref,
				Context.MODE_PRIVATE);
		((CheckBox) rootView.findViewById(R.id.check_new))
				.setChecked(prefs.getBoolean(Config.sharedPushNew, true));
		((CheckBox) rootView.findViewById(R.id.check_updates))
				.setChecked(prefs.getBoolean(Config.sharedPushUpdates, true));
		((CheckBox) rootView.findViewById(R.id.check_promotion))
				.setChecked(prefs.getBoolean(Config.sharedPushPromotions, true));
		return rootView;
	}
}
