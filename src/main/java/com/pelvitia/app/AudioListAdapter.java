/*
 * Shows the tracks of a playlist in a RecyclerView. Each row's holder sends taps and long presses
 * to the two listeners with the row's current adapter position. The row of the playlist's current
 * index is drawn activated. setPlaylist swaps the data and redraws every row.
 */
package com.pelvitia.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the playlist: each track's title, the current track marked. A tap plays the track;
 * a long press opens the track's context menu, whose choices reach the activity's
 * onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {
    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        void onTrackMenuCreate(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    /**
     * May be null, in which case the list is empty.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackSelectedListener selectedListener,
                            OnTrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the new playlist can differ in length and in its current
        // track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Binding happens only for positions below getItemCount, which is 0 without a playlist, so
        // the playlist is non-null here.
        holder.title.setText(getItem(position).title);
        // Activated marks the row of the playlist's current track.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_row_title);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The holder's current position is used rather than the one it was bound at, so a tap
            // follows rows that moved since binding.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is built by the listener, and the item it picks is handled by the activity.
            menuListener.onTrackMenuCreate(menu, getAdapterPosition());
        }
    }
}
