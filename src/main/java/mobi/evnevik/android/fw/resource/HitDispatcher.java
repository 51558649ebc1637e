/*
 * Turns a parameter map into a HitData and sends it at once through an HttpHitSender built on the
 * application context. createHit decides whether there is a destination, and subclasses supply a
 * default path for each hit type. dispatchHit sends only while the network is available, so the
 * result is null when the path is empty, the network is down or the sender returns nothing.
 */
package mobi.evnevik.android.fw.resource;

import android.content.Context;

import java.util.Map;

public abstract class HitDispatcher implements HitFactory {
    private HitSender sender;
    private Context context;
    protected HitDispatcher(Context context) {
        this.context = context.getApplicationContext();
        sender = new HttpHitSender(this, createClientProvider(), this.context);
    }

    private HttpClientProvider createClientProvider() {
        return new DefaultClientProvider(this);
    }
    protected abstract String getDefaultPath(String hitType);

    @Override
    public HitResult createHit(Map<String, String> params, long queueTime, String path) {
        HitData h = new HitData(HitUtils.buildQueryString(params), -1, queueTime);
        h.setHitType(HitUtils.getHitType(params));
        // The hit's URL is the path exactly as passed, null included; the default path looked up
        // below only decides whether to send and is never written back into the hit.
        h.setUrl(path);
        HitResult hitResult = null;

        // Without an explicit path, the default path for the hit type decides whether to send.
        if (path == null) {
        	path = getDefaultPath(HitUtils.getHitType(params));
        }

        if (path.length() != 0) {
            hitResult = dispatchHit(h);
        } else {
            DebugLog.warning("empty path: not sending hit");
        }

        return hitResult;
    }

    public HitResult dispatchHit(HitData h) {
        HitResult hitResult = null;
        DebugLog.verbose("dispatch running...");

        if (sender.isEnabled()) {
            if (h == null) {
                DebugLog.verbose("...nothing to dispatch");
            } else {
                hitResult = sender.sendHit(h);
            }
        }
        
        return hitResult;
    }
}
