/*
 * Binds the error report preview layout, whose root is a single WebView, to the errorReportPreview
 * field. With no views mapped by id, the constructor requests one slot from mapBindings. Each
 * static bind and inflate method reaches that constructor after it checks or creates a view tagged
 * for this layout. The dirty flag is the only state, set by invalidateAll and cleared by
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

import com.belnolix.android.cloudnasfrontend.R;

public class ActivityErrorReportPreviewBinding extends ViewDataBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	/**
	 * Null because the root is the only bound view, and the root lands in slot 0.
	 */
	private static final SparseIntArray sViewsWithIds = null;

	/**
	 * -1 marks the new binding as pending until its first executeBindings.
	 */
	private long mDirtyFlags = -1;

	public final WebView errorReportPreview;

	public ActivityErrorReportPreviewBinding(final DataBindingComponent bindingComponent,
			final View root) {

		super(bindingComponent, root, 0);

		final Object[] bindings = mapBindings(bindingComponent, root, 1,
				sIncludes, sViewsWithIds);

		// Slot 0 holds the root, so the root view itself must be a WebView or this cast throws
		// ClassCastException.
		errorReportPreview = (WebView) bindings[0];

		setRootTag(root);
		invalidateAll();
	}

	public static ActivityErrorReportPreviewBinding bind(final View view) {

		return bind(view, DataBindingUtil.getDefaultComponent());
	}

	public static ActivityErrorReportPreviewBinding bind(final View view,
			final DataBindingComponent bindingComponent) {

		// Any view whose tag is not this layout's tag, including an untagged one, throws
		// RuntimeException.
		if ("layout/activity_error_report_preview_0".equals(view.getTag())) {

			return new ActivityErrorReportPreviewBinding(bindingComponent, view);
		}
		throw new RuntimeException(
				"view tag isn't correct on view:" + view.getTag());
	}

	public static ActivityErrorReportPreviewBinding inflate(
			final LayoutInflater inflater) {

		return inflate(inflater, DataBindingUtil.getDefaultComponent());
	}

	public static ActivityErrorReportPreviewBinding inflate(
			final LayoutInflater inflater, final DataBindingComponent bindingComponent) {

		return bind(inflater.inflate(R.layout.activity_error_report_preview,
				null, false), bindingComponent);
	}

	public static ActivityErrorReportPreviewBinding inflate(
			final LayoutInflater inflater, final ViewGroup root,
			final boolean attachToRoot) {

		return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
	}

	public static ActivityErrorReportPreviewBinding inflate(
			final LayoutInflater inflater, final ViewGroup root,
			final boolean attachToRoot, final DataBindingComponent bindingComponent) {

		// Unlike the two-argument inflate, this overload can attach the inflated view to root.
		return (ActivityErrorReportPreviewBinding) DataBindingUtil.inflate(inflater, R.layout.activity_error_report_preview, root,
				attachToRoot, bindingComponent);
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

			mDirtyFlags = 1;
		}
		requestRebind();
	}

	@Override
	protected boolean onFieldChange(final int localFieldId,
			final Object object, final int fieldId) {

		// No observed fields exist, so field changes never request a rebind.
		return false;
	}

	@Override
	public boolean setVariable(final int variableId, final Object variable) {

		// no variables
		return false;
	}
}
