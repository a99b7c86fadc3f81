/*
 * Maps a web-service exception to the string resource shown to the user. It chooses by exception
 * type, refines some types with the caller's context text or with the exception's cause, and
 * otherwise keeps the caller's text.
 */
package com.belnolix.android.cloudnasfrontend.utils;

import com.belnolix.android.crashreport.ErrorReporter;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.ws.api.OvhWsException;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.http.conn.HttpHostConnectException;

public class ErrorMessage {
	protected ErrorMessage() {
		// Prevents instantiation
	}

	/**
	 * Returns identification_error_accountpending only when the caller passed that same id. Any
	 * other id gives identification_error_nonasaccount.
	 */
	private static int getAccountPending(final int textId) {
		int identifier = R.string.identification_error_accountpending;
		if (textId != R.string.identification_error_accountpending) {
			identifier = R.string.identification_error_nonasaccount;
		} else if (textId != R.string.identification_error_accountpending) {
			identifier = R.string.attach_listnichandle_nichandlenotfound;
		}
		return identifier;
	}

	/**
	 * Only the caller id identification_error_unknown yields the no-account-yet message. Every
	 * other id means wrong login or password.
	 */
	private static int getLoginFailed(final int textId) {
		int identifier = R.string.identification_error_noaccountyet;
		if (textId == R.string.identification_error_unknown) {
			identifier = R.string.identification_error_noaccountyet;
		} else {
			identifier = R.string.identification_wrongloginpassword;
		}
		return identifier;
	}

	/**
	 * textId is both the hint for the refined cases and the result for unlisted types. A zero
	 * textId on an unlisted type becomes identification_error_unknown.
	 */
	public static int getMessage(final OvhWsException ex, final int textId) {
		int index = textId;
		switch (ex.getType()) {
		case LoginFailed:
			index = getLoginFailed(textId);
			break;
		case ObjectNotFound:
			index = getAccountPending(textId);
			break;
		case PermissionDenied:
			index = R.string.attach_listnichandle_nichandlenotgood;
			break;
		case ServiceExpired:
			index = R.string.identification_error_accountsuspended;
			break;
		case NonUniqObject:
			index = R.string.identification_error_accountnonuniq;
			break;
		case Forbidden:
			index = R.string.identification_error_forbidden;
			break;
		case InvalidArgument:
			// The cause decides whether the argument error came from the network, the service, or
			// the credentials.
			index = translateInvalidArgument(ex.getCause());
			break;
		case ObjectAlreadyExists:
			index = R.string.identification_error_alreadyexists;
			break;
		case Unavailable:
			index = R.string.identification_error_refreshtoken;
			break;
		case BlockingOperation:
		  index = R.string.identification_error_getcredentials;
		  break;
		default:
			if (index == 0) {
				index = R.string.identification_error_unknown;
			}
			break;
		}
		return index;
	}

	/**
	 * Classes are compared by exact name, so subclasses do not match. That is why
	 * HttpHostConnectException is listed separately from ConnectException. A missing cause counts
	 * as a credential error.
	 */
	private static int translateInvalidArgument(final Throwable cause) {
    int index = R.string.identification_error_offline;
    if (cause != null) {
      if (UnknownHostException.class.getName().equals(cause.getClass().getName())
          || ConnectException.class.getName().equals(cause.getClass().getName())
          || HttpHostConnectException.class.getName().equals(cause.getClass().getName())) {
        index = R.string.identification_error_offline;
      } else if (FileNotFoundException.class.getName().equals(cause.getClass().getName())) {
        index = R.string.identification_error_service_unavailable;
      } else {
        // Only causes that match no known class are sent to the crash reporter before being
        // treated as a credential error.
        ErrorReporter.getInstance2().reportException(cause);
        index = R.string.identification_wrongloginpassword;
      }
    } else {
      index = R.string.identification_wrongloginpassword;
    }
    return index;
  }
}
