/*
 * Turns a listed storage object into a FileItem for display: it copies path, type and size, picks
 * a visible name, and parses the last-modified text as GMT. The parser and calendar are static
 * fields shared by every call. Each result gets a cloned calendar, so a later parse does not
 * change items already mapped.
 */
package com.belnolix.android.cloudnasfrontend.pojo;

import com.belnolix.android.androlog.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Mapper of RackSpaceObject to FileItem
 */
public class RackSpaceItemMapper {

	private static final Calendar cal = Calendar.getInstance();
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.getDefault());
	
	/**
	 * Empty constructor.
	 */
	protected RackSpaceItemMapper() {
		
	}

	private static Calendar getCalendarFromString(final String date) {

		if(date != null) {
			try {
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				// Only the first three fraction digits are milliseconds.
				final int dot = date.lastIndexOf('.');
				// Only three fraction digits are kept, so ".123456" becomes ".123" and is not read
				// as 123456 milliseconds.
				final String trimmed = (dot >= 0 && date.length() > dot + 4) ? date.substring(0, dot + 4) : date;
				final Date tempdate = sdf.parse(trimmed);
				cal.setTime(tempdate);
			} catch (ParseException e) {
				Log.e("solveLia", "Date Parsing Exception ", e);
			} 
		}
		// On null or unparseable input, the copy carries whatever time the shared calendar last
		// held, which is its class-load time if nothing has parsed yet.
		return (Calendar) cal.clone();
	}

	/**
	 * Mapping method between RackSpaceObject and FileItem
	 * @param obj - RackSpaceObject to be mapped
	 * @return FileItem
	 */
	public static FileItem map(final RackSpaceObject obj) {

		final FileItem item = new FileItem();
		Log.d("solveLia", "RackSpaceItem Mapper " + obj.getFullPath());
		item.setFullPath(obj.getFullPath());
		
		final String name;
		if (obj.getDisplayName() != null) {
			name = obj.getDisplayName();
			item.setName(name);
		} else {

			final String oriName = obj.getName();
			// Without a display name, only the part after the last slash is shown, so "a/b/c.txt"
			// gives "c.txt"; a name with no slash is used whole.
			final int last = oriName.lastIndexOf('/');

			if (last >= 0) {
				name = obj.getName().substring(last + 1);
				item.setName(name);
			} else {
				item.setName(obj.getName());
			}
		}
		item.setMime(obj.getContentType());
		item.setLastModifiedDate(getCalendarFromString(obj.getLastModified()));
		item.setSize(obj.getBytes());
		// Zero-byte entries, including converted containers, are flagged as segmented along with
		// those marked as SLO.
		item.setSegmented(obj.isSlo() || obj.getBytes() == 0);
		
		return item;
	}

}
