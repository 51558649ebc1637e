/*
 * Resolves named resources from two places: the APK's assets under the "re/" folder, and a
 * directory on external storage given by HitUtils.imsDir, which is checked only while that storage
 * is mounted. openStream and exists2 look in assets first and fall back to the external directory.
 * copyAssetToFiles and copyDataStores copy assets into the app's private files directory. Every
 * method reports failure by returning null or false, or by doing nothing, rather than throwing.
 */
package mobi.evnevik.android.fw.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import mobi.evnevik.android.fw.not.NotDetailResponse;

public class AssetLoader {
	/**
	 * Returns an open stream that the caller must close, or null when ctx is null, path is empty,
	 * or neither location has the file.
	 */
	public static InputStream openStream(Context ctx, String path) {
		if (ctx == null || TextUtils.isEmpty(path)) {
			return null;
		}

		InputStream stream = openAsset(ctx.getAssets(), path);
		if (stream == null && existsInFiles(path)) {
			stream = openFile(path);
		}
		return stream;
	}

	/**
	 * Returns the version string from the detail of the data store that HitUtils loads for lang,
	 * or null when nothing loads or it has no detail.
	 */
	public static String loadConfigText(Context ctx, Language lang) {
		NotDetailResponse res = HitUtils.loadDataStore(ctx, true, lang);
		if (res != null && res.getDetail() != null) {
			return res.getDetail().getVersion();
		}
		return null;
	}

	public static void copyDataStores(Context ctx) {
		copyAssetToFiles(ctx, "datastore.dbt");
		copyAssetToFiles(ctx, "datastore_e.dbt");
	}

	public static boolean existsInAssets(AssetManager am, String path) {
		if (am == null || TextUtils.isEmpty(path)) {
			return false;
		}

		InputStream stream = null;
		boolean exists = false;
		try {
			// Opening the file is the only way AssetManager offers to probe for it, so the stream
			// is closed again in the finally block.
			stream = am.open("re/" + path);
			exists = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}

		return exists;
	}

	/**
	 * Parsed as (mounted && path not empty) ? exists : false, so an unmounted card or an empty
	 * path gives false without touching the disk.
	 */
	public static boolean existsInFiles(String path) {
		return HitUtils.isExternalStorageMounted()
				&& !TextUtils.isEmpty(path) ? new File(HitUtils.imsDir, path)
				.exists() : false;
	}

	private static InputStream openAsset(AssetManager am, String path) {
		if (am == null || TextUtils.isEmpty(path)) {
			return null;
		}

		InputStream stream = null;
		try {
			stream = am.open("re/" + path);
		} catch (IOException e) {
		}
		return stream;
	}

	private static InputStream openFile(String path) {
		if (!HitUtils.isExternalStorageMounted() || TextUtils.isEmpty(path)) {
			return null;
		}

		File in = new File(HitUtils.imsDir, path);

		InputStream stream = null;
		try {
			stream = new FileInputStream(in);
		} catch (FileNotFoundException e) {
		}
		return stream;
	}

	/**
	 * With a null ctx only external storage is checked; otherwise assets win and the external
	 * directory is the fallback.
	 */
	public static boolean exists2(Context ctx, String path) {
		if (ctx == null) {
			return existsInFiles(path);
		}

		boolean exists = existsInAssets(ctx.getAssets(), path);
		if (!exists) {
			exists = existsInFiles(path);
		}
		return exists;
	}

	/**
	 * Copies assets/re/<path> to the app's private files directory under the same name,
	 * overwriting any existing file; a missing asset leaves that file as it is. Every error is
	 * swallowed.
	 */
	public static void copyAssetToFiles(Context ctx, String path) {
		if (ctx == null) {
			return;
		}

		// The files directory is created if missing so that FileOutputStream can create the target
		// inside it.
		File dir = ctx.getFilesDir();
		if (!dir.exists()) {
			dir.mkdir();
		}

		File out = new File(ctx.getFilesDir(), path);
		InputStream in = null;
		FileOutputStream out2 = null;
		try {
			in = openAsset(ctx.getAssets(), path);
			if (in == null)
				return;

			out2 = new FileOutputStream(out);
			byte[] buffer = new byte[8192];
			int read = -1;
			// read returns -1 at end of stream, which ends the loop; each chunk of up to 8192
			// bytes is flushed as soon as it is written.
			while ((read = in.read(buffer)) > 0) {
				out2.write(buffer, 0, read);
				out2.flush();
			}
		} catch (Exception e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out2 != null) {
					out2.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
