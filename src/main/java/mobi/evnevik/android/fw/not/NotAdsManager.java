/*
 * A lazily created singleton that runs two request flows, NOT and NOT2, from request through parse
 * to a main-thread message. setContext must come first. It keeps the application context, gets the
 * requester from AdTaskThread with this as its callback, and builds a main-looper Handler around
 * NotMessageCallback. requestNot and requestNot2 store a fresh random task id and language and
 * enqueue a request map. onHitSent enqueues a parse task under the same id with "_parse" appended
 * to the hit type. onTaskFinished stores the parsed result and posts message 1002 or 1003 tagged
 * with lock. Failures at each stage record a numeric state through NotificationStateManager (NOT)
 * or NotifyPrefs (NOT2).
 */
package mobi.evnevik.android.fw.not;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import mobi.evnevik.android.fw.resource.AssetLoader;
import mobi.evnevik.android.fw.resource.HitListener;
import mobi.evnevik.android.fw.resource.HitResult;
import mobi.evnevik.android.fw.resource.HitUtils;
import mobi.evnevik.android.fw.resource.Language;
import mobi.evnevik.android.fw.resource.NotificationStateManager;
import mobi.evnevik.android.fw.resource.NotifyPrefs;
import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.SessionListener;
import mobi.evnevik.android.fw.resource.TaskResult;

public class NotAdsManager implements HitListener {
	private static NotAdsManager instance;
	
	private NotAdsManager() {
	}

	/**
	 * Stays -1 until a request is made. Callbacks carrying any other id are dropped, so only the
	 * most recent request of each kind is handled.
	 */
	private long notTaskId = -1;
	private long not2TaskId = -1;
	/**
	 * Package-private so NotMessageCallback can post NotificationTask on it.
	 */
	Handler handler;
	private NotDetailResponse adResponse;
	NotResponse not2Response;
	/**
	 * Marker placed in every posted message's obj; NotMessageCallback ignores messages that do not
	 * carry it.
	 */
	static final Object lock = new Object();
	Context context;
	Language notLanguage;
	private Language not2Language;
	private boolean extendEnabled;
	private SessionListener requester;

	public static NotAdsManager getInstance() {
		if (instance == null) {
			instance = new NotAdsManager();
		}
		return instance;
	}

	private void initAdsClient() {
		requester = AdTaskThread.getInstance(context);
		if (requester instanceof AdTaskThread) {
			((AdTaskThread)requester).setCallback(this);
		}
	}

	private void initHandler() {
		// The main looper makes NotMessageCallback run on the main thread.
		handler = new Handler(context.getMainLooper(), new NotMessageCallback(this));
	}

	/**
	 * Only the first non-null context is kept; later calls change nothing.
	 */
	public synchronized void setContext(Context ctx) {
		if (ctx == null) {
			DebugLog.error("Context cannot be null");
		} else if (context == null) {
			this.context = ctx.getApplicationContext();
			this.initAdsClient();
			this.initHandler();
		}
	}

	@SuppressWarnings("unchecked")
	synchronized void sendTaskResult(String hitType, long taskId, String response, long interTime) {
		if (context == null) {
			DebugLog.error("NN2You should call setContext(Context) after getInstance()");
		} else {
			Map<String, String> param = new HashMap<String, String>();
			param.put("hitType", hitType);
			param.put("task_id", String.valueOf(taskId));
			param.put("resp_content", response);
			param.put("inter_time", String.valueOf(interTime)); // Interaction time
			DebugLog.info("task(" + HitUtils.buildQueryString(param) + ") start, id: " + taskId);

			@SuppressWarnings({ "rawtypes" })
			Map m = param;
			this.requester.enqueueParse(m);
		}
	}

	@Override
	public void onHitSent(HitResult hit, String hitType, long taskId) {
		// Both the hit type and the task id must match, so results from an earlier request of the
		// same kind are ignored.
		if ("not_ads".equals(hitType) && taskId == this.notTaskId) {
			if (hit != null && hit.isSuccess()) {
				String response = hit.getResponse();
				long timeCost = hit.getInteractionTime();
				this.sendTaskResult("not_ads_parse", taskId, response, timeCost);
			} else {
				NotificationStateManager.setNotificationState(context, 4);
			}
		} else if ("not2_ads".equals(hitType) && taskId == this.not2TaskId) {

			if (hit != null && hit.isSuccess()) {
				String response = hit.getResponse();
				long timeCost = hit.getInteractionTime();

				this.sendTaskResult("not2_ads_parse", taskId, response, timeCost);
			} else {
				NotifyPrefs.setNotifyState(context, 4);
			}
		}
	}

	

