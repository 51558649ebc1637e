/*
 * Holds an ad id, a title and a slogan read from the JSON keys adid, title and slogan.
 */
package mobi.evnevik.android.fw.resource.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoInfo {
	private String adId;
	private String title;
	private String slogan;

	/**
	 * Each key is required, and getString throws JSONException when one is missing; empty values
	 * are not rejected.
	 */
	public static PromoInfo fromJson(JSONObject json) throws JSONException {
		PromoInfo pi = new PromoInfo();
		pi.adId = json.getString("adid");
		pi.title = json.getString("title");
		pi.slogan = json.getString("slogan");
		return pi;
	}

	public String getTitle() {
		return title;
	}

	public String getSlogan() {
		return slogan;
	}

	public String getAdId() {
		return adId;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{");

		buf.append("adid=").append(this.adId).append(',');
		buf.append("title=").append(this.title).append(',');
		buf.append("slogan=").append(this.slogan);

		buf.append("}");
		return buf.toString();
	}
}
