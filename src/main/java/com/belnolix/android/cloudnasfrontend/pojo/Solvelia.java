/*
 * Holds one account's OAuth tokens, endpoint, usage figures, dates, contact data and published
 * links, and moves them between Android components as a Parcel. writeToParcel turns each date into
 * a formatted string, with an empty string for null, and writes the published list through
 * LocalPublicationUrl's own parcelling. The Parcel constructor runs readFromParcel to rebuild the
 * fields. Otherwise the object is filled through setters, as SolveliaMapper does.
 */
package com.belnolix.android.cloudnasfrontend.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnolix.android.androlog.Log;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Account snapshot passed between components as a Parcelable. writeToParcel and readFromParcel
 * must handle the same fields in the same order, or every field after the first mismatch is read
 * from the wrong slot.
 */
// Parcelable adds a getStability() getter (API 31+): its JSON key is not read back.
@JsonIgnoreProperties({"stability"})
public class Solvelia implements Parcelable {

	private String accessToken;
	private String refreshToken;

	private String tokenType;
	// Values expected in accountType. Nothing here checks that accountType holds one of them.
	public final static String SOLVELIA_ACCOUNT_TYPE_PERSO = "perso";
	public final static String SOLVELIA_ACCOUNT_TYPE_PREMIUM = "premium";
	public final static String SOLVELIA_ACCOUNT_TYPE_START = "start";
	private int expiresIn;

	private String url;
	// Values expected in status. The field itself accepts any string.
	public static final String STATUS_OK = "ok";
	public static final String STATUS_ERROR = "error";
	public static final String STATUS_CLOSED = "closed";
	public static final String STATUS_SUSPENDED = "suspended";
	public static final String STATUS_PENDING = "pending";

	private String status;
	private long size;
	private Date lastConnection;

	private Date creationDate;
	private Date expirationDate;
	private String email;
	private String emailStatus;

	private String password;
	private String credentialPassword;
	private long capacity;
	// Final and handed out live by getPublishedItem, so callers add items to this same list rather
	// than replacing it.
	private final List<LocalPublicationUrl> publishedItem = new ArrayList<>();
	private String accountType;
	private String name;
	private String id;
	private Date lastGenerationDate;

	public Solvelia() {

	}

	// A date that fails to parse ends readFromParcel early. The error is logged, and every field
	// after that date keeps its default: null, 0, or the empty list.
	public Solvelia(final Parcel src) {
		try {
			this.readFromParcel(src);
		} catch (final ParseException pe) {
			Log.e("solveLia", "Date Parse Error");
		}
	}

    // Null or empty input gives null, matching the empty string that writeToParcel writes for a
    // null date. Any other input is parsed with the default-locale date format and may throw
    // ParseException.
    private static Date getDateFromString(String dateFromParcel) throws ParseException{
        Date date = null;
        if (dateFromParcel != null && dateFromParcel.length() > 0) {
            date = DateFormat.getDateInstance().parse(dateFromParcel);
        }
        return date;
    }

    @Override
	public int describeContents() {
		return 0;
	}

	@SuppressWarnings("unused")
	public String getAccessToken() {
		return accessToken;
	}

	@SuppressWarnings("unused")
	public String getAccountType() {
		return accountType;
	}

