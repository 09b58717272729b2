/*
 * Realm-persisted mirror of RingModel: fromRingModel copies a plain model into this object, and
 * RingModel.fromRealm copies the values back out through the fetch methods. Both classes carry the
 * same thirteen fields, so a field added to one class has to be added to both copy methods and to
 * RingModel's parcel code.
 */
package kr.co.pridera.ringmaker.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

/**
 * RingModel Realm Object
 */
public class RealmRingModel extends RealmObject {
    /**
     * These package-private fields form the stored columns. size and dateModified are boxed Longs
     * and may be null, while the four booleans default to false.
     */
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
     * Getter & Setter
     */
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

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isPlayable() {
        return playable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum(){
        return album;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDateModified(Long dateModified) {
        this.dateModified = dateModified;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setPlayable(boolean playable) {
        this.playable = playable;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album){
        this.album = album;
    }

    /**
     * When Realm creates its generated proxy subclass, this branch attaches the object to its
     * Realm context; instances made with plain new skip it.
     */
    public RealmRingModel() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * RingModel Object -> Realm Object
     */
    public void fromRingModel(RingModel model) {
        // Copies all thirteen values without checking model for null, so a null argument throws
        // NullPointerException. The values go through the setters, so a subclass that overrides
        // them receives every write.
        this.setTitle(model.getTitle());
        this.setArtist(model.getArtist());
        this.setAlbum(model.getAlbum());
        this.setPath(model.getPath());
        this.setDisplayName(model.getDisplayName());
        this.setSize(model.getSize());
        this.setDateModified(model.getDateModified());
        this.setMimeType(model.getMimeType());
        this.setUri(model.getUri());
        this.setSelected(model.isSelected());
        this.setFavorite(model.isFavorite());
        this.setHidden(model.isHidden());
        this.setPlayable(model.isPlayable());
    }


    /**
     * Each fetch method calls the matching getter instead of reading the field directly, so a
     * subclass that overrides the getter, such as a Realm proxy, supplies the value;
     * RingModel.fromRealm reads only through these methods.
     */
    public String fetchDisplayName() {
        return this.getDisplayName();
    }

    public String fetchMimeType() {
        return this.getMimeType();
    }

    public Long fetchSize() {
        return this.getSize();
    }

    public String fetchPath() {
        return this.getPath();
    }

    public Long fetchDateModified() {
        return this.getDateModified();
    }

    public String fetchUri() {
        return this.getUri();
    }

    public String fetchTitle() {
        return this.getTitle();
    }

    public String fetchArtist() {
        return this.getArtist();
    }

    public String fetchAlbum(){
        return  this.getAlbum();
    }

    /**
     * The boolean fetchers follow the same rule and return false for a value that was never set.
     */
    public boolean fetchFavorite() {
        return this.isFavorite();
    }
    public boolean fetchPlayable() {
        return this.isPlayable();
    }
    public boolean fetchHidden() {
        return this.isHidden();
    }

    public boolean fetchSelected(){
        return this.isSelected();
    }

}
