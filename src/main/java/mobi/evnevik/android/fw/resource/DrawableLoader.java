/*
 * Turns an image stream into a BitmapDrawable whose target density is rescaled against the screen,
 * and applies this to files read from the assets root.
 */
package mobi.evnevik.android.fw.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

import mobi.evnevik.android.fw.stat.CommonUtils;

public class DrawableLoader {
	public static Drawable decodeDrawable(Context ctx, InputStream path) {
		if (ctx == null) {
			return null;
		}
		if (path == null) {
			return null;
		}

		BitmapDrawable d = null;

		DisplayMetrics outMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(outMetrics);
		// Example: a bitmap at 160 dpi on a 480 dpi screen gets 160 * 480 / 240 = 320 as its
		// target density; integer division drops any remainder.
		int targetDensity = outMetrics.densityDpi;
		try {
			// If decoding yields null, getBitmap().getDensity() throws, the catch swallows it, and
			// the drawable is returned without a target density.
			Bitmap btm = BitmapFactory.decodeStream(path);
			d = new BitmapDrawable(ctx.getResources(), btm);

			int drawableDensity = d.getBitmap().getDensity();
			// scale relative to a 240 dpi baseline
			drawableDensity = drawableDensity * targetDensity / 240;
			d.setTargetDensity(drawableDensity);
		} catch (Exception e) {
		}
		return d;
	}

	/**
	 * The path is relative to the assets root, not the "re/" folder; closeQuietly is handed the
	 * stream after decoding, even when it is null.
	 */
	public static Drawable loadAssetDrawable(Context ctx, String path) {
		if (ctx == null || TextUtils.isEmpty(path)) {
			return null;
		}

		InputStream in = null;
		try {
			in = ctx.getAssets().open(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Drawable d = decodeDrawable(ctx, in);
		CommonUtils.closeQuietly(in);
		return d;
	}
}
