/*
 * Shows, in a grid, the catalogue apps that are installed on the device, and launches one when it
 * is tapped. onCreateView reuses the catalogue response cached in shared preferences when its
 * stored date equals today's. Otherwise getFreshData requests action "all" with the saved sort
 * order, and updateUi caches the reply and the date. Both paths end in the static parseAllApps,
 * which depends on the static rootView and installed fields set by onCreateView, so a view must
 * exist before it is called. When no catalogue app is installed, it switches the activity's pager
 * to page 1.
 */
package eu.jalvonor.eestirakendused.fragments;

import android.content.Context;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import eu.jalvonor.eestirakendused.Config;
import eu.jalvonor.eestirakendused.ListActivity;
import eu.jalvonor.eestirakendused.R;
import eu.jalvonor.eestirakendused.adapters.GridImageAdapter;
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

public class InstalledFragment extends Fragment implements LiveData {
	private static ListView listview;
	private static final String ARG_SECTION_NUMBER = "section_number";
	public static Context mContext;
	/**
	 * Static so that the static parseAllApps can find the grid; it points at the most recently
	 * created view.
	 */
	private static View rootView;
	public static Fragment fragment;
	/**
	 * Set by parseAllApps when at least one listed package is installed, and reset on each view
	 * creation and each parse.
	 */
	public static boolean installed = false;

	public static InstalledFragment newInstance(int sectionNumber) {
		InstalledFragment fragment = new InstalledFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public InstalledFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_installed, container,
				false);
		fragment = this;
		installed = false;
		setHasOptionsMenu(true);

		listview = (ListView) rootView.findViewById(R.id.listView);
		mContext= getActivity();
		SharedPreferences settings = getActivity().getSharedPreferences(Config.sharedPref,
				Context.MODE_PRIVATE);
		
		String datatimestamp = settings.getString(Config.sharedTimestamp, "");
		
		Log.d(Config.debugTag, "Time: "+datatimestamp+ " - "+getTime());
		Log.d(Config.debugTag, "true: "+datatimestamp.equalsIgnoreCase(getTime()));
		 // The stamp is a dd-MM-yyyy string written by updateUi, so a match means the cache was
		 // fetched on the same calendar day; the empty default on first run never matches.
		 if(datatimestamp.equalsIgnoreCase(getTime())) {		 
			// If no cached reply is stored, apps is null and parseAllApps does nothing.
			String apps= settings.getString(Config.sharedAll, null);
			parseAllApps(apps, getActivity());
		} else {
			getFreshData();
		}
		return rootView;
	}

	/**
	 * Sends {"action":"all","sort":n}, with n defaulting to 0; the reply comes back to updateUi as
	 * ApiCall.ALLAPPS.
	 */
	void getFreshData() {
		getActivity().setProgressBarIndeterminateVisibility(true);
		JSONObject jo = new JSONObject();

		try {
			jo.put("action", "all");
			jo.put("sort",
					getActivity()
							.getSharedPreferences(Config.sharedPref, Context.MODE_PRIVATE)
							.getInt(Config.sharedSortInt, 0));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		getActivity().setProgressBarIndeterminateVisibility(true);
		new ApiRequest(ApiCall.ALLAPPS, this, getActivity(), jo.toString())
				.execute();
	}
	
	/**
	 * Day-level precision in the default locale means the cache expires when the local date
	 * changes.
	 */
	private String getTime()
	{
	    return new SimpleDateFormat("dd-MM-yyyy",
	        Locale.getDefault()).format(new java.util.Date());
	}

	@Override
	public void updateUi(final String result, ApiCall type) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		if (getActivity() == null)
			return;
		getActivity().setProgressBarIndeterminateVisibility(false);
		// A null reply skips caching, so the previous cache and its stamp stay in place.
		if (type != null && result != null)
			switch (type) {

			case ALLAPPS:
				settings = getActivity().getSharedPreferences(
						Config.sharedPref, Context.MODE_PRIVATE);
				editor = settings.edit();
				editor.putString(Config.sharedAll, result);
				// The reply and its date are stored in one commit so the cache check in
				// onCreateView sees them together.
				editor.putString(Config.sharedTimestamp, getTime());
				editor.commit();
				parseAllApps(result, getActivity());
				break;
			}
	}

	/**
	 * This app's own package is always reported as not installed; for others, getPackageInfo
	 * throwing NameNotFoundException means the package is absent.
	 */
	public static boolean packageInstalled(String package_name, Context mContext) {
		boolean appInstalled = false;
		if (!package_name.equalsIgnoreCase("eu.jalvonor.eestirakendused")) {
			PackageManager pm = mContext.getPackageManager();
			try {
				pm.getPackageInfo(package_name, PackageManager.GET_META_DATA);
				appInstalled = true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return appInstalled;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
	 * commit is synchronous, so getFreshData sends the newly chosen sort.
	 */
	void sortSelected(int sortValue) {
		SharedPreferences settings = getActivity().getSharedPreferences(
				Config.sharedPref, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(Config.sharedSortInt, sortValue);
		editor.commit();
		getFreshData();
	}

	public static void parseAllApps(String result, Context mContext) {
		if(result != null) {
		Log.d("[EstApp]", String.valueOf(result));
		final ArrayList<Application> apps = new ArrayList<Application>();
		JSONObject joObject;
		try {
			joObject = new JSONObject(result);
			JSONObject joResult = joObject.getJSONObject("response");
			String message;
			boolean success = joResult.getBoolean("result");
			if (success) {
				if (joObject.has("applications")) {

					JSONArray joArray = joObject.getJSONArray("applications");
					// Reset before the scan so that the flag reflects only this reply.
					installed = false;
					for (int i = 0; i < joArray.length(); i++) {
						JSONObject item = joArray.getJSONObject(i);
						
						String app_package = item.getString("package");

						if (packageInstalled(app_package, mContext)) {
							installed = true;
							Application app = new Application();
							app.setApp_package(app_package);
							app.setInstalled(true);
							app.setDownloads(item.getString("downloads"));
							app.setName(item.getString("title"));
							app.setDownloads(item.getString("downloads"));
							// Installed apps show "Installitud" in place of their price.
							app.setPrice("Installitud");

							app.setIcon(item.getString("icon_72"));
							app.setRating((float) item.getDouble("rating"));

							apps.add(app);
						}
					}
					// With no catalogue app installed, the activity's pager is moved to page 1.
					if (installed == false) {
						ListActivity.mViewPager.setCurrentItem(1);
					}
				}
			} else {
				message = joResult.getString("message");
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
						.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The grid is filled even after a failed or partly parsed reply, using whatever apps were
		// collected, which may be none.
		GridView gridview = (GridView) rootView
				.findViewById(R.id.gridview);
		gridview.setAdapter(new GridImageAdapter(mContext, apps));

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// getLaunchIntentForPackage returns null for packages without a launchable
				// activity, and such taps do nothing.
				Intent LaunchIntent = mContext
						.getPackageManager()
						.getLaunchIntentForPackage(
								apps.get(position).getApp_package());
				if (LaunchIntent != null)
					mContext.startActivity(LaunchIntent);
			}
		});
		}
	}

}
