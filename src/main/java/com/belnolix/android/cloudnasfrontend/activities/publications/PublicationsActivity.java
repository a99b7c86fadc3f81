/*
 * Shows the user's publications, read from the injected connection, in a list split by sticky
 * headers into folders and files, and opens an action dialog when a row is tapped. onCreate builds
 * the layout, creates the adapter, registers on the bus, fills the list and last reopens any
 * dialog saved in the state bundle. The field currentPublication links these steps: a tap or a
 * restore sets it, each dialog callback clears it, and onSaveInstanceState stores it so an open
 * dialog survives recreation. The navigate action posts a path-change message on the shared bus
 * and closes the activity.
 */
package com.belnolix.android.cloudnasfrontend.activities.publications;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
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
import com.solvelia.api.model.solvelia.PublicationTypeEnum;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filexplorer.ListViewDelegate;
import com.belnolix.android.cloudnasfrontend.bus.BusProvider;
import com.belnolix.android.cloudnasfrontend.bus.FileChangePathMessage;
import com.belnolix.android.cloudnasfrontend.dialogs.PublishAccessDialog;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;
import com.belnolix.android.cloudnasfrontend.utils.ActivityUtils;
import com.belnolix.android.cloudnasfrontend.utils.PinCodeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

public class PublicationsActivity extends RoboSherlockActivity implements AdapterView.OnItemClickListener {
	@Inject protected SharedPreferences sharedPreferences;
    @Inject protected PinCodeManager pinCodeManager;
	@Inject protected DaoConnection daoConnection;
    
    private PublicationAdapter mAdapter;
    /**
     * Publication whose dialog is open, or null; the dialog callbacks read it, so it must stay set
     * until one of them runs.
     */
    private LocalPublicationUrl currentPublication;
    private List<LocalPublicationUrl> originalItems;
	
    /**
     * Each callback ends by setting currentPublication to null, so a state saved after the dialog
     * closes does not reopen it.
     */
    private void createPublicationDialog() {
    	new PublishAccessDialog(this, currentPublication, new PublishAccessDialog.PublishAccessDialogAction() {
			@Override
			public void dismiss() {
				currentPublication = null;
			}
			@Override
			public void navigateTo() {
				// A folder publication opens at its own URI, while a file opens at its parent:
				// "/docs/a.pdf" becomes "/docs".
				String path = (currentPublication.getType() != null && currentPublication.getType().equals(PublicationTypeEnum.DIR))?currentPublication.getUri():currentPublication.getUri().substring(0, currentPublication.getUri().lastIndexOf('/'));
				// The path is relative, so it is prefixed with the connection's default URI before
				// being posted.
				FileChangePathMessage changePathMessage = new FileChangePathMessage(daoConnection.getDefaultUri()+path);
				BusProvider.getInstance().post(changePathMessage);
				finish();
				currentPublication = null;
			}
			@SuppressWarnings("deprecation")
			@Override
			public void copy() {
				// The android.content clipboard exists from API 11; older devices fall back to the
				// deprecated android.text clipboard.
				if(Build.VERSION.SDK_INT >= 11) {
					ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
					ClipData clip = ClipData.newPlainText(null, currentPublication.getIndirectUrl());
					clipboard.setPrimaryClip(clip);
				} else {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
					clipboard.setText(currentPublication.getIndirectUrl());
				}
				currentPublication = null;
			}
		}).show();
    }
    
