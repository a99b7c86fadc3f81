/*
 * Abstract binding for the login layout that exposes two included ActivityLoginCommonBinding
 * objects. The static bind and inflate methods return whichever concrete subclass the data binding
 * library resolves for the layout id, so callers depend only on this type.
 */
package com.belnolix.android.cloudnasfrontend.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnolix.android.cloudnasfrontend.R;

public abstract class ActivityLoginBinding extends ViewDataBinding {

	public final ActivityLoginCommonBinding commonLogin;

	public final ActivityLoginCommonBinding loginCommon;

	/**
	 * Both included bindings are registered with setContainedBinding as children of this binding.
	 * The first include is stored as commonLogin and the second as loginCommon.
	 */
	protected ActivityLoginBinding(final DataBindingComponent bindingComponent, final View root,
			final int localFieldCount,
			final ActivityLoginCommonBinding loginCommon1,
			final ActivityLoginCommonBinding loginCommon) {

		super(bindingComponent, root, localFieldCount);

		commonLogin = loginCommon1;
		setContainedBinding(this.commonLogin);

		this.loginCommon = loginCommon;
		setContainedBinding(this.loginCommon);
	}

	public static ActivityLoginBinding bind(final View view) {

		return bind(view, DataBindingUtil.getDefaultComponent());
	}

	public static ActivityLoginBinding bind(final View view,
			final DataBindingComponent bindingComponent) {

		// Looks up the binding by layout id instead of comparing the view tag here.
		return (ActivityLoginBinding) bind(bindingComponent, view,
				R.layout.activity_login);
	}

	public static ActivityLoginBinding inflate(final LayoutInflater inflater) {

		return inflate(inflater, DataBindingUtil.getDefaultComponent());
	}

	public static ActivityLoginBinding inflate(final LayoutInflater inflater,
			final DataBindingComponent bindingComponent) {

		// Inflated with no parent and attachToRoot false.
		return (ActivityLoginBinding) DataBindingUtil.inflate(inflater, R.layout.activity_login,
				null, false, bindingComponent);
	}

	public static ActivityLoginBinding inflate(final LayoutInflater inflater,
			final ViewGroup root, final boolean attachToRoot) {

		return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
	}

	public static ActivityLoginBinding inflate(final LayoutInflater inflater,
			final ViewGroup root, final boolean attachToRoot,
			final DataBindingComponent bindingComponent) {

		// The cast relies on the library mapping the login layout to a subclass of this type.
		return (ActivityLoginBinding) DataBindingUtil.inflate(inflater, R.layout.activity_login,
				root, attachToRoot, bindingComponent);
	}
}
