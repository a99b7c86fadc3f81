/*
 * Backs up the device's calendars to one iCalendar file and uploads it to a remote folder, all
 * from the constructor. extractPrevious first reads the stored calendars progress for the
 * container, and when that progress matches a finished run the constructor reports full progress
 * and does nothing else. Otherwise extractCalendars turns each calendar row from the Calendars
 * provider into an ICalendar, and extractEvents fills it with events, calling extractReminders,
 * extractAttendees and extractInstances for each event. saveCalendars writes the list to
 * calendars.ics in the cache directory, then createCalendarsFolder and uploadCalendars retry
 * against the DaoManager, and the cache file is removed. The isGlobalError flag and the nbErrors
 * counter are shared by these steps, and a successful upload stores "1/1" under the container's
 * "@3" key, which extractPrevious reads on a later run.
 */
package com.belnolix.android.cloudnasfrontend.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import biweekly.component.VEvent;
import biweekly.parameter.ICalParameters;
import biweekly.parameter.ParticipationStatus;
import biweekly.parameter.Related;
import biweekly.ICalDataType;
import biweekly.ICalendar;
import biweekly.property.RecurrenceRule;
import biweekly.property.marshaller.RecurrenceRuleMarshaller;
import biweekly.property.Action;
import biweekly.property.RawProperty;
import biweekly.property.RecurrenceDates;
import biweekly.property.Trigger;
import biweekly.property.Attendee;
import biweekly.property.ICalProperty;
import biweekly.util.Period;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.utils.ProgressListener;
import com.belnolix.android.crashreport.ErrorReporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
@SuppressLint("NewApi")
public class SolveliaBackupCalendarsProcessor extends SolveliaBackupCommonProcessor {

    /**
     * Name of both the local cache file written by saveCalendars and the remote file uploaded by
     * uploadCalendars.
     */
    public static final String CALENDARS_FILE = "calendars.ics";
    /**
     * Appended to the connection URI and container to form the remote folder path, so it keeps its
     * leading slash.
     */
    public static final String CALENDARS_FOLDER = "/Calendars";

    /**
     * Error codes passed to SolveliaBackupProgress.onError.
     */
    public static final int ERROR_UPLOADING = 1;
    /**
     * Reported when the remote folder could not be created after MAX_ERRORS attempts, or when an
     * earlier step had already set isGlobalError.
     */
    public static final int ERROR_CREATING_FOLDER = 2;
    /**
     * Reported by extractCalendars, extractPrevious and saveCalendars when reading the provider or
     * writing the file throws.
     */
    public static final int ERROR_GENERATION = 3;
    /**
     * Number of attempts allowed in each retry loop here; the folder and upload loops both stop
     * after five IOExceptions.
     */
    private static final int MAX_ERRORS = 5;
    /**
     * Columns read for each calendar; the PROJECTION_*_INDEX constants below must match these
     * positions.
     */
    public static final String[] CALENDAR_PROJECTION = new String[] {
            Calendars._ID,                           // 0
            Calendars.ACCOUNT_NAME,                  // 1
            Calendars.CALENDAR_DISPLAY_NAME,         // 2
            Calendars.OWNER_ACCOUNT                         // 3
    };

    /**
     * Index constants into CALENDAR_PROJECTION, used only with the cursor from the Calendars
     * query.
     */
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;

    /**
     * Columns read for each event. The PROJECTION_* constants used on the event cursor (EVENT_ID,
     * ORGANIZER, TITLE, EVENT_LOCATION, DESCRIPTION, DTSTART, DTEND, ALL_DAY, RRULE) index into
     * this array, so reordering it means updating them.
     */
    public static final String[] EVENT_PROJECTION = new String[] {
            Events._ID,                          // 0  0
            Events.CALENDAR_ID,                  // 1  1
            Events.ORGANIZER,                    // 2  2
            Events.TITLE,                        // 3  3
            Events.EVENT_LOCATION,               // 4  4
            Events.DESCRIPTION,                  // 5  5
            Events.EVENT_COLOR,                  // 6  6
            Events.DTSTART,                      // 7  7
            Events.DTEND,                        // 8  8
            Events.EVENT_TIMEZONE,               // 9  9
            Events.EVENT_END_TIMEZONE,           // 10 10
            Events.DURATION,                     // 11 11
            Events.ALL_DAY,                      // 12 12
            Events.RRULE,                        // 13 13
            Events.RDATE,                        // 14 14
            Events.EXRULE,                       // 15 15
            Events.EXDATE,                       // 16 16
            Events.ORIGINAL_ID,                  // 17 17
            Events.ORIGINAL_SYNC_ID,             // 18 18
            Events.ORIGINAL_INSTANCE_TIME,       // 19 19
            Events.ORIGINAL_ALL_DAY,             // 20 20
            Events.ACCESS_LEVEL,                 // 21 21
            Events.AVAILABILITY,                 // 22 22
            Events.GUESTS_CAN_MODIFY,            // 23 23
            Events.GUESTS_CAN_INVITE_OTHERS,     // 24 24
            Events.GUESTS_CAN_SEE_GUESTS         // 25 25
    };

