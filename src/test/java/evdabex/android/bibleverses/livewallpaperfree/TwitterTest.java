/*
 * Runs the Twitter flow against a local TwitterServer that is started before and stopped after
 * each test; its statuses list records what was tweeted. The app's network calls run on real
 * threads, so tests wait with await, which sleeps and drains the main looper until a condition
 * holds.
 */
package evdabex.android.bibleverses.livewallpaperfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import evdabex.android.bibleverses.livewallpaperfree.twitter.PrepareRequestTokenActivity;
import twitterserver.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    static final String LONG_VERSE = "(Joshua 1:9)  Have not I commanded thee? Be strong and of a good courage; be not afraid, neither be thou dismayed: for the LORD thy God is with thee whithersoever thou goest.";

    Application app;
    SharedPreferences prefs;
    TwitterServer twitter;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These are the default preferences, where TwitterUtils keeps the access token.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        twitter = TwitterServer.start();
    }

    @After
    public void tearDown() {
        twitter.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Allows up to 400 rounds of 50 ms, about 20 s. Idling after each sleep runs the tasks the
        // threads posted with runOnUiThread, such as finish.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 400);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Share tapTwitter(String verseExtra) {
        // A one-byte data extra is enough to keep Share open.
        Intent intent = new Intent(app, Share.class).putExtra("data", new byte[] {1}).putExtra("verse", verseExtra);
        Share share = Robolectric.buildActivity(Share.class, intent).setup().get();
        share.findViewById(R.id.Button02).performClick();
        return share;
    }

    @Test
    public void signInThroughTheBrowserStoresTheTokenAndTweets() throws Exception {
        CubeWallpaper2.verse = "(Psalm 23:1)  The LORD is my shepherd; I shall not want.";
        // Signed out, the button starts sign-in. The tweet later equals CubeWallpaper2.verse, so
        // the verse extra passed here is not what gets sent.
        Intent signIn = shadowOf(tapTwitter("unused")).getNextStartedActivity();
        assertEquals(PrepareRequestTokenActivity.class.getName(), signIn.getComponent().getClassName());
        ActivityController<PrepareRequestTokenActivity> controller = Robolectric.buildActivity(PrepareRequestTokenActivity.class, signIn).setup();
        Activity activity = controller.get();
        Intent[] browser = new Intent[1];
        await(() -> (browser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());

        HttpURLConnection page = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
        // Redirects are not followed, so the 302 and its Location, the app's callback address, can
        // be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // BROWSABLE is added as a browser would, and resolving the intent checks that the manifest
        // routes the callback to this activity.
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(PrepareRequestTokenActivity.class.getName(), app.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        // Delivered to the same instance, which still holds the request token from onCreate.
        controller.newIntent(callback);
        await(activity::isFinishing);

        assertTrue(prefs.getString("oauth_token", "").startsWith("at"));
        assertEquals("(Psalm 23:1)  The LORD is my shepherd; I shall not want.", twitter.statuses.get(0));
    }

    @Test
    public void signedInTapTweetsTheVerseExtraCutTo140() throws Exception {
        prefs.edit().putString("oauth_token", twitter.issueAccessToken()).putString("oauth_token_secret", "secret").commit();
        CubeWallpaper2.verse = "(Psalm 23:1)  The LORD is my shepherd; I shall not want.";
        tapTwitter(LONG_VERSE);
        await(() -> "Tweet sent !".equals(ShadowToast.getTextOfLatestToast()));
        // substring(1, 137) drops the opening parenthesis and keeps 136 characters; with "..."
        // added, the tweet is 139 characters.
        assertEquals(LONG_VERSE.substring(1, 137) + "...", twitter.statuses.get(0));
    }

    @Test
    public void aRefusedTokenIsToldToTheUser() throws Exception {
        // A token the server never issued makes the tweet fail.
        prefs.edit().putString("oauth_token", "not-issued").putString("oauth_token_secret", "secret").commit();
        tapTwitter(LONG_VERSE);
        await(() -> "Tweet not sent".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(twitter.statuses.isEmpty());
    }
}
