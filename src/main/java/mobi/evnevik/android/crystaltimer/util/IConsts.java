/*
 * Shared preference keys, date and time patterns and a file-size limit; fields in an interface are
 * implicitly static and final.
 */
package mobi.evnevik.android.crystaltimer.util;

public interface IConsts {
    public static String KEY_OF_ENABLE_LOCK = "cb_enable";
    public static String KEY_OF_AUTO_START = "cb_autostart";

    public static String[] DATE_PATTERNS = { "MM/dd/yyyy, E", "yyyy/MM/dd, E" };
    public static String KEY_OF_CHOOSE_DATE_FORMAT = "date_format";
    public static String KEY_OF_SELECT_BACKGROUND_IMAGE = "select_pic";
    public static String KEY_OF_UNLOCK_TEXT = "text_text";
    public static String KEY_OF_SLIDE_BAR_TRANSPARENCY = "slide_bar_transparency";
    public static String KEY_OF_TIME_COLOR = "time_color";
    public static String KEY_OF_USE_24_HOUR_FORMAT = "use_24_hour_format";
    public static String[] TIME_PATTERNS = { "hh:mm:ss", "HH:mm:ss aaa" };

    /**
     * 1048576 bytes is 1024 × 1024, the limit SettingsActivity checks a picked background image
     * against.
     */
    public static int MAX_LENGTH_OF_BG_FILE = 1048576;

}
