/*
 * No-op batch-end marker; DownloadThread detects it by type and calls onBatchDone.
 */
package mobi.evnevik.android.fw.download;

class EmptyTask implements BatchEndMarker {
	
	final DownloadThread thread;
	
	EmptyTask(DownloadThread thread) {
		this.thread = thread;
	}
	
	@Override
	public void run() {
		// Do nothing
	}
}
