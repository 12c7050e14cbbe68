/*
 * Records one alarm, and the steps taken for it, in the database through DbApi. registerEvent must
 * run first: for an AlarmMessage it stores the id the database returns, and each other register
 * method then writes its detail against that id. Until an id is stored, nearly all of them only
 * log an error and write nothing, so call order matters. Presence and ready events go to their own
 * DbApi calls and leave the stored id untouched. Database errors surface to the caller as
 * SQLException.
 */
package se.dravavia.dm80.common.logger;

import java.sql.SQLException;
import java.util.List;

import se.dravavia.dm80.common.actions.ActionGeneric;
import se.dravavia.dm80.common.database.DbApi;
import se.dravavia.dm80.common.messages.AlarmMessage;
import se.dravavia.dm80.common.messages.AlarmMessageWithData;
import se.dravavia.dm80.common.messages.GenericMessage;

/**
 * Registrerar ett larm och dess förlopp i databasen via DbApi.
 * */


public class AlarmLog{
	
	/**
	 * Passed unchanged to the presence and ready database calls; no arithmetic is done on it here.
	 */
	private int registerNewAlarm_ifOverLimit_minutes;
	/**
	 * Pooled by class name, so every AlarmLog shares one logger and its configured verbosity.
	 */
	private SttLogger logger=SttLogger.getLogger(getClass());
	/**
	 * Holds -1 until the first AlarmMessage is registered. The -1 checks below skip a write before
	 * that, or when the database call returned -1.
	 */
	private long inserted_alarm_id=-1;	//id för larmet som registrerats i registerEvent
	
	/**
	 * Starts with no alarm registered, so most register methods log an error until registerEvent
	 * has stored an id.
	 */
	public AlarmLog(int registerNewAlarm_ifOverLimit_minutes, SttLogger logger) {
		this.registerNewAlarm_ifOverLimit_minutes=registerNewAlarm_ifOverLimit_minutes;
	}
	
	
	/**
	 * Loggar ett inkommande larm, närvaro eller klar.
	 * @param msg meddelandet med info om larmet
	 * @param dbApi Objekt med db-metoder
	 * @throws SQLException Måste fångas där metoden kallas
	 */
	public void registerEvent(GenericMessage msg, DbApi dbApi) throws SQLException{
		logger.debug("AlarmLog: registerEvent()");
		// Read before the type check, so both message kinds pass their alarm code to the database.
		String alarmCode=msg.getAlarmCode();				
		if ( msg instanceof AlarmMessage ) {
			logger.debug("AlarmLog: registerEvent() alarmMessage");
			AlarmMessage alarmMsg = (AlarmMessage)msg;
			// Overwrites any earlier id. After a second AlarmMessage, every later write targets
			// the new alarm.
			inserted_alarm_id = dbApi.alarmLog_registerAlarm(alarmCode, alarmMsg.getAlarmSerialNumber(), alarmMsg.getTimeOfAlarm(), alarmMsg.getGeneralAlarmType());
		} 
		else if ( msg instanceof AlarmMessageWithData ) {
			logger.debug("AlarmLog: registerEvent() alarmMessageWithData");
			AlarmMessageWithData dataMsg = (AlarmMessageWithData)msg;
			// Types other than 6 and 7 write nothing. Message kinds other than these two classes
			// are ignored as well.
			int generalAlarmType = dataMsg.getGeneralAlarmType();
			if ( generalAlarmType==6 ) { //närvaro
				logger.debug("AlarmLog: registerEvent() Presence");
				// Uses the actual time of alarm rather than getTimeOfAlarm, and leaves
				// inserted_alarm_id as it was.
				dbApi.alarmLog_registerPresence(dbApi, alarmCode, dataMsg.getActualTimeOfAlarm(), registerNewAlarm_ifOverLimit_minutes);
			}
			else if ( generalAlarmType==7 ) { //klar
				logger.debug("AlarmLog: registerEvent() Ready");
				dbApi.alarmLog_registerReady(dbApi, alarmCode, dataMsg.getActualTimeOfAlarm(), registerNewAlarm_ifOverLimit_minutes);
			}
		} 
	}
	
