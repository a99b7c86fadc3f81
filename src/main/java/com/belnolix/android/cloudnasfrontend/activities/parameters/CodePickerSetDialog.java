/*
 * Lets the user choose a new four-digit code by typing it twice. addToCode fills code[0..3] with
 * the first entry, then compares each confirmation digit with code[codePosition - 4]. On the
 * eighth matching digit it writes the joined digits to the "code" preference and dismisses. A
 * wrong digit or a deletion during confirmation restarts from the first entry with a toast.
 * Backing out while no code is saved turns "parametersCodeLock" off and calls cancel() on the
 * listener.
 */
package com.belnolix.android.cloudnasfrontend.activities.parameters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belnolix.android.cloudnasfrontend.R;

public class CodePickerSetDialog extends CodePickerDialog {

    /**
     * CONSTRUCTORS
     **/

    public CodePickerSetDialog(Context context, PinCodeListener cpcListener) {
        super(context, cpcListener);
    }

  /* PROTECTED METHODS */

    /**
     * Add a number to the code.
     */
    protected void addToCode(int number) {
        // Collects the first code
        if (codePosition < 4) {
            code[codePosition] = number;
            codePosition = codePosition + 1;
        }

        // Verify the second code
        else {
            // With a first entry of 1,2,3,4, position 4 compares the next digit with code[0];
            // typing 1 moves to 5, then typing 9 is checked against code[1] = 2 and restarts.
            if (code[codePosition - 4] == number) {
                codePosition = codePosition + 1;
            } else {
                restart(R.string.codepicker_error_wrongcode);
            }
        }

        // Displays the confirmation code
        if (codePosition == 4) {
            // codePosition stays at 4 after resetFields clears the boxes, so the next digits go to
            // the comparison branch.
            TextView instructions = (TextView) findViewById(R.id.instructions);
            instructions.setText(R.string.codepicker_repeat);
            super.resetFields();
        }

        // Saves and get out.
        if (codePosition == 8) {
            // Reached only after all four confirmation digits have matched.
            saveAndQuit();
        }
    }

  /* PRIVATE METHODS */

    /**
     * Resets the code to zero.
     *
     * @param text The message string id to display in a toast.
     */
    private void restart(int text){
        TextView instructions = (TextView) findViewById(R.id.instructions);
        instructions.setText(R.string.codepicker_enter);
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
        codePosition = 0;
        super.resetFields();
    }

    /**
     * Saves the code and get out.
     */
    private void saveAndQuit() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // Only code[0..3] is stored, since the confirmation digits are compared and never kept.
        editor.putString("code", Integer.toString(code[0]) + Integer.toString(code[1]) + Integer.toString(code[2]) + Integer.toString((code[3])));
        editor.apply();
        this.dismiss();
    }

    /* PUBLIC METHODS */

    @Override
    public void onBackPressed() {
        // The dialog is dismissed first; the lock is switched off only when no code was ever
        // saved.
        super.onBackPressed();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (sharedPref.getString("code", null) == null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putBoolean("parametersCodeLock", false);
            editor.apply();
            getCodePickerListener().cancel();
        }
    }

    @Override
    public void onClickBack() {
        // During the first entry a deletion steps back one digit, while a deletion anywhere in the
        // confirmation (positions 4 to 7) restarts the whole entry.
        if (codePosition > 0 && codePosition < 4) {
            codePosition--;
        } else if (codePosition > 0 && codePosition < 8) {
            restart(R.string.codepicker_error_confirmation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate so the instruction view already exists.
        super.initialize(R.string.codepicker_enter_new);
    }

}
