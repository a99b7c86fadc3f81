package com.belnolix.android.cloudnasfrontend.pojo;

import java.util.Date;

/********************************************************************************
 * Classe permettant de gerer les conteners 'backup'
 *
 ********************************************************************************/
public class RestoreContainer {
	
	/**
	 * Status values, with NORMAL as the default of an unset int. This class never checks them, so
	 * setStatus stores any int.
	 */
	public final static int NORMAL = 0;
	public final static int SELECTED = 1;
	public final static int EMTPY = 2;
	public final static int PROGRESS = 3;
	public final static int COMPLETED = 4;
	public final static int ERROR = 5;
	
	private long type;
	private String name;
	private String path;
	private int quantity;
	private String deviceId;
	private String deviceName;
	private String osId;
	private String osVersion;
	/**
	 * The Date is stored and returned by reference, not copied. A caller that changes it changes
	 * this container's end date too.
	 */
	private Date endDate;
	/**
	 * Per-category counts default to 0 and are not validated. Negative values are kept as given.
	 */
	private int photos;
	private int musics;
	private int videos;
	private int contacts;
	private int sms;
	private int calendars;
	private int status;
	/**
	 * No bounds are checked when progress is set.
	 */
	private int progress;
	
	/**
	 * @return the type
	 */
	public long getType() {
		return type;
	}
	
	/**
	 * @param type the type to set
	 */
	public void setType(long type) {
		this.type = type;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}
	
	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * @return the quantity
	 */
	public int getQuantity() {
		return quantity;
	}
	
	/**
	 * @param quantity the quantity to set
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		return deviceId;
	}
	
	/**
	 * @param deviceId the deviceId to set
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	/**
	 * @return the deviceName
	 */
	public String getDeviceName() {
		return deviceName;
	}
	
	/**
	 * @param deviceName the deviceName to set
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	/**
	 * @return the osId
	 */
	public String getOsId() {
		return osId;
	}
	
	/**
	 * @param osId the osId to set
	 */
	public void setOsId(String osId) {
		this.osId = osId;
	}
	
	/**
	 * @return the osVersion
	 */
	public String getOsVersion() {
		return osVersion;
	}
	
	/**
	 * @param osVersion the osVersion to set
	 */
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
	
	/**
	 * @return the endDate
	 */
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * @param date the endDate to set
	 */
	public void setEndDate(Date date) {
		this.endDate = date;
	}
	
	/**
	 * @return the photos
	 */
	public int getPhotos() {
		return photos;
	}
	
	/**
	 * @param photos the photos to set
	 */
	public void setPhotos(int photos) {
		this.photos = photos;
	}
	
	/**
	 * @return the musics
	 */
	public int getMusics() {
		return musics;
	}
	
	/**
	 * @param musics the musics to set
	 */
	public void setMusics(int musics) {
		this.musics = musics;
	}
	
	/**
	 * @return the videos
	 */
	public int getVideos() {
		return videos;
	}
	
	/**
	 * @param videos the videos to set
	 */
	public void setVideos(int videos) {
		this.videos = videos;
	}
	
	/**
	 * @return the contacts
	 */
	public int getContacts() {
		return contacts;
	}
	
	/**
	 * @param contacts the contacts to set
	 */
	public void setContacts(int contacts) {
		this.contacts = contacts;
	}
	
	/**
	 * @return the sms
	 */
	public int getSms() {
		return sms;
	}
	
	/**
	 * @param sms the sms to set
	 */
	public void setSms(int sms) {
		this.sms = sms;
	}
	
	/**
	 * @return the calendars
	 */
	public int getCalendars() {
		return calendars;
	}
	
	/**
	 * @param calendars the calendars to set
	 */
	public void setCalendars(int calendars) {
		this.calendars = calendars;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		// Accepts any int, including values outside NORMAL to ERROR (0 to 5).
		this.status = status;
	}

	/**
	 * @return the progress
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * @param progress the progress to set
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}
}
