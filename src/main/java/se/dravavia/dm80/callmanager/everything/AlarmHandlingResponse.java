/*
 * Builds a message object from XML through the MessageInfo base constructor. Only when the XML
 * contains an AlarmHandling element does it flag the message and extract the alarm code, alarm
 * number and status. For any other XML those three fields stay empty strings and the flag stays
 * false.
 */
package se.dravavia.dm80.callmanager.everything;

import se.dravavia.dm80.common.queue.MessageInfo;
import se.dravavia.dm80.common.utility.StringUtils;
import se.dravavia.dm80.common.utility.XmlUtils;

public class AlarmHandlingResponse extends MessageInfo {

	public String incomingAlarmCode = "";
	public String incomingAlarmNr = "";
	public String status = "";

	boolean alarmHandlingMessage = false;

	public AlarmHandlingResponse(String xml) {

		super(xml);

		// Reads this.xml, which the super constructor has already set from the argument.
		if (StringUtils.xmlStringExists(this.xml, "<AlarmHandling>") ) {
			alarmHandlingMessage = true;
			this.incomingAlarmCode = XmlUtils.getValueForTag(this.xml, "AlarmCode");
			this.incomingAlarmNr = XmlUtils.getValueForTag(this.xml, "AlarmNr");	
			this.status = XmlUtils.getValueForTag(this.xml, "Status");
		}		
	}	
}
