/*
 * Collects statistics hits from app code, hands them to the DispatchThread worker and schedules
 * periodic flushes on the main looper. setContext initializes once: it checks for a first install
 * and installs a CrashReporter as the default uncaught-exception handler. It then gets the
 * dispatcher, enqueues any install and event hits and the pending dispatch, and starts the timer
 * that DispatchCallback keeps rearming. Each track method copies the caller's map, adds a hitType
 * and often an "iv" and the current ad id, and enqueues it. Some also call dispatch() so the hit
 * is flushed at once instead of waiting for the timer.
 */
package mobi.evnevik.android.fw.stat;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import mobi.evnevik.android.fw.DateHelper;
import mobi.evnevik.android.fw.cku.CkuManager;
import mobi.evnevik.android.fw.resource.CrashReporter;
import mobi.evnevik.android.fw.resource.DebugLog;

/**
 * Process-wide statistics front end. Every track and report method needs setContext first; before
 * that it only logs an error and drops the hit. dispatch() is the exception: it records the
 * request in flushPending.
 */
public class StatManager {
    private static StatManager instance;
    /**
     * Messages with what 1000 count as timer ticks only when they carry this exact object, and
     * removeMessages uses it to cancel just those.
     */
    static final Object dispatchToken = new Object();
    private Context context;
    private CrashReporter crashHandler;
    private Dispatcher dispatcher;

    /**
     * Dispatch interval in seconds. Use 0 to disable automatic periodic
     * dispatch.
     */
    int dispatchInterval = 1800;
    /**
     * Created by startDispatchTimer on the main looper and null until setContext succeeds;
     * setDispatchInterval uses that to tell whether the timer exists.
     */
    Handler handler;
    /**
     * Starts true, so the first setContext always issues one dispatch even if dispatch() was
     * never called. Nothing in this class sets it back to false.
     */
    private boolean flushPending = true;
    /**
     * True when the "appInstallDt" file is missing from app storage; this class only reads that
     * file.
     */
    private boolean firstInstall = false;

    public static StatManager getInstance() {
        if (instance == null) {
            instance = new StatManager();
        }
        return instance;
    }

    private StatManager() {
    }

    /**
     * Must run after context is set and before initComponents, which reads firstInstall.
     */
    private void checkFirstInstall() {
        File appInstallDt = context.getFileStreamPath("appInstallDt");
        if (!appInstallDt.exists()) {
            firstInstall = true;
        }
    }

