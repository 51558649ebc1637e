/*
 * Drives one CKU request cycle and keeps the promotion lists that come out of it. setContext must
 * come first: it creates the shared worker thread, registers this object as its listener and
 * builds a main-thread handler. sendRequest queues a request tagged with a fresh random task id.
 * onHitSent then queues the response for parsing, and onTaskFinished stores the parsed config and
 * filters the gift, open and exit lists. It also notifies the callback and posts a message so that
 * CkuMessageHandler shows the dialog. Results whose id differs from the current taskId are
 * ignored.
 */
package mobi.evnevik.android.fw.cku;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mobi.evnevik.android.fw.TCUManager;
import mobi.evnevik.android.fw.TCUManager.TC_GIFT_CATEGORY;
import mobi.evnevik.android.fw.stat.CommonUtils;
import mobi.evnevik.android.fw.not.NotDetailResponse;
import mobi.evnevik.android.fw.resource.AssetLoader;
import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.HitListener;
import mobi.evnevik.android.fw.resource.HitResult;
import mobi.evnevik.android.fw.resource.HitUtils;
import mobi.evnevik.android.fw.resource.Language;
import mobi.evnevik.android.fw.resource.SessionListener;
import mobi.evnevik.android.fw.resource.TaskResult;
import mobi.evnevik.android.fw.resource.model.ActionConfig;
import mobi.evnevik.android.fw.resource.model.AdItem;
import mobi.evnevik.android.fw.resource.model.RequestInfo;

public class CkuManager implements HitListener {
    /**
     * Lazily created in getInstance without synchronization.
     */
    private static CkuManager instance = null;
    private Context context;
    private SessionListener requester;
    /**
     * Guards copies into ctrl and the clearing of exitList. It is also the token placed in the
     * parse-finished message, which CkuMessageHandler checks before acting.
     */
    static final Object lock = new Object();
    private ActionConfig ctrl;
    private RequestInfo baseInfo;
    private RequestInfo remoteBaseInfo;
    /**
     * Both volatile fields are written on the worker thread in onTaskFinished and read by
     * setCallback on the caller's thread.
     */
    private volatile TCUManager.GIFTStateCallBack callback;
    private volatile boolean parsed;
    private Language region;// 地区
    Handler handler;
    CkuResponse response;
    /**
     * Random per request; only results carrying this id are processed, so the newest request
     * supersedes any still in flight.
     */
    private long taskId = -1;
    Activity activity;
    private List giftList;
    private List openList;
    private List exitList;
    /**
     * Stays "-1" until filterAdItems loads a data store, then holds that store's detail version.
     */
    private String currentAdId = "-1";
   
    /**
     * 创建请求工作线程 
     */
    private void initWorker() {
        // The worker thread is a process-wide singleton; registering here routes its hit and task
        // results back to this manager.
        requester = CkuWorkerThread.getInstance(context);
        // 设置监听器 
        if (requester instanceof CkuWorkerThread) {
            ((CkuWorkerThread) requester).setListener(this);
        }
        // The empty ActionConfig is the target that saveConfig later copies each parsed config
        // into.
        AssetLoader.copyDataStores(context);
        ctrl = new ActionConfig();
    }

    /**
     * 创建运行在主线程上的 Handler
     */   
    private void initHandler() {
        // Bound to the main looper so that the parse-finished message and the dialog task run on
        // the UI thread.
        handler = new Handler(context.getMainLooper(), new CkuMessageHandler(this));
    }

    private void clearExitList() {
        synchronized (lock) {
            if (exitList != null) {
                exitList.clear();
            }
        }
    }

    /**
     * A list is built only when the category's shareHint is "1"; otherwise the result is null.
     * Gift and open entries need their icon file, and exit entries need their image file.
     */
    private List selectCategoryList(ActionConfig ctrl, TC_GIFT_CATEGORY category) {
        List lst = null;
        if (ctrl == null) {
            return lst;
        }
        switch (category) {
            case GIFT:
                if (ctrl.getGift() == null || !"1".equals(ctrl.getGift().getShareHint())) {
                    break;
                }
                lst = filterAdItems(ctrl.getGift().getOrder(), true);
                break;
            case OPEN:
                if (ctrl.getOpen() == null || !"1".equals(ctrl.getOpen().getShareHint())) {
                    break;
                }
                lst = filterAdItems(ctrl.getOpen().getOrder(), true);
                break;
            case EXIT:
                if (ctrl.getExit() == null || !"1".equals(ctrl.getExit().getShareHint())) {
                    break;
                }
                lst = filterAdItems(ctrl.getExit().getOrder(), false);
                break;
        }
        return lst;
    }
    
