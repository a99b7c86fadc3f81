// Stand-in for GreenDroid's QuickActionWidget (the app's own fork of GreenDroid; no registry serves it), written from the app's calls.
package greendroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GreenDroid's quick-action popup (the app's own fork of GreenDroid, served by
 * no registry), written from its callers: holds actions ({@link QuickAction}), pops them up under a
 * view and reports the position of the clicked action to its listener
 * ({@link OnQuickActionClickListener}). {@link QuickActionBar} lays them out as a bar,
 * {@link QuickActionGrid} as a grid.
 */
public abstract class QuickActionWidget {

    /** Told which action of a popup was clicked. */
    public interface OnQuickActionClickListener {
        void onQuickActionClicked(QuickActionWidget widget, int position);
    }

    private final Context context;
    private final List<QuickAction> actions = new ArrayList<QuickAction>();
    private OnQuickActionClickListener listener;
    private PopupWindow popup;

    protected QuickActionWidget(Context context) {
        this.context = context;
    }

    /** Number of actions per line. */
    protected abstract int columns();

    /** Adds an action; positions follow the order of addition, from 0. */
    public void addQuickAction(QuickAction action) {
        actions.add(action);
    }

    public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
        this.listener = listener;
    }

    /** Pops the actions up under {@code anchor}. */
    public void show(View anchor) {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout line = null;
        for (int i = 0; i < actions.size(); i++) {
            if (i % columns() == 0) {
                line = new LinearLayout(context);
                line.setOrientation(LinearLayout.HORIZONTAL);
                content.addView(line);
            }
            line.addView(actionView(actions.get(i), i));
        }
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
    }

    private View actionView(QuickAction action, final int position) {
        int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        view.setPadding(pad, pad, pad, pad);
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(action.drawable);
        view.addView(icon);
        TextView title = new TextView(context);
        title.setText(action.title);
        title.setTextColor(Color.BLACK);
        view.addView(title);
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                if (listener != null) {
                    listener.onQuickActionClicked(QuickActionWidget.this, position);
                }
            }
        });
        return view;
    }
}
