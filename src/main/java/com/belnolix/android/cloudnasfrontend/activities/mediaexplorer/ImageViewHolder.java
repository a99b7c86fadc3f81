/*
 * Holds a grid cell's image and text views so ImageAdapter can reuse them from a recycled view's
 * tag.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaexplorer;

import android.widget.ImageView;
import android.widget.TextView;

public class ImageViewHolder {
	
	private ImageView iv;
	
	private TextView tv;
	
	
	public ImageView getIv() {
		return iv;
	}

	
	public TextView getTv() {
		return tv;
	}

	
	public void setIv(ImageView iv) {
		this.iv = iv;
	}

	
	public void setTv(TextView tv) {
		this.tv = tv;
	}
	
	
}
