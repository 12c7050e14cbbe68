package se.dravavia.dm80.rest.tes.models;

import com.google.gson.annotations.Expose;

public class TBDN {

	@Expose
	private String tbdnk;
	/**
	 * getValidFrom, setValidFrom, getValidUntil and setValidUntil use these int seconds fields.
	 * They do not touch the String fields validFrom and validUntil. An unset int reads as 0.
	 */
	@Expose
	private int validFromSeconds;
	@Expose
	private int validUntilSeconds;
	/**
	 * The String validFrom and validUntil fields have no accessors here. Only Gson fills them,
	 * under these exact key names.
	 */
	@Expose
	private String validFrom;
	@Expose
	private String validUntil;
	@Expose
	private String address;

	/**
	 * 
	 * @return The TBDNK
	 */
	public String getTBDNK() {
		return tbdnk;
	}

	/**
	 * 
	 * @param TBDNK
	 *            The TBDNK
	 */
	public void setTBDNK(String TBDNK) {
		this.tbdnk = TBDNK;
	}

	/**
	 * 
	 * @return The validFrom
	 */
	public int getValidFrom() {
		return validFromSeconds;
	}

	/**
	 * 
	 * @param validFrom
	 *            The validFrom
	 */
	public void setValidFrom(int validFrom) {
		this.validFromSeconds = validFrom;
	}

	/**
	 * 
	 * @return The validUntil
	 */
	public int getValidUntil() {
		return validUntilSeconds;
	}

	/**
	 * 
	 * @param validUntil
	 *            The validUntil
	 */
	public void setValidUntil(int validUntil) {
		this.validUntilSeconds = validUntil;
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

}
