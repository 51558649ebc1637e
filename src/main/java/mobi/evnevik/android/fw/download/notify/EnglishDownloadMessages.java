/*
 * Fills the AdEvent message fields with English text; the start message begins with a space.
 */
package mobi.evnevik.android.fw.download.notify;

public class EnglishDownloadMessages extends AdEvent {

	public EnglishDownloadMessages() {
		upToDateMessage = "Current version is up to date.";
		downloadStartMessage = " start downloading...\nRemind you when it complete.";
	}
}
