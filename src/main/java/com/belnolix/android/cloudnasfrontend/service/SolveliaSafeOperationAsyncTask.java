package com.belnolix.android.cloudnasfrontend.service;

import android.content.Context;

import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;

/**
 * An asynchronous task, which can be attached from an Activity.
 * All solvelia Async task must extend this class.
 */
public abstract class SolveliaSafeOperationAsyncTask<Params, Progress, Result> extends SolveliaOperationAsyncTask<Params, Progress, Result>
{

    private int operationId;
    private String account;

    /**
     * Give the context
     * @return the valid context.
     */
    public abstract Context getContext();

    /**
     * The account is only stored and returned here; nothing in this class reads it.
     */
    public String getAccount()
    {
        return account;
    }

    public void setAccount(String account)
    {
        this.account = account;
    }

    /**
     * Check if we have a valid connection
     */

    public void checkConnection()
    {
        // Relies on the subclass's getContext(), which must return a usable context when this is
        // called.
        ConnectionManager.getInstance(getContext()).checkConnection();
    }

    public int getOperationId()
    {
        return operationId;
    }

    public void saveOperation() {

    }

    public void changeStatus( int idOperation) {

    }
}
