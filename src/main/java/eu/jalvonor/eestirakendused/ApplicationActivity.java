/*
 * Shows the details of one app, whose package and title arrive as the intent extras "package" and
 * "title". onCreate binds the views and labels the button by install state. It then sends an
 * "application" request through ApiRequest, with this activity as the LiveData callback. updateUi
 * receives the JSON reply, fills the text views and loads the icon and screenshots through one
 * ImageLoader. goInstall either launches the installed app or opens its store page, and each
 * request turns on a progress indicator that updateUi turns off.
 */
package eu.jalvonor.eestirakendused;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.jalvonor.eestirakendused.api.ApiCall;
import eu.jalvonor.eestirakendused.api.ApiRequest;
import eu.jalvonor.eestirakendused.api.LiveData;
import eu.jalvonor.eestirakendused.fragments.InstalledFragment;
import eu.jalvonor.eestirakendused.lazylist.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationActivity extends Activity implements LiveData{

	
	String app_package;
	ImageView imageView;
	LinearLayout layoutReview, layoutScreenshots;
	TextView textTitle, textDeveloper, textDescription,textDownloads ,review;
	Button buttonInstall;
	String[] imageUrls;
	ImageLoader imageLoader;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this call comes
		// first.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_application);
		Intent intent = getIntent();
		app_package = intent.getStringExtra("package");
		String title = intent.getStringExtra("title");
		// The up arrow is enabled only on API 11 and later; onOptionsItemSelected handles its
		// press by finishing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(title);
		
		
		textTitle = (TextView) findViewById(R.id.textTitle);
		textDeveloper = (TextView) findViewById(R.id.textDeveloper);
		textDescription = (TextView) findViewById(R.id.textDescription);
		textDownloads = (TextView) findViewById(R.id.textDownloads);
		review = (TextView) findViewById(R.id.review);
		imageView = (ImageView) findViewById(R.id.imageIcon);
		layoutScreenshots = (LinearLayout) findViewById(R.id.layoutScreenshots);
		layoutReview = (LinearLayout) findViewById(R.id.layoutReview);
		buttonInstall = (Button) findViewById(R.id.buttonInstall);
		// This label is set once at creation, but goInstall checks the install state again at
		// click time, so the action follows the device rather than the text.
		if(InstalledFragment.packageInstalled(app_package,this))
		{
			buttonInstall.setText("Ava");
			
		}
		
		
		
		// The request body is {"action":"application","package":<package>}. A JSONException is
		// only printed, so the request is still sent with whatever keys were added.
		JSONObject jo = new JSONObject();
		try {
			jo.put("action", "application");
			jo.put("package", app_package);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setProgressBarIndeterminateVisibility(true); 
		new ApiRequest(ApiCall.APPLICATION, this, this, jo.toString()).execute();
	}
	/**
	 * Click handler taking a View. An installed package is started through its launch intent, and
	 * nothing happens when getLaunchIntentForPackage returns null (no launcher activity).
	 * Otherwise the market: scheme is tried first, and the web store page is used when no activity
	 * handles that scheme.
	 */
	public void goInstall(View v){
		if(InstalledFragment.packageInstalled(app_package,this))
		{
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app_package);
			if(launchIntent != null) startActivity(launchIntent);
		}
		else
		{
			try{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+app_package)));
			}
			catch(ActivityNotFoundException e)
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+app_package)));
			}
		}
	}
	/**
	 * Register in server
	 */
	public void addGCM()
	{
		// Builds the same "gcm" body that ListActivity sends, but with an empty token. The reply
		// reaches updateUi as ApiCall.GCM, which has no case there, so the call only clears the
		// progress indicator.
		JSONObject jo = new JSONObject();
		try {
			jo.put("action", "gcm");
			jo.put("android_id", Tools.getAndroidId(this));
			jo.put("token", "");
			jo.put("model", Tools.getDeviceName());
			jo.put("android_version", Tools.getAndroidVersion(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setProgressBarIndeterminateVisibility(true); 
		new ApiRequest(ApiCall.GCM, this, this, jo.toString()).execute();
	}
	public boolean packageInstalled(String targetPackage){
	    PackageManager pm=getPackageManager();
	    boolean installed =false;
	    // getPackageInfo throws NameNotFoundException for a package that isn't on the device, so
	    // reaching the next line means it is installed.
	    try {
	       pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA); 
	       installed =true;
	    } catch (PackageManager.NameNotFoundException e) {
	       installed =false;
	    }
	    return installed;
	}
	@SuppressLint("NewApi")
	@Override
	public void updateUi(String result, ApiCall type) {
		// The indicator is cleared before the null check, so a failed request (null result) still
		// stops the spinner.
		setProgressBarIndeterminateVisibility(false); 
		if(type == null || result == null) return;
		switch(type){
		case APPLICATION:
			Log.d("APPLICATION", result);
			JSONObject joObject = null;
			JSONArray screenshotArray;
			JSONObject app;
			try {
				joObject =  new JSONObject(result);
				// The expected reply is
				// {"response":{"result":true},"application":{...},"screenshots":[...]}. It returns
				// early when result is false or "application" is absent, and a missing "response"
				// throws and is caught below.
				if(!joObject.getJSONObject("response").getBoolean("result")) return;
				if(!joObject.has("application")) return;
				app = joObject.getJSONObject("application");
				textTitle.setText(app.getString("title"));
				textDeveloper.setText(app.getString("developer"));
				textDescription.setText(app.getString("description").trim());
				// append keeps the view's existing layout text in front of the count.
				textDownloads.append(app.getString("downloads"));
				// This one loader is created here and reused for every screenshot below.
				imageLoader = new ImageLoader(this);
				imageLoader.DisplayImage(app.getString("icon"), imageView);
				// The review section is shown only for a non-empty review. A missing "review" key
				// throws, which skips the screenshots as well.
				if(!app.getString("review").equalsIgnoreCase("")){
					layoutReview.setVisibility(View.VISIBLE);
					review.setText(app.getString("review"));
				}
				// Screenshots are optional. An empty array hides the strip, and the loop then adds
				// nothing.
				if(!joObject.has("screenshots")) return;
				screenshotArray = joObject.getJSONArray("screenshots");
				imageUrls = new String[screenshotArray.length()];
				if(screenshotArray.length() == 0) layoutScreenshots.setVisibility(View.GONE);
				for(int i = 0; i < screenshotArray.length(); i++)
				{
					imageUrls[i] = screenshotArray.getString(i);
					ImageView iv = new ImageView(this);
					iv.setScaleType(ScaleType.FIT_CENTER);
					iv.setAdjustViewBounds(true);

					// The first screenshot gets no left padding and each later one gets 10 units
					// via Tools.getDisplayPixels, giving a gap between items only. Height is fixed
					// at 150 units and width wraps, so adjustViewBounds keeps each image's aspect
					// ratio.
					iv.setPadding(0, 0, 0, 0);
					
					if(i!=0)iv.setPadding(Tools.getDisplayPixels(10), 0, 0, 0);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Tools.getDisplayPixels(150)); 
					layoutScreenshots.addView(iv, params);
					imageLoader.DisplayImage(screenshotArray.getString(i), iv);
					 
				}
			} catch (JSONException j) {
				j.printStackTrace();
			}
			break;
		
		}
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    
	        // Home/up closes this screen; the item is still passed on to super afterwards.
	        case android.R.id.home:
	            finish();
	            break;
	      
	    }
	    return super.onOptionsItemSelected(item);
	}

}
