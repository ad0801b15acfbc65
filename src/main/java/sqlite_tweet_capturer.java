import de.bezier.data.sql.SQLite;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import processing.core.PApplet;
import processing.core.PFont;

public class sqlite_tweet_capturer extends PApplet {

	SQLite db; // Initialize the db object

	long timeBetweenUpdates = 300000; // In milliseconds - 300000 = 5 minutes

	/* These are vars needed to build the query string */
	String base = System.getProperty("search.base", "http://search.twitter.com/search.json");
	String query = "?rpp=1500&geocode=35.221%2C-80.84%2C7mi"; // 7 mile radius
																// around uptown
	String datetime = "";

	/* These vars are used only to display in the window */
	PFont font;
	int numNewTweets = 0; // these vars are used in the gui
	int totalTweets = 0;
	int totalUsers = 0;

	public void setup() {
		size(200, 100);
		font = loadFont("verdana-10.vlw");
		textFont(font);
		textAlign(CENTER);

		// Open the database file
		db = new SQLite(this, "datawall_tweets_test.sqlite");

		new Timer().schedule(new TimerTask() { // Scheduler runs every 5 minutes
					public void run() {
						DateFormat minuteFormat = new SimpleDateFormat("mm");
						DateFormat dateTimeFormat = new SimpleDateFormat(
								"yyyy/MM/dd HH:mm:ss");
						Calendar cal = Calendar.getInstance();

						println(minuteFormat.format(cal.getTime()));
						datetime = dateTimeFormat.format(cal.getTime());

						updateTweets();

					}

				}, 0, timeBetweenUpdates);
	}

	public void draw() {
		background(0);
		smooth();
		int spacing = 12;
		text("Time of last query:", width / 2, height / 2 - spacing);
		text(datetime, width / 2, height / 2);
		text("# tweets added last query: " + numNewTweets, width / 2, height
				/ 2 + spacing);
		text("# tweets total: " + totalTweets, width / 2, height / 2 + spacing
				* 2);
		text("# users total: " + totalUsers, width / 2, height / 2 + spacing
				* 3);

	}

	/*
	 * This is the main method -- it performs the query and shoves the data into
	 * a database
	 */
	public void updateTweets() {
		println("updating tweets...");

		int prevTotalTweets = getNumRows("part_tweets");
		String[] tweetResults = null;
		String tweetResultsAsString = null;

		try {

			// These are the queries to twitter search api
			println("executing query: " + query); // Print the query to the
													// console window
			tweetResults = loadStrings(base + query); // load the string array
														// with the query
														// results
			if (tweetResults == null) { // the request failed: there is nothing to parse
				tweetResults = new String[0];
			}

			JSONObject json;
			json = new JSONObject(join(tweetResults, "")); // Because tweetResults
															// is a string array,
															// I recombine it
															// with join().
			JSONArray results = json.getJSONArray("results"); // This is the
																// array of
																// tweet objects
			for (int i = 0; i < results.length(); i++) { // For each item in
															// results
				JSONObject obj = results.getJSONObject(i); // Store the
															// JSONObject that
															// represents that
															// item in the var
															// obj
				String lctn = obj.getString("location"); // Get the
															// "location"
															// so we can check
															// if it's near
															// Charlotte

				if (lctn.contains("35.") || lctn.contains("-80.")) {

					// Grab all the variables:
					String id_str = obj.getString("id_str");
					String txt = obj.getString("text");
					String created_at = obj.getString("created_at");
					String location = obj.getString("location");
					String geo = obj.getString("geo");
					String profile_image_url = obj
							.getString("profile_image_url");
					String from_user = obj.getString("from_user");
					String from_user_id_str = obj.getString("from_user_id_str");
					String to_user_id_str = obj.getString("to_user_id_str");

					txt = sanitize(txt); // the tweet itself

					String newTweetQuery = "INSERT OR IGNORE INTO part_tweets (id_str, text, created_at, location, geo, profile_image_url, from_user, from_user_id_str, to_user_id_str) "
							+ "VALUES('"
							+ escapeLiteral(id_str)
							+ "', '"
							+ txt
							+ "', '"
							+ escapeLiteral(created_at)
							+ "', "
							+ "'"
							+ escapeLiteral(location)
							+ "', '"
							+ escapeLiteral(geo)
							+ "', "
							+ "'"
							+ escapeLiteral(profile_image_url)
							+ "', "
							+ "'"
							+ escapeLiteral(from_user)
							+ "', '"
							+ escapeLiteral(from_user_id_str)
							+ "', '"
							+ escapeLiteral(to_user_id_str) + "');";
					println(newTweetQuery); // print the info to the console
					int tweetsBefore = getNumRows("part_tweets");

					if (db.connect()) {
						db.execute(newTweetQuery); // try to insert the tweet
					}
					if (getNumRows("part_tweets") > tweetsBefore) { // a repeat leaves its user as it is
						insertUserData(from_user_id_str, profile_image_url, id_str);
					}

				}

			}

		} catch (JSONException e) {
			println("There was an error parsing the JSONObject.");
		}

		int currentTweets = getNumRows("part_tweets");
		numNewTweets = currentTweets - prevTotalTweets; // pipe into gui
		totalTweets = currentTweets;
		totalUsers = getNumRows("users");

	}

