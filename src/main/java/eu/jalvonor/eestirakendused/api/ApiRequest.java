/*
 * Sends one JSON body as an HTTP POST on a background thread and passes the raw response text back
 * to a LiveData listener. The URL defaults to the ApiCall's URL and can be replaced with setURL
 * before execute(), which passes it as the task's single parameter. doInBackground reads the whole
 * response line by line. onPostExecute then calls updateUi with that text and the ApiCall, so the
 * listener can tell which request finished. Any failure produces a null result rather than an
 * exception.
 */
package eu.jalvonor.eestirakendused.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import eu.jalvonor.eestirakendused.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ApiRequest extends AsyncTask<String, Void, String> {
	
	private ApiCall apicall;
	private LiveData livedata;
	private String json;
	private String requestURL;
	private Context context;

	public ApiRequest(ApiCall apicall, LiveData livedata, Context context, String json) {
		this.apicall = apicall;
		this.livedata = livedata;
		this.json = json;
		this.context = context;
		requestURL = this.apicall.URL;
	}
	
	public void setURL(String URL) {
		this.requestURL = URL;
	}

	/**
	 * An AsyncTask instance can run only once, so each request needs a new ApiRequest.
	 */
	public void execute() {
		execute(requestURL);
	}
	
	public final boolean isNetworkConnected(){
		 ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 // True exactly when getActiveNetworkInfo returns a non-null value.
		 return (cm.getActiveNetworkInfo() == null) ? false : true;
	}

	protected String doInBackground(String... params) {
		// Stays null if anything before the read loop throws; the second try block then turns that
		// into a null return.
		StringBuffer sb = null;
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost();
			URI uri = new URI(params[0]);
			request.setURI(uri);
			request.setHeader("Content-Type","application/json");
			request.setHeader("Accept-Encoding","application/json");
			request.setHeader("Accept-Language", "en-US");
			Log.d(Config.debugTag, "JSONout: " + json);
			StringEntity se = new StringEntity(json, "UTF-8");  
			request.setEntity(se);
			HttpResponse response = client.execute(request);
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 8000);
			sb = new StringBuffer("");
			String l = "";
			// readLine strips line endings, so each line gets the platform separator back.
			String nl = System.getProperty("line.separator");
			while ((l = in.readLine()) != null) {
				sb.append(l + nl);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null result is forwarded by onPostExecute to updateUi, so listeners must handle null.
		String s = null;
		try {
			s = sb.toString();
		} catch (NullPointerException e) {
			Log.w("NullPointerException", "StringBuffer \"sb\" is null");
		}
		return s;
	}
	
    /**
     * Runs on the UI thread after doInBackground, so updateUi may touch views.
     */
    protected void onPostExecute(String result) {
       super.onPostExecute(result);
       Log.d(Config.debugTag, apicall + " + " + result);
       livedata.updateUi(result, apicall);
    }
	

}
