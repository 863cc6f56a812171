/*
 * Shows playlist titles in a RecyclerView and reports a tap on a row to a PlaylistItemListener,
 * passing the whole list and the tapped position.
 */
package ru.syvitro.vkplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.listener.PlaylistItemListener;
import ru.syvitro.vkplayer.model.PlayList;

public class PlayListAdapter extends RecyclerView.Adapter<PlayListAdapter.ViewHolder> {

    private Context context;
    /**
     * Public, and read by the row click handler at the moment of the tap, so replacing it changes
     * what later taps report.
     */
    public List<PlayList> playLists;
    private final PlaylistItemListener listener;

    public PlayListAdapter(Context context, List<PlayList> playLists, PlaylistItemListener listener) {
        this.context = context;
        this.playLists = playLists;
        this.listener = listener;
    }

    @Override
    public PlayListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_playlist, parent, false);

        return new PlayListAdapter.ViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(PlayListAdapter.ViewHolder holder, int position) {
        // A failure while reading the title is printed, and the row keeps its recycled text.
        try{
            holder.title.setText(playLists.get(position).getTitle());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Ids are plain positions, so an item's id changes when items before it are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return playLists.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        TextView title;
        LinearLayout playlistItem;

        ViewHolder(View itemView, PlaylistItemListener listener) {
            super(itemView);
            title = itemView.findViewById(R.id.playlist_name);
            playlistItem = itemView.findViewById(R.id.playlist_item);

            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed or is not yet laid out, and that value is passed on unchanged.
            playlistItem.setOnClickListener(v -> listener.onPlaylistItemClick(playLists, getAdapterPosition()));
        }
    }
}