    /**
     * Positions in EVENT_PROJECTION; PROJECTION_EVENT_ID also supplies the id passed to the
     * reminder, attendee and instance queries.
     */
    private static final int PROJECTION_EVENT_ID = 0;
    private static final int PROJECTION_EVENT_LOCATION = 4;
    private static final int PROJECTION_EVENT_TIMEZONE = 9;

    /**
     * Columns read for each attendee; the PROJECTION_ATTENDEE_* constants below index into this
     * array.
     */
    public static final String[] ATTENDEES_PROJECTION = new String[] {
            Attendees.EVENT_ID,                      // 0
            Attendees.ATTENDEE_NAME,                 // 1
            Attendees.ATTENDEE_EMAIL,                // 2
            Attendees.ATTENDEE_RELATIONSHIP,         // 3
            Attendees.ATTENDEE_TYPE,                 // 4
            Attendees.ATTENDEE_STATUS                // 5
    };

    /**
     * Positions in ATTENDEES_PROJECTION, used only on the attendee cursor.
     */
    private static final int PROJECTION_ATTENDEE_NAME = 1;
    private static final int PROJECTION_ATTENDEE_EMAIL = 2;
    private static final int PROJECTION_ATTENDEE_STATUS = 5;
    private static final int PROJECTION_ATTENDEE_TYPE = 4;
    private static final int PROJECTION_ATTENDEE_RELATIONSHIP = 3;

    /**
     * Position of Events.ORGANIZER in EVENT_PROJECTION, read from the event cursor.
     */
    private static final int PROJECTION_ORGANIZER = 2;
    /**
     * Columns read for each reminder; PROJECTION_MINUTES and PROJECTION_METHOD index into it.
     */
    public static final String[] REMINDERS_PROJECTION = new String[] {
            Reminders.EVENT_ID,                   // 0
            Reminders.MINUTES,                    // 1
            Reminders.METHOD                      // 2
    };

    private static final int PROJECTION_MINUTES = 1;
    private static final int PROJECTION_METHOD = 2;
    /**
     * Columns read for each event instance; only BEGIN and END, through PROJECTION_BEGIN and
     * PROJECTION_END, are used.
     */
    public static final String[] INSTANCES_PROJECTION = new String[] {
            CalendarContract.Instances.BEGIN,          // 0
            CalendarContract.Instances.END,            // 1
            CalendarContract.Instances.END_DAY,        // 2
            CalendarContract.Instances.END_MINUTE,     // 3
            CalendarContract.Instances.EVENT_ID,       // 4
            CalendarContract.Instances.START_DAY,      // 5
            CalendarContract.Instances.START_MINUTE    // 6
    };

    /**
     * Positions in EVENT_PROJECTION, except PROJECTION_BEGIN and PROJECTION_END, which index
     * INSTANCES_PROJECTION.
     */
    private static final int PROJECTION_ALL_DAY = 12;
    private static final int PROJECTION_TITLE = 3;
    private static final int PROJECTION_DESCRIPTION = 5;
    private static final int PROJECTION_DTSTART = 7;
    private static final int PROJECTION_DTEND = 8;
    private static final int PROJECTION_END = 1;
    private static final int PROJECTION_BEGIN = 0;
    private static final int PROJECTION_RRULE = 13;