    private void initComponents() {
        // The reporter receives the handler it replaces, and is then installed process-wide.
        this.crashHandler = new CrashReporter(context, this,
                Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        this.dispatcher = DispatchThread.getInstance(context);
        if (firstInstall) {
            trackAppInstall();
            // On a first install, an event hit is also sent when DateHelper reports a day change,
            // and the date is then saved.
            if (DateHelper.isDayChanged(context)) {
                trackEvent();
                DateHelper.saveLastEventDt(context);
            }
        }
        // Because flushPending starts true, this always enqueues a dispatch, after the install and
        // event hits, so the flush includes them.
        if (flushPending) {
            dispatcher.dispatch();
        }
    }

    private void startDispatchTimer() {
        handler = new Handler(context.getMainLooper(), new DispatchCallback(this));
        if (dispatchInterval > 0) {
            // Example: the default 1800 seconds posts the first tick 1,800,000 ms after
            // setContext.
            handler.sendMessageDelayed(handler.obtainMessage(1000, dispatchToken), dispatchInterval
                    * 1000);
        }
    }

    /**
     * Set the dispatch interval in seconds. If you set it to 0 then this
     * would stop the dispatch timer. If you set it larger than 0 then the
     * dispatch timer is started, and subsequent calls to this method restart
     * it based on the new interval.
     */
    public synchronized void setDispatchInterval(int dispatchInterval) {
        if (handler == null) {
            DebugLog.printWarning("Need to call setContext() and be in fallback mode to start dispatch.");
            this.dispatchInterval = dispatchInterval;
        } else {
            // The timer only reschedules itself for a positive interval, so only a positive old
            // interval can leave a tick pending. For example, changing 1800 to 60 cancels the
            // pending tick and posts a new one 60,000 ms out.
            if (this.dispatchInterval > 0) {
                handler.removeMessages(1000, dispatchToken);
            }
            this.dispatchInterval = dispatchInterval;
            if (dispatchInterval > 0) {
                handler.sendMessageDelayed(handler.obtainMessage(1000, dispatchToken),
                        dispatchInterval * 1000);
            }
        }

    }

    /**
     * Reached from FailureForwarder when the hit queue reports an event; turns it into a "fail"
     * hit without forcing a flush.
     */
    synchronized void reportFailure(int rcode, String errmsg, String esource) {
        if (context == null) {
            DebugLog.error("You should call setContext(Context) after getInstance()");
        } else {
            Map<String, String> failureHit = new HashMap<String, String>();
            failureHit.put("hitType", "fail");
            failureHit.put("rcode", String.valueOf(rcode));
            failureHit.put("errmsg", errmsg);
            failureHit.put("esource", esource);
            dispatcher.enqueueStat(failureHit);
        }
    }

    public synchronized void setContext(Context context) {
        if (context == null) {
            DebugLog.error("Context cannot be null");
        } else if (this.context == null) {
            this.context = context.getApplicationContext();
            checkFirstInstall();
            initComponents();
            startDispatchTimer();
        }
    }

    public synchronized void reportCrash(String errmsg) {
        if (context == null) {
            DebugLog.error("You should call setContext(Context) after getInstance()");
        } else {
            Map<String, String> crashHit = new HashMap<String, String>();
            crashHit.put("hitType", "fc");
            crashHit.put("errmsg", errmsg);
            // Enqueued before dispatch(), so the FIFO worker runs this hit's StatTask before the
            // flush.
            dispatcher.enqueueStat(crashHit);
            dispatch();
        }
    }

    public synchronized void trackCkuStat(Map<String, String> statParams) {
        if (context == null) {
            DebugLog.error("You should call setContext(Context) after getInstance()");
        } else {
            // Copying leaves the caller's map unchanged; a null map throws NullPointerException
            // here, as in every track method that takes a map.
            statParams = new HashMap<String, String>(statParams);
            statParams.put("hitType", "cku_stat");
            statParams.put("iv", "2.2");
            dispatcher.enqueueStat(statParams);
            dispatch();
        }
    }

    public synchronized void trackEvent() {
        if (context == null) {
            DebugLog.error("You should call setContext(Context) after getInstance()");
        } else {
            Map<String, String> eventParams = new HashMap<String, String>();
            // No "iv" is set here, so StatTask fills in its default "2.0".
            eventParams.put("hitType", "event");
            dispatcher.enqueueStat(eventParams);
        }
    }

    public synchronized void trackNotAdsStat(Map<String, String> statParams) {
        if (context == null) {
            DebugLog.error("You should call setContext(Context) after getInstance()");
        } else {
            statParams = new HashMap<String, String>(statParams);
            statParams.put("hitType", "not_ads_stat");
            dispatcher.enqueueStat(statParams);
        }
    }

    synchronized void trackAppInstall() {
        if (context == null) {
            DebugLog.error("You should call setContext(Context) after getInstance()");
        } else {
            Map<String, String> installParams = new HashMap<String, String>();
            // The "app" type uses the default URL scheme with the "event" host suffix.
            installParams.put("hitType", "app");
            dispatcher.enqueueStat(installParams);
        }
    }

    public synchronized void trackNot2AdsStat(Map<String, String> statParams) {
        if (context == null) {
            DebugLog.error("You should call setContext(Context) after getInstance()");
        } else {
            statParams = new HashMap<String, String>(statParams);
            statParams.put("hitType", "not2_ads_stat");
            dispatcher.enqueueStat(statParams);
        }
    }

    /**
     * Without a dispatcher the request is remembered and carried out once setContext runs.
     */
    public synchronized void dispatch() {
        // dispatcher is set only in initComponents, so null here means setContext has not yet run.
        if (dispatcher == null) {
            DebugLog.printWarning("dispatch call queued.  Need to call TCUManager.getInstance().setContext().");
            // defer this call.
            this.flushPending = true;
        } else {
            dispatcher.dispatch();
        }
    }

    public synchronized void trackGiftStat(Map<String, String> statParams) {
        if (context == null) {
            DebugLog.error("You should call setContext(Context) after getInstance()");
        } else {
            statParams = new HashMap<String, String>(statParams);
            statParams.put("hitType", "gift_stat");
            statParams.put("iv", "2.0");
            // Adds the ad id CkuManager reports at call time as "clientadv".
            String currentId = CkuManager.getInstance().getCurrentAdId();
            statParams.put("clientadv", currentId);
            dispatcher.enqueueStat(statParams);
            dispatch();
        }
    }

    public synchronized void trackOpenStat(Map<String, String> statParams) {
        if (context == null) {
            DebugLog.error("You should call setContext(Context) after getInstance()");
        } else {
            statParams = new HashMap<String, String>(statParams);
            statParams.put("hitType", "open_stat");
            statParams.put("iv", "2.1");
            String currentId = CkuManager.getInstance().getCurrentAdId();
            statParams.put("clientadv", currentId);
            dispatcher.enqueueStat(statParams);
            dispatch();
        }
    }

    public synchronized void trackExitStat(Map<String, String> statParams) {
        if (context == null) {
            DebugLog.error("You should call setContext(Context) after getInstance()");
        } else {
            statParams = new HashMap<String, String>(statParams);
            statParams.put("hitType", "exit_stat");
            statParams.put("iv", "2.1");
            String currentId = CkuManager.getInstance().getCurrentAdId();
            statParams.put("clientadv", currentId);
            dispatcher.enqueueStat(statParams);
            dispatch();
        }
    }

    public synchronized void trackWeixinShare(Map<String, String> statParams) {
        if (context == null) {
            DebugLog.error("You should call setContext(Context) after getInstance()");
        } else {
            statParams = new HashMap<String, String>(statParams);
            statParams.put("hitType", "weixin_share");
            statParams.put("iv", "2.1");
            String currentId = CkuManager.getInstance().getCurrentAdId();
            statParams.put("clientadv", currentId);
            // Unlike the gift, open and exit hits, this one waits for the timer or the next
            // explicit dispatch.
            dispatcher.enqueueStat(statParams);
        }
    }

    public synchronized void trackInAppCollect(Map<String, String> statParams) {
        if (context == null) {
            DebugLog.error("You should call setContext(Context) after getInstance()");
        } else {
            statParams = new HashMap<String, String>(statParams);
            statParams.put("hitType", "in_app_col");
            statParams.put("iv", "2.3");
            dispatcher.enqueueStat(statParams);
        }
    }

    public synchronized void trackInTcuCollect(Map<String, String> statParams) {
        if (context == null) {
            DebugLog.error("You should call setContext(Context) after getInstance()");
        } else {
            statParams = new HashMap<String, String>(statParams);
            statParams.put("hitType", "in_tcu_col");
            statParams.put("iv", "2.3");
            dispatcher.enqueueStat(statParams);
        }
    }

    public synchronized void trackMmIapStat(Map<String, String> statParams) {
        if (context == null) {
            DebugLog.error("You should call setContext(Context) after getInstance()");
        } else {
            statParams = new HashMap<String, String>(statParams);
            // No "iv" here, so the default "2.0" applies.
            statParams.put("hitType", "mm_iap_stat");

            String currentId = CkuManager.getInstance().getCurrentAdId();
            statParams.put("clientadv", currentId);
            dispatcher.enqueueStat(statParams);
        }
    }
}
