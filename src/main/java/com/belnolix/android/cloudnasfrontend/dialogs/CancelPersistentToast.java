/*
 * A click listener that cancels the PersistentToast it was given, so tapping any view it is
 * attached to dismisses that toast.
 */
package com.belnolix.android.cloudnasfrontend.dialogs;

import android.view.View;

public class CancelPersistentToast implements View.OnClickListener {

	private final PersistentToast mAppMsg;

	public CancelPersistentToast(PersistentToast persistentToast) {
		mAppMsg = persistentToast;
	}

	@Override
	public void onClick(View view) {
		mAppMsg.cancel();
	}

}
