/*
 * Turns a NOT2 JSON reply into a RequestInfo base and a ResultResponse from not2. Both objects are
 * required. Their presence is checked before either is parsed, so a missing not2 is reported even
 * when base would fail to parse. interTime is not filled by parse; it holds whatever setInterTime
 * gave it. NotificationTask later reads it back as the "t" value of its report.
 */
package mobi.evnevik.android.fw.not;

import mobi.evnevik.android.fw.resource.TaskResult;
import mobi.evnevik.android.fw.resource.model.RequestInfo;
import mobi.evnevik.android.fw.resource.model.ResultResponse;

import org.json.JSONObject;

/**
 * Parses the NOT2 response, in JSON format, into a java bean
 */
public class NotResponse implements TaskResult {
	private RequestInfo base;
	private ResultResponse not2;

	// interaction time of the request
	private String interTime;

	public RequestInfo getBase() {
		return base;
	}

	public void setInterTime(String interTime) {
		this.interTime = interTime;
	}

	public ResultResponse getNot2() {
		return not2;
	}

	public String getInterTime() {
		return interTime;
	}

	public static NotResponse parse(String jsonStr) throws Exception {
		NotResponse resp = new NotResponse();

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

		JSONObject not2Obj = null;
		try {
			not2Obj = obj.getJSONObject("not2");
		} catch (Exception e) {
			throw new Exception("Attr not2 not exist!");
		}

		try {
			// Passes false to RequestInfo.fromJson, where NotDetailResponse passes true.
			resp.base = RequestInfo.fromJson(baseObj, false);
		} catch (Exception e) {
			throw new Exception("Attr base error(" + e.getMessage() + ")");
		}

		try {
			resp.not2 = ResultResponse.fromJson(not2Obj);
		} catch (Exception e) {
			throw new Exception("Attr not2 error(" + e.getMessage() + ")");
		}

		return resp;
	}

	@Override
	public String toString() {
		// The header reads "NOT", the same as NotDetailResponse's, and the not2 block follows a
		// blank line.
		StringBuffer sb = new StringBuffer("NOT\n");
		sb.append('\t').append("base=").append(base.toString());
		sb.append('\n').append('\n');
		sb.append('\t').append("not2=").append(not2.toString());
		return sb.toString();
	}
}
