/*
 * Stand-in for the app catalog's server (not to be had here): a small HTTP server doing the work
 * of its JSON API over the data in catalog.json beside this file, and serving the images that
 * the data names from img/. The app reaches it under its own URL, as stubs/hosts points
 * appcatalog.example at 127.0.0.1.
 */
package appcatalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogServer {
	static final Path DIR = Paths.get("stubs/catalog/appcatalog");
	/** The sort values of the app's menu (menuSort0..7), in the order of its titles. */
	static final List<Comparator<JSONObject>> SORTS = List.of(
			Comparator.comparing((JSONObject a) -> a.optString("title")),
			Comparator.comparing((JSONObject a) -> a.optString("title")).reversed(),
			Comparator.comparingLong((JSONObject a) -> -a.optLong("downloads")),
			Comparator.comparingLong((JSONObject a) -> a.optLong("downloads")),
			Comparator.comparingDouble((JSONObject a) -> -a.optDouble("rating")),
			Comparator.comparingDouble((JSONObject a) -> a.optDouble("rating")),
			Comparator.comparingDouble((JSONObject a) -> a.optDouble("price")),
			Comparator.comparingDouble((JSONObject a) -> -a.optDouble("price")));

	private final List<JSONObject> apps = new ArrayList<>();
	private final Map<String, JSONObject> devices = new LinkedHashMap<>();
	/** The API requests received, oldest first. */
	public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
	private HttpServer server;

	public CatalogServer start() throws IOException, JSONException {
		JSONArray data = new JSONArray(Files.readString(DIR.resolve("catalog.json")));
		for (int i = 0; i < data.length(); i++) apps.add(data.getJSONObject(i));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/estapp/api/index.php", this::api);
		server.createContext("/estapp/img/", this::image);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The requests received with the given action. */
	public List<JSONObject> received(String action) {
		List<JSONObject> list = new ArrayList<>();
		synchronized (received) {
			for (JSONObject request : received) {
				if (action.equals(request.optString("action"))) list.add(request);
			}
		}
		return list;
	}

	private void api(HttpExchange exchange) throws IOException {
		JSONObject reply;
		try {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8));
			received.add(request);
			reply = answer(request);
		} catch (JSONException e) {
			reply = failure("Vigane päring");
		}
		send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json");
	}

	private JSONObject answer(JSONObject request) throws JSONException {
		switch (request.optString("action")) {
		case "all":
			return list(apps, request.optInt("sort", 0));
		case "category":
			JSONArray categories = request.optJSONArray("category");
			if (categories == null || categories.length() == 0) return failure("Vali vähemalt üks kategooria");
			Set<Integer> chosen = new LinkedHashSet<>();
			for (int i = 0; i < categories.length(); i++) chosen.add(categories.getInt(i));
			List<JSONObject> inCategories = new ArrayList<>();
			for (JSONObject app : apps) {
				if (chosen.contains(app.getInt("category"))) inCategories.add(app);
			}
			if (inCategories.isEmpty()) return failure("Valitud kategooriates rakendusi pole");
			Set<String> tags = new LinkedHashSet<>();
			for (JSONObject app : inCategories) {
				JSONArray appTags = app.getJSONArray("tags");
				for (int i = 0; i < appTags.length(); i++) tags.add(appTags.getString(i));
			}
			return list(inCategories, request.optInt("sort", 0)).put("tags", new JSONArray(tags));
		case "application":
			for (JSONObject app : apps) {
				if (app.getString("package").equals(request.optString("package"))) {
					JSONObject application = new JSONObject(app,
							new String[] {"title", "developer", "description", "downloads", "icon", "review"});
					return success().put("application", application)
							.put("screenshots", app.getJSONArray("screenshots"));
				}
			}
			return failure("Rakendust ei leitud");
		case "gcm":
			String androidId = request.optString("android_id");
			if (androidId.isEmpty()) return failure("android_id puudub");
			JSONObject device = devices.containsKey(androidId) ? devices.get(androidId) : new JSONObject();
			for (Iterator<String> keys = request.keys(); keys.hasNext();) {
				String key = keys.next();
				if (!key.equals("action")) device.put(key, request.get(key));
			}
			devices.put(androidId, device);
			System.out.println("[catalog] device stored: " + device);
			return success();
		case "promoted":
			List<JSONObject> promoted = new ArrayList<>();
			for (JSONObject app : apps) {
				if (app.optBoolean("promoted")) promoted.add(app);
			}
			return list(promoted, 0);
		default:
			return failure("Tundmatu tegevus");
		}
	}

	private JSONObject list(List<JSONObject> selection, int sort) throws JSONException {
		if (sort < 0 || sort >= SORTS.size()) return failure("Tundmatu järjestus");
		List<JSONObject> sorted = new ArrayList<>(selection);
		sorted.sort(SORTS.get(sort));
		JSONArray applications = new JSONArray();
		for (JSONObject app : sorted) {
			applications.put(new JSONObject(app, new String[] {"package", "title", "downloads", "price", "icon_72", "rating"}));
		}
		return success().put("applications", applications);
	}

	private static JSONObject success() throws JSONException {
		return new JSONObject().put("response", new JSONObject().put("result", true).put("message", ""));
	}

	private static JSONObject failure(String message) {
		try {
			return new JSONObject().put("response", new JSONObject().put("result", false).put("message", message));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void image(HttpExchange exchange) throws IOException {
		String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
		Path file = DIR.resolve("img").resolve(name);
		if (Files.isRegularFile(file)) send(exchange, 200, Files.readAllBytes(file), "image/png");
		else send(exchange, 404, new byte[0], "text/plain");
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
