/*
 * Shows a toast built from the message layout, with a title line and a subtitle line, at the
 * bottom of the screen and stretched across its width. The overloads only fill in defaults and
 * pass the call on. A string resource id becomes the title with an empty subtitle, and the
 * duration defaults to Toast.LENGTH_LONG. Every overload ends in toastLegacy, which inflates the
 * layout, sets the texts and shows the toast.
 */
package com.belnolix.android.cloudnasfrontend.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belnolix.android.cloudnasfrontend.R;

/**
 * Design centralized toast displayed by activity
 *
 */
public class ToastMessage {

    protected ToastMessage() {
    }

    public static void toast(Activity refActivity, int resContent) {
        Resources res = refActivity.getResources();
        String strContent = res.getString(resContent);
        toast(refActivity, strContent, "");
    }

    public static void toast(Activity refActivity, String strContent, String strSubContent) {
        toast(refActivity, strContent, strSubContent, Toast.LENGTH_LONG);
    }

    public static void toast(Activity refActivity, String strContent, String strSubContent, int length) {
        toastLegacy(refActivity, strContent, strSubContent, length);
    }

    public static void toastLegacy(Activity refActivity, String strContent, String strSubContent, int length) {
        LayoutInflater inflater = (LayoutInflater) refActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // inflate returns root itself when root is non-null and the new layout when it is null, so
        // the text views are looked up on whichever view it returns.
        ViewGroup root = (ViewGroup) refActivity.findViewById(R.id.toast_layout_root);
        View layout = inflater.inflate(R.layout.message, root);

        TextView title = (TextView) layout.findViewById(R.id.error_title);
        title.setText(strContent);
        TextView subtitle = (TextView) layout.findViewById(R.id.error_subtitle);
        subtitle.setText(strSubContent);

        Toast toast = new Toast(refActivity);
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
        toast.setDuration(length);
        toast.setView(layout);
        toast.show();
    }
}
