/*
 * Plain Parcelable copy of a ring entry that can travel between Android components. It is built
 * either with the full constructor, or empty and then filled by fromRealm. writeToParcel and the
 * Parcel constructor must handle the thirteen values in the same order, with a read call that
 * matches each write call.
 */
package kr.co.pridera.ringmaker.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RingModel implements Parcelable {
    String title;
    String artist;
    String album;
    String path;
    String displayName;
    Long size;
    Long dateModified;
    String mimeType;
    String uri;
    boolean selected;
    boolean favorite;
    boolean hidden;
    boolean playable;


    /**
     * Android calls CREATOR to rebuild single instances and arrays when the parcel is unpacked.
     */
    public static final Parcelable.Creator<RingModel> CREATOR = new Parcelable.Creator<RingModel>() {
        @Override
        public RingModel createFromParcel(Parcel source) {
            return new RingModel(source);
        }

        @Override
        public RingModel[] newArray(int size) {
            return new RingModel[size];
        }
    };

    /**
     * Reads each value in the order writeToParcel writes it; a mismatch mixes up fields without
     * any error instead of failing.
     */
    protected RingModel(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        path = in.readString();
        displayName = in.readString();
        // readValue pairs with writeValue, which stores a type tag ahead of the Long, so a null
        // size or dateModified comes back as null instead of failing.
        size = (Long) in.readValue(Long.class.getClassLoader());
        dateModified = (Long) in.readValue(Long.class.getClassLoader());
        mimeType = in.readString();
        uri = in.readString();
        // Booleans travel as single bytes, and any nonzero byte reads as true: the 1 written for a
        // selected ring gives selected true, and 0 gives false.
        selected = in.readByte() != 0;
        favorite = in.readByte() != 0;
        hidden = in.readByte() != 0;
        playable = in.readByte() != 0;
    }
    /**
     * Leaves every field null or false; fromRealm can fill it afterwards.
     */
    public RingModel() {

    }

    public RingModel(String title, String artist, String album, String path, String displayName, Long size, Long dateModified, String mimeType, String uri, boolean selected, boolean favorite, boolean hidden, boolean playable) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.path = path;
        this.displayName = displayName;
        this.size = size;
        this.dateModified = dateModified;
        this.mimeType = mimeType;
        this.uri = uri;
        this.selected = selected;
        this.favorite = favorite;
        this.hidden = hidden;
        this.playable = playable;
    }

    /**
     * Realm Object -> RingModel Object
     */
    public void fromRealm(RealmRingModel realmModel) {
        // Reads only through the fetch methods, which go via the getters, and does not check
        // realmModel for null, so a null argument throws NullPointerException.
        this.title = realmModel.fetchTitle();
        this.artist = realmModel.fetchArtist();
        this.album = realmModel.fetchAlbum();
        this.path = realmModel.fetchPath();
        this.displayName = realmModel.fetchDisplayName();
        this.size = realmModel.fetchSize();
        this.dateModified = realmModel.fetchDateModified();
        this.mimeType = realmModel.fetchMimeType();
        this.uri = realmModel.fetchUri();
        this.selected = realmModel.fetchSelected();
        this.favorite = realmModel.fetchFavorite();
        this.hidden = realmModel.fetchHidden();
        this.playable = realmModel.fetchPlayable();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    public Long getDateModified() {
        return dateModified;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist(){
        return artist;
    }

    public String getAlbum(){
        return album;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isPlayable() {
        return playable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isSelected(){
        return selected;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.path);
        dest.writeString(this.displayName);
        // writeValue is used instead of writeLong so that a null Long can still be written.
        dest.writeValue(this.size);
        dest.writeValue(this.dateModified);
        dest.writeString(this.mimeType);
        dest.writeString(this.uri);
        // Each flag is written as 1 or 0 and decoded with != 0 in the Parcel constructor.
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.favorite ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hidden ? (byte) 1 : (byte) 0);
        dest.writeByte(this.playable ? (byte) 1 : (byte) 0);
    }
}
