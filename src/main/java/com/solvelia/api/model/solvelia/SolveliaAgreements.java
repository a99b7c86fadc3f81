/*
 * Holds the agreement text and a pdfUrl read by AgreementApi.get. equals, hashCode and toString
 * all use both fields.
 */
package com.solvelia.api.model.solvelia;

import com.belnolix.api.jabbanizer.AbstractModel;
import com.belnolix.api.jabbanizer.base.OvhObject;

public class SolveliaAgreements extends AbstractModel {

    private String agreement;
    /**
     * pdfUrl has no getter; it shows only in equality, hashing and toString.
     */
    private String pdfUrl;

    public SolveliaAgreements() {
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof SolveliaAgreements)) {
            return false;
        }

       SolveliaAgreements other = (SolveliaAgreements) obj;

        // Both fields must match, so the same agreement text with another pdfUrl is a different
        // value.
        return OvhObject.equal(other.pdfUrl, pdfUrl)
                && OvhObject.equal(other.agreement, agreement)
        ;
    }

    public String getAgreement() {
        return agreement;
    }

    @Override
    public int hashCode() {
        return OvhObject.hashCode(pdfUrl, agreement);
    }

    @Override
    public String toString() {
        return OvhObject.toStringHelper(this) //
                .add("pdfUrl", pdfUrl) //
                .add("agreement", agreement) //
                .toString();
    }

}
