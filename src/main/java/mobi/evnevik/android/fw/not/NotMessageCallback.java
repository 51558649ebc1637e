/*
 * Handles the messages NotAdsManager posts to its main-thread handler, acting only on those whose
 * obj is the shared lock. Message 1002 checks external storage. If storage is missing it records
 * state 9. Otherwise it records state 7 and downloads each ad item's icon and image under the
 * response's request id. Message 1003 posts a NotificationTask with the manager's stored NOT2
 * response.
 */
package mobi.evnevik.android.fw.not;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import mobi.evnevik.android.fw.download.DownloadManager;
import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.HitUtils;
import mobi.evnevik.android.fw.resource.NotificationStateManager;
import mobi.evnevik.android.fw.resource.model.AdItem;

class NotMessageCallback implements Handler.Callback {

	final NotAdsManager manager;

	NotMessageCallback(NotAdsManager manager) {
		this.manager = manager;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (NotAdsManager.lock.equals(msg.obj)) {
			if (msg.what == 1002) // NOT
			{
				DebugLog.info("NOT parse succeed");
				if (!HitUtils.isExternalStorageMounted()) {
					DebugLog.debug("SD unavil, cancel sync resources");
					NotificationStateManager.setNotificationState(manager.context, 9);

				} else {
					DebugLog.debug("SD avil, start sync resources");
					NotificationStateManager.setNotificationState(manager.context, 7);
					List<String> uris = new ArrayList<String>();
					// The ad list is reloaded through HitUtils.loadDataStore for the manager's NOT
					// language, not taken from the manager's in-memory adResponse.
					NotDetailResponse response = HitUtils.loadDataStore(manager.context, false, manager.notLanguage);
					// Two URIs per item, icon then image, so three items give six downloads.
					for (AdItem item : (List<AdItem>) response.getDetail().getList()) {
						uris.add(item.getIcon());
						uris.add(item.getImg());
					}
					String rId = response.getBase().getRId();
					DownloadManager.getInstance().setContext(manager.context);
					DownloadManager.getInstance().startDownload(uris, rId);// 当sd卡状态为可写时再同步资源
				}

			} else if (msg.what == 1003) // NOT2
			{
				DebugLog.info("NOT2 parse finished");

				// show the NOT2 notification from the handler's thread
				manager.handler.post(new NotificationTask(manager.context, manager.not2Response));
			}
		}
		// Returning true for every message, handled or not, stops Handler's own handleMessage from
		// running.
		return true;
	}
}
