/*
 * Builds the body sent for a hit by appending delivery timing and the connection type to the hit's
 * stored query string. Single values are URL-encoded as UTF-8, and null becomes an empty string.
 */
package mobi.evnevik.android.fw.resource;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import mobi.evnevik.android.fw.stat.CommonUtils;

public class HitEncoder {
	
	public static String urlEncode(String s) {
		try {

			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError("URL encoding failed for: " + s);
		}
	}
	
	public static String buildParams(Context ctx, HitData h, long send) {
		StringBuilder sb = new StringBuilder();
		sb.append(h.getParams());

		// Add hit delivery time information.
		long delta = send - h.getQueueTime();
		sb.append("&").append("").append("=").append(delta);
		sb.append("&").append("").append("=").append(send);

		sb.append("&").append("ctype").append("=").append(urlEncode(CommonUtils.getCtype(ctx)));

		return sb.toString();
	}
}
