package se.dravavia.dm80.rest.tes.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PersonInfo {

	@Expose
	private String id;
	@Expose
	private String alarmCode;
	@Expose
	private String firstName;
	@Expose
	private String lastName;
	/**
	 * The JSON key is ssn, even though the accessors are named getSSN and setSSN.
	 */
	@Expose
	private String ssn;
	@Expose
	private Boolean isInactive;
	@Expose
	private String phoneNo;
	@Expose
	private String mobilePhone;
	@Expose
	private String callbackNumber;
	@Expose
	private String healthInformation;
	@Expose
	private String address;
	@Expose
	private String zipCode;
	@Expose
	private String city;
	@Expose
	private String doorCode;
	@Expose
	private String keyInfo;
	@Expose
	private String routeDescription;
	/**
	 * latitude and longitude are boxed Integers: null when absent, and able to hold whole numbers
	 * only.
	 */
	@Expose
	private Integer latitude;
	@Expose
	private Integer longitude;
	@Expose
	private Boolean hasNotes;
	@Expose
	private Boolean hasRelay;
	@Expose
	private Boolean hasCamera;
	@Expose
	private Boolean showAllServices;
	/**
	 * The lists start empty, but the setters store whatever they are given, including null. The
	 * getters return these same list objects, so changes made through a returned list show up
	 * here.
	 */
	@Expose
	private List<Lock> locks = new ArrayList<Lock>();
	@Expose
	private List<Relative> relatives = new ArrayList<Relative>();
	/**
	 * The JSON key is alarmInfos, while the accessors are named getAlarmCodeDTOs and
	 * setAlarmInfos. getAlarmCodeDTO searches this list.
	 */
	@Expose
	private List<AlarmCodeDTO> alarmInfos = new ArrayList<>();
	@Expose
	private List<String> alarmCodes = new ArrayList<String>();
	/**
	 * Elements are untyped, so Gson fills them with its generic maps, lists, strings and numbers.
	 */
	@Expose
	private List<Object> lssSchedule = new ArrayList<Object>();
    @Expose
    private String rfid;
    @Expose
    private String rfid2;
	/**
	 * These three public fields have getters but no setters. Only deserialization or direct field
	 * access assigns them.
	 */
	@Expose
	public String departmentDayScheduleId;
    @Expose
    public String departmentAssistanceDayScheduleId;
    @Expose
    public String departmentWanderingDayScheduleId;


	/**
	 * 
	 * @return The id
	 */
	public String getId() {
		return id;
	}

	/**
	 * 
	 * @param id
	 *            The id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 
	 * @return The alarmCode
	 */
	public String getAlarmCode() {
		return alarmCode;
	}

	/**
	 * 
	 * @param alarmCode
	 *            The alarmCode
	 */
	public void setAlarmCode(String alarmCode) {
		this.alarmCode = alarmCode;
	}

	/**
	 * 
	 * @return The firstName
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * 
	 * @param firstName
	 *            The firstName
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * 
	 * @return The lastName
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * 
	 * @param lastName
	 *            The lastName
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * 
	 * @return The ssn
	 */
	public String getSSN() {
		return ssn;
	}

	/**
	 * 
	 * @param SSN
	 *            The SSN
	 */
	public void setSSN(String SSN) {
		this.ssn = SSN;
	}

	/**
	 * 
	 * @return The isInactive
	 */
	public Boolean getIsInactive() {
		return isInactive;
	}

	/**
	 * 
	 * @param isInactive
	 *            The isInactive
	 */
	public void setIsInactive(Boolean isInactive) {
		this.isInactive = isInactive;
	}

	/**
	 * 
	 * @return The phoneNo
	 */
	public String getPhoneNo() {
		return phoneNo;
	}

	/**
	 * 
	 * @param phoneNo
	 *            The phoneNo
	 */
	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	/**
	 * 
	 * @return The mobilePhone
	 */
	public String getMobilePhone() {
		return mobilePhone;
	}

	/**
	 * 
	 * @param mobilePhone
	 *            The mobilePhone
	 */
	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	/**
	 * 
	 * @return The callbackNumber
	 */
	public String getCallbackNumber() {
		return callbackNumber;
	}

	/**
	 * 
	 * @param callbackNumber
	 *            The callbackNumber
	 */
	public void setCallbackNumber(String callbackNumber) {
		this.callbackNumber = callbackNumber;
	}

	/**
	 * 
	 * @return The healthInformation
	 */
	public String getHealthInformation() {
		return healthInformation;
	}

	/**
	 * 
	 * @param healthInformation
	 *            The healthInformation
	 */
	public void setHealthInformation(String healthInformation) {
		this.healthInformation = healthInformation;
	}

	/**
	 * 
	 * @return The address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * 
	 * @param address
	 *            The address
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * 
	 * @return The zipCode
	 */
	public String getZipCode() {
		return zipCode;
	}

	/**
	 * 
	 * @param zipCode
	 *            The zipCode
	 */
	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	/**
	 * 
	 * @return The city
	 */
	public String getCity() {
		return city;
	}

	/**
	 * 
	 * @param city
	 *            The city
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * 
	 * @return The doorCode
	 */
	public String getDoorCode() {
		return doorCode;
	}

	/**
	 * 
	 * @param doorCode
	 *            The doorCode
	 */
	public void setDoorCode(String doorCode) {
		this.doorCode = doorCode;
	}

	/**
	 * 
	 * @return The keyInfo
	 */
	public String getKeyInfo() {
		return keyInfo;
	}

	/**
	 * 
	 * @param keyInfo
	 *            The keyInfo
	 */
	public void setKeyInfo(String keyInfo) {
		this.keyInfo = keyInfo;
	}

	/**
	 * 
	 * @return The routeDescription
	 */
	public String getRouteDescription() {
		return routeDescription;
	}

	/**
	 * 
	 * @param routeDescription
	 *            The routeDescription
	 */
	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	/**
	 * 
	 * @return The latitude
	 */
	public Integer getLatitude() {
		return latitude;
	}

	/**
	 * 
	 * @param latitude
	 *            The latitude
	 */
	public void setLatitude(Integer latitude) {
		this.latitude = latitude;
	}

	/**
	 * 
	 * @return The longitude
	 */
	public Integer getLongitude() {
		return longitude;
	}

	/**
	 * 
	 * @param longitude
	 *            The longitude
	 */
	public void setLongitude(Integer longitude) {
		this.longitude = longitude;
	}

	/**
	 * 
	 * @return The hasNotes
	 */
	public Boolean getHasNotes() {
		return hasNotes;
	}

	/**
	 * 
	 * @param hasNotes
	 *            The hasNotes
	 */
	public void setHasNotes(Boolean hasNotes) {
		this.hasNotes = hasNotes;
	}

	/**
	 * 
	 * @return The hasRelay
	 */
	public Boolean getHasRelay() {
		return hasRelay;
	}

	/**
	 * 
	 * @param hasRelay
	 *            The hasRelay
	 */
	public void setHasRelay(Boolean hasRelay) {
		this.hasRelay = hasRelay;
	}

	/**
	 * 
	 * @return The showAllServices
	 */
	public Boolean getShowAllServices() {
		return showAllServices;
	}

	/**
	 * 
	 * @param showAllServices
	 *            The showAllServices
	 */
	public void setShowAllServices(Boolean showAllServices) {
		this.showAllServices = showAllServices;
	}

	/**
	 * 
	 * @return The locks
	 */
	public List<Lock> getLocks() {
		return locks;
	}

	/**
	 * 
	 * @param locks
	 *            The locks
	 */
	public void setLocks(List<Lock> locks) {
		this.locks = locks;
	}

	/**
	 * 
	 * @return The relatives
	 */
	public List<Relative> getRelatives() {
		return relatives;
	}

	/**
	 * 
	 * @param relatives
	 *            The relatives
	 */
	public void setRelatives(List<Relative> relatives) {
		this.relatives = relatives;
	}

	/**
	 *
	 * @return The alarmCodeDTOs
	 */
	public List<AlarmCodeDTO> getAlarmCodeDTOs() {
		return alarmInfos;
	}

	/**
	 * 
	 * @return The alarmCodes
	 */
	public List<String> getAlarmCodes() {
		return alarmCodes;
	}

	/**
	 * Get the Alarm Info from its alarm code
	 * @param alarmCode
	 * @return
	 */
	@Nullable
	public AlarmCodeDTO getAlarmCodeDTO(String alarmCode) {
		// This is a linear scan. With duplicate codes, the first match in list order wins. It
		// throws if alarmInfos was set to null.
		for (AlarmCodeDTO info : alarmInfos) {
			// Called on the argument, so a null alarmCode throws. Entries whose own alarmCode is
			// null never match.
			if (alarmCode.equals(info.alarmCode)) {
				return info;
			}
		}

		// Null when no entry has this code, including when the list is empty.
		return null;
	}

	/**
	 * 
	 * @param alarmCodes
	 *            The alarmCodes
	 */
	public void setAlarmCodes(List<String> alarmCodes) {
		this.alarmCodes = alarmCodes;
	}

	/**
	 * set the AlarmInfos.
	 * @param alarmCodeDtos the mapped alarm info objects.
	 */
	public void setAlarmInfos(List<AlarmCodeDTO> alarmCodeDtos) {
		this.alarmInfos = alarmCodeDtos;
	}

	/**
	 * 
	 * @return The lssSchedule
	 */
	public List<Object> getLssSchedule() {
		return lssSchedule;
	}

	/**
	 * 
	 * @param lssSchedule
	 *            The lss_Schedule
	 */
	public void setLssSchedule(List<Object> lssSchedule) {
		this.lssSchedule = lssSchedule;
	}

	public String getDepartmentDayScheduleId() {
		return departmentDayScheduleId;
	}

    public String getDepartmentAssistanceDayScheduleId() {
        return departmentAssistanceDayScheduleId;
    }

    public String getDepartmentWanderingDayScheduleId() {
        return departmentWanderingDayScheduleId;
    }
}
