/*
 * Main screen with four tabs of fragments in a ViewPager. At creation it checks Play Services and
 * then either registers with GCM on a background thread or resends the stored registration id to
 * the API server. Push toggles are saved to SharedPreferences as checkboxes change. The
 * settingsChanged flag defers sending them until onPause, so several toggles go out in one
 * request. Server replies arrive in updateUi, which only logs them.
 */
package eu.jalvonor.eestirakendused;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import eu.jalvonor.eestirakendused.api.ApiCall;
import eu.jalvonor.eestirakendused.api.ApiRequest;
import eu.jalvonor.eestirakendused.api.LiveData;
import eu.jalvonor.eestirakendused.fragments.AllApplicationsFragment;
import eu.jalvonor.eestirakendused.fragments.CategoryApplicationsFragment;
import eu.jalvonor.eestirakendused.fragments.InfoFragment;
import eu.jalvonor.eestirakendused.fragments.InstalledFragment;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends ActionBarActivity implements LiveData{

	SectionsPagerAdapter mSectionsPagerAdapter;
	Context mContext;
	/**
	 * Static, so it holds the pager of the most recently created instance and other classes can
	 * reach it without an activity reference.
	 */
	public static ViewPager mViewPager;
	/**
	 * Set by onCheckboxClicked and cleared in onPause after updateSettings runs, so each batch of
	 * toggle changes is sent once.
	 */
	public boolean settingsChanged = false;
	String regid;
	GoogleCloudMessaging gcm;
	public static boolean installedAppsExist;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, as Android requires for window features.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_list);
		
		PagerTabStrip titleStrip = (PagerTabStrip) findViewById(R.id.mytests_tabs);
        titleStrip.setTextColor(Color.GRAY);
        // You can also change the line colour
        titleStrip.setTabIndicatorColor(Color.GRAY);
        
        	
			
			
		mContext = this;
        
		// Create the adapter that will return a fragment for each of the four
		// primary sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		
		Log.d(Config.debugTag,"Google Play Service Check");		
		// Google Cloud Messaging stuff
		if(Tools.checkPlayServices(this))
		{
			Log.d(Config.debugTag,"Play Services work");
			gcm = GoogleCloudMessaging.getInstance(this);
			// An empty id means none is stored, so registration runs. Otherwise the stored id is
			// resent on every launch along with the current push toggles.
			regid = Tools.getRegistrationId(getApplicationContext());
			if (regid.isEmpty() ) {
				Log.d(Config.debugTag,"Registering GCM");
				registerInBackground();
			}
			else sendRegistrationIdToBackend(this,regid);
		}
		else
		{
			Toast.makeText(this, "Uuenda rakendus \"Goole Play Service\" ", Toast.LENGTH_SHORT).show();;
		}
		
		
	}
	@Override
	protected void onPause()
	{
		if(settingsChanged)
		{
			// Update settings
			updateSettings(this);
			
			settingsChanged = false;
		}
		super.onPause();
	}
	
	/**
	 * Registers with GCM and sends the registration ID to the server
	 */
	private void registerInBackground() {
	    // GoogleCloudMessaging.register blocks on the network, so it runs in doInBackground rather
	    // than on the main thread.
	    new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
	            String msg = "";
	            try {
	            	// Creates the GCM instance if onCreate has not set it yet.
	            	if(gcm == null) gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
	                regid = gcm.register(Config.SENDER_ID);
	                msg = "Device registered, registration ID=" + regid;

	                // The id is sent first and stored afterwards. If register throws IOException,
	                // nothing is stored, so the next launch sees an empty id and tries again.
	                sendRegistrationIdToBackend(getApplicationContext(),regid);

	                // Persist the regID - no need to register again.
	                Tools.storeRegistrationId(getApplicationContext(), regid);
	            } catch (IOException ex) {
	                // The message is only logged in onPostExecute; the user is not told of a
	                // failure.
	                msg = "Error :" + ex.getMessage();
	            }
	            return msg;
	        }

	        @Override
	        protected void onPostExecute(String msg) {
	        		Log.d(Config.debugTag,"Registered GCM. msg: " +msg );
	        }
	    }.execute(null, null, null);
	}
	/**
	 * Register in server
	 */
	private void sendRegistrationIdToBackend(Context context, String id) {
		// Each toggle defaults to true when it has never been set, so a fresh install asks for all
		// three kinds of push.
		SharedPreferences prefs = context.getSharedPreferences(Config.sharedPref, Context.MODE_PRIVATE);
		
		JSONObject jo = new JSONObject();
		try {
			jo.put("action", "gcm");
			jo.put("android_id", Tools.getAndroidId(this));
			jo.put("token", id);
			
			jo.put("model", Tools.getDeviceName());
			jo.put("android_version", Tools.getAndroidVersion(this));
			jo.put("check_new", prefs.getBoolean(Config.sharedPushNew, true));
			jo.put("check_update", prefs.getBoolean(Config.sharedPushUpdates, true));
			jo.put("check_promotion", prefs.getBoolean(Config.sharedPushPromotions, true));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new ApiRequest(ApiCall.GCM, this, this, jo.toString()).execute();
	}
	
	private void updateSettings(Context context) {
		// Builds the same body as sendRegistrationIdToBackend but without "token", so only the
		// device details and toggles are sent.
		SharedPreferences prefs = context.getSharedPreferences(Config.sharedPref, Context.MODE_PRIVATE);
		
		JSONObject jo = new JSONObject();
		try {
			jo.put("action", "gcm");
			jo.put("android_id", Tools.getAndroidId(this));
			
			jo.put("model", Tools.getDeviceName());
			jo.put("android_version", Tools.getAndroidVersion(this));
			jo.put("check_new", prefs.getBoolean(Config.sharedPushNew, true));
			jo.put("check_update", prefs.getBoolean(Config.sharedPushUpdates, true));
			jo.put("check_promotion", prefs.getBoolean(Config.sharedPushPromotions, true));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("gcm", jo.toString());
		new ApiRequest(ApiCall.GCM, this, this, jo.toString()).execute();
	}

	/**
	 * Checkbox click handler. It writes the clicked box's state under its key and commits
	 * synchronously. An unrecognised view id changes no preference but still marks settings as
	 * changed.
	 */
	public void onCheckboxClicked(View view) {
	    // Is the view now checked?
	    settingsChanged = true;
	    SharedPreferences prefs = this.getSharedPreferences(Config.sharedPref, Context.MODE_PRIVATE);
	    boolean checked = ((CheckBox) view).isChecked();
	    Editor edit = prefs.edit();
	    // Check which checkbox was clicked
	    switch(view.getId()) {

	    case R.id.check_new:
	    	
	        if (checked)
	
	        	edit.putBoolean(Config.sharedPushNew, true);
	        else
	        	edit.putBoolean(Config.sharedPushNew, false);
	        edit.commit();
	        break;
	    case R.id.check_updates:
	        if (checked)
	        	edit.putBoolean(Config.sharedPushUpdates, true);
	        else
	        	edit.putBoolean(Config.sharedPushUpdates, false);
	        edit.commit();
	        break;
	    case R.id.check_promotion:
	        if (checked)
	        	edit.putBoolean(Config.sharedPushPromotions, true);
	        else
	        	edit.putBoolean(Config.sharedPushPromotions, false);
	        edit.commit();
	        break;
	    }
	}
	@Override
    protected void onResume() {
        super.onResume();
        // Check device for Play Services APK.
        if (! Tools.checkPlayServices(this)) {
        	Toast.makeText(this, "Uuenda rakendus \"Goole Play Service\" ", Toast.LENGTH_SHORT).show();;
        }
    }
	
	
	@Override
	public void updateUi(String result, ApiCall type) {
		// String.valueOf lets a null result log as "null" before the null check returns.
		Log.d(Config.debugTag+"-LA",String.valueOf(result));
		if(type == null || result == null) return;
		switch(type){
		// GCM replies need no UI change, so nothing beyond the log happens.
		case GCM:
			
			break;
		}
		
	}
	
	
	/**
	 * Maps positions 0 to 3 to the installed, all-apps, category and info fragments, passing
	 * position+1 to each newInstance. The final else falls back to the all-apps list, though
	 * getCount keeps positions within 0 to 3.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			
		}
		@Override
		public Fragment getItem(int position) {
			if (position == 0)
				return InstalledFragment.newInstance(position + 1);
			else if (position == 1)
				return AllApplicationsFragment.newInstance(position + 1);
			else if (position == 2)
				return CategoryApplicationsFragment.newInstance(position + 1);
			else if (position == 3)
				return InfoFragment.newInstance(position + 1);
			else return AllApplicationsFragment.newInstance(position + 1);
		}
	
		
		@Override
		public int getCount() {
			// Show 4 total pages.
			return 4;
		}
	
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased with the default locale. Tab 0 uses a literal string and the
			// others use string resources, and any position past 3 gets null.
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return "Installitud".toUpperCase(l);
			case 1:
				return getString(R.string.title_section1).toUpperCase(l);
			case 2:
				return getString(R.string.title_section2).toUpperCase(l);
			case 3:
				return getString(R.string.title_section3).toUpperCase(l);
			}
			
			return null;
		}
	}

	
}
