/*
 * Process-wide holder for one service callback, so other code can reach the running service
 * without binding to it. getInstance lazily creates the single instance under the class lock. The
 * service registers its callback on start and clears it on destroy; the getter returns null when
 * no callback is registered.
 */
package com.belnolix.android.cloudnasfrontend.service;

public class SolveliaPhotoUploadServiceBinder {

	private static SolveliaPhotoUploadServiceBinder instance;
	private SolveliaPhotoUploadServiceCallback binderCallBack;

	private SolveliaPhotoUploadServiceBinder() {
		
	}

	public synchronized static SolveliaPhotoUploadServiceBinder getInstance() {
		if (instance == null) {
			instance = new SolveliaPhotoUploadServiceBinder();
		}
		return instance;
	}

	public SolveliaPhotoUploadServiceCallback getSolveliaPhotoUploadServiceCallback() {
		return binderCallBack;
	}

	public void registerCallBack(SolveliaPhotoUploadServiceCallback callback) {
		binderCallBack = callback;
	}

	public void unregisterCallBack() {
		binderCallBack = null;
	}

}
