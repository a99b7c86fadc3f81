/*
 * Builds the file explorer's list adapter from a folder listing plus the activity's pending
 * operations, and handles going up a folder or reloading one. populateList clears the adapter,
 * computes the unexpired publication map, appends sorted directories then sorted files, then
 * appends the pending items that filterItems keeps, and mirrors every inserted FileItem into the
 * activity's currentItems. Each inserted FileItem gets its adapter index as its position, which
 * refreshItem later uses to find and rewrite that row's subtitle. refreshPath clears the list, may
 * drop status-5 pending items of the current folder, and starts a DownloadFilesListTask. backPath
 * computes the parent path and hands it to OpNavigateDelegate.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;
import com.belnolix.android.cloudnasfrontend.task.DownloadFilesListTask;
import com.belnolix.android.cloudnasfrontend.utils.ActivityUtils;
import com.belnolix.android.cloudnasfrontend.utils.DisplayResources;
import org.apache.commons.lang3.time.FastDateFormat;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.utils.ThumbnailUtils;

import greendroid.widget.item.CheckableThumbnailItem;
import greendroid.widget.item.ItemFactory;
import greendroid.widget.item.TextItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains method operation about ListView.
 *
 */
public class ListViewDelegate {
	/**
	 * One shared formatter for modification dates, using FastDateFormat's default pattern and
	 * locale; FastDateFormat instances are thread-safe, so one static copy serves every row.
	 */
	public final static FastDateFormat FASTDATEFORMAT = FastDateFormat.getInstance();
	protected ListViewDelegate() {}
	
	/**
	 * Goes up one folder only when isSubFolder is set; at the root nothing happens.
	 */
	protected static void backPath(FileExplorerActivity fileExplorerActivity, boolean progressDialogVisibility) {
		if( fileExplorerActivity.isSubFolder) {
			String path = fileExplorerActivity.currentPath;   													//	/default/plop/
			// A doubled trailing slash is cut as a whole, so '/default/plop//' loses both slashes
			// here.
			if ( fileExplorerActivity.currentPath.endsWith("//")) { 
				path = fileExplorerActivity.currentPath.substring(0, fileExplorerActivity.currentPath.length() - 2);
			}
			path = StringUtils.stripLastSlash(path); 															//	/default/plop
			// The stripped path must still contain a '/'; otherwise lastIndexOf returns -1 and
			// substring throws.
			path = path.substring(0,path.lastIndexOf('/'));														//	/default

			// The trailing slash is added back, so the parent is passed in the same '/default/'
			// form as currentPath.
			OpNavigateDelegate.changePath(fileExplorerActivity, path + "/");
		}
	}
	
	/**
	 * Whole days from startDate to endDate: the millisecond gap divided by 86,400,000 and
	 * truncated toward zero, so 36 hours gives 1 and minus 12 hours gives 0. The value is narrowed
	 * to int before being widened back to long.
	 */
	public static long daysBetween(Calendar startDate, Calendar endDate) {
        long end = endDate.getTimeInMillis();
        long start = startDate.getTimeInMillis();
        return Long.valueOf((end - start) / (1000 * 60 * 60 * 24)).intValue();
    }
	
