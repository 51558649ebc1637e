/*
 * Callbacks for each download's outcome and for the end of a batch.
 */
package mobi.evnevik.android.fw.download;

public interface DownloadListener {
	void onDownloadResult(String fileName, boolean success, String errorMessage);

	void onBatchDone();
}
