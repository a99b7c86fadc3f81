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
            TextView tv = (TextView) rowView.findViewById(R.id.songtitle);
            TextView sv = (TextView) rowView.findViewById(R.id.songalbum);
            TextView bv = (TextView) rowView.findViewById(R.id.songartist);
            TextView iv = (TextView) rowView.findViewById(R.id.timetext);
            viewHolder = new ViewHolder();
            viewHolder.setTv(tv);
            viewHolder.setSv(sv);
            viewHolder.setBv(bv);
            viewHolder.setIv(iv);
            rowView.setTag(viewHolder);

        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.getTv().setText(tracks.get(position).getTitle());
        viewHolder.getSv().setText(tracks.get(position).getAlbum());
        viewHolder.getBv().setText(tracks.get(position).getArtist());
        viewHolder.getIv().setText(MusicUtils.milliSecondsToTimer(tracks.get(position).getLength()));
        if (position == MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().getCurrentTrack()) {
            viewHolder.getTv().setTextColor(Color.rgb(255, 255, 255));
            viewHolder.getSv().setTextColor(Color.rgb(255, 255, 255));
            viewHolder.getBv().setTextColor(Color.rgb(255, 255, 255));
            rowView.setBackgroundResource(R.drawable.playlist_cell_bar_highlighted);
        } else {
            viewHolder.getTv().setTextColor(Color.rgb(28, 84, 114));
            viewHolder.getSv().setTextColor(Color.rgb(28, 84, 114));
            viewHolder.getBv().setTextColor(Color.rgb(28, 84, 114));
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
        TrackListItem item = tracks.get(from);
        tracks.remove(from);
        tracks.add(to, item);
        MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().add(from,
                                                                               to);
        notifyDataSetChanged();
    }

    public void onRemove(int which) {
        if (which < 0 || which >= tracks.size())
            return;
        MediaPlayerServiceBinder.getInstance().getMediaPlayerListControl().remove(which);
        tracks.remove(which);
        setTracks(tracks);
    }

    @Override
    public void onStartDrag(View itemView) {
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
