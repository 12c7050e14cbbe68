/*
 * Carries push payload values in private fields written through setters; only dm80uuid, extraData
 * and networkType have getters, so message and extraDataJson can be set but not read back through
 * this class.
 */
package se.dravavia.dm80.common.push.pushbodies;

@SuppressWarnings({"unused", "WeakerAccess"})
public class PushData {
    private String message;
    private String dm80uuid;
    private String extraData;
    private String extraDataJson;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDm80uuid(String uuid) {
        dm80uuid = uuid;
    }
    public void setExtraData(String extraData) { this.extraData = extraData; }

    public String getDm80uuid() {
        return dm80uuid;
    }
    public String getExtraData() {
        return extraData;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    // Declared after its accessors; field order has no effect on them.
    private String networkType;

    public void setExtraDataJson(String extraDataJson) {
        this.extraDataJson = extraDataJson;
    }
}
