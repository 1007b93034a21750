/*
 * Two background threads share this instance's client and request token. The one from onCreate
 * stores the token and then opens the browser. The one from the callback reads it, so the callback
 * must reach this same instance. UI work goes back through runOnUiThread.
 */
package evdabex.android.bibleverses.livewallpaperfree.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs in to Twitter: gets a request token, lets the user authorize it in the browser, which
 * comes back to CALLBACK_URL (onNewIntent), trades the verifier for an access token, saves it in
 * the default preferences and then tweets the "tweet_msg" extra. Network calls run off the UI
 * thread.
 */
public class PrepareRequestTokenActivity extends Activity 
{
	private final Twitter twitter = TwitterUtils.newTwitter();
	/**
	 * Stays null if the token request failed or the callback reaches a different instance.
	 */
	private RequestToken requestToken;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		
		new Thread() {
			public void run() {
				try {
					requestToken = twitter.getOAuthRequestToken(TwitterUtils.CALLBACK_URL);
					final Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthorizationURL()));
					runOnUiThread(new Runnable() {
						public void run() {
							startActivity(browser);
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
					runOnUiThread(mFinish);
				}
			}
		}.start();
	}
	
	@Override
	public void onNewIntent( Intent intent ) 
	{
		super.onNewIntent( intent );
		
		final Uri uri = intent.getData();
		// Any other new intent is ignored and leaves the activity open.
		if (uri == null || !uri.toString().startsWith(TwitterUtils.CALLBACK_URL))
			return;
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// getIntent() is still the intent that started this activity, because the callback is
		// never stored with setIntent, so the text comes from that intent's tweet_msg extra.
		final String tweet = getIntent().getStringExtra("tweet_msg");
		new Thread() {
			public void run() {
				try {
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, uri.getQueryParameter("oauth_verifier"));
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(TwitterUtils.OAUTH_TOKEN, accessToken.getToken());
					editor.putString(TwitterUtils.OAUTH_TOKEN_SECRET, accessToken.getTokenSecret());
					// commit writes synchronously, and sendTweet reads the token back from the
					// preferences, so the write must finish first.
					editor.commit();
					
					TwitterUtils.sendTweet(prefs, tweet);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Runs whether sign-in and tweet succeeded or not, so failures reach only the log.
				runOnUiThread(mFinish);
			}
		}.start();
	}
	
	final Runnable mFinish = new Runnable() {
		public void run() {
			finish();
		}
	};
}
