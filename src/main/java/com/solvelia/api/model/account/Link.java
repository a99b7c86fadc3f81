/*
 * Describes a published link returned by AccountApi's links and getAllLinks calls. Each setter
 * stores the value in its field and passes the same name and value to _addValue, so the field and
 * that record change together; assigning a field directly would update only the field. equals,
 * hashCode and toString all use the same eight fields.
 */
package com.solvelia.api.model.account;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.solvelia.api.model.solvelia.PublicationModeEnum;
import com.solvelia.api.model.solvelia.PublicationTypeEnum;
import com.belnolix.api.jabbanizer.AbstractModel;
import com.belnolix.api.jabbanizer.base.OvhObject;

import java.util.Date;

public class Link extends AbstractModel {

    private String comment;
    private String container;
    private Date creationDate;
    private Date expirationDate;
    private String indirectUrl;
    private PublicationModeEnum mode;
    private PublicationTypeEnum type;
    private String uri;

    /**
     * All fields start null until a setter fills them.
     */
    public Link() {
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Link)) {
            return false;
        }

       Link other = (Link) obj;

        // Every field must match, so two links with the same uri but different comments are not
        // equal.
        return OvhObject.equal(other.indirectUrl, indirectUrl)
                && OvhObject.equal(other.mode, mode)
                && OvhObject.equal(other.container, container)
                && OvhObject.equal(other.expirationDate, expirationDate)
                && OvhObject.equal(other.uri, uri)
                && OvhObject.equal(other.creationDate, creationDate)
                && OvhObject.equal(other.comment, comment)
                && OvhObject.equal(other.type, type)
        ;
    }

    @JsonInclude
    public String getComment() {
        return comment;
    }

    public String getContainer() {
        return container;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public String getIndirectUrl() {
        return indirectUrl;
    }

    public PublicationModeEnum getMode() {
        return mode;
    }

    public PublicationTypeEnum getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields of equals, keeping hashes equal for equal links.
        return OvhObject.hashCode(indirectUrl, mode, container, expirationDate, uri, creationDate, comment, type);
    }

    public void setComment(String comment) {
        this.comment = comment;
        // The name string must match the field name by hand, since each setter writes both
        // separately.
        _addValue("comment", comment);
    }

    public void setContainer(String container) {
        this.container = container;
        _addValue("container", container);
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
        _addValue("creationDate", creationDate);
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
        _addValue("expirationDate", expirationDate);
    }

    public void setIndirectUrl(String indirectUrl) {
        this.indirectUrl = indirectUrl;
        _addValue("indirectUrl", indirectUrl);
    }

    /**
     * mode can only be RO or null, the only values PublicationModeEnum allows.
     */
    public void setMode(PublicationModeEnum mode) {
        this.mode = mode;
        _addValue("mode", mode);
    }

    public void setType(PublicationTypeEnum type) {
        this.type = type;
        _addValue("type", type);
    }

    public void setUri(String uri) {
        this.uri = uri;
        _addValue("uri", uri);
    }

    @Override
    public String toString() {
        return OvhObject.toStringHelper(this) //
                .add("indirectUrl", indirectUrl) //
                .add("mode", mode) //
                .add("container", container) //
                .add("expirationDate", expirationDate) //
                .add("uri", uri) //
                .add("creationDate", creationDate) //
                .add("comment", comment) //
                .add("type", type) //
                .toString();
    }

}
