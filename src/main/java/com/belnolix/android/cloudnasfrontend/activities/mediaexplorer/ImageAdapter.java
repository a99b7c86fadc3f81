/*
 * Feeds a sticky-header grid with the media elements held by the ImageFetcher's
 * ImageWorkerAdapter, so that adapter must be set on the fetcher before the grid asks for counts
 * or items. Folder cells show the last path segment as text, and every other cell shows an image
 * that ImageFetcher loads asynchronously by position. Non-folder items are grouped under one
 * header per UTC day of their timestamp, while folders share header id -1. setItemHeight swaps in
 * new image layout parameters and triggers a rebind.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaexplorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.R;
import org.apache.commons.lang3.time.FastDateFormat;

import java.util.TimeZone;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

public class ImageAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	private final int mActionBarHeight = -1;

	private final Context mContext;
	private final ImageFetcher mImageFetcher;

	private int mItemHeight = 0;

	private int mColumns = 0;

	/**
	 * Height starts as MATCH_PARENT and is replaced by setItemHeight; image cells use it.
	 */
	private AbsListView.LayoutParams mImageViewLayoutParams;

	/**
	 * Folder cells use this wrap-content height instead of the image cell height.
	 */
	private final AbsListView.LayoutParams mImageViewLayoutParams2;

	/**
	 * Reassigned on every getView call, so it only refers to the cell being bound in that call.
	 */
	private ImageViewHolder holder;

	/**
	 * UTC matches the day bucketing in getHeaderId, so the header text names the same day its id
	 * stands for.
	 */
	private static final FastDateFormat FASTDATEFORMAT = FastDateFormat.getInstance("dd MMM yyyy", TimeZone.getTimeZone("UTC"));

	/**
	 * Simple and dumb view-holder pattern
	 */
	protected class HeaderViewHolder {
		protected TextView textView;
	}

	public ImageAdapter(final Context context, final ImageFetcher imageFetcher) {
		super();
		mContext = context;
		mImageFetcher = imageFetcher;
		mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
		mImageViewLayoutParams2 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public int getCount() {
		return mImageFetcher.getAdapter().getSize();
	}

	@Override
	public long getHeaderId(final int position) {
		MediaElement currentMediaElement = getItem(position);
		// Folders and null items all get -1, so they share a single header. Example: a timestamp
		// of 90,000,000 ms gives floor(1.0417) = 1, so the id is 86,400,000.
		if (((currentMediaElement != null) && (currentMediaElement.getMediaType() != MediaElement.DIR))) {
			// Start of the day of the timestamp (one day = 8.64E07 ms)
			return (long) ((Math.floor(currentMediaElement.getMediaTimestamp() / 8.64E07)) * 8.64E07);
		} else {
			return -1;
		}
	}

	@Override
	public View getHeaderView(final int position, View convertView, final ViewGroup parent) {
		final HeaderViewHolder holder;

		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new HeaderViewHolder();
			// Passing the parent with false applies its layout params without attaching the view.
			convertView = inflater.inflate(R.layout.stickyheader, parent, false);
			holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		MediaElement currentMediaElement = getItem(position);
		if (currentMediaElement != null) {
			if (currentMediaElement.getMediaType() == MediaElement.DIR) {
				holder.textView.setText(mContext.getResources().getString(R.string.mediaexplorer_folders));
			} else {
				// This is the same day-start value as getHeaderId, so the label agrees with its
				// group.
				holder.textView.setText(FASTDATEFORMAT.format((long) ((Math.floor(currentMediaElement.getMediaTimestamp() / 8.64E07)) * 8.64E07)));
			}
		}

		return convertView;
	}

	@Override
	public MediaElement getItem(final int position) {
		return mImageFetcher.getAdapter().getItem(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public int getItemViewType(final int position) {
		return mImageFetcher.getAdapter().getItem(position).getMediaType();
	}

	public int getNumColumns() {
		return mColumns;
	}

	@Override
	public View getView(final int position, View v, final ViewGroup parent) {
		if (v == null) {
			final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A view is built only when none is recycled, and its holder travels in the tag for
			// later reuse.
			v = inflater.inflate(R.layout.mediaexplorer_element, null);
			final TextView tv = (TextView) v.findViewById(R.id.grid_item_text);
			final ImageView iv = (ImageView) v.findViewById(R.id.grid_item_image);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			v.setLayoutParams(mImageViewLayoutParams);
			holder = new ImageViewHolder();
			holder.setIv(iv);
			holder.setTv(tv);
			v.setTag(holder);
		} else {
			holder = (ImageViewHolder) v.getTag();
		}

		MediaElement currentMediaElement = getItem(position);
		// Layout params are set on every bind because a recycled view may last have shown the
		// other kind of cell.
		if ((currentMediaElement != null) && (currentMediaElement.getMediaType() == MediaElement.DIR)) {
			holder.getTv().setVisibility(View.VISIBLE);
			holder.getIv().setVisibility(View.GONE);
			holder.getTv().setText(StringUtils.splitToLastElement(currentMediaElement.getMediaLocation()));
			v.setLayoutParams(mImageViewLayoutParams2);

		} else {
			holder.getIv().setVisibility(View.VISIBLE);
			holder.getTv().setVisibility(View.GONE);
			v.setLayoutParams(mImageViewLayoutParams);
			// Passes the position, not the element; the fetcher resolves it against its own
			// adapter, which is the same list this adapter reads.
			mImageFetcher.loadImage(position, holder.getIv());
		}

		return v;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public void setItemHeight(final int height) {
		// An unchanged height skips rebuilding the params and a needless rebind.
		if (height == mItemHeight) {
			return;
		}
		mItemHeight = height;
		// Only views rebound after notifyDataSetChanged pick up the new params object.
		mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
		notifyDataSetChanged();
	}

	public void setNumColumns(final int numColumns) {
		// The value is only stored here; nothing relays out the grid.
		mColumns = numColumns;
	}
}
