/*
 * Shows the full application list, using a copy cached in shared preferences if it was fetched on
 * the current day and otherwise asking the server. getFreshData posts an "all" request with the
 * stored sort order. updateUi receives the reply, caches it with today's date, and parseAllApps
 * turns it into Application objects for ListViewAdapter. The options menu either saves a sort
 * choice to preferences and refetches, or refetches directly. While parsing, each package is
 * checked against the device's installed apps, and any match sets ListActivity.installedAppsExist.
 */
package eu.jalvonor.eestirakendused.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import eu.jalvonor.eestirakendused.Config;
import eu.jalvonor.eestirakendused.ListActivity;
import eu.jalvonor.eestirakendused.R;
import eu.jalvonor.eestirakendused.adapters.ListViewAdapter;
import eu.jalvonor.eestirakendused.api.ApiCall;
import eu.jalvonor.eestirakendused.api.ApiRequest;
import eu.jalvonor.eestirakendused.api.LiveData;
import eu.jalvonor.eestirakendused.models.Application;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllApplicationsFragment extends Fragment implements LiveData {

	private ListView listview;
	private static final String ARG_SECTION_NUMBER = "section_number";
	int sort;
	/**
	 * The section number goes into the arguments Bundle so it survives when the system re-creates
	 * the fragment.
	 */
	public static AllApplicationsFragment newInstance(int sectionNumber) {
		AllApplicationsFragment fragment = new AllApplicationsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Its reply reaches updateUi as PROMOTED, where it is only logged.
	 */
	private void getPromoted() {
		this.getActivity().setProgressBarIndeterminateVisibility(true);
		JSONObject jo = new JSONObject();
		try {
			jo.put("action", "promoted");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.getActivity().setProgressBarIndeterminateVisibility(true);
		new ApiRequest(ApiCall.PROMOTED, this, this.getActivity(), jo.toString()).execute();
	}

	/**
	 * The menuSort0 to menuSort7 items map to sort codes 0 to 7, refresh refetches with the
	 * current sort, and anything else goes to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = true;
		switch(item.getItemId()) {
		case R.id.menuSort0:
			sortSelected(0);
			break;
		case R.id.menuSort1:
			sortSelected(1);
			break;
		case R.id.menuSort2:
			sortSelected(2);
			break;
		case R.id.menuSort3:
			sortSelected(3);
			break;
		case R.id.menuSort4:
			sortSelected(4);
			break;
		case R.id.menuSort5:
			sortSelected(5);
			break;
		case R.id.menuSort6:
			sortSelected(6);
			break;
		case R.id.menuSort7:
			sortSelected(7);
			break;
		case R.id.refresh:
			getFreshData();
			break;
		default: 
			r = super.onOptionsItemSelected(item);
			break;
		}
		return r;
	}

	void sortSelected(int sortType) {
		SharedPreferences prefs = this.getActivity().getSharedPreferences(Config.sharedPref, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(Config.sharedSortInt, sortType);
		// commit writes before getFreshData reads the value back, so the new request carries the
		// new sort.
		editor.commit();
		getFreshData();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, container, false);
		// Needed for onCreateOptionsMenu to be called for this fragment.
		this.setHasOptionsMenu(true);
		listview = (ListView) rootView.findViewById(R.id.listView);
		SharedPreferences prefs = this.getActivity().getSharedPreferences(Config.sharedPref, Context.MODE_PRIVATE);
		String timestamp = prefs.getString(Config.sharedTimestamp, "");
		Log.d(Config.debugTag, "Time: " + timestamp + " - " + getTime());
		Log.d(Config.debugTag, "true: " + String.valueOf(timestamp.equalsIgnoreCase(getTime())));
		// Use the cached list if it was fetched today
		if (timestamp.equalsIgnoreCase(getTime())) {
			parseAllApps(prefs.getString(Config.sharedAll, null));
		} else {
			getFreshData();
		}

		return rootView;
	}

	void getFreshData() {
		SharedPreferences prefs = this.getActivity().getSharedPreferences(Config.sharedPref, Context.MODE_PRIVATE);
		// The progress indicator stays on until updateUi turns it off.
		this.getActivity().setProgressBarIndeterminateVisibility(true);
		JSONObject jo = new JSONObject();
		try {
			jo.put("action", "all");
			jo.put("sort", prefs.getInt(Config.sharedSortInt, 0));
		} catch(JSONException e) {
			e.printStackTrace();
		}
		this.getActivity().setProgressBarIndeterminateVisibility(true);
		new ApiRequest(ApiCall.ALLAPPS, this, this.getActivity(), jo.toString()).execute();
	}
	private String getTime() {
		return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
	}
	@Override
	public void updateUi(String result, ApiCall type) {
		// The reply can arrive after the fragment is detached, when getActivity is null, so it
		// returns before touching the activity.
		if (this.getActivity() == null) {
			return;
		}
		this.getActivity().setProgressBarIndeterminateVisibility(false);
		// A failed request (null result) stops the spinner but keeps the current list and the
		// cache.
		if (type == null || result == null) {
			return;
		}
		switch(type) {
		case ALLAPPS:
			SharedPreferences prefs = this.getActivity().getSharedPreferences(Config.sharedPref, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// The cache holds the raw reply text, which is parsed again on the next start the same
			// day.
			editor.putString(Config.sharedAll, result);
			editor.putString(Config.sharedTimestamp, getTime());
			editor.commit();
			parseAllApps(result);
			break;
		case PROMOTED:
			Log.d("Promoted", result);
			break;
		}

	}
	public boolean packageInstalled(String targetPackage) {
		PackageManager packageManager = this.getActivity().getPackageManager();
		boolean installed = false;
		try {
			// getPackageInfo throws NameNotFoundException for packages that are not on the device,
			// and that is how absence is detected.
			packageManager.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Expects a top-level "response" object with "result" and, on failure, "message", plus a
	 * top-level "applications" array whose entries have package, title, downloads, icon_72, rating
	 * and an optional price. A missing required key throws JSONException, and the apps parsed up
	 * to that point are still shown.
	 */
	private void parseAllApps(String result) {
		Log.d(Config.debugTag,result);
		ArrayList<Application> apps = new ArrayList<Application>();
		try {		        	
			JSONObject joObject = new JSONObject(result);
			JSONObject joResult = joObject.getJSONObject("response");
			if (joResult.getBoolean("result")) {
				if (joObject.has("applications")) {
					JSONArray joArray = joObject.getJSONArray("applications");

					for (int i = 0; i < joArray.length(); i++) {
						Application app = new Application();
						JSONObject o = joArray.getJSONObject(i);
						app.setApp_package(o.getString("package"));
						if (packageInstalled(o.getString("package"))) {
							app.setInstalled(true);
							// This class only ever sets the flag to true, so it stays true once
							// any listed app has been found installed.
							ListActivity.installedAppsExist = true;
						} else {
							app.setInstalled(false);
						}
						app.setDownloads(o.getString("downloads"));
						app.setName(o.getString("title"));
						app.setDownloads(o.getString("downloads"));					
						// Without a "price" key, setPrice is not called for that app.
						if (o.has("price")) {
							// A price of "0" is shown as the fixed label "Tasuta" instead of the
							// number.
							if (o.getString("price").equalsIgnoreCase("0")) {
								app.setPrice("Tasuta");
							} else {
								app.setPrice(o.getString("price"));
							}
						}
						app.setIcon(o.getString("icon_72"));
						app.setRating((float)o.getDouble("rating"));
						apps.add(app);	        				
					}
				}	      
			} else {
				Toast.makeText(this.getActivity(), joResult.getString("message"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The adapter is built even after an error or a false result, which leaves the list empty
		// or partial.
		ListViewAdapter adapter = new ListViewAdapter(this.getActivity(), this.getActivity(), apps);
		listview.setAdapter(adapter);
	}
}