	public long getCapacity() {
		return capacity;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public String getCredentialPassword() {
		return credentialPassword;
	}

	public String getEmail() {
		return email;
	}

	public String getEmailStatus() {
		return emailStatus;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	@SuppressWarnings("unused")
	public int getExpiresIn() {
		return expiresIn;
	}

	public String getId() {
		return id;
	}

	public Date getLastConnection() {
		return lastConnection;
	}

	public Date getLastGenerationDate() {
		return lastGenerationDate;
	}

	public String getName() {
		return name;
	}

	@SuppressWarnings("unused")
	public String getPassword() {
		return password;
	}

	// Returns the internal list itself, not a copy, so changes made through it appear in the next
	// writeToParcel.
	public List<LocalPublicationUrl> getPublishedItem() {
		return publishedItem;
	}

	@SuppressWarnings("unused")
	public String getRefreshToken() {
		return refreshToken;
	}

	public long getSize() {
		return size;
	}

	public String getStatus() {
		return status;
	}

	@SuppressWarnings("unused")
	public String getTokenType() {
		return tokenType;
	}

	public String getUrl() {
		return url;
	}

	public void setAccessToken(final String accessToken) {
		this.accessToken = accessToken;
	}

	public void setAccountType(final String accountType) {
		this.accountType = accountType;
	}

	public void setCapacity(final long capacity) {
		this.capacity = capacity;
	}

	public void setCreationDate(final Date creationDate) {
		this.creationDate = creationDate;
	}

	public void setCredentialPassword(final String credentialPassword) {
		this.credentialPassword = credentialPassword;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public void setEmailStatus(final String emailStatus) {
		this.emailStatus = emailStatus;
	}

	public void setExpirationDate(final Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setExpiresIn(final int expiresIn) {
		this.expiresIn = expiresIn;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public void setLastConnection(final Date lastConnection) {
		this.lastConnection = lastConnection;
	}

	public void setLastGenerationDate(final Date lastGenerationDate) {
		this.lastGenerationDate = lastGenerationDate;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public void setRefreshToken(final String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public void setSize(final long size) {
		this.size = size;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public void setTokenType(final String tokenType) {
		this.tokenType = tokenType;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	// expiresIn is an int, and size and capacity are longs, so they use readInt and readLong to
	// match the writes. A string read in their place would shift every later field.
	private void readFromParcel(final Parcel in) throws ParseException {
		accessToken = in.readString();
		refreshToken = in.readString();
		tokenType = in.readString();
		expiresIn = in.readInt();
		url = in.readString();
		status = in.readString();
		size = in.readLong();

        lastConnection = getDateFromString(in.readString());
        creationDate = getDateFromString(in.readString());
        expirationDate = getDateFromString(in.readString());

		email = in.readString();
		password = in.readString();
		credentialPassword = in.readString();
		capacity = in.readLong();
		emailStatus = in.readString();

		// Reads the item count that writeTypedList wrote and rebuilds each item with
		// LocalPublicationUrl.CREATOR into the final list.
		in.readTypedList(publishedItem, LocalPublicationUrl.CREATOR);

		accountType = in.readString();
		name = in.readString();
		id = in.readString();

        lastGenerationDate = getDateFromString(in.readString());
		}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(accessToken);
		dest.writeString(refreshToken);
		dest.writeString(tokenType);
		dest.writeInt(expiresIn);
		dest.writeString(url);
		dest.writeString(status);
		dest.writeLong(size);
		
		// DateFormat.getDateInstance() keeps only the date part, so a lastConnection at 14:30
		// reads back as midnight of the same day under the same locale.
		if(lastConnection!=null){
			dest.writeString(DateFormat.getDateInstance().format(lastConnection));
		}else{
			dest.writeString("");
		}
		if(creationDate!=null){
			dest.writeString(DateFormat.getDateInstance().format(creationDate));
		}else{
			dest.writeString("");
		}
		if(expirationDate!=null){
			dest.writeString(DateFormat.getDateInstance().format(expirationDate));
		}else{
			dest.writeString("");
		}
		dest.writeString(email);

		dest.writeString(password);

		dest.writeString(credentialPassword);
		dest.writeLong(capacity);
		dest.writeString(emailStatus);
		// Each item goes through LocalPublicationUrl.writeToParcel, so every item needs its mode
		// and type set.
		dest.writeTypedList(publishedItem);
		dest.writeString(accountType);
		dest.writeString(name);
		dest.writeString(id);
		// Follows the same empty-string convention as the other dates, which getDateFromString
		// turns back into null.
		if(lastGenerationDate!=null){
			dest.writeString(DateFormat.getDateInstance().format(lastGenerationDate));
		}else{
			dest.writeString("");
		}
	}

	// Rebuilds Solvelia extras and bundle entries. createFromParcel does not throw on a bad date,
	// because the constructor catches the ParseException.
	public static final Parcelable.Creator<Solvelia> CREATOR = new Parcelable.Creator<Solvelia>() {
		public Solvelia createFromParcel(final Parcel source) {
			return new Solvelia(source);
		}

		public Solvelia[] newArray(final int size) {
			return new Solvelia[size];
		}
	};

}