    /**
     * Attempt counter shared by createCalendarsFolder and uploadCalendars; each loop resets it to
     * 0 before starting.
     */
    private int nbErrors = 0;
    /**
     * Set by a failed extraction, folder creation or upload. Once true, later retry loops make no
     * attempt.
     */
    private boolean isGlobalError = false;
    /**
     * True only when extractPrevious found a stored "progress/quantity" value that matches
     * nbCalendars, which makes the constructor skip the backup.
     */
    private boolean hasPrevious;

    /**
     * Runs the whole calendars backup synchronously, so creating an instance performs the provider
     * queries, file write, folder creation and upload on the calling thread.
     */
    public SolveliaBackupCalendarsProcessor(final Context pContext, final SharedPreferences pPrefs,
                                         final DaoManager pManager, final DaoConnection connection,
                                         String processContainer, SolveliaBackupProgress progress) {
        super(pContext, pManager, pPrefs, connection, processContainer, progress);

        // Must run before the hasPrevious check, since it sets hasPrevious, nbCalendars and the
        // previous counters.
        extractPrevious(processContainer, pPrefs);

        if (hasPrevious) {
            // With a stored "1/1", nbCalendars is 1, so listeners receive onProgress(1, 1) and no
            // backup work is done.
            getProgress().onProgress(nbCalendars, nbCalendars);
        } else {
            // Order matters. uploadCalendars reads the cache file written here, and the folder
            // must exist before the upload. The cache copy is deleted last, whether or not the
            // upload succeeded. A save error does not stop the later steps, but a failed extraction
            // or folder creation makes the later steps skip their attempts.
            saveCalendars(extractCalendars());
            createCalendarsFolder();
            uploadCalendars();
            removeCalendarsFromCache();
        }
    }

    /**
     * Stays 0 unless the Calendars query in extractPrevious succeeds, which sets it to 1; it is
     * compared with the stored progress.
     */
    private int nbCalendars = 0;
    private int previousProgress, previousQuantity;

    /**
     * Create the Folder that will contain calendars file
     */
    private void createCalendarsFolder() {
        // Reset here so that failures counted by an earlier loop do not use up this loop's
        // attempts.
        nbErrors = 0;
        boolean uploadError = false;
        while (!uploadError && nbErrors < MAX_ERRORS && !isGlobalError) {
            try {
                // Path is connection URI + "/" + container + "/Calendars", the same folder
                // uploadCalendars targets.
                getManager().createFolder(getConnection().getUri() + "/" + getSolveliaContainer() + CALENDARS_FOLDER);
                // Despite its name, this flag marks success: it becomes true only when
                // createFolder returns without throwing, which ends the loop.
                uploadError = true;
            } catch (IOException ioe) {
                Log.d("solveLia", "Error creating calendars file.... ", ioe);
                nbErrors++;
            }
        }
        // Reached after five failed attempts, or when an earlier step already failed. Setting
        // isGlobalError stops uploadCalendars from trying.
        if (!uploadError) {
            getProgress().onError(ERROR_CREATING_FOLDER);
            isGlobalError = true;
        }
    }

    /**
     * Retrieve attendees associated to an event
     */
    private void extractAttendees(VEvent pEvent, String pEventId) {

        // Reads attendee rows for one event and adds each as an Attendee on the VEvent; parse
        // errors from the set* helpers propagate to extractCalendars.
        ContentResolver cr = getContext().getContentResolver();
        Uri uri = Attendees.CONTENT_URI;
        String selection = Attendees.EVENT_ID + " = ?";
        String[] selectionArgs = new String[]{pEventId};
        Cursor cur = cr.query(uri, ATTENDEES_PROJECTION, selection, selectionArgs, null);
        try {
        while (cur.moveToNext()) {

            // Rows with a null attendee name are skipped entirely, even when an email is present.
            if (cur.getString(PROJECTION_ATTENDEE_NAME) != null) {
                // The email column is used for the attendee address, the name becomes the common
                // name, and RSVP is always false.
                Attendee atE = Attendee.email(cur.getString(PROJECTION_ATTENDEE_EMAIL));
                atE.setCommonName(cur.getString(PROJECTION_ATTENDEE_NAME));
                atE.setRsvp(false);

                // Each optional column is mapped only when non-null, because the helpers parse it
                // with Integer.parseInt.
                if (cur.getString(PROJECTION_ATTENDEE_TYPE) != null) {
                    setAttendeeType(cur, atE);
                }
                if (cur.getString(PROJECTION_ATTENDEE_STATUS) != null) {
                    setAttendeeStatus(cur, atE);
                }
                if (cur.getString(PROJECTION_ATTENDEE_RELATIONSHIP) != null) {
                    setAttendeeRelationship(cur, atE);
                }

                pEvent.addAttendee(atE);
            }
        }
        } finally {
            // Closed in finally so the cursor is released even when a mapping throws.
            cur.close();
        }

    }

