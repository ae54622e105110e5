/*
 * Represents one story with a type code, place, text, date, posting time, thumbnail, photos and
 * comments. Stories sort by date and then by posting time, and two stories are equal when their
 * ids match. Stories are passed between components as a Parcelable, and comment_count is parceled
 * but the comments list is not.
 */
package com.dorroria.couplete.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class Story implements Comparable<Story>, Parcelable {
    public static final int TYPE_PLACE = 0;
    public static final int TYPE_MOVIE = 1;
    public static final int TYPE_SHOP = 2;
    public static final int TYPE_ETC = 3;
    public static final int TYPE_FOOD = 4;
    public static final int TYPE_FESTIVAL = 5;
    public static final int TYPE_PERFORMANCE = 6;
    public static final int TYPE_TRAVEL = 7;

    public String id;
    public String owner;
    public int type;
    public String place;
    public String title;
    public String description;
    /**
     * date and posted_at default to construction time, so compareTo works on a fresh story. If
     * this.date or this.posted_at is later set to null, compareTo throws NullPointerException.
     */
    public DateTime date = new DateTime();
    public DateTime posted_at = new DateTime();
    public String thumb_url;
    /**
     * photos starts as an empty list, which the Parcel constructor fills in place.
     */
    public List<Photo> photos = new ArrayList<>();

    /**
     * comments starts null and is not written to the parcel, so an unparceled story has comments
     * null.
     */
    public List<Comment> comments;
    public int comment_count = 0;

    public Story() {
    }

    @Override
    public int compareTo(@NonNull Story another) {
        // Earlier dates sort first. Only when both date instants are identical does the earlier
        // posted_at decide the order.
        int result = this.date.compareTo(another.date);
        if (result == 0) {
            result = this.posted_at.compareTo(another.posted_at);
        }
        return result;
    }

    /**
     * Field order must mirror writeToParcel exactly; here place comes after description, as it
     * does when written.
     */
    private Story(Parcel in) {
        this.id = in.readString();
        this.owner = in.readString();
        this.type = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.place = in.readString();
        this.thumb_url = in.readString();
        this.comment_count = in.readInt();
        this.date = (DateTime) in.readSerializable();
        this.posted_at = (DateTime) in.readSerializable();
        // readTypedList rebuilds each photo through Photo.CREATOR and appends it into the list
        // created by the field initializer.
        in.readTypedList(this.photos, Photo.CREATOR);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Story) {
            try {
                // A null this.id makes the call throw, which is caught and yields false.
                return this.id.equals(((Story) o).id);
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Unlike equals, this throws NullPointerException when id is null.
        return this.id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.owner);
        dest.writeInt(this.type);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.place);
        dest.writeString(this.thumb_url);
        dest.writeInt(this.comment_count);
        dest.writeSerializable(this.date);
        dest.writeSerializable(this.posted_at);
        dest.writeTypedList(this.photos);
    }

    public static final Parcelable.Creator<Story> CREATOR = new Parcelable.Creator<Story>() {
        public Story createFromParcel(Parcel source) {
            return new Story(source);
        }

        public Story[] newArray(int size) {
            return new Story[size];
        }
    };

    @Override
    public String toString() {
        // Includes photos through the list's own toString, so the output grows with the photo
        // count.
        return "Story{" +
                "id='" + id + '\'' +
                ", description='" + description + '\'' +
                ", thumb_url='" + thumb_url + '\'' +
                ", photos=" + photos +
                '}';
    }
}
