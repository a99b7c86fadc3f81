/*
 * Holds the greeting reply from GreetingApi: a flash message, an upgrade link and four boolean
 * flags. Only flashMessage, canContinue and upgradeNeeded have getters; upgradeLink, ratingEnable
 * and trackingEnable appear only in equals, hashCode and toString. equals, hashCode and toString
 * all use the same six fields.
 */
package com.solvelia.api.model.solvelia;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.belnolix.api.jabbanizer.AbstractModel;
import com.belnolix.api.jabbanizer.base.OvhObject;

public class SolveliaGreeting extends AbstractModel {

    /**
     * The flags are primitive booleans, so a new instance reads false, and a false value cannot be
     * told apart from one never set.
     */
    private boolean canContinue;
    private String flashMessage;
    private boolean ratingEnable;
    private boolean trackingEnable;
    private String upgradeLink;
    private boolean upgradeNeeded;

    public SolveliaGreeting() {
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof SolveliaGreeting)) {
            return false;
        }

       SolveliaGreeting other = (SolveliaGreeting) obj;

        // All six fields must match, so two greetings that differ only in trackingEnable are not
        // equal.
        return OvhObject.equal(other.flashMessage, flashMessage)
                && OvhObject.equal(other.upgradeNeeded, upgradeNeeded)
                && OvhObject.equal(other.upgradeLink, upgradeLink)
                && OvhObject.equal(other.canContinue, canContinue)
                && OvhObject.equal(other.ratingEnable, ratingEnable)
                && OvhObject.equal(other.trackingEnable, trackingEnable)
        ;
    }

    @JsonInclude
    public String getFlashMessage() {
        return flashMessage;
    }

    @Override
    public int hashCode() {
        // The same six fields as equals, so equal greetings give equal hashes.
        return OvhObject.hashCode(flashMessage, upgradeNeeded, upgradeLink, canContinue, ratingEnable, trackingEnable);
    }

    public boolean isCanContinue() {
        return canContinue;
    }

    public boolean isUpgradeNeeded() {
        return upgradeNeeded;
    }

    @Override
    public String toString() {
        return OvhObject.toStringHelper(this) //
                .add("flashMessage", flashMessage) //
                .add("upgradeNeeded", upgradeNeeded) //
                .add("upgradeLink", upgradeLink) //
                .add("canContinue", canContinue) //
                .add("ratingEnable", ratingEnable) //
                .add("trackingEnable", trackingEnable) //
                .toString();
    }

}
