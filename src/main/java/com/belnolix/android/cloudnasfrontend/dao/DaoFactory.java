/*
 * Returns a DaoManager chosen by the injected DaoContext, building it on the first call and then
 * returning the same one even if the context value changes later. The manager is created through
 * RoboGuice, has its members injected, and is initialized with the given Android context before it
 * is returned.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.belnolix.android.cloudnasfrontend.exceptions.DaoContextException;

import roboguice.RoboGuice;

public class DaoFactory {

    private DaoManager daoManager = null;

    @Inject
    private DaoContext daoContext;

    public DaoFactory() {

    }

    /**
     * Get daoManager against the daoContext
     * 
     * @return DaoManager
     * @throws DaoContextException
     */
    public DaoManager getInstance (Context context) throws DaoContextException {
        
        Injector injector = RoboGuice.getInjector(context);
        
        // If context is bad
        if (daoContext == null || (daoContext.getContext() < 0)) {
            throw new DaoContextException("No context available");
        }

        // A value other than LOCAL or RACKSPACE leaves daoManager null, so null is returned and
        // the next call tries again.
        if (daoManager == null) {
            if (daoContext.getContext() == DaoContext.LOCAL) {
                daoManager = injector.getInstance(FileLocalManager.class);
                injector.injectMembers(daoManager);
                daoManager.initialize(context);
                
            } else if (daoContext.getContext() == DaoContext.RACKSPACE ) {
                daoManager = injector.getInstance(RackSpaceManager.class);
                injector.injectMembers(daoManager);
                daoManager.initialize(context);
            }
        }
        return daoManager;
    }

    public void setDaoContext (DaoContext daoContext) {
        this.daoContext = daoContext;
    }

}
