/*
 * Holds r_id, r_stat and ad_req_dt read from JSON, with r_stat read only for published requests.
 */
package mobi.evnevik.android.fw.resource.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestInfo {
	private String rId;
	private String rStat;
	private String adReqDt;

	private RequestInfo() {

	}

	/**
	 * Copies all three fields; a null other gives an object whose fields are all null.
	 */
	public RequestInfo(RequestInfo other) {
		if (other != null) {
			this.rId = other.rId;
			this.rStat = other.rStat;
			this.adReqDt = other.adReqDt;
		}
	}

	public static RequestInfo fromJson(JSONObject json, boolean isPublished)
			throws JSONException {
		RequestInfo ri = new RequestInfo();

		ri.rId = json.getString("r_id");

		// When isPublished is false, r_stat stays null and the key is ignored even if it is
		// present.
		if (isPublished) {
			ri.rStat = json.getString("r_stat");
		}
		ri.adReqDt = json.getString("ad_req_dt");
		ri.validate();
		return ri;
	}

	public String getRId() {
		return rId;
	}

	public String getRStat() {
		return rStat;
	}

	public String getAdReqDt() {
		return adReqDt;
	}

	public void validate() {

	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{");

		buf.append("r_id=").append(rId).append(',');
		buf.append("r_stat=").append(rStat).append(',');
		buf.append("ad_req_dt=").append(adReqDt);

		buf.append("}");
		return buf.toString();
	}
}
