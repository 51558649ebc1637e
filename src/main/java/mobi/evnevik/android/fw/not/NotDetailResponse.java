/*
 * Turns a NOT JSON reply into a RequestInfo base and, only when the base stat is "1", an AdList
 * from u_detail. Each failing step throws a new Exception whose message names the step, with the
 * inner message added for content errors. Any other stat leaves detail null, and toString then
 * leaves it out.
 */
package mobi.evnevik.android.fw.not;

import mobi.evnevik.android.fw.resource.TaskResult;
import mobi.evnevik.android.fw.resource.model.AdList;
import mobi.evnevik.android.fw.resource.model.RequestInfo;

import org.json.JSONObject;

/**
 * Parses the NOT response, in JSON format, into a java bean
 */
public class NotDetailResponse implements TaskResult {
	private RequestInfo base;
	private AdList detail;

	// interaction time of the request
	private String interTime;

	public RequestInfo getBase() {
		return base;
	}

	public void setInterTime(String interTime) {
		this.interTime = interTime;
	}

	public AdList getDetail() {
		return detail;
	}

	public static NotDetailResponse parse(String jsonStr) throws Exception {
		NotDetailResponse resp = new NotDetailResponse();

		// parse whole structure
		JSONObject obj = null;
		try {
			obj = new JSONObject(jsonStr);
		} catch (Exception e) {
			throw new Exception("Whole structure format error!");
		}

		JSONObject baseObj = null;
		try {
			baseObj = obj.getJSONObject("base");
		} catch (Exception e) {
			throw new Exception("Attr base not exist!");
		}

		try {
			// Passes true to RequestInfo.fromJson, while NotResponse passes false.
			resp.base = RequestInfo.fromJson(baseObj, true);
		} catch (Exception e) {
			throw new Exception("Attr base error(" + e.getMessage() + ")");
		}

		// u_detail is required only here; with any other stat its absence is not checked.
		if ("1".equals(resp.base.getRStat())) {
			JSONObject detailObj = null;
			try {
				detailObj = obj.getJSONObject("u_detail");
			} catch (Exception e) {
				throw new Exception("Attr u_detail not exist!");
			}

			try {
				resp.detail = AdList.fromJson(detailObj);
			} catch (Exception e) {
				throw new Exception("Attr u_detail error(" + e.getMessage() + ")");
			}
		}

		return resp;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("NOT\n");
		sb.append('\t').append("base=").append(base.toString()).append('\n');
		if ("1".equals(base.getRStat())) {
			sb.append('\n').append('\t').append("u_detail=").append(detail.toString());
		}
		return sb.toString();
	}
}
