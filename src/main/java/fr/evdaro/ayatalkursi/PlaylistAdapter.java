package fr.evdaro.ayatalkursi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows the titles of a playlist, one row per item; the row layout's root is a TextView.
 */
public final class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Swaps the list but keeps the adapter, so the ListView keeps its state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public int getCount() {
        return (this.playlist != null) ? this.playlist.getCount() : 0;
    }

    public Object getItem(int position) {
        return (this.playlist != null) ? this.playlist.getItem(position) : null;
    }

    public long getItemId(int position) {
        // Positions double as ids, so an id names a different item after a shuffle or swap.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because every row this adapter inflates is a TextView.
        TextView row = (TextView) convertView;
        if (row == null) {
            // Inflated without attaching; the ListView adds the row itself.
            row = (TextView) this.inflater.inflate(this.rowLayoutId, parent, false);
        }
        // A null playlist gives a count of 0, so no row is asked for then.
        row.setText(this.playlist.getItem(position).getTitle());
        return row;
    }
}
