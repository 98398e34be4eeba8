/*
 * Stands in for the app's outside servers, none of which can be had here: the location server
 * (search, info by id, info by coordinates), the weather server (current and forecast), the
 * landscape showcase server (/api/showcase) and the appdata file server. One JDK HTTP server on
 * 127.0.0.1 serves all four under /location/, /weather/, /api/ and /appdata/, as the project's
 * wire protocol describes. Every answer is computed from the request and the data files in
 * stubs/server/data (system property "yo.server.data" overrides the folder): locations.json,
 * weather.json (a climate per location turned into hourly records by a fixed generator, so the
 * same hour always gives the same record), showcase.json and the files under appdata/.
 */
package yo.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.TimeZone;

/**
 * Each request goes through route, which cuts the context root off the path, parses the query and
 * passes both to one of the four Route methods. A File answer is sent as its bytes with a type
 * guessed from its name, any other answer is written as JSON, and an HttpError becomes a JSON
 * error body with its status code. The data files are read once in the constructor, and the loaded
 * JSON is only read after that, by all request threads at once; forecastHold is the only field
 * meant to change while running. Weather answers are built hour by hour through record, whose
 * result depends only on the location and the hour start.
 */
public class StubServer {
	private static final long HOUR_MS = 3600000L;
	/**
	 * Ten days of hourly forecast intervals.
	 */
	private static final int FORECAST_HOURS = 240;
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer server;
	/**
	 * A cached pool makes threads as needed, so a forecast parked on forecastHold does not stop
	 * other requests from being answered.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File dataDir;
	private final JsonObject countries;
	private final List<JsonObject> locations = new ArrayList<>();
	private final JsonObject codes;
	private final JsonObject patterns;
	private final JsonObject showcase;
	/** While set, forecast answers wait until a test counts it down (to order the arrivals). */
	public volatile CountDownLatch forecastHold;

	/**
	 * Thrown anywhere below a Route; route turns it into the status code and a body
	 * {"error":{"message":...}}.
	 */
	private static class HttpError extends RuntimeException {
		final int code;

		HttpError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/**
	 * path is what follows the context root; the answer must be a File or a JsonElement, since
	 * route casts anything else to JsonElement.
	 */
	private interface Route {
		Object answer(String path, Map<String, String> query) throws IOException;
	}

	/**
	 * All data files are parsed before the port is bound, so a missing or broken file fails start
	 * with an exception and no server runs.
	 */
	private StubServer(int port) throws IOException {
		dataDir = new File(System.getProperty("yo.server.data", "stubs/server/data"));
		JsonObject locationData = readJson("locations.json");
		countries = locationData.getAsJsonObject("countries");
		for (JsonElement e : locationData.getAsJsonArray("locations")) {
			locations.add(e.getAsJsonObject());
		}
		JsonObject weather = readJson("weather.json");
		codes = weather.getAsJsonObject("codes");
		patterns = weather.getAsJsonObject("patterns");
		showcase = readJson("showcase.json");

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// requests are answered at once, side by side, as the app's parallel downloads expect
		server.setExecutor(executor);
		route("/location/", this::location);
		route("/weather/", this::weather);
		route("/api/", this::showcase);
		route("/appdata/", this::appdata);
		server.start();
	}

	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	/**
	 * Reads the bound address, so after start(0) this is the port the system picked.
	 */
	public int getPort() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/**
	 * shutdownNow interrupts the worker threads, so a forecast still waiting on forecastHold ends
	 * with the 503 Interrupted error.
	 */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		System.out.println(start(port).baseUrl());
	}

	private JsonObject readJson(String name) throws IOException {
		try (Reader r = new InputStreamReader(Files.newInputStream(new File(dataDir, name).toPath()), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r).getAsJsonObject();
		}
	}

