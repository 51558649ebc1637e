/*
 * Fills the AdEvent message fields with Chinese text.
 */
package mobi.evnevik.android.fw.download.notify;

public class ChineseDownloadMessages extends AdEvent {

	public ChineseDownloadMessages() {
		upToDateMessage = "当前软件为最新版本";
		downloadStartMessage = "开始下载...\n下载成功后会提示安装";
	}
}
