/*
 * Runs on the main looper and, when a parse-finished message carrying CkuManager.lock arrives,
 * posts a CkuDialogTask for the manager's current activity and response.
 */
package mobi.evnevik.android.fw.cku;

import android.os.Handler;
import android.os.Message;

import mobi.evnevik.android.fw.resource.DebugLog;

class CkuMessageHandler implements Handler.Callback {
    final CkuManager owner;
    static final int MESSAGE_WHAT_PARSE_FINISHED = 1001;

    CkuMessageHandler(final CkuManager manager) {
        owner = manager;
    }

    @Override
    public boolean handleMessage(final Message message) {
        // Messages without the lock token are consumed but ignored, since the method always
        // returns true.
        if (CkuManager.lock.equals(message.obj)) {// 判断异步线程是否执行完毕
            if (message.what == MESSAGE_WHAT_PARSE_FINISHED) {
                DebugLog.info("CKU parse finished");
                owner.handler.post(new CkuDialogTask(owner.activity, owner.response));
            }
        }
        return true;
    }

}
