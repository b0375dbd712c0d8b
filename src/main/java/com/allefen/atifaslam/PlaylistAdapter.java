/*
 * Binds a Playlist's tracks into RecyclerView rows and routes row taps and long presses back to
 * the host through two callback interfaces. The count, the items and the activated row all come
 * from the playlist field, and setPlaylist swaps that field and redraws everything. Each RowHolder
 * is both the click listener and the context-menu listener of its row. It passes its current
 * adapter position to the matching callback. The caller's row layout must contain
 * android.R.id.text1 and may contain android.R.id.text2.
 */
package com.allefen.atifaslam;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description of each track, the current track activated.
 * A tap reports the row; a long press builds the row's context menu through the menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The position comes from getAdapterPosition, so it can be RecyclerView.NO_POSITION (-1) for a
     * row that is no longer bound.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    /**
     * Inflated for every row; onBindViewHolder writes to text1 without a null check, so the layout
     * must have it.
     */
    private final int rowLayoutRes;
    /**
     * May be null, in which case the adapter reports zero rows; it is replaced only through
     * setPlaylist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, because the new list can differ in size and content and no finer
        // change events are worked out.
        notifyDataSetChanged();
    }

    /** The track at {@code position}; null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout params resolve.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so the playlist is non-null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // Single-line layouts have no text2, so the description is skipped for them.
        if (holder.description != null) {
            holder.description.setText(item.description);
        }
        // The activated state marks the playlist's current track, so a state-aware background can
        // highlight it.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, not captured at bind time, so it reflects items
            // moved or removed since binding.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}
