/*
 * Base state for every message decoded from a line: protocol, source line, alarm type and code,
 * priority, display and pager texts, sound file and position data, mostly exposed through plain
 * getters and setters. The constructor fixes the protocol ID, line number and a private copy of
 * the comparison data. It also starts the text fields as empty strings and from as null. Identity
 * rests only on that comparison data plus the runtime class, so two messages whose other fields
 * differ still compare equal. Subclasses write alarmCode, alarmTypeInProtocol and messageOk
 * directly, since none of them has a setter.
 */
package se.dravavia.dm80.common.messages;

import java.io.Serializable;
import java.util.Arrays;

@SuppressWarnings("serial")
public abstract class GenericMessage implements Serializable{

	protected int           generalAlarmType;
	protected String        alarmTypeInProtocol;
	private   int           alarmPrio;
	private   String        distributionListName;
	private   byte[]        rawIncomingData;
	private   String        codePatternMatched;
	private   String        displayText;
	private   String        pagerText;
	private   String        soundFileName;
	private   String        alarmSerialNumber;
	protected String        alarmCode;
	private   String        from;                               // Line Number from where the message came.
	private   boolean       voiceMode;                          // True if this is only voice (no actual alarm-message in any protocol)
	// Per default, a message is expected to NOT be a voice-mode
	private   boolean       ipacsGSMvoice;
	private   String        wlrPosName;
	private   String        geoCoordinates;
	private   boolean       isNavigilAlarm;
	/**
	 * Defaults to true, so a message is logged to Tes unless a caller turns it off with
	 * setShouldLogToTes.
	 */
	private   boolean       shouldLogToTes=true;


	protected int           lineNumber;
	/**
	 * Stays false until a subclass marks the message complete, for example
	 * AlarmMessage.setAlarmInfo.
	 */
	protected boolean       messageOk    =false;
	protected int           protocolID;
	private   String        alarmTypeDescription;
	private   boolean       translationPerformed = false;
	private   int           wlrPos;                 // WLR POS ID in the calling PI
	protected int           serialPort;

	/**
	 * Package-private and the only input to equals and hashCode. The constructor stores a clone,
	 * so later changes to the caller's array leave it untouched.
	 */
	char[] comparisonData;

	@Override
    public int hashCode() {
        // With one field the result is 31 + Arrays.hashCode(comparisonData). For example, an array
        // whose hash is 5 gives 36. Equal arrays always give equal hashes, which matches equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(this.comparisonData);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing runtime classes keeps an AlarmMessage from ever equalling an EmptyMessage,
        // even when the comparison data is identical.
        if (getClass() != obj.getClass())
            return false;
        GenericMessage other = (GenericMessage) obj;
        return Arrays.equals(this.comparisonData, other.comparisonData);
    }

    public GenericMessage(final int protocolID, final int lineNumber, final char[] comparisonData) {
		this.protocolID = protocolID;
		this.lineNumber = lineNumber;
		this.pagerText  = "";
		this.displayText = "";
		this.soundFileName = "";
		// clone() throws NullPointerException on a null array, so comparisonData is required and
		// is never null afterwards.
		this.comparisonData = comparisonData.clone();
		this.codePatternMatched = "";
		// from stays null until setFrom is called, unlike the text fields above, which start as
		// empty strings rather than null.
		this.from = null;
	}

	public int getGeneralAlarmType(){
		return generalAlarmType;
	}

	public void setGeneralAlarmType(final int alarmType){
		this.generalAlarmType = alarmType;
	}


	public void setAlarmSerialNumber(final String alarmSerialNumber){
		this.alarmSerialNumber = alarmSerialNumber;
	}
	public String getAlarmSerialNumber(){
		return this.alarmSerialNumber;
	}

	public String getAlarmCode(){
		return alarmCode;
	}

	public String getPagerText(){
		return pagerText;
	}

	public String getSoundfilename(){
		return soundFileName;
	}

	public String getDisplayText(){
		return displayText;
	}

	public String getAlarmTypeDescription(){
		return alarmTypeDescription;
	}

	public int getAlarmPrio(){
		return alarmPrio;
	}

	public boolean ipacsGSMvoice(){
		return ipacsGSMvoice;
	}

	/**
	 * Starts false from the field default unless a subclass or caller sets it; AlarmMessage sets
	 * it false explicitly.
	 */
	public boolean getVoiceMode(){
		return voiceMode;
	}

	public String getDistributionListName(){
		return distributionListName;
	}


	public int getLineNumber() {

		return this.lineNumber;
	}

	public int getProtocolID(){
		return protocolID;
	}

	public int getSerialPort() {
		return serialPort;
	}

	public String getMatchingCodePattern(){
		return codePatternMatched;
	}

	public String getWlrPosName(){
		return wlrPosName;
	}

	public boolean isMessageOk() {
		return messageOk;
	}

	public String getFrom(){
		return from;
	}


	public void setAlarmPrio(final int prio){
		this.alarmPrio=prio;
	}

	public void setDistributionListName(final String name){
		this.distributionListName=name;
	}

	public void setPagerText(final String text){
		this.pagerText=text;
	}

	public void setSoundfilename(final String filename){
		this.soundFileName=filename;
	}

	public void setDisplaytext(final String txt){
		this.displayText = txt;
	}

	public void setSerialPort(final int portNo) {
		this.serialPort = portNo;
	}

	public void setipacsGSMvoice(final boolean gsmVoice){
		this.ipacsGSMvoice=gsmVoice;
	}

	public void setAlarmTypeDescription(final String txt){
		this.alarmTypeDescription = txt;
	}

	public void setMatchingCodePattern(final String codePattern) {
		this.codePatternMatched = codePattern;
	}

	public void setWlrPosName(final String pos) {
		this.wlrPosName = pos;
	}

	public void setFrom(final String from){
		this.from=from;
	}

	public void setShouldLogToTes(final boolean shouldLogToTes){
		this.shouldLogToTes=shouldLogToTes;
	}

	public boolean shouldLogToTes(){
		return shouldLogToTes;
	}

	public void setVoiceMode (final boolean voiceMode){
		this.voiceMode=voiceMode;
	}

	public void setTranslationPerformed (final boolean translationPerformed){
		this.translationPerformed = translationPerformed;
	}

	/**
	 * False by default; only setTranslationPerformed changes it.
	 */
	public boolean isTranslationPerformed(){
		return translationPerformed;
	}

	public String getAlarmTypeInProtocol() {
		return this.alarmTypeInProtocol;
	}

	public void setWlrPos(final int wlrPos) {
	    this.wlrPos = wlrPos;
	}

	public int getWlrPos() {
	    return this.wlrPos;
	}

	public void setGeoCoordinates(final String geoCoordinates) {
	    this.geoCoordinates = geoCoordinates;
	}

	public String getGeoCoordinates(){
	    return this.geoCoordinates;
	}

	public void setIsNavigilAlarm(boolean isNavigilAlarm) {
		this.isNavigilAlarm = isNavigilAlarm;
	}

	public boolean isNavigilAlarm() {
		return isNavigilAlarm;
	}
}
