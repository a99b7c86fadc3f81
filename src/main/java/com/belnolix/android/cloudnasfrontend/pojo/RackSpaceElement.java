package com.belnolix.android.cloudnasfrontend.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON fields are ignored, so extra keys in a listing response do not make deserialization
 * fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RackSpaceElement {

	/** Name of the RackSpace element. */
	private String name;

	/** Name of RackSpace subdirectory. */
	private String subdir;

	/** Size of this file in bytes. length of file
	*/
	private long bytes;
	/**
	 * When set, the mapper uses this as the item name instead of the last path segment of name.
	 */
	private String displayName;
	private int type;

	/** Name of the RackSpace element. */
	public String getName() {
		return name; 
	} 
	public void setName(String n) {
		name = n; 
	} 
	public String getSubdir() { 
		return subdir; 
	} 
	public void setSubdir(String s) { 
		subdir = s; 
	} 
	public long getBytes() { 
		return bytes;
	}  
	public void setBytes(long l) { 
		bytes = l; 
	}
	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}
	/**
	 * @param displayName the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}
	
}
