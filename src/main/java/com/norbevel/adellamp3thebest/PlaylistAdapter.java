/*
 * Turns a Playlist into list rows and sends row gestures back to the owning screen as plain
 * indexes. The adapter keeps only the playlist reference, and each bind reads the title,
 * description and current-track flag afresh, so the only refresh shown here is setPlaylist with a
 * full redraw. Each TrackHolder registers itself for taps and context menus when it is created. It
 * forwards both to the two listeners with its position, leaving playback and menu content to them.
 */
package com.norbevel.adellamp3thebest;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description; a tap plays the track
 * and a long press opens the screen's track menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onPlaylistItemClick(int index);
    }

    public interface OnTrackMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    /**
     * Layout inflated for every row; it must contain the row_title and row_description views that
     * TrackHolder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Accepts null as well, which empties the list; every row is redrawn because no item-level
     * change is known.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null while no playlist is set; otherwise whatever Playlist.getItem gives for the index.
     */
    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is zero, so no row is bound in that state.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title.length() > 0 ? item.title : context.getString(R.string.track_has_no_title));
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row with only a title takes no room for the empty
        // description.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Set to true or false on every bind, so a reused holder never keeps the highlight of the
        // row it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at tap time, which follows inserts and
            // moves made since the bind.
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
