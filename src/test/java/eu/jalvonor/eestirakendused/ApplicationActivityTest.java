/*
 * Robolectric tests of the app-details screen. Details arrive asynchronously, so tests wait with
 * until() for textTitle to become non-empty before checking the other fields. The install button's
 * behaviour depends on the package manager: installed with a launcher, installed without one, or
 * absent, in which case a store link is tried and then a web link. Packages are registered through
 * Host.install and installWithoutLauncher, and started activities are read from the activity's
 * shadow, so nothing is really launched.
 */
package eu.jalvonor.eestirakendused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** An app's details, and its install or open button. */
public class ApplicationActivityTest extends Host {

	/**
	 * The activity reads the package and title from these extras; setup runs it through create,
	 * start and resume before returning it.
	 */
	private static ApplicationActivity open(String appPackage, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicationActivity.class)
				.putExtra("package", appPackage).putExtra("title", title);
		return Robolectric.buildActivity(ApplicationActivity.class, intent).setup().get();
	}

	/**
	 * Looks through the decor view, so the ids are found anywhere in the window.
	 */
	private static String text(ApplicationActivity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	@Test
	public void aTappedRowOpensTheAppsDetails() throws Exception {
		ListActivity list = start();
		until(() -> names(list, R.id.listView) != null);
		ListView listView = (ListView) list.findViewById(R.id.listView);
		// Position 5 is the sixth row; in the default order asserted in ListsTest that is the last
		// app by name, whose details are checked below.
		listView.getAdapter().getView(5, null, listView).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The intent that the list started is used to build the details screen, so the extras the
		// list really passes are the ones tested.
		ApplicationActivity activity = Robolectric.buildActivity(ApplicationActivity.class, intent).setup().get();
		// The action-bar title comes from the intent extra and is already there before the details
		// reply arrives.
		assertEquals("Uudisvoog", activity.getActionBar().getTitle());
		until(() -> !text(activity, R.id.textTitle).isEmpty());
		assertEquals("Uudisvoog", text(activity, R.id.textTitle));
		assertEquals("Näide Meedia OÜ", text(activity, R.id.textDeveloper));
		assertEquals("Päeva tähtsamad uudised ühes voos.", text(activity, R.id.textDescription));
		// The label and the count are joined with no separator.
		assertEquals(activity.getString(R.string.downloads) + "5200", text(activity, R.id.textDownloads));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutReview).getVisibility());
		assertEquals("Kiire ja selge uudistevoog.", text(activity, R.id.review));
		LinearLayout screenshots = (LinearLayout) activity.findViewById(R.id.layoutScreenshots);
		assertEquals(2, screenshots.getChildCount());
		ImageView icon = (ImageView) activity.findViewById(R.id.imageIcon);
		// The icon and screenshots load through ImageLoader, so they appear only after the looper
		// has run.
		until(() -> icon.getDrawable() != null && ((ImageView) screenshots.getChildAt(1)).getDrawable() != null);

		// Up in the action bar finishes this screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anEmptyReviewStaysHidden() throws Exception {
		ApplicationActivity activity = open("ee.example.ilmajaam", "Ilmajaam");
		until(() -> !text(activity, R.id.textTitle).isEmpty());
		// A reply with an empty review hides the whole review block (GONE), not just its text.
		assertEquals(View.GONE, activity.findViewById(R.id.layoutReview).getVisibility());
	}

	@Test
	public void anInstalledAppIsOpened() {
		// install registers a launcher activity, so the button offers to open the app, and a click
		// starts exactly that component.
		ComponentName sonaraamat = install("ee.example.sonaraamat");
		ApplicationActivity activity = open("ee.example.sonaraamat", "Sõnaraamat");
		Button button = (Button) activity.findViewById(R.id.buttonInstall);
		assertEquals("Ava", button.getText().toString());
		button.performClick();
		assertEquals(sonaraamat, shadowOf(activity).getNextStartedActivity().getComponent());

		// Installed but with no launcher activity: the click starts nothing and throws nothing.
		installWithoutLauncher("ee.example.kinokava");
		ApplicationActivity kinokava = open("ee.example.kinokava", "Kinokava");
		kinokava.findViewById(R.id.buttonInstall).performClick();
		assertNull(shadowOf(kinokava).getNextStartedActivity());
	}

	@Test
	public void whenTheCatalogCannotBeReachedTheDetailsAndCategoryListStayEmpty() throws Throwable {
		withoutCatalog(() -> {
			// Page 2 is the category tab, whose list is checked below.
			ListActivity list = start();
			((ViewPager) list.findViewById(R.id.pager)).setCurrentItem(2, false);
			ApplicationActivity activity = open("ee.example.mootja", "Mõõtja");
			// Waits for every request to fail and for its callback to run, before asserting that
			// nothing was filled in.
			settle();
			assertEquals("", text(activity, R.id.textTitle));
			assertNull(names(list, R.id.listViewCat));
		});
	}

	@Test
	public void anAppNotInstalledIsShownInTheStoreOrElseOnTheWeb() {
		ApplicationActivity activity = open("ee.example.mootja", "Mõõtja");
		activity.findViewById(R.id.buttonInstall).performClick();
		// The shadow can start any intent at this point, so the first choice, the store URI, is
		// the one recorded.
		assertEquals(Uri.parse("market://details?id=ee.example.mootja"), shadowOf(activity).getNextStartedActivity().getData());

		// From here startActivity throws when nothing resolves the intent, so the store link fails
		// and the activity falls back to the web address, the only intent with a registered
		// resolver.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=ee.example.mootja"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
		activity.findViewById(R.id.buttonInstall).performClick();
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}
}