    /**
     * Extract calendars for this user
     */
    private List<ICalendar> extractCalendars() {
        // Returns the list even when extraction fails partway, so saveCalendars may receive the
        // calendars gathered before the error.
        List<ICalendar> cal = new ArrayList<ICalendar>();
        extractCalendars(cal);
        return cal;
    }

    /**
     * Extract calendars for this user
     */
    private void extractCalendars(List<ICalendar> pPersons) {
        // Any exception from this method or from the per-event helpers it reaches lands in the
        // catch below, which reports ERROR_GENERATION and sets isGlobalError.
        ContentResolver cr = getContext().getContentResolver();
        Cursor cur = null;
        try {
            // No selection is passed, so every calendar row the provider returns to this app is
            // processed.
            cur = cr.query(Calendars.CONTENT_URI, CALENDAR_PROJECTION, null, null, null);

            // Signals the start as 0 of 1; the matching 1 of 1 is reported only after a successful
            // upload.
            getProgress().onProgress(0, 1);

            while (cur.moveToNext()) {

                long calID = 0;
                String displayName = null;
                String accountName = null;
                String onwerName = null;

                calID = cur.getLong(PROJECTION_ID_INDEX);
                displayName = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);
                accountName = cur.getString(PROJECTION_ACCOUNT_NAME_INDEX);
                onwerName = cur.getString(PROJECTION_OWNER_ACCOUNT_INDEX);

                ICalendar iCal = new ICalendar();
                // Each calendar's provider id, account name, display name and owner are stored as
                // raw properties on its ICalendar; saveCalendars logs these RawProperty values
                // before writing.
                iCal.addExperimentalProperty("UID", Long.toString(calID));
                iCal.addExperimentalProperty("X-WR-ACCOUNT-NAME", accountName);
                iCal.addExperimentalProperty("X-WR-CALNAME", displayName);
                iCal.addExperimentalProperty("X-WR-OWNER-ACCOUNT", onwerName);

                extractEvents(iCal, Long.toString(calID));

                // Added even when the calendar has no events, so the file holds one VCALENDAR per
                // calendar row.
                pPersons.add(iCal);
            }

        } catch (Exception e) {
            Log.d("solveLia", "Error creating contact file.... ", e);
            getProgress().onError(ERROR_GENERATION);
            isGlobalError = true;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Retrieve events associated to this calendar
     */
    private void extractEvents(ICalendar pEvents, String pCalendarId) {

        // Builds one VEvent per event row of the given calendar and adds it to the ICalendar.
        ContentResolver cr = getContext().getContentResolver();
        Uri uri = Events.CONTENT_URI;
        String selection = Events.CALENDAR_ID + " = ?";
        String[] selectionArgs = new String[]{pCalendarId};
        Cursor cur = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);
        try {
        while (cur.moveToNext()) {

            VEvent event = new VEvent();
            event.setOrganizer(cur.getString(PROJECTION_ORGANIZER));
            event.setSummary(cur.getString(PROJECTION_TITLE));
            event.setLocation(cur.getString(PROJECTION_EVENT_LOCATION));
            event.setDescription(cur.getString(PROJECTION_DESCRIPTION));

            // The event's provider _ID string is used as the UID, and the same id keys the
            // reminder, attendee and instance queries below.
            event.setUid(cur.getString(PROJECTION_EVENT_ID));

            Log.d("solveLia", "Projection All Day " + cur.getString(PROJECTION_ALL_DAY));

            // The ALL_DAY column is read as a string, and only the exact value "1" takes the
            // all-day path.
            if (cur.getString(PROJECTION_ALL_DAY) != null && "1".equals(cur.getString(PROJECTION_ALL_DAY))) {

                if (cur.getString(PROJECTION_DTSTART) != null) {
                    Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    date.setTimeInMillis(Long.parseLong(cur.getString(PROJECTION_DTSTART)));

                    // An all-day instant is cut to its UTC date, set in the device default time zone.
                    // clear() zeroes every field, then only year, month and day are set, which
                    // gives local midnight. E.g. 18:45 on 5 March becomes 00:00 on 5 March.
                    Calendar truncated = Calendar.getInstance();
                    truncated.clear();

                    truncated.set(date.get(Calendar.YEAR), date.get((Calendar.MONTH)), date.get(Calendar.DAY_OF_MONTH));
                    biweekly.property.DateStart startDate = new biweekly.property.DateStart(truncated.getTime(), false);
                    startDate.setTimezoneId(TimeZone.getDefault().getID());
                    event.setDateStart(startDate);
                }

                // The end is cut to a date the same way as the start, e.g. an end at 00:00 UTC on
                // 6 March becomes local midnight on 6 March.
                if (cur.getString(PROJECTION_DTEND) != null) {
                    Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    date.setTimeInMillis(Long.parseLong(cur.getString(PROJECTION_DTEND)));

                    Calendar truncated = Calendar.getInstance();
                    truncated.clear();

                    truncated.set(date.get(Calendar.YEAR), date.get((Calendar.MONTH)), date.get(Calendar.DAY_OF_MONTH));
                    biweekly.property.DateEnd endDate = new biweekly.property.DateEnd(truncated.getTime(), false);
                    endDate.setTimezoneId(TimeZone.getDefault().getID());

                    event.setDateEnd(endDate);
                }
            } else {
                // For timed events the exact instant in milliseconds is kept, with no truncation.
                if (cur.getString(PROJECTION_DTSTART) != null) {
                    Calendar date = Calendar.getInstance();
                    date.setTimeInMillis(Long.parseLong(cur.getString(PROJECTION_DTSTART)));
                    biweekly.property.DateStart startDate = new biweekly.property.DateStart(date.getTime());
                    startDate.setTimezoneId(TimeZone.getDefault().getID());
                    event.setDateStart(startDate.getValue());
                }

                if (cur.getString(PROJECTION_DTEND) != null) {
                    Calendar date = Calendar.getInstance();
                    date.setTimeInMillis(Long.parseLong(cur.getString(PROJECTION_DTEND)));
                    // The end is built as a DateStart property, and only its Date value is passed
                    // to setDateEnd.
                    biweekly.property.DateStart endDate = new biweekly.property.DateStart(date.getTime());
                    endDate.setTimezoneId(TimeZone.getDefault().getID());
                    event.setDateEnd(endDate.getValue());
                }
            }

            // The stored RRULE text is parsed by biweekly's marshaller as a RECUR value; a parse
            // failure propagates to extractCalendars.
            if (cur.getString(PROJECTION_RRULE) != null) {
                event.setRecurrenceRule((RecurrenceRule) new RecurrenceRuleMarshaller().parseText(cur.getString(PROJECTION_RRULE), ICalDataType.RECUR, new ICalParameters()).getProperty());
            }

            // Each sub-query runs its own cursor per event, so an event costs three extra provider
            // queries.
            extractReminders(event, cur.getString(PROJECTION_EVENT_ID));
            extractAttendees(event, cur.getString(PROJECTION_EVENT_ID));
            extractInstances(event, cur.getString(PROJECTION_EVENT_ID));
            pEvents.addEvent(event);
        }
        } finally {
            cur.close();
        }
    }