    /**
     * Returns null for a null or empty id array. Otherwise it returns the ad items in adRids order
     * that are named, have a package, are not installed and whose asset file (named by the MD5 of
     * its URL) exists. Example: order ["a","b","c"], with "a" installed and "b"'s file missing,
     * gives [c]. An id repeated in adRids yields the item twice. Loading the store also sets
     * remoteBaseInfo and currentAdId.
     */
    private List filterAdItems(String[] adRids, boolean iconWanted) {
        List lst = new ArrayList();
        if (adRids == null) {
            lst = null;
        } else if (adRids.length == 0) {
            lst = null;
        } else {
            NotDetailResponse detail = HitUtils.loadDataStore(context, true, region);
            if (detail != null) {
                if (detail.getDetail() != null) {
                    remoteBaseInfo = new RequestInfo(detail.getBase());
                    currentAdId = detail.getDetail().getVersion();
                    List list = detail.getDetail().getList();
                    if (list != null) {
                        DebugLog.info("List size: " + list.size());
                    }
                    if ((adRids.length > 0) && (list != null)) {
                        // save adrid <-> adItem
                        Map<String, AdItem> map = new HashMap<String, AdItem>();
                        for (int i = 0; i < list.size(); i++) {
                            AdItem item = (AdItem) list.get(i);
                            if (!TextUtils.isEmpty(item.getAdId())) {
                                // Items with the same ad id overwrite earlier ones, so the last
                                // one in the store wins.
                                map.put(item.getAdId(), item);
                            }
                        }
                        
                        // check exitence of icon
                        for (int i = 0; i < adRids.length; i++) {
                            boolean exists = false;
                            if (TextUtils.isEmpty(adRids[i])) {
                                continue;
                            }
                            AdItem item = map.get(adRids[i]);
                            if (item == null || TextUtils.isEmpty(item.getPkg())
                                    || CommonUtils.isAppInstalled(context, item.getPkg())) {
                                continue;
                            }
                            // The MD5 of the item's icon or image URL is the file name looked up
                            // by AssetLoader.exists2.
                            if (iconWanted) {
                                String path = CommonUtils.md5(item.getIcon());
                                exists = AssetLoader.exists2(context, path);
                            } else {
                                String path = CommonUtils.md5(item.getImg());
                                exists = AssetLoader.exists2(context, path);
                            }
                            if (exists) {
                                lst.add(item);
                            }
                        }
                        map.clear();
                    }
                }
            }
        }
        return lst;
    }

    /**
     * 获取单例
     */
    public static CkuManager getInstance() {
        if (instance == null) {
            instance = new CkuManager();
        }
        return instance;
    }

    private CkuManager() {
    }

    /**
     * Plain start sends req_type "1"; the rid variants send "-2" and pass the rid as rid_n2.
     */
    public synchronized void start(Activity activity) {
        sendRequest(activity, "1", null, null);
    }

    public synchronized void startWithRid(Activity activity, String rid) {
        sendRequest(activity, "-2", rid, null);
    }
    
    public synchronized void startWithRidParams(Activity activity, String rid, Map params) {
        sendRequest(activity, "-2", rid, params);
    }

    public synchronized void startWithParams(Activity activity, Map params) {
        sendRequest(activity, "1", null, params);
    }

    @SuppressWarnings("unchecked")
    private synchronized void sendRequest(Activity activity, String reqType, String rid, Map params) {

        // setContext must have been called first; otherwise the request is dropped.
        if (this.context == null) {
            DebugLog.error("You should call setContext(Context) after getInstance()");
            return;
        }
        // Resetting parsed keeps setCallback from reporting the previous lists before the new
        // response is parsed. Only the exit list is cleared here.
        parsed = false;
        clearExitList();
        this.activity = activity;
        // A new id makes onHitSent and onTaskFinished drop any results from earlier requests.
        taskId = new Random().nextLong();
        region = HitUtils.getAppLanguage(context);
        Map map = new HashMap();
        // Caller params are copied first, so the fixed keys put below replace any caller values
        // with the same names.
        if (params != null) {
            if (!params.isEmpty()) {
                map.putAll(params);
            }
        }
        map.put("hitType", "cku");
        map.put("req_type", reqType);
        map.put("clientadv", AssetLoader.loadConfigText(context, region));

        // Counters are bumped with false here and with true when the dialog task runs; the
        // returned counts go out as action and daction.
        int action = HitUtils.incrementActionCount(context, false);
        map.put("action", String.valueOf(action));
        action = HitUtils.incrementDailyActionCount(context, false);
        map.put("daction", String.valueOf(action));
        if (!TextUtils.isEmpty(rid)) {
            map.put("rid_n2", rid);
        }

        map.put("task_id", String.valueOf(taskId));
        map.put("iv", "2.2");
        // launch in worker thread
        DebugLog.info("task(" + HitUtils.getHitType(map) + ") start, id: " + taskId);
        // Runs asynchronously on the worker thread; the answer comes back through onHitSent.
        requester.enqueueRequest(map);
    }

