/*
 * Binds a Playlist to RecyclerView rows: getItemCount and onBindViewHolder read the size, each
 * item and the current index from the playlist field, and setPlaylist can swap that field and
 * redraw every row. Each RowHolder inflates the given row layout, finds its title and playing
 * views, and registers itself as the row's click and context-menu listener. Both callbacks pass
 * the holder's adapter position on to the two listener interfaces. A null playlist shows as an
 * empty list, and getItem then returns null.
 */
package com.mivorio.dev413647.app930516;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows, in the row layout it is given: each track's title, and a mark on the current
 * track. A tap plays the track through the click listener; a long press opens the row's context
 * menu, which the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackClicked(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Not final because setPlaylist replaces it; null is allowed and counts as zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the new playlist may differ in length, order and current
        // track.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // The index is checked here, unlike in onBindViewHolder, so a position outside the
        // playlist yields null rather than reaching getItem.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // the layout parameters.
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so a null playlist, which gives
        // zero rows, never reaches this line.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // INVISIBLE rather than GONE keeps the mark's space, so the row's layout does not shift
        // when the current track moves.
        holder.playing.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final View playing;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            playing = row.findViewById(R.id.row_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so a recycled row reports the track it shows
            // now; it is RecyclerView.NO_POSITION (-1) while a data change is pending.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // The menu is filled at the moment of the long press, for the position the row holds
            // then.
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
