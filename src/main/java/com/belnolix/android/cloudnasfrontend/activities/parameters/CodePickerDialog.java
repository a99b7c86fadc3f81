/*
 * A full-screen dialog base class for entering a four-digit code through a single hidden EditText,
 * which mirrors each typed character into four visible boxes. onCreate inflates the layout, finds
 * the five fields and registers this object as the text watcher of the hidden field and as the
 * focus listener of the four boxes, then clears everything. Subclasses call initialize afterwards
 * to set the instruction text and focus. Each character added to the hidden field goes as a digit
 * to the subclass's addToCode, and a shrinking text calls onClickBack, so subclasses keep code and
 * codePosition in step with the field. resetFields empties all fields without triggering those
 * callbacks.
 */
package com.belnolix.android.cloudnasfrontend.activities.parameters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;

public abstract class CodePickerDialog extends Dialog implements TextWatcher, View.OnFocusChangeListener {

    /**
     * MEMBERS
     **/

    // Codepicker listener.
    private final PinCodeListener cpcListener;

    // User code.
    protected final int[] code = new int[4];

    //  position in code.
    protected int codePosition = 0;

    // Edittext for the first pin.
    private EditText mPin1;
    // Edittext for the second pin.
    private EditText mPin2;
    // Edittext for the third pin.
    private EditText mPin3;
    // Edittext for the forth pin.
    private EditText mPin4;
    // Edittext for the given pin.
    private EditText mPinHidden;

    /**
     * CONSTRUCTORS
     **/

    public CodePickerDialog(Context context, PinCodeListener cpcListener) {
        // The fullscreen, no-title platform theme makes the dialog cover the whole screen instead
        // of a floating box.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Stored once; subclasses reach it only through getCodePickerListener.
        this.cpcListener = cpcListener;
    }

  /* OVERRIDEN METHODS (CONTEXT) */

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

  /* ABSTRACT METHODS */

    /**
     * Adds a digit to the code.
     */
    protected abstract void addToCode(int x);

  /* PUBLIC METHODS */

    protected void initialize(int title) {
        // The window title is fixed, while the title argument is a string resource id shown in the
        // instructions view, which exists only after onCreate has set the content view.
        setTitle(R.string.codepicker_title);

        // Put instructions in the layout.
        TextView instructions = (TextView) findViewById(R.id.instructions);
        instructions.setText(title);

        // All typing has to reach the hidden field, because it alone carries the text watcher.
        CodePickerDialog.setFocus(mPinHidden);
    }

    /**
     * Back button behaviour.
     */
    public abstract void onClickBack();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Load codepicker view.
        View view = inflater.inflate(R.layout.codepicker, null);
        // Minimum size is 90% of the screen in each direction; a 1080x1920 display gives at least
        // 972x1728 pixels.
        view.setMinimumWidth((int) (width * 0.9f));
        view.setMinimumHeight((int) (height * 0.9f));
        this.setContentView(view);

        // The hidden field takes all keyboard input; the four visible boxes only display what it
        // holds.
        mPinHidden = (EditText) findViewById(R.id.pin_hidden_edittext);
        mPin1 = (EditText) findViewById(R.id.pin_first_edittext);
        mPin2 = (EditText) findViewById(R.id.pin_second_edittext);
        mPin3 = (EditText) findViewById(R.id.pin_third_edittext);
        mPin4 = (EditText) findViewById(R.id.pin_fourth_edittext);

