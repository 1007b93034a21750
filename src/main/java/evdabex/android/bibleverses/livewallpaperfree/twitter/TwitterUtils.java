/*
 * Builds Twitter clients with the app's consumer key, and stores and reads the signed-in account
 * in whatever preferences the caller passes.
 */
package evdabex.android.bibleverses.livewallpaperfree.twitter;

import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The signed-in Twitter account lives in the default preferences as an OAuth access token and
 * secret. Twitter's addresses come from twitter4j's own settings (twitter4j.* system properties).
 */
public class TwitterUtils 
{
	static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	/**
	 * PrepareRequestTokenActivity accepts only callbacks whose address starts with this.
	 */
	static final String CALLBACK_URL = "bibleverses-oauth://callback";
	static final String OAUTH_TOKEN = "oauth_token";
	static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	
	/**
	 * Returns a new client on each call, so an access token set on one never affects another.
	 */
	static Twitter newTwitter()
	{
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(CONSUMER_KEY);
		cb.setOAuthConsumerSecret(CONSUMER_SECRET);
		return new TwitterFactory(cb.build()).getInstance();
	}
	
	public static boolean isAuthenticated(SharedPreferences prefs) 
	{
		// Both keys must be present, and an empty string counts as present.
		return prefs.getString(OAUTH_TOKEN, null) != null && prefs.getString(OAUTH_TOKEN_SECRET, null) != null;
	}
	
	public static void sendTweet(SharedPreferences prefs, String msg) throws TwitterException 
	{
		Twitter twitter = newTwitter();
		// Missing keys become empty strings, so the request is still sent, and any refusal comes
		// back as TwitterException from updateStatus.
		twitter.setOAuthAccessToken(new AccessToken(prefs.getString(OAUTH_TOKEN, ""), prefs.getString(OAUTH_TOKEN_SECRET, "")));
		twitter.updateStatus(msg);
	}
}
