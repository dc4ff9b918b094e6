/*
 * Holds the app's shared constants: the cache folder name, the SharedPreferences file name and
 * keys, the GCM preference keys, the push-toggle keys, the debug tags and the API endpoint.
 * ListActivity reads the push-toggle keys and SENDER_ID directly.
 */
package eu.jalvonor.eestirakendused;

public class Config {

	public static final String
				cacheFolder = "EestiRakendused",
				sharedPref = "estapp",
				sharedSortInt = "sortinteger",
				sharedCategory = "categoryapplications",
				sharedCategorySelection = "categoryselection",
				sharedAll = "allapplications",
				sharedTimestamp = "datatimestamp";
	
	public static final String
						gcm_prefs = "estappgcm",
						registration_id = "registration_id";
	/**
	 * ListActivity.onCheckboxClicked writes these keys, and the GCM request bodies read them with
	 * a default of true.
	 */
	public static final String 
						sharedPushNew = "sharedPushNew",
						sharedPushUpdates = "sharedPushUpdates",
						sharedPushPromotions = "sharedPushPromotions";
	/**
	 * For Google Push/Pull API
	 */
	public static final String
						EXTRA_MESSAGE = "message",
						PROPERTY_REG_ID = "registration_id",
						PROPERTY_APP_VERSION = "appVersion";
	public static final int  PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Unlike its neighbours this field is not final; ListActivity passes it to gcm.register.
	 */
	public static String  SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String  TAG = "GCMDemo"; // Debug tag
	public static final String debugTag = "[EestiRakendused]";
	
	// Main Api Url
	public static final String apiUrl = "http://appcatalog.example/estapp/api/index.php";
}
