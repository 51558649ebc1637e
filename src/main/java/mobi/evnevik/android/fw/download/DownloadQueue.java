/*
 * Contract for queuing downloads described by raw parameter maps and marking where batches end.
 */
package mobi.evnevik.android.fw.download;

import java.util.Map;

/**
 * Queue of file downloads run one after another.
 */
public interface DownloadQueue {
	void enqueueDownload(Map parms);

	/**
	 * Marks the end of a batch: the listener hears onBatchDone once every download queued
	 * before has run.
	 */
	void onAllDone();
}
