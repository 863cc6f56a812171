package ru.syvitro.vkplayer.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import ru.syvitro.vkplayer.model.MusicItem;
import ru.syvitro.vkplayer.cons.Constant;

/**
 * The list that plays, what plays in it and what played last. Every change of what plays is sent
 * to the observers (the list adapters) with a HashMap payload.
 */
public class PlaylistHolder extends Observable {
    private static PlaylistHolder instance;

    private List<MusicItem> playlist = new ArrayList<>();
    private List<MusicItem> shuffled = new ArrayList<>();
    private boolean shuffle;
    private int currentPlaying = -1;
    private MusicItem itemPlaying;
    private MusicItem lastPlaying;
    private int sectionDialog;
    private boolean playlistOpen;

    public static PlaylistHolder getInstance() {
        return instance;
    }

    /**
     * Sets the list to play from; what plays, the modes and the observers stay.
     */
    public static PlaylistHolder newInstance(List<MusicItem> list) {
        if (instance == null) {
            instance = new PlaylistHolder();
        }
        if (list != instance.playlist || list.size() != instance.shuffled.size()) {
            instance.playlist = list;
            instance.shuffle();
        }
        return instance;
    }

    private void shuffle() {
        shuffled = new ArrayList<>(playlist);
        Collections.shuffle(shuffled);
    }

    public List<MusicItem> getPlaylist() {
        return shuffle ? shuffled : playlist;
    }

    /**
     * Adds a page of items; those that the list already holds (the adapter may share it) stay once.
     */
    public void addInPlaylist(List<MusicItem> list) {
        for (MusicItem item : list) {
            if (!playlist.contains(item)) {
                playlist.add(item);
            }
        }
        shuffle();
    }

    public void setShuffleMode(boolean shuffle) {
        this.shuffle = shuffle;
    }

    /**
     * Position in getPlaylist() of the item whose _id was set last, -1 when it is not there.
     */
    public int getCurrentPlaying() {
        List<MusicItem> list = getPlaylist();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).get_id() == currentPlaying) {
                return i;
            }
        }
        return -1;
    }

    public void setCurrentPlaying(int _id) {
        currentPlaying = _id;
    }

    public void setItemPlaying(MusicItem item) {
        itemPlaying = item;
        lastPlaying = item;
        currentPlaying = item.get_id();
        notifyChange();
    }

    public MusicItem getItemPlaying() {
        return itemPlaying;
    }

    public MusicItem getLastPlaying() {
        return lastPlaying;
    }

    public void setStopped() {
        itemPlaying = null;
        notifyChange();
    }

    /**
     * Section of the list that plays, or -1 before anything played.
     */
    public int getSection() {
        return lastPlaying == null ? -1 : lastPlaying.getSection();
    }

    public int getSectionDialog() {
        return sectionDialog;
    }

    public void setSectionDialog(int sectionDialog) {
        this.sectionDialog = sectionDialog;
    }

    public boolean isPlaylistOpen() {
        return playlistOpen;
    }

    public void setPlaylistOpen(boolean playlistOpen) {
        this.playlistOpen = playlistOpen;
    }

    private void notifyChange() {
        HashMap<String, Integer> data = new HashMap<>();
        data.put(Constant.tag_position, currentPlaying);
        setChanged();
        notifyObservers(data);
    }
}
