/*
 * Builds an outgoing hit on the worker thread. The params map is filled with app, device and
 * type-specific fields and stamped with the enqueue time. It is then passed, with the server URL
 * for its hit type, to the owner's HitFactory, and AdTaskThread reports the resulting hit through
 * onHitSent.
 */
package mobi.evnevik.android.fw.not;

import android.os.SystemClock;

import java.util.Map;

import mobi.evnevik.android.fw.stat.CommonUtils;
import mobi.evnevik.android.fw.resource.HitResult;
import mobi.evnevik.android.fw.resource.HitTask;
import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.HitUtils;

/**
 * 请求任务
 */
class AdRequestTask implements HitTask {
	final AdTaskThread owner;
	private final Map params;
	/**
	 * Wall-clock milliseconds taken in enqueueRequest, so it records when the request was queued,
	 * not when it ran.
	 */
	private final long startTime;
	private String taskName;
	private long taskId;
	private HitResult result;
	AdRequestTask(AdTaskThread owner, Map params, long startTime) {
		super();
		this.owner = owner;
		this.params = params;
		this.startTime = startTime;
	}
	@Override
	public HitResult getResult() {
		return this.result;
	}

	@Override
	public String getTaskName() {
		return this.taskName;
	}

	@Override
	public long getTaskId() {
		return this.taskId;
	}

	@Override
	public void run() {
		this.taskName = HitUtils.getHitType(this.params);
		this.taskId = CommonUtils.parseLong((String) this.params.get("task_id"));
		DebugLog.info("task("+this.taskName+") start");
		long t0 = SystemClock.elapsedRealtime();
		// params is the private copy made by AdTaskThread.enqueueRequest, so these writes do not
		// reach the caller's map.
		HitUtils.fillAppInfo(owner.context, params);
		HitUtils.fillDeviceInfo(owner.context, params);
		HitUtils.fillByHitType(owner.context,params);
		// Keeps an "iv" already in the map; "e_dt" below is always replaced with the time the request
		// was queued.
		HitUtils.putIfAbsent(this.params, "iv", "2.0");
		this.params.put("e_dt", String.valueOf(this.startTime));
		// getServerUrl returns null for any type other than "not_ads" or "not2_ads", and that null
		// is passed to createHit unchanged.
		this.result = owner.hitFactory.createHit(this.params, this.startTime,AdTaskThread.getServerUrl(this.taskName));
		long time = SystemClock.elapsedRealtime() - t0;
		DebugLog.info("task("+this.taskName+") end, take "+time+" ms");
	}
}
