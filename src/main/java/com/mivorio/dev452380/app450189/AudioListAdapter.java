/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the playlist directly, and
 * onBindViewHolder fills each row and marks the current one. Each RowHolder passes taps and
 * context-menu requests to the two listeners along with its adapter position. The adapter keeps no
 * copy of the tracks, so a change to the playlist shows only after a notify call, as setPlaylist
 * makes for a new list.
 */
package com.mivorio.dev452380.app450189;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The screens' track list. Each row (the given layout, with TextViews R.id.title_text and
 * R.id.description_text) shows a track's title and description. The playlist's current row is
 * activated, and also selected while the playlist is playing; the row background shows both.
 * A tap and a long-press (context menu) report the row's position to the listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
            ItemContextListener contextListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, because the new list can differ in size and in its current index.
        notifyDataSetChanged();
    }

    /** The track at a position, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        // The background is set on every new row, replacing any background from the row layout, so
        // the activated and selected states always show.
        row.setBackgroundResource(R.drawable.audio_list_row_background);
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description is hidden rather than left as a blank line.
        holder.description.setVisibility(description == null || description.length() == 0
                ? View.GONE : View.VISIBLE);
        // playlist is used without a null check here: rows exist only while getItemCount is above
        // zero, and that needs a playlist.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // A current row that is paused or preparing is only activated; it is also selected only
        // while the playlist is playing.
        holder.itemView.setSelected(current && playlist.playerState == AudioService.PlayerState.Playing);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // updating, and the listener receives that value as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            // The same position rule applies here, so the context listener can also receive -1.
            contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
