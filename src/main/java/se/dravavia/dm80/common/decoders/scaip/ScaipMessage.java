package se.dravavia.dm80.common.decoders.scaip;

import java.util.LinkedList;

/**
* Håller fälten i ett SCAIP-meddelande.
*/
public class ScaipMessage{
	
//det finns massa bra standard-fält i ScaipMessage-headers, toTag och fromTag är inte med här.
	public String from=null;
	public String fromUsername=null;
	public String to=null;
	public String requrl=null;
	public String receivedFromIpPort;

	public String rawBody=null, decodedBody=null;
	public boolean messageHasError=false;
	public int messageErrorNumber;
	public String reference=null;
	public String controllerID = null;
	public String deviceType=null; //Typ av enhet som anropet gäller
	public String messageType=null; //Typen av meddelande
	public String statusCode=null;
	public String geoCoordinates=null;
	public int statusNumber;
	public int mediaReplyNumber;
	public String callHandling=null;
	public LinkedList<String> callerIds=null;
	public boolean isVoice; //Anger om samtalet är tal
	public String alarmReceiverPhoneNumber;
	public String callhandlingReply;
	public String transferedNumber;
	

	private static final String NAVIGIL_TAG = "<dte>Navigil S1</dte>";
	public static final String SIP_TAG = "sip:";
	private static final String GSM_TAG = "gsm:";

/* Returnerar numret på given plats i callerIds, utan prefixet */
	public String getPhoneNumberFromCrds(int index, String prefix)
	{
		// Returns "" when there is no caller id list. An index out of range still throws, and so
		// does an entry shorter than the prefix. Example: entry "sip:1234" with prefix "sip:"
		// gives "1234".
		if(callerIds==null)return("");
		String tempRouteInfo=callerIds.get(index); //hämta ut strängen med nummer
		tempRouteInfo=tempRouteInfo.substring(prefix.length()); //strippa prefixet
		return(tempRouteInfo);
	}

	/**
	 * The match ignores letter case and returns the index of the first entry that starts with the
	 * prefix. It returns -1 when no entry matches or when the list is null.
	 */
	public int findPrefixInCrds(String prefix){
		if (callerIds==null) return -1;
		prefix=prefix.toLowerCase();
		for (int i=0;i<callerIds.size();i++){
			String crd=callerIds.get(i);
			crd=crd.toLowerCase();
			if (crd.startsWith(prefix)) {
				return i;
			}
		}
		return(-1);
	}
	
	/**
	 * A null list and an empty list both count as omitted.
	 */
	public boolean crdIsOmitted(){
		if (callerIds==null){
			return true;
		}
		if(callerIds.size()==0){
			return true;
		}
		return false;
	}
	
	public boolean isNavigilMessage(){
		if (decodedBody==null){
			return false;
		}
		if(decodedBody.contains(NAVIGIL_TAG)){
			return true;
		}
		return false;
	}
	
	public boolean canSupportSipOverGsm(){
		// True only when there is both a sip: entry and a gsm: entry, in any order and in any
		// letter case.
		boolean sipTagFound=findPrefixInCrds(SIP_TAG)!=-1 ? true : false;
		boolean gsmTagFound=findPrefixInCrds(GSM_TAG)!=-1 ? true : false;
		
		if (gsmTagFound && sipTagFound){
			return true;
		}
		return false;
	}	
}
