/*
 * Holds the filtered media list as an ImageWorkerAdapter, so the image fetcher can look up items
 * by position.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaexplorer;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MediaLoader extends ImageWorker.ImageWorkerAdapter {
    private final List<MediaElement> mediasList = new ArrayList<MediaElement>();

    public MediaLoader(Activity activity) {
    }

    /**
     * Replaces the whole list; it does not append.
     */
    public void addItemsCollection(List<MediaElement> response) {
        mediasList.clear();
        mediasList.addAll(response);
    }

    public List<MediaElement> getItems() {
        return mediasList;
    }

    public void clear() {
        mediasList.clear();
    }

    @Override
    public int getSize() {
        return mediasList.size();
    }

    @Override
    public MediaElement getItem(int position) {
        // Returns null for positions at or beyond the list size.
        return ((mediasList != null) && (position < mediasList.size())) ? mediasList.get(position) : null;
    }
}
