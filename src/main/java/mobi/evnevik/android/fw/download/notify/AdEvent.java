/*
 * Abstract holder of two public strings with no behaviour; any code may reassign them.
 */
package mobi.evnevik.android.fw.download.notify;

/**
 * Texts shown around an ad action, in one language: the toast when the app is up to date and
 * the text shown once a download has started.
 */
public abstract class AdEvent {
	public String upToDateMessage;
	public String downloadStartMessage;
}
