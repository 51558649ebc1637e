/*
 * Worker-thread task that sends one CKU request. It adds app, device and hit-type fields to the
 * queued params, stamps the dispatch time and sends the hit through the worker's CkuRequestHelper.
 * CkuWorkerThread passes the resulting HitResult, tag and task id to onHitSent.
 */
package mobi.evnevik.android.fw.cku;

import android.os.SystemClock;

import java.util.Map;

import mobi.evnevik.android.fw.stat.CommonUtils;
import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.HitResult;
import mobi.evnevik.android.fw.resource.HitTask;
import mobi.evnevik.android.fw.resource.HitUtils;

class CkuRequestTask implements HitTask {
    final CkuWorkerThread owner;
    private HitResult result;
    private String taskTag;
    private long taskId;
    private final Map params;
    private final long dispatchTime;

    CkuRequestTask(final CkuWorkerThread owner, final Map params, final long dispatchTime) {
        this.owner = owner;
        this.params = params;
        this.dispatchTime = dispatchTime;
    }

    @Override
    public String getTaskName() {
        return taskTag;
    }

    @Override
    public HitResult getResult() {
        return result;
    }

    @Override
    public long getTaskId() {
        return taskId;
    }

    @Override
    public void run() {

        // get task id
        taskTag = HitUtils.getHitType(params);

        // Parsed from the "task_id" that sendRequest stored as a string; the manager compares it
        // with its current taskId.
        taskId = CommonUtils.parseLong((String) params.get("task_id"));

        // begin
        DebugLog.info("task(" + taskTag + ") start");
        long current = SystemClock.elapsedRealtime();

        // fill default business params
        HitUtils.fillAppInfo(owner.context, params);
        HitUtils.fillDeviceInfo(owner.context, params);
        HitUtils.fillByHitType(owner.context, params);
        // Keeps the "iv" already put by sendRequest and adds it only when absent.
        HitUtils.putIfAbsent(params, "iv", "2.2");
        // Dispatch time is the wall-clock time when the request was queued, not when it runs.
        params.put("e_dt", String.valueOf(dispatchTime));

        // request
        result = owner.helper.createHit(params, dispatchTime, CkuWorkerThread.getServerUrl(taskTag));

        // end
        long time = SystemClock.elapsedRealtime() - current;
        DebugLog.info("task(" + taskTag + ") end, take " + time + " ms");
    }
}
