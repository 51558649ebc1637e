/*
 * Runs one background worker that executes queued Runnables in FIFO order. enqueueStat adds a
 * StatTask that builds and queues one hit, and dispatch adds a DispatchTask that flushes the hit
 * queue, so a flush follows every hit enqueued before it. Both kinds of task share the context and
 * the statSender hit queue. That queue reports its events back to StatManager through
 * FailureForwarder. getUrlForHitType maps a hit type and language to the endpoint the hit is
 * queued for.
 */
package mobi.evnevik.android.fw.stat;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.HitQueue;
import mobi.evnevik.android.fw.resource.HitUtils;
import mobi.evnevik.android.fw.resource.Language;

/**
 * The primary scheduler for TCAThreadV2.
 */
public class DispatchThread extends Thread implements Dispatcher {

    private final LinkedBlockingQueue taskQueue = new LinkedBlockingQueue();
    private volatile boolean paused = false;
    private volatile boolean stopped = false;
    final Context context;
    final HitQueue statSender;
    private static DispatchThread instance;

    private DispatchThread(Context context) {
        super("TCAThreadV2");
        this.context = context;
        this.statSender = new HitQueueImpl(context, new FailureForwarder());
        // The thread starts inside the constructor, so the instance getInstance returns is already
        // taking tasks.
        startThread();
    }

    /**
     * The first call creates the thread with that call's context; later calls return the same
     * thread and ignore their argument.
     */
    static DispatchThread getInstance(Context context) {
        if (instance == null) {
            instance = new DispatchThread(context);
        }
        return instance;
    }

    private void enqueue(Runnable runnable) {
        taskQueue.add(runnable);
    }

    @Override
    public void enqueueStat(Map<String, String> statParams) {
        // Copying detaches the hit from the caller's map, since StatTask mutates it later on the
        // worker thread.
        statParams = new HashMap<String, String>(statParams);
        // The enqueue time, not the execution time, becomes the hit's timestamp.
        final long currentTime = System.currentTimeMillis();
        // put to queue: time stamp 'e_dt' will be filled when task executed;
        enqueue(new StatTask(this, statParams, currentTime));
    }

    @Override
    public void dispatch() {
        enqueue(new DispatchTask(this));
    }

    @Override
    public void run() {

        try {
            // Delays the first task by 300 ms after start; an interrupt here only logs and goes on
            // into the loop.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            DebugLog.warning("sleep interrupted in TCUThread initialize");
        }

        while (!stopped) {
            try {
                // Blocks until a task arrives; an interrupt is logged by the first catch and the
                // loop waits again.
                Runnable nextTask = (Runnable) taskQueue.take();
                if (!this.paused) {
                    nextTask.run();
                }
            } catch (InterruptedException e) {
                DebugLog.info(e.toString());
            } catch (Throwable t) {
                DebugLog.error("Error on TCAThreadV2: " + HitUtils.stackTraceToString(t));
                DebugLog.error("TCU is shutting down.");
                paused = true;
                stopped = true;
            }
        }
    }

    private void startThread() {
        start();
    }

    /**
     * Returns null for a null type. Named types get fixed endpoints whose language label is set
     * with replace, which rewrites every occurrence, so for English "gift_stat" both the host
     * label and the path segment change.
     */
    static String getUrlForHitType(String hitType, Language language) {
        if (hitType == null) {
            return null;
        }
        boolean isCn = language == Language.CHINESE;
        String prefix = isCn ? "cn" : "en";
        String suffix2 = "";
        // suffix2 is used only by the default scheme; "app" shares the "event" suffix, and unknown
        // types get an empty one.
        if (hitType.equals("fail")) {
            suffix2 = "fail";
        } else if (hitType.equals("fc")) {
            suffix2 = "fc";
        } else if (hitType.equals("event")) {
            suffix2 = "event";
        } else if (hitType.equals("app")) {
            suffix2 = "event";
        }
        String url;
        if ("cku_stat".equals(hitType)) {
            url = "http://cn.alpha.example/cku22/home";
            if (!isCn) {
                url = url.replace("cn", prefix);
            }
        } else if ("not_ads_stat".equals(hitType)) {
            url = "http://en.beta.example/enmsg20/inform";
            if (isCn) {
                url = url.replace("en", prefix);
            }
        } else if ("gift_stat".equals(hitType)) {
            url = "http://cngg.gamma.example/cngift20/home";
            if (!isCn) {
                url = url.replace("cn", prefix);
            }
        } else if ("open_stat".equals(hitType)) {
            url = "http://cnopen.gamma.example/open21/inform";
            if (!isCn) {
                url = url.replace("cn", prefix);
            }
        } else if ("exit_stat".equals(hitType)) {
            url = "http://cnexit.gamma.example/exit21/inform";
            if (!isCn) {
                url = url.replace("cn", prefix);
            }
        } else if ("not2_ads_stat".equals(hitType)) {
            url = "http://en.beta.example/msgcku22/home";
            if (isCn) {
                url = url.replace("en", prefix);
            }
        } else if ("weixin_share".equals(hitType)) {
            // No language swap here; the same holds for mm_iap_stat.
            url = "http://cnsns.gamma.example/sns21/wx";
        } else if ("in_app_col".equals(hitType)) {
            url = "http://cninapp.gamma.example/inapp23/home/inapp";
            if (!isCn) {
                url = url.replace("cn", prefix);
            }
        } else if ("in_tcu_col".equals(hitType)) {
            url = "http://cninapp.gamma.example/inapp23/home/intcu";
            if (!isCn) {
                url = url.replace("cn", prefix);
            }
        }
        
        else if ("mm_iap_stat".equals(hitType)) {
            url = "http://mm.gamma.example/mm10/ord";
        }
        
        // default url scheme, compatible with old data
        else {
            // Example: hitType "app" in English fills {PLANG} with "en", {PSDP} with "event" and
            // {PTYPE} with "app"; an unknown type "foo" leaves {PSDP} empty.
            url = "http://{PLANG}{PSDP}.gamma.example/{PLANG}log20/home/{PTYPE}".replace("{PLANG}", prefix)
                    .replace("{PTYPE}", hitType).replace("{PSDP}", suffix2);
        }
        
        return url;
    }
}
