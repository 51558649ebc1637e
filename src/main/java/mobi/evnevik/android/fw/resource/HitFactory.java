package mobi.evnevik.android.fw.resource;

import java.util.Map;

public interface HitFactory {
    /**
     * Creates a hit from the given parameters and dispatches it.
     * 
     * @param params contains the hit
     * @param sentTimeInMs
     * @param path
     */
    HitResult createHit(Map<String, String> params, long sentTimeInMs, String path);
}
