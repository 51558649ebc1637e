package mobi.evnevik.android.fw.resource;

import mobi.evnevik.android.fw.cku.CkuManager;
import mobi.evnevik.android.fw.resource.model.RequestInfo;

public class ProfileInfo {
    public String firstId = null;
    public String firstName = null;
    public String secondId = null;
    public String secondName = null;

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
        RequestInfo localRequestInfo1 = CkuManager.getInstance().getBaseInfo();
        RequestInfo localRequestInfo2 = CkuManager.getInstance().getRemoteBaseInfo();

        if (localRequestInfo1 != null) {
            profileInfo.firstId = localRequestInfo1.getRId();
            profileInfo.firstName = localRequestInfo1.getAdReqDt();
        }
        if (localRequestInfo2 != null) {
            profileInfo.secondId = localRequestInfo2.getRId();
            profileInfo.secondName = localRequestInfo2.getAdReqDt();
        }
        return profileInfo;
    }
}
