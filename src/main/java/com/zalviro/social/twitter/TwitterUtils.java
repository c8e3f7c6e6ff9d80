/*
 * Builds a new twitter4j client on every call from four preference values and posts one status
 * whose picture is read from the given stream. Nothing is kept between calls, so keys changed in
 * the preferences take effect on the next post.
 */
package com.zalviro.social.twitter;

import android.content.SharedPreferences;

import java.io.InputStream;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Posts a status with a picture, signed with the application's and the user's OAuth keys kept in
 * the given preferences.
 */
public class TwitterUtils {

	/**
	 * These are the names of the preference entries, not the key values themselves.
	 */
	public static final String CONSUMER_KEY = "twitter_consumer_key";
	public static final String CONSUMER_SECRET = "twitter_consumer_secret";
	public static final String OAUTH_TOKEN = "twitter_oauth_token";
	public static final String OAUTH_TOKEN_SECRET = "twitter_oauth_token_secret";

	public static void sendTweet(SharedPreferences prefs, String message, InputStream image) throws TwitterException {
		ConfigurationBuilder configuration = new ConfigurationBuilder()
				.setOAuthConsumerKey(prefs.getString(CONSUMER_KEY, ""))
				.setOAuthConsumerSecret(prefs.getString(CONSUMER_SECRET, ""))
				.setOAuthAccessToken(prefs.getString(OAUTH_TOKEN, ""))
				.setOAuthAccessTokenSecret(prefs.getString(OAUTH_TOKEN_SECRET, ""));
		Twitter twitter = new TwitterFactory(configuration.build()).getInstance();
		StatusUpdate status = new StatusUpdate(message);
		// "image" is the name given to the media; the stream is read by updateStatus and is not
		// closed here, so the caller keeps ownership of it.
		status.setMedia("image", image);
		twitter.updateStatus(status);
	}
}
