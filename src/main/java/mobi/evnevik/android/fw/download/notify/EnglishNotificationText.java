/*
 * English NotificationText; the spaces let pieces join directly, so appName "X" plus titleSuffix
 * gives "X Tip".
 */
package mobi.evnevik.android.fw.download.notify;

public class EnglishNotificationText extends NotificationText {

	public EnglishNotificationText() {
		titleSuffix = " Tip";
		downloadingText = " downloading, ";
		completeText = " complete. ";
		failedText = " failed. ";
		retryText = "Tap to retry.";
		installText = "Tap to install.";
		detailsText = "Tap to view details.";
	}
}
