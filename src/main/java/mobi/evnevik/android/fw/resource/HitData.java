/*
 * Holds one hit on its way to the sender: the encoded query string, plus the destination URL and
 * hit type set after construction. The two times are fixed when the hit is built, and HitEncoder
 * subtracts the queue time from the send moment to get the delivery delay.
 */
package mobi.evnevik.android.fw.resource;

public class HitData {
    private String params;

    private String url;
    private String hitType;

    private final long sentTime;
    private final long queueTime;

    public HitData(String params, long sentTime, long queueTime) {
        super();
        this.params = params;
        this.sentTime = sentTime;
        this.queueTime = queueTime;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getQueueTime() {
        return queueTime;
    }

    public void setHitType(String hitType) {
        this.hitType = hitType;
    }

    public String getUrl() {
        return url;
    }

    public String getHitType() {
        return hitType;
    }

}
