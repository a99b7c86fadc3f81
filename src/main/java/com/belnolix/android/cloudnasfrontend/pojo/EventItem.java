/*
 * An event record with an id, a formatted timestamp and a message. It can be passed through an
 * Android Parcel and sorts by id. The timestamp is stamped with the current time when an item is
 * built from a message or when setEventMessage is called, but not when setEventDate is used. Only
 * the date and the message go through the parcel, written and read in the same order.
 */
package com.belnolix.android.cloudnasfrontend.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.time.FastDateFormat;

import java.util.Calendar;

public class EventItem implements Parcelable, Comparable<EventItem> {

    public static final Parcelable.Creator<EventItem> CREATOR = new Parcelable.Creator<EventItem>() {

        @Override
        public EventItem createFromParcel(Parcel parcel) {
            return new EventItem(parcel);
        }

        @Override
        public EventItem[] newArray(int size) {
            return new EventItem[size];
        }
    };

    /**
     * FastDateFormat is thread-safe, so one shared instance serves every item. It gives day, short
     * month name, year, 24-hour time and a numeric zone offset.
     */
    private static final FastDateFormat FASTDATEFORMAT = FastDateFormat.getInstance("dd-MMM-yyyy HH:mm:ss Z");

    private int id;

    private String eventDate;

    private String eventMessage;

    /**
     * Leaves the date and message null and the id 0.
     */
    public EventItem() {
    }

    public EventItem(Parcel parcel) {
        setEventDate(parcel.readString());
        // assigned directly so the restored date is not replaced by the current time
        this.eventMessage = parcel.readString();
    }

    public EventItem(String eventMessage) {
        Calendar date = Calendar.getInstance();
        eventDate = FASTDATEFORMAT.format(date.getTime());
        this.eventMessage = eventMessage;
    }

    /**
     * Sorts ascending by id, so ids 3 and 7 give -4 and the item with id 3 comes first.
     */
    @Override
    public int compareTo(EventItem another) {
        return (this.id - another.id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getEventDate() {
        return eventDate;
    }

    public String getEventMessage() {
        return eventMessage;
    }

    public int getId() {
        return id;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }


    /**
     * Unlike setEventDate, this also restamps the date with the current time, replacing any date
     * read from a parcel or set before.
     */
    public void setEventMessage(String eventMessage) {
        Calendar date = Calendar.getInstance();
        this.eventDate = FASTDATEFORMAT.format(date.getTime());
        this.eventMessage = eventMessage;
    }

    public void setId(int id) {
        this.id = id;
    }


    /**
     * The order must match the parcel constructor, which reads the date first and then the
     * message.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getEventDate());
        dest.writeString(getEventMessage());
    }
}
