/*
 * Describes one ad entry of an AdList, read from ten required JSON keys and then checked so that
 * none is empty. Size, slogan and intro have no getters but are still required and appear in
 * toString.
 */
package mobi.evnevik.android.fw.resource.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class AdItem {
	private String adId;
	private String appName;
	private String size;
	private String slogan;
	private String intro;
	private String pkg;
	private String icon;
	private String img;
	private String url;
	private String openMode;

	/**
	 * Fails in two stages: getString throws JSONException when a key is missing, then validate
	 * throws when a present value is the empty string. Either failure aborts the whole AdList
	 * parse that called this.
	 */
	public static AdItem fromJson(JSONObject json) throws Exception {
		AdItem ui = new AdItem();
		ui.adId = json.getString("adid");
		ui.appName = json.getString("appname");
		ui.size = json.getString("size");
		ui.slogan = json.getString("slogan");
		ui.intro = json.getString("intro");
		ui.pkg = json.getString("pkg");
		ui.icon = json.getString("icon");
		ui.img = json.getString("img");
		ui.url = json.getString("url");
		ui.openMode = json.getString("openmode");
		ui.validate();
		return ui;
	}

	public String getAdId() {
		return adId;
	}

	public String getAppName() {
		return appName;
	}

	public String getPkg() {
		return pkg;
	}

	public String getIcon() {
		return icon;
	}

	public String getImg() {
		return img;
	}

	public String getUrl() {
		return url;
	}

	public String getOpenMode() {
		return openMode;
	}

	/**
	 * Fields are checked in declaration order and the first empty one is named; e.g. an item with
	 * empty size and icon fails with "attr size empty". Null also counts as empty under
	 * TextUtils.isEmpty.
	 */
	public void validate() throws Exception {
		if (TextUtils.isEmpty(this.adId)) {
			throw new Exception("attr adid empty");
		}
		if (TextUtils.isEmpty(this.appName)) {
			throw new Exception("attr appname empty");
		}
		if (TextUtils.isEmpty(this.size)) {
			throw new Exception("attr size empty");
		}
		if (TextUtils.isEmpty(this.slogan)) {
			throw new Exception("attr slogan empty");
		}
		if (TextUtils.isEmpty(this.intro)) {
			throw new Exception("attr intro empty");
		}
		if (TextUtils.isEmpty(this.pkg)) {
			throw new Exception("attr pkg empty");
		}
		if (TextUtils.isEmpty(this.icon)) {
			throw new Exception("attr icon empty");
		}
		if (TextUtils.isEmpty(this.img)) {
			throw new Exception("attr img empty");
		}
		if (TextUtils.isEmpty(this.url)) {
			throw new Exception("attr url empty");
		}
		if (TextUtils.isEmpty(this.openMode)) {
			throw new Exception("attr openmode empty");
		}
	}

	/**
	 * Keys are printed with their JSON names, separated by commas without spaces.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{");

		buf.append("adid=").append(adId).append(',');
		buf.append("appname=").append(appName).append(',');
		buf.append("size=").append(size).append(',');
		buf.append("slogan=").append(slogan).append(',');
		buf.append("intro=").append(intro).append(',');
		buf.append("pkg=").append(pkg).append(',');
		buf.append("icon=").append(icon).append(',');
		buf.append("img=").append(img).append(',');
		buf.append("url=").append(url).append(',');
		buf.append("openmode=").append(openMode);

		buf.append("}");
		return buf.toString();
	}
}
