package mobi.evnevik.android.fw.download;

/**
 * A queued task that marks the end of a download batch.
 */
interface BatchEndMarker extends Runnable {
}