	private void route(final String root, final Route route) {
		server.createContext(root, (HttpExchange ex) -> {
			int code = 200;
			String type = "application/json; charset=utf-8";
			byte[] body;
			try {
				// For example "/location/search" under root "/location/" gives "search". The raw
				// query is split before decoding, so an encoded '&' inside a value does not split
				// it.
				Object answer = route.answer(ex.getRequestURI().getPath().substring(root.length()), parseQuery(ex.getRequestURI().getRawQuery()));
				if (answer instanceof File) {
					File f = (File) answer;
					body = Files.readAllBytes(f.toPath());
					type = contentType(f.getName());
				} else {
					body = GSON.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
				}
			} catch (HttpError e) {
				code = e.code;
				JsonObject error = new JsonObject();
				error.addProperty("message", e.getMessage());
				JsonObject node = new JsonObject();
				node.add("error", error);
				body = GSON.toJson(node).getBytes(StandardCharsets.UTF_8);
			}
			ex.getResponseHeaders().set("Content-Type", type);
			// An empty file gives length 0, which the JDK server treats as a chunked body that
			// ends when the stream closes.
			ex.sendResponseHeaders(code, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
	}

	/**
	 * "a=1&b&&c=x+y" gives a="1", b="" and c="x y" (URLDecoder reads '+' as a space); when a key
	 * repeats, its last value wins.
	 */
	private static Map<String, String> parseQuery(String raw) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (raw == null) return map;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			String key = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return map;
	}

	private static String contentType(String name) {
		if (name.endsWith(".jpg")) return "image/jpeg";
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".json")) return "application/json; charset=utf-8";
		return "application/octet-stream";
	}

	// ---- location server

	private Object location(String path, Map<String, String> q) {
		// Two paths exist: "search" and "info". The language defaults to "en", and each name falls
		// back to English when the language is missing.
		String lang = q.containsKey("lang") ? q.get("lang") : "en";
		if (path.equals("search")) return search(q.get("q"), lang, q.get("limit"));
		if (!path.equals("info")) throw new HttpError(404, "Unknown location request " + path);
		JsonObject loc;
		// An id wins over coordinates when both are given.
		if (q.containsKey("id")) {
			loc = findLocation(q.get("id"));
		} else if (q.containsKey("lat") && q.containsKey("lon")) {
			loc = nearest(parseDouble(q.get("lat")), parseDouble(q.get("lon")));
		} else {
			throw new HttpError(400, "id or lat and lon expected");
		}
		JsonObject node = new JsonObject();
		node.add("server", serverInfo(loc, lang));
		return node;
	}

	private JsonArray search(String text, String lang, String limitText) {
		if (text == null || text.trim().isEmpty()) throw new HttpError(400, "Empty query");
		// The limit is parsed as a number and truncated, so "5.9" gives 5; zero or a negative
		// limit gives an empty list.
		int limit = limitText == null ? 10 : (int) parseDouble(limitText);
		String needle = text.trim().toLowerCase(Locale.ROOT);
		// Names that start with the query come first, then names that only contain it, each group
		// in file order; "ber" puts "Berlin" before "Alberta".
		List<JsonObject> prefix = new ArrayList<>();
		List<JsonObject> inner = new ArrayList<>();
		for (JsonObject loc : locations) {
			String name = localized(loc.getAsJsonObject("name"), lang).toLowerCase(Locale.ROOT);
			if (name.startsWith(needle)) {
				prefix.add(loc);
			} else if (name.contains(needle)) {
				inner.add(loc);
			}
		}
		prefix.addAll(inner);
		JsonArray items = new JsonArray();
		for (int i = 0; i < prefix.size() && i < limit; i++) {
			JsonObject loc = prefix.get(i);
			JsonObject item = new JsonObject();
			item.addProperty("geoname_id", loc.get("id").getAsString());
			item.addProperty("value", localized(loc.getAsJsonObject("name"), lang));
			item.addProperty("name", localized(country(loc), lang));
			items.add(item);
		}
		return items;
	}

	private JsonObject serverInfo(JsonObject loc, String lang) {
		JsonObject country = country(loc);
		// The path is country id, then the city id if the location has one, then its own id,
		// joined by '/': "xx/7/42", or "xx/42" without a city.
		String path = country.get("id").getAsString() + "/" + (loc.has("city") ? loc.get("city").getAsString() + "/" : "") + loc.get("id").getAsString();
		JsonObject info = new JsonObject();
		// The "gn:" prefix added here is stripped again by findLocation, so ids work with or
		// without it.
		info.addProperty("id", "gn:" + loc.get("id").getAsString());
		info.addProperty("name", localized(loc.getAsJsonObject("name"), lang));
		info.addProperty("path", path);
		info.addProperty("latitude", loc.get("lat").getAsString());
		info.addProperty("longitude", loc.get("lon").getAsString());
		info.addProperty("e_time_zone", loc.get("tz").getAsString());
		if (loc.has("season_map")) info.add("season_map", loc.get("season_map"));
		if (loc.has("icao")) info.add("icao", loc.get("icao"));
		if (loc.has("city")) info.addProperty("city_id", "gn:" + loc.get("city").getAsString());
		info.addProperty("country", localized(country, lang));
		if (loc.has("landscapes")) {
			JsonArray items = new JsonArray();
			for (JsonElement id : loc.getAsJsonArray("landscapes")) {
				JsonObject item = new JsonObject();
				item.addProperty("id", id.getAsString());
				// Each landscape id listed for a location has to appear in some showcase group,
				// otherwise showcaseLandscapeName throws.
				item.addProperty("name", showcaseLandscapeName(id.getAsInt()));
				items.add(item);
			}
			info.add("landscapes", items);
		}
		return info;
	}

