/*
 * Runs a batch of URL downloads for one request id and reports the result as stats. startDownload
 * names each file by the MD5 of its URL and queues every URL three times on the shared
 * DownloadQueue. It records each URL in pendingUrls and then queues a batch-end marker. The worker
 * thread calls onDownloadResult for each finished task: successes leave pendingUrls, and failures
 * store their last error text. When the marker is reached, onBatchDone reports each still-pending
 * URL and then a summary code. On full success it also promotes the temporary data store file and
 * broadcasts its checksum. setContext must succeed before startDownload, because it creates the
 * worker and binds this object as its listener.
 */
package mobi.evnevik.android.fw.download;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.evnevik.android.fw.stat.CommonUtils;
import mobi.evnevik.android.fw.stat.StatManager;
import mobi.evnevik.android.fw.not.NotAdsManager;
import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.HitUtils;
import mobi.evnevik.android.fw.resource.Language;
import mobi.evnevik.android.fw.resource.NotificationStateManager;

/**
 * 单例类，用来管理文件下载。
 * 
 */
public class DownloadManager implements DownloadListener {

	/**
	 * Created lazily by getInstance; the same object is bound as the worker's listener in
	 * initThread.
	 */
	private static DownloadManager instance;
	/**
	 * Obtained in initThread and null until setContext succeeds, which is why every path that
	 * enqueues checks context first.
	 */
	private DownloadQueue thread;

	/**
	 * 全局参数
	 */
	private String requestId;
	/**
	 * Error messages.
	 */
	private Map errorMessages;

	// 文件名 -> 尚未下载成功的URL
	private Map pendingUrls;

	/**
	 * Application context stored by the first non-null setContext call; later calls never replace
	 * it.
	 */
	private Context context;

	private DownloadManager() {
	}

	/**
	 * DownloadThread.getInstance returns the process-wide worker, which starts itself when it is
	 * first built; the listener is set only when the queue is that concrete class.
	 */
	private void initThread() {
		thread = DownloadThread.getInstance(context);
		if (thread instanceof DownloadThread)
			((DownloadThread) thread).setListener(this);
	}

	/**
	 * Packs the URL and file name into a map for the queue; enqueueDownload reads only dn_url and
	 * dn_filename from it.
	 */
	private synchronized void reportFileDownload(String dn_url, String dn_filename) {
		if (context == null) {
			DebugLog.error("You should call setContext(Context) after getInstance()");
			return;
		}
		Map parms = new HashMap();
		parms.put("hitType", "dn_im");
		parms.put("dn_url", dn_url);
		parms.put("dn_filename", dn_filename);
		thread.enqueueDownload(parms);
	}

	/**
	 * 获取单例方法
	 * 
	 * @return DownloadManager
	 */
	public static DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * Does nothing unless the temporary file exists. The old target is deleted before the rename
	 * so the target name ends up holding the new content. The broadcast is sent only when
	 * HitUtils.backupDataStore returns true, and it carries the MD5 of the promoted file, the
	 * package name and the language tag.
	 */
	private synchronized void syncDbt() {
		DebugLog.debug("DBT Sync start");

		String tempDbt, dbt, langSign;
		Language lang;
		if (NotAdsManager.getInstance().isNOTChinese()) {
			tempDbt = "datastore.dbtt";
			dbt = "datastore.dbt";
			langSign = "cn";
			lang = Language.CHINESE;
		} else {
			tempDbt = "datastore_e.dbtt";
			dbt = "datastore_e.dbt";
			langSign = "en";
			lang = Language.ENGLISH;
		}

		// Needs a non-null context; this method is reached only from onBatchDone after setContext
		// has run.
		File temp = new File(context.getFilesDir(), tempDbt);
		File target = new File(context.getFilesDir(), dbt);

		if (temp.exists()) {
			if (target.exists())
				target.delete();
			temp.renameTo(target);

			if (HitUtils.backupDataStore(context, lang)) {
				DebugLog.debug("DBT Sync broadcast");
				Intent dbtSync = new Intent("mobi.evnevik.android.ACTION_DBT_SYNC");
				dbtSync.putExtra("signcode", CommonUtils.fileMd5(target.getAbsolutePath()));
				dbtSync.putExtra("source", context.getPackageName());
				dbtSync.putExtra("_l", langSign);
				context.sendBroadcast(dbtSync);
			}
		}
	}

