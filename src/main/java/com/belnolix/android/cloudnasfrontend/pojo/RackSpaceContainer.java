/*
 * Holds a storage container entry with its item count, and can turn it into an object so
 * containers pass through the same object-to-item mapping as files.
 */
package com.belnolix.android.cloudnasfrontend.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RackSpaceContainer extends RackSpaceElement {
	public static final String CONTAINER = "application/container";
	
	private int count;
	
	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}
	/**
	 * @param count the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}
		
	public RackSpaceObject toObject() {
		RackSpaceObject obj = new RackSpaceObject();
		obj.setBytes(0);
		obj.setName(getName());
		obj.setDisplayName(getDisplayName());
		// The fixed content type is what still marks a converted container after mapping, since
		// the count and subdir are not copied.
		obj.setContentType(CONTAINER);
		return obj;
	}
}
