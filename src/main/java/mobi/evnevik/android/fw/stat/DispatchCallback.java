/*
 * Drives periodic flushing: when the StatManager handler delivers message 1000 carrying
 * dispatchToken, it requests a dispatch and posts the same message again dispatchInterval seconds
 * later, so one message keeps the timer going. Every message is reported as handled.
 */
package mobi.evnevik.android.fw.stat;

import android.os.Handler;
import android.os.Message;

class DispatchCallback implements Handler.Callback {

    final StatManager owner;

    DispatchCallback(StatManager statManager) {
        this.owner = statManager;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Dispatch on its own thread
        if (1000 == msg.what && StatManager.dispatchToken.equals(msg.obj)) {
            owner.dispatch();
            if (owner.dispatchInterval > 0) {
                owner.handler.sendMessageDelayed(
                        owner.handler.obtainMessage(1000, StatManager.dispatchToken),
                        owner.dispatchInterval * 1000);
            }
        }
        return true;
    }

}
