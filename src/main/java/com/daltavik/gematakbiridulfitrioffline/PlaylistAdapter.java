/*
 * Binds a Playlist's AudioItems to rows inflated from a layout the caller chooses, each showing a
 * title, a description and a state marker for the playlist's current index. Listeners are attached
 * once per holder in onCreateViewHolder and look up the holder's position only when an event
 * fires, so a recycled row reports the row it shows now. setPlaylist swaps the data and redraws
 * every row, and a null playlist gives zero rows. On a long press, the caller's menu items come
 * first, then the cache actions for remote tracks that are not live.
 */
package com.daltavik.gematakbiridulfitrioffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. A tap goes to the ItemClickListener; a long press opens the
 * row's context menu, whose choices reach the activity's onContextItemSelected with the group id
 * as the action and the item id as the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of a tapped row, which is never NO_POSITION.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the owner add its own items to the menu before the adapter appends its cache items.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Shown only on the current row: this one while playing, PAUSED_MARKER while paused, and
     * nothing in any other state.
     */
    private static final String PLAYING_MARKER = "\u25B6";
    private static final String PAUSED_MARKER = "\u275A\u275A";

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not final, because setPlaylist replaces it, and it may be null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so no per-item change is known and every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist, otherwise whatever the playlist returns for that position.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is passed
        // only so the row gets its layout params.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(v -> {
            // Read at event time rather than captured at creation, because the holder is reused
            // for other rows; NO_POSITION means the row is being removed or is not yet laid out.
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener((menu, v, info) -> {
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            contextMenuListener.onCreateItemContextMenu(menu, position);
            // The cache actions, for a track that can be downloaded.
            AudioItem item = getItem(position);
            // A local asset or a live stream gets only the owner's items.
            if (item != null && item.isRemote() && !item.type.isLive()) {
                // For example, a long press on row 3 adds nine items, each with item id 3 and
                // group ids 11 through 19; all share order 0, so they appear in the order they are
                // added.
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                menu.add(15, position, 0, R.string.audio_context_menu_play_offline);
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null item leaves both texts blank rather than failing.
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        String marker = "";
        // playlist is not null-checked here because rows are bound only when getItemCount is above
        // zero, and that needs a playlist.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playerState == AudioService.PlaybackState.Playing) {
                marker = PLAYING_MARKER;
            } else if (playlist.playerState == AudioService.PlaybackState.Paused) {
                marker = PAUSED_MARKER;
            }
        }
        // Always set, even to empty, so a recycled holder does not keep the marker of the row it
        // showed before.
        holder.state.setText(marker);
    }

    /**
     * Looks up the three TextViews once per inflated row so that binding does no view lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            description = (TextView) itemView.findViewById(R.id.track_row_description);
            state = (TextView) itemView.findViewById(R.id.track_row_state);
        }
    }
}
