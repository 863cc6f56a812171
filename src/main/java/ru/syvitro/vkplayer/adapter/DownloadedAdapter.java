/*
 * Adapter for the downloaded-songs list. It highlights the row of the song PlaylistHolder reports
 * as current and forwards taps, long presses and delete-icon taps to the MusicItemListener. It
 * refreshes every row when PlaylistHolder notifies it with a map. It registers as an observer
 * during the base constructor, first creating an empty PlaylistHolder if none exists. removeItem
 * drops a row and, when the playing or last-played item is from section 5, rebuilds PlaylistHolder
 * from the shortened list.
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

public class DownloadedAdapter extends BaseRecyclerViewAdapter {
        private static final String TAG = DownloadedAdapter.class.getSimpleName();
        /**
         * Kept separately because the base class's context is private. It is assigned only after
         * the base constructor returns, so it is still null inside subscribeOnObservables.
         */
        private Context context;

        public DownloadedAdapter(Context context, List<MusicItem> musicItemList, MusicItemListener listener) {
                super(context, musicItemList, listener);
                this.context = context;
                Log.d(TAG, "update: musicItemList.size() = " + musicItemList.size());
        }

        @Override
        protected void subscribeOnObservables() {
                // The observer needs a holder instance to attach to; an empty list creates one
                // with no songs.
                if (PlaylistHolder.getInstance() == null) {
                        PlaylistHolder.newInstance(new ArrayList<>());
                }
                PlaylistHolder.getInstance().addObserver(this);
        }

        @SuppressLint("LongLogTag")
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Log.d(TAG, "onBindViewHolder() called with: holder = [" + holder + "], position = [" + position + "]");
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void bindPlayButton(ViewHolder holder) {
                try {
                        String itemTitle = holder.itemMI.getTitle();
                        String itemArtist = holder.itemMI.getArtist();
                        String lastItemTitle;
                        String lastItemArtist;
                        int lastItemId;
                        // The reference song is the last-played one if there is one, otherwise the
                        // currently playing one. With neither, placeholder values are used and the
                        // id -1 is compared against the row's id.
                        if (PlaylistHolder.getInstance().getLastPlaying() != null) {
                                lastItemTitle = PlaylistHolder.getInstance().getLastPlaying().getTitle();
                                lastItemArtist = PlaylistHolder.getInstance().getLastPlaying().getArtist();
                                lastItemId = PlaylistHolder.getInstance().getLastPlaying().get_id();
                        } else if (PlaylistHolder.getInstance().getItemPlaying() != null) {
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
                        // A row counts as current only when artist, title, section and id all
                        // match, so a same-named song from another section is not highlighted.
                        if (itemArtist.equals(lastItemArtist)
                                && itemTitle.equals(lastItemTitle)
                                && itemSection == lastItemSection
                                && lastItemId == holder.itemMI.get_id()) {

                                holder.artist.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                                holder.title.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                                holder.duration.setTextColor(context.getResources().getColor(R.color.colorPrimary));

                                holder.eView.setVisibility(View.VISIBLE);
                                // newInstance is given this adapter's list, and the holder it
                                // returns supplies the playing item checked below.
                                final PlaylistHolder playlistHolder = PlaylistHolder.newInstance(musicItemList);
                                final MusicItem itemPlaying = playlistHolder.getItemPlaying();
                                if (itemPlaying != null) {
                                        // When something is playing, the holder's current entry is
                                        // set to this row's id.
                                        PlaylistHolder.getInstance().setCurrentPlaying(holder.itemMI.get_id());
                                }

                                // The bars animate only when the playing item's title matches this
                                // row's title; otherwise the equalizer stays visible but still.
                                if (itemPlaying != null && itemPlaying.getTitle().equals(holder.itemMI.getTitle())) {
                                        holder.eView.animateBars();
                                } else {
                                        holder.eView.stopBars();
                                }

                        } else {
                                // Non-current rows get their normal colours back and the equalizer
                                // is hidden, because a recycled holder may still carry the
                                // highlight from an earlier bind.
                                holder.title.setTextColor(context.getResources().getColor(R.color.colorBlack));
                                holder.artist.setTextColor(context.getResources().getColor(R.color.colorLightGrey));
                                holder.duration.setTextColor(context.getResources().getColor(R.color.colorLightGrey));
                                holder.eView.setVisibility(View.INVISIBLE);
                                holder.eView.stopBars();
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        @Override
        protected void setListener(ViewHolder holder) {
                // In this list the icon in the download slot is replaced by a delete icon.
                holder.icLoadIM.setBackgroundResource(R.drawable.delete);
                holder.audio.setOnClickListener(v -> {
                        if (pListener != null) {
                                // The whole list is passed along with the tapped song; what the
                                // true flag means is decided by the listener.
                                pListener.onPlayButtonPressed(holder.itemMI, musicItemList, true);
                        } else {
                                Log.e(TAG, "Listener is null");
                        }
                });
                holder.audio.setOnLongClickListener(v -> {
                        if (pListener != null) {
                                pListener.onItemLongPressed(holder.itemMI);
                        } else {
                                Log.e(TAG, "Listener is null");
                        }
                        // Returning true consumes the long press, so no click fires after it.
                        return true;
                });
                holder.loadingFL.setOnClickListener(v -> {
                        if (pListener != null) {
                                // getAdapterPosition is read at tap time, so it reflects earlier
                                // removals. It can be NO_POSITION (-1) while a layout is pending.
                                pListener.onRemoveButtonPressed(holder.itemMI, DownloadedAdapter.this, holder.getAdapterPosition());
                        } else {
                                Log.e(TAG, "Listener is null");
                        }
                });
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
                super.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public void update(Observable observable, Object data) {
                if (observable instanceof PlaylistHolder) {
                        Log.e(TAG, "update: CustomAdapterList");
                        HashMap map = data instanceof HashMap ? (HashMap) data : null;
                        // Only notifications carrying a HashMap trigger a refresh; any other
                        // payload, including null, is ignored.
                        if (map != null) {
                                // Refreshes every row, because any of them might gain or lose the
                                // current-song highlight.
                                notifyDataSetChanged();
                        }
                }
        }

        /**
         * Removes by index; pos must be inside the list, or remove throws
         * IndexOutOfBoundsException.
         */
        public void removeItem(int pos) {
                musicItemList.remove(pos);
                if (PlaylistHolder.getInstance() != null) {
                        if (PlaylistHolder.getInstance().getItemPlaying() != null
                                && PlaylistHolder.getInstance().getItemPlaying().getSection() == 5) {
                                PlaylistHolder.newInstance(musicItemList);
                        } else if (PlaylistHolder.getInstance().getLastPlaying() != null
                                && PlaylistHolder.getInstance().getLastPlaying().getSection() == 5) {
                                PlaylistHolder.newInstance(musicItemList);
                        }
                }
                // Reporting a one-item range removal animates the row out without rebinding the
                // others; the later rows each move up one place.
                notifyItemRangeRemoved(pos, 1);
        }
}
