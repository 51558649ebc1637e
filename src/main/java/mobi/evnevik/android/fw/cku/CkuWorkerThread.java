/*
 * Single background thread that runs queued request and parse tasks one at a time in arrival
 * order. It is created and started on first getInstance, and CkuManager registers itself as the
 * listener right after. Each request task's result goes to onHitSent and each parse task's result
 * to onTaskFinished, so a request's parse is queued behind it. Any unexpected error stops the loop
 * for good.
 */
package mobi.evnevik.android.fw.cku;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.HitListener;
import mobi.evnevik.android.fw.resource.HitTask;
import mobi.evnevik.android.fw.resource.HitUtils;
import mobi.evnevik.android.fw.resource.Language;
import mobi.evnevik.android.fw.resource.SessionListener;
import mobi.evnevik.android.fw.resource.Task;

/**
 * Single background thread that runs queued tasks in FIFO order. Results of HitTask go to
 * onHitSent; results of other Task types go to onTaskFinished.
 */
public class CkuWorkerThread extends Thread implements SessionListener {
    
    /**
     * Unbounded and thread-safe; callers on any thread add tasks while the run loop blocks on
     * take().
     */
    private final LinkedBlockingQueue taskQueue = new LinkedBlockingQueue();
    
    /**
     * Set together when a task throws, after which no further tasks run.
     */
    private volatile boolean cancelled = false;
    private volatile boolean shutdown = false;
    
    private HitListener listener;
    final Context context;

    CkuRequestHelper helper;
    private static CkuWorkerThread instance;

    /**
     * 获取指定类型的服务器链接地址
     */
    static String getServerUrl(final String hitType) {
        String url = null;
        if (hitType != null) {
            url = "https://cn.service.example/cku22/home";
            Language region;
            if (CkuManager.getInstance().isChinese()) {
                region = Language.CHINESE;
            } else {
                region = Language.ENGLISH;
            }
            if (region != Language.CHINESE) {
                url = url.replace("cn", "en");
            }
        }
        return url;
    }

    static CkuWorkerThread getInstance(final Context context) {
        // Lazily created without synchronization; the first caller's context is kept.
        if (instance == null) {
            instance = new CkuWorkerThread(context);
        }
        return instance;
    }

    /**
     * The thread starts inside the constructor, before CkuManager has set the listener; the
     * startup sleep in run gives that call time to happen.
     */
    private CkuWorkerThread(final Context context) {
        super("TCCThreadV2");
        this.context = context;
        helper = new CkuRequestHelper(context);
        startThread();
    }

    private void startThread() {
        this.start();
    }

    private void enqueue(final Runnable task) {
        taskQueue.add(task);
    }

    void setListener(final HitListener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressWarnings({ "unchecked" })
    public void enqueueRequest(final Map map) {
        // Each task gets its own copy, so later changes to the caller's map do not reach it.
        Map<String, String> params = new HashMap<String, String>(map);
        long dispatchTime = System.currentTimeMillis();
        enqueue(new CkuRequestTask(this, params, dispatchTime));
    }

    @Override
    @SuppressWarnings({ "unchecked" })
    public void enqueueParse(final Map map) {
        Map<String, String> params = new HashMap<String, String>(map);
        enqueue(new CkuParseTask(this, params));
    }

    @Override
    public void run() {

        try {
            // Short delay before the first task runs.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            DebugLog.warning("sleep interrupted in TCUThread initialize");
        }
        while (!shutdown) {
            try {
                // Blocks until a task is queued; an interrupt here is logged and the loop
                // continues.
                Runnable task = (Runnable) taskQueue.take();
                // Once cancelled, tasks are still taken from the queue but skipped.
                if (!cancelled) {
                    task.run();

                    // Results are delivered on this thread, so listener callbacks run on the
                    // worker thread.
                    if (task instanceof HitTask) {
                        HitTask reqTask = (HitTask) task;

                        if (listener != null) {
                            listener.onHitSent(reqTask.getResult(), reqTask.getTaskName(), reqTask.getTaskId());
                        }
                    } else if (task instanceof Task) {
                        Task parseTask = (Task) task;
                        if (listener != null) {
                            listener.onTaskFinished(parseTask.getResult(), parseTask.getTaskName(), parseTask.getTaskId());
                        }
                    }
                }
            } catch (InterruptedException e) {
                DebugLog.info(e.toString());
            } catch (Throwable t) {
                DebugLog.error("Error on TCCThreadV2: " + HitUtils.stackTraceToString(t));
                DebugLog.error("TCC is shutting down.");

                // Any throwable from a task or listener ends the loop for good; tasks queued
                // afterwards are never run.
                cancelled = true;
                shutdown = true;
            }
        }
    }
}
