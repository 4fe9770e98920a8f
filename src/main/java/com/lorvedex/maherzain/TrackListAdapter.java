/*
 * Binds each position of a Playlist to a row inflated from the layout given at construction,
 * filling title, description, a cache label and a playback indicator. Cache labels come from the
 * cache map registered as "audio_cache.dat", read again on every bind, so setPlaylist or a notify
 * call is what refreshes rows. Taps and long presses go to the two listeners with the row's
 * position at that moment.
 */
package com.lorvedex.maherzain;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist as rows of the screen's row layout: title, description, the track's state in
 * the screens' cache and, on the current track, an indicator of the playback state. A tap plays
 * the row's track; a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Labels indexed by CacheState ordinal, so R.array.cache_states needs one entry per state in
     * declaration order; an empty entry hides the label.
     */
    private final String[] cacheStates;
    /**
     * May be null, in which case the count is 0 and getItem gives null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
        this.cacheStates = context.getResources().getStringArray(R.array.cache_states);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ anywhere.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at bind, so a row moved by later
                // changes reports where it is now.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // With no map registered every track reads as CacheItem.empty().
        CacheItem cacheItem = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        // A downloaded file that nothing is doing with reads as downloaded.
        String cacheState = cacheStates[(cacheItem.downloaded && cacheItem.state == CacheItem.CacheState.READY
                ? CacheItem.CacheState.DOWNLOADED : cacheItem.state).ordinal()];
        holder.cacheState.setText(cacheState);
        // An empty label hides the view and the space it takes.
        holder.cacheState.setVisibility(cacheState.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        // Marks the current row as activated, for state-dependent drawables of the row layout.
        holder.itemView.setActivated(current);
        // Example: the current row while Paused shows the pause icon, and in any state other than
        // Stopped or Paused the play arrow; a Stopped player or a non-current row hides it with
        // INVISIBLE, which keeps its space.
        if (current && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            holder.indicator.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the four child views once per row, so binding does no findViewById.
     */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView indicator;
        final TextView cacheState;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            indicator = (ImageView) row.findViewById(R.id.indicator);
            cacheState = (TextView) row.findViewById(R.id.cache_state);
        }
    }
}
