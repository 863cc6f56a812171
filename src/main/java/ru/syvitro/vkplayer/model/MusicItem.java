/*
 * Holds one track's fields and lets Android pass it between components as a Parcelable.
 * writeToParcel writes seven strings and then two ints. The Parcel constructor reads them back in
 * the same order, because a Parcel carries no field names. CREATOR is the entry point the platform
 * uses to rebuild an item from a Parcel.
 */
package ru.syvitro.vkplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track. url is the remote address, uri the local file of a downloaded track ("" when none),
 * duration is in seconds as a numeric string, _id the row position and section the list it came from.
 */
public class MusicItem implements Parcelable {
    private String id;
    private String owner_id;
    private String artist;
    private String title;
    /**
     * Defaults to "0", so a track built without a duration still holds a numeric string.
     */
    private String duration = "0";
    /**
     * url and uri start empty, not null, until set. writeString and readString keep whatever is
     * stored, so a null set later comes back as null.
     */
    private String url = "";
    private String uri = "";
    private int _id;
    private int section;

    public MusicItem() {
    }

    /**
     * Reads each field in exactly the order writeToParcel wrote it. Adding a field means adding it
     * at the same place in both methods, or every later field is read from the wrong slot.
     */
    protected MusicItem(Parcel in) {
        id = in.readString();
        owner_id = in.readString();
        artist = in.readString();
        title = in.readString();
        duration = in.readString();
        url = in.readString();
        uri = in.readString();
        _id = in.readInt();
        section = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(owner_id);
        dest.writeString(artist);
        dest.writeString(title);
        dest.writeString(duration);
        dest.writeString(url);
        dest.writeString(uri);
        dest.writeInt(_id);
        dest.writeInt(section);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild items; newArray lets it build typed
     * arrays of them.
     */
    public static final Creator<MusicItem> CREATOR = new Creator<MusicItem>() {
        @Override
        public MusicItem createFromParcel(Parcel in) {
            return new MusicItem(in);
        }

        @Override
        public MusicItem[] newArray(int size) {
            return new MusicItem[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwner_id() {
        return owner_id;
    }

    public void setOwner_id(String owner_id) {
        this.owner_id = owner_id;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }
}
