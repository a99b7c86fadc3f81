/*
 * Wraps the API's publication link so it can travel through Android Parcels and be sorted.
 * Instances come from copying a Link or from a Parcel. writeToParcel flattens the seven fields to
 * strings, and the Parcel constructor rebuilds them in the same order. CREATOR is the entry point
 * Android uses to unpack them, and compareTo orders lists of these links.
 */
package com.belnolix.android.cloudnasfrontend.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvelia.api.model.account.Link;
import com.solvelia.api.model.solvelia.PublicationModeEnum;
import com.solvelia.api.model.solvelia.PublicationTypeEnum;
import com.belnolix.android.androlog.Log;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * A Link that can travel in a Parcel. Items sort with DIR items first and then by expiration date.
 */
// Parcelable adds a getStability() getter (API 31+): its JSON key is not read back.
@JsonIgnoreProperties({"stability"})
public class LocalPublicationUrl extends Link implements Parcelable, Comparable<LocalPublicationUrl>{
    private static final long serialVersionUID = 82579020279347352L;

	public LocalPublicationUrl() {
	}
    // Copies the seven link fields. A null link leaves every field unset instead of throwing.
    public LocalPublicationUrl(final Link link) {
        super();
        if (link != null) {
            setUri(link.getUri());
            setIndirectUrl(link.getIndirectUrl());
            setCreationDate(link.getCreationDate());
            setExpirationDate(link.getExpirationDate());
            setMode(link.getMode());
            setType(link.getType());
            setContainer(link.getContainer());
        }
    }
    /**
     * Reads seven strings in the order writeToParcel writes them. An empty or unparseable date
     * becomes null and only a warning is logged. As in Solvelia, dates keep only the calendar day.
     */
    public LocalPublicationUrl(final Parcel src) {
        super();
        final String uri = src.readString();
        final String indirectUrl = src.readString();
        final String creationDateString = src.readString();
        final String expirationDateString = src.readString();
        final String modeString = src.readString();
        final String typeString = src.readString();
        final String container = src.readString();

        Date creationDate = null;
        if (creationDateString != null && creationDateString.length() > 0) {
            try {
                creationDate = DateFormat.getDateInstance().parse(creationDateString);
            } catch (final ParseException e) {
                Log.w("solveLia", "creationDate parsing error", e);
            }
        }
        Date expirationDate = null;
        if (expirationDateString != null && expirationDateString.length() > 0) {
            try {
                expirationDate = DateFormat.getDateInstance().parse(expirationDateString);
            } catch (final ParseException e) {
                Log.w("solveLia", "expirationDate parsing error", e);
            }
        }
        setUri(uri);
        setIndirectUrl(indirectUrl);
        setCreationDate(creationDate);
        setExpirationDate(expirationDate);
        // Mode and type travel as enum names: they are written with toString() and turned back
        // with valueOf(), so both sides use the same spelling.
        if (PublicationModeEnum.valueOf(modeString) != null) {
            this.setMode(PublicationModeEnum.valueOf(modeString));
        }
        if (PublicationTypeEnum.valueOf(typeString) != null) {
            this.setType(PublicationTypeEnum.valueOf(typeString));
        }
        this.setContainer(container);

    }
    @Override
    public int describeContents() {
        return 0;
    }
    // Writes the seven strings in the order the Parcel constructor reads them. A null date is
    // written as an empty string, which the reader turns back into null. Mode and type are written
    // through toString(), so both must be set before parcelling.
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        dest.writeString(getUri());
        dest.writeString(getIndirectUrl());
        if (getCreationDate() != null) {
            dest.writeString(DateFormat.getDateInstance().format(getCreationDate()));
        } else {
            dest.writeString("");
        }
        if (getExpirationDate() != null) {
            dest.writeString(DateFormat.getDateInstance().format(getExpirationDate()));
        } else {
            dest.writeString("");
        }
        dest.writeString(getMode().toString());
        dest.writeString(getType().toString());
        dest.writeString(getContainer());
    }
    // Rebuilds items for Parcel.readTypedList and similar calls, as Solvelia does for its
    // published list.
    public static final Parcelable.Creator<LocalPublicationUrl> CREATOR = new Parcelable.Creator<LocalPublicationUrl>() {
        public LocalPublicationUrl createFromParcel(final Parcel source) {
            return new LocalPublicationUrl(source);
        }
        public LocalPublicationUrl[] newArray(final int size) {
            return new LocalPublicationUrl[size];
        }
    };
    // Returns 0 when another is null or either type is null. With the same type, the earlier
    // expiration comes first and a dated item sorts before an undated one, so two undated items
    // tie. With different types, the result is -1 when this is DIR and 1 otherwise. For example,
    // two DIR items expiring in March and May compare by date, giving a negative result for the
    // March one.
    @Override
    public int compareTo(LocalPublicationUrl another) {
        int result=0;
        if(another!=null && another.getType()!=null && this.getType()!=null){
            
            if(another.getType()==this.getType()){
                if(this.getExpirationDate()!=null && another.getExpirationDate()!=null){
                    result= this.getExpirationDate().compareTo(another.getExpirationDate());
                }else if(this.getExpirationDate()!=null){
                    result=-1;
                }else if(another.getExpirationDate()!=null){
                    result=1;
                }
            }else{
                if(this.getType()==PublicationTypeEnum.DIR){
                    result=-1;
                }else{
                    result=1;
                }
            }
        }
        
        return result;
    }

}