	/**
	 * Return a list of items that were displayed before a complete refresh of the list.
	 *
	 * @param currentPath the currentPath from fileExplorerActivity.
	 * @param pendingOperationList the pending operation list contains in fileExplorerActivity.
	 * @param listAddedItems the currents items.
	 *
	 * @return a filtered lists of FileItems.
	 */
	private static List<FileItem> filterItems(String currentPath, List<FileItem> pendingOperationList, List<FileItem> listAddedItems) {
		// Stays null when nothing is pending, which populateList reads as nothing to insert.
		List<FileItem> lists = null;
		HashMap<String, FileItem> pendingOperation= new HashMap<String,FileItem>();
		HashMap<String, FileItem> listItems= new HashMap<String,FileItem>();
		
		if(pendingOperationList != null && !pendingOperationList.isEmpty())	{
			for( FileItem operationItem : pendingOperationList) {
				pendingOperation.put(operationItem.getFullPath(), operationItem);
			}
			
			// Displayed items are keyed by full path so each pending item can be matched by
			// lookup; listAddedItems must be non-null whenever pending items exist.
			for( FileItem operationItem : listAddedItems) {
				listItems.put(operationItem.getFullPath(), operationItem);
			}
		}
		
		if(pendingOperationList != null && !pendingOperationList.isEmpty())	{
			lists = new ArrayList<FileItem>();
			// Walks pending items from last to first. Each check below takes the previous result,
			// so a false from any step stays false: an item is kept only if its status is not 4 or
			// 6, no displayed row has its full path, and its parent is the current folder.
			for (int i = pendingOperationList.size() - 1; i>=0; i--) {
				FileItem item = pendingOperationList.get(i);
				String itemPath = item.getPathWithoutLastSlash();
				String stripCurrentPath = StringUtils.stripLastSlash(currentPath);
				boolean isCanceled = isCanceled(true, item);
				isCanceled = isDuplesOfCompleted(listItems, isCanceled, item);
				boolean isDuplesOfThemselves = isDuplesOfThemselves(listItems, isCanceled, item);
				boolean isInCurrentPath = isInCurrentPath(isDuplesOfThemselves, itemPath, stripCurrentPath);
				
				//If all conditions above are true for one files, add it to lists.
				if(isInCurrentPath ) 	{	
					// The kept list is in reverse pending order, but insertDirectories and
					// insertFiles sort it again.
					lists.add(item);
				}
			}
		}
		return lists;
	}
	
	/**
	 * Returns a lists of path/days where the item has been published.
	 */
	protected static Map<String, Long> getPublications(FileExplorerActivity fileExplorerActivity) {
		Map<String, Long> itemPublicationList = new HashMap<String,Long>();
		if(fileExplorerActivity.daoConnection.getPublishedItem() != null) {
		// Iteration holds the published list's monitor, so code that changes that list under the
		// same lock cannot interleave with it.
		synchronized (fileExplorerActivity.daoConnection.getPublishedItem()) {
			for(LocalPublicationUrl localUrlPublication : fileExplorerActivity.daoConnection.getPublishedItem()){
				if(localUrlPublication != null && localUrlPublication.getUri() != null && localUrlPublication.getContainer() != null){
					// Keys join the connection URI, '/', the container and the item URI;
					// getThumbnailColor and getThumbnailInfo look them up by an item's full path,
					// so both must come out in the same form.
					String encodedUri= fileExplorerActivity.daoConnection.getUri() + "/" +  
					localUrlPublication.getContainer() + localUrlPublication.getUri();
					Calendar before = Calendar.getInstance();
					Calendar after = Calendar.getInstance();
					after.setTime(localUrlPublication.getExpirationDate());
					long daysBeetween = daysBetween(before, after); 
					// daysBetween truncates toward zero, so an expiry 10 hours ago still yields 0;
					// the before() test drops it, while an expiry 10 hours ahead also yields 0 and
					// is kept.
					if(daysBeetween >= 0 && !after.before(before)) {
						itemPublicationList.put(encodedUri, daysBeetween);
					}
				}
			}
		}}
		return itemPublicationList;
	}
	
        private static String getPublishedInfo(FileItem item, Map<String, Long> publishedItem,
                Resources resources) {
            // The stripped full path must be a key in publishedItem; a missing key gives null and
            // longValue throws, so getThumbnailInfo calls this only after its own presence check.
            return resources.getString(R.string.fileexplorer_thumbnailinfo_published, 
                    publishedItem.get(StringUtils.stripLastSlash(item.getFullPath())).longValue());
        }

