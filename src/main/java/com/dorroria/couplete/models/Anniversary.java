/*
 * Holds one anniversary entry (title, date, dday and passed counts, repeat and type codes) so it
 * can be sorted by dday and passed between Android components as a Parcelable. The private Parcel
 * constructor, reached through CREATOR, rebuilds an object from what writeToParcel wrote, so both
 * must handle fields in the same order.
 */
package com.dorroria.couplete.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

public class Anniversary implements Comparable<Anniversary>, Parcelable {
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_WEEKLY = 1;
    public static final int REPEAT_MONTHLY = 2;
    public static final int REPEAT_YEARLY = 3;

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_BIRTHDAY = 1;

    public String id;
    public String title;
    public DateTime date;
    public int dday;
    public int passed;

    public int repeat = REPEAT_NONE;
    public int type = TYPE_NORMAL;
    public boolean editable = true;

    public Anniversary() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change on one side alone
     * would shift every later value.
     */
    private Anniversary(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        // The date travels as a Java-serialized object, and a null date is written and read back
        // as null.
        this.date = (DateTime) in.readSerializable();
        this.dday = in.readInt();
        this.passed = in.readInt();
        this.repeat = in.readInt();
        this.type = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeSerializable(this.date);
        dest.writeInt(this.dday);
        dest.writeInt(this.passed);
        dest.writeInt(this.repeat);
        dest.writeInt(this.type);
    }

    public static final Parcelable.Creator<Anniversary> CREATOR = new Parcelable.Creator<Anniversary>() {
        public Anniversary createFromParcel(Parcel source) {
            return new Anniversary(source);
        }

        public Anniversary[] newArray(int size) {
            return new Anniversary[size];
        }
    };

    @Override
    public int compareTo(Anniversary another) {
        // Sorts by dday in descending order. For example, with this.dday 3 and another.dday 10 the
        // result is 7, so this entry comes after the other. Values whose difference exceeds the
        // int range would wrap and invert the order.
        return another.dday - dday;
    }
}
