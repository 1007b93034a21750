/*
 * Runs CubeWallpaper2's engine on a 480x800 BitmapSurfaceHolder and checks what it draws by
 * counting pixels, advancing the main looper's clock to let time pass. Verse and picture indices
 * live in the BIBLEVERSESFREE preferences, so tests seed them before startEngine and read them
 * back afterwards. Taps go through onCommand, and the activities they start are read from the
 * application.
 */
package evdabex.android.bibleverses.livewallpaperfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    /**
     * These are the expected corner colours of the pictures shown in turn, plus the share button's
     * colour; pixel checks compare against them exactly.
     */
    static final int P1 = 0xFF1A2A5A, P2 = 0xFFBFE0FF, P3 = 0xFFF2E6C8, P4 = 0xFF2E5E2E, SHARE_BUTTON = 0xFF1F6FD0;

    Application app;
    SharedPreferences prefs;
    CubeWallpaper2.CubeEngine engine;
    BitmapSurfaceHolder holder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("BIBLEVERSESFREE", Context.MODE_PRIVATE);
    }

    /** Once {@code full} is set, the next picture to decode runs out of memory. */
    public static class LowMemoryWallpaper extends CubeWallpaper2 {
        /**
         * Static so the test can set it while the service instance reads it.
         */
        static boolean full;

        @Override
        public Resources getResources() {
            // Only one call fails, because full is cleared before throwing; later calls, such as
            // for the following verse, work normally.
            if (full) {
                full = false;
                throw new OutOfMemoryError();
            }
            return super.getResources();
        }
    }

    void startEngine() throws Exception {
        startEngine(CubeWallpaper2.class);
    }

    /**
     * Creates the service, asks it for an engine, attaches the surface and lets three seconds of
     * drawing run.
     */
    void startEngine(Class<? extends CubeWallpaper2> service) throws Exception {
        engine = (CubeWallpaper2.CubeEngine) Robolectric.setupService(service).onCreateEngine();
        holder = BitmapSurfaceHolder.show(engine, 480, 800);
        frames(3000);
    }

    static void frames(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Hidden for longer than verse_timeout, then visible again. */
    void comeBack() {
        engine.onVisibilityChanged(false);
        frames(61000);
        engine.onVisibilityChanged(true);
        // Three seconds let the new verse and picture draw before the tests read them.
        frames(3000);
    }

    /**
     * Counts pixels in rows from top up to bottom, clipped to 0..800, across all 480 columns. It
     * counts those equal to color when equal is true, or those differing from it when false. For
     * example, non-P1 pixels between the clickable bounds measure the verse text.
     */
    int count(int color, int top, int bottom, boolean equal) {
        int n = 0;
        for (int y = Math.max(top, 0); y < Math.min(bottom, 800); y++)
            for (int x = 0; x < 480; x++)
                if ((holder.bitmap.getPixel(x, y) == color) == equal)
                    n++;
        return n;
    }

    /**
     * Counts pixels unlike the corner colour in the 150 rows above the verse text, where the cross
     * is drawn; the top may go negative, and count clips it.
     */
    int crossPixels() {
        return count(holder.bitmap.getPixel(0, 0), (int) engine.ClickableTop - 150, (int) engine.ClickableTop, false);
    }

    void tap(float x, float y) {
        engine.onCommand(WallpaperManager.COMMAND_TAP, (int) x, (int) y, 0, null, false);
        // 100 ms let the work posted by the tap run.
        frames(100);
    }

    void tapShare() {
        tap(470 - engine.bmShareButton.getWidth() / 2, (engine.FaceBookClickableTop + engine.FaceBookClickableBottom) / 2);
    }

    /**
     * Null when nothing was started, which the tests use to prove a tap opened nothing.
     */
    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void drawsPictureVerseShareButtonAndCross() throws Exception {
        startEngine();
        assertEquals("For God so loved the world, that he gave his only begotten Son, that whosoever believeth in him should not perish, but have everlasting life.", engine.CurrentVerse);
        assertEquals(P1, holder.bitmap.getPixel(0, 0));
        assertEquals(P1, holder.bitmap.getPixel(479, 799));
        assertTrue("verse text", count(P1, (int) engine.ClickableTop, (int) engine.ClickableBottom, false) > 2000);
        assertTrue("share button", count(SHARE_BUTTON, 0, 800, true) > 1000);
        assertTrue("cross", crossPixels() > 100);

        // Blacking out the bitmap and waiting shows whether the engine redraws: within 80 ms while
        // visible, and not at all while hidden or after onDestroy.
        holder.bitmap.eraseColor(Color.BLACK);
        frames(80);
        assertEquals("redrawn while visible", P1, holder.bitmap.getPixel(0, 0));
        engine.onVisibilityChanged(false);
        holder.bitmap.eraseColor(Color.BLACK);
        frames(500);
        assertEquals("not redrawn while hidden", Color.BLACK, holder.bitmap.getPixel(0, 0));
        engine.onVisibilityChanged(true);
        engine.onDestroy();
        holder.bitmap.eraseColor(Color.BLACK);
        frames(500);
        assertEquals("not redrawn once destroyed", Color.BLACK, holder.bitmap.getPixel(0, 0));
    }

    @Test
    public void comingBackAfterTheTimeoutShowsTheNextVerseAndPicture() throws Exception {
        startEngine();
        comeBack();
        assertEquals("The LORD is my shepherd; I shall not want.", engine.CurrentVerse);
        assertEquals("Psalm 23:1", engine.CurrentVerseBook);
        assertEquals(P2, holder.bitmap.getPixel(0, 0));
        assertEquals(2, prefs.getInt("verse", -1));
        assertEquals(2, prefs.getInt("background", -1));
        assertEquals(2, prefs.getInt("Version", -1));

        // Being hidden only 1 s, well under the timeout, keeps the same verse.
        engine.onVisibilityChanged(false);
        frames(1000);
        engine.onVisibilityChanged(true);
        assertEquals("not before the timeout", "Psalm 23:1", engine.CurrentVerseBook);
    }

    @Test
    public void aPictureThatCannotBeDecodedLeavesTheVerseShowingUntilTheNext() throws Exception {
        startEngine(LowMemoryWallpaper.class);
        // The engine is first hidden past the timeout, then full is set, so the picture for the
        // next verse fails while its text still advances.
        engine.onVisibilityChanged(false);
        frames(61000);
        LowMemoryWallpaper.full = true;
        engine.onVisibilityChanged(true);
        frames(3000);
        assertEquals("Psalm 23:1", engine.CurrentVerseBook);
        tapShare();
        assertNull("no picture to share", started());
        comeBack();
        // The failed picture is not retried, and the following come-back shows the third.
        assertEquals(P3, holder.bitmap.getPixel(0, 0));
    }

    @Test
    public void firstRunAfterAnOldVersionReadsVersesTxt() throws Exception {
        // A stored background without Version is read as a first run after an old version: verses
        // come from verses.txt, Version becomes 1, and P4 is shown.
        prefs.edit().putInt("background", 3).commit();
        startEngine();
        assertEquals("Proverbs 3:5", engine.CurrentVerseBook);
        assertEquals(1, prefs.getInt("Version", -1));
        assertEquals(P4, holder.bitmap.getPixel(0, 0));
    }

    @Test
    public void verseAndPictureWrapAroundAndTheLastPieceIsNeverShown() throws Exception {
        // FirstRun and Version mark an existing install. Stored verse 4 shows the entry headed
        // "Bible Verses Live Wallpaper", background 8 wraps to the first picture, and the next
        // verse wraps to John 3:16.
        prefs.edit().putInt("FirstRun", 1).putInt("Version", 2).putInt("verse", 4).putInt("background", 8).commit();
        startEngine();
        assertEquals(P1, holder.bitmap.getPixel(0, 0));
        assertEquals("Bible Verses Live Wallpaper", engine.CurrentVerseBook);
        comeBack();
        assertEquals("John 3:16", engine.CurrentVerseBook);
    }

    @Test
    public void shareTapOpensShareWithTheSnapshotAndTheVerse() throws Exception {
        startEngine();
        tapShare();
        Intent share = started();
        assertEquals(Share.class.getName(), share.getComponent().getClassName());
        // The verse extra is the reference in parentheses, two spaces, then the text; data holds a
        // JPEG of the full 480x800 frame.
        assertEquals("(John 3:16)  " + engine.CurrentVerse, share.getStringExtra("verse"));
        byte[] jpeg = share.getByteArrayExtra("data");
        Bitmap snapshot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(480, snapshot.getWidth());
        assertEquals(800, snapshot.getHeight());

        tapShare();
        assertNull("the button is hidden until the next verse", started());
    }

    @Test
    public void facebookSharesTheTappedVerseWithTheAppLink() throws Exception {
        startEngine();
        tapShare();
        Share share = Robolectric.buildActivity(Share.class, started()).setup().get();
        // Button01 starts FacebookLaunch, which passes the tapped verse and the app link to the
        // dialog and then finishes.
        share.findViewById(R.id.Button01).performClick();
        Intent facebook = started();
        assertEquals(FacebookLaunch.class.getName(), facebook.getComponent().getClassName());
        FacebookLaunch launch = Robolectric.buildActivity(FacebookLaunch.class, facebook).setup().get();
        Uri dialog = shadowOf(launch).getNextStartedActivity().getData();
        assertEquals("https://www.facebook.com/sharer/sharer.php", dialog.getScheme() + "://" + dialog.getHost() + dialog.getPath());
        assertEquals(app.getString(R.string.appurl), dialog.getQueryParameter("u"));
        assertEquals("(John 3:16)  " + engine.CurrentVerse, dialog.getQueryParameter("quote"));
        assertTrue(launch.isFinishing());
    }

    @Test
    public void aLargeSnapshotIsShrunkUnder500000Bytes() throws Exception {
        startEngine();
        // A fixed seed makes the random opaque noise, and the JPEG size it produces, the same on
        // every run. Noise compresses poorly, which forces the shrink.
        Random random = new Random(1);
        int[] noise = new int[480 * 800];
        for (int i = 0; i < noise.length; i++)
            noise[i] = 0xFF000000 | random.nextInt(0x1000000);
        engine.bm = Bitmap.createBitmap(noise, 480, 800, Bitmap.Config.ARGB_8888);
        tapShare();
        byte[] jpeg = started().getByteArrayExtra("data");
        assertTrue(jpeg.length < 500000);
        // A width under 480 shows the picture was scaled down, not only compressed harder.
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() < 480);
    }

    @Test
    public void upgradeEntryTapOpensTheStore() throws Exception {
        // Stored verse 3 shows an ordinary verse. The come-back then advances to the upgrade
        // entry, whose tap opens the store link.
        prefs.edit().putInt("verse", 3).commit();
        startEngine();
        float textMiddle = (engine.ClickableTop + engine.ClickableBottom) / 2;
        tap(240, textMiddle);
        assertNull("an ordinary verse opens nothing", started());

        comeBack();
        assertTrue(engine.CurrentVerse.contains("Full Bible Verses application"));
        tap(240, (engine.ClickableTop + engine.ClickableBottom) / 2);
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=evdabex.android.bibleverses.livewallpaper", store.getDataString());
    }

    @Test
    public void settingsApplyToTheRunningEngine() throws Exception {
        startEngine();
        // Preference changes reach the running engine: cross_visible "0" removes the cross by the
        // next redraw.
        prefs.edit().putString("cross_visible", "0").commit();
        frames(80);
        assertEquals("no cross", 0, crossPixels());

        // sharetimeout 0 removes the button 5 s after the verse appears, and about 6 s have passed
        // by the check.
        prefs.edit().putInt("sharetimeout", 0).commit();
        frames(3000);
        assertEquals("share button gone after 5 s", 0, count(SHARE_BUTTON, 0, 800, true));

        // verse_timeout is a string of milliseconds; at 1000, hiding for 2 s now advances the
        // verse and brings the share button back.
        prefs.edit().putString("verse_timeout", "1000").commit();
        engine.onVisibilityChanged(false);
        frames(2000);
        engine.onVisibilityChanged(true);
        frames(3000);
        assertEquals("Psalm 23:1", engine.CurrentVerseBook);
        assertTrue(count(SHARE_BUTTON, 0, 800, true) > 1000);

        // disable_share "0" hides the button and makes its taps start nothing.
        prefs.edit().putString("disable_share", "0").commit();
        frames(80);
        assertEquals("share disabled", 0, count(SHARE_BUTTON, 0, 800, true));
        tapShare();
        assertNull(started());
    }
}
