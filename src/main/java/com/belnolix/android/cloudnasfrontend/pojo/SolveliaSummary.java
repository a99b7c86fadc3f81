/*
 * Carries an account's id, creation date, name and offer through a Parcel as four strings, written
 * and read back in the same order.
 */
package com.belnolix.android.cloudnasfrontend.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnolix.android.androlog.Log;

import java.text.ParseException;

public class SolveliaSummary implements Parcelable {

	private String id;
	/**
	 * Kept as a raw string, so it passes through the Parcel unchanged with no date formatting.
	 */
	private String creationDate;
	private String name;
	private String offer;

	public SolveliaSummary() {
	}
	public SolveliaSummary(final Parcel src) {
		try {
			this.readFromParcel(src);
		} catch (final ParseException pe) {
			Log.e("solveLia", "SolveliaSummary Parsing Error", pe);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The four reads must follow writeToParcel's order: id, creationDate, name, offer.
	 */
	private void readFromParcel(final Parcel in) throws ParseException {
		id = in.readString();
		creationDate = in.readString();
		name = in.readString();
		offer = in.readString();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(id);
		dest.writeString(creationDate);
		dest.writeString(name);
		dest.writeString(offer);
	}

	public static final Parcelable.Creator<SolveliaSummary> CREATOR = new Parcelable.Creator<SolveliaSummary>() {
		public SolveliaSummary createFromParcel(final Parcel source) {
			return new SolveliaSummary(source);
		}

		public SolveliaSummary[] newArray(final int size) {
			return new SolveliaSummary[size];
		}
	};

}
