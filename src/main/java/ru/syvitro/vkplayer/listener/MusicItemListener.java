package ru.syvitro.vkplayer.listener;

import java.util.List;

import ru.syvitro.vkplayer.adapter.DownloadedAdapter;
import ru.syvitro.vkplayer.model.MusicItem;

/**
 * Row actions of the music lists, handled by the activity that hosts them.
 */
public interface MusicItemListener {
    void onPlayButtonPressed(MusicItem item, List<MusicItem> list, boolean isDownloaded);

    void onItemLongPressed(MusicItem item);

    void onDownloadButtonPressed(MusicItem item);

    void onRemoveButtonPressed(MusicItem item, DownloadedAdapter adapter, int position);
}
