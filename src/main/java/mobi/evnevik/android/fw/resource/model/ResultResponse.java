/*
 * Wraps a stat code and, unless stat is "0", a PromoInfo read from the data object.
 */
package mobi.evnevik.android.fw.resource.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultResponse {
	/*
	 * {"stat" : "0", "data" : {...}}
	 */

	private String stat;
	private PromoInfo data;

	public ResultResponse(String stat) {
		this.stat = stat;
	}

	public static ResultResponse fromJson(JSONObject json) throws JSONException {
		ResultResponse resp = new ResultResponse(json.getString("stat"));

		// Stat "0" leaves data null; any other value requires data, and a missing data object
		// throws JSONException.
		if (!"0".equals(resp.stat)) {
			resp.data = PromoInfo.fromJson(json.getJSONObject("data"));
		}
		return resp;
	}

	public String getStat() {
		return stat;
	}

	public PromoInfo getData() {
		return data;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{");

		buf.append("stat=").append(this.stat).append(',');
		buf.append("data=").append(this.data);

		buf.append("}");
		return buf.toString();
	}
}
