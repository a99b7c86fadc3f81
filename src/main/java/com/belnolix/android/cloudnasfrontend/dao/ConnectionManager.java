/*
 * Obtains a Solvelia session either by a network login through the proxy or by parsing JSON stored
 * on the saved account, then applies it to the WebDAV connection. connect and connectSession read
 * login parameters from SavedAccountManager, call restore or login, and pass the result to
 * processSolvelia. login wraps doSolveliaRetrieval in up to four attempts two seconds apart and
 * leaves the last failure in the error and errorCode fields. On a 401, checkUnauthorized swaps in
 * a refreshed Solvelia; that path uses mContext, so the instance needs a context before it runs.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.solvelia.api.model.solvelia.Credentials;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.crashreport.ErrorReporter;
import com.belnolix.android.errors.AppException;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.account.LocalAccount;
import com.belnolix.android.cloudnasfrontend.account.SavedAccountManager;
import com.belnolix.android.cloudnasfrontend.authenticator.Authenticator;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.Solvelia;
import com.belnolix.android.cloudnasfrontend.pojo.SolveliaMapper;
import com.belnolix.android.cloudnasfrontend.pojo.LoginParameters;
import com.belnolix.android.cloudnasfrontend.pojo.LoginResults;
import com.belnolix.android.cloudnasfrontend.pojo.Token;
import com.belnolix.android.cloudnasfrontend.utils.ErrorMessage;
import com.belnolix.android.cloudnasfrontend.webservice.CloudnasProxy;
import com.belnolix.ws.api.OvhWsException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Locale;

import lombok.SneakyThrows;

import org.apache.http.client.ClientProtocolException;

import roboguice.RoboGuice;

/**
 * Process-wide singleton. It logs in to solveLia, sets the WebDAV connection from the returned Solvelia,
 * and saves or restores that Solvelia through the saved account.
 */
@SuppressWarnings({ "deprecation", "deprecation" })
public class ConnectionManager {

    /** Identification : attempts count and delay */
    private static final int ATTEMPTS_MAX = 4;
    // Milliseconds slept after each failed attempt.
    private static final int ATTEMPTS_DELAY = 2000;

    // Proxy used for login, token refresh and account queries.
    private final CloudnasProxy mCloudnas;

    private final SavedAccountManager mSavedAccountManager;

    private final DaoConnection mWebDavConnection;

    // Shared by both getInstance overloads; whichever runs first decides which constructor built
    // it.
    private static ConnectionManager instance = null;

    // Android string resource id for the last login failure; reset to 0 at the start of every
    // attempt.
    private int errorCode;

    // Last login failure; null after a successful attempt.
    private Exception error;

    // Null when built through the proxy constructor, until getInstance(Context) fills it in.
    private Context mContext;

    private ConnectionManager(Context context) {
        // Pulls the three collaborators from the RoboGuice injector bound to this context.
        Injector injector = RoboGuice.getInjector(context);
        mCloudnas = injector.getInstance(CloudnasProxy.class);
        mWebDavConnection = injector.getInstance(DaoConnection.class);
        mSavedAccountManager = injector.getInstance(SavedAccountManager.class);
        mContext = context;
    }

    // Leaves mContext null, which checkUnauthorized needs set.
    private ConnectionManager(CloudnasProxy cloudnas, SavedAccountManager savedAccountManager,
            DaoConnection webDavConnection) {
        mCloudnas = cloudnas;
        mSavedAccountManager = savedAccountManager;
        mWebDavConnection = webDavConnection;
    }

