/*
 * Callback receiving the full playlist list and the tapped row's position.
 */
package ru.syvitro.vkplayer.listener;

import java.util.List;

import ru.syvitro.vkplayer.model.PlayList;

public interface PlaylistItemListener {
    void onPlaylistItemClick(List<PlayList> items, int position);
}
