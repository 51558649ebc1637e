package mobi.evnevik.android.fw.resource;

/**
 * Language
 */
public enum Language {
    /**
     * Chinese
     */
    CHINESE,
    /**
     * English
     */
    ENGLISH, AUTO
}
