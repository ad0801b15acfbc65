/*
 * Stand-in for the retired tweet search service: serves the tweets kept in a
 * JSON file (read at each request) on localhost, at
 * GET /search.json?rpp=N&geocode=LAT,LON,Rmi, answering {"results":[...]}: at
 * most N of the file's tweets, in its order, whose point (geo's coordinates,
 * else the first "lat,lon" in location) lies within R miles of LAT,LON.
 * Start: SearchServer <tweets file> <port>
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

public class SearchServer {

	static final Pattern LAT_LON = Pattern
			.compile("(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)");

	public static void main(String[] args) throws Exception {
		final String file = args[0];
		HttpServer server = HttpServer.create(new InetSocketAddress(
				"localhost", Integer.parseInt(args[1])), 0);
		server.createContext("/search.json", exchange -> {
			int status = 200;
			String body;
			try {
				int rpp = 15;
				double[] geocode = null; // lat, lon, radius in miles
				for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
					String[] kv = pair.split("=", 2);
					String value = URLDecoder.decode(kv[1], "UTF-8");
					if (kv[0].equals("rpp")) {
						rpp = Integer.parseInt(value);
					} else if (kv[0].equals("geocode")) {
						String[] g = value.replace("mi", "").split(",");
						geocode = new double[] { Double.parseDouble(g[0]),
								Double.parseDouble(g[1]), Double.parseDouble(g[2]) };
					}
				}
				JSONArray tweets = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
				JSONArray results = new JSONArray();
				for (int i = 0; i < tweets.length() && results.length() < rpp; i++) {
					JSONObject tweet = tweets.getJSONObject(i);
					double[] point = point(tweet);
					if (point != null && miles(geocode[0], geocode[1], point[0], point[1]) <= geocode[2]) {
						results.put(tweet);
					}
				}
				body = new JSONObject().put("results", results).toString();
			} catch (Exception e) {
				status = 400;
				body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
			}
			byte[] bytes = body.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("Serving " + file + " at http://localhost:"
				+ server.getAddress().getPort() + "/search.json");
	}

	/* The tweet's point: geo's coordinates, else the first "lat,lon" in location */
	static double[] point(JSONObject tweet) throws JSONException {
		JSONObject geo = tweet.optJSONObject("geo");
		if (geo != null) {
			JSONArray c = geo.getJSONArray("coordinates");
			return new double[] { c.getDouble(0), c.getDouble(1) };
		}
		Matcher m = LAT_LON.matcher(tweet.optString("location"));
		return m.find() ? new double[] { Double.parseDouble(m.group(1)),
				Double.parseDouble(m.group(2)) } : null;
	}

	/* Great-circle distance in miles */
	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * 3958.8 * Math.asin(Math.sqrt(a));
	}
}
