/*
 * Base for every Robolectric test here. One catalog server runs per test class and records each
 * request body. Before each test the device gets an ANDROID_ID and that record is cleared; after
 * each test settle waits for background work, so late replies cannot touch the next test. until is
 * how tests wait: it idles the paused main looper, where AsyncTask results and ImageLoader posts
 * arrive, and polls a condition. The install helpers register packages in the shadow package
 * manager for the grid and the install button.
 */
package eu.jalvonor.eestirakendused;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import appcatalog.CatalogServer;

import eu.jalvonor.eestirakendused.models.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's host here: the catalog stand-in, ListActivity started as the launcher starts it,
 * and a main looper run until the app's background work (requests, images) has come back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	/**
	 * Static so that one server serves all the tests in a class; tests read its received list,
	 * both whole and filtered by action.
	 */
	protected static CatalogServer catalog;
	/**
	 * Set by start, so tests can pause or destroy the last activity started.
	 */
	protected ActivityController<ListActivity> controller;

	@BeforeClass
	public static void startCatalog() throws Exception {
		catalog = new CatalogServer().start();
	}

	@AfterClass
	public static void stopCatalog() {
		catalog.stop();
	}

	/** Runs the steps with the catalog unreachable, and starts it again after them. */
	protected static void withoutCatalog(ThrowingRunnable steps) throws Throwable {
		// The finally clause restarts the server even when a step fails, so later tests in the
		// class still have it.
		stopCatalog();
		try {
			steps.run();
		} finally {
			startCatalog();
		}
	}

	/** A device as a phone is: with an ANDROID_ID. The requests of earlier tests are forgotten. */
	@Before
	public void device() {
		// Tools.getAndroidId reads this value, and the registration test compares it with what was
		// sent.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "5a1d2b3c4d5e6f70");
		// received accumulates across the tests of a class, so counts would otherwise include
		// earlier tests' requests.
		catalog.received.clear();
	}

	/** Lets the requests under way come back in this test, so that no reply reaches the next one's screens. */
	@After
	public void settle() throws InterruptedException {
		// The app's requests run on AsyncTask's shared pool; the cast gives access to its active
		// count and its queue.
		ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Both the pool and the looper must be empty, because a finished task still has to deliver
		// its result on the main looper.
		until(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty()
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	protected ListActivity start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup takes the activity through create, start, resume and visible; the controller is
		// kept for later lifecycle steps.
		controller = Robolectric.buildActivity(ListActivity.class, launcher).setup();
		return controller.get();
	}

	/** Installs a package with a launcher activity on the device, and gives that activity. */
	protected static ComponentName install(String packageName) {
		ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
		// The package needs both the activity and a MAIN/LAUNCHER filter to count as launchable;
		// the returned component is what a launch should start.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
		return launcher;
	}

	/** Installs a package with no launcher activity on the device. */
	protected static void installWithoutLauncher(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Only a PackageInfo is added, so the package is installed but has nothing to launch.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	protected static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			// Idling first runs whatever background threads have posted, so the condition sees
			// their results.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		// One last check lets a condition met during the final sleep still pass; otherwise the
		// test fails with "timed out".
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The text of a TextView within a view. */
	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The names of the apps that a list shows, or null while it has no adapter. */
	protected static List<String> names(ListActivity activity, int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		if (list == null || list.getAdapter() == null) return null;
		List<String> names = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// Assumes that each item is an Application, as in the all-apps and category lists.
		for (int i = 0; i < adapter.getCount(); i++) names.add(((Application) adapter.getItem(i)).getName());
		return names;
	}
}