	private JsonObject findLocation(String id) {
		String n = id.startsWith("gn:") ? id.substring(3) : id;
		for (JsonObject loc : locations) {
			if (loc.get("id").getAsString().equals(n)) return loc;
		}
		throw new HttpError(404, "Location not found: " + id);
	}

	private JsonObject nearest(double lat, double lon) {
		JsonObject best = null;
		double bestDistance = Double.MAX_VALUE;
		for (JsonObject loc : locations) {
			double d = greatCircle(lat, lon, loc.get("lat").getAsDouble(), loc.get("lon").getAsDouble());
			// The strict comparison keeps the earlier location when two are equally near.
			if (d < bestDistance) {
				bestDistance = d;
				best = loc;
			}
		}
		return best;
	}

	/** Central angle between two points (haversine), in radians. */
	private static double greatCircle(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		// Math.min keeps rounding from pushing the asin argument above 1 for nearly opposite
		// points. Ranking by angle needs no earth radius, since distance grows with it.
		return 2 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private JsonObject country(JsonObject loc) {
		return countries.getAsJsonObject(loc.get("country").getAsString());
	}

	private static String localized(JsonObject names, String lang) {
		return (names.has(lang) ? names.get(lang) : names.get("en")).getAsString();
	}

	private static double parseDouble(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException | NullPointerException e) {
			// A missing parameter arrives as null and also ends here, as 400 "Bad number: null".
			throw new HttpError(400, "Bad number: " + s);
		}
	}

	// ---- weather server

	private Object weather(String path, Map<String, String> q) {
		// Weather is asked for at "/weather/" with everything in the query, so any further path is
		// unknown.
		if (!path.isEmpty()) throw new HttpError(404, "Unknown weather path " + path);
		String request = q.get("request");
		boolean current = "current".equals(request);
		if (!current && !"forecast".equals(request)) throw new HttpError(400, "Bad request type: " + request);
		if (q.get("location") == null) throw new HttpError(404, "Location not found: null");
		// Only forecasts wait. The latch is read once here, so setting or replacing it later does
		// not affect a request that is already past this point.
		CountDownLatch hold = current ? null : forecastHold;
		if (hold != null) {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new HttpError(503, "Interrupted");
			}
		}
		JsonObject loc = findLocation(q.get("location"));
		long now = q.containsKey("now") ? parseTime(q.get("now")) : System.currentTimeMillis();
		// Rounds down to the hour: a now of 01:30 UTC gives 01:00, so every call within one hour
		// gets the same records.
		long hourStart = Math.floorDiv(now, HOUR_MS) * HOUR_MS;

