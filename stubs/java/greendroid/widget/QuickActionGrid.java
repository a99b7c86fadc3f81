// Stand-in for GreenDroid's QuickActionGrid (the app's own fork of GreenDroid; no registry serves it), written from the app's calls.
package greendroid.widget;

import android.content.Context;

/**
 * Stand-in for GreenDroid's quick-action grid (the app's own
 * fork of GreenDroid, served by no registry), written
 * from its callers: a quick-action popup ({@link QuickActionWidget}) with its actions three to a line.
 */
public class QuickActionGrid extends QuickActionWidget {

    public QuickActionGrid(Context context) {
        super(context);
    }

    @Override
    protected int columns() {
        return 3;
    }
}
