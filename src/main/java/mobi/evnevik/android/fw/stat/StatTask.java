/*
 * Builds one hit on the dispatch thread. It picks the language, fills app, device and
 * type-specific fields into the map, and adds a default "iv" and the enqueue time as "e_dt". It
 * then queues the hit on the shared statSender with the URL for its type and language.
 */
package mobi.evnevik.android.fw.stat;

import android.os.SystemClock;

import java.util.Map;

import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.HitUtils;
import mobi.evnevik.android.fw.resource.Language;

class StatTask implements Runnable {
    final DispatchThread owner;
    private final Map statParams;
    private final long timestamp;

    StatTask(DispatchThread dispatchThread, Map params, long currentTime) {
        this.owner = dispatchThread;
        this.statParams = params;
        this.timestamp = currentTime;
    }

    @Override
    public void run() {
        String hitType =HitUtils.getHitType(statParams);
        // explicit language from the hit, otherwise the app's language
        Language lang;
        String eLang = (String) statParams.get("_l");
        if (eLang == null) {
            lang = HitUtils.getAppLanguage(owner.context);
        } else {
            // Only the exact value "cn" selects Chinese; any other value selects English.
            lang = eLang.equals("cn") ? Language.CHINESE : Language.ENGLISH;
        }
        
        DebugLog.info("task(" + hitType + ") start");
        long startTime = SystemClock.elapsedRealtime();
        // fill app info(local)
        HitUtils.fillAppInfo(owner.context, statParams);
        HitUtils.fillDeviceInfo(owner.context, statParams);
        
        HitUtils.fillByHitType(owner.context, statParams);

        // default iv when the hit has none
        HitUtils.putIfAbsent(statParams, "iv", "2.0");
        
        // put current time to hit and start to try to send hit
        statParams.put("e_dt", String.valueOf(timestamp));
        
        owner.statSender.queueHit(statParams, timestamp, DispatchThread.getUrlForHitType(hitType,lang));
        
        long endTime = SystemClock.elapsedRealtime();
        DebugLog.info("task(" + hitType + ") end, taken " + (endTime - startTime) + " ms");
    }
}
