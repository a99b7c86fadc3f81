/*
 * A QuickAction whose icon is loaded from a drawable resource and tinted black.
 */
package com.belnolix.android.cloudnasfrontend.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import greendroid.widget.QuickAction;

public class FileQuickAction extends QuickAction {
	
	/**
	 * Multiplying each colour channel by 0 and then adding 0 turns every pixel black while keeping
	 * its alpha, so the icon shape survives.
	 */
	private static final ColorFilter BLACK_CF = new LightingColorFilter(Color.BLACK, Color.BLACK);

	public FileQuickAction(Context context, int drawableId, int titleId) {
		super(context, buildDrawable(context, drawableId), titleId);
	}

	/**
	 * This method is static because it runs inside the super(...) argument list, before the
	 * instance exists.
	 */
	private static Drawable buildDrawable(Context context, int drawableId) {
		Drawable d = ResourcesCompat.getDrawable(context.getResources(), drawableId, null);
		d.setColorFilter(BLACK_CF);
		return d;
	}

}
