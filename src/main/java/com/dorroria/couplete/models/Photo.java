package com.dorroria.couplete.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

/**
 * One photo of a story or a chat. url is the URL-encoded S3 key. Equal by id, or by url when the
 * id is not set yet (a photo just uploaded).
 */
@SuppressWarnings("serial")
public class Photo implements Parcelable, Serializable {
    public String id;
    public String url;
    public int comment_count = 0;

    /**
     * Not written to the parcel nor serialized, like Story.comments.
     */
    public transient List<Comment> comments;

    /**
     * Back reference to the owning story. Not written to the parcel nor serialized, so writing a
     * story does not recurse; null after unparcelling.
     */
    public transient Story story;

    public Photo() {
    }

    private Photo(Parcel in) {
        this.id = in.readString();
        this.url = in.readString();
        this.comment_count = in.readInt();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Photo)) return false;
        Photo photo = (Photo) o;
        if (this.id != null) return this.id.equals(photo.id);
        return photo.id == null && this.url != null && this.url.equals(photo.url);
    }

    @Override
    public int hashCode() {
        if (this.id != null) return this.id.hashCode();
        return this.url != null ? this.url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.url);
        dest.writeInt(this.comment_count);
    }

    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
