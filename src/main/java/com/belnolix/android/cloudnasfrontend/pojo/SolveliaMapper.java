package com.belnolix.android.cloudnasfrontend.pojo;

import com.solvelia.api.model.account.Account;
import com.solvelia.api.model.account.Link;
import com.solvelia.api.model.solvelia.Credentials;
import com.solvelia.api.model.solvelia.Usage;

import java.util.Calendar;
import java.util.List;

/**
 * Static factory methods only. The constructor is protected, so this class is not meant to be
 * instantiated directly.
 */
public class SolveliaMapper {

    protected SolveliaMapper() {
    }

    /**
     * Builds a fresh Solvelia from API results. A null links list gives no published items.
     * lastGenerationDate is stamped with the current time.
     */
    public static Solvelia toSolvelia(final Account account, final Credentials credentials, final Usage usage,
                                List<Link> links, final Token token) {
        final Solvelia object = new Solvelia();
        object.setAccountType(account.getOffer());
        object.setCapacity(usage.getQuota());
        object.setCredentialPassword(credentials.getToken());
        object.setEmail(account.getEmail());
        // String concatenation turns a null first or last name into the text "null".
        object.setName(account.getFirstname() + " " + account.getLastname());
        object.setSize(usage.getUsed());
        object.setUrl(credentials.getEndpoint());

        object.setAccessToken(token.getAccessToken());
        object.setRefreshToken(token.getRefreshToken());
        object.setTokenType(token.getTokenType());
        object.setExpiresIn(token.getExpiresIn());

        object.setLastGenerationDate(Calendar.getInstance().getTime());

        if (links != null) {
            for (Link link : links) {
                final LocalPublicationUrl url = new LocalPublicationUrl();
                url.setContainer(link.getContainer());
                url.setCreationDate(link.getCreationDate());
                url.setExpirationDate(link.getExpirationDate());
                url.setIndirectUrl(link.getIndirectUrl());
                url.setMode(link.getMode());
                url.setType(link.getType());
                url.setUri(link.getUri());

                object.getPublishedItem().add(url);
            }
        }
        return object;
    }


    /**
     * Keeps the account data from a stored Solvelia but takes the endpoint, credential token and
     * OAuth fields from the new arguments. Status, dates and id are not carried over.
     */
    public static Solvelia toSolvelia(Solvelia serializedSolvelia, Credentials credentials, Token token) {
        final Solvelia object = new Solvelia();
        object.setAccountType(serializedSolvelia.getAccountType());
        object.setCapacity(serializedSolvelia.getCapacity());
        object.setCredentialPassword(credentials.getToken());
        object.setEmail(serializedSolvelia.getEmail());
        object.setName(serializedSolvelia.getName());
        object.setSize(serializedSolvelia.getSize());
        object.setUrl(credentials.getEndpoint());

        object.setAccessToken(token.getAccessToken());
        object.setRefreshToken(token.getRefreshToken());
        object.setTokenType(token.getTokenType());
        object.setExpiresIn(token.getExpiresIn());

        object.setLastGenerationDate(Calendar.getInstance().getTime());

        // Adds the same LocalPublicationUrl objects, so both Solvelia instances share them.
        for (LocalPublicationUrl link : serializedSolvelia.getPublishedItem()) {
            object.getPublishedItem().add(link);
        }

        return object;
    }
}
