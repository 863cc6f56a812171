/*
 * Lists tracks in a RecyclerView and highlights the row of the current track. The adapter observes
 * the shared PlaylistHolder singleton, and a notification carrying a HashMap rebinds every row.
 * For each row, bindPlayButton compares the row with the holder's last or current track to set the
 * colours and the equalizer bars. Taps, long presses and download taps go to the listener kept by
 * the base class, while addNewPage and removeItem keep the adapter list and the PlaylistHolder in
 * step.
 */
package ru.syvitro.vkplayer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.helper.PlaylistHolder;
import ru.syvitro.vkplayer.listener.MusicItemListener;
import ru.syvitro.vkplayer.model.MusicItem;

public class MusicAdapter extends BaseRecyclerViewAdapter {

    private static final String TAG = MusicAdapter.class.getSimpleName();

    private Context context;

    public MusicAdapter(Context context, List<MusicItem> musicItemList, MusicItemListener listener) {
        super(context, musicItemList, listener);
        this.context = context;
    }

    /**
     * Creates an empty PlaylistHolder when none exists, so later getInstance calls here and in
     * addNewPage find one, then subscribes this adapter to its changes.
     */
    @Override
    protected void subscribeOnObservables() {
        if (PlaylistHolder.getInstance() == null) {
            PlaylistHolder.newInstance(new ArrayList<>());
        }
        PlaylistHolder.getInstance().addObserver(this);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    protected void bindPlayButton(ViewHolder holder) {
        // Any failure while reading the item or the holder is printed and swallowed, leaving the
        // row as it was.
        try {
            String itemTitle = holder.itemMI.getTitle();
            String itemArtist = holder.itemMI.getArtist();
            String lastItemTitle;
            String lastItemArtist;
            int lastItemId;

            // The reference track is the last playing item, else the playing item; with neither,
            // fixed placeholder values are compared instead.
            if(PlaylistHolder.getInstance().getLastPlaying() != null) {
                lastItemTitle = PlaylistHolder.getInstance().getLastPlaying().getTitle();
                lastItemArtist = PlaylistHolder.getInstance().getLastPlaying().getArtist();
                lastItemId = PlaylistHolder.getInstance().getLastPlaying().get_id();
            } else if(PlaylistHolder.getInstance().getItemPlaying() != null) {
                lastItemTitle = PlaylistHolder.getInstance().getItemPlaying().getTitle();
                lastItemArtist = PlaylistHolder.getInstance().getItemPlaying().getArtist();
                lastItemId = PlaylistHolder.getInstance().getItemPlaying().get_id();
            } else {
                lastItemTitle = "";
                lastItemArtist = "";
                lastItemId = -1;
            }

            int itemSection = holder.itemMI.getSection();
            int lastItemSection = PlaylistHolder.getInstance().getSection();

            // A row is highlighted only when artist, title and id all match and the row's section
            // equals the holder's section, so the same song from another section stays plain.
            if (itemArtist.equals(lastItemArtist) && itemTitle.equals(lastItemTitle) && (itemSection == lastItemSection) && (lastItemId == holder.itemMI.get_id())) {
                holder.artist.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                holder.title.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                holder.duration.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                holder.eView.setVisibility(View.VISIBLE);
                // The holder is rebuilt on this adapter's list, and the playing item is read from
                // the returned instance.
                PlaylistHolder playlistHolder = PlaylistHolder.newInstance(musicItemList);

                MusicItem itemPlaying = playlistHolder.getItemPlaying();
                if(itemPlaying != null)
                    PlaylistHolder.getInstance().setCurrentPlaying(holder.itemMI.get_id());
                // The bars animate only when the playing item is this row; a highlighted row that
                // is not the playing item shows still bars.
                if (itemPlaying != null && itemPlaying.get_id() == holder.itemMI.get_id())
                    holder.eView.animateBars();
                else
                    holder.eView.stopBars();
            } else {
                // Recycled views may still carry another row's highlight and visible bars, so
                // every field is reset here.
                holder.title.setTextColor(context.getResources().getColor(R.color.colorBlack));
                holder.artist.setTextColor(context.getResources().getColor(R.color.colorLightGrey));
                holder.duration.setTextColor(context.getResources().getColor(R.color.colorLightGrey));
                holder.eView.setVisibility(View.INVISIBLE);
                holder.eView.stopBars();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void setListener(ViewHolder holder) {

        holder.icLoadIM.setBackgroundResource(R.drawable.download);

        // A tap sends the row's item together with the whole adapter list, so the listener can
        // play within that list.
        holder.audio.setOnClickListener(v -> {
            if (pListener != null) {
                pListener.onPlayButtonPressed(holder.itemMI, musicItemList, false);
            }else {
                Log.e(TAG, "Listener is null");
            }
        });

        // Returning true consumes the long press, so no click follows it.
        holder.audio.setOnLongClickListener(v -> {
            if (pListener != null) {
                pListener.onItemLongPressed(holder.itemMI);
            } else {
                Log.e(TAG, "Listener is null");
            }
            return true;
        });

        holder.loadingFL.setOnClickListener(v -> {
            if (pListener != null) {
                pListener.onDownloadButtonPressed(holder.itemMI);
            } else {
                Log.e(TAG, "Listener is null");
            }
        });
    }

    /**
     * Announces only the new range. With 20 items and a page of 10, the range starts at 30 - 10 =
     * 20 with a count of 10. The page is also added to the PlaylistHolder, which must already
     * exist, as subscribeOnObservables ensures.
     */
    public void addNewPage(List<MusicItem> list) {
        musicItemList.addAll(list);
        notifyItemRangeInserted(musicItemList.size() - list.size(), list.size());
        PlaylistHolder.getInstance().addInPlaylist(list);
    }

    /**
     * Positions at or past the end are ignored. The holder is rebuilt on the shorter list only
     * when the playing track is in section 2, or, if nothing is playing, when the last played
     * track is in section 2.
     */
    public void removeItem(int position) {
        //удаляем аудио из адаптера
        if (position < musicItemList.size()) {
            musicItemList.remove(position);
            if (PlaylistHolder.getInstance() != null) {
                if (PlaylistHolder.getInstance().getItemPlaying() != null) {
                    if (PlaylistHolder.getInstance().getItemPlaying().getSection() == 2) {
                        PlaylistHolder.newInstance(musicItemList);
                    }
                } else if (PlaylistHolder.getInstance().getLastPlaying() != null) {
                    if (PlaylistHolder.getInstance().getLastPlaying().getSection() == 2) {
                        PlaylistHolder.newInstance(musicItemList);
                    }
                }
            }
            notifyItemRangeRemoved(position, 1);
        }
    }

    /**
     * Payloads that are not a HashMap are ignored; the map's contents are never read, and it only
     * triggers a full rebind.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof PlaylistHolder) {
            Log.e(TAG, "update: CustomAdapterList");
            HashMap<String, Integer> dataHashMap = null;

            if(data instanceof HashMap)
                dataHashMap = (HashMap<String, Integer>) data;

            if (dataHashMap != null) notifyDataSetChanged();
        }
    }
}
