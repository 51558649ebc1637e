/*
 * Parsed CKU server answer: request base info, the "d_ctrl" action config and the "cku" status
 * with dialog data, plus the request's interaction time set afterwards. It travels from
 * CkuParseTask through CkuManager to CkuDialogTask.
 */
package mobi.evnevik.android.fw.cku;

import mobi.evnevik.android.fw.resource.TaskResult;
import mobi.evnevik.android.fw.resource.model.ActionConfig;
import mobi.evnevik.android.fw.resource.model.RequestInfo;
import mobi.evnevik.android.fw.resource.model.StatusResponse;

import org.json.JSONObject;

public class CkuResponse implements TaskResult {
    private RequestInfo baseInfo;
    private ActionConfig dCtrl;
    private StatusResponse cku;
    /**
     * Not part of the JSON; CkuParseTask sets it from the request's measured interaction time.
     */
    private String interTime;

    /**
     * Requires the three objects "base", "cku" and "d_ctrl". Each step rethrows with a message
     * naming the failing part, checking presence of all three before parsing any, so the first
     * problem found is the one reported. Example: a body without "cku" fails with "Attr cku not
     * exist!" even if "d_ctrl" is also malformed.
     */
    public static CkuResponse parse(String str) throws Exception {
        CkuResponse response = new CkuResponse();
        JSONObject root = null;
        try {
            root = new JSONObject(str);
        } catch (Exception e) {
            throw new Exception("Whole structure format error!");
        }
        JSONObject base = null;
        JSONObject cku = null;
        JSONObject ctrl = null;

        try {
            base = root.getJSONObject("base");
        } catch (Exception e) {
            throw new Exception("Attr base not exist!");
        }

        try {
            cku = root.getJSONObject("cku");
        } catch (Exception e) {
            throw new Exception("Attr cku not exist!");
        }

        try {
            ctrl = root.getJSONObject("d_ctrl");
        } catch (Exception e) {
            throw new Exception("Attr d_ctrl not exist!");
        }

        try {
            // The false flag is passed through to RequestInfo.fromJson unchanged.
            response.baseInfo = RequestInfo.fromJson(base, false);
        } catch (Exception e) {
            throw new Exception("Attr base error(" + e.getMessage() + ")");
        }

        try {
            response.cku = StatusResponse.fromJson(cku);
        } catch (Exception e) {
            throw new Exception("Attr cku error(" + e.getMessage() + ")");
        }

        try {
            response.dCtrl = ActionConfig.fromJson(ctrl);
        } catch (Exception e) {
            throw new Exception("Attr d_ctrl error(" + e.getMessage() + ")");
        }

        return response;
    }

    public String getInterTime() {
        return interTime;
    }

    public void setInterTime(String interTime) {
        this.interTime = interTime;
    }

    public RequestInfo getBaseInfo() {
        return baseInfo;
    }

    public StatusResponse getCku() {
        return cku;
    }

    public ActionConfig getDCtrl() {
        return dCtrl;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("CKU\n").append('\t').append("base=").append(baseInfo.toString()).append('\n').append('\t')
                .append("d_ctrl=").append(dCtrl.toString());
        sb.append('\n').append('\t').append("cku=").append(cku.toString());
        return sb.toString();
    }

}
