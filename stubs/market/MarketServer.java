/*
 * Stand-in for the market server, written for this project: the real one can't be had. It serves
 * the protocol that the app's callers use (see README) from its own catalogue (catalogue.json and
 * the APKs, icons and screenshots under apk/ beside this file), computing every answer from it.
 * Ratings, comments and broken reports it receives are kept in memory while it runs.
 */
package market;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketServer {

	/** Rows in one page of listtheapps and searchtheapps. */
	static final int PAGE = 4;
	/** The path that the app's connection address names. */
	public static final String PATH = "/blackmarket/theconnection";

	private final File dir;
	private final JSONObject market;
	private final List<JSONObject> apps = new ArrayList<JSONObject>();
	private final JSONObject categories;
	private final List<JSONObject> ratings = new ArrayList<JSONObject>();
	private final Map<Integer, Integer> brokenReports = new ConcurrentHashMap<Integer, Integer>();
	private final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();
	private HttpServer server;

	public MarketServer(File dir) throws Exception {
		this.dir = dir;
		JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(new File(dir, "catalogue.json").toPath()), StandardCharsets.UTF_8));
		market = catalogue.getJSONObject("servermarket");
		categories = catalogue.getJSONObject("categories");
		JSONArray list = catalogue.getJSONArray("apps");
		for (int i = 0; i < list.length(); i++)
			apps.add(list.getJSONObject(i));
		list = catalogue.getJSONArray("ratings");
		for (int i = 0; i < list.length(); i++)
			ratings.add(list.getJSONObject(i));
	}

	/** Starts on 127.0.0.1 at the given port (0: any free one) and returns the app's base URL. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.createContext("/", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	public int brokenReports(int id) {
		return brokenReports.getOrDefault(id, 0);
	}

	/** How often a function was asked for; "mirror" counts the downloads from the mirror page. */
	public int requests(String function) {
		return requests.getOrDefault(function, 0);
	}

	public static void main(String[] args) throws Exception {
		MarketServer s = new MarketServer(new File(args.length > 1 ? args[1] : "stubs/market"));
		System.out.println(s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/mirror/d/"))
				requests.merge("mirror", 1, Integer::sum);
			if (path.startsWith("/mirror/")) {
				mirror(ex, path.split("/"));
				return;
			}
			Map<String, String> q = params(ex);
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + path;
			String function = q.get("function");
			if (function != null)
				requests.merge(function, 1, Integer::sum);
			if (function == null) {
				send(ex, 200, "text/plain", "No leech".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Object answer = answer(function, q, base, ex);
			if (answer != null)
				send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized Object answer(String function, Map<String, String> q, String base, HttpExchange ex) throws Exception {
		switch (function) {
		case "showlatestapp": {
			JSONObject servermarket = row(market, base);
			servermarket.put("changelog", market.getString("changelog"));
			List<JSONObject> latest = new ArrayList<JSONObject>(apps);
			latest.sort(Comparator.comparing((JSONObject a) -> a.optString("uploaddate")).reversed());
			return new JSONObject().put("servermarket", servermarket).put("latest", rows(latest.subList(0, Math.min(10, latest.size())), base));
		}
		case "getcategorylisting": {
			JSONArray subcategories = categories.optJSONArray(q.get("id"));
			JSONArray out = new JSONArray();
			for (int i = 0; subcategories != null && i < subcategories.length(); i++) {
				JSONObject sub = subcategories.getJSONObject(i);
				List<JSONObject> in = filter(sub.getInt("id"), "all");
				in.sort(Comparator.comparing((JSONObject a) -> a.optInt("downloadcount")).reversed());
				StringBuilder top = new StringBuilder();
				for (int j = 0; j < Math.min(3, in.size()); j++)
					top.append(j > 0 ? ", " : "").append(in.get(j).getString("programname"));
				out.put(new JSONObject().put("name", sub.getString("name")).put("id", sub.getInt("id")).put("topdownloads", top.toString()));
			}
			return out;
		}
		case "listtheapps": {
			List<JSONObject> in = filter(Integer.parseInt(q.get("catid")), q.getOrDefault("filtertype", "all"));
			String orderby = q.getOrDefault("orderby", "downloadcount");
			if (orderby.equals("uploaddate"))
				in.sort(Comparator.comparing((JSONObject a) -> a.optString("uploaddate")).reversed());
			else
				in.sort(Comparator.comparing((JSONObject a) -> a.optInt("downloadcount")).reversed());
			return page(in, q, base);
		}
		case "searchtheapps": {
			String query = q.getOrDefault("app", "").trim().toLowerCase(Locale.ROOT);
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject a : apps) {
				boolean match;
				if (query.startsWith("pub:"))
					match = query.substring(4).replace("\"", "").trim().equals(a.optString("developer").toLowerCase(Locale.ROOT));
				else
					match = !query.isEmpty() && a.getString("programname").toLowerCase(Locale.ROOT).contains(query);
				if (match)
					found.add(a);
			}
			found.sort(Comparator.comparing((JSONObject a) -> a.optInt("downloadcount")).reversed());
			return page(found, q, base);
		}
		case "findappbyid": {
			JSONObject a = app(Integer.parseInt(q.get("id")));
			String email = q.getOrDefault("email", "");
			JSONObject mine = rating(a.getInt("id"), email);
			JSONObject out = row(a, base);
			for (String key : new String[] { "description", "description2", "developer_url", "downloadcount", "versionname" })
				if (a.has(key))
					out.put(key, a.get(key));
			out.put("totalrating", ratingsOf(a.getInt("id")).size());
			out.put("filesize", String.format(Locale.ROOT, "%.1f KB", apk(a).length() / 1024.0));
			out.put("haveimage", a.optBoolean("screenshots"));
			String shots = base + "?function=getimage&location=apk/" + a.getString("packagename") + "/screenshot";
			out.put("screenshot1url", a.optBoolean("screenshots") ? shots + "1.png" : "");
			out.put("screenshot2url", a.optBoolean("screenshots") ? shots + "2.png" : "");
			out.put("myrating", mine == null ? 0 : mine.getDouble("rating"));
			out.put("myemail", email);
			out.put("mycomment", mine == null ? "" : mine.getString("comment"));
			out.put("brokenreports", brokenReports(a.getInt("id")));
			return out;
		}
		case "getcomments": {
			JSONArray out = new JSONArray();
			List<JSONObject> list = ratingsOf(Integer.parseInt(q.get("id")));
			list.sort(Comparator.comparing((JSONObject r) -> r.optString("date")).reversed());
			for (JSONObject r : list)
				if (!r.getString("comment").isEmpty())
					out.put(new JSONObject().put("username", r.getString("username")).put("date", r.optString("date"))
							.put("rating", r.getDouble("rating")).put("comment", r.getString("comment")).put("icontype", r.getInt("icontype")));
			return out;
		}
		case "updaterating": {
			int appid = Integer.parseInt(q.get("appid"));
			String email = q.get("email");
			JSONObject r = rating(appid, email);
			if (r == null) {
				r = new JSONObject().put("appid", appid).put("email", email).put("username", email.split("@")[0]).put("icontype", 0);
				ratings.add(r);
			}
			String comment = q.getOrDefault("comment", "");
			r.put("rating", Double.parseDouble(q.get("rating"))).put("comment", comment.equals("null") ? "" : comment)
					.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()));
			return "OK";
		}
		case "reportbroken":
			brokenReports.merge(Integer.parseInt(q.get("id")), 1, Integer::sum);
			return "OK";
		case "getpkgs": {
			JSONArray out = new JSONArray();
			for (String pkg : q.getOrDefault("pkgs", "").split(","))
				for (JSONObject a : all())
					if (a.getString("packagename").equals(pkg))
						out.put(row(a, base));
			return out;
		}
		case "getmd5": {
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk(app(Integer.parseInt(q.get("id")))).toPath()));
			return String.format("%032x", new BigInteger(1, digest));
		}
		case "getfilemirror": {
			JSONObject a = app(Integer.parseInt(q.get("id")));
			String url = a.optBoolean("mirror") ? base.substring(0, base.indexOf(PATH)) + "/mirror/v/" + a.getInt("id") + "/file.html" : "";
			return new JSONObject().put("locationtype", url.isEmpty() ? "" : "zippyshare").put("url", url);
		}
		case "getappbyid":
			send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk(app(Integer.parseInt(q.get("id")))).toPath()));
			return null;
		case "getimage": {
			File image = new File(dir, q.get("location"));
			if (q.get("location").contains("..") || !image.isFile())
				send(ex, 404, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "image/png", Files.readAllBytes(image.toPath()));
			return null;
		}
		default:
			send(ex, 404, "text/plain", ("unknown function " + function).getBytes(StandardCharsets.UTF_8));
			return null;
		}
	}

	/**
	 * The mirror site: /mirror/v/ID/file.html is its page, whose script computes the download
	 * link; /mirror/d/ID/KEY/app.apk serves the APK only for the key that the script computes.
	 */
	private void mirror(HttpExchange ex, String[] parts) throws Exception {
		JSONObject a = app(Integer.parseInt(parts[3]));
		int key = a.getInt("id") * 37 % 11 + 1000;
		if (parts[2].equals("v")) {
			String page = "<html><body><div class=\"download\">\n<a id=\"dlbutton\" href=\"#\">\n"
					+ "<script type=\"text/javascript\">\n"
					+ "document.getElementById('dlbutton').href = \"/mirror/d/" + a.getInt("id") + "/\" + (" + a.getInt("id") + " * 37 % 11 + 1000) + \"/app.apk\";\n"
					+ "</script>\n</div>\n</body></html>";
			send(ex, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
		} else if (parts[2].equals("d") && parts[4].equals(String.valueOf(key))) {
			send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk(a).toPath()));
		} else {
			send(ex, 403, "text/plain", "bad link".getBytes(StandardCharsets.UTF_8));
		}
	}

	private List<JSONObject> all() {
		List<JSONObject> all = new ArrayList<JSONObject>(apps);
		all.add(market);
		return all;
	}

	private JSONObject app(int id) throws Exception {
		for (JSONObject a : all())
			if (a.getInt("id") == id)
				return a;
		throw new IllegalArgumentException("no app " + id);
	}

	private File apk(JSONObject a) throws Exception {
		return new File(dir, "apk/" + a.getString("packagename") + "/app.apk");
	}

	private List<JSONObject> filter(int catid, String filtertype) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject a : apps) {
			boolean free = a.getString("price").equals("FREE");
			if (a.getInt("catid") == catid && (filtertype.equals("all") || free == filtertype.equals("free")))
				out.add(a);
		}
		return out;
	}

	private JSONObject page(List<JSONObject> list, Map<String, String> q, String base) throws Exception {
		int position = Integer.parseInt(q.getOrDefault("position", "0"));
		List<JSONObject> page = list.subList(Math.min(position, list.size()), Math.min(position + PAGE, list.size()));
		return new JSONObject().put("apklisting", rows(page, base)).put("apktotal", list.size());
	}

	private JSONArray rows(List<JSONObject> list, String base) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject a : list)
			out.put(row(a, base));
		return out;
	}

	/** A listing row; only the market's own row names its icon, the others fall back to getimage. */
	private JSONObject row(JSONObject a, String base) throws Exception {
		List<JSONObject> rs = ratingsOf(a.getInt("id"));
		double sum = 0;
		for (JSONObject r : rs)
			sum += r.getDouble("rating");
		return new JSONObject().put("id", a.getInt("id")).put("packagename", a.getString("packagename"))
				.put("programname", a.getString("programname")).put("price", a.getString("price"))
				.put("versioncode", a.getInt("versioncode")).put("developer", a.get("developer"))
				.put("averagerating", rs.isEmpty() ? 0 : Math.round(sum / rs.size() * 10) / 10.0)
				.put("iconurl", a == market ? base + "?function=getimage&location=apk/" + a.getString("packagename") + "/icon.png" : "");
	}

	private List<JSONObject> ratingsOf(int appid) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject r : ratings)
			if (r.getInt("appid") == appid && r.getDouble("rating") > 0)
				out.add(r);
		return out;
	}

	private JSONObject rating(int appid, String email) throws Exception {
		for (JSONObject r : ratings)
			if (r.getInt("appid") == appid && r.getString("email").equals(email))
				return r;
		return null;
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> out = new HashMap<String, String>();
		for (String s : new String[] { query, body }) {
			if (s == null || s.isEmpty())
				continue;
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return out;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
