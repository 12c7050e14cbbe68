/*
 * Holds the callback settings for SCAIP calls and loads them from one of two sources:
 * SystemParameter rows with Ids 50 to 58, or the current row of a per-alarm-code lookup result
 * set. Both loaders turn the same choice strings into the same enum values. They fill the same
 * public fields, so whichever loader runs last decides the values. consolePrint only reads those
 * fields, so it shows meaningful values only after a loader has run.
 */
package se.dravavia.dm80.common.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import se.dravavia.dm80.common.logger.SttLogger;

public class ScaipServerSettings {

	/**
	 * Set from a choice string: "1" gives CALLBACK_ACCEPTED and any other string gives
	 * CALLBACK_REJECTED, including the empty string left when no row is found.
	 */
	public enum CallbackMode {
		CALLBACK_REJECTED,
		CALLBACK_ACCEPTED		
	}

	/**
	 * Set from a choice string: "0" gives USE_DB_CRE_TNU_FIELDS and any other string gives
	 * USE_MOBILARM_NUMBER_FOR_GSM.
	 */
	public enum CallbackNotRequestedOrRejectedGsm {
		USE_DB_CRE_TNU_FIELDS,
		USE_MOBILARM_NUMBER_FOR_GSM
	}
	
	/**
	 * Set from a choice string: "0", "1" and "2" give the first three constants in order, and any
	 * other string gives ILLEGAL.
	 */
	public enum CallbackNotRequestedOrRejectedSip {
		USE_DB_CRE_TNU_FIELDS,
		NORMAL_CALL_IMPLICIT_61,
		NORMAL_CALL_EXPLICIT_61,
		ILLEGAL
	}
	
	/**
	 * Public and mutable, written by either loader. The answer strings start as "" and keep their
	 * previous value in loadFromDb when their parameter row is missing.
	 */
	public CallbackMode callbackChoice;
	public String callback_accepted_gsm_cre_answer = "";
	public String callback_accepted_gsm_tnu_answer = "";
	public CallbackNotRequestedOrRejectedGsm callbackNotRequestedOrRejectedGsmChoice;
	public String callback_rejected_or_unrequested_gsm_cre_answer = "";
	public String callback_rejected_or_unrequested_gsm_tnu_answer = "";
	public CallbackNotRequestedOrRejectedSip callbackNotRequestedOrRejectedSipChoice;
	public String callback_rejected_or_unrequested_sip_cre_answer = "";
	public String callback_rejected_or_unrequested_sip_tnu_answer = "";	
	