        /**
         * Returns the line color, highlighted when the item is published.
         */
        private static int getThumbnailColor(FileItem visibleItem, Map<String, Long> visiblePublishedItem) {
            // The default line color is opaque dark grey; a null map, as passed for pending rows,
            // always keeps it, and a published item switches to opaque blue-cyan.
            int color = Color.argb(255, 30, 30, 30);
            String key = StringUtils.stripLastSlash(visibleItem.getFullPath());
            
            if(visiblePublishedItem != null && visiblePublishedItem.get(key) != null) {
                color = Color.argb(255, 30, 180, 200);
            }

            return color;
        }
	/**
	 * Builds the info line of an item: size, date and publication days.
	 */
	private static String getThumbnailInfo(FileItem visibleItem, Map<String, Long> visiblePublishedItem, Resources resources, String infoDate )
	{
            String fullPath = visibleItem.getFullPath();
            // Directories are looked up without their trailing slash, files by their full path as
            // is.
            String key = visibleItem.isDir() ? StringUtils.stripLastSlash(fullPath) : fullPath;
            // With size text S, date D and publication text P: a published file gives 'S - D - P',
            // a published directory 'D - P', an unpublished file 'S - D', and an unpublished
            // directory keeps 'D'. A null map always takes the unpublished branches.
            if(visiblePublishedItem != null && visiblePublishedItem.get(key) != null) {

                    String publishedText = getPublishedInfo(visibleItem, visiblePublishedItem, resources);
                    if(visibleItem.isDir()) {
                            infoDate = infoDate + " - " + publishedText ;
                    } else  {
                            infoDate =  StringUtils.sizeToKoMoGo(visibleItem.getSize()) + " - " + infoDate +" - " + publishedText;
                    }
            } else if (!visibleItem.isDir()) {
                    infoDate =  StringUtils.sizeToKoMoGo(visibleItem.getSize()) + " - " + infoDate;
            }
            return infoDate;
	}
	
	/**
	 * Method about creating a list item and return it.
	 */
	protected static CheckableThumbnailItem getThumbnailItem( FileItem visibleItem, Map<String, 
			Long> visiblePublishedItem, Resources resources, boolean isThumbnailDownloaded, ScrollState scrollState,String email,String password) {
		CheckableThumbnailItem thumbnailListItem = null;
		String infoDate = "";
		if(visibleItem.getLastModifiedDate() != null) {
			infoDate = FASTDATEFORMAT.format(visibleItem.getLastModifiedDate().getTime());
		}
		// isCheckable stays null for directories and segmented files; every other file carries its
		// current selection state into the row.
		Boolean isCheckable = null;
		if(!visibleItem.isDir()) {
			isCheckable = visibleItem.isSelected();
			if(visibleItem.isSegmented()) {
				isCheckable = null;
			} 
		}
		
		//If the item is not totaly downloaded
		if(visibleItem.getStatus() == 2) {
			// Status 2 rows show the size first for files and directories alike, use a fixed grey
			// line, -1 as selected color and a null checkable state, and never get publication
			// text.
			infoDate = StringUtils.sizeToKoMoGo(visibleItem.getSize()) + " - " + infoDate;
			//Is it a picture and we have enable thumbnails
			if(visibleItem.getMimeType() == 1 && isThumbnailDownloaded) {
				// The image variant also receives the account email and password along with the
				// URL built by getThumbnailUrl.
				thumbnailListItem = ItemFactory.createThumbnailItem(visibleItem.getName(), infoDate, scrollState,
							visibleItem.getMimeTypeIcon(),  getThumbnailUrl(visibleItem.getFullPathEncoded()), email, password, 
							Color.argb(255,128, 128, 128), -1, null);
			} 
			else { 
				thumbnailListItem = ItemFactory.createThumbnailItem(visibleItem.getName(), infoDate, scrollState,	
							visibleItem.getMimeTypeIcon(), Color.argb(255,128, 128, 128), -1, null);	}	
		}
		else {
        	// Every other status takes its text and its published or default color from the
        	// helpers above.
        	infoDate = getThumbnailInfo(visibleItem, visiblePublishedItem, resources, infoDate);
            
            int color = getThumbnailColor(visibleItem, visiblePublishedItem);
            //Color to be in the line when selected.
            int colorSelected = -1;
            if (visibleItem.isSelected()) {
                colorSelected = Color.argb(255, 240, 240, 240);
            }
            
			// insertDirectories passes isThumbnailDownloaded as false, so directory rows never
			// request an image.
			if(visibleItem.getMimeType() == 1 && isThumbnailDownloaded) {
                thumbnailListItem = ItemFactory.createThumbnailItem(visibleItem.getName(), infoDate, scrollState,
                        visibleItem.getMimeTypeIcon(), getThumbnailUrl(visibleItem.getFullPathEncoded()), email, password, 
                        color, colorSelected, isCheckable);
                
			} 
			else {
                thumbnailListItem = ItemFactory.createThumbnailItem(visibleItem.getName(), infoDate, scrollState, visibleItem.getMimeTypeIcon(),
                        color, colorSelected, isCheckable);
			}
		}
		return thumbnailListItem;
	}
	
