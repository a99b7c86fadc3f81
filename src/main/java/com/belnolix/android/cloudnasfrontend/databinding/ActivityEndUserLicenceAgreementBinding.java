/*
 * Binds the views of the end-user licence agreement layout to public fields so callers can reach
 * them without findViewById. Every static bind and inflate method ends in the constructor, which
 * lets mapBindings fill a six-slot array from the view tree and casts each slot to its field. The
 * layout has no variables or expressions, so the dirty flag is the only state: invalidateAll sets
 * it and requests a rebind, and executeBindings clears it.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.R;

public class ActivityEndUserLicenceAgreementBinding extends ViewDataBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	/**
	 * Maps each view id to its slot in the bindings array; slot 0 is taken by the root, so five
	 * ids plus the root give the six slots passed to mapBindings.
	 */
	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {

		sViewsWithIds.put(R.id.eulaView2, 1);
		sViewsWithIds.put(R.id.TextView01, 2);
		sViewsWithIds.put(R.id.ScrollView01, 3);
		sViewsWithIds.put(R.id.txtContent, 4);
		sViewsWithIds.put(R.id.eula_dismiss, 5);
	}

	public final ScrollView ScrollView01;
	public final TextView TextView01;
	public final Button eulaDismiss;
	public final LinearLayout eulaView1;
	public final LinearLayout eulaView2;
	/**
	 * Starts at -1, with all bits set, so hasPendingBindings reports true until the first
	 * executeBindings clears it.
	 */
	private long mDirtyFlags = -1;

	public final TextView txtContent;

	public ActivityEndUserLicenceAgreementBinding(final DataBindingComponent bindingComponent, final View root) {

		super(bindingComponent, root, 0);

		final Object[] bindings = mapBindings(bindingComponent, root, 6,
				sIncludes, sViewsWithIds);

		ScrollView01 = (ScrollView) bindings[3];
		TextView01 = (TextView) bindings[2];
		eulaDismiss = (Button) bindings[5];
		// Slot 0 is the root view itself, which is a LinearLayout here.
		eulaView1 = (LinearLayout) bindings[0];
		eulaView2 = (LinearLayout) bindings[1];
		txtContent = (TextView) bindings[4];

		setRootTag(root);
		invalidateAll();
	}

	public static ActivityEndUserLicenceAgreementBinding bind(final View view) {

		return bind(view, DataBindingUtil.getDefaultComponent());
	}

	public static ActivityEndUserLicenceAgreementBinding bind(final View view,
			final DataBindingComponent bindingComponent) {

		// Only a view carrying this layout tag is accepted; any other view, including one with no
		// tag, ends in RuntimeException.
		if ("layout/activity_end_user_licence_agreement_0".equals(view
				.getTag())) {

			return new ActivityEndUserLicenceAgreementBinding(bindingComponent,
					view);
		}
		throw new RuntimeException(
				"view tag isn't correct on view:" + view.getTag());
	}

	public static ActivityEndUserLicenceAgreementBinding inflate(
			final LayoutInflater inflater) {

		return inflate(inflater, DataBindingUtil.getDefaultComponent());
	}

	public static ActivityEndUserLicenceAgreementBinding inflate(
			final LayoutInflater inflater, final DataBindingComponent bindingComponent) {

		// Inflates with no parent and attachToRoot false, then checks the tag through bind.
		return bind(inflater.inflate(
				R.layout.activity_end_user_licence_agreement, null, false),
				bindingComponent);
	}

	public static ActivityEndUserLicenceAgreementBinding inflate(
			final LayoutInflater inflater, final ViewGroup root,
			final boolean attachToRoot) {

		return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
	}

	public static ActivityEndUserLicenceAgreementBinding inflate(
			final LayoutInflater inflater, final ViewGroup root,
			final boolean attachToRoot, final DataBindingComponent bindingComponent) {

		return (ActivityEndUserLicenceAgreementBinding) DataBindingUtil
				.inflate(inflater,
						R.layout.activity_end_user_licence_agreement,
						root,
						attachToRoot,
						bindingComponent);
	}

	@Override
	protected void executeBindings() {

		long dirtyFlags = 0;
		// Nothing is evaluated here because the layout binds no expressions; the flags are read
		// and cleared under the same lock that invalidateAll uses.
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

		return false;
	}

	@Override
	public boolean setVariable(final int variableId, final Object variable) {

		// no variables
		return false;
	}
}
