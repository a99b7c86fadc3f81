/*
 * Holds the account data read by AccountApi.get. equals and hashCode pass the same eight fields to
 * OvhObject helpers, so accounts that compare equal also hash alike. Only email, firstname,
 * lastname and offer have public getters; activated, creationDate, language and status show up
 * only through equals, hashCode and toString.
 */
package com.solvelia.api.model.account;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.belnolix.api.jabbanizer.AbstractModel;
import com.belnolix.api.jabbanizer.base.OvhObject;

import java.util.Date;

public class Account extends AbstractModel {

    private Date creationDate;
    private Boolean activated;
    private String email;
    private String firstname;
    private String language;
    private String lastname;
    private String offer;
    private String status;

    public Account() {
    }

    @Override
    public boolean equals(Object obj) {
        // Because of instanceof, subclasses of Account are also accepted here.
        if (obj == null || !(obj instanceof Account)) {
            return false;
        }

       Account other = (Account) obj;

        // Every field is compared, including those without getters; the order differs from the
        // declarations but does not change the result.
        return OvhObject.equal(other.email, email)
                && OvhObject.equal(other.firstname, firstname)
                && OvhObject.equal(other.activated, activated)
                && OvhObject.equal(other.creationDate, creationDate)
                && OvhObject.equal(other.language, language)
                && OvhObject.equal(other.status, status)
                && OvhObject.equal(other.offer, offer)
                && OvhObject.equal(other.lastname, lastname)
        ;
    }

    public String getEmail() {
        return email;
    }

    @JsonInclude
    public String getFirstname() {
        return firstname;
    }

    @JsonInclude
    public String getLastname() {
        return lastname;
    }

    public String getOffer() {
        return offer;
    }

    @Override
    public int hashCode() {
        // The same eight fields as equals, so equal accounts give equal hashes.
        return OvhObject.hashCode(email, firstname, activated, creationDate, language, status, offer, lastname);
    }

    @Override
    public String toString() {
        return OvhObject.toStringHelper(this) //
                .add("email", email) //
                .add("firstname", firstname) //
                .add("activated", activated) //
                .add("creationDate", creationDate) //
                .add("language", language) //
                .add("status", status) //
                .add("offer", offer) //
                .add("lastname", lastname) //
                .toString();
    }

}
