/*
 * Robolectric tests of the all-apps and category tabs, driven through ListActivity and checked
 * through the adapters' Application items and the catalog's received requests. Categories are
 * chosen in an AlertDialog opened from the textCat label. The chosen indexes are stored as a JSON
 * array string in the shared preferences and sent as the category request's category array. All
 * apps come ordered by name by default, and a second start on the same day reuses the stored
 * reply.
 */
package eu.jalvonor.eestirakendused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** All apps, and apps by category. */
public class ListsTest extends Host {

	private static String label(ListActivity activity) {
		TextView label = (TextView) activity.findViewById(R.id.textCat);
		// The label exists only once the category page's view is inflated; until then this gives
		// "", so until can keep polling.
		return label == null ? "" : label.getText().toString();
	}

	/** Taps the category label once the first category reply is shown, and gives the dialog. */
	private static AlertDialog categoryDialog(ListActivity activity) throws InterruptedException {
		// Waiting for the first category reply ensures that the label shows the stored selection
		// before it is tapped.
		until(() -> names(activity, R.id.listViewCat) != null);
		activity.findViewById(R.id.textCat).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Idling lets the click show its dialog, so it becomes the latest dialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void allAppsListRowsAndCacheTheReplyForTheDay() throws Exception {
		ListActivity activity = start();
		until(() -> names(activity, R.id.listView) != null);
		assertEquals(Arrays.asList("Bussiaeg", "Ilmajaam", "Kinokava", "Mõõtja", "Sõnaraamat", "Uudisvoog"),
				names(activity, R.id.listView));
		ListView list = (ListView) activity.findViewById(R.id.listView);
		View kinokava = list.getAdapter().getView(2, null, list);
		// Row 2 is the third name in the alphabetical list above.
		assertEquals("2300", text(kinokava, R.id.downloads));
		assertEquals("0.99", text(kinokava, R.id.price));
		assertEquals(4.4f, ((RatingBar) kinokava.findViewById(R.id.rating)).getRating(), 0.01f);
		// Row 0 shows a text label in the price field instead of an amount.
		assertEquals("Tasuta", text(list.getAdapter().getView(0, null, list), R.id.price));

		// A second start reuses the stored reply, so the all-apps count stays the same.
		int fetched = catalog.received("all").size();
		ListActivity again = start();
		until(() -> names(again, R.id.listView) != null);
		assertEquals(6, names(again, R.id.listView).size());
		assertEquals(fetched, catalog.received("all").size());
	}

	@Test
	public void aReplyWithResultFalseIsToasted() throws Exception {
		// With an unknown sort code the reply sets an empty list and shows the toast asserted
		// below.
		prefs(Config.sharedPref).edit().putInt(Config.sharedSortInt, 99).commit();
		ListActivity activity = start();
		until(() -> names(activity, R.id.listView) != null);
		assertEquals(0, names(activity, R.id.listView).size());
		assertEquals("Tundmatu järjestus", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chosenCategoriesAreStoredAndListedInTheStoredSort() throws Exception {
		prefs(Config.sharedPref).edit().putInt(Config.sharedSortInt, 1).commit();
		ListActivity activity = start();
		// Index 0 is the initial selection, and the label shows it before the dialog is used.
		AlertDialog dialog = categoryDialog(activity);
		assertEquals("Kategooria: Uudised", label(activity));
		// Item 2 is ticked alongside the already ticked 0; the label joins the names with " | " in
		// index order, and the stored value becomes "[0,2]".
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> label(activity).equals("Kategooria: Uudised | Haridus"));
		assertEquals("[0,2]", prefs(Config.sharedPref).getString(Config.sharedCategorySelection, ""));
		// Apps from both categories, listed in the stored sort 1.
		assertEquals(Arrays.asList("Uudisvoog", "Sõnaraamat", "Ilmajaam"), names(activity, R.id.listViewCat));
	}

	@Test
	public void leavingBeforeTheRepliesComeCrashesNothing() {
		// The requests are held back and answered only once the screen is gone.
		List<Runnable> requests = new ArrayList<>();
		// overrideExecutor makes each AsyncTask hand its work to this list instead of a thread.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		ListActivity activity = start();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().destroy();
		requests.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		// Running them after destroy still reaches the server, with two all-apps requests and one
		// category request; the test passes as long as their callbacks throw nothing on the
		// destroyed screen.
		assertEquals(2, catalog.received("all").size());
		assertEquals(1, catalog.received("category").size());
	}

	@Test
	public void cancelStoresAndSendsNothing() throws Exception {
		ListActivity activity = start();
		AlertDialog dialog = categoryDialog(activity);
		// Ticking a box and then cancelling stores nothing and sends no request beyond the initial
		// one.
		shadowOf(dialog).clickOnItem(3);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", prefs(Config.sharedPref).getString(Config.sharedCategorySelection, ""));
		assertEquals(1, catalog.received("category").size());
	}

	@Test
	public void nothingChosenToastsEmptiesTheListAndShowsMissing() throws Exception {
		ListActivity activity = start();
		AlertDialog dialog = categoryDialog(activity);
		// Item 0 is the only one ticked by default, so clicking it leaves the selection empty.
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An empty selection removes the list's adapter instead of leaving it filled, and the
		// placeholder text is shown.
		until(() -> names(activity, R.id.listViewCat) == null);
		assertEquals("Vali vähemalt üks kategooria", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textMissing).getVisibility());
		// Even the empty choice is stored, as "[]".
		assertEquals("[]", prefs(Config.sharedPref).getString(Config.sharedCategorySelection, ""));
	}

	@Test
	public void aStoredSelectionIsRequestedAtStart() throws Exception {
		// At start, a stored selection replaces the default index 0.
		prefs(Config.sharedPref).edit().putString(Config.sharedCategorySelection, "[5]").commit();
		ListActivity activity = start();
		until(() -> label(activity).equals("Kategooria: Mängud"));
		// For this selection the list gets no adapter and the placeholder is shown.
		assertNull(names(activity, R.id.listViewCat));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textMissing).getVisibility());
		assertEquals("[5]", catalog.received("category").get(0).getJSONArray("category").toString());
	}
}
