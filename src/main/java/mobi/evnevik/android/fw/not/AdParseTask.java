/*
 * Runs on the worker thread as a queued Task. It reads the hit type and task id from the params
 * map, then parses the text under "resp_content" into a result that AdTaskThread passes to its
 * callback's onTaskFinished. For "not_ads_parse" it also encodes the raw text and stores it in an
 * app-private file chosen by NotAdsManager's language flag, and it reports any failure through
 * StatManager. "not2_ads_parse" only parses, and any other type leaves the result null.
 */
package mobi.evnevik.android.fw.not;

import android.content.Context;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import mobi.evnevik.android.fw.stat.CommonUtils;
import mobi.evnevik.android.fw.stat.StatManager;
import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.TaskResult;
import mobi.evnevik.android.fw.resource.Task;
import mobi.evnevik.android.fw.resource.HitUtils;

/**
 * 解析任务
 */
class AdParseTask implements Task {
	final AdTaskThread owner;
	private final Map params;
	private String taskName;
	private long taskId;
	/**
	 * Stays null until run sets it, and is read by the worker thread after run returns.
	 */
	private TaskResult result;
	AdParseTask(AdTaskThread owner, Map params) {
		super();
		this.owner = owner;
		this.params = params;
	}
	@Override
	public TaskResult getResult() {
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
		// taskName and taskId are only set here, so the getters return null and 0 before run.
		this.taskName = HitUtils.getHitType(this.params);
		this.taskId = CommonUtils.parseLong((String) this.params.get("task_id"));
		DebugLog.info("task("+this.taskName+") start");
		long t0 = SystemClock.elapsedRealtime();
		if("not_ads_parse".equals(this.taskName)){
			try {
				String text =(String) this.params.get("resp_content");
				this.result = NotDetailResponse.parse(text);
				((NotDetailResponse) this.result).setInterTime((String)params.get("inter_time"));
				String filePath ;
				if(NotAdsManager.getInstance().isNOTChinese()){
					filePath = "datastore.dbtt";
				}else{
					filePath = "datastore_e.dbtt";
				}
				// The file is deleted and rewritten on each parse, so it holds only the latest
				// response.
				this.owner.context.deleteFile(filePath);
				// The stored bytes are the UTF-8 form of the encoded text, not the raw response.
				text = CommonUtils.encode(text.getBytes("UTF-8"));
				FileOutputStream fos= this.owner.context.openFileOutput(filePath, Context.MODE_PRIVATE);
				fos.write(text.getBytes("UTF-8"));
				fos.close();
			} catch(Exception e){
				DebugLog.error("task("+this.taskName+") fail: "+e.getMessage());
				String className = Thread.currentThread().getName();
		        // The describer gets the thread name along with the exception, and the text it
		        // returns becomes the stat message.
		        className = this.owner.exceptionDescriber.describeException(className, e);
		        Map fields = new HashMap();
		        fields.put("r_id", null);
		        fields.put("code", "-1");
		        fields.put("msg", className);
		        fields.put("_l", NotAdsManager.getInstance().isNOTChinese() ? "cn" : "en");
		        StatManager.getInstance().trackNotAdsStat(fields);
				StatManager.getInstance().dispatch();
			}
		}else if("not2_ads_parse".equals(this.taskName)){
			try {
				String text =(String) this.params.get("resp_content");
				// Both the raw text and the parsed result are logged at error level.
				DebugLog.error("NOT2: \n"+text);
				this.result = NotResponse.parse(text);
				DebugLog.error(this.result.toString());
				((NotResponse) this.result).setInterTime((String)params.get("inter_time"));
			} catch(Exception e){
				// Unlike the first branch, a failure here is only logged: no file is written and
				// no stat is sent.
				DebugLog.error("task("+this.taskName+") fail: "+e.getMessage());
			}
		}
		
		// elapsedRealtime is used, so the duration is unaffected by wall-clock changes.
		long time = SystemClock.elapsedRealtime() - t0;
		DebugLog.info("task("+this.taskName+") end, take "+time+" ms");
	}
}
