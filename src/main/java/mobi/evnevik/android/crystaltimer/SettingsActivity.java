/*
 * Settings screen built from preference XML that reacts to preference clicks and value changes and
 * opens other screens, a gallery picker, a share chooser and a web link. Turning the lock toggle
 * on starts SleepService and turning it off stops it, while the screen-timeout list keeps its
 * summary in step with its chosen entry. A background image picked from the gallery comes back
 * through onActivityResult and is turned into a file path by getRealPathFromURI. It is saved as a
 * preference only when its size fits the limit. An analytics session is opened in onCreate and
 * closed in onDestroy, and Back leads to CrystalTimerActivity.
 */
package mobi.evnevik.android.crystaltimer;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;

import mobi.evnevik.android.crystaltimer.util.IConsts;
import mobi.evnevik.android.crystaltimer.util.MyApplication;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{

    /**
     * Set in onCreate and stopped in onDestroy, so onDestroy relies on onCreate having run first.
     */
    private GoogleAnalyticsTracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The preference hierarchy must be loaded before initPreferences, because findPreference
        // only finds preferences that have already been added.
        addPreferencesFromResource(R.xml.settings);
        setContentView(R.layout.settings);
        initPreferences();
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession("UA-00000000-0", 20, this);
        tracker.setCustomVar(1, "Main", "SlideUnlock22");
        tracker.trackPageView("/slideUnlock22");
        MyApplication.getInstance().addActivity(this);
    }

    /**
     * Registers this activity as the change listener for the lock toggle and the screen-timeout
     * list, and shows the timeout's current entry as its summary. The stored timeout value must
     * equal one of the list's values, since findIndexOfValue returns -1 otherwise and the array
     * lookup then throws.
     */
    private void initPreferences()
    {
        findPreference(IConsts.KEY_OF_ENABLE_LOCK).setOnPreferenceChangeListener(this);
        ListPreference screenTimeoutPref = (ListPreference) findPreference("screen_timeout");
        // Maps the stored value to its display label: if the value equals the third entry value,
        // findIndexOfValue returns 2 and the summary becomes the third entry.
        screenTimeoutPref.setSummary(screenTimeoutPref.getEntries()[screenTimeoutPref.findIndexOfValue(screenTimeoutPref.getValue())]);
        screenTimeoutPref.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Returning true asks for the menu to be shown, though no items are added here.
        return true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Dispatches on the clicked preference's key. Branches that return true mark the click as
     * consumed; all others reach the final false, which leaves default handling in place, and a
     * key not listed here does nothing.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference)
    {
        if (preference.getKey().equals(IConsts.KEY_OF_SELECT_BACKGROUND_IMAGE))
        {
            // Request code 1 is matched in onActivityResult, which receives the chosen image's
            // content URI.
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
            return true;
        }
        else if (preference.getKey().equals("screen"))
        {
            // This screen closes and CrystalTimerActivity opens in its place.
            finish();
            Intent intent = new Intent(this, CrystalTimerActivity.class);
            startActivity(intent);
            return true;
        }
        else if (preference.getKey().equals("back"))
        {
            // Opens the feedback_link string with whichever app handles viewing that URI.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.feedback_link)));
            startActivity(i);
            return true;
        }
        else if (preference.getKey().equals("about"))
        {
            Intent i = new Intent(this, About.class);
            startActivity(i);
        }

        if (preference.getKey().equals("help"))
        {
            Intent i = new Intent(this, LookHelpActivity.class);
            startActivity(i);
            // Finishing here means leaving LookHelpActivity does not come back to settings.
            finish();
        }
        if (preference.getKey().equals("share"))
        {

            // Plain-text share whose subject and body come from string resources; createChooser
            // makes the user pick the target app each time.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/*");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    getString(R.string.share_intent_subject));
            intent.putExtra(
                    android.content.Intent.EXTRA_TEXT,
                    getString(R.string.share_intent_text));
            startActivity(Intent.createChooser(intent, "选择分享的应用"));
        }

        if (preference.getKey().equals("advance"))
        {
            // The advance, show and other keys name nested PreferenceScreen items, which is what
            // makes the cast hold; the window of each one's dialog gets the light system
            // background.
            PreferenceScreen preScreen = (PreferenceScreen) preference;
            Dialog dia = preScreen.getDialog();
            Window wind = dia.getWindow();
            wind.setBackgroundDrawableResource(android.R.drawable.screen_background_light);
        }
        if (preference.getKey().equals("show"))
        {
            PreferenceScreen preScreen = (PreferenceScreen) preference;
            Dialog dia = preScreen.getDialog();
            Window wind = dia.getWindow();
            wind.setBackgroundDrawableResource(android.R.drawable.screen_background_light);
        }
        if (preference.getKey().equals("other"))
        {
            PreferenceScreen preScreen = (PreferenceScreen) preference;
            Dialog dia = preScreen.getDialog();
            Window wind = dia.getWindow();
            wind.setBackgroundDrawableResource(android.R.drawable.screen_background_light);
        }

        return false;
    }

    /**
     * Returning true lets the preference store newValue, while false, used for any other key,
     * keeps the old value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        final String prefKey = preference.getKey();
        if (IConsts.KEY_OF_ENABLE_LOCK.equals(prefKey))
        {
            // The lock toggle delivers a Boolean, so equals(true) compares it with boxed true.
            // Enabling starts SleepService, which disables the system keyguard, and disabling
            // stops it.
            if (newValue.equals(true))
            {
                startService(new Intent(this, SleepService.class));
            }
            else
            {
                stopService(new Intent(this, SleepService.class));
            }
            return true;
        }
        else if ("screen_timeout".equals(prefKey))
        {
            ListPreference list = (ListPreference) preference;
            // The new value is not stored yet when this runs, so the label is looked up from
            // newValue rather than getValue.
            preference.setSummary(list.getEntries()[list.findIndexOfValue((String) newValue)]);
            return true;
        }
        return false;
    }

    /**
     * Handles only request code 1, the gallery pick. A null Intent is ignored, and a URI that
     * cannot be resolved to a path gets a not-an-image message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 1:
                if (data != null)
                {
                    String path = getRealPathFromURI(data.getData());
                    if (path != null)
                    {
                        File file = new File(path);
                        // File.length() is in bytes and is compared against the 1 MiB limit. A
                        // file over the limit only gets a warning; one within it becomes the
                        // clock's background.
                        if (file.length() > IConsts.MAX_LENGTH_OF_BG_FILE)
                        {
                            Toast.makeText(this, R.string.error_image_too_big, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // commit writes the path synchronously under the same key as the
                            // picker preference.
                            PreferenceManager.getDefaultSharedPreferences(this).edit()
                                    .putString(IConsts.KEY_OF_SELECT_BACKGROUND_IMAGE, path).commit();
                        }
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), R.string.error_not_image_file, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        tracker.stopSession();

    }

    /**
     * Back is consumed by starting CrystalTimerActivity and finishing this activity, so it leads
     * to the timer screen instead of whatever was below. Menu returns false and is reported as
     * unhandled, and other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // 按下的如果是BACK
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Intent intent = new Intent();
            intent.setClass(SettingsActivity.this, CrystalTimerActivity.class);
            startActivity(intent);
            this.finish();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            return false;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Reads the file system path held in the MediaStore DATA column for a content URI. Any
     * exception from the query or the read, such as an empty cursor or a missing column, is
     * printed and gives null, which onActivityResult treats as not an image. managedQuery ties the
     * cursor to this activity's lifecycle, which is why it is not closed here.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
        String result = null;
        try
        {
            String[] proj =
            { MediaStore.Images.Media.DATA };
            Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

}