    private void saveConfig(ActionConfig ctrl) {
        if (ctrl != null) {
            synchronized (lock) {
                // Copies into the existing config under lock instead of replacing the reference.
                this.ctrl.copyFrom(ctrl);
            }
        }
    }

    public boolean isChinese() {
        return region == Language.CHINESE;
    }

    /**
     * 设置上下文
     */
    public synchronized void setContext(Context context) {
        if (context == null) {
            DebugLog.error("Context cannot be null");
            return;
        }
        // Only the first non-null context is used; its application context is kept, and later
        // calls change nothing.
        if (this.context == null) {
            this.context = context.getApplicationContext();
            initWorker();
            initHandler();
        }
    }

    /**
     * Queues the raw response text for parsing on the worker thread, keeping the request's task id
     * so that onTaskFinished can match it.
     */
    synchronized void postResponse(String hitType, long taskId, String content, long costTime) {
        if (context == null) {
            DebugLog.error("You should call setContext(Context) after getInstance()");
            return;
        }
        Map map = new HashMap();
        map.put("hitType", hitType);
        map.put("task_id", String.valueOf(taskId));
        map.put("resp_content", content);
        map.put("inter_time", String.valueOf(costTime));

        // launch in worker thread
        DebugLog.info("task(" + HitUtils.getHitType(map) + ") start, id: " + this.taskId);
        requester.enqueueParse(map);
    }

    public void setCallback(TCUManager.GIFTStateCallBack callback) {
        this.callback = callback;
        // A callback registered after parsing gets the gift notification at once; the open
        // notification is not replayed.
        if (this.callback != null && parsed && hasGiftItems()) {
            this.callback.onGIFTStateChange(true);
        }
    }

    /**
     * <p>请求发送结束时的回调</p>
     */
    @Override
    public void onHitSent(HitResult hitResult, String hitType, long id) {
        // Called on the worker thread; failed hits and hits for a stale task id are dropped.
        if (hitResult == null) {
            return;
        }
        if (hitResult.isSuccess() && "cku".equals(hitType) && id == taskId) {
            postResponse("cku_parse", id, hitResult.getResponse(), hitResult.getInteractionTime());
        }
    }

    @Override
    public void onTaskFinished(TaskResult taskResult, String hitType, long id) {
        // Accepts only the parse result of the current task; a failed parse gives a null result
        // and stops here.
        if (!("cku_parse".equals(hitType) && id == taskId)) {
            return;
        }
        if (taskResult == null) {
            return;
        }
        DebugLog.info(taskResult.toString());
        response = (CkuResponse) taskResult;
        saveConfig(response.getDCtrl());
        baseInfo = new RequestInfo(response.getBaseInfo());
        // Each list is rebuilt from the merged config, and every call reloads the local data
        // store.
        giftList = selectCategoryList(ctrl, TC_GIFT_CATEGORY.GIFT);
        openList = selectCategoryList(ctrl, TC_GIFT_CATEGORY.OPEN);
        this.exitList = selectCategoryList(ctrl, TC_GIFT_CATEGORY.EXIT);

        boolean hasGift = hasGiftItems();
        boolean hasOpen = hasOpenItems();

        // Marked parsed before the callbacks fire, so a setCallback racing with this sees the new
        // lists.
        parsed = true;
        if (hasGift && callback != null) {
            callback.onGIFTStateChange(true);
        }
        if (hasOpen && callback != null) {
            callback.onOPENStateChange(true);
        }
        // 通知主线程解析已完成
        Message message = Message.obtain();
        // The lock object serves as the token CkuMessageHandler compares against before showing
        // the dialog.
        message.obj = lock;
        message.what = CkuMessageHandler.MESSAGE_WHAT_PARSE_FINISHED;
        handler.sendMessage(message);
    }

    public RequestInfo getBaseInfo() {
        return baseInfo;
    }

    public RequestInfo getRemoteBaseInfo() {
        return remoteBaseInfo;
    }

    /**
     * Null and empty lists both count as no items.
     */
    public boolean hasGiftItems() {
        return giftList == null || giftList.size() == 0 ? false : true;
    }

    public boolean hasOpenItems() {
        return openList == null || openList.size() == 0 ? false : true;
    }

    public boolean hasExitItems() {
        return exitList == null || exitList.size() == 0 ? false : true;
    }

    public String getCurrentAdId() {
        return currentAdId;
    }

    public List getGiftList() {
        return giftList;
    }
    
    public List getOpenList() {
        return openList;
    }

    public List getExitList() {
        return exitList;
    }
   
}