	/**
	 * Runs one query per parameter Id, from 50 to 58 in order, and takes the "value" column of the
	 * first matching row. Ids 50, 53 and 56 are choice codes decoded into the enums; the others
	 * are copied into the answer strings unchanged. An SQLException from a query propagates to the
	 * caller, while errors from closing a result set are ignored.
	 */
	public void loadFromDb(Connection con) throws SQLException {

		Statement stmt = null;
		ResultSet rs = null;
        String strCallbackChoice = "";
		String strCallbackNotReqOrRejectedGsmChoice = "";
		String strCallbackNotReqOrRejectedSipChoice = "";
    	
    	// A single Statement runs all nine queries. Under JDBC, running another query on the same
    	// Statement closes the ResultSet it returned before.
    	stmt = con.createStatement();
		String sqlQuery = "select * from SystemParameter where Id ='50'";
		rs = stmt.executeQuery(sqlQuery);
		if (rs.next()) {
			strCallbackChoice = rs.getString("value");
		}
		// Example: a value of "1" gives CALLBACK_ACCEPTED. A value of "0", or a missing row (which
		// leaves ""), gives CALLBACK_REJECTED.
		callbackChoice = strCallbackChoice.equals("1") ? CallbackMode.CALLBACK_ACCEPTED : CallbackMode.CALLBACK_REJECTED;
 		
		sqlQuery = "select * from SystemParameter where Id ='51'";
		rs = stmt.executeQuery(sqlQuery);
		if (rs.next()) {				
			callback_accepted_gsm_cre_answer = rs.getString("value");
		}
		if (rs != null){
			try{
				rs.close();
			}
			catch (SQLException ex) {
			}
		}
 
		sqlQuery = "select * from SystemParameter where Id ='52'";
		rs = stmt.executeQuery(sqlQuery);
		if (rs.next()) {				
			callback_accepted_gsm_tnu_answer = rs.getString("value");
		}
		if (rs != null){
			try{
				rs.close();
			}
			catch (SQLException ex) {
			}
		}
		
		sqlQuery = "select * from SystemParameter where Id ='53'";
		rs = stmt.executeQuery(sqlQuery);
		if (rs.next()) {				
			strCallbackNotReqOrRejectedGsmChoice = rs.getString("value");
		}
		// Example: "0" gives USE_DB_CRE_TNU_FIELDS. A missing row leaves "", which is not "0", so
		// it gives USE_MOBILARM_NUMBER_FOR_GSM.
		callbackNotRequestedOrRejectedGsmChoice = strCallbackNotReqOrRejectedGsmChoice.equals("0") ? 
				CallbackNotRequestedOrRejectedGsm.USE_DB_CRE_TNU_FIELDS : 
				CallbackNotRequestedOrRejectedGsm.USE_MOBILARM_NUMBER_FOR_GSM;
		if (rs != null){
			try{
				rs.close();
			}
			catch (SQLException ex) {
			}
		}
		sqlQuery = "select * from SystemParameter where Id ='54'";
		rs = stmt.executeQuery(sqlQuery);
		if (rs.next()) {				
			callback_rejected_or_unrequested_gsm_cre_answer = rs.getString("value");
		}
		if (rs != null){
			try{
				rs.close();
			}
			catch (SQLException ex) {
			}
		}
		sqlQuery = "select * from SystemParameter where Id ='55'";
		rs = stmt.executeQuery(sqlQuery);
		if (rs.next()) {				
			callback_rejected_or_unrequested_gsm_tnu_answer = rs.getString("value");
		}
		if (rs != null){
			try{
				rs.close();
			}
			catch (SQLException ex) {
			}
		}
		sqlQuery = "select * from SystemParameter where Id ='56'";
		rs = stmt.executeQuery(sqlQuery);
		if (rs.next()) {				
			strCallbackNotReqOrRejectedSipChoice = rs.getString("value");
		}
		
		// Example: "2" gives NORMAL_CALL_EXPLICIT_61, while "3" or a missing row ("") gives
		// ILLEGAL.
		if (strCallbackNotReqOrRejectedSipChoice.equals("0")) {
			callbackNotRequestedOrRejectedSipChoice = CallbackNotRequestedOrRejectedSip.USE_DB_CRE_TNU_FIELDS;			
		}
		else if (strCallbackNotReqOrRejectedSipChoice.equals("1")) {
			callbackNotRequestedOrRejectedSipChoice = CallbackNotRequestedOrRejectedSip.NORMAL_CALL_IMPLICIT_61;
		}
		else if (strCallbackNotReqOrRejectedSipChoice.equals("2")) {
			callbackNotRequestedOrRejectedSipChoice = CallbackNotRequestedOrRejectedSip.NORMAL_CALL_EXPLICIT_61;			
		}
		else {
			callbackNotRequestedOrRejectedSipChoice = CallbackNotRequestedOrRejectedSip.ILLEGAL;
		}
		if (rs != null){
			try{
				rs.close();
			}
			catch (SQLException ex) {
			}
		}
		sqlQuery = "select * from SystemParameter where Id ='57'";
		rs = stmt.executeQuery(sqlQuery);
		if (rs.next()) {				
			callback_rejected_or_unrequested_sip_cre_answer = rs.getString("value");
		}
		if (rs != null){
			try{
				rs.close();
			}
			catch (SQLException ex) {
			}
		}
		sqlQuery = "select * from SystemParameter where Id ='58'";
		rs = stmt.executeQuery(sqlQuery);
		if (rs.next()) {				
			callback_rejected_or_unrequested_sip_tnu_answer = rs.getString("value");
		}		
		if (rs != null){
			try{
				rs.close();
			}
			catch (SQLException ex) {
			}
		}		
	}
	
