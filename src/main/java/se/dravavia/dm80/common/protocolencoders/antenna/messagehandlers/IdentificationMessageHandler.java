/*
 * Reads the identification message from a remote unit and logs which kind of unit it is. The first
 * character of the data picks the unit type. For 'A', the next two characters form a two digit
 * extended code. Whatever the unit, the reply is always the same complete message of type "2" with
 * data "2", played back as DTMF.
 */
package se.dravavia.dm80.common.protocolencoders.antenna.messagehandlers;

import se.dravavia.dm80.common.logger.SttLogger;
import se.dravavia.dm80.common.protocolencoders.CallContext;
import se.dravavia.dm80.common.protocolencoders.antenna.AntennaCommon;
import se.dravavia.dm80.common.protocolencoders.antenna.AntennaMessage;
import se.dravavia.dm80.common.protocolencoders.antenna.MessageHandler;
import se.dravavia.dm80.common.protocolencoders.antenna.TTNewMessage;

public class IdentificationMessageHandler implements MessageHandler {

	private SttLogger logger;
		
	public IdentificationMessageHandler(SttLogger logger){
		this.logger = logger;
	}
	
	@Override
	public void handle(AntennaMessage message, CallContext call) {
		// Exceptions, such as null or too short data, are logged here and no reply is played.
		try{
			logger.info("KOM = Identification");
			String dtmfResponse = handleIdentification(message.data);
			logger.debug("Response = " + dtmfResponse);
			call.playDTMFstring(dtmfResponse);
		}catch(Exception e){
			logger.error("Unhandled error:", e);
		}
	}
	
	private String handleIdentification(String data) throws Exception{
		// Empty data throws StringIndexOutOfBoundsException, which the catch in handle logs.
		char number = data.charAt(0); 
		logger.info("Remote unit is:");
		switch(number){
		case '1': logger.debug("LC90"); break;
		case '2': logger.debug("TT90"); break;
		case '3': logger.debug("DICO"); break;
		case '4': logger.debug("NT90"); break;
		case '5': logger.debug("LC90/VIS"); break;
		case '6': logger.debug("Rsrved"); break;
		case '7': logger.debug("Rsrved"); break;
		case '8': logger.debug("Caresse"); break;
		case '9': logger.debug("Rsrved"); break;
		case 'A': { logger.debug("Ext data");
					// Each character minus 48, the code of '0', gives its digit value, so "A12"
					// gives 1*10+2 = 12. Data shorter than three characters throws.
					int hi = (int) data.charAt(1) - 48;
					int lo = (int) data.charAt(2) - 48;
					int val = (hi * 10) + lo;
					switch(val){
					case 10: logger.debug("NA"); break;
					case 11: logger.debug("Attendo Caresse"); break;
					case 12: logger.debug("Attendo Classic"); break;
					case 20: logger.debug("Attendo Mobile"); break;
					// A '0' followed by '*' gives 0*10 + (42-48) = -6, which is logged the same
					// way as code 10.
					case -6: logger.debug("NA"); break;
					default: logger.debug("Unidentified unit - data = " + data);;
					}
					// Leaves the outer switch; without it the 'A' case would fall into the default
					// error log.
					break;
		}
		// Characters with no case land here; for example 'B' logs id number 11 and '0' logs 0.
		default: logger.error("Unhandled case, id number = " + Character.getNumericValue(number));
		}
		String response = AntennaCommon.constructCompleteMessage("2", "2", logger);
		logger.debug("response = " + response);
		return response;
	}
	
	@Override
	public void handle(TTNewMessage message, CallContext call) throws Exception {
		
	}

}
