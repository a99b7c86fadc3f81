/*
 * Holds the session id and token id produced by a login, plus an optional Solvelia account object
 * that the caller sets.
 */
package com.belnolix.android.cloudnasfrontend.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only sessionId and tokenId are parcelled. An instance rebuilt through CREATOR always has a null
 * solvelia.
 */
public class LoginResults implements Parcelable {

	private String sessionId;
	private String tokenId;
	private Solvelia solvelia;

	public LoginResults() {
	}

	/**
	 * Private, so rebuilding from a Parcel goes through CREATOR. It reads the two strings in the
	 * order writeToParcel writes them.
	 */
	private LoginResults(final Parcel src) {
		sessionId = src.readString();
		tokenId = src.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

    @SuppressWarnings("unused")
    public Solvelia getSolvelia() {
		return solvelia;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setSolvelia(final Solvelia solvelia) {
		this.solvelia = solvelia;
	}

	public void setSessionId(final String sessionId) {
		this.sessionId = sessionId;
	}

	public void setTokenId(final String tokenId) {
		this.tokenId = tokenId;
	}

	/**
	 * Writes sessionId and then tokenId. Any new field must be added at the same position here and
	 * in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(final Parcel out, final int arg1) {
		out.writeString(sessionId);
		out.writeString(tokenId);
	}

	public static final Parcelable.Creator<LoginResults> CREATOR = new Parcelable.Creator<LoginResults>() {

		@Override
		public LoginResults createFromParcel(final Parcel source) {
			return new LoginResults(source);
		}

		@Override
		public LoginResults[] newArray(final int size) {
			return new LoginResults[size];
		}
	};

}