	/**
	 * Must run after initializeList, which creates mAdapter.
	 */
	private void initializeContent() {
		// Content
		if(daoConnection != null && daoConnection.getPublishedItem() != null && !daoConnection.getPublishedItem().isEmpty()) {
			// Nulls are removed before sorting because the natural-order sort would fail on a null
			// element; the loop runs backwards so removals do not shift indices still to visit.
			List<LocalPublicationUrl> publishedItems = daoConnection.getPublishedItem();
			// Do not display non existing publications
			for(int i=publishedItems.size()-1; i>=0; i--)
				if(publishedItems.get(i) == null)
					publishedItems.remove(i);
			
			for(LocalPublicationUrl v:publishedItems)
				Log.d("solveLia", "INITIALIZING CONTENT PUBLICATION = "+v.getUri()+"-"+v.getExpirationDate());
			Collections.sort(publishedItems);
			// Only publications with both a creation and an expiration date reach the adapter,
			// since getSubText formats both.
			for(LocalPublicationUrl v:publishedItems) {
				Log.d("solveLia", "Adding publication "+v.getUri());
				if(v != null)
					if(v.getCreationDate() != null && v.getExpirationDate() != null)
						mAdapter.addItem(v);
			}
		}
		// When nothing was added, the loading indicator set by initializeList is replaced by the
		// "really empty" view.
		if(mAdapter.isEmpty()) {
			findViewById(R.id.really_empty).setVisibility(View.VISIBLE);
			findViewById(R.id.error_empty).setVisibility(View.GONE);
			findViewById(R.id.just_loading).setVisibility(View.GONE);
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	private void initializeList() {
		// The application context only feeds the LayoutInflater used for rows and headers.
		mAdapter = new PublicationAdapter(getApplicationContext());
		
		StickyListHeadersListView mListView = (StickyListHeadersListView) findViewById(android.R.id.list);
		mListView.setDrawingListUnderStickyHeader(true);
		mListView.setAreHeadersSticky(true);
		
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setEmptyView(findViewById(android.R.id.empty));
		
		// Start in the loading state
		findViewById(R.id.really_empty).setVisibility(View.GONE);
		findViewById(R.id.error_empty).setVisibility(View.GONE);
		findViewById(R.id.just_loading).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Must run first, since every later findViewById depends on the content view set here.
	 */
	private void prepareLayout() {
		setContentView(R.layout.restore);
		
		getSupportActionBar().setIcon(R.mipmap.ic_launcher);
		getSupportActionBar().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.gradient_top, null));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM );
		getSupportActionBar().setCustomView(R.layout.custom_ab);
		// Set title and subtitle
		ActivityUtils.setTitle(this, getResources().getString(R.string.fileexplorer_publish));
		ActivityUtils.setSubtitle(this, getResources().getString(R.string.fileexplorer_publish_details));
		
		// List navigation is not used, selections are ignored
		getSupportActionBar().setListNavigationCallbacks(ArrayAdapter.createFromResource(this, R.array.error_report_categories, R.layout.sherlock_spinner_dropdown_item),
			new ActionBar.OnNavigationListener() {
				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					return false;
				}
			}
		);
	}
	
	/**
	 * Reopens the dialog only if the saved bundle still held a publication, that is, the dialog
	 * was open when the state was saved.
	 */
	private void restoreDialog(Bundle savedInstanceState) {
		if(savedInstanceState != null)
			if(savedInstanceState.getParcelable("currentPublication") != null) {
				currentPublication = (LocalPublicationUrl)savedInstanceState.getParcelable("currentPublication");
				createPublicationDialog();
			}
	}
	
	
	public void back() {
		this.finish();
	}
	
	/**
	 * Returns null when the publication or either date is missing. When daysBetween from now to
	 * the expiration date is positive, the text shows that day count; otherwise it shows the
	 * creation and expiration dates formatted with the shared date format.
	 */
	public CharSequence getSubText(LocalPublicationUrl publication) {
		CharSequence subtext = null;
		
		if(publication != null && publication.getCreationDate() != null && publication.getExpirationDate() != null) {
			Calendar now = Calendar.getInstance();
			Calendar then = Calendar.getInstance();
			if(publication.getExpirationDate() != null)
				then.setTime(publication.getExpirationDate());
			long diffInDays = ListViewDelegate.daysBetween(now, then);
			
			String fromDate = ListViewDelegate.FASTDATEFORMAT.format(publication.getCreationDate().getTime());
			String toDate = ListViewDelegate.FASTDATEFORMAT.format(publication.getExpirationDate().getTime());
			
			if(diffInDays > 0)
				subtext = getResources().getString(R.string.fileexplorer_thumbnailinfo_published, diffInDays);
			else
				subtext = getResources().getString(R.string.fileexplorer_publish_dates, fromDate, toDate);
		}
		
		return subtext;
	}
	
	@Override
	public void onBackPressed() {
		back();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the layout, then the adapter and list, then the bus registration,
		// then the content, and the dialog last, so it opens over a filled list.
		super.onCreate(savedInstanceState);
		prepareLayout();
		
		initializeList();
		BusProvider.getInstance().register(this);
		initializeContent();
		
		restoreDialog(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu options) {
		return super.onCreateOptionsMenu(options);
	}
    
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	// Balances the register call in onCreate so the bus drops this activity once it is
    	// destroyed.
    	BusProvider.getInstance().unregister(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions come from the list, so they stay below getCount.
		LocalPublicationUrl item = (LocalPublicationUrl)mAdapter.getItem(position);
		
		if(item != null) {
			currentPublication = item;
			createPublicationDialog();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId())
		{
			case android.R.id.home:
			    this.back();
			    ret = true;
			    break;
			case R.id.cancel:
				this.back();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Les informations à sauvegarder lors du changement d'activité via Bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null value is stored when no dialog is open, and restoreDialog then skips the reopen.
		outState.putParcelable("currentPublication", currentPublication);
	}
	
	/**
	 * Keeps the rows in the order they were added; the sticky list builds a section from
	 * neighbouring rows that share a header id.
	 */
	private class PublicationAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		private List<LocalPublicationUrl> mItems;

		private final LayoutInflater inflater;
		/**
		 * Holder of the row most recently bound by getView, reset on each call.
		 */
		private ViewHolder holder;

		public PublicationAdapter(Context c) {
			inflater = LayoutInflater.from(c);
		}
		
		/**
		 * Ajout d'un item.
		 * @param fi l'item
		 */
		public void addItem(LocalPublicationUrl fi) {
			if(fi != null) {
				if (mItems == null)
					mItems = new ArrayList<LocalPublicationUrl>();
					
				mItems.add(fi);
			}
		}
		
		/**
		 * Sets the list back to null, which getCount and isEmpty report as empty.
		 */
		public void clear() {
			if(mItems != null) {
				mItems.clear();
				mItems = null;
			}
		}
	
		public List<LocalPublicationUrl> getAllItems() {
			return mItems;
		}

		@Override
		public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}
		
		@Override
		public long getHeaderId(int position) {
			// Folder rows and all other rows get two different fixed ids, so each kind forms its
			// own header section.
			return ((mItems.get(position).getType() != null && mItems.get(position).getType().equals(PublicationTypeEnum.DIR))?2131230951L:2131230829L);
		}
		
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			// Header views are recycled through the tag, and only the label changes per position.
			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = inflater.inflate(R.layout.stickyheader, parent, false);
				holder.text = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}
			
			// The label test matches getHeaderId, so a section's id and its title agree.
			if(mItems.get(position).getType() != null && mItems.get(position).getType().equals(PublicationTypeEnum.DIR))
				holder.text.setText(R.string.mediaexplorer_folders);
			else
				holder.text.setText(R.string.fileexplorer_files);
				
			return convertView;
		}
		
		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// The id is only the position, so it changes when items are removed.
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				// A new row caches its three text views in a ViewHolder tag, so a recycled row
				// skips the lookups.
				convertView = inflater.inflate(R.layout.publication_element, null);
			
				TextView text = (TextView)convertView.findViewById(R.id.grid_item_text);
				TextView subtext = (TextView)convertView.findViewById(R.id.grid_item_subtext);
				TextView subSubtext = (TextView)convertView.findViewById(R.id.grid_item_subsubtext);
				
				holder = new ViewHolder();
				holder.setText(text);
				holder.setSubtext(subtext);
				holder.setSubSubtext(subSubtext);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Show the file name and its parent path
			if(mItems.get(position).getUri() != null) {
				// "/docs/a.pdf" shows "a.pdf" as the title and "/docs" as the second line; a row
				// with a null URI keeps the texts left by whatever row last used the view.
				holder.getText().setText(mItems.get(position).getUri().substring(mItems.get(position).getUri().lastIndexOf('/')+1));
				holder.getSubtext().setText(mItems.get(position).getUri().substring(0, mItems.get(position).getUri().lastIndexOf('/')));
			}
			// Null from getSubText clears the third line.
			holder.getSubSubtext().setText(getSubText(mItems.get(position)));
				
			return convertView;
		}
	
		@Override
		public boolean isEmpty() {
			return mItems == null || mItems.isEmpty();
		}
		
		public void removeRestoreItem(int position) {
			// Does not notify the list; callers must call notifyDataSetChanged afterwards.
			mItems.remove(position);
		}
	}
	
	class HeaderViewHolder {
		protected TextView text;
	}
	
	private class ViewHolder
	{
		private TextView text;
		private TextView subSubtext;
		private TextView subtext;
		
		public TextView getSubtext() {
			return subtext;
		}
		public TextView getText() {
			return text;
		}
		public TextView getSubSubtext() {
			return subSubtext;
		}
		public void setSubtext(TextView subtext) {
			this.subtext = subtext;
		}
		public void setText(TextView text) {
			this.text = text;
		}
		public void setSubSubtext(TextView subSubtext) {
			this.subSubtext = subSubtext;
		}
		
	}
}
