package se.dravavia.dm80.rest.tes.models;

import com.google.gson.annotations.Expose;

public class Lock{

	@Expose
	private PersonKey personKey;
	@Expose
	private String deviceAddress;
	@Expose
	private String serialNumber;
	@Expose
	private String deviceName;
	/**
	 * The Integer fields in this class are boxed and stay null when absent, so unboxing them
	 * without a check can throw.
	 */
	@Expose
	private Integer deviceType;
	@Expose
	private String description;
	@Expose
	private String battStatus;
	@Expose
	private Integer battLevel;
	@Expose
	private Integer battLowLevel;
	/**
	 * Gson matches the field name tbdn, not the getTBDN and setTBDN accessor names. Renaming this
	 * field changes the JSON key.
	 */
	@Expose
	private TBDN tbdn;
	@Expose
	private Integer installationType;

	/**
	 * 
	 * @return The personKey
	 */
	public PersonKey getPersonKey() {
		return personKey;
	}

	/**
	 * 
	 * @param personKey
	 *            The personKey
	 */
	public void setPersonKey(PersonKey personKey) {
		this.personKey = personKey;
	}

	/**
	 * 
	 * @return The deviceAddress
	 */
	public String getDeviceAddress() {
		return deviceAddress;
	}

	/**
	 * 
	 * @param deviceAddress
	 *            The deviceAddress
	 */
	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	/**
	 * 
	 * @return The serialNumber
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * 
	 * @param serialNumber
	 *            The serialNumber
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * 
	 * @return The deviceName
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * 
	 * @param deviceName
	 *            The deviceName
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * 
	 * @return The deviceType
	 */
	public Integer getDeviceType() {
		return deviceType;
	}

	/**
	 * 
	 * @param deviceType
	 *            The deviceType
	 */
	public void setDeviceType(Integer deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * 
	 * @return The description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 
	 * @param description
	 *            The description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 
	 * @return The battStatus
	 */
	public String getBattStatus() {
		return battStatus;
	}

	/**
	 * 
	 * @param battStatus
	 *            The battStatus
	 */
	public void setBattStatus(String battStatus) {
		this.battStatus = battStatus;
	}

	/**
	 * 
	 * @return The battLevel
	 */
	public Integer getBattLevel() {
		return battLevel;
	}

	/**
	 * 
	 * @param battLevel
	 *            The battLevel
	 */
	public void setBattLevel(Integer battLevel) {
		this.battLevel = battLevel;
	}

	/**
	 * 
	 * @return The battLowLevel
	 */
	public Integer getBattLowLevel() {
		return battLowLevel;
	}

	/**
	 * 
	 * @param battLowLevel
	 *            The battLowLevel
	 */
	public void setBattLowLevel(Integer battLowLevel) {
		this.battLowLevel = battLowLevel;
	}

	/**
	 * 
	 * @return The TBDN
	 */
	public TBDN getTBDN() {
		return tbdn;
	}

	/**
	 * 
	 * @param TBDN
	 *            The TBDN
	 */
	public void setTBDN(TBDN TBDN) {
		this.tbdn = TBDN;
	}

	/**
	 * 
	 * @return The installationType
	 */
	public Integer getInstallationType() {
		return installationType;
	}

	/**
	 * 
	 * @param installationType
	 *            The installation_type
	 */
	public void setInstallationType(Integer installationType) {
		this.installationType = installationType;
	}

}