	/**
	 * 每个批次的下载结束之后，都会通过这个接口返回。
	 * 本次的下载结果都在两个hashmap中。没有下载成功的，都需要发送stat。
	 * 
	 */
	@Override
	public synchronized void onBatchDone() {
		DebugLog.info("loop 3 times finished");

		// limit counts URLs that never succeeded in any of the three attempts. Example: with 5
		// URLs and 4 successes, limit is 1, so the summary is code -3 and notification state 9.
		int limit = 0;
		String lang = null;
		// 上报失败stat
		if (NotAdsManager.getInstance().isNOTChinese()) {
			lang = "cn";
		} else {
			lang = "en";
		}

		// Only URLs that no attempt downloaded remain here, because onDownloadResult removes a
		// file name on its first success.
		Set<Map.Entry<String, String>> entrySet = pendingUrls.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			String key = entry.getKey();
			String value = entry.getValue();
			// errorMessages uses the same MD5 keys as pendingUrls and holds the text from the
			// latest failed attempt for that file.
			String message = (String) errorMessages.get(key);

			Map stat = new HashMap();
			stat.put("rid_n", requestId);
			stat.put("code", "-2");
			stat.put("msg", message);
			stat.put("im_url", value);
			stat.put("_l", lang);
			StatManager.getInstance().trackNotAdsStat(stat);
			limit++;

		}

		// 根据limit，如果为0，上报 ｛"code":1，"rid_n"：requestId｝ <br>
		// 如果不为0，说明有失败的，上报｛"code":-3(重试3次)，"rid_n":requestId｝
		if (limit > 0) {
			// Summary for a batch with failures, sent after the per-URL stats; dispatch is called
			// only after both kinds are tracked.
			Map stat = new HashMap();
			stat.put("rid_n", requestId);
			stat.put("_l", lang);
			stat.put("code", "-3");
			StatManager.getInstance().trackNotAdsStat(stat);
			StatManager.getInstance().dispatch();

			NotificationStateManager.setNotificationState(context, 9);
		} else {
			Map stat = new HashMap();
			stat.put("rid_n", requestId);
			stat.put("_l", lang);
			stat.put("code", "1");
			StatManager.getInstance().trackNotAdsStat(stat);
			StatManager.getInstance().dispatch();

			NotificationStateManager.setNotificationState(context, 8);

			// The data store is promoted only when every URL in the batch succeeded.
			syncDbt();

		}
	}

	/**
	 * Keeps the application context, so the singleton does not hold a shorter-lived component;
	 * null is logged and ignored.
	 */
	public synchronized void setContext(Context ctx) {
		if (ctx == null) {
			DebugLog.error("Context cannot be null");
			return;
		}
		if (this.context == null) {
			context = ctx.getApplicationContext();
			initThread();
		}
	}

	@Override
	public synchronized void onDownloadResult(String fileName, boolean success, String errorMessage) {
		// Results with an empty file name are dropped. A success on any of the three attempts
		// removes the URL from pendingUrls.
		if (!TextUtils.isEmpty(fileName)) {
			if (success) {
				//删除pending中的成功的记录
				String url = (String) pendingUrls.remove(fileName);
				DebugLog.debug("dn finished, " + url);
			} else {
				//保存错误信息到errorMessages中
				if (errorMessage == null)
					errorMessage = "";
				// Each failure overwrites the previous message for that file; a null message is
				// stored as an empty string.
				errorMessages.put(fileName, errorMessage);
				DebugLog.debug("dn error, url: "+ (String)pendingUrls.get(fileName));
				DebugLog.debug("dn error, msg: " + errorMessage);
			}
		}
	}

	/**
	 * TCDN 只作为缓存下载使用
	 * 
	 * @param urls
	 *            下载图片的URL列表
	 * @param rid_n
	 *            请求ID
	 */
	public synchronized void startDownload(List urls, String rid_n) {
		if (context == null) {
			DebugLog.error("You should call setContext(Context) after getInstance()");
			return;
		}

		// Fresh maps for every call, so the results of a previous batch are discarded.
		this.requestId = rid_n;

		pendingUrls = new HashMap();
		errorMessages = new HashMap();

		String tmpUrl, tmpFileName;
		// 下载循环3次，每次批次结束都会有一些下载结果被发出
		// 那些成功的，会在pendingurls中删除掉
		// 那些有异常的，会把errormesage记录起来
		// 剩下的在onbatchdone的最后都会被处理
		
		// 首先把所有urls存入pending
		for (int loop = 0; loop < 3; loop++) {
			// Each pass of the outer loop queues every URL in order. For [a, b] the queue gets a,
			// b, a, b, a, b and then the marker. A later copy succeeds without network access if
			// an earlier one already wrote the file. Duplicate URLs share one MD5 key and count
			// once in pendingUrls.
			for (int i = 0; i < urls.size(); i++) {
				tmpUrl = (String) urls.get(i);
				tmpFileName = CommonUtils.md5(tmpUrl);
				reportFileDownload(tmpUrl, tmpFileName);

				//监控上报过的url，不再重复
				if (!pendingUrls.containsKey(tmpFileName))
					pendingUrls.put(tmpFileName, tmpUrl);
			}
		}
		// The marker goes in after every download task; the thread runs tasks in FIFO order, so
		// onBatchDone fires after the last result.
		thread.onAllDone();
	}
}