		JsonObject weather = new JsonObject();
		JsonObject provider = new JsonObject();
		provider.addProperty("id", q.containsKey("provider") ? q.get("provider") : "stub");
		weather.add("provider", provider);
		if (current && loc.has("icao")) {
			JsonObject station = new JsonObject();
			station.add("id", loc.get("icao"));
			station.add("name", loc.get("station"));
			weather.add("station", station);
		}
		// The update time is the hour start, not the exact now.
		weather.addProperty("updateTime", formatTime(hourStart));
		JsonObject link = new JsonObject();
		link.addProperty("url", "http://weather.app-server.example/page/gn:" + loc.get("id").getAsString());
		weather.add("link", link);
		if (current) {
			for (Map.Entry<String, JsonElement> e : record(loc, hourStart).entrySet()) {
				weather.add(e.getKey(), e.getValue());
			}
		} else {
			JsonArray intervals = new JsonArray();
			// Interval i covers hour start + i to + i + 1 hours, and each is computed on its own
			// through record.
			for (int i = 0; i < FORECAST_HOURS; i++) {
				long start = hourStart + i * HOUR_MS;
				JsonObject interval = new JsonObject();
				interval.addProperty("start", formatTime(start));
				interval.addProperty("end", formatTime(start + HOUR_MS));
				for (Map.Entry<String, JsonElement> e : record(loc, start).entrySet()) {
					interval.add(e.getKey(), e.getValue());
				}
				intervals.add(interval);
			}
			weather.addProperty("finish", formatTime(hourStart + FORECAST_HOURS * HOUR_MS));
			weather.add("intervals", intervals);
		}
		JsonObject headers = new JsonObject();
		// Current weather may be cached for 30 minutes, forecasts for an hour.
		headers.addProperty("maxAge", current ? 1800 : 3600);
		JsonObject node = new JsonObject();
		node.add("weather", weather);
		node.add("httpHeaders", headers);
		return node;
	}

	/**
	 * The weather record of the location for the hour starting at hourStart (UTC ms): the sky code
	 * of its pattern for that local day and hour, temperature from the annual mean, season, time of
	 * day and a fixed per-day offset, and pressure, humidity and wind derived alike.
	 */
	private JsonObject record(JsonObject loc, long hourStart) {
		JsonObject climate = loc.getAsJsonObject("climate");
		long id = loc.get("id").getAsLong();
		String tz = loc.get("tz").getAsString();
		// The zone is read as a sign, two hour digits and two minute digits: "-03:30" gives -210.
		// Any first character other than '-' counts as plus.
		int tzMinutes = (tz.startsWith("-") ? -1 : 1) * (Integer.parseInt(tz.substring(1, 3)) * 60 + Integer.parseInt(tz.substring(4, 6)));
		// Shifts to local minutes and floors to hours: 00:00 UTC with "+05:30" gives 330 minutes,
		// which is local hour 5; the half hour is dropped.
		long localHour = Math.floorDiv(hourStart / 60000L + tzMinutes, 60L);
		int hour = (int) Math.floorMod(localHour, 24L);
		long day = Math.floorDiv(localHour, 24L);
		JsonArray days = patterns.getAsJsonArray(climate.get("sky").getAsString());
		// Local days cycle through the climate's list of day patterns; each pattern holds one code
		// character per local hour, so it needs at least 24 characters.
		String pattern = days.get((int) Math.floorMod(day, (long) days.size())).getAsString();
		// A code array holds clouds, precipitation mode, intensity, probability and, optionally, a
		// thunder flag.
		JsonArray code = codes.getAsJsonArray(String.valueOf(pattern.charAt(hour)));
		boolean wet = !code.get(1).getAsString().equals("no");
		boolean thunder = code.size() > 4 && code.get(4).getAsBoolean();

		// Daily curve: +1 at 15:00 and -1 at 03:00.
		double daily = Math.cos(2 * Math.PI * (hour - 15) / 24.0);
		int dayOfYear = LocalDate.ofEpochDay(day).getDayOfYear();
		// -1 near day 20 of the year and +1 about half a year later, with the sign flipped south
		// of the equator, so January is cold in the north and warm in the south.
		double season = -Math.cos(2 * Math.PI * (dayOfYear - 20) / 365.25) * (loc.get("lat").getAsDouble() < 0 ? -1 : 1);
		// A fixed offset per location and local day, from -1.5 to +1.5 in steps of 0.1: mix modulo
		// 31 gives 0..30, minus 15, divided by 10.
		double noise = (Math.floorMod(mix(id * 1000003L + day), 31L) - 15) / 10.0;
		double temperature = climate.get("t").getAsDouble() + climate.get("year").getAsDouble() * season
				+ climate.get("day").getAsDouble() * daily + noise - (wet ? 1 : 0);
		// A sine with a seven-day period, shifted by whole days by id modulo 7 so that locations
		// differ; wet hours are 5 lower.
		double pressure = 1013 + 7 * Math.sin(2 * Math.PI * (localHour + Math.floorMod(id, 7L) * 24) / (7 * 24.0)) - (wet ? 5 : 0);
		double humidity = climate.get("hum").getAsDouble() + (wet ? 15 : 0) - 2 * climate.get("day").getAsDouble() * daily;
		// Wind is strongest near 14:00 and gets extra speed in wet and thunder hours.
		double speed = climate.get("wind").getAsDouble() * (1 + 0.3 * Math.cos(2 * Math.PI * (hour - 14) / 24.0))
				+ Math.abs(noise) / 2 + (wet ? 1.5 : 0) + (thunder ? 3 : 0);
		// The direction swings up to 40 degrees from day to day, and floorMod keeps it in 0..359.
		int direction = (int) Math.floorMod(climate.get("dir").getAsInt() + Math.round(40 * Math.sin(day * 1.3)), 360L);
		// Rounding comes before the snow test, so 0.04 degrees becomes 0.0 and a wet hour turns to
		// snow.
		temperature = round1(temperature);

		JsonObject precipitation = new JsonObject();
		precipitation.addProperty("mode", wet && temperature <= 0 ? "snow" : code.get(1).getAsString());
		// Intensity and probability are only given for wet hours.
		if (wet) {
			precipitation.add("intensity", code.get(2));
			precipitation.add("probability", code.get(3));
		}
		JsonObject sky = new JsonObject();
		sky.add("clouds", code.get(0));
		sky.add("precipitation", precipitation);
		sky.addProperty("thunderstorm", thunder);
		JsonObject wind = new JsonObject();
		wind.addProperty("speed", round1(speed));
		wind.addProperty("direction", direction);
		// A gust is added only when the unrounded speed is at least 5, at 1.6 times the speed: 6.0
		// gives 9.6.
		if (speed >= 5) wind.addProperty("gust", round1(speed * 1.6));

		JsonObject record = new JsonObject();
		record.addProperty("temperature", temperature);
		record.add("sky", sky);
		record.add("wind", wind);
		record.addProperty("pressure", round1(pressure));
		// Clamped to 5..100 and rounded; the double cast writes it as, say, 73.0.
		record.addProperty("humidity", (double) Math.round(Math.max(5, Math.min(100, humidity))));
		return record;
	}

	/**
	 * Scrambles the input with a fixed multiply, add and xor-shift, so the same input always gives
	 * the same value.
	 */
	private static long mix(long x) {
		x = x * 6364136223846793005L + 1442695040888963407L;
		return x ^ (x >>> 33);
	}

	private static double round1(double v) {
		// One decimal: 12.34 gives 12.3, 12.35 gives 12.4.
		return Math.round(v * 10) / 10.0;
	}

	private static SimpleDateFormat isoFormat() {
		// A new formatter on each call, since SimpleDateFormat keeps state and requests run on
		// several threads at once.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Strict parsing rejects values such as month 13 instead of rolling them over.
		f.setLenient(false);
		return f;
	}

	private static String formatTime(long ms) {
		return isoFormat().format(new Date(ms));
	}

	private static long parseTime(String s) {
		try {
			return isoFormat().parse(s).getTime();
		} catch (Exception e) {
			throw new HttpError(400, "Bad time: " + s);
		}
	}

	// ---- landscape showcase

	private Object showcase(String path, Map<String, String> q) {
		if (!path.equals("showcase")) throw new HttpError(404, "Unknown showcase path " + path);
		JsonArray groups = showcase.getAsJsonArray("groups");
		int version = showcase.get("version").getAsInt();
		// Without from and to, every group up to the current version is picked. Giving only one of
		// them makes parseInt(null) throw, which becomes a 400.
		int from = Integer.MIN_VALUE;
		int to = version;
		if (q.containsKey("from") || q.containsKey("to")) {
			try {
				from = Integer.parseInt(q.get("from"));
				// to is capped at the showcase version, and the answer reports it as its version.
				to = Math.min(version, Integer.parseInt(q.get("to")));
			} catch (NumberFormatException e) {
				throw new HttpError(400, "Bad from/to: " + q.get("from") + "/" + q.get("to"));
			}
		}
		JsonObject info = new JsonObject();
		info.addProperty("version", to);
		info.addProperty("timestamp", showcase.get("timestamp").getAsString());
		info.addProperty("groupCount", groups.size());
		// version_only returns the summary without any groups.
		if ("true".equals(q.get("version_only"))) return info;
		JsonArray picked = new JsonArray();
		for (JsonElement g : groups) {
			int v = g.getAsJsonObject().get("version").getAsInt();
			// Groups are picked by a half-open range: from=3 and to=5 pick versions 4 and 5.
			if (v > from && v <= to) picked.add(g);
		}
		info.add("groups", picked);
		return info;
	}

	private String showcaseLandscapeName(int id) {
		for (JsonElement g : showcase.getAsJsonArray("groups")) {
			for (JsonElement l : g.getAsJsonObject().getAsJsonArray("landscapes")) {
				if (l.getAsJsonObject().get("id").getAsInt() == id) return l.getAsJsonObject().get("name").getAsString();
			}
		}
		throw new IllegalStateException("Landscape " + id + " is not in the showcase");
	}

	// ---- appdata files

	private Object appdata(String path, Map<String, String> q) throws IOException {
		// Canonical files resolve ".." and links before the check. Path.startsWith compares whole
		// name parts, so only files inside the appdata folder are served; folders and missing
		// files give 404.
		File root = new File(dataDir, "appdata").getCanonicalFile();
		File file = new File(root, path).getCanonicalFile();
		if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) throw new HttpError(404, "File not found: " + path);
		return file;
	}
}
