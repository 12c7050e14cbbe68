package se.dravavia.dm80.rest.tes.models;

import com.google.gson.annotations.Expose;

public class PersonKey {

	@Expose
	private String id;

	/**
	 * 
	 * @return The ID
	 */
	public String getID() {
		// The accessor is named ID, but the JSON key is the field name id.
		return id;
	}

	/**
	 * 
	 * @param ID
	 *            The ID
	 */
	public void setID(String ID) {
		this.id = ID;
	}

}
