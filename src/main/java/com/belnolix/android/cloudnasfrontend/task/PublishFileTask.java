/*
 * Creates a public link for a file or directory on a background thread and hands it to an explorer
 * callback on the UI thread. doInBackground checks the connection, turns the resource type and TTL
 * parameters into the API enums, and asks CloudnasProxy to create the publication in the
 * connection's container. It wraps the returned Link in a LocalPublicationUrl and appends it to
 * the connection's published items. A service error is parsed as JSON: code 213 fetches the
 * existing publication instead, and code 252 flags that activation is needed. The fields error and
 * isNeedActivation, written in the background, decide in onPostExecute which callback runs.
 */
package com.belnolix.android.cloudnasfrontend.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solvelia.api.model.account.Link;
import com.solvelia.api.model.solvelia.PublicationTtlEnum;
import com.solvelia.api.model.solvelia.PublicationTypeEnum;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskExplorer;
import com.belnolix.android.cloudnasfrontend.authenticator.Authenticator;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.Solvelia;
import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;
import com.belnolix.android.cloudnasfrontend.webservice.CloudnasProxy;
import com.belnolix.android.crashreport.ErrorReporter;
import com.belnolix.ws.api.OvhWsException;

import java.io.IOException;

/**
 * Publish file asynchronous task
 */
public class PublishFileTask extends AsyncTask<String, Void, LocalPublicationUrl> {
    /**
     * File to publish
     */
    public static final String FILERESOURCETYPE_FILE = "file";
    /**
     * Directory to publish
     */
    public static final String FILERESOURCETYPE_DIR = "dir";

    public static final String METHOD_PUBLIC = "public";
    public static final String METHOD_INVITATION = "invitation";
    public static final String METHOD_ONESHOT = "oneshot";

    public static final String PRIVILEGES_RO = "ro";
    public static final String PRIVILEGES_RW = "rw";


    private final CloudnasProxy cloudnasProxy;
    private final ASyncTaskExplorer<FileItem> async;
    private final DaoConnection daoConnection;
    private final Context context;

    /**
     * Null after a successful publish, after a recovered 213 error or after a 252 error; otherwise
     * it holds the failure passed to postError.
     */
    private Exception error;
    /**
     * Set only by the 252 response; it makes onPostExecute call postExecuteActivate instead of
     * postExecutePublish, with a null result.
     */
    private boolean isNeedActivation;

    public PublishFileTask(Context context, CloudnasProxy cloudnasProxy, DaoConnection daoConnection, ASyncTaskExplorer<FileItem> async) {
        super();
        this.async = async;
        this.cloudnasProxy = cloudnasProxy;
        this.daoConnection = daoConnection;
        this.context = context;
        this.isNeedActivation = false;
    }

    /**
     * Handle unauthorized access by refreshing the token
     * Return <b>true</b> if the operation should be retried, <b>false</b> otherwise
     */
    private boolean checkUnauthorized(RackSpaceException e) throws DeletedAccountException {
        // Only a 401 triggers a token refresh. If no "com.solvelia.v1" account remains, the account
        // counts as deleted. If the refreshed user data cannot be parsed into a Solvelia, the failure
        // is logged and false means no retry.
        if(e != null && e.getCode() == 401){
            String userData = Authenticator.invalidateTokenAndRefresh(context);

            Account[] accounts = AccountManager.get(context).getAccountsByType("com.solvelia.v1");
            if(accounts != null && accounts.length != 0){
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    // The user data returned by the refresh is parsed as a Solvelia and copied
                    // into daoConnection before true signals a retry.
                    Solvelia solvelia = mapper.readValue(userData, Solvelia.class);
                    daoConnection.setFromSolvelia(solvelia);
                    return true;
                } catch (JsonParseException jpe) {
                    Log.e("solveLia", "JsonParseException ", e);
                } catch (JsonMappingException jsme) {
                    Log.e("solveLia", "JsonMappingException ",e);
                } catch (IOException ioe) {
                    Log.e("solveLia", "IOException ",e);
                }
            }
            else{
                throw new DeletedAccountException();
            }
        }

