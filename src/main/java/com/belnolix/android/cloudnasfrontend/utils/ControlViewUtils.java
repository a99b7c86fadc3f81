/*
 * Toggles an EditText between editable and locked by swapping its input filter and its enabled
 * flag.
 */
package com.belnolix.android.cloudnasfrontend.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

public class ControlViewUtils {

  protected ControlViewUtils() {
    // Prevents instantiation
  }

  public static void disableEditText(final EditText editText) {
    editText.setFilters(new InputFilter[] { new InputFilter() {
      @Override
      public CharSequence filter(final CharSequence source, final int start, final int end,
          final Spanned dest, final int dstart, final int dend) {
        // Deletions arrive with an empty source. Returning the replaced range of dest puts the
        // removed text back, and any insertion becomes the empty string, so the content cannot
        // change while locked.
        if (source.length() < 1) {
          return dest.subSequence(dstart, dend);
        }
        return "";
      }
    } });
    editText.setEnabled(false);
  }

  public static void enableEditText(final EditText editText) {
    editText.setEnabled(true);
    // This filter replaces the locking one, because setFilters overwrites the whole array rather
    // than adding to it.
    editText.setFilters(new InputFilter[] { new InputFilter() {
      @Override
      public CharSequence filter(final CharSequence source, final int start, final int end,
          final Spanned dest, final int dstart, final int dend) {
        return source;
      }
    } });
  }

}
