// Stand-in for GreenDroid's Item (the app's own fork of GreenDroid; no registry serves it), written from the app's calls.
package greendroid.widget.item;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

/**
 * Stand-in for GreenDroid's list item (the app's
 * own fork of GreenDroid, served by no registry), written from its callers: the base of every row
 * the item adapter {@code greendroid.widget.ItemAdapter} shows. An item makes its row view and fills it.
 */
public abstract class Item {

    /** Makes an empty row view for items of this class. */
    public abstract View newView(Context context, ViewGroup parent);

    /** Fills a row view made by {@link #newView} of the same class with this item at the given row. */
    public abstract void bindView(View view, int position);

    /** Converts density-independent pixels to pixels. */
    protected static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A click listener that calls the public method {@code name(View)} of the row's activity, as an
     * {@code android:onClick} attribute of a row layout does.
     */
    protected static View.OnClickListener onClickHandler(final String name) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                while (context != null) {
                    try {
                        Method method = context.getClass().getMethod(name, View.class);
                        method.invoke(context, v);
                        return;
                    } catch (NoSuchMethodException e) {
                        context = context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : null;
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Could not run " + name + "(View)", e);
                    }
                }
                throw new IllegalStateException("No public method " + name + "(View) in the row's activity");
            }
        };
    }
}
