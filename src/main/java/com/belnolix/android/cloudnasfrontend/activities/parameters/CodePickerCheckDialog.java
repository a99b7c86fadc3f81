/*
 * Asks for the four-digit code saved under the "code" preference and reports the outcome to the
 * PinCodeListener held by the base dialog. Digits arrive in addToCode from the base text watcher,
 * and the fourth digit schedules checkCode half a second later, which compares the joined digits
 * with the string loaded in onCreate. A match clears the "parametersCodeLockAsked" flag, calls
 * success() on the listener and dismisses the dialog. A mismatch counts an attempt, and the tenth
 * failure turns the lock off and calls failure(). When fingerprint is enabled and the type is
 * CODE_NORMAL, Reprint authentication runs alongside the keypad until onStop cancels it.
 */
package com.belnolix.android.cloudnasfrontend.activities.parameters;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.belnolix.android.cloudnasfrontend.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CodePickerCheckDialog extends CodePickerDialog {

    /**
     * MODIFIER AND IMPLEMENTS
     **/

    public static boolean isVisible = false;
    // Code type.
    public static int sCodeType;
    /**
     * Only CODE_NORMAL enables the fingerprint prompt in onCreate; any other value, CODE_SET
     * included, leaves the keypad as the only way in.
     */
    public static final int CODE_SET = 0;
    public static final int CODE_NORMAL = 1;

    // Whether the code picker has been asked.
    public static boolean isAsked = false;

    /**
     * Source-retained marker for the codeType parameters; it is dropped at compile time and places
     * no check on the values passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CodeType {
    }

  /* PRIVATE ATTRIBUTES */

    /**
     * Date when dialog displayed.
     */
    private long firstTimeDisplayed;

    /**
     * Code.
     */
    private String codeString;

    /**
     * Number of attemps.
     */
    private int nbAttemps = 0;

    /**
     * Kept so showToast can cancel the toast still on screen before showing the next, instead of
     * letting messages queue up.
     */
    private Toast mCurrentToast = null;

  /* PUBLIC ATTRIBUTES */

    /**
     * Code sequence is reset after fail attempts
     */
    public boolean isCodeResetAfterAttempts = false;

  /* CONSTRUCTORS */

    public CodePickerCheckDialog(Context context, @CodeType int codeType, PinCodeListener cpcListener) {
        super(context, cpcListener);

        // This constructor always wipes the saved code after too many failures and raises the
        // asked flag; success() and onBackPressed lower the flag again.
        this.isCodeResetAfterAttempts = true;
        // sCodeType is static, so the type given to the most recently constructed dialog is the
        // one every instance's onCreate checks.
        CodePickerCheckDialog.sCodeType = codeType;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putBoolean("parametersCodeLockAsked", true);
        editor.apply();
    }

    public CodePickerCheckDialog(Context context, @CodeType int codeType, PinCodeListener cpcListener, boolean isCodeResetAfterAttempts) {
        super(context, cpcListener);

        // Unlike the three-argument constructor, this one leaves "parametersCodeLockAsked"
        // untouched and lets the caller keep the saved code after failures by passing false.
        this.isCodeResetAfterAttempts = isCodeResetAfterAttempts;
        CodePickerCheckDialog.sCodeType = codeType;
    }

  /* PROTECTED METHODS */

    /**
     * Add a number to the code.
     *
     * @param number
     */
    protected void addToCode(int number) {
        // added records whether this call stored a digit, so the check is scheduled once when the
        // fourth digit lands and not again on later calls while codePosition stays at 4.
        boolean added = codePosition < 4;
        if (codePosition < 4) {
            code[codePosition] = number;
            codePosition = codePosition + 1;
        }
        if (added && codePosition == 4) {
            // The Handler binds to the calling thread's looper; calls come from the text watcher,
            // so checkCode runs on the UI thread 500 ms later, leaving the fourth digit visible
            // before fail() clears the fields.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkCode();
                }
            }, 500);
        }
    }

    /* PRIVATE METHODS */

    /**
     * Compare user code with current code in configuration.
     */
    private void checkCode() {
        // Digits 0, 4, 2, 7 join to "0427", which must equal the saved string exactly, leading
        // zero included.
        String code_entry = Integer.toString(code[0]) + Integer.toString(code[1]) + Integer.toString(code[2]) + Integer.toString((code[3]));
        String code_saved = this.codeString;
        // Compare codes.
        if (code_entry.equals(code_saved)) {
            success();
            super.getCodePickerListener().success();
            this.dismiss();
        } else {
            fail();
        }
    }

    /**
     * Disables the code lock after too many attempts.
     */
    private void clearAccount() {
        // Both lock flags go false; "code" is removed only when isCodeResetAfterAttempts is set,
        // so a dialog built with false keeps the saved code while the lock is turned off.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putBoolean("parametersCodeLock", false);
        editor.putBoolean("parametersCodeLockAsked", false);
        if (this.isCodeResetAfterAttempts) {
            editor.remove("code");
        }
        editor.apply();
        super.getCodePickerListener().failure();
        // Stops any running fingerprint listener so its callbacks do not reach a dismissed dialog.
        Reprint.cancelAuthentication();
        this.dismiss();
    }

    /**
     * Handle wrong code.
     */
    private synchronized void fail() {
        // Reached both from checkCode and from the fingerprint failure callback, so both share one
        // attempt counter.
        this.nbAttemps++;

        // nbAttemps starts at 0: the first nine failures show a toast, and the tenth makes the
        // count 10, which is above 9 and clears the account.
        if (this.nbAttemps > 9) {
            clearAccount();
        } else {
            // The remaining count is 10 - nbAttemps, so the third failure reports 7 tries left.
            showToast(getContext().getResources().getString(R.string.codepicker_error_wrongcheck, 10 - this.nbAttemps));
            // Position returns to 0 before resetFields so the next digit is stored at code[0].
            codePosition = 0;
            super.resetFields();
        }
    }

    private void showToast(CharSequence form) {
        if (mCurrentToast != null) {
            mCurrentToast.cancel();
        }
        mCurrentToast = Toast.makeText(getContext().getApplicationContext(), form, Toast.LENGTH_SHORT);
        mCurrentToast.show();
    }

    /**
     * Record success in preferences.
     */
    private void success() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putBoolean("parametersCodeLockAsked", false);
        editor.apply();
    }

    /* PUBLIC METHODS */

    @Override
    public void onBackPressed() {
        // firstTimeDisplayed is set in show(); a back press at 1500 ms is ignored, while one at
        // 2500 ms dismisses, lowers the asked flag and reports failure().
        long currenttime = System.currentTimeMillis();

        // Cancellation is only accepted after 2 seconds.
        if ((currenttime - firstTimeDisplayed) > 2000) {
            super.onBackPressed();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putBoolean("parametersCodeLockAsked", false);
            editor.apply();
            super.getCodePickerListener().failure();
        }
    }

    @Override
    public void onClickBack() {
        // Steps back only while one to three digits are entered; at 4 the check is already
        // scheduled, so a deletion does not move the position.
        if (codePosition > 0 && codePosition < 4) {
            codePosition--;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load current code.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // null here means no code has been set, which is handled just below.
        this.codeString = sharedPref.getString("code", null);
        final boolean isFingerPrintEnabled = sharedPref.getBoolean("parametersCodeLockFingerprint", false);

        // If no code is defined in preferences, we leave.
        if (this.codeString == null) {
            // With no saved code the dialog reports success at once and never calls initialize, so
            // the keypad instructions are not set up.
            success();
            super.getCodePickerListener().success();
            this.dismiss();
        } else {
            // Must follow super.onCreate, which inflates the views that initialize looks up.
            super.initialize(R.string.codepicker_enter);

            if (isFingerPrintEnabled && sCodeType == CODE_NORMAL) {
                showFingerprint();
                Reprint.authenticate(new AuthenticationListener() {
                    @Override
                    public void onSuccess(int moduleTag) {
                        success();
                        getCodePickerListener().success();
                        dismiss();
                    }

                    @Override
                    public void onFailure(AuthenticationFailureReason failureReason, boolean fatal,
                                          CharSequence errorMessage, int moduleTag, int errorCode) {
                        // Lockout shows the message and swaps in the locked text, cancellation
                        // only shows the message, and error code 1001 counts as a wrong attempt
                        // through fail(); every other code is ignored.
                        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                            showToast(errorMessage);
                            showFingerprintLocked();
                        } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                            showToast(errorMessage);
                        } else if (errorCode == 1001) {
                            fail();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // isVisible is static and shared by all instances, raised by show() and focus gain and
        // lowered here, on stop and on focus loss.
        isVisible = false;
    }

    @Override
    protected void onStop() {
        isVisible = false;
        // Cancelled on stop so fingerprint callbacks cannot fire while the dialog is off screen.
        Reprint.cancelAuthentication();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        isVisible = hasFocus;
    }

    @Override
    public void show() {
        super.show();
        isVisible = true;
        // Starts the two-second window during which onBackPressed ignores the back key.
        this.firstTimeDisplayed = System.currentTimeMillis();
    }
}
