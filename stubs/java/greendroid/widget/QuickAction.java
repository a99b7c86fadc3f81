// Stand-in for GreenDroid's QuickAction (the app's own fork of GreenDroid; no registry serves it), written from the app's calls.
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for GreenDroid's quick action (the app's own fork of GreenDroid;
 * the app's own fork of GreenDroid, served by no registry), written from its callers: one action
 * of a quick-action popup ({@link QuickActionWidget}), an icon with a title.
 */
public class QuickAction {

    final Drawable drawable;
    final CharSequence title;

    public QuickAction(Context context, Drawable drawable, int titleId) {
        this.drawable = drawable;
        this.title = context.getResources().getText(titleId);
    }
}
