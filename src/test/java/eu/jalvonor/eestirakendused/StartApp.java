/*
 * Launches ListActivity, waits until names is non-null for both list views, then prints the action
 * bar title, each pager page title with "> " before the current page, and a row table for each
 * list, headed by page title 1 and by the textCat text.
 */
package eu.jalvonor.eestirakendused;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app: the catalog stand-in, then ListActivity as the launcher opens it, and prints
 * what the screen shows. Not a test (surefire's includes skip it): mvn -q test -Dtest=StartApp
 */
public class StartApp extends Host {

	@Test
	public void run() throws Exception {
		ListActivity activity = start();
		until(() -> names(activity, R.id.listView) != null && names(activity, R.id.listViewCat) != null);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		System.out.println(activity.getSupportActionBar().getTitle());
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			System.out.println((i == pager.getCurrentItem() ? "> " : "  ") + pager.getAdapter().getPageTitle(i));
		}
		print(pager.getAdapter().getPageTitle(1), (ListView) activity.findViewById(R.id.listView));
		print(((TextView) activity.findViewById(R.id.textCat)).getText(),
				(ListView) activity.findViewById(R.id.listViewCat));
	}

	private static void print(CharSequence title, ListView list) {
		System.out.println("\n" + title);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is asked of the adapter with null as the view to reuse, so all getCount
			// rows print, not only those on screen.
			View row = adapter.getView(i, null, list);
			// Widths only pad, never cut: a name over 12 characters shifts the later columns
			// right; a rating of 3.5 prints as "3.5".
			System.out.printf("  %-12s %8s  %-7s %.1f%n", text(row, R.id.name), text(row, R.id.downloads),
					text(row, R.id.price), ((RatingBar) row.findViewById(R.id.rating)).getRating());
		}
	}
}
