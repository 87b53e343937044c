/*
 * RecyclerView adapter that inflates one row layout per track of a Playlist, shows each row's
 * title and shows the now-playing mark only on the playlist's current position. Taps and context
 * menu requests on a row go to the listeners with that row's adapter position. The adapter keeps
 * no selection of its own: the playlist decides which row is current, and setPlaylist redraws
 * every row.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/*
 * Shows the tracks of a playlist, one row each, and marks the current track.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface RowClickListener {
        void onRowClick(int position);
    }

    public interface RowContextListener {
        void onRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final RowClickListener clickListener;
    private final RowContextListener contextListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, RowClickListener clickListener, RowContextListener contextListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in size and order, so every row is rebound.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Without a playlist, getItem gives null and the count is zero, so no row is ever bound.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false the parent only supplies layout params; RecyclerView adds the
        // row itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.title.setText(playlist.getItem(position).title);
        // INVISIBLE, unlike GONE, keeps the mark's space in the row.
        holder.nowPlaying.setVisibility(playlist.isCurrent(position) ? View.VISIBLE : View.INVISIBLE);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final View nowPlaying;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            nowPlaying = view.findViewById(R.id.now_playing);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION, -1, while the data set is
            // changing; the listener receives it unchanged.
            clickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onRowContextMenu(menu, getAdapterPosition());
        }
    }
}
