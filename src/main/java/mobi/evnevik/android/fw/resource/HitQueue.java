package mobi.evnevik.android.fw.resource;

import java.util.Map;

/**
 * Methods for putting {@code Hit}s on the queue for later delivery.
 */
public interface HitQueue {

    /**
     * Add the given hit data to the hit queue.
     * @param params the hit data
     */
    void queueHit(Map<String, String> params, long sentTimeInMs, String path);

    /**
     * Dispatches the queued {@code Hit}s.
     */
    void flush();

}
