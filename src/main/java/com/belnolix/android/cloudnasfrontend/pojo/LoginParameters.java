/*
 * Carries a user's login inputs and the ids returned by a login between Android components through
 * a Parcel. Fields are set with setters, written by writeToParcel and rebuilt by the Parcel
 * constructor through CREATOR. Nothing is checked or derived.
 */
package com.belnolix.android.cloudnasfrontend.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Login inputs and session identifiers, parcelled as seven strings. solvelia is a String here, not a
 * Solvelia object.
 */
public class LoginParameters implements Parcelable {

	private String email;
	private String password;
	private String nic;
	private String solveliaId;
	private String sessionId;
	private String tokenId;
	private String solvelia;

	/**
	 * Empty instance, to be filled through setters before parcelling.
	 */
	public LoginParameters() {
	}

	/**
	 * The order must match writeToParcel: email, password, nic, solveliaId, sessionId, tokenId,
	 * solvelia.
	 */
	public LoginParameters(final Parcel in) {
		email = in.readString();
		password = in.readString();
		nic = in.readString();

		solveliaId = in.readString();
		sessionId = in.readString();
		tokenId = in.readString();
		solvelia = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getEmail() {
		return email;
	}

	public String getSolvelia() {
		return solvelia;
	}

	public String getSolveliaId() {
		return solveliaId;
	}

	public String getNic() {
		return nic;
	}

	public String getPassword() {
		return password;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public void setSolvelia(final String solvelia) {
		this.solvelia = solvelia;
	}

	public void setSolveliaId(final String solveliaId) {
		this.solveliaId = solveliaId;
	}

	public void setNic(final String nic) {
		this.nic = nic;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public void setSessionId(final String sessionId) {
		this.sessionId = sessionId;
	}

	public void setTokenId(final String tokenId) {
		this.tokenId = tokenId;
	}

	/**
	 * Each field, null included, is written as one string, so the reader gets back exactly seven
	 * strings. Adding a field means adding it at the same position here and in the Parcel
	 * constructor.
	 */
	@Override
	public void writeToParcel(final Parcel out, final int arg1) {
		out.writeString(email);
		out.writeString(password);
		out.writeString(nic);
		out.writeString(solveliaId);
		out.writeString(sessionId);
		out.writeString(tokenId);
		out.writeString(solvelia);

	}

	/**
	 * Android calls createFromParcel when unpacking an intent extra or bundle entry of this type.
	 * newArray supplies typed arrays.
	 */
	public static final Parcelable.Creator<LoginParameters> CREATOR = new Parcelable.Creator<LoginParameters>() {
		public LoginParameters createFromParcel(final Parcel source) {
			return new LoginParameters(source);
		}

		public LoginParameters[] newArray(final int size) {
			return new LoginParameters[size];
		}
	};

}
