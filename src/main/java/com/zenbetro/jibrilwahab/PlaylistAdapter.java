/*
 * Adapts a Playlist held by reference to RecyclerView rows: getItemCount and getItem read it on
 * each call, onBindViewHolder fills one RowHolder from it, and each RowHolder turns a click or a
 * context-menu request into the row's current adapter position before handing it to one of the two
 * listeners. The playlist is the only shared state. setPlaylist swaps it and rebinds every row,
 * and a null playlist shows as an empty list.
 */
package com.zenbetro.jibrilwahab;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track with its title and description, and marks the current
 * track. A tap plays the row's track; a long press opens the row's context menu, which the
 * activity fills. The activity gives each menu entry the row's index as its item id, and reads it
 * back in onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the adapter position of the tapped row. The position is read when the tap happens, so
     * it stays right after rows move.
     */
    public interface ItemClickListener {
        void onPlaylistItemClick(int position);
    }

    /**
     * Gets the menu to fill and the adapter position of the long-pressed row.
     */
    public interface ItemContextMenuListener {
        void onPlaylistContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final, because setPlaylist replaces it. It may be null; then getItemCount reports 0, so
     * onBindViewHolder, which reads it without a check, is not asked for a row.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Passing null empties the list. notifyDataSetChanged rebinds every row because no finer
     * change is known.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null when there is no playlist; otherwise it passes the position on without a range
     * check of its own.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are resolved.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final AudioItem item = playlist.getItem(position);
        // A track without a title shows its uri
        holder.titleView.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        // VISIBLE is set again in the else branch because a recycled holder may arrive with the
        // view hidden by an earlier, description-less track.
        if (TextUtils.isEmpty(item.description)) {
            holder.descriptionView.setVisibility(View.GONE);
        }
        else {
            holder.descriptionView.setText(item.description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        }
        // The mark uses INVISIBLE rather than GONE, so it keeps its space whether the row is
        // current or not. The activated state lets a background selector highlight the current
        // row.
        final boolean current = playlist.getCurrentIndex() == position;
        holder.currentMark.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setActivated(current);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final View currentMark;

        RowHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.audio_row_title);
            descriptionView = (TextView) row.findViewById(R.id.audio_row_description);
            currentMark = row.findViewById(R.id.audio_row_current_mark);
            row.setOnClickListener(this);
            // Makes the row long-clickable: a long press shows the menu built below.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION while the row is being removed or after the data
            // changed and before a new layout; such a tap is dropped.
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onPlaylistItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same check as onClick; with no position the listener is not called and the menu
            // stays empty.
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                contextMenuListener.onPlaylistContextMenu(menu, position);
            }
        }
    }
}
