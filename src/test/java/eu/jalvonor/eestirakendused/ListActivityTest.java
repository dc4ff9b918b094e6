/*
 * Robolectric tests of the main screen: its four tabs, the installed-apps grid, the sort choice,
 * GCM registration and the push-settings page. Each test starts ListActivity through Host.start
 * and reads what the catalog server received, filtered by action name, to see which requests the
 * screen sent. Play Services are made present by installing their package before start.
 * Registration and the push flags both travel as "gcm" requests.
 */
package eu.jalvonor.eestirakendused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The tabs, the installed grid, sorting, push registration and settings. */
public class ListActivityTest extends Host {

	/**
	 * Must run before start; the test without it sees the start show a toast and register nothing.
	 */
	private static void playServices() {
		installWithoutLauncher("com.google.android.gms");
	}

	@Test
	public void startShowsActionBarAndFourTabs() {
		ListActivity activity = start();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertTrue(activity.getSupportActionBar().isShowing());
		Locale l = Locale.getDefault();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i).toString());
		// The first title is fixed text, and the rest come from string resources, upper-cased in
		// the default locale.
		assertEquals(Arrays.asList("INSTALLITUD", activity.getString(R.string.title_section1).toUpperCase(l),
				activity.getString(R.string.title_section2).toUpperCase(l),
				activity.getString(R.string.title_section3).toUpperCase(l)), titles);
	}

	@Test
	public void installedAppsShowInTheGridAndLaunch() throws Exception {
		ComponentName bussiaeg = install("ee.example.bussiaeg");
		installWithoutLauncher("ee.example.kinokava");
		ListActivity activity = start();
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		until(() -> grid.getAdapter() != null);
		// Both packages count, with or without a launcher; they differ only in whether they can be
		// launched.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Bussiaeg", text(grid.getAdapter().getView(0, null, grid), R.id.name));
		// With at least one app installed, the pager stays on the installed tab.
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		grid.performItemClick(null, 0, 0);
		assertEquals(bussiaeg, shadowOf(activity).getNextStartedActivity().getComponent());
		// The second cell is the package without a launcher, so its click starts nothing.
		grid.performItemClick(null, 1, 1);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void noInstalledAppMovesThePagerToAllApps() throws Exception {
		ListActivity activity = start();
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		until(() -> grid.getAdapter() != null);
		assertEquals(0, grid.getAdapter().getCount());
		// With nothing installed, the pager moves to page 1, the all-apps list.
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void sortIsStoredSharedByTheTabsAndRefetched() throws Exception {
		ListActivity activity = start();
		until(() -> names(activity, R.id.listView) != null && names(activity, R.id.listViewCat) != null);
		// Counted before the change, because the start itself may already have sent more than one
		// all-apps request.
		int fetched = catalog.received("all").size();
		shadowOf(activity).clickMenuItem(R.id.menuSort2);
		// menuSort2 stores 2 as the shared sort.
		assertEquals(2, prefs(Config.sharedPref).getInt(Config.sharedSortInt, 0));
		List<String> byDownloads = Arrays.asList("Sõnaraamat", "Bussiaeg", "Uudisvoog", "Kinokava", "Ilmajaam", "Mõõtja");
		// The six apps are now in download order, and exactly one new all-apps request fetched
		// them.
		until(() -> byDownloads.equals(names(activity, R.id.listView)));
		assertEquals(fetched + 1, catalog.received("all").size());

		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		// The category tab uses the same stored sort: its second request carries sort 2.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		until(() -> catalog.received("category").size() == 2);
		assertEquals(2, catalog.received("category").get(1).getInt("sort"));
		until(() -> Arrays.asList("Uudisvoog", "Ilmajaam").equals(names(activity, R.id.listViewCat)));
	}

	@Test
	public void withPlayServicesANewIdIsRegisteredSentAndStored() throws Exception {
		playServices();
		start();
		// Registration is sent in the background, so the test waits for the first gcm request.
		until(() -> !catalog.received("gcm").isEmpty());
		JSONObject sent = catalog.received("gcm").get(0);
		String token = sent.getString("token");
		assertFalse(token.isEmpty());
		assertEquals(Tools.getAndroidId(RuntimeEnvironment.getApplication()), sent.getString("android_id"));
		assertEquals(Tools.getDeviceName(), sent.getString("model"));
		// With nothing stored, all three push flags go out as true.
		assertTrue(sent.getBoolean("check_new") && sent.getBoolean("check_update") && sent.getBoolean("check_promotion"));
		// The id is stored asynchronously as well, so the test waits for the preference too.
		until(() -> token.equals(prefs(Config.gcm_prefs).getString(Config.PROPERTY_REG_ID, "")));
	}

	@Test
	public void aStoredIdIsResentOnlyWhenStoredByThisAppVersion() throws Exception {
		playServices();
		prefs(Config.gcm_prefs).edit().putString(Config.PROPERTY_REG_ID, "stored-id")
				.putInt(Config.PROPERTY_APP_VERSION, 1).commit();
		// The stored version 1 equals the app's versionCode here, so getRegistrationId returns the
		// stored id and it is sent unchanged.
		start();
		until(() -> !catalog.received("gcm").isEmpty());
		assertEquals("stored-id", catalog.received("gcm").get(0).getString("token"));

		catalog.received.clear();
		// Version 0 no longer matches, so the stored id is ignored and a different token is sent.
		prefs(Config.gcm_prefs).edit().putInt(Config.PROPERTY_APP_VERSION, 0).commit();
		start();
		until(() -> !catalog.received("gcm").isEmpty());
		assertNotEquals("stored-id", catalog.received("gcm").get(0).getString("token"));
	}

	@Test
	public void withoutPlayServicesAToastAndNoRegistration() throws Exception {
		start();
		until(() -> !catalog.received("all").isEmpty());
		// Without the gcm package the check fails, the toast asserted here is shown, and no
		// registration request follows; waiting for the all-apps request shows that the start got
		// that far.
		assertEquals("Uuenda rakendus \"Goole Play Service\" ", ShadowToast.getTextOfLatestToast());
		assertTrue(catalog.received("gcm").isEmpty());
	}

	@Test
	public void pushSettingsShowStoreAndAreSentOnPause() throws Exception {
		prefs(Config.sharedPref).edit().putBoolean(Config.sharedPushNew, false).commit();
		ListActivity activity = start();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
		// Page 3 is the settings tab; idling lets the pager create its fragment, so the boxes
		// exist.
		shadowOf(Looper.getMainLooper()).idle();
		CheckBox news = (CheckBox) activity.findViewById(R.id.check_new);
		CheckBox updates = (CheckBox) activity.findViewById(R.id.check_updates);
		assertFalse(news.isChecked());
		assertTrue(updates.isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.check_promotion)).isChecked());

		// A click stores the flag at once but sends nothing until the screen pauses.
		updates.performClick();
		assertFalse(prefs(Config.sharedPref).getBoolean(Config.sharedPushUpdates, true));
		assertTrue(catalog.received("gcm").isEmpty());
		controller.pause();
		until(() -> !catalog.received("gcm").isEmpty());
		JSONObject sent = catalog.received("gcm").get(0);
		// The settings request carries the flags without a token.
		assertFalse(sent.has("token"));
		assertFalse(sent.getBoolean("check_new") || sent.getBoolean("check_update"));
		assertTrue(sent.getBoolean("check_promotion"));
	}
}
