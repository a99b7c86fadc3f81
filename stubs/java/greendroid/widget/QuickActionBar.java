// Stand-in for GreenDroid's QuickActionBar (the app's own fork of GreenDroid; no registry serves it), written from the app's calls.
package greendroid.widget;

import android.content.Context;

/**
 * Stand-in for GreenDroid's quick-action bar (the app's own
 * fork of GreenDroid, served by no registry), written
 * from its callers: a quick-action popup ({@link QuickActionWidget}) with its actions on one line.
 */
public class QuickActionBar extends QuickActionWidget {

    public QuickActionBar(Context context) {
        super(context);
    }

    @Override
    protected int columns() {
        return Integer.MAX_VALUE;
    }
}
