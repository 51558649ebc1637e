/*
 * Relays each event from the hit queue it is given to StatManager.reportFailure, which records it
 * as a "fail" hit.
 */
package mobi.evnevik.android.fw.stat;

import mobi.evnevik.android.fw.resource.EventListener;

class FailureForwarder implements EventListener {
    @Override
    public void onEvent(int rcode, String errmsg, String esource) {
        StatManager.getInstance().reportFailure(rcode, errmsg, esource);
    }
}