	/**
	 * Return the correct url used for downloading bitmap.
	 */
	private static String getThumbnailUrl(String path) {
		String url;
		// Large uses size index 1; small and any other selection use index 0. Each side is the
		// base size times screenDensityToPixel, cast to int and so truncated: a base of 48 at
		// density 1.33 gives 63, making the query '?size=63x63&crop=yes'.
		switch (DisplayResources.thumbSelection) {
		case R.id.radio_thumb_small : url = path + "?size=" + (int)(ThumbnailUtils.SIZESWIDTHHEIGHT[0] * DisplayResources.screenDensityToPixel) + "x" + (int)(ThumbnailUtils.SIZESWIDTHHEIGHT[0] * DisplayResources.screenDensityToPixel) + "&crop=yes"; break;
		case R.id.radio_thumb_large : url = path + "?size=" + (int)(ThumbnailUtils.SIZESWIDTHHEIGHT[1] * DisplayResources.screenDensityToPixel) + "x" + (int)(ThumbnailUtils.SIZESWIDTHHEIGHT[1] * DisplayResources.screenDensityToPixel) + "&crop=yes"; break;
		default : url = path + "?size=" + (int)(ThumbnailUtils.SIZESWIDTHHEIGHT[0] * DisplayResources.screenDensityToPixel) + "x" + (int)(ThumbnailUtils.SIZESWIDTHHEIGHT[0] * DisplayResources.screenDensityToPixel) + "&crop=yes"; break; 
		}
		return url;
	}
	
	/**
	 * Method which add directories in the listView.
	 */
	private static void insertDirectories(FileExplorerActivity fileExplorerActivity, 
			List<FileItem> listItems, List<FileItem> currentItems, Map<String, Long> visiblePublishedItem ){
		   
		Resources resources = fileExplorerActivity.getResources();
		// Names starting with '.' are kept only when this preference is true; its default is
		// false.
		boolean isHiddenFilesDisplayed = fileExplorerActivity.prefs.getBoolean("parametersDisplayHidenfiles", false);
		List<FileItem> sortList = new ArrayList<FileItem>();
		//Only keep visible directories.
		synchronized (listItems) {
			for(FileItem visibleItem : listItems){
				if(visibleItem.isDirVisible()){
					if(visibleItem.getName().startsWith(".") && isHiddenFilesDisplayed) {
						sortList.add(visibleItem);
					}
					else if(!visibleItem.getName().startsWith(".")) {
						// A container named 'default' is renamed on the FileItem itself, so
						// sorting and any later name check see the localized name.
						if(visibleItem.isContainer() && "default".equals(visibleItem.getName())) {
							visibleItem.setName(resources.getString(R.string.fileexplorer_myhubic));
						}
						sortList.add(visibleItem); 
					}
				}
			}
		}
		
		Collections.sort(sortList);
		//Positions continue after the items already in the adapter.
		int actualSizeList = fileExplorerActivity.activityTask.adapter.getCount();
		for(FileItem visibleItem : sortList)	{
			// Because each position equals the row's adapter index, refreshItem can fetch the row
			// by position later.
			visibleItem.setPosition(actualSizeList);
			fileExplorerActivity.activityTask.adapter.add(getThumbnailItem(visibleItem, visiblePublishedItem,
					resources, false, fileExplorerActivity.scrollState, fileExplorerActivity.daoConnection.getEmail(), fileExplorerActivity.daoConnection.getPassword()));
			
			// Appending to currentItems lets filterItems treat these rows as already displayed.
			currentItems.add(visibleItem);
			actualSizeList++;
		}
	}

