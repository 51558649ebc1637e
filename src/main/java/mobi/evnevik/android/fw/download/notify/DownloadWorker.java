/*
 * Runs on its own thread: it fetches the URL into the apk folder under HitUtils.rootDir in 10 KB
 * chunks, posts progress codes, and closes the streams and connection in finally. Every message
 * carries the worker as its obj, which lets cancel take back any message the handler has not
 * handled yet. send and cancel share the worker's lock, so once cancel returns, no further message
 * can be posted.
 */
package mobi.evnevik.android.fw.download.notify;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.evnevik.android.fw.resource.HitUtils;
import mobi.evnevik.android.fw.stat.CommonUtils;

/**
 * Downloads one APK to external storage. Progress goes to the handler as the message code: 0-99
 * while downloading, 100 when complete, -100 when the download failed; none once cancelled.
 */
class DownloadWorker extends Thread {
	private final Handler handler;
	private final String url;
	private final String fileName;
	private volatile boolean cancelled = false;
	private String localPath;

	DownloadWorker(Context context, Handler handler, String url, String fileName) {
		super("TCDNWorker");
		this.handler = handler;
		this.url = url;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		HttpURLConnection connection = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			// An existing file of the same name is overwritten, since FileOutputStream truncates
			// it.
			File dir = new File(HitUtils.rootDir, "apk");
			dir.mkdirs();
			File target = new File(dir, fileName);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(60 * 1000);
			connection.setReadTimeout(60 * 1000);
			int sc = connection.getResponseCode();
			if (sc != HttpURLConnection.HTTP_OK) {
				throw new IOException("status code: " + sc);
			}
			long length = connection.getContentLength();
			is = connection.getInputStream();
			os = new FileOutputStream(target);
			byte[] data = new byte[10240];
			long done = 0;
			int shown = -1;
			int rb;
			// cancelled is checked before each read, so a cancel stops the loop at the next chunk
			// at the latest.
			while (!cancelled && (rb = is.read(data)) != -1) {
				os.write(data, 0, rb);
				done += rb;
				// 100 is kept for the end, when the whole file is on storage.
				int progress = length > 0 ? (int) (done * 99 / length) : 0;
				// Only changes are sent. shown starts at -1, so the first chunk always reports:
				// e.g. for a 1000-byte file after 505 bytes, 505*99/1000 = 49. Without a
				// Content-Length (-1), every chunk gives 0, so a single message is sent.
				if (progress != shown) {
					shown = progress;
					send(progress);
				}
			}
			if (!cancelled) {
				// localPath is set before 100 is posted, so a handler that acts on 100 can read
				// getLocalPath.
				localPath = target.getAbsolutePath();
				send(100);
			}
		} catch (Exception e) {
			// Any failure, including a non-200 status or a 60 s timeout, becomes -100; after a
			// cancel, send drops it.
			send(-100);
		} finally {
			CommonUtils.closeQuietly(is);
			CommonUtils.closeQuietly(os);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Sends a progress code unless cancelled, as the worker's own message. */
	private synchronized void send(int progress) {
		if (!cancelled) {
			handler.sendMessage(handler.obtainMessage(progress, this));
		}
	}

	/** Stops the download: nothing more is sent, and what is still queued is taken back. */
	public synchronized void cancel() {
		cancelled = true;
		// Messages are matched by their obj token, which send sets to this worker.
		handler.removeCallbacksAndMessages(this);
		interrupt();
	}

	public String getLocalPath() {
		return localPath;
	}
}
