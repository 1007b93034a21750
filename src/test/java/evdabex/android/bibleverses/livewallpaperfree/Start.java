/*
 * Runs as a single test and prints each step with the class that step started, so the output shows
 * the chain from launcher to wallpaper to Share to whatever the Twitter button opens. A local
 * TwitterServer runs throughout and is stopped after the last step.
 */
package evdabex.android.bibleverses.livewallpaperfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import twitterserver.TwitterServer;

/**
 * The app's start under its host, Robolectric, playing the launcher and the wallpaper system:
 * opens SetSummary, shows the wallpaper on a phone-sized surface, taps its share button and opens
 * the Share screen it asks for. Saves a PNG of each under target/screens/.
 * Run: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Relative to the directory the test runs in.
     */
    final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        TwitterServer twitter = TwitterServer.start();
        screens.mkdirs();
        Application app = RuntimeEnvironment.getApplication();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher started: " + launcher.getComponent().getClassName());
        Activity summary = Robolectric.buildActivity(SetSummary.class, launcher).setup().get();
        save(summary, "setsummary.png");

        // setupService runs the service's onCreate. The cast exposes the CubeEngine fields that
        // the tap position and the printed verse read.
        CubeWallpaper2.CubeEngine engine = (CubeWallpaper2.CubeEngine) Robolectric.setupService(CubeWallpaper2.class).onCreateEngine();
        BitmapSurfaceHolder holder = BitmapSurfaceHolder.show(engine, 480, 800);
        // Three seconds of looper time let the engine's scheduled drawing run before the snapshot.
        frames(3000);
        save(holder.bitmap, "wallpaper.png");
        System.out.println("Verse shown: (" + engine.CurrentVerseBook + ") " + engine.CurrentVerse);

        // x lies half the share button's width left of 470 on the 480-wide surface, and y halfway
        // down the FaceBookClickable band; WallpaperTest taps the same spot.
        int x = 470 - engine.bmShareButton.getWidth() / 2, y = (int) (engine.FaceBookClickableTop + engine.FaceBookClickableBottom) / 2;
        engine.onCommand(WallpaperManager.COMMAND_TAP, x, y, 0, null, false);
        frames(100);
        // The request is read from the application's record of started activities, not from an
        // activity's.
        Intent share = shadowOf(app).getNextStartedActivity();
        System.out.println("Wallpaper started: " + share.getComponent().getClassName() + " with verse " + share.getStringExtra("verse"));
        Activity shareScreen = Robolectric.buildActivity(Share.class, share).setup().get();
        save(shareScreen, "share.png");
        shareScreen.findViewById(R.id.Button02).performClick();
        System.out.println("Twitter button started: " + shadowOf(shareScreen).getNextStartedActivity().getComponent().getClassName());
        twitter.stop();
    }

    static void frames(long ms) {
        // Advances the paused main looper's clock by ms and runs everything due, so timed redraws
        // fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void save(Activity activity, String name) throws Exception {
        // Lets layout finish so the decor view has a size; Bitmap.createBitmap rejects a zero
        // width or height.
        frames(100);
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        save(bitmap, name);
    }

    void save(Bitmap bitmap, String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(screens, name))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screens/" + name);
    }
}