        return false;
    }

    /**
     * Params are [0] file name, [1] resource type, [3] TTL, [4] full path. The created link is
     * added to the connection's published items and is the task result (null on failure).
     */
    @Override
    protected LocalPublicationUrl doInBackground(String... params) {
        error = null;
        LocalPublicationUrl result = null;
        try {
            // A DeletedAccountException raised below is handled by the inner catch. An
            // OvhWsException from the connection check or from the proxy goes to the outer catch
            // and its response parsing.
            ConnectionManager.getInstance(context).checkConnection();

            try {
                String fileName = params[0];
                String resourceType = params[1];
                int pubType = Integer.parseInt(params[3]);
                String fullPath = params[4];


                PublicationTypeEnum publicationTypeEnum = PublicationTypeEnum.FILE;
                // Only the exact string "dir" selects DIR; any other value publishes as FILE.
                if (resourceType.equals(FILERESOURCETYPE_DIR)) {
                    publicationTypeEnum = PublicationTypeEnum.DIR;
                }

                // Default TTL. The switch keeps it for any value other than 5, 10 or 30, so "15"
                // still publishes with _10.
                PublicationTtlEnum publicationTtlEnum = PublicationTtlEnum._10;

                switch (pubType) {
                    case 5:
                        publicationTtlEnum = PublicationTtlEnum._5;
                        break;
                    case 10:
                        publicationTtlEnum = PublicationTtlEnum._10;
                        break;
                    case 30:
                        publicationTtlEnum = PublicationTtlEnum._30;
                        break;
                }

                Log.d("solveLia","Publishing fileName === "+fileName);
                Link link = cloudnasProxy.creationPublication(fullPath, publicationTtlEnum,
                        publicationTypeEnum, daoConnection.getContainer(), fileName);

                LocalPublicationUrl localPublicationUrl = new LocalPublicationUrl(link);
                // The published list of daoConnection is changed here on the background thread,
                // before the callback sees the result.
                daoConnection.getPublishedItem().add(localPublicationUrl);
                result = localPublicationUrl;

            } catch (DeletedAccountException e){
                Log.e("solveLia", "Error creation publication, compte has been delete, removing account", e);
                // The account is removed, the error is reported and result stays null, so
                // onPostExecute calls postError.
                error = e;
                ErrorReporter.getInstance().reportException(e);
                Authenticator.removeAccount(context);
            }


        } catch (OvhWsException e) {
            Log.e("solveLia", "Error creation publication ", e);
            error = e;

            // on recupere le code erreur de la reponse
            int errorCode = 0;
            // The exception message is read as JSON. Text that does not parse makes readTree
            // throw, and the original exception stays in error.
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                JsonNode root = objectMapper.readTree(e.getMessage());
                if (root != null) {
                    if (root.has("code")){
                        // has checks that a "code" field exists, but the number is read from the
                        // first field of the object: for {"code":213,"message":"..."} errorCode
                        // becomes 213.
                        root = root.fields().next().getValue();
                        errorCode = root.asInt();

                        // Codes other than 213 and 252 leave error set and result null, so
                        // onPostExecute calls postError.
                        if(errorCode == 213){
                            Log.d("solveLia","Publication already existing, retrieving it: "+daoConnection.getDefaultUri()+params[0]);
                            // Recovers by fetching the existing publication by file name. error is
                            // cleared only after this succeeds, so a failure here leaves the
                            // original exception to be reported.
                            Link link = cloudnasProxy.getPublication(params[0]);
                            LocalPublicationUrl localPublicationUrl = new LocalPublicationUrl(link);
                            daoConnection.getPublishedItem().add(localPublicationUrl);
                            result = localPublicationUrl;
                            error = null;
                        }
                        else if(errorCode == 252){
                            // Nothing is published; the task ends with a null result and the
                            // activation flag set.
                            Log.d("solveLia","Publication need activation ");
                            isNeedActivation = true;
                            error = null;
                        }
                    }
                }
            } catch (JsonProcessingException e1) {
                Log.e("solveLia", "Error creation publication ", e);
            } catch (IOException e1) {
                Log.e("solveLia", "Error creation publication ", e);
            } catch (OvhWsException e1) {
                Log.e("solveLia", "Error creation publication ", e);
            } catch (DeletedAccountException e1) {
                // The account is removed here too, but error still holds the first exception.
                Log.e("solveLia", "Error creation publication, compte has been delete, removing account", e1);
                ErrorReporter.getInstance().reportException(e1);
                Authenticator.removeAccount(context);
            }

        }
        // Null on every failure path and after a 252 response.
        return result;
    }

    @Override
    protected void onPostExecute(LocalPublicationUrl localPublicationUrl) {
        super.onPostExecute(localPublicationUrl);
        // Without a callback the result is dropped. The activation flag is checked only when no
        // error remains.
        if (async != null) {
            if (error == null) {
                if(isNeedActivation){
                    async.postExecuteActivate();
                }
                else{
                    async.postExecutePublish(localPublicationUrl);
                }

            } else {
                async.postError(error);
            }
        }
    }


}
