CREATE TABLE part_tweets (id_str TEXT UNIQUE, text TEXT, created_at TEXT, location TEXT, geo TEXT, profile_image_url TEXT, from_user TEXT, from_user_id_str TEXT, to_user_id_str TEXT);
CREATE TABLE users (from_user_id_str TEXT, profile_image_url TEXT, previous_tweet_ids TEXT);
