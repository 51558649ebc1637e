/*
 * A Runnable queued by DispatchThread.dispatch. On the dispatch thread it flushes the shared hit
 * queue and logs how long the flush took, timed with the monotonic elapsed-realtime clock.
 */
package mobi.evnevik.android.fw.stat;

import android.os.SystemClock;

import mobi.evnevik.android.fw.resource.DebugLog;

class DispatchTask implements Runnable {
    final DispatchThread owner;

    DispatchTask(DispatchThread dispatchThread) {
        this.owner = dispatchThread;
    }

    @Override
    public void run() {
        DebugLog.info("Dispatch start");
        long startTime = SystemClock.elapsedRealtime();
        owner.statSender.flush();
        long endTime = SystemClock.elapsedRealtime();
        DebugLog.info("Dispatch end, take " + (endTime - startTime) + " ms");
    }
}
