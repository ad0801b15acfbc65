/*
 * Tests the tweet-capturing sketch against a local HTTP search server and a fresh SQLite file per
 * test. makeDatabase builds the tables from schema.sql in a temporary folder. serve writes tweets
 * to JSON and starts SearchServer on a free port. sketch wires an instance to that URL and
 * database. Assertions then read rows back through sql, each call on its own connection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bezier.data.sql.SQLite;
import processing.core.PApplet;

public class sqlite_tweet_capturerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File db;

	@Before
	public void makeDatabase() throws Exception {
		// The rule deletes this folder after each test, so every test starts with empty tables.
		db = new File(folder.getRoot(), "datawall_tweets_test.sqlite");
		// Splits the schema on ';', so schema.sql may use that character only between statements;
		// the blank piece after the last ';' is skipped.
		for (String table : new String(Files.readAllBytes(Paths.get("schema.sql")), "UTF-8").split(";")) {
			if (!table.trim().isEmpty()) {
				sql(table, null);
			}
		}
	}

	/* Runs sql with one parameter; returns the first column of the first row */
	String sql(String sql, String value) throws SQLException {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
				PreparedStatement statement = c.prepareStatement(sql)) {
			if (value != null) {
				statement.setString(1, value);
			}
			// execute is false for DDL and updates, so those return null; a SELECT with no row
			// also returns null, which the absence checks rely on.
			if (!statement.execute()) {
				return null;
			}
			ResultSet rows = statement.getResultSet();
			return rows.next() ? rows.getString(1) : null;
		}
	}

	String tweet(String id, String user, String location) {
		// Every tweet carries the same geo point, so the server returns all of them and any
		// narrowing by location happens in the sketch. The text field parses to it's "hot",
		// testing quote handling through to the database.
		return "{\"id_str\":\"" + id + "\",\"text\":\"it's \\\"hot\\\"\",\"created_at\":\"now\",\"location\":\""
				+ location + "\",\"geo\":{\"type\":\"Point\",\"coordinates\":[35.22,-80.84]},"
				+ "\"profile_image_url\":\"img\",\"from_user\":\"u\",\"from_user_id_str\":\"" + user
				+ "\",\"to_user_id_str\":null}";
	}

	/* Starts the search stand-in over these tweets; returns its address */
	String serve(String... tweets) throws Exception {
		File file = folder.newFile("tweets.json");
		Files.write(file.toPath(), ("[" + String.join(",", tweets) + "]").getBytes("UTF-8"));
		int port;
		// Port 0 lets the OS pick a free port; the socket is closed before the server binds that
		// number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// main returns after starting the server, which keeps serving until the JVM exits.
		SearchServer.main(new String[] { file.getPath(), "" + port });
		return "http://localhost:" + port + "/search.json";
	}

	sqlite_tweet_capturer sketch(String base) {
		sqlite_tweet_capturer sketch = new sqlite_tweet_capturer();
		sketch.base = base;
		// An absolute path, so the SQLite class uses it as is instead of resolving it in the
		// sketch folder.
		sketch.db = new SQLite(sketch, db.getPath());
		return sketch;
	}

	@Test
	public void startStoresTweetsOnTheTimersFirstRun() throws Exception {
		System.setProperty("search.base", serve(tweet("1", "a", "35.22,-80.84"), tweet("2", "b", "35.22,-80.84")));
		sqlite_tweet_capturer sketch = new sqlite_tweet_capturer();
		PApplet.runSketch(new String[] { "--sketch-path=" + folder.getRoot(), "sqlite_tweet_capturer" }, sketch);
		// Polls up to 150 times at 200 ms, about 30 seconds, for the timer's first run.
		for (int i = 0; i < 150 && sketch.totalTweets < 2; i++) {
			Thread.sleep(200);
		}
		assertEquals(2, sketch.totalTweets);
		assertEquals(2, sketch.totalUsers);
	}

	@Test
	public void captureStoresTweetsNearCharlotteOnce() throws Exception {
		sqlite_tweet_capturer sketch = sketch(serve(tweet("1", "a", "35.22"), tweet("2", "a", "-80.84"),
				tweet("3", "b", "Charlotte, NC")));
		sketch.updateTweets();
		assertEquals(2, sketch.numNewTweets);
		assertEquals(null, sql("SELECT id_str FROM part_tweets WHERE id_str = ?", "3"));
		assertEquals("it's \"hot\"", sql("SELECT text FROM part_tweets WHERE id_str = ?", "1"));
		sketch.updateTweets();
		assertEquals(0, sketch.numNewTweets);
		assertEquals(2, sketch.totalTweets);
		// Newest id first: tweet 2 was seen after tweet 1.
		assertEquals("2 1", sql("SELECT previous_tweet_ids FROM users WHERE from_user_id_str = ?", "a"));
	}

	@Test
	public void usersKeepTheNewestThreeTweetIds() throws Exception {
		sqlite_tweet_capturer sketch = sketch(null);
		for (int id = 1; id <= 4; id++) {
			// Four tweets for user a; only ids 4, 3 and 2 stay, and the image comes from the last
			// call.
			sketch.insertUserData("a", "img" + id, "" + id);
		}
		sketch.insertUserData("b", "img", "5");
		assertEquals("4 3 2", sql("SELECT previous_tweet_ids FROM users WHERE from_user_id_str = ?", "a"));
		assertEquals("img4", sql("SELECT profile_image_url FROM users WHERE from_user_id_str = ?", "a"));
		assertEquals(2, sketch.totalUsers);
	}

	@Test
	public void failedOrNonJsonAnswerIsReportedAndCountsStay() throws Exception {
		sql("INSERT INTO part_tweets (id_str) VALUES (?)", "1");
		File answer = folder.newFile("answer.txt");
		Files.write(answer.toPath(), "not json".getBytes("UTF-8"));
		sqlite_tweet_capturer sketch = sketch(answer.toURI().toString());
		sketch.query = "";
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			sketch.updateTweets();
			// A file URI to a file that does not exist makes the second request fail.
			sketch.base = new File(folder.getRoot(), "missing.txt").toURI().toString();
			sketch.updateTweets(); // a failed request
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("There was an error parsing the JSONObject."));
		assertEquals(0, sketch.numNewTweets);
		// Only the pre-inserted row counts; neither bad answer added any.
		assertEquals(1, sketch.totalTweets);
	}
}
