/*
 * Two-level cache for remote images: DisplayImage looks in a process-wide memory map, and on a
 * miss a pool thread calls getBitmap, which reads the file cache or downloads into it; the result
 * is then posted back to the main thread. All instances share the memory map and the three-thread
 * pool. Each instance keeps its own record of the URL that each view last asked for, so a late
 * result never overwrites a newer request.
 */
package eu.jalvonor.eestirakendused.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import eu.jalvonor.eestirakendused.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from their URLs in the background and sets them on the views. Bitmaps are kept
 * in memory, and the downloaded files in the cache folder named by Config.cacheFolder.
 */
public class ImageLoader {
	/**
	 * Static and unbounded: entries stay for the life of the process, and a second loader gets the
	 * very same Bitmap object, as the image test checks.
	 */
	private static final Map<String, Bitmap> memoryCache = Collections
			.synchronizedMap(new HashMap<String, Bitmap>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Weak keys let views that are no longer referenced drop out; the value is the URL most
	 * recently requested for that view.
	 */
	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Views may only be touched on the main thread, so results from the pool are posted through
	 * this handler.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), Config.cacheFolder);
		cacheDir.mkdirs();
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// Recorded before anything else, so any earlier load still running for this view sees a
		// different URL and leaves the view alone.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		// A memory hit is set synchronously, with no thread or post involved.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Clears the view until the image arrives, so a reused view does not keep showing another
		// URL's image.
		imageView.setImageDrawable(null);
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				// On failure the view stays empty and nothing is cached, so the next DisplayImage
				// for this URL tries again.
				if (bitmap == null) return;
				memoryCache.put(url, bitmap);
				handler.post(new Runnable() {
					public void run() {
						// The view may have been given another URL meanwhile (recycled rows).
						if (url.equals(imageViews.get(imageView))) imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		// The file name is the URL's hashCode in decimal, so two URLs with equal hashes share one
		// file.
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			// A file already on disk is decoded without any network request.
			if (!file.exists()) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
				out.close();
				in.close();
				conn.disconnect();
			}
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			Log.w(Config.debugTag, "Image " + url + ": " + e);
			// Removes a file that a failed download left partly written, so the next call fetches
			// it again instead of decoding the fragment.
			file.delete();
			return null;
		}
	}
}