        LinearLayout pinLayout = (LinearLayout) findViewById(R.id.pin_layout);
        // Tapping anywhere on the row of boxes sends focus back to the hidden field.
        pinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFocus(mPinHidden);
            }
        });

        // resetFields removes this watcher and adds it back, so calling setPinListeners first
        // leaves exactly one registration on the hidden field.
        setPinListeners();

        resetFields();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus landing on any visible box is moved to the hidden field and the keyboard is shown;
        // other view ids are ignored.
        switch (v.getId()) {
            case R.id.pin_first_edittext:
            case R.id.pin_second_edittext:
            case R.id.pin_third_edittext:
            case R.id.pin_fourth_edittext:
                if (hasFocus) {
                    CodePickerDialog.setFocus(mPinHidden);
                    showSoftKeyboard(mPinHidden);
                }
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.d("pincode", "text changed(position: " + codePosition + "), count: " + count + ", before: " + before);
        // Every box first returns to the default background, then the branch below highlights the
        // box that will take the next digit.
        setDefaultPinBackground(mPin1);
        setDefaultPinBackground(mPin2);
        setDefaultPinBackground(mPin3);
        setDefaultPinBackground(mPin4);
        // Typing "3" then "8" leaves s = "38" with count 1 and before 0, so box 2 shows "8" and
        // addToCode(8) runs. Deleting back to "3" gives count 0 and before 1, which adds nothing,
        // clears boxes 2 to 4 and calls onClickBack below. Text longer than four characters
        // matches no branch.
        if (s.length() == 0) {
            setFocusedPinBackground(mPin1);
            mPin1.setText("");
        } else if (s.length() == 1) {
            setFocusedPinBackground(mPin2);
            mPin1.setText(s.charAt(0) + "");
            mPin2.setText("");
            mPin3.setText("");
            mPin4.setText("");
            // count > before marks an insertion; replacing or deleting text passes no digit to the
            // subclass.
            if (count > before) {
                // Character.digit with radix 10 turns '7' into 7.
                addToCode(Character.digit(s.charAt(0), 10));
            }
        } else if (s.length() == 2) {
            setFocusedPinBackground(mPin3);
            mPin2.setText(s.charAt(1) + "");
            mPin3.setText("");
            mPin4.setText("");
            if (count > before) {
                addToCode(Character.digit(s.charAt(1), 10));
            }
        } else if (s.length() == 3) {
            setFocusedPinBackground(mPin4);
            mPin3.setText(s.charAt(2) + "");
            mPin4.setText("");
            if (count > before) {
                addToCode(Character.digit(s.charAt(2), 10));
            }
        } else if (s.length() == 4) {
            // With four digits entered, no box stays highlighted.
            setDefaultPinBackground(mPin4);
            mPin4.setText(s.charAt(3) + "");
            if (count > before) {
                addToCode(Character.digit(s.charAt(3), 10));
            }
        }

        // Any shrink of the hidden text, whatever its new length, is reported to the subclass as
        // one back step.
        if (before > count) {
            onClickBack();
        }
    }

    /* PROTECTED METHODS (EVENT)? */


    protected void resetFields() {
        // mPinHidden is null until onCreate has run, so an earlier call only logs and returns.
        if (mPinHidden == null) {
            Log.d("pincode", "Reset pin field full");
            return;
        }
        setFocusedPinBackground(mPin1);
        setDefaultPinBackground(mPin2);
        setDefaultPinBackground(mPin3);
        setDefaultPinBackground(mPin4);
        mPin1.setText("");
        mPin2.setText("");
        mPin3.setText("");
        mPin4.setText("");
        // The watcher is detached while the hidden text is cleared; otherwise onTextChanged would
        // see before > count and call onClickBack during the reset.
        mPinHidden.removeTextChangedListener(this);
        mPinHidden.setText("");
        mPinHidden.addTextChangedListener(this);

        CodePickerDialog.setFocus(mPinHidden);
        showSoftKeyboard(mPinHidden);
    }

    /* PROTECTED METHODS (UTILITY)? */

    public void setViewBackground(View view, Drawable drawable) {
        if (view == null || drawable == null) {
            return;
        }
        // setBackground exists from API 16; older versions fall back to setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    protected void showFingerprint() {
        ImageView image = (ImageView) findViewById(R.id.code_picker_fingerprint_icon);
        TextView text = (TextView) findViewById(R.id.code_picker_fingerprint_text);
        TextView lockText = (TextView) findViewById(R.id.code_picker_fingerprint_locked_text);
        // Acts only when the icon and text views are found in the inflated layout.
        if (image != null && text != null) {
            image.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            lockText.setVisibility(View.GONE);
        }
    }

    /**
     * The reverse of showFingerprint: hides the icon and prompt and shows the locked text.
     */
    protected void showFingerprintLocked() {
        ImageView image = (ImageView) findViewById(R.id.code_picker_fingerprint_icon);
        TextView text = (TextView) findViewById(R.id.code_picker_fingerprint_text);
        TextView lockText = (TextView) findViewById(R.id.code_picker_fingerprint_locked_text);
        if (image != null && text != null) {
            image.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
            lockText.setVisibility(View.VISIBLE);
        }
    }

    /* PUBLIC METHODS (UTILITY)? */

    /**
     * Mets le focus sur l'editText
     *
     * @param editText
     */
    public static void setFocus(EditText editText) {
        // A null field is ignored; focusable flags are set before requestFocus so the request can
        // succeed.
        if (editText != null) {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
        }
    }

    /**
     * Force Soft keyboard to hide
     *
     * @param editText
     */
    public void hideSoftKeyboard(EditText editText) {
        if (editText != null) {
            InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Shows Soft keyboard
     *
     * @param editText
     */
    public void showSoftKeyboard(EditText editText) {
        if (editText != null) {
            InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }
    }

    /* PRIVATE METHOD */

    private void setDefaultPinBackground(EditText editText) {
        // ResourcesCompat loads a new drawable on each call, with no theme.
        setViewBackground(editText, ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.textfield_default_holo_light, null));
    }

    private void setFocusedPinBackground(EditText editText) {
        setViewBackground(editText, ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.textfield_focused_holo_light, null));
    }

    private void setPinListeners() {
        mPinHidden.addTextChangedListener(this);
        mPin1.setOnFocusChangeListener(this);
        mPin2.setOnFocusChangeListener(this);
        mPin3.setOnFocusChangeListener(this);
        mPin4.setOnFocusChangeListener(this);
    }

    /* PUBLIC METHODS (GETTER) */

    // Returns the CodePickerListener
    public PinCodeListener getCodePickerListener() {
        // The listener given to the constructor; subclasses report success, failure or cancel
        // through it.
        return cpcListener;
    }

}
