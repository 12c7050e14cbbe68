/*
 * Holds one wlr alarm record as mutable fields with plain getters and setters, which the alarm
 * handler reads to build its log line, the full rp code and a position. A copy constructor, an
 * empty one and two that take a tenancy and serial number create it; every constructor allocates a
 * fresh four-part rp array, and the ones taking arguments set the remaining numeric fields to
 * zero.
 */
package se.dravavia.dm80.ipacs;

/**
 * One wlr alarm record. rpAddress always holds exactly four parts.
 */
public class IpacsWlrDataPacket {

	private int tenancy;
	private String serialNum;
	private String alarmCode;
	private int originator;
	private int time;
	private int type;
	private int reason;
	private int Fseq;
	private int Rseq;
	private int actRSSI;
	/**
	 * Fixed at length 4 by every constructor; the accessors check only the upper bound, so a
	 * negative index throws ArrayIndexOutOfBoundsException.
	 */
	private int[] rpAddress;
	private int alarmPos;
	private int radioTechnology;

	/**
	 * Leaves serialNum and alarmCode null and all numbers zero, so getFullRpAddress returns "0000"
	 * until parts are set.
	 */
	public IpacsWlrDataPacket() {
		rpAddress = new int[4];
	}

	public IpacsWlrDataPacket(IpacsWlrDataPacket packet) {

		tenancy = packet.getTenancy();
		serialNum = packet.getSerialNum();
		alarmCode = packet.getAlarmCode();
		originator = packet.getOriginator();
		time = packet.getTime();
		type = packet.getType();
		reason = packet.getReason();
		Fseq = packet.getFseq();
		Rseq = packet.getRseq();
		actRSSI = packet.getActRSSI();
		// A new array is filled part by part so later setRpAddress calls on the copy do not change
		// the source packet, and the reverse.
		rpAddress = new int[4];
		for (int i = 0; i < 4; i++) {
			rpAddress[i] = packet.getRpAddress(i);
		}
		alarmPos = packet.getAlarmPos();
		radioTechnology = packet.getRadioTechnology();
	}

	/**
	 * alarmPos and radioTechnology are not assigned here and keep their default of zero.
	 */
	public IpacsWlrDataPacket(int tenancy, String serialNum, String alarmCode) {

		this.tenancy = tenancy;
		this.serialNum = serialNum;
		this.alarmCode = alarmCode;
		originator = 0;
		time = 0;
		type = 0;
		reason = 0;
		Fseq = 0;
		Rseq = 0;
		actRSSI = 0;
		rpAddress = new int[4];
		for (int i = 0; i < 4; i++) {
			this.rpAddress[i] = 0;
		}
		
	}

	/**
	 * The serial number also serves as the alarm code, so it must be numeric when alarmPos is 0
	 * and the handler parses the code as a position.
	 */
	public IpacsWlrDataPacket(int tenancy, String serialNum) {

		this.tenancy = tenancy;
		this.serialNum = serialNum;
		// The alarm code starts as the serial number itself and changes only through setAlarmCode.
		this.alarmCode = serialNum;
		originator = 0;
		time = 0;
		type = 0;
		reason = 0;
		Fseq = 0;
		Rseq = 0;
		actRSSI = 0;
		rpAddress = new int[4];
		for (int i = 0; i < 4; i++) {
			this.rpAddress[i] = 0;
		}
		this.alarmPos = 0;
	}
	public int getTenancy() {
		return tenancy;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public String getAlarmCode() {
		return alarmCode;
	}

	public int getOriginator() {
		return originator;
	}

	public int getTime() {
		return time;
	}

	public int getType() {
		return type;
	}

	public int getReason() {
		return reason;
	}

	public int getFseq() {
		return Fseq;
	}

	public int getRseq() {
		return Rseq;
	}

	public int getActRSSI() {
		return actRSSI;
	}

	/**
	 * Parts are concatenated as decimal numbers with no separator, e.g. 1, 0, 0, 412 gives 100412.
	 */
	public String getFullRpAddress() {
		// The leading empty string makes each + a string concatenation; without it the first
		// operands would be added as ints, e.g. 1+0+0+412 would give 413.
		return ""+getRpAddress(0)+getRpAddress(1)+getRpAddress(2)+getRpAddress(3);
	}


	/**
	 * Indexes of 4 or more return -1 instead of throwing.
	 */
	public int getRpAddress(int i) {
		// Only the upper bound is checked, so a negative index still throws.
		if (i < rpAddress.length) {
			return rpAddress[i];
		} else {
			return -1;
		}
	}
	
	public int getAlarmPos() {
		return alarmPos;
	}
	
	public void setTenancy(int tenancy) {
		this.tenancy = tenancy;
	}
	
	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}
	
	public void setAlarmCode(String alarmCode) {
		this.alarmCode = alarmCode;
	}
	
	public void setOriginator(int originator) {
		this.originator = originator;
	}
	
	public void setTime(int time) {
		this.time = time;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setReason(int reason) {
		this.reason = reason;
	}
	
	public void setFseq(int Fseq) {
		this.Fseq = Fseq;
	}
	
	public void setRseq(int Rseq) {
		this.Rseq = Rseq;
	}
	public void setActRSSI(int actRSSI) {
		this.actRSSI = actRSSI;
	}
	
	/**
	 * Writes to an index of 4 or more are ignored.
	 */
	public void setRpAddress(int i, int rpAddress) {
		if (i < this.rpAddress.length) {
			this.rpAddress[i] = rpAddress;
		}
	}
	
	public void setAlarmPos(int alarmPos) {		
		this.alarmPos = alarmPos;
	}
	
	public void setRadioTechnology(int radioTechnology) {		
		this.radioTechnology = radioTechnology;
	}
	public int getRadioTechnology() {
		return radioTechnology;
	}
	
	
}
