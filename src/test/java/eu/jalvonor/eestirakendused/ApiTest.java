/*
 * Robolectric tests for ApiRequest and ImageLoader against the catalog server that Host runs.
 * request() sends one PROMOTED call and waits in until() for its callback. The three fields carry
 * the callback's arguments to the assertions.
 */
package eu.jalvonor.eestirakendused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import eu.jalvonor.eestirakendused.api.ApiCall;
import eu.jalvonor.eestirakendused.api.ApiRequest;
import eu.jalvonor.eestirakendused.lazylist.ImageLoader;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Images, and requests. */
public class ApiTest extends Host {
	private String reply;
	private ApiCall replyType;
	private boolean replied;

	private void request(String json) throws Exception {
		// Reset first, because the fields keep their values from earlier calls, and until must
		// wait for this call's own reply.
		replied = false;
		new ApiRequest(ApiCall.PROMOTED, (result, type) -> {
			reply = result;
			replyType = type;
			replied = true;
		}, RuntimeEnvironment.getApplication(), json).execute();
		// until idles the main looper between checks, which lets a reply posted there arrive.
		until(() -> replied);
	}

	@Test
	public void aRequestPostsTheJsonAndHandsOnTheReply() throws Exception {
		request("{\"action\":\"promoted\"}");
		assertEquals(ApiCall.PROMOTED, replyType);
		// The catalog records each request body it receives, so the posted JSON can be checked
		// field by field.
		assertEquals("promoted", catalog.received.get(0).getString("action"));
		assertEquals(2, new JSONObject(reply).getJSONArray("applications").length());
	}

	@Test
	public void aFailedRequestHandsOnNull() throws Throwable {
		// With no server listening, the callback still runs, with a null result and the call type
		// unchanged.
		withoutCatalog(() -> request("{\"action\":\"promoted\"}"));
		assertNull(reply);
		assertEquals(ApiCall.PROMOTED, replyType);
	}

	@Test
	public void imagesLoadIntoTheViewAndAreKeptInMemoryAndOnDisk() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String url = "http://appcatalog.example/estapp/img/kinokava-1.png";
		ImageView first = new ImageView(context);
		// The first load goes through the network and the disk; the width check shows that a
		// decoded bitmap reached the view.
		new ImageLoader(context).DisplayImage(url, first);
		until(() -> first.getDrawable() != null);
		assertEquals(90, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
		File folder = new File(context.getCacheDir(), Config.cacheFolder);
		// The downloaded file lands in the cache folder under the app's cache directory.
		assertTrue(folder.list().length > 0);

		ImageView second = new ImageView(context);
		// A fresh loader finds the bitmap in the shared static memory cache, so the drawable is
		// set at once without waiting and is the same Bitmap instance.
		new ImageLoader(context).DisplayImage(url, second);
		assertNotNull(second.getDrawable());
		assertSame(((BitmapDrawable) first.getDrawable()).getBitmap(), ((BitmapDrawable) second.getDrawable()).getBitmap());
	}
}
