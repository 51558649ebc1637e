/*
 * Abstract holder of package-private notification strings. forLanguage returns the Chinese set for
 * Language.CHINESE and the English set for every other value, null included.
 */
package mobi.evnevik.android.fw.download.notify;

import mobi.evnevik.android.fw.resource.Language;

/**
 * Texts of the download notification, in one language.
 */
public abstract class NotificationText {
	String titleSuffix;
	String downloadingText;
	String completeText;
	String failedText;
	String retryText;
	String installText;
	String detailsText;

	public static NotificationText forLanguage(Language lang) {
		return lang == Language.CHINESE ? new ChineseNotificationText() : new EnglishNotificationText();
	}
}