	/**
	 * Add an empty element in the adpater.
	 */
	private static void insertEmptyElement(FileExplorerActivity fileExplorerActivity){
		String text = fileExplorerActivity.getResources().getString(R.string.fileexplorer_emptyfolder);
		TextItem emptyFolderListItem = new TextItem(text);
		fileExplorerActivity.activityTask.adapter.add(emptyFolderListItem);
	}
	
	/**
	 * Add files in the listView.
	 */
	private static void insertFiles(FileExplorerActivity fileExplorerActivity, List<FileItem> ListItems,
			List<FileItem> currentItems, Map<String, Long> visiblePublishedItem ) {
		Resources resources = fileExplorerActivity.getResources();
		SharedPreferences prefs = fileExplorerActivity.prefs;
		boolean isHiddenFilesDisplayed = prefs.getBoolean("parametersDisplayHidenfiles", false);
		List<FileItem> sortList = new ArrayList<FileItem>();

		synchronized(ListItems){
			for( FileItem visibleItem : ListItems ) {
				// Files whose names start with '.ovh' and items with status 6 are never listed;
				// dot files follow the same preference as hidden directories. charAt(0) needs a
				// non-empty name.
				if( !visibleItem.isDir() && !visibleItem.getName().startsWith(".ovh")  && visibleItem.getStatus() != 6) {
				  if(visibleItem.getName().charAt(0) == '.' && isHiddenFilesDisplayed) {
					  sortList.add(visibleItem);
			      }
				  else if(visibleItem.getName().charAt(0) != '.') {
					  sortList.add(visibleItem);
				  }
				}
			}
		}
		
		// Thumbnails are on unless this preference was set to false.
		boolean isThumbnailDownloaded = prefs.getBoolean("parametersDisplayThumbnails", true);
		
		Collections.sort(sortList);
		//Positions continue after the items already in the adapter.
		int actualSizeList = fileExplorerActivity.activityTask.adapter.getCount();
		for(FileItem visibleItem : sortList) {
			// Selection is cleared before the row is built, so every file row starts unchecked
			// with -1 as its selected color.
			visibleItem.setSelected(false);
			visibleItem.setPosition(actualSizeList);
			fileExplorerActivity.activityTask.adapter.add(getThumbnailItem(visibleItem,visiblePublishedItem,
					resources, isThumbnailDownloaded, fileExplorerActivity.scrollState, fileExplorerActivity.daoConnection.getEmail(), fileExplorerActivity.daoConnection.getPassword()));
			currentItems.add(visibleItem);
			actualSizeList++;
		}
	}
	
	/**
	 * Passes a true input through only when the item's parent path equals the current path without
	 * its trailing slash; items in any other folder return false.
	 */
	private static boolean isInCurrentPath(boolean isDuplesOfThemselves, String itemPath,	String stripCurrentPath) {
		boolean isInCurrentPath = isDuplesOfThemselves;
		if(isInCurrentPath && !stripCurrentPath.equals(itemPath)) {
			isInCurrentPath = false;
		}
		return isInCurrentPath;
	}