    /**
     * Extract instances for this event
     */
    private void extractInstances(VEvent pEvent, String pEventId) {
        // Collects the event's expanded occurrences from the Instances table into an RDATE
        // property of start/end periods.
        ContentResolver cr = getContext().getContentResolver();
        Uri uri = CalendarContract.Instances.CONTENT_URI;
        String selection = CalendarContract.Instances.EVENT_ID + " = ?";
        String[] selectionArgs = new String[]{pEventId};

        // The Instances URI requires a begin and end time in milliseconds appended as path
        // segments; Long.MIN_VALUE and Long.MAX_VALUE ask for every instance the provider can
        // expand.
        Uri.Builder builder = Uri.parse(uri.toString()).buildUpon();
        ContentUris.appendId(builder, Long.MIN_VALUE);
        ContentUris.appendId(builder, Long.MAX_VALUE);

        Cursor cur = cr.query(builder.build(), INSTANCES_PROJECTION, selection, selectionArgs, null);
        try {

        List<Period> periodList = new ArrayList<Period>();

        while (cur.moveToNext()) {

            // Rows lacking either BEGIN or END are skipped and add no period.
            if (cur.getString(PROJECTION_BEGIN) != null && cur.getString(PROJECTION_END) != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(Long.parseLong(cur.getString(PROJECTION_BEGIN)));
                biweekly.property.DateStart startDate = new biweekly.property.DateStart(calendar.getTime());
                startDate.setTimezoneId(TimeZone.getDefault().getID());

                calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());
                calendar.setTimeInMillis(Long.parseLong(cur.getString(PROJECTION_END)));
                biweekly.property.DateStart endDate = new biweekly.property.DateStart(calendar.getTime());
                endDate.setTimezoneId(TimeZone.getDefault().getID());
                // Each period pairs the instance's begin and end as Dates, e.g. begin 1000 ms and
                // end 4600 ms give a period of those two instants.
                periodList.add(new Period(startDate.getValue(), endDate.getValue()));
            }
        }
        // The first row the cursor returned is dropped. With three instances only two periods
        // remain, and with one instance none remain, so no RDATE is added.
        if (!periodList.isEmpty()) {
            periodList.remove(0);
        }
        if (!periodList.isEmpty()) {
            pEvent.addRecurrenceDates(new RecurrenceDates(periodList));
        }
        } finally {
            cur.close();
        }
    }

    /**
     * Decides whether a previous run already finished the calendars step, using the "container@3"
     * preference written by persistProgress(3, 1, 1).
     */
    private void extractPrevious(String processContainer, SharedPreferences pPrefs) {

        hasPrevious = false;
        String previousStr = pPrefs.getString(processContainer + "@3", null);
        // The slash must be present and not at position 0, e.g. "1/1" is accepted and "/1" is not;
        // a non-numeric part makes parseInt throw out of this method.
        if (previousStr != null && previousStr.indexOf('/') > 0) {
            String[] arrs = previousStr.split("\\/");

            this.previousProgress = Integer.parseInt(arrs[0]);
            this.previousQuantity = Integer.parseInt(arrs[1]);
            Log.d("solveLia", "Detected progress before even starting " + previousStr);

            try {
                // Only checks that the Calendars provider can be queried; success sets nbCalendars
                // to 1 regardless of how many calendars exist.
                Cursor cur = getContext().getContentResolver().query(Calendars.CONTENT_URI, CALENDAR_PROJECTION, null, null, null);
                nbCalendars = 1;
                cur.close();
            } catch (Exception e) {
                Log.d("solveLia", "Error creating contact file.... ", e);
                getProgress().onError(ERROR_GENERATION);
                ErrorReporter.getInstance2().reportException(e);
            }

            // With "1/1" stored and a working query, progress 1 equals quantity 1 equals
            // nbCalendars 1, so the backup is skipped.
            if (this.previousQuantity == this.previousProgress && nbCalendars == this.previousProgress) {
                hasPrevious = true;
            }
        }
    }

    /**
     * Retrieve reminders associated to an event
     */
    private void extractReminders(VEvent pEvent, String pEventId) {
        // Turns each reminder row of the event into a VAlarm that triggers before the event start.
        ContentResolver cr = getContext().getContentResolver();
        Uri uri = Reminders.CONTENT_URI;
        String selection = Reminders.EVENT_ID + " = ?";
        String[] selectionArgs = new String[]{pEventId};
        Cursor cur = cr.query(uri, REMINDERS_PROJECTION, selection, selectionArgs, null);
        try {
        while (cur.moveToNext()) {
            Log.d("solveLia", "Reminders PROJECTION_MINUTES " + cur.getString(PROJECTION_MINUTES));
            Log.d("solveLia", "Reminders PROJECTION_METHOD " + cur.getString(PROJECTION_METHOD));

            Action action = null;
            Trigger trigger = null;

            if (cur.getString(PROJECTION_METHOD) != null) {
                // The method code is parsed as an integer and mapped through the
                // Reminders.METHOD_* constants; any other code leaves action null and adds no
                // alarm.
                switch (Integer.parseInt(cur.getString(PROJECTION_METHOD))) {
                    case Reminders.METHOD_DEFAULT:
                        action = new Action("DEFAULT");
                        break;
                    case Reminders.METHOD_ALERT:
                        action = new Action("ALERT");
                        break;
                    case Reminders.METHOD_EMAIL:
                        action = new Action("EMAIL");
                        break;
                    case Reminders.METHOD_SMS:
                        action = new Action("SMS");
                        break;
                }
                if (action != null) {
                    // MINUTES is parsed as a whole number of minutes, e.g. "15" gives a trigger 15
                    // minutes before the start. It is read only when the method is mapped.
                    biweekly.util.Duration duration = new biweekly.util.Duration.Builder().prior(true).minutes((Integer.parseInt(cur.getString(PROJECTION_MINUTES)))).build();
                    // The trigger is related to the event start, and prior(true) makes the
                    // duration count backwards from it.
                    trigger = new Trigger(duration, Related.START);
                    pEvent.addAlarm(new biweekly.component.VAlarm(action, trigger));
                }
            }
        }
        } finally {
            cur.close();
        }
    }

    /**
     * Remove calendars file from cache
     */
    private void removeCalendarsFromCache() {
        // Same path saveCalendars writes to and uploadCalendars reads from.
        File calFile = new File(getContext().getCacheDir().getAbsolutePath() + "/" + CALENDARS_FILE);
        if (calFile.exists()) {
            calFile.delete();
        }
    }

    /**
     * Save a calendars in the iCal format
     */
    private void saveCalendars(final List<ICalendar> pCalendars) {
        // Writes all calendars to one cache file. Errors are reported as ERROR_GENERATION but
        // leave isGlobalError unchanged, so folder creation and upload still run.
        try {

            for (ICalendar calendar : pCalendars) {
                // getProperties is iterated as map entries whose values are lists of properties;
                // only RawProperty instances, such as the X-WR values set in extractCalendars, are
                // logged.
                Iterator propertiesIterator = calendar.getProperties().iterator();
                while (propertiesIterator.hasNext()) {
                    for (ICalProperty prop : (List<ICalProperty>) ((Map.Entry) propertiesIterator.next()).getValue()) {
                        if (prop instanceof RawProperty) {
                            Log.d("solveLia", "Calendar Property = " + ((RawProperty) prop).getName() + " // " + ((RawProperty) prop).getValue());
                        }
                    }
                }
            }
            // Biweekly writes every ICalendar in the list into the single calendars.ics file,
            // replacing any earlier copy.
            biweekly.Biweekly
                    .write(pCalendars)
                    .go(new File(getContext().getCacheDir().getAbsolutePath() + "/" + CALENDARS_FILE));

        } catch (FileNotFoundException ioe) {

            ErrorReporter.getInstance2().reportException(ioe);
            Log.d("solveLia", "Error creating calendar file.... ", ioe);
            getProgress().onError(ERROR_GENERATION);
        } catch (IOException ioe) {

            ErrorReporter.getInstance2().reportException(ioe);
            Log.d("solveLia", "Error creating calendar file.... ", ioe);
            getProgress().onError(ERROR_GENERATION);
        } catch (Exception e) {

            ErrorReporter.getInstance2().reportException(e);
            Log.d("solveLia", "Error creating calendar file.... ", e);
            getProgress().onError(ERROR_GENERATION);
        }
    }

    /**
     * Set attendee relationship
     */
    private void setAttendeeRelationship(Cursor pAttendees, Attendee pValue) {
        // Maps the relationship code by literal value: 0 to NON_PARTICIPANT, 1 to OPT_PARTICIPANT,
        // 2 to CHAIR, and both 3 and 4 to REQ_PARTICIPANT. Any other value leaves the role unset.
        switch (Integer.parseInt(pAttendees.getString(PROJECTION_ATTENDEE_RELATIONSHIP))) {
            case 0:
                pValue.setRole(biweekly.parameter.Role.NON_PARTICIPANT);
                break;
            case 1:
                pValue.setRole(biweekly.parameter.Role.OPT_PARTICIPANT);
                break;
            case 2:
                pValue.setRole(biweekly.parameter.Role.CHAIR);
                break;
            case 3:
                pValue.setRole(biweekly.parameter.Role.REQ_PARTICIPANT);
                break;
            case 4:
                pValue.setRole(biweekly.parameter.Role.REQ_PARTICIPANT);
                break;
            default:
                break;
        }
    }

    /**
     * Set attendee status
     */
    private void setAttendeeStatus(Cursor pAttendees, Attendee pValue) {
        // Maps codes 0, 1, 2 and 4 to NEEDS_ACTION, ACCEPTED, DECLINED and TENTATIVE; code 3 and
        // any unknown code fall to default and set no status.
        switch (Integer.parseInt(pAttendees.getString(PROJECTION_ATTENDEE_STATUS))) {
            case 0:
                pValue.setParticipationStatus(ParticipationStatus.NEEDS_ACTION);
                break;
            case 1:
                pValue.setParticipationStatus(ParticipationStatus.ACCEPTED);
                break;
            case 2:
                pValue.setParticipationStatus(ParticipationStatus.DECLINED);
                break;
            case 4:
                pValue.setParticipationStatus(ParticipationStatus.TENTATIVE);
                break;
            default:
                break;
        }
    }

    /**
     * Set attendee type
     */
    private void setAttendeeType(Cursor pAttendees, Attendee pValue) {
        // Adds a raw "type" parameter for TYPE_NONE, TYPE_REQUIRED or TYPE_OPTIONAL; any other
        // type code adds nothing.
        switch (Integer.parseInt(pAttendees.getString(PROJECTION_ATTENDEE_TYPE))) {
            case Attendees.TYPE_NONE:
                pValue.addParameter("type", "none");
                break;
            case Attendees.TYPE_REQUIRED:
                pValue.addParameter("type", "required");
                break;
            case Attendees.TYPE_OPTIONAL:
                pValue.addParameter("type", "optional");
                break;
            default:
                break;
        }
    }

    /**
     * Upload Calendars file
     */
    private void uploadCalendars() {
        // Reset so that attempts used by createCalendarsFolder do not count here.
        nbErrors = 0;
        boolean uploadDone = false;
        // Retried only on IOException, up to MAX_ERRORS times. If extraction or folder creation
        // already set isGlobalError, no attempt is made and ERROR_UPLOADING is reported as well.
        while (!uploadDone && nbErrors < MAX_ERRORS && !isGlobalError) {
            try {

                // Reads the cache file written by saveCalendars; if it is missing, the
                // FileNotFoundException counts as one failed attempt.
                final File firstCon = new File(getContext().getCacheDir().getAbsolutePath() + "/" + CALENDARS_FILE);
                // Uploads to the folder path with a trailing slash, under the name calendars.ics
                // and MIME type text/plain.
                getManager().uploadFile(getConnection().getUri() + "/" + getSolveliaContainer() + CALENDARS_FOLDER + "/", CALENDARS_FILE, firstCon,
                        "text/plain",
                        new ProgressListener() {

                            @Override
                            public void transferred(Long... num) {
                            }

                            @Override
                            public boolean isCancelled() {
                                // The listener never cancels and ignores transfer counts; upload
                                // errors it receives are only logged, not counted as failures.
                                return false;
                            }

                            @Override
                            public void error(Exception ex) {
                                Log.d("solveLia", "Error creating calendars file.... ", ex);
                            }
                        }, false);
                uploadDone = true;

                // Only reached when uploadFile returns without throwing, so full progress is
                // reported just once, after a successful upload.
                getProgress().onProgress(1, 1);
                // Stores "1/1" for operation 3 locally and on the remote container;
                // extractPrevious later treats this value as a finished calendars backup.
                persistProgress(3, 1, 1);
                uploadDone = true;
            } catch (FileNotFoundException ioe) {
                Log.d("solveLia", "Error creating calendars file.... ", ioe);
                nbErrors++;
            } catch (IOException ioe) {
                Log.d("solveLia", "Error creating calendars file.... ", ioe);
                nbErrors++;
            }
        }

        if (!uploadDone) {
            getProgress().onError(ERROR_UPLOADING);
            isGlobalError = true;
        } else {
            // Shows the completion notification titled with the calendars backup string, when
            // notifications are enabled in preferences.
            notifyProgress(R.string.parameters_backup_calendars_title);
        }
    }
}
