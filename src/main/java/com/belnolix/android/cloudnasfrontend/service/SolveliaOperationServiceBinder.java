package com.belnolix.android.cloudnasfrontend.service;

import android.os.Binder;

/**
 * Class used for the client Binder. Because we know this service always runs in
 * the same process as its clients, we don't need to deal with IPC.
 */
public class SolveliaOperationServiceBinder extends Binder {
   
	private SolveliaOperationService service = null;
	
	
    public SolveliaOperationServiceBinder(SolveliaOperationService service){
    	super();
    	this.service = service;
    }

    /**
     * Returns the service instance itself, so clients call its methods directly.
     */
    public SolveliaOperationService getService(){
        return service;
    }
    
}
