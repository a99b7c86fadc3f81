/*
 * Holds one shared int that selects which data source the DAO layer uses, starting at LOCAL.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import com.google.inject.Singleton;

@Singleton
public class DaoContext {
    
    public static final int LOCAL = 0;
    public static final int RACKSPACE = 3;
    public static final int WEBDAV = 2;
    
    private int context = LOCAL;
    
    public DaoContext()
    {
        
    }
    
    public int getContext() {
        return context;
    }
    
    /**
     * Input 0 stores LOCAL; any other input, for example 2 or 4, stores RACKSPACE (3).
     */
    public void setContext(int context) {
        switch (context) {
            case 0:
                this.context = DaoContext.LOCAL;
                break;
            case 4:
                this.context = DaoContext.RACKSPACE;
                break;

            default:
                this.context = DaoContext.RACKSPACE;
                break;
        }
        
    }

}
