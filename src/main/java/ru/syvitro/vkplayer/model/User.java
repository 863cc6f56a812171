package ru.syvitro.vkplayer.model;

/**
 * A friend: id, name shown as title, and photo url.
 */
public class User {
    private final String id;
    private final String title;
    private final String photo;

    public User(String id, String title, String photo) {
        this.id = id;
        this.title = title;
        this.photo = photo;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPhoto() {
        return photo;
    }
}
