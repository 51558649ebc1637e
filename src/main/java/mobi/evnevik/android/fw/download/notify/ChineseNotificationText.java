/*
 * Chinese NotificationText strings, which DownloadNotification joins directly into notification
 * titles and lines.
 */
package mobi.evnevik.android.fw.download.notify;

public class ChineseNotificationText extends NotificationText {

	public ChineseNotificationText() {
		
		titleSuffix = "提示";
		downloadingText = "正在下载，";
		completeText = "下载完成，";
		failedText = "下载失败，";
		retryText = "点击可重试";
		installText = "点击可安装";
		detailsText = "点击查看下载详情";
	}
}
