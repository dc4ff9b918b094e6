/*
 * Shows the apps that belong to the chosen categories in a list, loaded from a remote API.
 * onCreateView reads the saved category selection from shared preferences into the static
 * mSelectedItems, falling back to category 0. It then calls getFreshData, which sends the
 * categories and the saved sort order through an ApiRequest that reports back to updateUi.
 * updateUi rewrites the category label and, on success, fills the ListView with Application rows;
 * on failure it shows the server message and the missing-data text. Picking a sort item saves it
 * and fetches again, and tapping the label opens CategoryDialog.
 */
package eu.jalvonor.eestirakendused.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import eu.jalvonor.eestirakendused.Config;
import eu.jalvonor.eestirakendused.R;
import eu.jalvonor.eestirakendused.adapters.ListViewAdapter;
import eu.jalvonor.eestirakendused.api.ApiCall;
import eu.jalvonor.eestirakendused.api.ApiRequest;
import eu.jalvonor.eestirakendused.api.LiveData;
import eu.jalvonor.eestirakendused.dialogs.CategoryDialog;
import eu.jalvonor.eestirakendused.models.Application;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryApplicationsFragment extends Fragment implements LiveData,
		android.view.View.OnClickListener {
	ListView listview;
	TextView textMissing, textCat; 
	/**
	 * Shared by every instance and rebuilt on each view creation; holds indexes into
	 * R.array.category_array in the order they were saved.
	 */
	public static ArrayList<Integer> mSelectedItems;
	public static LiveData livedata;
	private static final String ARG_SECTION_NUMBER = "section_number";
	public static Context context;

	public static CategoryApplicationsFragment newInstance(int sectionNumber) {
		CategoryApplicationsFragment fragment = new CategoryApplicationsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);

		return fragment;
	}

	public CategoryApplicationsFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cat_list, container,
				false);
		setHasOptionsMenu(true);
		SharedPreferences settings = getActivity().getSharedPreferences(
				Config.sharedPref, Context.MODE_PRIVATE);

		String strJson = settings
				.getString(Config.sharedCategorySelection, "");
		// A saved selection is parsed as a JSON array of integer indexes, so "[2,5]" gives [2, 5];
		// if parsing fails partway, the indexes read so far are kept.
		mSelectedItems = new ArrayList<Integer>();

		if (strJson != "") {
			try {
				JSONArray jsonArray = new JSONArray(strJson);
				for (int i = 0; i < jsonArray.length(); i++) {
					mSelectedItems.add(jsonArray.getInt(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// With nothing saved, category 0 is selected so that the request always carries at
			// least one category.
			mSelectedItems.add(0);
		}
		// Static handles to the newest instance and its activity, reassigned each time the view is
		// created.
		livedata = this;
		context = getActivity();
		textCat = (TextView) rootView.findViewById(R.id.textCat);
		textCat.setOnClickListener(this);
		listview = (ListView) rootView.findViewById(R.id.listViewCat);
		getFreshData();
		return rootView;
	}

	/**
	 * Builds a body such as {"action":"category","category":[2,5],"sort":3}, with sort defaulting
	 * to 0, and the reply arrives in updateUi tagged ApiCall.CATEGORY.
	 */
	void getFreshData() {
		getActivity().setProgressBarIndeterminateVisibility(true);
		JSONObject jo = new JSONObject();
		try {
			jo.put("action", "category");
			JSONArray category = new JSONArray();
			for (int i = 0; i < mSelectedItems.size(); i++) {
				category.put(i, mSelectedItems.get(i));
			}
			jo.put("category", category);
			jo.put("sort",
					getActivity()
							.getSharedPreferences(Config.sharedPref, Context.MODE_PRIVATE)
							.getInt(Config.sharedSortInt, 0));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		getActivity().setProgressBarIndeterminateVisibility(true);
		new ApiRequest(ApiCall.CATEGORY, this, getActivity(), jo.toString())
				.execute();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sort items map one to one onto sort values 0 to 7; refresh fetches again with the
		// current categories and sort.
		switch (item.getItemId()) {
		case R.id.menuSort0:
			sortSelected(0);
			return true;
		case R.id.menuSort1:
			sortSelected(1);
			return true;
		case R.id.menuSort2:
			sortSelected(2);
			return true;
		case R.id.menuSort3:
			sortSelected(3);
			return true;
		case R.id.menuSort4:
			sortSelected(4);
			return true;
		case R.id.menuSort5:
			sortSelected(5);
			return true;
		case R.id.menuSort6:
			sortSelected(6);
			return true;
		case R.id.menuSort7:
			sortSelected(7);
			return true;
		case R.id.refresh:
			getFreshData();
			return true;
		default:
	 		return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * commit writes synchronously, so the getFreshData call that follows already reads the new
	 * sort value.
	 */
	void sortSelected(int sortValue) {
		SharedPreferences settings = getActivity().getSharedPreferences(
				Config.sharedPref, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(Config.sharedSortInt, sortValue);
		editor.commit();
		getFreshData();
	}

	
	@Override
    public void updateUi(String result, ApiCall type) {
		// The reply can arrive after the fragment has detached, when getActivity is null, so it is
		// dropped.
		if (getActivity() == null)
			return;
		getActivity().setProgressBarIndeterminateVisibility(false);
		if (type != null)
			switch (type) {
			case CATEGORY:
				textMissing = (TextView) getActivity().findViewById(R.id.textMissing);
				String[] catArray = getResources().getStringArray(R.array.category_array);
				textCat.setText(getString(R.string.category)+": ");
				// The first index is written bare and the rest are each prefixed with the divider,
				// so [2, 5] gives "category: A / B" style text; because indexOf finds the first
				// match, a repeat of the first index is also written without a divider.
				for (int i : mSelectedItems) {
					if (mSelectedItems.indexOf(i) == 0) {
						textCat.append(catArray[i]);
					} else textCat.append(" "+getString(R.string.divider_cat)+" "+catArray[i]);
				}
				// A null reply still updates the label but leaves the current list untouched.
				if (result == null)
					break;
				
				JSONObject joObject;
				try {
					joObject = new JSONObject(result);
					JSONObject joResult = joObject.getJSONObject("response");
					String message;
					boolean success = joResult.getBoolean("result");
					if (success) {
						// A successful reply without "applications" keeps whatever list is already
						// shown.
						if (joObject.has("applications")) {	
							textMissing = (TextView) getActivity().findViewById(R.id.textMissing);
							textMissing.setVisibility(View.GONE);
							ArrayList<Application> apps = new ArrayList<Application>();
							JSONArray joArray = joObject.getJSONArray("applications");
							JSONArray tagArray = joObject.getJSONArray("tags");
							String[] tags = new String[tagArray.length()];
							for (int j = 0; j < tagArray.length(); j++) {
								tags[j] = tagArray.getString(j);
							}
							for (int i = 0; i < joArray.length(); i++) {
								Application app = new Application(); 	
								JSONObject item = joArray.getJSONObject(i);
								app.setApp_package(item.getString("package"));
								app.setDownloads(item.getString("downloads"));
								app.setName(item.getString("title"));
								app.setDownloads(item.getString("downloads"));
								// A price of "0" is shown as "Tasuta", and a missing price leaves
								// the field unset.
								if(item.has("price")) {
									if (item.getString("price").equalsIgnoreCase("0")) {
										app.setPrice("Tasuta");
									} else app.setPrice(item.getString("price"));
								}
								app.setIcon(item.getString("icon_72"));
								app.setRating((float) item.getDouble("rating"));
								
								apps.add(app);
							}
							Log.d(Config.debugTag, "[all apps] "+ apps.size());
									ListViewAdapter adapter = new ListViewAdapter(
											getActivity(), getActivity(), apps);
									// The adapter is set only after every item parses; a missing
									// key in any one item jumps to the catch and leaves the old
									// list.
									listview.setAdapter(adapter);
									getActivity()
											.setProgressBarIndeterminateVisibility(
													false);
						}
					} else {
						// On failure the server's message is toasted, the list is emptied and the
						// missing-data text is shown.
						message = joResult.getString("message");
						Toast.makeText(getActivity(), message,
								Toast.LENGTH_SHORT).show();
						listview.setAdapter(null);
						textMissing = (TextView) getActivity().findViewById(R.id.textMissing);
						textMissing.setVisibility(View.VISIBLE);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
	}
	
	/**
	 * The dialog is attached to this fragment's child fragment manager under the tag "category".
	 */
	public void selectCategory() {	
		 DialogFragment newFragment = new CategoryDialog();
		 newFragment.show(getChildFragmentManager(), "category");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textCat:
			selectCategory();
			break;

		default:
			break;
		}
	}

}