    public static synchronized ConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionManager(context);
        } else if (instance.mContext == null) {
            // Built by the login without a context: the token refresh needs one.
            instance.mContext = context;
        }
        return instance;
    }

    // The arguments are ignored once an instance exists.
    public static synchronized ConnectionManager getInstance(CloudnasProxy cloudnas,
            SavedAccountManager savedAccountManager, DaoConnection webdavConnection) {
        if (instance == null) {
            instance = new ConnectionManager(cloudnas, savedAccountManager, webdavConnection);
        }
        return instance;
    }

    // With restore set, the Solvelia came from saved JSON, so only its tokens are pushed back into
    // the proxy and nothing is saved. Otherwise it is persisted, and any save failure is only
    // logged.
    private void processSolvelia(LoginResults loginResults, boolean restore) {

        // Callers check that this Solvelia is non-null before calling.
        Solvelia solvelia = loginResults.getSolvelia();

        // Applied before either branch, so the connection is updated even when the save below
        // fails.
        mWebDavConnection.setFromSolvelia(solvelia);

        if (restore) {
            // Rebuilds a Token from the stored fields so the proxy can make authenticated calls
            // without a new login.
            Token token = new Token();
            token.setRefreshToken(solvelia.getRefreshToken());
            token.setAccessToken(solvelia.getAccessToken());
            token.setExpiresIn(solvelia.getExpiresIn());
            token.setTokenType(solvelia.getTokenType());
            mCloudnas.restoreToken(token);
        } else {
            // Save the solvelia object
            try {
                ObjectMapper mapper = new ObjectMapper();
                LocalAccount acount = mSavedAccountManager.getAccount();
                // Serializes the connection's toSolvelia(), which was set from solvelia just above,
                // rather than solvelia itself.
                acount.setSolvelia(mapper.writeValueAsString(mWebDavConnection.toSolvelia()));
                acount.setDate(solvelia.getLastGenerationDate());
                mSavedAccountManager.saveAccount();
            } catch (AppException e) {
                Log.e("solveLia", "Error retrieving solvelia after publication", e);
            } catch (JsonParseException e2) {
                Log.e("solveLia", "Error retrieving solvelia after publication", e2);
            } catch (JsonMappingException e1) {
                Log.e("solveLia", "Error retrieving solvelia after publication", e1);
            } catch (IOException e) {
                Log.e("solveLia", "Error retrieving solvelia after publication", e);
            }

        }

    }

    // Clears the stored Solvelia JSON. Read or save failures are logged, not thrown.
    private void removeSolveliaFromSavedAccount() {
        try {
            LocalAccount acount = mSavedAccountManager.getAccount();
            acount.setSolvelia(null);
            mSavedAccountManager.saveAccount();
        } catch (AppException e) {
            Log.e("solveLia", "Error retrieving solvelia after publication", e);
        }
    }

    // Returns null when the stored JSON cannot be parsed; connect then stops there and does not
    // fall back to a network login.
    private LoginResults restore(LoginParameters loginParameters) {

        ObjectMapper mapper = new ObjectMapper();
        try {
            Solvelia solvelia = mapper.readValue(loginParameters.getSolvelia(), Solvelia.class);
            LoginResults loginResults = new LoginResults();
            loginResults.setSolvelia(solvelia);
            return loginResults;
        } catch (JsonParseException e) {
            Log.e("solveLia", "JsonParseException when decoding solvelia", e);
        } catch (JsonMappingException e) {
            Log.e("solveLia", "JsonMappingException when decoding solvelia", e);
        } catch (IOException e) {
            Log.e("solveLia", "IOException when decoding solvelia", e);
        }
        return null;

    }

    public void checkConnection() {
    }

    // Only an HTTP 401 triggers a token refresh. Returns true once the refreshed Solvelia is applied
    // to the WebDAV connection, and false for other errors or undecodable JSON.
    @SneakyThrows
    public boolean checkUnauthorized(RackSpaceException e) throws DeletedAccountException {
        if (e != null && e.getCode() == 401)

        {
            // Blocks on the authenticator for a fresh Solvelia JSON string; needs mContext to be
            // set.
            String temphubic = Authenticator.invalidateTokenAndRefresh(mContext);
            
            // Check if deleted account
            Account[] availableAccounts = AccountManager.get(mContext).getAccountsByType("com.solvelia.v1");
            // No account of this type on the device is reported as a deleted account, escaping
            // through @SneakyThrows.
            if (availableAccounts == null || availableAccounts.length == 0) {
               throw new DeletedAccountException();
            }
            
            
            try {
                ObjectMapper mapper = new ObjectMapper();
                // Only the connection is updated here; the saved account JSON is left unchanged.
                Solvelia solvelia = mapper.readValue(temphubic, Solvelia.class);
                mWebDavConnection.setFromSolvelia(solvelia);
                return true;
            } catch (JsonParseException ex) {
                Log.e("solveLia", "JsonParseException ", ex);
            } catch (JsonMappingException ex) {
                Log.e("solveLia", "JsonMappingException ", ex);
            } catch (IOException ex) {
                Log.e("solveLia", "IOException ", ex);
            }

        }
        return false;
    }

    // On 401, drops the stored Solvelia and reconnects. It returns true even if that connect fails.
    public boolean oldCheckUnauthorized(RackSpaceException e) {
        if (e != null && e.getCode() == 401)

        {
            removeSolveliaFromSavedAccount();
            connect();
            return true;
        }
        return false;
    }

    // Does nothing without saved parameters and an email. A stored Solvelia is restored with no
    // network login; otherwise a full login runs with retries.
    public void connect() {
        LoginParameters loginParameters = mSavedAccountManager.getLoginParameters();
        LoginResults loginResults;
        boolean restoring = false;
        if (loginParameters != null && loginParameters.getEmail() != null) {

            if (loginParameters.getSolvelia() != null) {
                // restoring tells processSolvelia to push tokens into the proxy instead of saving
                // the JSON again.
                loginResults = restore(loginParameters);
                restoring = true;
            } else {
                loginResults = login(loginParameters);
            }
            // A failed login still returns a LoginResults, only with a null Solvelia, so the inner
            // check is what stops processing.
            if (loginResults != null) {
                if (loginResults.getSolvelia() != null) {
                    processSolvelia(loginResults, restoring);
                }
            }
        }
    }

    // Always runs a full login, ignoring any stored Solvelia, and saves the result.
    public void connectSession() {
        LoginParameters loginParameters = mSavedAccountManager.getLoginParameters();
        LoginResults loginResults;
        if (loginParameters != null && loginParameters.getEmail() != null) {
            loginResults = login(loginParameters);
            if (loginResults != null) {
                if (loginResults.getSolvelia() != null) {
                    processSolvelia(loginResults, false);
                }
            }
        }
    }

    // @SneakyThrows lets DeletedAccountException leave without a throws clause.
    @SneakyThrows
    public Solvelia doSolveliaRetrieval(String login, String password, String language) throws OvhWsException {

        try {
            // Log to solvelia services
            Token cloudnasToken = mCloudnas.init(login, password);
            com.solvelia.api.model.account.Account cloudnasAccount = mCloudnas.getAccount();
            // Rejects a session whose account email differs from the supplied login, ignoring
            // case, so "ABC" and "abc" match.
            if (!cloudnasAccount.getEmail().equalsIgnoreCase(login)) {
                throw new OvhWsException(OvhWsException.Type.InvalidArgument,
                        "Login Security Exception");
            }

            // Makes four further proxy calls after init and merges their results with the token.
            return SolveliaMapper.toSolvelia(cloudnasAccount, mCloudnas.getCredentials(),
                    mCloudnas.getUsage(), mCloudnas.getLinks(), cloudnasToken);
        } catch (ClientProtocolException e) {
            Log.e("solveLia", "ClientProtocolException ", e);
            // Transport, I/O and parse failures are all rethrown as InvalidArgument
            // OvhWsException, which login handles as a known error.
            throw new OvhWsException(OvhWsException.Type.InvalidArgument, e.getMessage(), e);
        } catch (IOException e) {
            Log.e("solveLia", "IOException ", e);
            throw new OvhWsException(OvhWsException.Type.InvalidArgument, e.getMessage(), e);
        } catch (ParseException e) {
            Log.e("solveLia", "ParseException ", e);
            throw new OvhWsException(OvhWsException.Type.InvalidArgument, e.getMessage(), e);
        }
        catch (DeletedAccountException e) {
            Log.e("solveLia", "Error compte has been delete, removing account", e);
            throw e;
        }
    }

    // Exchanges refreshToken for a new Token, fetches fresh credentials and merges both into the
    // given Solvelia; a null token or null credentials becomes an OvhWsException, which leaves
    // without a throws clause through @SneakyThrows.
    @SneakyThrows
    public Solvelia doRefreshTokens(Solvelia solvelia, String refreshToken) {

        try {
            Token token = mCloudnas.refreshToken(refreshToken);
            if (token == null) {
                throw new OvhWsException(OvhWsException.Type.Unavailable,
                        "Could not refresh token... please try again.");
            }
            Credentials solveliaCredential = mCloudnas.getCredentials();
            if (solveliaCredential == null) {
                throw new OvhWsException(OvhWsException.Type.BlockingOperation,
                        "Could not get tokens credentials... please try again.");
            }
            return SolveliaMapper.toSolvelia(solvelia, solveliaCredential, token);
        } catch (ClientProtocolException e) {
            Log.e("solveLia", "ClientProtocolException ", e);
            throw new OvhWsException(OvhWsException.Type.InvalidArgument, e.getMessage(), e);
        } catch (IOException e) {
            Log.e("solveLia", "IOException ", e);
            throw new OvhWsException(OvhWsException.Type.InvalidArgument, e.getMessage(), e);
        } catch (ParseException e) {
            Log.e("solveLia", "ParseException ", e);
            throw new OvhWsException(OvhWsException.Type.InvalidArgument, e.getMessage(), e);
        }
    }

    /**
     * Try to login
     */
    public LoginResults login(final LoginParameters... loginParameters) {
        // Always returns a LoginResults. On failure its Solvelia stays null, and
        // getError()/getErrorCode() describe the last attempt.
        boolean success = false;
        int attemptLogin = 0;
        LoginResults loginResult = new LoginResults();

        // Three failures then a success return after three two-second sleeps.
        while (attemptLogin < ATTEMPTS_MAX && !success) {
            try {
                attemptLogin++;

                // Cleared on each attempt, so after a success both report no error.
                error = null;
                errorCode = 0;

                // Only the first parameter is used; calling with none throws
                // ArrayIndexOutOfBoundsException, which the generic catch treats as a failed
                // attempt and retries.
                String login = loginParameters[0].getEmail();
                String password = loginParameters[0].getPassword();
                // The display name of the default locale is cut to two letters, the first
                // lower-cased, so "English" becomes "en".
                String language = Locale.getDefault().getDisplayLanguage();
                language = language.substring(0, 1).toLowerCase()
                        + language.substring(1, 2);

               
                Solvelia solvelia = doSolveliaRetrieval(login, password, language);
                loginResult.setSolvelia(solvelia);
                success = true;
            } catch (OvhWsException e) {
                Log.e("solveLia", "Login error", e);
                error = e;
                errorCode = ErrorMessage.getMessage(e, errorCode);
            } catch (Exception e) {
                // Unexpected exceptions also go to the crash reporter before the retry.
                ErrorReporter.getInstance2().reportException(e);
                Log.e("solveLia", "Login error", e);
                error = e;
                if (errorCode == 0) {
                    errorCode = R.string.identification_error_unknown;
                }
            } 
            // The sleep also follows the final failed attempt, so four failures cost about eight
            // seconds of waiting.
            if (!success)
                try {
                    Thread.sleep(ATTEMPTS_DELAY);
                } catch (InterruptedException e) {
                    Log.e("solveLia", "Login Sleep interrupted", e);
                }

        }

        return loginResult;

    }

    public Exception getError() {
        return error;
    }

    public int getErrorCode() {

        return errorCode;
    }

}
