/*
 * Wraps a stat code and, unless stat is "0", an AdDialogInfo parsed from the data object.
 */
package mobi.evnevik.android.fw.resource.model;

import org.json.JSONObject;

public class StatusResponse {
	private String stat;
	private AdDialogInfo data;

	public static StatusResponse fromJson(JSONObject json) throws Exception {
		StatusResponse pkg = new StatusResponse();

		pkg.stat = json.getString("stat");

		// A missing data object throws "Attr data not exist!", and a bad one is rewrapped as "Attr
		// data error(...)" with the inner message. Stat "0" skips both and leaves data null.
		if (!"0".equals(pkg.stat)) {
			JSONObject ojson = null;
			try {
				ojson = json.getJSONObject("data");
			} catch (Exception e) {
				throw new Exception("Attr data not exist!");
			}

			try {
				pkg.data = AdDialogInfo.fromJson(ojson);
			} catch (Exception e) {
				throw new Exception("Attr data error(" + e.getMessage() + ")");
			}
		}

		pkg.validate();
		return pkg;
	}

	public String getStat() {
		return stat;
	}

	public AdDialogInfo getData() {
		return data;
	}

	public void validate() {

	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{");

		buf.append("stat=").append(this.stat).append(',');
		// data is omitted when stat is "0", matching fromJson, which leaves it null in that case.
		if (!"0".equals(stat)) {
			buf.append("data=").append(this.data);
		}

		buf.append("}");
		return buf.toString();
	}
}