	/**
	 * Rejects a still-accepted item whose full path is already displayed and copies that row's
	 * position onto it, so the pending item points at the visible row.
	 */
	private static boolean isDuplesOfThemselves(Map<String, FileItem> listItems, boolean isDuplesOfCompleted, FileItem item) {
		boolean isDuplesOfThemselves = isDuplesOfCompleted;
		//If this file is not a duplicate of himself
		if(isDuplesOfThemselves && listItems.get(item.getFullPath()) != null) {
			isDuplesOfThemselves = false;
			item.setPosition(listItems.get(item.getFullPath()).getPosition());
		}
		return isDuplesOfThemselves;
	}
	
	/**
	 * Same full-path test, applied only to items with status 5, also copying the displayed row's
	 * position.
	 */
	private static boolean isDuplesOfCompleted(Map<String, FileItem> listItems, boolean isCanceled, FileItem item) {;
		boolean isDuplesOfCompleted = isCanceled;
		//If this file is not a duplicate of another completed.
		if(isDuplesOfCompleted && item.getStatus() == 5 && listItems.get(item.getFullPath()) != null) {
			item.setPosition(listItems.get(item.getFullPath()).getPosition());
			isDuplesOfCompleted = false;
		}
		return isDuplesOfCompleted;
	}

	/**
	 * First filter of the chain, starting from true: an item with status 4 or 6 turns false.
	 */
	private static boolean isCanceled( boolean isCanceled, FileItem item) {
		boolean canceled  = isCanceled;
		if(canceled && (item.getStatus() == 4  
                        || item.getStatus() == 6)) {
			canceled = false;
		}
		return canceled;
	}

	/**
	 * Refresh the list. Is used after the user has added a folder
	 * 
	 */
	public static void populateList(FileExplorerActivity fileExplorerActivity, List<FileItem> visibleItem){

		// Rows are added in four groups: server folders, server files, kept pending folders, kept
		// pending files, each group sorted on its own.
		List<FileItem> currentItems = new ArrayList<FileItem>();
		// The icon set follows the current thumbnail size before any row is built.
		FileItem.switchIcons(DisplayResources.thumbSelection);

		fileExplorerActivity.activityTask.adapter.clear();
		fileExplorerActivity.activityTask.adapter.notifyDataSetChanged();
		// The adapter is emptied and notified, and the selection count reset to 0, before any row
		// is added.
		fileExplorerActivity.activityTask.nbElementSelected = 0;

		//Get a list of days and path.
		Map<String, Long> visiblePublishedItem = getPublications(fileExplorerActivity);

		//If a new path is specified.
		if(visibleItem != null){
			insertDirectories(fileExplorerActivity, visibleItem, currentItems, visiblePublishedItem);
			insertFiles(fileExplorerActivity, visibleItem, currentItems, visiblePublishedItem);
		}

		//Get the list of pending operation for a specified path and removing recursively files which are not within the currentPath.
		List<FileItem> filteredItems = filterItems(fileExplorerActivity.currentPath, 
				fileExplorerActivity.pendingItems.getFileItem(), currentItems);

		//If there is some pending operation
		if(filteredItems != null) {
			// Pending rows get a null publication map, so they never show publication text or the
			// published color.
			insertDirectories(fileExplorerActivity,filteredItems, currentItems, null);
			insertFiles(fileExplorerActivity, filteredItems, currentItems, null);
		}

		// The empty-folder row is added only for a real listing where neither server nor pending
		// items produced a row; a null listing never gets it.
		if(visibleItem != null && currentItems.isEmpty()){
			insertEmptyElement(fileExplorerActivity);
		}
		//Populate the the List Holding the current files/ directory display in the file Explorer.
		fileExplorerActivity.currentItems.getFileItem().clear();
		fileExplorerActivity.currentItems.getFileItem().addAll(currentItems);

		//Informs the adapter of the changes.
		fileExplorerActivity.activityTask.adapter.notifyDataSetChanged();
		fileExplorerActivity.displayInProgress(false);
		// The operation count is computed from the whole pending list, not only the items of the
		// current folder.
		ActivityUtils.setNumbers(fileExplorerActivity, EventOperationDelegate.getNumberOfOpInProgress(fileExplorerActivity.pendingItems.getFileItem()));
	}	
	

