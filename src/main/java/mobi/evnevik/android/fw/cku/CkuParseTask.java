/*
 * Worker-thread task that turns the server's response text into a CkuResponse. It reads the hit
 * type and task id from its params, parses "resp_content" and attaches "inter_time" to the result.
 * CkuWorkerThread then hands getResult, getTaskName and getTaskId to onTaskFinished.
 */
package mobi.evnevik.android.fw.cku;

import android.os.SystemClock;

import java.util.Map;

import mobi.evnevik.android.fw.stat.CommonUtils;
import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.HitUtils;
import mobi.evnevik.android.fw.resource.Task;
import mobi.evnevik.android.fw.resource.TaskResult;

class CkuParseTask implements Task {
    final CkuWorkerThread owner;
    private TaskResult response;
    private String taskTag;
    private long taskId;
    private final Map params;

    CkuParseTask(final CkuWorkerThread owner, final Map params) {
        this.owner = owner;
        this.params = params;
    }

    @Override
    public String getTaskName() {
        return taskTag;
    }

    @Override
    public TaskResult getResult() {
        return response;
    }

    @Override
    public long getTaskId() {
        return taskId;
    }

    @Override
    public void run() {

        // get task id
        taskTag = HitUtils.getHitType(params);

        // The id is the one CkuManager.postResponse copied from the request, so the manager can
        // match the result to its current task.
        taskId = CommonUtils.parseLong((String) params.get("task_id"));

        // begin
        DebugLog.info("task(" + taskTag + ") start");
        long current = SystemClock.elapsedRealtime();

        // parse
        if ("cku_parse".endsWith(taskTag)) {
            try {
                String content = (String) params.get("resp_content");
                DebugLog.info(content);
                // If parsing throws, response stays null and the manager's onTaskFinished returns
                // without doing anything.
                response = CkuResponse.parse(content);
                ((CkuResponse) response).setInterTime((String) params.get("inter_time"));
            } catch (Exception e) {
                DebugLog.info("task(" + taskTag + ") fail: " + e.getMessage());
            }
        }

        // end
        long time = SystemClock.elapsedRealtime() - current;
        DebugLog.info("task(" + taskTag + ") end, take " + time + " ms");
    }
}
