/*
 * Runs notification-ad work one task at a time on a single background thread. enqueueRequest and
 * enqueueParse copy the incoming map and queue an AdRequestTask or AdParseTask, and run takes
 * these from a blocking queue in order. After each task runs, its result, name and id go to the
 * registered HitListener: onHitSent for a HitTask and onTaskFinished for any other Task. The
 * thread starts itself from its constructor, and getInstance shares one instance.
 */
package mobi.evnevik.android.fw.not;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import mobi.evnevik.android.fw.resource.ExceptionDescriber;
import mobi.evnevik.android.fw.resource.ExceptionTracker;
import mobi.evnevik.android.fw.resource.HitFactory;
import mobi.evnevik.android.fw.resource.HitListener;
import mobi.evnevik.android.fw.resource.HitTask;
import mobi.evnevik.android.fw.resource.HitUtils;
import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.SessionListener;
import mobi.evnevik.android.fw.resource.Task;

public class AdTaskThread extends Thread implements SessionListener {
	final Context context;
	HitFactory hitFactory;
	
	private final LinkedBlockingQueue taskQueue = new LinkedBlockingQueue();
	/**
	 * Both flags are set only when an error escapes the loop and are never cleared here, so once
	 * set the thread stops for good.
	 */
	private volatile boolean suspended = false;
	private volatile boolean terminated = false;
	ExceptionDescriber exceptionDescriber;
	private static AdTaskThread instance;
	/**
	 * Lazily creates the single instance, and later calls ignore the context they pass.
	 */
	static AdTaskThread getInstance(Context context){
		if(instance==null){
			instance = new AdTaskThread(context);
		}
		return instance;
	}
	private AdTaskThread(Context context) {
		super("TCNThreadV2");
		this.context = context;
		// hitFactory and exceptionDescriber are assigned before start(), so tasks run by the loop
		// can rely on them.
		this.hitFactory = new NotStringFilter(context);
		initialize();
	}
	private void initialize(){
        ArrayList errorHandlers = new ArrayList();
        exceptionDescriber = new ExceptionTracker(context, errorHandlers);
        // Calling start() here means that obtaining the instance is enough to begin processing.
        start();
    }
	private void enqueue(Runnable task) {
		taskQueue.add(task);
	}
	@Override
	public void enqueueRequest(Map params) {
		// The copy lets AdRequestTask add fields without changing the caller's map.
		final HashMap fields = new HashMap(params);
		// Taken at enqueue, not when the task runs.
		final long t0 = System.currentTimeMillis();
		enqueue(new AdRequestTask(this, fields, t0));
	}
	/**
	 * Results of tasks that finish while this is null are not delivered anywhere.
	 */
	private HitListener callback;
	void setCallback(HitListener callback) {
		this.callback = callback;
	}
	@Override
	public void enqueueParse(Map params) {
		final HashMap copy = new HashMap(params);
		enqueue(new AdParseTask(this, copy));
	}
	@Override
	public void run() {
		try {
			// A short pause before the first task is taken.
			Thread.sleep(100L);
		} catch (InterruptedException ex) {
			DebugLog.warning("sleep interrupted in TCNThread initialize");
		}
		while (!this.terminated) {
			try {
				Runnable item = (Runnable) this.taskQueue.take();
				// A task taken while suspended is discarded without being run.
				if(!this.suspended){
					item.run();
					// HitTask is checked first: AdRequestTask results go to onHitSent and
					// AdParseTask results go to onTaskFinished.
					if (item instanceof HitTask) {
						final HitTask task = (HitTask) item;
						if (callback != null)
							callback.onHitSent(task.getResult(), task.getTaskName(), task.getTaskId());
					}else if (item instanceof Task) {
						final Task task = (Task) item;
						if (callback != null)
							callback.onTaskFinished(task.getResult(), task.getTaskName(), task.getTaskId());
					}
				}
				
			} catch (InterruptedException e) {
				// An interrupt is only logged, and the loop goes back to waiting.
				DebugLog.info(e.toString());
			} catch (Throwable t) {
				// Any other error, including one thrown by a task or by the callback, sets both
				// flags, so the loop exits and tasks still queued never run.
				DebugLog.error("Error on TCNThreadV2: "+HitUtils.stackTraceToString(t));
				DebugLog.error("TCN is shutting down.");
				this.suspended = true;
				this.terminated = true;
			}
		}
	}
	static String getServerUrl(String type){
		String url =null;
		if(!TextUtils.isEmpty(type)){
			// String.replace swaps every "en" for "cn", so for not_ads both the host and the path
			// segment change, while for not2_ads only the host does. An empty or unknown type
			// returns null.
			if("not_ads".equals(type)){
				url = "https://en.push.example/ennotify20/home";
				if(NotAdsManager.getInstance().isNOTChinese())
					url = "https://en.push.example/ennotify20/home".replace("en", "cn");
			}else if("not2_ads".equals(type)){
				url = "https://en.push.example/notifycku22/home";
				if(NotAdsManager.getInstance().isNOT2Chinese())
					url = "https://en.push.example/notifycku22/home".replace("en", "cn");
			}
		}
		return url;
	}
}
