package com.belnolix.android.cloudnasfrontend.service;

/**
 * These are the commands the photo upload service exposes through SolveliaPhotoUploadServiceBinder.
 */
public interface SolveliaPhotoUploadServiceCallback {

	public void start();
	public void stop();
	public void status();
	public boolean isStarted();

}
