/*
 * Shows the locally stored photo-upload event log in a list with one sticky header and lets the
 * user wipe it from the action bar menu. onCreate runs a fixed order: prepareLayout sets the
 * content view, initializeList builds the adapter and shows the loading state, and
 * initializeContent reads every event from EventsDataSource, sorts it and fills the adapter. The
 * activity stays registered on the event bus from onCreate until onDestroy. The clear menu item
 * deletes the stored events and empties the adapter, and onSaveInstanceState stores the last
 * clicked event.
 */
package com.belnolix.android.cloudnasfrontend.activities.parameters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.dao.EventsDataSource;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.EventItem;
import com.belnolix.android.cloudnasfrontend.utils.ActivityUtils;
import com.belnolix.android.cloudnasfrontend.utils.PinCodeManager;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

public class PhotoLogActivity extends RoboSherlockActivity implements AdapterView.OnItemClickListener {

	/**
	 * The three injected fields are filled in by RoboGuice before onCreate's body uses the
	 * activity.
	 */
	@Inject
	protected PinCodeManager pinCodeManager;
	@Inject
	protected SharedPreferences sharedPreferences;
	@Inject
	protected DaoConnection daoConnection;

	private PhotoLogAdapter mAdapter;
	/**
	 * Created in initializeContent and reused by deleteLogActivity, so clearing works only after
	 * content has been loaded.
	 */
	private EventsDataSource puds;
	private List<EventItem> originalItems;
	/**
	 * Last row the user tapped; written by onItemClick and saved by onSaveInstanceState.
	 */
	private EventItem currentEvent;

	private void initializeContent() {
		puds = new EventsDataSource(getApplicationContext());
		if (puds != null) {
			List<EventItem> itemsLocal = puds.getAllEventItems();
			// Nulls are removed from the end backwards so a removal never shifts an element not
			// yet checked. For [a, null, null, b], i=3 keeps b, i=2 gives [a, null, b], i=1 gives
			// [a, b]; a forward loop would skip the second null. Collections.sort below also needs
			// a list without nulls.
			int i = itemsLocal.size() - 1;
			while (i >= 0) {
				EventItem ev = itemsLocal.get(i);
				if (ev == null) {
					itemsLocal.remove(i);
				}
				i--;
			}
			for (EventItem evv : itemsLocal) {
				Log.d("solveLia", "INITIALIZING CONTENT PUBLICATION = " + evv.getEventDate() + "-"
						+ evv.getEventMessage());
			}
			// Row order comes from EventItem's own compareTo.
			Collections.sort(itemsLocal);
			for (EventItem event : itemsLocal) {
				if (event != null) {
					mAdapter.addItem(event);

				}
			}
		}
		// Replaces the loading indicator shown by initializeList with the "nothing recorded" view
		// when no events were loaded.
		if (mAdapter.isEmpty()) {
			findViewById(R.id.really_empty).setVisibility(View.VISIBLE);
			findViewById(R.id.error_empty).setVisibility(View.GONE);
			findViewById(R.id.just_loading).setVisibility(View.GONE);
		}

		mAdapter.notifyDataSetChanged();

	}

	/**
	 * Must run after prepareLayout, because findViewById needs the content view, and before
	 * initializeContent, which adds rows to mAdapter.
	 */
	private void initializeList() {
		// Prepare the ListView
		mAdapter = new PhotoLogAdapter(getApplicationContext());
		StickyListHeadersListView stickyList = (StickyListHeadersListView) findViewById(android.R.id.list);

		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);

		stickyList.setAdapter(mAdapter);
		stickyList.setOnItemClickListener(this);

		// PLace the empty view
		stickyList.setEmptyView(findViewById(android.R.id.empty));

