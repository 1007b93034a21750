/*
 * Drives SetSummary and Share as a user would, and checks what they store in the BIBLEVERSESFREE
 * preferences and which activities they start. Each test gets a fresh application. setUp fixes the
 * verse the wallpaper would have left in CubeWallpaper2.verse, which Share reads alongside its own
 * extras.
 */
package evdabex.android.bibleverses.livewallpaperfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The reference sits in parentheses, then two spaces, then the text; that is the shape the
     * read-online test splits.
     */
    static final String VERSE = "(John 3:16)  For God so loved the world";

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("BIBLEVERSESFREE", Context.MODE_PRIVATE);
        CubeWallpaper2.verse = VERSE;
    }

    /**
     * Fails unless the manifest's launcher entry is SetSummary. Each call builds a new activity,
     * while the preferences persist for the whole test, which the first-run check depends on.
     */
    SetSummary launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SetSummary.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SetSummary.class, launcher).setup().get();
    }

    Share openShare() {
        // Gives Share a picture to share and the verse extra; the email test expects these four
        // bytes back unchanged in photo.jpg. Without data, Share closes.
        Intent intent = new Intent(app, Share.class).putExtra("data", new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2}).putExtra("verse", VERSE);
        return Robolectric.buildActivity(Share.class, intent).setup().get();
    }

    /**
     * Returns the next started activity's action and data, joined by a space, and null data prints
     * as null. Idling the main looper first lets click handlers that post work finish. Throws
     * NullPointerException when the click started nothing.
     */
    static String click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started.getAction() + " " + started.getDataString();
    }

    @Test
    public void launcherShowsTheFirstRunScreenOnceThenTheSummary() {
        // The first launch shows the first-run screen, which has no aboutemail view, and records
        // firstrun1, so the second launch shows the summary.
        SetSummary first = launch();
        assertNull(first.findViewById(R.id.aboutemail));
        assertEquals(1, prefs.getInt("firstrun1", 0));

        SetSummary summary = launch();
        TextView widget = summary.findViewById(R.id.aboutemail);
        assertEquals("Want more, try the free Bible Verses Widget", widget.getText().toString());
        assertEquals(Intent.ACTION_VIEW + " " + app.getString(R.string.widgetapk), click(summary, R.id.aboutemail));
        assertEquals(Intent.ACTION_VIEW + " " + app.getString(R.string.appapk), click(summary, R.id.Button01));
        assertEquals(Intent.ACTION_VIEW + " " + app.getString(R.string.appurl), click(summary, R.id.buttonClearHistory));

        Button setWallpaper = summary.findViewById(R.id.Button02);
        assertEquals("Set Wallpaper Now", setWallpaper.getText().toString());
        assertEquals("android.intent.action.SET_WALLPAPER null", click(summary, R.id.Button02));
        assertTrue(summary.isFinishing());
    }

    @Test
    public void shareButtonBoxesStoreOppositeValuesAndStartAsStored() {
        CheckBox show = launch().findViewById(R.id.checkBox3);
        assertTrue(show.isChecked());
        show.setChecked(false);
        assertEquals("0", prefs.getString("disable_share", null));
        CheckBox hide = openShare().findViewById(R.id.checkBox3);
        assertTrue(hide.isChecked());
        hide.setChecked(false);
        assertEquals("1", prefs.getString("disable_share", null));
        assertTrue(((CheckBox) launch().findViewById(R.id.checkBox3)).isChecked());
        // Checking hide writes "0", so a new summary starts unchecked.
        hide.setChecked(true);
        show = launch().findViewById(R.id.checkBox3);
        assertFalse(show.isChecked());
        show.setChecked(true);
        assertEquals("1", prefs.getString("disable_share", null));
    }

    @Test
    public void shareScreenStoresTheTimeoutAndOpensItsLinks() {
        assertTrue("closes with no picture", Robolectric.buildActivity(Share.class).setup().get().isFinishing());
        Share share = openShare();
        Spinner timeout = share.findViewById(R.id.spinner1);
        // Position 29 is what the spinner shows when nothing is stored.
        assertEquals(29, timeout.getSelectedItemPosition());
        timeout.setSelection(4);
        // The selection listener runs from the main looper, so the looper is idled before the
        // stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, prefs.getInt("sharetimeout", -1));
        // The position is stored, not the label: position 4 is stored as 4 and reopens showing
        // "5".
        assertEquals("5", ((Spinner) openShare().findViewById(R.id.spinner1)).getSelectedItem());

        assertEquals(Intent.ACTION_VIEW + " " + app.getString(R.string.bvcapk), click(share, R.id.bvc));
        assertEquals(Intent.ACTION_VIEW + " " + app.getString(R.string.widgetapk), click(share, R.id.widget));
        assertEquals(Intent.ACTION_VIEW + " " + app.getString(R.string.appapk), click(share, R.id.upgradev1));
        assertEquals(Intent.ACTION_VIEW + " " + app.getString(R.string.appapk2), click(share, R.id.upgradev2));
    }

    @Test
    public void emailShareSendsThePictureAsPhotoJpg() throws Exception {
        Share share = openShare();
        share.findViewById(R.id.Button03).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals("Bible Verses Live Wallpaper App", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.appurl)));
        Uri photo = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture goes out as a file URI, and that file holds exactly the data extra's bytes.
        assertEquals("file", photo.getScheme());
        assertEquals("photo.jpg", new File(photo.getPath()).getName());
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2}, Files.readAllBytes(new File(photo.getPath()).toPath()));
    }

    @Test
    public void readOnlineOpensTheVerseReferenceAndCloses() {
        Share share = openShare();
        // The reference inside the parentheses is appended to the search address, and Share
        // finishes after starting it.
        assertEquals(Intent.ACTION_VIEW + " http://bible-study.example/Book-Chapter.aspx?SBook=John 3:16", click(share, R.id.Button05));
        assertTrue(share.isFinishing());

        // Changing only the static verse changes the result, so the reference comes from
        // CubeWallpaper2.verse and not from the verse extra. With no parentheses the reference is
        // empty.
        CubeWallpaper2.verse = "no reference";
        assertEquals(Intent.ACTION_VIEW + " http://bible-study.example/Book-Chapter.aspx?SBook=", click(openShare(), R.id.Button05));
    }
}
