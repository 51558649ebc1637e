/*
 * Holds a versioned list of AdItem objects and checks that the declared count matches the number
 * of items read.
 */
package mobi.evnevik.android.fw.resource.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdList {
	private String version;
	private int num;

	/**
	 * Raw list holding AdItem objects; getList hands out this same list, so callers can change it.
	 */
	private List list;

	public AdList(String version, int num) {
		this.list = new ArrayList();
		this.version = version;
		this.num = num;
	}

	/**
	 * Items are parsed in array order; one bad item throws and no AdList is returned.
	 */
	public static AdList fromJson(JSONObject json) throws Exception {
		String version = json.getString("version");
		int num = json.getInt("num");

		AdList pkg = new AdList(version, num);

		JSONArray ojson = json.getJSONArray("list");
		for (int i = 0; i < ojson.length(); i++) {
			pkg.addItem(AdItem.fromJson(ojson.getJSONObject(i)));
		}

		pkg.validate();
		return pkg;
	}

	public String getVersion() {
		return version;
	}

	public void addItem(AdItem ui) {
		this.list.add(ui);
	}

	public List getList() {
		return list;
	}

	/**
	 * Example: num 3 with two items in the list fails with "attr num != list.size"; an empty
	 * version is checked and fails first.
	 */
	public void validate() throws Exception {
		if (TextUtils.isEmpty(this.version)) {
			throw new Exception("attr version empty");
		}

		if (this.num != this.list.size()) {
			throw new Exception("attr num != list.size");
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{");

		buf.append("version=").append(version).append(',');
		buf.append("num=").append(num).append(',');
		buf.append("list=[");
		for (int i = 0; i < this.list.size(); i++) {
			buf.append(list.get(i).toString());
		}
		buf.append("]");

		buf.append("}");
		return buf.toString();
	}
}
