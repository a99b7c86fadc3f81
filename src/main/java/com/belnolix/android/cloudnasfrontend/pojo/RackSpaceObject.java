package com.belnolix.android.cloudnasfrontend.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

public final class RackSpaceObject extends RackSpaceElement{

	/** The MIME type of this object */
	@JsonProperty("content_type")
	private String contentType;

	/** The last modified date */
	@JsonProperty("last_modified")
	private String lastModified;

	private String container;

	/**
	 * Kept as a string. isSlo() treats only the exact text "true" as true, so null or "TRUE" read
	 * as false.
	 */
	@JsonProperty("is_slo")
	private String isSlo;

	private String hash;

	/** 
	 * The last modified date
	*/
	public String getLastModified() {
		return lastModified; 
	} 
	public void setLastModified(String s) {
		lastModified = s; 
	} 
	/** 
	 * The MIME type of this object
	 */
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String m) {
		contentType = m; 
	}
	/**
	 * @return the container
	 */
	public String getContainer() {
		return container;
	}
	/**
	 * @param container the container to set
	 */
	public void setContainer(String container) {
		this.container = container;
	}
	/**
	 * @return the isSlo
	 */
	public boolean isSlo() {
		return "true".equals(isSlo);
	}
	/**
	 * Everything before the last '/', so "a/b/c.txt" gives "a/b". A name with no '/' throws,
	 * because lastIndexOf returns -1.
	 */
	public String getFolderName() {
		return getName().substring(0,  getName().lastIndexOf('/'));
	}
	public String getFileName() {
		return StringUtils.splitToLastElement(getName());
	}
	/**
	 * Container and name are joined by '/'. A null container yields "null/" followed by the name.
	 */
	public String getFullPath() {
		return container + "/" + getName();
	}
	/**
	 * @return the hash
	 */
	public String getHash() {
		return hash;
	}
	/**
	 * @param hash the hash to set
	 */
	public void setHash(String hash) {
		this.hash = hash;
	}
}
