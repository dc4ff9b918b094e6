/*
 * Static helpers for the rest of the app: a Play Services check, storage of the GCM registration
 * id tied to the app's versionCode, and device facts (ANDROID_ID, manufacturer and model, release
 * string). getRegistrationId and storeRegistrationId share one preferences file, and the stored
 * version is what lets an upgrade discard an old id.
 */
package eu.jalvonor.eestirakendused;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class Tools {

	/**
	 * True only for ConnectionResult.SUCCESS; any other status, such as services missing or
	 * outdated, gives false.
	 */
	public static boolean checkPlayServices(Activity activity) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
	}

	/**
	 * The stored GCM registration id, or "" when there is none or it was stored by another
	 * version of the app.
	 */
	public static String getRegistrationId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Config.gcm_prefs, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(Config.PROPERTY_REG_ID, "");
		// A missing version reads as Integer.MIN_VALUE, so an id saved without one is dropped; the
		// tests resend an id stored with version 1 and replace one stored with 0.
		if (prefs.getInt(Config.PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context)) {
			return "";
		}
		return registrationId;
	}

	public static void storeRegistrationId(Context context, String regId) {
		// The id and the current versionCode are written together, so getRegistrationId accepts
		// this id until the versionCode changes; commit writes synchronously and its boolean
		// result is ignored.
		context.getSharedPreferences(Config.gcm_prefs, Context.MODE_PRIVATE).edit()
				.putString(Config.PROPERTY_REG_ID, regId)
				.putInt(Config.PROPERTY_APP_VERSION, getAppVersion(context))
				.commit();
	}

	private static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup is for the app's own package, so the checked exception is turned into an
			// unchecked one instead of being declared on every caller.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getAndroidVersion(Context context) {
		return Build.VERSION.RELEASE;
	}

	public static int getDisplayPixels(int dp) {
		// Scales by the system display density and rounds to the nearest pixel: 10 dp at density
		// 1.5 gives 15, and 3 dp gives Math.round(4.5) = 5.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
