/*
 * HitDispatcher whose default path for every hit type is the regional CKU server URL from
 * CkuWorkerThread.getServerUrl.
 */
package mobi.evnevik.android.fw.cku;

import android.content.Context;

import mobi.evnevik.android.fw.resource.HitDispatcher;

class CkuRequestHelper extends HitDispatcher {

    CkuRequestHelper(final Context context) {
        super(context);
    }

    @Override
    protected String getDefaultPath(String hitType) {
        return CkuWorkerThread.getServerUrl(hitType);
    }

}
