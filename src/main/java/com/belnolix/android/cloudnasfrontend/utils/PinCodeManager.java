package com.belnolix.android.cloudnasfrontend.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.activities.parameters.CodePickerCheckDialog;
import com.belnolix.android.cloudnasfrontend.activities.parameters.PinCodeListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * Class manager that glob PinCode methods
 */
@Singleton
public class PinCodeManager {
  /**
   * hashtable of all activities containing the string activity as key and a boolean as value
   * (weither an activity was alive)
   */
  private static HashMap<String, Boolean> activities;

  private boolean isChanging;

  @Inject
  private SharedPreferences sharedPreferences;

  private final AtomicBoolean isLoginPasswordEntered = new AtomicBoolean(false);
  private boolean isFirstTime = true;
  private boolean isRestart = false;

  public PinCodeManager() {
    super();
    // The map is static but recreated here; as a singleton, this constructor is expected to run
    // once.
    activities = new HashMap<String, Boolean>();
  }

  public void checkPinCode(final Context context, final PinCodeListener listener) {
    final Boolean isEnabled = sharedPreferences.getBoolean("parametersCodeLock", false);
    // With the lock off or a code change in progress, the listener succeeds at once.
    if (isEnabled && !isChanging) {
      // if the lock code has to be asked : show the check dialog right away
      final Boolean isCodeLockAsked = sharedPreferences.getBoolean("parametersCodeLockAsked", false);
      if (isCodeLockAsked) {
        final CodePickerCheckDialog check = new CodePickerCheckDialog(context, 1, listener);
        check.show();
      } else {
        // We check if the user needs to check his PIN code
        boolean checkCode;
        // On the first call, the PIN is asked only if the login password was not entered in this
        // session.
        if (isFirstTime) {
          // we check the pin code if the user has not already connected
          checkCode = !isLoginPasswordEntered.get();
        } else {
          // Otherwise we check the pin code if user restore the application
          final long startTimeActivity = sharedPreferences.getLong("parametersCodeLockStart", 0);
          final long diffFromStart = System.currentTimeMillis() - startTimeActivity;
          Log.d("solveLia", "CODE PIN CHECK START " + startTimeActivity);
          Log.d("solveLia", "CODE PIN CHECK DELAY " + diffFromStart);
          // Example: a start recorded at t and a resume at t+6000 ms gives 6000 > 5000, so the PIN
          // is asked. A start of 0 means none was recorded.
          checkCode = diffFromStart > 5000 && startTimeActivity != 0; // Check if the application was restored after
          // more than 5 sec.
        }
        isFirstTime = false; // The first time, we set the value to false
        // We check the PIN code if the user value is true, if no check dialog is currently
        // visible and if the PIN code is saved.
        if (checkCode
            && (!CodePickerCheckDialog.isVisible || CodePickerCheckDialog.sCodeType != 1)) {
          final String pin = sharedPreferences.getString("code", (String) null);
          // check we have a code
          if (isEnabled && pin != null) {
            final CodePickerCheckDialog check = new CodePickerCheckDialog(context, 1, listener);
            check.show();
          }
        }
      }
    } else {
      listener.success();
    }
  }

  public void deactive() {
    final SharedPreferences.Editor edit = sharedPreferences.edit();
    edit.putBoolean("parametersCodeLock", false);
    // The stored code is removed together with the flag, so re-enabling the lock requires a new
    // code.
    edit.remove("code");
    edit.apply();
  }

  public boolean isRestart() {
    return isRestart;
  }

  public void setAnswered() {}

  public void setChanging(final boolean bool) {
    isChanging = bool;
  }

  public void setLoginPasswordEntered(final boolean entered) {
    isLoginPasswordEntered.set(entered);
  }

  public void setRestart(final boolean restart) {
    isRestart = restart;
  }

  /**
   * Activities are keyed by toString(), so each instance counts once while it is running.
   */
  public void startTime(final Activity activity) {
    activities.put(activity.toString(), true);
    for (final Map.Entry<String, Boolean> s : activities.entrySet()) {
      Log.d("solveLia", "Activities entries : " + s.getKey());
    }
  }

  /**
   * The leave time is saved only when the last tracked activity stops. Moving between activities
   * clears it, so the 5 s check does not trigger.
   */
  public void stopTime(final Activity activity) {
    activities.remove(activity.toString());
    if (activities.isEmpty()) {
      final long startTimeActivity = System.currentTimeMillis();
      final SharedPreferences.Editor edit = sharedPreferences.edit();
      edit.putLong("parametersCodeLockStart", startTimeActivity);
      edit.apply();
      Log.d("solveLia", "CODE PIN CHECK START CHRONO " + startTimeActivity);
    } else {
      final SharedPreferences.Editor edit = sharedPreferences.edit();
      edit.remove("parametersCodeLockStart");
      edit.apply();
    }
  }
}
