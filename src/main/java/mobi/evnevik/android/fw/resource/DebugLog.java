/*
 * Sends tagged log lines to android.util.Log at five levels, each prefixed with the current
 * thread. The public methods check one static flag and return 0 without logging while it is false.
 * Otherwise they call the matching print method and pass back Log's return value. The print
 * methods log whatever the flag says.
 */
package mobi.evnevik.android.fw.resource;

public class DebugLog {
    private static boolean debugEnabled = false;
    private static final String TAG = "TCV2";

    public static boolean isEnabled() {
        return debugEnabled;
    }

    public static int debug(String msg) {
        return (debugEnabled ? printDebug(msg) : 0);
    }

    static int printDebug(String msg) {
        return android.util.Log.d(TAG, formatMessage(msg));
    }

    public static int error(String msg) {
        return (debugEnabled ? printError(msg) : 0);
    }

    static int printError(String msg) {
        return android.util.Log.e(TAG, formatMessage(msg));
    }

    public static int info(String msg) {
        return (debugEnabled ? printInfo(msg) : 0);
    }

    static int printInfo(String msg) {
        return android.util.Log.i(TAG, formatMessage(msg));
    }

    public static int verbose(String msg) {
        return (debugEnabled ? printVerbose(msg) : 0);
    }

    static int printVerbose(String msg) {
        return android.util.Log.v(TAG, formatMessage(msg));
    }

    public static int warning(String msg) {
        return (debugEnabled ? printWarning(msg) : 0);
    }

    public static int printWarning(String msg) {
        return android.util.Log.w(TAG, formatMessage(msg));
    }

    /**
     * Thread.toString gives the name, priority and group, so the message "x" on the main thread
     * logs as "Thread[main,5,main]: x".
     */
    private static String formatMessage(String msg) {
        return new StringBuilder().append(Thread.currentThread().toString())
                .append(": ").append(msg).toString();
    }
}
