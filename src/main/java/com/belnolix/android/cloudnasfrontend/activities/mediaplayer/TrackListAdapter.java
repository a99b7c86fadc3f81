/*
 * Shows a playlist of TrackListItem rows and lets the user reorder or remove them by drag and
 * drop, keeping the player's list control in step. setTracks stores the given list by reference
 * and also copies its entries into the ArrayAdapter, whose count sizes the view. getView reads the
 * row data from the stored list. Reorders and removals change that stored list and are also passed
 * to the list control from MediaPlayerServiceBinder, which must be registered before rows are
 * drawn or edited.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.dragndrop.DragListener;
import com.belnolix.android.dragndrop.DropListener;
import com.belnolix.android.dragndrop.RemoveListener;

import java.util.List;

public class TrackListAdapter extends ArrayAdapter<TrackListItem>
        implements DragListener, DropListener, RemoveListener {

    private static final int BACKGROUNDCOLOR = 1090519039;
    private final Context    context;
    private int              defaultBackgroundColor;
    private List<TrackListItem> tracks;

    public TrackListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    public List<TrackListItem> getTracks() {
        return tracks;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.media_player_item_layout,
                                       null);
            TextView titleView = (TextView) rowView.findViewById(R.id.songtitle);
            TextView albumView = (TextView) rowView.findViewById(R.id.songalbum);
            TextView artistView = (TextView) rowView.findViewById(R.id.songartist);
            TextView timeView = (TextView) rowView.findViewById(R.id.timetext);
            viewHolder = new ViewHolder();
            viewHolder.setTitleView(titleView);
            viewHolder.setAlbumView(albumView);
            viewHolder.setArtistView(artistView);
            viewHolder.setTimeView(timeView);
            rowView.setTag(viewHolder);

        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Rows are filled from the stored list, so setTracks must run before the view is drawn.
        // The time is formatted by MusicUtils, so for example 65,000 ms shows as "1:05".
        viewHolder.getTitleView().setText(tracks.get(position).getTitle());
        viewHolder.getAlbumView().setText(tracks.get(position).getAlbum());
        viewHolder.getArtistView().setText(tracks.get(position).getArtist());
        viewHolder.getTimeView().setText(MusicUtils.milliSecondsToTimer(tracks.get(position).getLength()));
        // The row that matches the list control's current track index is drawn highlighted with
        // white text. Every other row is reset, which a recycled view needs.
        if (position == MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().getCurrentTrack()) {
            viewHolder.getTitleView().setTextColor(Color.rgb(255, 255, 255));
            viewHolder.getAlbumView().setTextColor(Color.rgb(255, 255, 255));
            viewHolder.getArtistView().setTextColor(Color.rgb(255, 255, 255));
            rowView.setBackgroundResource(R.drawable.playlist_cell_bar_highlighted);
        } else {
            viewHolder.getTitleView().setTextColor(Color.rgb(28, 84, 114));
            viewHolder.getAlbumView().setTextColor(Color.rgb(28, 84, 114));
            viewHolder.getArtistView().setTextColor(Color.rgb(28, 84, 114));
            rowView.setBackgroundResource(R.drawable.playlist_cell_bar);
        }
        return rowView;
    }

    @Override
    public void onDrag(int x, int y, ListView listView) {
        // nothing to do
    }

    @Override
    public void onDrop(int from, int to) {
        // Moves one entry. With [A, B, C], onDrop(0, 2) removes A to give [B, C], then inserts it
        // at 2 to give [B, C, A]. The count is unchanged, so notifying is enough.
        TrackListItem item = tracks.get(from);
        tracks.remove(from);
        tracks.add(to, item);
        MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().add(from,
                                                                               to);
        notifyDataSetChanged();
    }

    public void onRemove(int which) {
        // Out-of-range indexes are ignored before anything changes.
        if (which < 0 || which >= tracks.size())
            return;
        MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().remove(which);
        tracks.remove(which);
        // Rebuilds the adapter's own items so that its count drops by one to match the list.
        setTracks(tracks);
    }

    @Override
    public void onStartDrag(View itemView) {
        // The colour saved here is put back in onStopDrag, so a drag must start before it stops.
        defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
        itemView.setBackgroundColor(BACKGROUNDCOLOR);
        itemView.setMinimumHeight(100);

    }

    @Override
    public void onStopDrag(View itemView) {
        itemView.setVisibility(View.VISIBLE);
        itemView.setBackgroundColor(defaultBackgroundColor);

    }

    public void setTracks(List<TrackListItem> tracks) {
        this.tracks = tracks;
        this.clear();
        for (TrackListItem plitem : tracks) {
            this.add(plitem);
        }
        notifyDataSetChanged();
    }
}
