// Stand-in for GreenDroid's QuickAction, obfuscated c (the app's own fork of GreenDroid; no registry serves it), written from the app's calls.
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for GreenDroid's quick action ("QuickAction", obfuscated {@code greendroid.widget.c};
 * the app's own fork of GreenDroid, served by no registry), written from its callers: one action
 * of a quick-action popup ({@link f}), an icon with a title.
 */
public class c {

    final Drawable drawable;
    final CharSequence title;

    public c(Context context, Drawable drawable, int titleId) {
        this.drawable = drawable;
        this.title = context.getResources().getText(titleId);
    }
}