	/**
	 * Refresh the item position. Is used when an element is changing in the adapter.
	 * 
	 * @param item the file to refresh.
	 */
	public static void refreshItem(FileExplorerActivity fileExplorerActivity, FileItem item) {
		
		// The item's position must still equal its adapter index as set on insertion; the cast
		// needs that entry to be a CheckableThumbnailItem.
		CheckableThumbnailItem row = (CheckableThumbnailItem) fileExplorerActivity.activityTask.adapter.getItem(item.getPosition());
		
		FileItem visibleItem = item;
		// The text is rebuilt from the size and the modification date; like other pending rows it
		// gets no publication text.
		String infoDate = "";
		if(visibleItem.getLastModifiedDate() != null) {
			infoDate = FASTDATEFORMAT.format(visibleItem.getLastModifiedDate().getTime());
		}
		// With a null map the subtitle becomes 'size - date' for a file and only the date for a
		// directory.
		String info = getThumbnailInfo(visibleItem, null, fileExplorerActivity.getResources(), infoDate);
		// Only the subtitle of the existing row object changes; name, icon and colors stay as
		// first built.
		row.subtitle = info;
		
		//Redisplay the item.
		fileExplorerActivity.activityTask.adapter.notifyDataSetChanged();
	}
	
	/**
	 * Method used to refresh the path.
	 */
	protected static void refreshPath( FileExplorerActivity fileExplorerActivity, boolean displayInProgress ) {
		
		// The drawer indicator is shown only at the root, where isSubFolder is false.
		if(fileExplorerActivity.isSubFolder ) {		//Update the drawable menu.   
			fileExplorerActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);
		}
		else {
			fileExplorerActivity.mDrawerToggle.setDrawerIndicatorEnabled(true);
		}
		fileExplorerActivity.activityTask.adapter.clear();
		fileExplorerActivity.activityTask.adapter.notifyDataSetChanged();
		// The task receives the current path and displayInProgress as the text 'true' or 'false'.
		String[] arg = { fileExplorerActivity.currentPath, Boolean.toString(displayInProgress)};
		fileExplorerActivity.displayInProgress(true);
		// Only when displayInProgress is true are status-5 pending items of this folder dropped
		// before the new listing is requested.
		if(displayInProgress){
			removeTemporaryItems(fileExplorerActivity);
		}
		// The started task is kept in currentTask on the activity's task holder.
		fileExplorerActivity.activityTask.currentTask = new DownloadFilesListTask(fileExplorerActivity.getApplicationContext(),
				fileExplorerActivity.daoManager, fileExplorerActivity.async).execute(arg);
	}
	
	/**
	 * Remove the pending items of the current path that are already uploaded.
	 */
	private static void removeTemporaryItems(FileExplorerActivity fileExplorerActivity) {
		List<FileItem> lis = fileExplorerActivity.pendingItems.getFileItem();
						
		if(lis != null && !lis.isEmpty()) {
			// Walking backwards means remove(i) only shifts elements already visited, so none is
			// skipped: with items 0 to 4, removing 3 moves 4 into slot 3, and the loop goes on at
			// 2.
			for (int i = lis.size() - 1; i>=0; i--) {
				FileItem item = lis.get(i);
				String itemPath = item.getPathWithoutLastSlash();
				String stripCurrentPath = StringUtils.stripLastSlash(fileExplorerActivity.currentPath);
				boolean isInCurrentPath = itemPath.equals(stripCurrentPath);
				boolean temporaryExists = item.getStatus() == 5;				
				
				if(isInCurrentPath && temporaryExists) { 
					lis.remove(i);
				}
			}
		}
	}
}