	@Override
	public void onTaskFinished(TaskResult result, String hitType, long taskId) {
		if ("not_ads_parse".equals(hitType) && taskId == this.notTaskId) // NOT
		{
			if (result != null) {

				DebugLog.info(result.toString());
				// The cast expects the not_ads_parse job to yield a NotDetailResponse.
				adResponse = (NotDetailResponse) result;
				// only a stat of "1" goes on to sync the detail resources
				if ("1".equals(adResponse.getBase().getRStat())) {
					handler.sendMessage(handler.obtainMessage(1002, lock));
				} else {
					NotificationStateManager.setNotificationState(context, 6);
				}

			} else {
				NotificationStateManager.setNotificationState(context, 5);
			}
		} else if (("not2_ads_parse".equals(hitType)) && (taskId == not2TaskId)) // NOT2
		{
			if (result != null) {
				DebugLog.info(result.toString());
				not2Response = (NotResponse) result;

				{ // hand the parsed result over to the handler
					Message msg = Message.obtain();
					msg.obj = NotAdsManager.lock;
					msg.what = 1003;
					handler.sendMessage(msg);
				}

				// The NOT2 success state is recorded as soon as the message is queued, before
				// NotificationTask runs.
				NotifyPrefs.setNotifyState(context, 6);
			} else {
				NotifyPrefs.setNotifyState(context, 5);
			}
		}
	}

	public boolean isNOTChinese() {
		return notLanguage == Language.CHINESE;
	}

	public boolean isNOT2Chinese() {
		return not2Language == Language.CHINESE;
	}

	/**
	 * Captured from NotifyPrefs at the last requestNot2 call; NotificationTask reads it to decide
	 * whether to show anything.
	 */
	public boolean isExtendEnabled() {
		return extendEnabled;
	}

	/**
	 * Sending NOT1 requests
	 */
	@SuppressWarnings("unchecked")
	public synchronized void requestNot() {
		if (context == null) {
			DebugLog.error("NN1You should call setContext(Context) after getInstance()");
		} else {
			// A fresh random id per request replaces the previous one, so replies to older
			// requests no longer match.
			notTaskId = new Random().nextLong();
			notLanguage = HitUtils.getAppLanguage(context);

			Map<String, String> param = new HashMap<String, String>();
			param.put("hitType", "not_ads");
			// The clientadv value is loaded by AssetLoader for the language detected just above.
			param.put("clientadv", AssetLoader.loadConfigText(this.context, this.notLanguage));
			param.put("task_id", String.valueOf(notTaskId));
			param.put("iv", "2.0");
			DebugLog.info("task(" + HitUtils.buildQueryString(param) + ") start, id: " + notTaskId);

			@SuppressWarnings({ "rawtypes" })
			Map m = param;
			this.requester.enqueueRequest(m);
		}
	}

	/**
	 * Sending NOT2 requests
	 */
	@SuppressWarnings("unchecked")
	public synchronized void requestNot2() {
		if (context == null) {
			DebugLog.error("NN2You should call setContext(Context) after getInstance()");
		} else {
			// Setting the new id first means a reply to any earlier NOT2 request is dropped in
			// onHitSent.
			not2TaskId = new Random().nextLong();

			not2Language = HitUtils.getAppLanguage(this.context);
			this.extendEnabled = NotifyPrefs.isNotifyEnabled(context);

			Map<String, String> param = new HashMap<String, String>();
			param.put("hitType", "not2_ads");
			param.put("clientadv", AssetLoader.loadConfigText(this.context, not2Language));
			param.put("task_id", String.valueOf(not2TaskId));
			param.put("iv", "2.2");
			param.put("req_type", "1");
			param.put("extend1", this.extendEnabled ? "1" : "0");

			DebugLog.info("task(" + HitUtils.buildQueryString(param) + ") start, id: " + not2TaskId);
			@SuppressWarnings({ "rawtypes" })
			Map m = param;
			requester.enqueueRequest(m);
		}
	}
}
