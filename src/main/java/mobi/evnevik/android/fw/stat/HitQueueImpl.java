/*
 * Extends HitDispatcher to hold hits in memory. queueHit builds a HitData from the params' query
 * string and hit type, using the explicit path or the per-type default URL, and flush sends each
 * hit through dispatchHit. The list is guarded by the instance lock, but sending happens outside
 * it.
 */
package mobi.evnevik.android.fw.stat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobi.evnevik.android.fw.resource.EventListener;
import mobi.evnevik.android.fw.resource.HitData;
import mobi.evnevik.android.fw.resource.HitDispatcher;
import mobi.evnevik.android.fw.resource.HitQueue;
import mobi.evnevik.android.fw.resource.HitResponse;
import mobi.evnevik.android.fw.resource.HitResult;
import mobi.evnevik.android.fw.resource.HitUtils;

/**
 * Keeps stat hits until flush sends them. A hit whose send fails is dropped and reported once to
 * the listener; a failed "fail" hit is not reported again.
 */
class HitQueueImpl extends HitDispatcher implements HitQueue {
    private final Context context;
    private final EventListener listener;
    private final List<HitData> hits = new ArrayList<HitData>();

    HitQueueImpl(Context context, EventListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String getDefaultPath(String hitType) {
        return DispatchThread.getUrlForHitType(hitType, HitUtils.getAppLanguage(context));
    }

    @Override
    public synchronized void queueHit(Map<String, String> params, long sentTimeInMs, String path) {
        HitData h = new HitData(HitUtils.buildQueryString(params), -1, sentTimeInMs);
        h.setHitType(HitUtils.getHitType(params));
        h.setUrl(path != null ? path : getDefaultPath(h.getHitType()));
        hits.add(h);
    }

    @Override
    public void flush() {
        List<HitData> sending;
        synchronized (this) {
            // Copying and clearing under the lock lets queueHit run during slow sends. Hits queued
            // meanwhile wait for the next flush, and failed ones are not put back.
            sending = new ArrayList<HitData>(hits);
            hits.clear();
        }
        for (HitData h : sending) {
            HitResult result = dispatchHit(h);
            if ((result == null || !result.isSuccess()) && !"fail".equals(h.getHitType())) {
                // A null result, or one that is not a HitResponse, is reported with code -1, and
                // String.valueOf turns a null result into "null".
                int code = result instanceof HitResponse ? ((HitResponse) result).getStatusCode() : -1;
                listener.onEvent(code, String.valueOf(result), h.getHitType());
            }
        }
    }
}