		// Starts in the loading state; initializeContent switches it to the empty state if nothing
		// is loaded.
		findViewById(R.id.really_empty).setVisibility(View.GONE);
		findViewById(R.id.error_empty).setVisibility(View.GONE);
		findViewById(R.id.just_loading).setVisibility(View.VISIBLE);
	}

	private void prepareLayout() {

		// Set the content view
		setContentView(R.layout.restore);

		// Set the icons on the top corners.
		getSupportActionBar().setIcon(R.mipmap.ic_launcher);
		getSupportActionBar().setBackgroundDrawable(
				ResourcesCompat.getDrawable(getResources(), R.drawable.gradient_top, null));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// setDisplayOptions(int) replaces every display flag at once, so DISPLAY_HOME_AS_UP here
		// turns the up affordance back on after the call above.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
		getSupportActionBar().setCustomView(R.layout.custom_ab);
		ActivityUtils.setTitle(this, getResources().getString(R.string.parameters_upload_photo_log_title));
		ActivityUtils.setSubtitle(this, getResources().getString(R.string.fileexplorer_publish_details));

		// The navigation listener consumes nothing: it returns false for every selection.
		getSupportActionBar().setListNavigationCallbacks(
				ArrayAdapter.createFromResource(this, R.array.error_report_categories,
						R.layout.sherlock_spinner_dropdown_item), new ActionBar.OnNavigationListener() {
					@Override
					public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
						return false;
					}
				});

	}

	public void back() {
		PhotoLogActivity.this.finish();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prepareLayout();
		initializeList();
		// Paired with the unregister in onDestroy so the bus holds no reference to a finished
		// activity.
		BusProvider.getInstance().register(this);
		initializeContent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.photolog_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

		// Only records the tapped event; nothing else reacts to the click.
		EventItem item = (EventItem) mAdapter.getItem(position);

		if (item != null) {
			currentEvent = item;

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true marks cancel, home and clear as handled; any other id goes to the
		// superclass.
		switch (item.getItemId()) {
		case R.id.cancel:
			back();
			break;
		case android.R.id.home:
			back();
			break;
		case R.id.clear:
			deleteLogActivity();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Removes rows from the database and then from the adapter, and shows the empty state directly
	 * because the adapter is now empty.
	 */
	private void deleteLogActivity() {
		if (puds != null) {
			puds.deleteAll();
			ToastMessage.toast(this, "Photo Log Database cleard", "All items have been removed...");
			mAdapter.clear();
			findViewById(R.id.really_empty).setVisibility(View.VISIBLE);
			findViewById(R.id.error_empty).setVisibility(View.GONE);
			findViewById(R.id.just_loading).setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
		}
		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// putParcelable requires EventItem to be Parcelable; the key is "currentPublication" and
		// the value is null if no row was tapped.
		outState.putParcelable("currentPublication", currentEvent);
	}

	class HeaderViewHolder {
		protected TextView text;
	}

	/**
	 * Backs the sticky list with an in-memory list that is created lazily by addItem and set back
	 * to null by clear; getCount and isEmpty treat null as zero rows.
	 */
	private class PhotoLogAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		private List<EventItem> mItems;
		private final LayoutInflater inflater;
		private ViewHolder holder;

		public PhotoLogAdapter(final Context context) {
			inflater = LayoutInflater.from(context);

		}

		public void addItem(final EventItem id) {
			if (mItems == null) {
				mItems = new ArrayList<EventItem>();

			}
			mItems.add(id);
		}

		public void clear() {
			if (mItems != null) {
				mItems.clear();
				mItems = null;

			}

		}

		public List<EventItem> getAllItems() {
			return this.mItems;
		}

		@Override
		public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		public long getHeaderId(int position) {
			// The same id for every position puts all rows under one header section.
			return R.id.sticky_header;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderViewHolder holder;
			// Header views are recycled: the TextView is looked up once and kept in the view's
			// tag.
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = inflater.inflate(R.layout.stickyheader, parent, false);
				holder.text = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(holder);

			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}

			holder.text.setText(R.string.fileexplorer_tasks);

			return convertView;
		}

		@Override
		public Object getItem(final int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {

			// A new row is inflated only when there is no recycled view; otherwise the ViewHolder
			// in the tag saves the findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.publication_element, null);
				TextView textView = (TextView) convertView.findViewById(R.id.grid_item_text);
				TextView subtextView = (TextView) convertView.findViewById(R.id.grid_item_subtext);
				TextView subsubtextView = (TextView) convertView.findViewById(R.id.grid_item_subsubtext);

				holder = new ViewHolder();
				holder.setTextView(textView);
				holder.setSubtextView(subtextView);
				holder.setSubsubtextView(subsubtextView);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.getTextView().setText(mItems.get(position).getEventDate());
			// Both lower lines show the id and message joined by a dash; id 7 with message
			// "Upload" gives "7-Upload".
			holder.getSubtextView().setText(mItems.get(position).getId() + "-" + mItems.get(position).getEventMessage());
			holder.getSubsubtextView()
					.setText(mItems.get(position).getId() + "-" + mItems.get(position).getEventMessage());

			return convertView;
		}

		@Override
		public boolean isEmpty() {
			return mItems == null || mItems.isEmpty();
		}

		/**
		 * Expects a non-null list and a valid index; the caller must call notifyDataSetChanged
		 * afterwards.
		 */
		public void removeRestoreItem(final int position) {
			mItems.remove(position);

		}
	}

	private class ViewHolder {
		private TextView textView;
		private TextView subtextView;
		private TextView subsubtextView;

		public TextView getSubtextView() {
			return subtextView;
		}

		public TextView getTextView() {
			return textView;
		}

		public TextView getSubsubtextView() {
			return subsubtextView;
		}

		public void setSubtextView(TextView subtextView) {
			this.subtextView = subtextView;
		}

		public void setTextView(TextView textView) {
			this.textView = textView;
		}

		public void setSubsubtextView(TextView subsubtextView) {
			this.subsubtextView = subsubtextView;
		}
	}

}
