/*
 * The adapter reads every row straight from the playlist it holds, and setPlaylist swaps that
 * playlist and rebinds all rows; a null playlist gives no rows. Each holder gets its click and
 * context-menu listeners once, when it is created, and they look up the row's position only when
 * the event fires. Binding marks the row at the playlist's current index as activated and shows
 * its play-state icon there, with the image and alpha taken from the playlist's player state.
 */
package com.mivorio.dev519044.app753594;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist: title, description, and on the current track its play state
 * (play, pause, or a faint play when stopped). A click plays the row; a long press opens the
 * screen's context menu for it.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface PlaylistItemClickListener {
        void onPlaylistItemClick(int playlistIndex);
    }

    interface PlaylistItemContextListener {
        void onCreatePlaylistItemContextMenu(ContextMenu menu, int playlistIndex);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView playState;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            playState = (ImageView) row.findViewById(R.id.play_state);
        }
    }

    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistItemContextListener contextListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
            PlaylistItemContextListener contextListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the activated row and the play-state icon follow the new playlist
        // at once.
        notifyDataSetChanged();
    }

    /**
     * With no playlist this returns null; otherwise range checks are left to Playlist.getItem.
     */
    AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The position is read at click time, so a recycled holder reports its current
                // row; it can be RecyclerView.NO_POSITION (-1) while the row is being removed, and
                // that value is passed on as is.
                clickListener.onPlaylistItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                contextListener.onCreatePlaylistItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is not null here, because with a null playlist getItemCount is 0 and no row is
        // bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = position == playlist.getCurrentIndex();
        holder.itemView.setActivated(current);
        // INVISIBLE rather than GONE keeps the icon's space, so the text does not shift when a row
        // becomes current.
        holder.playState.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Image and alpha are reset on every bind, hidden rows included, because a recycled holder
        // keeps the last values it was given. Paused gives the pause icon at full alpha, Stopped
        // gives the play icon at 0.4, and any other state gives the play icon at 1.
        holder.playState.setImageResource(playlist.playerState == AudioService.PlayerState.Paused
                ? R.drawable.ic_pause_black_24dp
                : R.drawable.ic_play_arrow_black_24dp);
        holder.playState.setAlpha(playlist.playerState == AudioService.PlayerState.Stopped ? 0.4f : 1f);
    }
}
