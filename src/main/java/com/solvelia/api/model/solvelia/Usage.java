/*
 * Holds quota and used as returned by AccountApi.usage().get(); equals, hashCode and toString all
 * use both fields.
 */
package com.solvelia.api.model.solvelia;

import com.belnolix.api.jabbanizer.AbstractModel;
import com.belnolix.api.jabbanizer.base.OvhObject;

public class Usage extends AbstractModel {

    /**
     * These are Long wrappers, so either can be null; code that compares used with quota must
     * check for null before unboxing, or it will throw NullPointerException.
     */
    private Long quota;
    private Long used;

    public Usage() {
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Usage)) {
            return false;
        }

       Usage other = (Usage) obj;

        // Both values must match: quota 100 with used 40 differs from quota 100 with used 41.
        return OvhObject.equal(other.quota, quota)
                && OvhObject.equal(other.used, used)
        ;
    }

    public Long getQuota() {
        return quota;
    }

    public Long getUsed() {
        return used;
    }

    @Override
    public int hashCode() {
        return OvhObject.hashCode(quota, used);
    }

    @Override
    public String toString() {
        return OvhObject.toStringHelper(this) //
                .add("quota", quota) //
                .add("used", used) //
                .toString();
    }

}
