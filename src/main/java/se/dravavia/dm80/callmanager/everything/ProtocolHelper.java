/*
 * Maps a protocol number to a name: 4 and 6 give IPACS, 5 and 9 give SCAIP unless the
 * PNC_SCAIP_TO_IPACS_OVERRIDE setting makes them IPACS, and every other value gives STT_DTMF.
 */
package se.dravavia.dm80.callmanager.everything;

public class ProtocolHelper {
    public static String getProtocolName(int protocol) {
        CallManagerSettings cmSettings = CallManagerSettings.getInstance();
        boolean overrideScaipToIpacs = cmSettings.get(CallManagerSettings.CallManagerBool.PNC_SCAIP_TO_IPACS_OVERRIDE);

        switch (protocol) {
            case 4:
            case 6:
                return "IPACS";
            case 5:
            case 9:
                return overrideScaipToIpacs ? "IPACS" : "SCAIP";
            default:
                return "STT_DTMF";
        }
    }
}