	/*
	 * Tries to sanitize certain parts of the tweet before we insert it
	 */
	public String sanitize(String s) {
		String newString = "";

		newString = s;

		newString = newString.replaceAll("'", "''"); // escape single apostrophe
														// ' with two,
														// necessary for
														// postgres and sqlite

		return newString;
	}

	/*
	 * Doubles single quotes so a value can be placed inside an SQL string
	 * literal
	 */
	private String escapeLiteral(String s) {
		return s == null ? "" : s.replace("'", "''");
	}

	public int getNumRows(String tableName) {

		int rows = 0;
		String myQuery = "SELECT COUNT(*) FROM " + tableName;

		if (db.connect()) {
			db.query(myQuery);
			while (db.next()) {
				rows = db.getInt(1); // get the first column of the result
			}
			return rows;
		}

		return rows;
	}

	public void insertUserData(String from_user_id_str,
			String profile_image_url, String tweet_id) {

		int count = 0; // number of results from your query for this user
		// Check if this user has been seen before:
		// Select count where from_user_id = ?
		String myQuery = "SELECT COUNT(*) FROM users WHERE from_user_id_str = '"
				+ escapeLiteral(from_user_id_str) + "'";

		if (db.connect()) { // connect to the SQLite db
			db.query(myQuery); // run the query

			while (db.next()) {
				count = db.getInt(1); // get number of results from the query
			}

			if (count != 0) { // if I've seen this user before

				// I need to get the values currently stored in the db for this
				// user:
				String getQuery = "SELECT * FROM users WHERE from_user_id_str = '"
						+ escapeLiteral(from_user_id_str) + "'";
				db.query(getQuery);

				String from_user_id_str_old = "";
				String profile_image_url_old = "";
				String previous_tweet_ids_old = "";

				while (db.next()) { // I have to store them in these vars
									// because this while loop doesn't always
									// get executed
					from_user_id_str_old = db.getString("from_user_id_str");
					profile_image_url_old = db.getString("profile_image_url");
					previous_tweet_ids_old = db
							.getString("previous_tweet_ids");
				}

				String profile_image_url_new = profile_image_url; // just
																	// overwrite
																	// profile
																	// url
				String previous_tweet_ids_new = ""; // only the three latest
													// values of possibly x
													// values need to be
													// stored

				String[] tweetIdArray = previous_tweet_ids_old.split(" "); // split
																			// the
																			// old
																			// ids
																			// by
																			// spaces

				println("this user has " + tweetIdArray.length
						+ " tweets stored");

				if (tweetIdArray.length < 3) { // if current length of list is
												// less than 3
					previous_tweet_ids_new = tweet_id + " "
							+ previous_tweet_ids_old; // add the new id and the
														// old full list

				} else if (tweetIdArray.length == 3) { // if current length of
														// list is 3
					previous_tweet_ids_new = tweet_id + " " + tweetIdArray[0]
							+ " " + tweetIdArray[1]; // get rid of oldest
														// tweetId, only keep 2
														// olds + new one
				}

				// and finally I actually create the query and execute it
				myQuery = "UPDATE users SET profile_image_url = '"
						+ escapeLiteral(profile_image_url_new) + "' " + ", "
						+ "previous_tweet_ids = '" + escapeLiteral(previous_tweet_ids_new)
						+ "' " + " WHERE from_user_id_str = '"
						+ escapeLiteral(from_user_id_str) + "';";

				db.execute(myQuery);

			}

			else { // or, if I haven't seen this user before
				myQuery = "INSERT INTO users(from_user_id_str, profile_image_url, previous_tweet_ids)  VALUES('"
						+ escapeLiteral(from_user_id_str)
						+ "', '"
						+ escapeLiteral(profile_image_url)
						+ "', '" + escapeLiteral(tweet_id) + "');";
				db.execute(myQuery);
			}

			totalUsers = getNumRows("users"); // Update the # users

		}

	}

	// ... and, of course, the main() method
	static public void main(String args[]) {
		PApplet.main(new String[] { "--bgcolor=#DFDFDF",
				"sqlite_tweet_capturer" });
	}
}
