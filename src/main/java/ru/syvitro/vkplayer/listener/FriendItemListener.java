/*
 * Callback for a tap on a friend row, given the list and the position.
 */
package ru.syvitro.vkplayer.listener;

import java.util.List;

import ru.syvitro.vkplayer.model.User;

public interface FriendItemListener {
    void onFriendItemClick(List<User> items, int position);
}
