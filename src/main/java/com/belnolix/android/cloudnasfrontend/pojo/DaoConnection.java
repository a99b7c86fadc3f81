/*
 * A single Guice-managed record of the current storage session: account details, WebDAV address
 * and quota, OAuth tokens and a list of published items. setFromSolvelia loads it from a Solvelia,
 * and toSolvelia builds a new Solvelia from it. cleanWebDavConnection wipes the account and WebDAV
 * part but keeps the tokens. Because the class is a singleton, every injected user sees the same
 * fields, and a change made through one reference is visible to all. getDefaultUri joins uri and
 * container into the base address for requests.
 */
package com.belnolix.android.cloudnasfrontend.pojo;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@Singleton
public class DaoConnection {

    private String accessToken;

    private String accountName;

    private String accountStatus;

    private String accountType;

    private String container;

    private long davCapacity;

    private long davSize;

    private String email;

    private int expiresIn;

    private String id;

    /**
     * Milliseconds since the epoch. It is set from the Solvelia generation date and sent back out
     * as both of toSolvelia's dates.
     */
    private long lastConnected;

    private String password;

    private String refreshToken;

    private String tokenType;

    private String uri;

    /**
     * The getter returns this same list, so a caller that adds to or clears it changes the
     * connection's state directly. The list is never replaced, only cleared and refilled.
     */
    private final List<LocalPublicationUrl> publishedItem = new ArrayList<>();
    /**
     * Starts true, and neither cleanWebDavConnection nor setFromSolvelia changes it.
     */
    private boolean isPublicationAuthorized = true;

    /**
     * Clears the address, credentials, quota, account fields, container and published items. It
     * leaves the token fields, expiresIn, lastConnected and the publication flag untouched.
     */
    public void cleanWebDavConnection() {
        setUri(null);
        setEmail(null);
        setPassword(null);
        setDavCapacity(0);
        setDavSize(0);
        setAccountType(null);
        setAccountName(null);
        setAccountStatus(null);
        setContainer(null);
        getPublishedItem().clear();
        // The id becomes an empty string, not null, so code that tests it after a clean sees ""
        // rather than null.
        setId("");
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getContainer() {
        return container;
    }

    public long getDavCapacity() {
        return davCapacity;
    }

    public long getDavSize() {
        return davSize;
    }

    /**
     * Always returns the fixed name, whatever the container field holds.
     */
    public String getDefaultContainer() {
        return "default";
    }

    /**
     * With uri "x" and no container the result is "x/", and with container "c" it is "x/c". A null
     * uri gives null whatever the container is.
     */
    public String getDefaultUri() {
        String defaultUri = null;
        if (uri != null) {
            if (container == null)
                defaultUri = this.uri + "/";
            else
                defaultUri = this.uri + "/" + this.container;
        }
        return defaultUri;
    }

    public String getEmail() {
        return email;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getId() {
        return id;
    }

    public long getLastConnected() {
        return lastConnected;
    }

    public String getPassword() {
        return password;
    }

    public List<LocalPublicationUrl> getPublishedItem() {
        return publishedItem;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getUri() {
        return uri;
    }

    /**
     * The match is exact and case-sensitive, so a null type or any other value, such as "premium",
     * counts as unpaid.
     */
    public boolean isPaidAccount() {
        return this.accountType != null && (this.accountType.equals("PREMIUM") || this.accountType.equals("PERSO"));
    }

    public boolean isPublicationAuthorized() {
        return isPublicationAuthorized;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public void setDavCapacity(long davCapacity) {
        this.davCapacity = davCapacity;
    }

    public void setDavSize(long davSize) {
        this.davSize = davSize;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    /**
     * Overwrites every field from the Solvelia except two. lastConnected keeps its old value when the
     * generation date is null. The published list is replaced only when the incoming list is
     * non-empty, so a null or empty list leaves the old entries in place.
     */
    public void setFromSolvelia(Solvelia solvelia) {
        setUri(solvelia.getUrl());
        setPassword(solvelia.getCredentialPassword());
        setEmail(solvelia.getEmail());
        setDavCapacity(solvelia.getCapacity());
        setDavSize(solvelia.getSize());
        setTokenType(solvelia.getTokenType());
        setRefreshToken(solvelia.getRefreshToken());
        setAccessToken(solvelia.getAccessToken());
        setExpiresIn(solvelia.getExpiresIn());
        setAccountType(solvelia.getAccountType());
        setAccountName(solvelia.getName());
        setAccountStatus(solvelia.getStatus());
        setId(solvelia.getId());
        // The Calendar only turns the Date into epoch milliseconds for lastConnected.
        Calendar calendar = Calendar.getInstance();
        if (solvelia.getLastGenerationDate() != null) {
            calendar.setTime(solvelia.getLastGenerationDate());
            lastConnected = calendar.getTimeInMillis();
        }
        if (solvelia.getPublishedItem() != null && solvelia.getPublishedItem().size() > 0) {
            getPublishedItem().clear();
            getPublishedItem().addAll(solvelia.getPublishedItem());
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastConnected(long lastConnected) {
        this.lastConnected = lastConnected;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPublicationAuthorized(boolean isPublicationAuthorized) {
        this.isPublicationAuthorized = isPublicationAuthorized;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Copies the published items into the new Solvelia's own list. Both the last connection and the
     * generation date come from lastConnected, so a value of 0 gives the epoch for both.
     */
    public Solvelia toSolvelia() {
        Solvelia solvelia = new Solvelia();
        solvelia.setUrl(getUri());
        solvelia.setCredentialPassword(getPassword());
        solvelia.setEmail(getEmail());
        solvelia.setCapacity(getDavCapacity());
        solvelia.setSize(getDavSize());
        solvelia.setAccountType(getAccountType());
        solvelia.setName(getAccountName());
        solvelia.setStatus(getAccountStatus());
        // Clearing first makes the new Solvelia hold exactly this connection's entries, whatever
        // its list starts with.
        solvelia.getPublishedItem().clear();
        solvelia.getPublishedItem().addAll(getPublishedItem());
        solvelia.setId(getId());

        // The publication flag is not copied, so it never travels through a Solvelia in either
        // direction.
        solvelia.setTokenType(getTokenType());
        solvelia.setRefreshToken(getRefreshToken());
        solvelia.setAccessToken(getAccessToken());
        solvelia.setExpiresIn(getExpiresIn());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastConnected);
        solvelia.setLastConnection(calendar.getTime());
        solvelia.setLastGenerationDate(calendar.getTime());
        return solvelia;
    }
}
