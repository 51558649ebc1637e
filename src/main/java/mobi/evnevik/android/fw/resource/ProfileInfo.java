/*
 * Copies the request id and request date from CkuManager's base and remote base RequestInfo into
 * public fields when fromProfiles runs. Each pair stays null when its RequestInfo is absent, and
 * the private constructor leaves fromProfiles as the only way to build one.
 */
package mobi.evnevik.android.fw.resource;

import mobi.evnevik.android.fw.cku.CkuManager;
import mobi.evnevik.android.fw.resource.model.RequestInfo;

public class ProfileInfo {
    public String baseRid = null;
    public String baseReqDt = null;
    public String remoteRid = null;
    public String remoteReqDt = null;

    /**
     * Create a new ProfileInfo.
     */
    private ProfileInfo() {
    }

    /**
     * Get information.
     * 
     * @return A <code>ProfileInfo</code> object initialized with information .
     */
    public static ProfileInfo fromProfiles() {
        ProfileInfo profileInfo = new ProfileInfo();
        RequestInfo baseInfo = CkuManager.getInstance().getBaseInfo();
        RequestInfo remoteBaseInfo = CkuManager.getInstance().getRemoteBaseInfo();

        // The two pairs are filled independently, so one may be set while the other stays null.
        if (baseInfo != null) {
            profileInfo.baseRid = baseInfo.getRId();
            profileInfo.baseReqDt = baseInfo.getAdReqDt();
        }
        if (remoteBaseInfo != null) {
            profileInfo.remoteRid = remoteBaseInfo.getRId();
            profileInfo.remoteReqDt = remoteBaseInfo.getAdReqDt();
        }
        return profileInfo;
    }
}
