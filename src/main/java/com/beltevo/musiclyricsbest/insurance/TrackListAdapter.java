/*
 * Shows the screen's track list and leaves every action to the screen through two listeners. The
 * adapter reads all row state at bind time: the title and description from the playlist item, the
 * bold style and activated state from the playlist's current index, and the download label from
 * the cache map registered under audio_cache.dat. A refresh after a change in the playlist or the
 * cache needs notifyDataSetChanged, which setPlaylist calls itself. Taps and long presses look up
 * the row's position only when they happen, because a holder is reused for other positions.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track, showing its title, description and the download state of its entry
 * in the screen's cache, audio_cache.dat. The current track has a bold title and its row is
 * activated. A tap plays the track through OnTrackClickListener; a long press opens the row's
 * context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder>
{
    public interface OnTrackClickListener
    {
        void onTrackClicked(int index);
    }

    public interface OnTrackContextMenuListener
    {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * Tests read this field directly to reach the items the rows are bound to. It may be null,
     * which shows an empty list.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // A null playlist gives zero rows, so onBindViewHolder never calls getItem on null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View row = inflater.inflate(R.layout.audio_track_row, parent, false);
        // The holder is final so the listeners below can read its position when the event happens.
        // A position captured here would go stale once the holder is recycled for another row.
        final TrackViewHolder holder = new TrackViewHolder(row);
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The index passed on is the row's adapter position at the time of the tap, not
                // its position when the row was created.
                clickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        // The item id of every entry is the row index and the group picks the action, as
        // Audio458355.onContextItemSelected reads them (groups 11 to 19). The listener then adds
        // the screen's own entries and the header.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                int index = holder.getAdapterPosition();
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(14, index, 0, R.string.audio_context_menu_play);
                menu.add(15, index, 0, R.string.audio_context_menu_resume);
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                contextMenuListener.onTrackContextMenu(menu, index);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // A null typeface keeps the TextView's current family, so only the style changes.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item.description;
        holder.description.setText(description);
        // A null or empty description is GONE rather than INVISIBLE, so the row collapses to the
        // title's height.
        holder.description.setVisibility((description != null) && (description.length() > 0) ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(current);
        // The map is looked up again on every bind, so a row shows the cache's current state after
        // any notifyDataSetChanged. When no map is registered, statusText returns 0 and the label
        // is hidden.
        int status = statusText(AudioCacheService.getCacheMap("audio_cache.dat"), item.uri);
        holder.status.setText((status != 0) ? holder.itemView.getContext().getString(status) : "");
        holder.status.setVisibility((status != 0) ? View.VISIBLE : View.GONE);
    }

    /** The string of the entry's download state, or 0 when the row shows none. */
    private static int statusText(AudioCacheMap cache, String uri)
    {
        // The cache map may be absent: nothing is registered under audio_cache.dat.
        if (cache == null) {
            return 0;
        }
        // isCached is checked before the status, so a cached entry reads as downloaded whatever
        // status it records.
        if (cache.isCached(uri)) {
            return R.string.status_downloaded;
        }
        switch (cache.getStatus(uri)) {
            case QUEUED:
                return R.string.status_queued;
            case DOWNLOADING:
                return R.string.status_downloading;
            case CANCELLED:
                return R.string.status_cancelled;
            case ERROR:
                return R.string.status_error;
            // Every other status, for example one that is not cached and not in progress, hides
            // the label, as after a delete.
            default:
                return 0;
        }
    }

    /**
     * Looks up the three TextViews once per inflated row, so a bind never searches the view tree.
     */
    public static class TrackViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final TextView status;

        TrackViewHolder(View row)
        {
            super(row);
            title = row.findViewById(R.id.track_row_title);
            description = row.findViewById(R.id.track_row_description);
            status = row.findViewById(R.id.track_row_status);
        }
    }
}
