/*
 * Holds the fields of one report, builds them into an HTML-like text, and carries them between
 * processes or into storage. The values come from Guice, which calls the constructor and then the
 * @Inject setters, or from plain setters. The constructor stamps the creation time in two formats.
 * Logs and system info are built lazily, and only when their flags are enabled. buildSystemInfo
 * reads the static context that render stores. Two serialized forms exist: the Parcel form leaves
 * out logs and system info, while the Externalizable form writes them through their getters; each
 * reader must keep its writer's field order.
 */
package com.belnolix.android.crashreport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.inject.BindingAnnotation;
import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.androlog.LogEntry;
import com.belnolix.android.inject.PrimaryBinding;
import com.belnolix.android.inject.SecondaryBinding;
import com.belnolix.android.sysinfo.SystemInfo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportData  implements Parcelable, Externalizable {
	
	/**
	 * Both flags start false, so getLogs and getSystemInfo return "" until enableLogs or
	 * enableSystemInfo is called.
	 */
	protected Boolean logsEnabled = false;
	protected Boolean systemInfoEnabled = false;
	
	/**
	 * Human-readable timestamp with time zone; fileDate holds the same instant in a compact form
	 * without spaces or colons.
	 */
	private String date;

	private String platform;
	private String applicationName;
	private String applicationVersion;
	private String language;
	private String customerUuid;

	private String account;
	private String reference;
	private String reportType;
	private String report;
	private String comments;
	
	protected String fileDate;

	/**
	 * Starts as "", which getLogs treats as not yet built.
	 */
	private String logs = "";
	private String systemInfo;
	/**
	 * Static, so it is shared by every instance; each render call overwrites it and
	 * buildSystemInfo reads it.
	 */
	private static Context appContext;

	public abstract static class StringSupplier {
		public abstract String get();
	}

	/**
	 * A StringSupplier that is also a Guice Provider (AccountProvider gives the account e-mail).
	 */
	public abstract static class ValueProvider extends StringSupplier {
	}

	/**
	 * Guice binding annotations let the injector pick among several bound Strings, one for each
	 * setter parameter they mark.
	 */
	@BindingAnnotation
	@Target({ElementType.FIELD, ElementType.PARAMETER})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface PlatformBinding {
	}

	@BindingAnnotation
	@Target({ElementType.FIELD, ElementType.PARAMETER})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface LanguageBinding {
	}

	@BindingAnnotation
	@Target({ElementType.FIELD, ElementType.PARAMETER})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface AppVersionBinding {
	}

	@SuppressLint("SimpleDateFormat")
	@Inject
	public ReportData() {

		// One Date feeds both formats, so date and fileDate name the same second.
		Date dateNow = Calendar.getInstance().getTime();
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		date = format.format(dateNow);
		format = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
		fileDate = format.format(dateNow);
	}

    /**
     * Reads in writeToParcel's order. Logs and system info are not in the parcel, so logs keeps
     * its "" initializer and systemInfo stays null, and both are rebuilt on demand.
     */
    protected ReportData(Parcel in) {
        date = in.readString();
        platform = in.readString();
        applicationName = in.readString();
        applicationVersion = in.readString();
        language = in.readString();
        customerUuid = in.readString();
        account = in.readString();
        reference = in.readString();
        reportType = in.readString();
        report = in.readString();
        comments = in.readString();
        fileDate = in.readString();
        // The flags travel as "true" or "false" strings; any other text parses as false.
        logsEnabled = Boolean.parseBoolean(in.readString());
        systemInfoEnabled = Boolean.parseBoolean(in.readString());
    }

    /**
     * Android uses this creator to rebuild instances from a Parcel.
     */
    public static final Creator<ReportData> CREATOR = new Creator<ReportData>() {
        @Override
        public ReportData createFromParcel(Parcel in) {
            return new ReportData(in);
        }

        @Override
        public ReportData[] newArray(int size) {
            return new ReportData[size];
        }
    };

	/**
	 * Each optional string is a presence flag followed by its text, so null survives the round
	 * trip. A flag of 2 marks the long form that writeOptionalString uses.
	 */
	private static String readOptionalString(ObjectInput oi) throws IOException {
		// The marker is 0 for null, 1 for writeBoolean(true) followed by writeUTF, or 2 for the
		// long form.
		byte kind = oi.readByte();
		if (kind == 2) {
			byte[] bytes = new byte[oi.readInt()];
			oi.readFully(bytes);
			return new String(bytes, "UTF-8");
		}
		return kind != 0 ? oi.readUTF() : null;
	}

	/**
	 * writeUTF takes at most 65535 encoded bytes, so text that may encode longer, such as long logs
	 * or system info, is written after a 2 marker as a length and its UTF-8 bytes.
	 */
	private static void writeOptionalString(ObjectOutput oo, String s) throws IOException {
		// writeUTF uses at most 3 bytes per char, so any string of up to 21845 (65535 / 3) chars
		// fits its limit. A 30000-char log takes the length-prefixed branch instead.
		if (s != null && s.length() > 65535 / 3) {
			byte[] bytes = s.getBytes("UTF-8");
			oo.writeByte(2);
			oo.writeInt(bytes.length);
			oo.write(bytes);
		} else if (s != null) {
			oo.writeBoolean(true);
			oo.writeUTF(s);
		} else {
			oo.writeBoolean(false);
		}
	}

	private void appendEntry(StringBuilder sb, LogEntry e) {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		// Level 6 gets the second colour; level 5 and every other level keep the default.
		String level = "#d0810f";
		switch( e.getLevel() ) {
			case 5:
				level = "#d0810f";
				break;
			case 6:
				level = "#AA2211";
				break;
		}
		
		// Each entry becomes one coloured line: level code, minute-precision time, an optional
		// tag, then the message.
		sb.append("<font color='" + level + "'>");
		sb.append("[");
		sb.append(e.getLevelAsStringCode());
		sb.append("] ");
		sb.append("[");
		sb.append(format.format(new Date(e.getTime())));
		sb.append("] ");
		String nichandle = e.getExtra("nichandle");
		// The bracketed tag is added only when that extra is present and non-empty.
		if (nichandle != null && !"".equals(nichandle)) {
			sb.append("[");
			sb.append(nichandle);
			sb.append("] ");
		}
		sb.append(e.getMessage());
		Throwable ex = e.getException();
		// The stack trace goes inside the same font element, after a line break.
		if (ex != null) {
			sb.append("<br/>");
			StringWriter strWriter = new StringWriter();
			ex.printStackTrace(new PrintWriter(strWriter));
			sb.append(strWriter);
		}
		sb.append("</font>");

		sb.append("<br/>");
	}

	private void setSystemInfo(String systemInfo) {
        this.systemInfo = systemInfo;
    }

	private void setLogs(String logs) {
		this.logs = logs;
	}
	
	/**
	 * Takes the entries from Log.getReportedEntries; a null list gives "".
	 */
	private String buildLogs() {
		StringBuilder sb = new StringBuilder();
		List<LogEntry> entries = Log.getReportedEntries();
		if (entries != null) {
			for (LogEntry logEntry : entries)
				appendEntry(sb, logEntry);
		}
		return sb.toString();
	}
    
    /**
     * Four headed sections. Three of them pass appContext, so render must have run first on some
     * instance.
     */
    private String buildSystemInfo() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<br><b>[Features]</b><br>");
        sb.append( SystemInfo.dumpFeatures( ReportData.appContext ) );
        sb.append("<br><b>[Memory]</b><br>");
        sb.append( SystemInfo.dumpMeminfo() );
        sb.append("<br><b>[SystemSettings]</b><br>");
        sb.append( SystemInfo.dumpSystemSettings( ReportData.appContext ) );
        sb.append("<br><b>[SecuritySettings]</b><br>");
        sb.append( SystemInfo.dumpSecureSettings( ReportData.appContext ) );
        
        return sb.toString();
    }
	
	public String getDate(){
		return date;
	}

	/**
	 * Stores the context first, because getSystemInfo may call buildSystemInfo, which reads it.
	 * Null fields are appended as the text "null".
	 */
	public String render(Context context) {
	    ReportData.appContext = context;
	    
		StringBuilder sb = new StringBuilder();
		sb.append("<b>[plateform]</b><br>");
		sb.append(getPlatform());
		sb.append("<br><b>[applicationName]</b><br>");
		sb.append(getApplicationName());
		sb.append("<br><b>[applicationVersion]</b><br>");
		sb.append(getApplicationVersion());
		sb.append("<br><b>[language]</b><br>");
		sb.append(getLanguage());
		sb.append("<br><b>[customerUuid]</b><br>");
		sb.append(getCustomerUuid());
		sb.append("<br><b>[account]</b><br>");
		sb.append(getAccount());
		sb.append("<br><b>[reference]</b><br>");
		sb.append(getReference());
		sb.append("<br><b>[reportType]</b><br>");
		sb.append(getReportType());
		sb.append("<br><b>[report]</b><br>");
		sb.append(getReport());
		sb.append("<br><b>[comments]</b><br>");
		sb.append(getComments());
		
		// Called for its side effect of filling the field; the check below reads the field, so
		// text already restored by readExternal is shown whatever the flag says.
		getSystemInfo();
		if( systemInfo != null && systemInfo.length() > 0 ) {
			sb.append("<br><b>[SystemInfo]</b><br>");
			sb.append( systemInfo );
		}
		
		// Same pattern as system info: fill the field lazily, then add the section only if it is
		// non-empty.
		getLogs();
		if( logs != null && logs.length() > 0 ) {
			sb.append("<br><b>[logs]</b><br>");
			sb.append( logs );
		}
		
		return sb.toString();
	}

	@Inject
	public void setPlatform(
			@PlatformBinding
			String platform) {
		this.platform = platform;
	}

	public String getPlatform() {
		return platform;
	}

	@Inject
	public void setApplicationName(
			@PrimaryBinding
			String applicationName) {
		this.applicationName = applicationName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	@Inject
	public void setApplicationVersion(
			@AppVersionBinding
			String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	@Inject
	public void setLanguage(
			@LanguageBinding
			String language) {
		this.language = language;
	}

    /**
     * 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getLanguage() {
		return language;
	}

	@Inject
	public void setCustomerUuid(
			@SecondaryBinding
			String customerUuid) {
		this.customerUuid = customerUuid;
	}

	public String getCustomerUuid() {
		return customerUuid;
	}

	/**
	 * The account and the fields below are not injected and must be set by the caller.
	 */
	public void setAccount(String account) {
		this.account = account;
	}

	public String getAccount() {
		return account;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getReference() {
		return reference;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReport(String report) {
		this.report = report;
	}

	public String getReport() {
		return report;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getComments() {
		return comments;
	}
	
	public void enableLogs() {
	    logsEnabled = true;
	}
	
	public void disableLogs() {
	    logsEnabled = false;
	}

	/**
	 * A null or empty cache triggers a rebuild, so a report with no entries queries Log again on
	 * every call.
	 */
	public String getLogs() {
        if( !logsEnabled )
            return "";
        
        if( logs == null || "".equals( logs ) )
            logs = buildLogs();
        
        return logs;
	}
	
    public void enableSystemInfo() {
        systemInfoEnabled = true;
    }
    
    public void disableSystemInfo() {
        systemInfoEnabled = false;
    }

    /**
     * Same lazy rule as getLogs; a disabled report returns "" without touching the cached field.
     */
    public String getSystemInfo() {
        if( !systemInfoEnabled )
            return "";
        
        if( systemInfo == null || "".equals( systemInfo ) )
            systemInfo = buildSystemInfo();
        
        return systemInfo;
    }

    /**
     * Must read in writeExternal's exact order. Logs and system info come back through private
     * setters, so getters later return them without rebuilding while they are enabled and
     * non-empty.
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException {
        date = readOptionalString(input);
        setPlatform(readOptionalString(input));
        setApplicationName(readOptionalString(input));
        setApplicationVersion(readOptionalString(input));
        setLanguage(readOptionalString(input));
        setCustomerUuid(readOptionalString(input));
        setAccount(readOptionalString(input));
        setReference(readOptionalString(input));
        setReportType(readOptionalString(input));
        setReport(readOptionalString(input));
        setComments(readOptionalString(input));
        fileDate = readOptionalString(input);
        setLogs(readOptionalString(input));
        setSystemInfo(readOptionalString(input));
        // The flags come last, after the fourteen optional strings, as raw booleans without
        // markers.
        logsEnabled = input.readBoolean();
        systemInfoEnabled = input.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        writeOptionalString(output, date);
        writeOptionalString(output, platform);
        writeOptionalString(output, applicationName);
        writeOptionalString(output, applicationVersion);
        writeOptionalString(output, language);
        writeOptionalString(output, customerUuid);
        writeOptionalString(output, account);
        writeOptionalString(output, reference);
        writeOptionalString(output, reportType);
        writeOptionalString(output, report);
        writeOptionalString(output, comments);
        writeOptionalString(output, fileDate);
        // Written through the getters, so a disabled section is stored as "" and an enabled one is
        // built first if it is still empty.
        writeOptionalString(output, getLogs());
        writeOptionalString(output, getSystemInfo());
        output.writeBoolean(logsEnabled);
        output.writeBoolean(systemInfoEnabled);
    }


    /**
     * Leaves out logs and system info; the flags are written as strings that the Parcel
     * constructor parses back.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(date);
        out.writeString(platform);
        out.writeString(applicationName);
        out.writeString(applicationVersion);
        out.writeString(language);
        out.writeString(customerUuid);
        out.writeString(account);
        out.writeString(reference);
        out.writeString(reportType);
        out.writeString(report);
        out.writeString(comments);
        out.writeString(fileDate);
        out.writeString(logsEnabled.toString());
        out.writeString(systemInfoEnabled.toString());
    }
}