	/**
	 * Loggar vilket telefonnummer som ringts upp för larmet
	 * @param dbApi Objekt med db-metoder
	 * @param phoneNumber numret som ringts
	 * @throws SQLException vid databasfel
	 * */
	public void registerPhonenumberDialed(DbApi dbApi, String phoneNumber) throws SQLException{
		// Same guard as in the methods below: with id -1 nothing is written and only an error is
		// logged, with no exception thrown.
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerPhoneNumberDialed(inserted_alarm_id, phoneNumber);
		}
		else {
			logger.error("Kan inte registerPhonenumberDialed utan ett larm registrerats f\ufffdrst");
		}
	}

	
	/**
	 * The action id string is stored against the current alarm as given.
	 */
	public void registerAlarmReceiver(DbApi dbApi, String actionID) throws SQLException{
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerAlarmReceiver(inserted_alarm_id, actionID);
		}
		else {
			logger.error("Kan inte registerAlarmReceiver utan ett larm registrerats f\ufffdrst");
		}
	}

	/**
	 * The text goes to DbApi unchanged; any parsing or validation happens there.
	 */
	public void registerInterconnectionInfo(DbApi dbApi, String interconnectionInfo) throws SQLException{
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerInterconnectionInfo(inserted_alarm_id, interconnectionInfo);
		}
		else {
			logger.error("Kan inte registerInterconnectionInfo utan ett larm registrerats f\ufffdrst");
		}
	}


	/**
	 * Writes against the most recently registered alarm. An earlier alarm's record cannot be
	 * reached once a new id is stored.
	 */
	public void registerTimeplanInfo(DbApi dbApi, String timeplanInfo) throws SQLException{
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerTimeplanInfo(inserted_alarm_id, timeplanInfo);
		}
		else {
			logger.error("Kan inte registerTimeplanInfo utan ett larm registrerats f\ufffdrst");
		}
	}

	
	/**
	 * Both strings go to DbApi in one call, in the order given.
	 */
	public void registerDistListInfo(DbApi dbApi, String distListId, String codePattern) throws SQLException{
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerDistListInfo(inserted_alarm_id, distListId, codePattern);
		}
		else {
			logger.error("Kan inte registerDistListInfo utan ett larm registrerats f\ufffdrst");
		}
	}
	
	
	/**
	 * The whole list goes in a single DbApi call; an empty list is still passed on.
	 */
	public void registerActionList(DbApi dbApi, List<ActionGeneric> list) throws SQLException{
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerActionList(inserted_alarm_id, list);
		}
		else {
			logger.error("Kan inte registerActionList utan ett larm registrerats f\ufffdrst");
		}
	}
	
	
	/**
	 * The sequence id is stored as a string against the current alarm.
	 */
	public void registerSequenceID(DbApi dbApi, String sequenceID) throws SQLException {
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerSequenceID(inserted_alarm_id, sequenceID);
		}
		else {
			logger.error("Kan inte registerSequenceID utan ett larm registrerats f\ufffdrst");
		}
	}


	/**
	 * Takes the whole message rather than single fields and hands it to DbApi along with the
	 * current id.
	 */
	public void registerDistributionListDetails(DbApi dbApi, GenericMessage alarmMessage) throws SQLException {
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerDistributionListDetails(inserted_alarm_id,alarmMessage);
		}
		else {
			logger.error("Kan inte registerDistributionListDetails utan ett larm registrerats f\ufffdrst");
		}
	}


	/**
	 * The status text is forwarded unchanged for the current alarm.
	 */
	public void registerPhoneLineAllocationStatus(DbApi dbApi, String status) throws SQLException {
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerPhoneLineAllocationStatus(inserted_alarm_id,status);
		}
		else {
			logger.error("Kan inte registerDialStatus utan ett larm registrerats f\ufffdrst");
		}
	}
	
	
	/**
	 * The dial status string is forwarded as given; no check of its content is made here.
	 */
	public void registerDialStatus(DbApi dbApi, String dialStatus) throws SQLException {
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerDialStatus(inserted_alarm_id,dialStatus);
		}
		else {
			logger.error("Kan inte registerDialStatus utan ett larm registrerats f\ufffdrst");
		}
	}


	/**
	 * Only the id is passed, so the answer timestamp is not chosen in this class.
	 */
	public void registerAlarmAnsweredTime(DbApi dbApi) throws SQLException  {
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerAlarmAnsweredTime(inserted_alarm_id);
		}
		else {
			logger.error("Kan inte registrera AnsweredTime utan ett larm registrerats först");
		}
		
	}


	public void registerDisconnectTime(DbApi dbApi, boolean alarmHandled) throws SQLException  {
		// Gated only on alarmHandled. Unlike the methods around it, it has no -1 check, so the
		// stored id is passed as it stands.
		if (alarmHandled==true) {	//enbart larm som hanteras registreras här. 
			dbApi.alarmLog_registerDisconnectTime(inserted_alarm_id);
		}
	}


	/**
	 * The ACK list is forwarded whole; an empty list still reaches DbApi.
	 */
	public void registerGprsClientsACKedAlarm(DbApi dbApi, List<String> receivedAlarmACKs) throws SQLException {
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerGprsClientsACKedAlarm(inserted_alarm_id,receivedAlarmACKs);
		}
		else {
			logger.error("Kan inte registerGprsClientsACKedAlarm utan ett larm registrerats först");
		}
	}


	/**
	 * Both lists go to DbApi in one call, in the order given, for the current alarm.
	 */
	public void registerGprs_rejects_noAnswers(DbApi dbApi, List<String> hasAlreadyRejected, List<String> ptsSomFortfarandeInteNekat) throws SQLException {
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerGprs_rejects_noAnswers(inserted_alarm_id,hasAlreadyRejected, ptsSomFortfarandeInteNekat);
		}
		else {
			logger.error("Kan inte registerGprs_rejects_noAnswers utan ett larm registrerats f\ufffdrst");
		}
		
	}


	/**
	 * The id list is forwarded whole against the current alarm.
	 */
	public void registerActionIDs_OnlineForSearch(DbApi dbApi, List<String> actionIDs_OnlineForSearch) throws SQLException {
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerActionIDs_OnlineForSearch(inserted_alarm_id,actionIDs_OnlineForSearch);
		}
		else {
			logger.error("Kan inte registerActionIDs_OnlineForSearch utan ett larm registrerats f\ufffdrst");
		}
		
	}


	/**
	 * The revoked ids go to DbApi in one call; no filtering happens here.
	 */
	public void registerActionIDs_revoked(DbApi dbApi, List<String> revokes) throws SQLException  {
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerActionIDs_revoked(inserted_alarm_id,revokes);
		}
		else {
			logger.error("Kan inte registerActionIDs_OnlineForSearch utan ett larm registrerats först");
		}
		
	}


	/**
	 * The reason string is stored as given for the current alarm.
	 */
	public void registerHangupReason(DbApi dbApi, String hangupReason) throws SQLException {
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerHangupReason(inserted_alarm_id,hangupReason);
		}
		else {
			logger.error("Kan inte registerHangupReason utan ett larm registrerats först");
		}
		
	}


	/**
	 * The name is passed on without checks; null or empty handling is left to DbApi.
	 */
	public void registerAlarmReceiverName(DbApi dbApi, String name) throws SQLException {
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerAlarmReceiverName(inserted_alarm_id,name);
		}
		else {
			logger.error("Kan inte registerAlarmReceiverName utan ett larm registrerats f\ufffdrst");
		}
		
	}


	/**
	 * dateTime stays a caller-supplied string; nothing is parsed or formatted before DbApi gets
	 * it.
	 */
	public void registerAlarmReceivedTime(DbApi dbApi, String dateTime) throws SQLException  {
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerAlarmReceiverTime(inserted_alarm_id,dateTime);
		}
		else {
			logger.error("Kan inte registrera AlarmReceivedTime utan ett larm registrerats först");
		}
		
	}


	/**
	 * The caretaker string is written against the most recently registered alarm id.
	 */
	public void registerAlarmCareTaker(DbApi dbApi, String careTaker) throws SQLException {
		if (inserted_alarm_id!=-1){
			dbApi.alarmLog_registerAlarmCareTaker(inserted_alarm_id,careTaker);
		}
		else {
			logger.error("Kan inte registrera AlarmReceivedTime utan ett larm registrerats först");
		}
	}

}
