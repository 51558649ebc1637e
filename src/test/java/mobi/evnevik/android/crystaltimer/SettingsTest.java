/*
 * Covers the settings and about screens. openSettings reaches SettingsActivity through the clock's
 * settings button. click calls onPreferenceTreeClick with the preference found by key, the same
 * entry point a tap reaches. Preference listeners are called directly with new values, and their
 * effects are read from summaries, recorded service starts and stops, and launched activities. The
 * background test serves the picked image's path through the Gallery provider, and then checks the
 * stored preference and the clock's background.
 */
package mobi.evnevik.android.crystaltimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/** A7 and A8: the settings screen and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    /** The gallery's answer to a pick: one image row with its file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates can read it; it must be set
         * before a pick result is delivered.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers every query with one row in the DATA column, whatever the uri, projection or
            // selection, so any lookup of the picked uri resolves to path.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { path });
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded; the other operations do nothing because
         * only query is read.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static SettingsActivity openSettings() {
        CrystalTimerActivity clock = launchToClock().get();
        clock.findViewById(R.id.set).performClick();
        return follow(clock, SettingsActivity.class);
    }

    /**
     * If key is not on the screen, findPreference returns null and that null is passed on.
     */
    private static void click(SettingsActivity settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        settings.onPreferenceTreeClick(screen, screen.findPreference(key));
    }

    @Test
    public void preferencesTakeEffectAndLinksOpenTheirScreens() {
        SettingsActivity settings = openSettings();
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Each key must exist on the screen; the assert message names the first one that is
        // missing.
        for (String key : new String[] { "cb_enable", "screen_timeout", "time_format", "date_format", "dateview",
                "theme", "select_pic", "hide_format", "sound_format", "period", "timesound", "clocktip",
                "pushsound", "unlocksound", "weekview", "light", "notice", "lockbar", "batteryview" }) {
            assertNotNull(key, screen.findPreference(key));
        }
        ListPreference timeout = (ListPreference) screen.findPreference("screen_timeout");
        assertEquals("30 seconds", timeout.getSummary());
        // Calls the listener directly as a change to "120000" would; the summary must move from
        // "30 seconds" to "2 minutes".
        timeout.getOnPreferenceChangeListener().onPreferenceChange(timeout, "120000");
        assertEquals("2 minutes", timeout.getSummary());

        CheckBoxPreference lock = (CheckBoxPreference) screen.findPreference("cb_enable");
        // Unticking the lock must stop SleepService, and ticking it again must start it; stops and
        // starts are recorded separately on the activity's shadow.
        lock.getOnPreferenceChangeListener().onPreferenceChange(lock, false);
        assertEquals(SleepService.class.getName(),
                shadowOf(settings).getNextStoppedService().getComponent().getClassName());
        lock.getOnPreferenceChangeListener().onPreferenceChange(lock, true);
        assertEquals(SleepService.class.getName(),
                shadowOf(settings).getNextStartedService().getComponent().getClassName());

        ((PreferenceScreen) screen.findPreference("show")).performClick(screen);
        // "show" is a nested PreferenceScreen, so clicking it opens a dialog instead of launching
        // an activity.
        assertTrue(((PreferenceScreen) screen.findPreference("show")).getDialog().isShowing());

        click(settings, "about");
        follow(settings, About.class);
        // "back" fires an ACTION_VIEW intent and "share" wraps its intent in a chooser.
        click(settings, "back");
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
        click(settings, "share");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());
        click(settings, "help");
        // The help reached from settings is LookHelpActivity, and its start button leads back to
        // the clock.
        LookHelpActivity help = follow(settings, LookHelpActivity.class);
        help.findViewById(R.id.start).performClick();
        follow(help, CrystalTimerActivity.class);

        settings = openSettings();
        // "screen" must finish settings and go to the clock, and so must the back key below, which
        // is why settings is opened again for each.
        click(settings, "screen");
        assertTrue(settings.isFinishing());
        follow(settings, CrystalTimerActivity.class);
        settings = openSettings();
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        follow(settings, CrystalTimerActivity.class);
    }

    @Test
    public void pickedBackgroundIsKeptUnlessTooBig() throws Exception {
        // Registers Gallery under the authority "gallery", which the content uri delivered below
        // points to.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bg.png");
        // Creates a 2 MiB file; the pick is rejected with the too-big toast, and "select_pic"
        // keeps its default "0".
        new RandomAccessFile(image, "rw").setLength(2 * 1024 * 1024);
        Gallery.path = image.getAbsolutePath();
        SettingsActivity settings = openSettings();
        click(settings, "select_pic");
        // peek reads the pick intent without consuming it, and the same intent is then passed to
        // both receiveResult calls.
        Intent pick = shadowOf(settings).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Intent picked = new Intent().setData(Uri.parse("content://gallery/images/1"));
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, picked);
        assertEquals(settings.getString(R.string.error_image_too_big), ShadowToast.getTextOfLatestToast());
        assertEquals("0", prefs().getString("select_pic", "0"));

        image.delete();
        // Replaces the file with a real 240x400 PNG at the same path, so the same picked uri now
        // resolves to an image that is accepted.
        Bitmap.createBitmap(240, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, picked);
        assertEquals(image.getAbsolutePath(), prefs().getString("select_pic", "0"));
        // With "theme" stored as "3", a newly launched clock must show the picked file; the
        // 400-pixel bitmap height proves it is that image.
        prefs().edit().putString("theme", "3").commit();
        CrystalTimerActivity clock = launchToClock().get();
        Drawable shown = ((android.widget.ImageView) clock.findViewById(R.id.lockscreen_bg)).getDrawable();
        assertEquals(400, ((BitmapDrawable) shown).getBitmap().getHeight());
    }

    @Test
    public void aboutShowsTheVersionAndBackCloses() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        // The version shown must be exactly "2.2".
        assertEquals("2.2", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_btn_back).performClick();
        assertTrue(about.isFinishing());
    }
}
