/*
 * Binds the help screen layout to public fields: a content frame, a WebView, a toolbar and a
 * progress bar under a root LinearLayout. The constructor fills a five-slot array through
 * mapBindings, with the root in slot 0 and the four registered ids in slots 1 to 4, and casts each
 * slot. All the static bind and inflate overloads reach that constructor, and bind insists on the
 * layout's tag. The dirty flag is the only state, set by invalidateAll and cleared by
 * executeBindings.
 */
package com.belnolix.android.cloudnasfrontend.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.belnolix.android.cloudnasfrontend.R;

public class ActivityHelpBinding extends ViewDataBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	/**
	 * The four ids plus the root give the count of five passed to mapBindings, so adding an id
	 * means raising that count too.
	 */
	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {

		sViewsWithIds.put(R.id.gd_action_bar_content_view, 1);
		sViewsWithIds.put(R.id.webview, 2);
		sViewsWithIds.put(R.id.toolbar, 3);
		sViewsWithIds.put(R.id.progress_bar, 4);
	}

	public final FrameLayout gdActionBarContentView;
	public final ProgressBar progressBar;
	public final LinearLayout toolbar;
	public final LinearLayout topTop;
	/**
	 * -1 keeps hasPendingBindings true until the first executeBindings.
	 */
	private long mDirtyFlags = -1;

	public final WebView webview;

	public ActivityHelpBinding(final DataBindingComponent bindingComponent, final View root) {

		super(bindingComponent, root, 0);

		final Object[] bindings = mapBindings(bindingComponent, root, 5,
				sIncludes, sViewsWithIds);

		gdActionBarContentView = (FrameLayout) bindings[1];
		progressBar = (ProgressBar) bindings[4];
		toolbar = (LinearLayout) bindings[3];
		// topTop is the root view, which has no entry in the id table.
		topTop = (LinearLayout) bindings[0];
		webview = (WebView) bindings[2];

		setRootTag(root);
		invalidateAll();
	}

	public static ActivityHelpBinding bind(final View view) {

		return bind(view, DataBindingUtil.getDefaultComponent());
	}

	public static ActivityHelpBinding bind(final View view,
			final DataBindingComponent bindingComponent) {

		// A view without this layout tag makes bind throw RuntimeException.
		if ("layout/activity_help_0".equals(view.getTag())) {

			return new ActivityHelpBinding(bindingComponent, view);
		}
		throw new RuntimeException(
				"view tag isn't correct on view:" + view.getTag());
	}

	public static ActivityHelpBinding inflate(final LayoutInflater inflater) {

		return inflate(inflater, DataBindingUtil.getDefaultComponent());
	}

	public static ActivityHelpBinding inflate(final LayoutInflater inflater,
			final DataBindingComponent bindingComponent) {

		// Inflated detached, with no parent and attachToRoot false.
		return bind(inflater.inflate(R.layout.activity_help, null, false),
				bindingComponent);
	}

	public static ActivityHelpBinding inflate(final LayoutInflater inflater,
			final ViewGroup root, final boolean attachToRoot) {

		return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
	}

	public static ActivityHelpBinding inflate(final LayoutInflater inflater,
			final ViewGroup root, final boolean attachToRoot,
			final DataBindingComponent bindingComponent) {

		return (ActivityHelpBinding) DataBindingUtil.inflate(inflater, R.layout.activity_help, root, attachToRoot,
				bindingComponent);
	}

	@Override
	protected void executeBindings() {

		long dirtyFlags = 0;
		synchronized (this) {

			dirtyFlags = mDirtyFlags;
			mDirtyFlags = 0;
		}
	}

	@Override
	public boolean hasPendingBindings() {

		synchronized (this) {

			if (mDirtyFlags != 0) {

				return true;
			}
		}
		return false;
	}

	@Override
	public void invalidateAll() {

		synchronized (this) {

			// The flag is set under the lock before the rebind request so that executeBindings
			// sees it.
			mDirtyFlags = 1;
		}
		requestRebind();
	}

	@Override
	protected boolean onFieldChange(final int localFieldId,
			final Object object, final int fieldId) {

		return false;
	}

	@Override public boolean setVariable(final int variableId,
			final Object variable) {

		// no variables
		return false;
	}
}
