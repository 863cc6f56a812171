package ru.syvitro.vkplayer.model;

/**
 * A playlist read from the audio page: its owner, its id and its title.
 */
public class PlayList {
    private String ownerID;
    private String id;
    private String title;

    public String getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
