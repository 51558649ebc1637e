/*
 * Downloads one URL into a named file in a fixed directory on external storage. It records
 * success, the error and the HTTP status for DownloadThread, which calls run once and then reads
 * isSuccess, getError and getFileName. An existing non-empty file counts as success without any
 * network access, so repeated tasks for the same name finish at once.
 */
package mobi.evnevik.android.fw.download;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.HitUtils;

public class DownloadTask implements Runnable {
	
	/**
	 * Computed once when the class loads, from the external storage root at that moment.
	 */
	private static final String DOWNLOAD_DIR = Environment
			.getExternalStorageDirectory().getPath() + "/EvneVik/ims";
	private String url;
	private String fileName;
	private String localPath;
	private Context context;
	private boolean running;
	
	private boolean success;
	private Exception error;
	
	// 下载进度
	private int responseCode;
	/**
	 * Stays -1 unless a 200 response arrives; getContentLength itself returns -1 when the length
	 * header is absent.
	 */
	private int contentLength = -1;
	private int downloadedBytes;
	
	public DownloadTask(Context context, String url, 
			String fileName
			) {
		this.context = context;
		this.url = url;
		this.fileName = fileName;
		running = false;
		success = false;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public Exception getError() {
		return error;
	}
	
	@Override
	public void run() {
		HttpURLConnection connection = null;
		InputStream is = null;
		RandomAccessFile targetFile = null;
		
		try {
			if (!HitUtils.isExternalStorageMounted())
				throw new Exception(
				"External storage unavilable.");

			/* Create download directory if not exists. */
			File directory = new File(DOWNLOAD_DIR);
			if (!directory.exists())
				directory.mkdirs();

			/* Check if the file already exists. */
			File target = new File(directory, fileName);
			// The file name must resolve inside the directory. A name like "../x" fails, and the
			// trailing separator stops a sibling such as ".../imsfoo" from matching the ".../ims/"
			// prefix.
			String basePath = directory.getCanonicalPath() + File.separator;
			if (!target.getCanonicalPath().startsWith(basePath))
				throw new Exception("Invalid file name: " + fileName);
			
			localPath = target.getAbsolutePath();
			
			// An empty file left from an earlier run is downloaded again; only a non-empty one
			// short-circuits.
			if (target.exists() && (target.length() > 0)) {
				DebugLog.debug(fileName + "(" + url + ")" + "exists, return succeed immediately.");
				success = true;
				return; // Do not go through the rest
			}
			
			URL url = new URL(this.url);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(60 * 1000);
			connection.setReadTimeout(60 * 1000);
			connection.setRequestMethod("GET");

			int sc = connection.getResponseCode();
			this.responseCode = sc;
			// Any status other than 200, for example 404, becomes an exception whose message
			// carries the code.
			if (sc == HttpURLConnection.HTTP_OK) {
				this.contentLength = connection.getContentLength();

				// "rwd" mode writes content synchronously to the device. Writing starts at offset
				// 0 over a file that is absent or empty at this point.
				targetFile = new RandomAccessFile(target, "rwd");
				is = connection.getInputStream();
				byte[] data = new byte[10240];
				int rb;
				
				while ((rb = is.read(data)) != -1) {
					targetFile.write(data, 0, rb);
					downloadedBytes += rb;
				}
				
				success = true;
				
			}else{
				throw new Exception("status code: " + sc);
			}
			
		} catch (Exception e) {
			// Wraps every failure, so getError is non-null exactly when an exception occurred.
			error = new Exception(e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				// A partial file is deleted only if it was opened; failures before opening leave
				// no file. Close errors are swallowed so that disconnect still runs.
				if (targetFile != null) {
					targetFile.close();
					if (!success)
						new File(localPath).delete();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e) {
			}
		}
	}
}
