/*
 * Static wrapper that asks the given CrashReportSender to send the crash reports it has stored.
 */
package com.belnolix.android.cloudnasfrontend.activities.login;

import com.belnolix.android.crashreport.CrashReportSender;

public class ErrorReportCheckDelegate {


    protected ErrorReportCheckDelegate(){
        //protected
    }

    public static void checkErrorReport(CrashReportSender sender){
        sender.sendStoredReports();
    }
}
