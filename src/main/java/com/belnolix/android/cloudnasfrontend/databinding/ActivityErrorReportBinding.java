/*
 * Binds the error report layout's views to public fields: radio buttons, a category spinner, a
 * details text box, a pending-status text and three buttons. The constructor asks mapBindings for
 * seventeen slots, one for the root plus the sixteen ids registered in the static block, and casts
 * each slot to the matching field type. All the static bind and inflate overloads reach that
 * constructor, and bind rejects any view whose tag does not name this layout. With no variables,
 * the dirty flag only records whether a rebind is pending.
 */
package com.belnolix.android.cloudnasfrontend.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.R;

public class ActivityErrorReportBinding extends ViewDataBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	/**
	 * Slot numbers here must match the casts in the constructor; giving an id a different slot
	 * without changing its cast puts the wrong view in a field or throws ClassCastException.
	 */
	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {

		sViewsWithIds.put(R.id.reportView, 1);
		sViewsWithIds.put(R.id.textView1, 2);
		sViewsWithIds.put(R.id.reportView2, 3);
		sViewsWithIds.put(R.id.error_report_radio_bug, 4);
		sViewsWithIds.put(R.id.error_report_radio_feature, 5);
		sViewsWithIds.put(R.id.error_report_category, 6);
		sViewsWithIds.put(R.id.error_report_details, 7);
		sViewsWithIds.put(R.id.TextView01, 8);
		sViewsWithIds.put(R.id.error_report_radio_anon, 9);
		sViewsWithIds.put(R.id.error_report_radio_comp, 10);
		sViewsWithIds.put(R.id.errorView2, 11);
		sViewsWithIds.put(R.id.error_report_pending, 12);
		sViewsWithIds.put(R.id.errorView3, 13);
		sViewsWithIds.put(R.id.error_report_button_cancel, 14);
		sViewsWithIds.put(R.id.error_report_button_see, 15);
		sViewsWithIds.put(R.id.error_report_button_generate, 16);
	}

	public final TextView TextView01;
	public final Button errorReportButtonCancel;
	public final Button errorReportButtonGenerate;
	public final Button errorReportButtonSee;

	public final Spinner errorReportCategory;
	public final EditText errorReportDetails;
	public final TextView errorReportPending;

	public final RadioButton errorReportRadioAnon;
	public final RadioButton errorReportRadioBug;
	public final RadioButton errorReportRadioComp;
	public final RadioButton errorReportRadioFeature;
	public final LinearLayout errorView2;
	public final LinearLayout errorView3;

	private final ScrollView mboundView0;
	/**
	 * Begins at -1 so a freshly built binding reports pending bindings until executeBindings runs.
	 */
	private long mDirtyFlags = -1;
	public final LinearLayout reportView;

	public final LinearLayout reportView2;

	public final TextView textView1;

	public ActivityErrorReportBinding(final DataBindingComponent bindingComponent, final View root) {

		super(bindingComponent, root, 0);

		final Object[] bindings = mapBindings(bindingComponent, root, 17,
				sIncludes, sViewsWithIds);

		TextView01 = (TextView) bindings[8];
		errorReportButtonCancel = (Button) bindings[14];
		errorReportButtonGenerate = (Button) bindings[16];
		errorReportButtonSee = (Button) bindings[15];
		errorReportCategory = (Spinner) bindings[6];
		errorReportDetails = (EditText) bindings[7];
		errorReportPending = (TextView) bindings[12];
		errorReportRadioAnon = (RadioButton) bindings[9];
		errorReportRadioBug = (RadioButton) bindings[4];
		errorReportRadioComp = (RadioButton) bindings[10];
		errorReportRadioFeature = (RadioButton) bindings[5];
		errorView2 = (LinearLayout) bindings[11];
		errorView3 = (LinearLayout) bindings[13];
		// The root is a ScrollView held privately because it has no entry in the slot table;
		// callers reach it through getRoot.
		mboundView0 = (ScrollView) bindings[0];

		reportView = (LinearLayout) bindings[1];

		reportView2 = (LinearLayout) bindings[3];

		textView1 = (TextView) bindings[2];

		setRootTag(root);
		invalidateAll();
	}

	public static ActivityErrorReportBinding bind(final View view) {

		return bind(view, DataBindingUtil.getDefaultComponent());
	}

	public static ActivityErrorReportBinding bind(final View view,
			final DataBindingComponent bindingComponent) {

		// The tag check ensures the view came from this layout; a mismatched tag throws
		// RuntimeException naming the tag found.
		if ("layout/activity_error_report_0".equals(view.getTag())) {

			return new ActivityErrorReportBinding(bindingComponent, view);
		}
		throw new RuntimeException(
				"view tag isn't correct on view:" + view.getTag());
	}

	public static ActivityErrorReportBinding inflate(
			final LayoutInflater inflater) {

		return inflate(inflater, DataBindingUtil.getDefaultComponent());
	}

	public static ActivityErrorReportBinding inflate(
			final LayoutInflater inflater, final DataBindingComponent bindingComponent) {

		// Inflates detached, with a null parent and attachToRoot false, so the caller must add the
		// view to a hierarchy.
		return bind(inflater.inflate(R.layout.activity_error_report, null,
				false), bindingComponent);
	}

	public static ActivityErrorReportBinding inflate(
			final LayoutInflater inflater, final ViewGroup root,
			final boolean attachToRoot) {

		return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
	}

	public static ActivityErrorReportBinding inflate(
			final LayoutInflater inflater, final ViewGroup root,
			final boolean attachToRoot, final DataBindingComponent bindingComponent) {

		// Delegates inflation and binding to DataBindingUtil, which attaches the view to root when
		// attachToRoot is true.
		return (ActivityErrorReportBinding) DataBindingUtil.inflate(inflater, R.layout.activity_error_report, root,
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

			// Setting the flag before requestRebind lets the scheduled executeBindings find work
			// to clear.
			mDirtyFlags = 1;
		}
		requestRebind();
	}

	@Override
	protected boolean onFieldChange(final int localFieldId,
			final Object object, final int fieldId) {

		// Returns false because no observable fields are tracked, so no field change triggers a
		// rebind.
		return false;
	}

	@Override
	public boolean setVariable(final int variableId, final Object variable) {

		// no variables
		return false;
	}
}
