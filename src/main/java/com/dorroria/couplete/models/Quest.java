/*
 * A quest as parsed from the server, handed between screens as a Parcelable. The Parcel
 * constructor reads the fields in the same order writeToParcel writes them, so the two must change
 * together. A null cover_urls list or posted_at is written as a null and read back as null.
 */
package com.dorroria.couplete.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.joda.time.DateTime;

/**
 * One quest (event) from the server. type selects how QuestFragment shows it; progress is kept
 * up to date from the server's progress map, keyed by type.
 */
public class Quest implements Parcelable {
    public String id;
    public String type;
    public String banner_url;
    public List<String> cover_urls;
    public DateTime posted_at;
    /**
     * Starts at 0 until a progress value is set.
     */
    public int progress = 0;

    public Quest() {
    }

    private Quest(Parcel in) {
        this.id = in.readString();
        this.type = in.readString();
        this.banner_url = in.readString();
        // A list written as null by writeStringList comes back as null here, not as an empty list.
        this.cover_urls = in.createStringArrayList();
        // Joda's DateTime is Serializable, so it travels as a serialized object; this cast relies
        // on writeToParcel having written a DateTime or null.
        this.posted_at = (DateTime) in.readSerializable();
        this.progress = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.type);
        dest.writeString(this.banner_url);
        dest.writeStringList(this.cover_urls);
        dest.writeSerializable(this.posted_at);
        dest.writeInt(this.progress);
    }

    public static final Parcelable.Creator<Quest> CREATOR = new Parcelable.Creator<Quest>() {
        public Quest createFromParcel(Parcel source) {
            return new Quest(source);
        }

        public Quest[] newArray(int size) {
            return new Quest[size];
        }
    };
}