	/**
	 * Reads every setting from the row the caller's cursor is on, so the caller must have
	 * positioned it with next() first. The method neither moves nor closes rs, and uses the same
	 * decoding rules as loadFromDb. All nine columns are read on every call, so none of the
	 * previous values is kept.
	 */
	public void loadFromAlarmCodeBehaviourLookupTableRow(ResultSet rs) throws SQLException {
		String strCallbackChoice = "";
		String strCallbackNotReqOrRejectedGsmChoice = "";
		String strCallbackNotReqOrRejectedSipChoice = "";
		
        
 		strCallbackChoice = rs.getString("callbackAccepted_gsm_choice");
 		callbackChoice = strCallbackChoice.equals("1") ? CallbackMode.CALLBACK_ACCEPTED : CallbackMode.CALLBACK_REJECTED;
 		callback_accepted_gsm_cre_answer = rs.getString("callbackAccepted_gsm_creAnswerMin");
 		callback_accepted_gsm_tnu_answer = rs.getString("callbackAccepted_gsm_tnuAnswerMediaTypeOnly");
 		
 		strCallbackNotReqOrRejectedGsmChoice = rs.getString("callbackNotrequestedOrRejected_gsm_choice");
		callbackNotRequestedOrRejectedGsmChoice = strCallbackNotReqOrRejectedGsmChoice.equals("0") ? 
				CallbackNotRequestedOrRejectedGsm.USE_DB_CRE_TNU_FIELDS : 
				CallbackNotRequestedOrRejectedGsm.USE_MOBILARM_NUMBER_FOR_GSM;
		callback_rejected_or_unrequested_gsm_cre_answer = rs.getString("callbackNotrequestedOrRejected_gsm_creAnswer");
		callback_rejected_or_unrequested_gsm_tnu_answer = rs.getString("callbackNotrequestedOrRejected_gsm_tnuAnswer");
		
 		strCallbackNotReqOrRejectedSipChoice = rs.getString("callbackNotrequestedOrRejected_sip_choice");
		
		if (strCallbackNotReqOrRejectedSipChoice.equals("0")) {
			callbackNotRequestedOrRejectedSipChoice = CallbackNotRequestedOrRejectedSip.USE_DB_CRE_TNU_FIELDS;			
		}
		else if (strCallbackNotReqOrRejectedSipChoice.equals("1")) {
			callbackNotRequestedOrRejectedSipChoice = CallbackNotRequestedOrRejectedSip.NORMAL_CALL_IMPLICIT_61;
		}
		else if (strCallbackNotReqOrRejectedSipChoice.equals("2")) {
			callbackNotRequestedOrRejectedSipChoice = CallbackNotRequestedOrRejectedSip.NORMAL_CALL_EXPLICIT_61;			
		}
		else {
			callbackNotRequestedOrRejectedSipChoice = CallbackNotRequestedOrRejectedSip.ILLEGAL;
		}    		
		callback_rejected_or_unrequested_sip_cre_answer = rs.getString("callbackNotrequestedOrRejected_sip_creAnswer");
		callback_rejected_or_unrequested_sip_tnu_answer = rs.getString("callbackNotrequestedOrRejected_sip_tnuAnswer");
	}

	/**
	 * Writes each setting to the debug log, turning the enum choices into readable text. The SIP
	 * choice is turned into text by the switch below.
	 */
	public void consolePrint(SttLogger logger) {
		String answer;
		
		logger.debug("callback = " + (callbackChoice == CallbackMode.CALLBACK_ACCEPTED ? "callback Accepted" : "Callback rejected") );
		logger.debug(" callback accepted cre answer = " + callback_accepted_gsm_cre_answer);
		logger.debug(" callback accepted tnu answer = " + callback_accepted_gsm_tnu_answer);
		logger.debug("callback not req or rejected gsm choice = " + (callbackNotRequestedOrRejectedGsmChoice == CallbackNotRequestedOrRejectedGsm.USE_DB_CRE_TNU_FIELDS ? "user cre/tnu fields" : "use number from answering mobilarm"));
		logger.debug(" callback_rejected_or_unrequested_gsm_cre answer = " + callback_rejected_or_unrequested_gsm_cre_answer);
		logger.debug(" callback_rejected_or_unrequested_gsm_tnu_answer = " + callback_rejected_or_unrequested_gsm_tnu_answer);

		answer = "";
		// Each of the four SIP constants has its own case, so answer stays "" only when no case
		// matches.
		switch (callbackNotRequestedOrRejectedSipChoice){
		case ILLEGAL:
			answer = "illegal";
			break;
		case NORMAL_CALL_EXPLICIT_61:
			answer = "NORMAL_CALL_EXPLICIT_61";
			break;
		case NORMAL_CALL_IMPLICIT_61:
			answer = "NORMAL_CALL_IMPLICIT_61";
			break;
		case USE_DB_CRE_TNU_FIELDS:
			answer = "USE_DB_CRE_TNU_FIELDS";
			break;
		default:
				break;
		}

		logger.debug(" callbackNotRequestedOrRejectedSipChoice = " + answer);
		logger.debug(" callback_rejected_or_unrequested_sip_cre_answer = " + callback_rejected_or_unrequested_sip_cre_answer);		
		logger.debug(" callback_rejected_or_unrequested_sip_tnu_answer = " + callback_rejected_or_unrequested_sip_tnu_answer);		
		
	}
}
