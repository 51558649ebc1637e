/*
 * Pairs a share hint string, from JSON key sh, with an ordered array of strings from the order
 * array.
 */
package mobi.evnevik.android.fw.resource.model;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfig {
	private String shareHint;

	private String[] order;

	public OrderConfig() {
	}

	public OrderConfig(String shareHint, String[] order) {
		this.shareHint = shareHint;
		this.order = order;
	}

	/**
	 * A missing sh or order key, or an array element that cannot be read as a string, throws
	 * JSONException.
	 */
	public static OrderConfig fromJson(JSONObject json) throws JSONException {
		String shareHint = json.getString("sh");
		JSONArray ojson = json.getJSONArray("order");
		String[] order = new String[ojson.length()];
		for (int i = 0; i < order.length; i++) {
			order[i] = ojson.getString(i);
		}
		return new OrderConfig(shareHint, order);
	}

	public String getShareHint() {
		return shareHint;
	}

	/**
	 * Copies into a new array, so later changes to the array of other do not reach this one; other
	 * and its array must be non-null.
	 */
	public void copyFrom(OrderConfig other) {
		this.shareHint = other.shareHint;
		this.order = new String[other.order.length];

		for (int i = 0; i < order.length; i++) {
			order[i] = other.order[i];
		}
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public String[] getOrder() {
		return order;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{");
		buf.append("sh=").append(shareHint).append(",");
		buf.append("order=").append(Arrays.toString(order)).append(",");
		buf.append("}");
		return buf.toString();
	}
}
