/*
 * Represents one message with sender, time, type code and optional extra, plus read, sending and
 * removed flags. Messages still being sent sort last, and the rest follow time order. Two messages
 * are equal when their ids match. The Parcel constructor reads fields in writeToParcel order, and
 * copyValueOf overwrites this object with another's content.
 */
package com.dorroria.couplete.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.joda.time.DateTime;

public class StateMessage implements Comparable<StateMessage>, Parcelable {
    public static final int TYPE_PLAIN = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_BIG_STICKER = 2;

    public static final int ME = 0;
    public static final int PARTNER = 1;

    public String id;
    public String senderId;
    /**
     * Defaults to the creation time, so a message without a set time sorts as current.
     */
    public DateTime dateTime = new DateTime();
    public int who = ME;

    public int type = TYPE_PLAIN;
    public String msg;
    public String extra = null;

    public boolean isRead = false;
    public boolean isSending = false;
    public boolean isRemoved = false;

    public StateMessage() {
    }

    private StateMessage(Parcel in) {
        this.id = in.readString();
        this.senderId = in.readString();
        this.msg = in.readString();
        this.dateTime = (DateTime) in.readSerializable();
        this.who = in.readInt();
        this.type = in.readInt();
        this.extra = in.readString();
        this.isRead = in.readByte() != 0;
        this.isSending = in.readByte() != 0;
        this.isRemoved = in.readByte() != 0;
    }

    /**
     * Copies every field except isSending and isRemoved, which keep this object's values. dateTime
     * is shared by reference; joda DateTime is immutable.
     */
    public void copyValueOf(StateMessage another) {
        this.id = another.id;
        this.senderId = another.senderId;
        this.dateTime = another.dateTime;
        this.who = another.who;
        this.type = another.type;
        this.msg = another.msg;
        this.extra = another.extra;
        this.isRead = another.isRead;
    }

    @Override
    public int compareTo(@NonNull StateMessage another) {
        int result = 1;
        if (another != null) {
            if (this.dateTime == null) {
                this.dateTime = new DateTime();
            }
            if (another.dateTime == null) {
                another.dateTime = new DateTime();
            }
            // A sending message sorts after a non-sending one: sending this against sent another
            // gives 1, and the reverse gives -1. When both have the same sending state, the
            // earlier dateTime sorts first.
            if (isSending && !another.isSending) {
                result = 1;
            } else if (!isSending && another.isSending) {
                result = -1;
            } else {
                result = this.dateTime.compareTo(another.dateTime);
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o instanceof StateMessage) {
            try {
                // If this.id is null the call throws NullPointerException, which is caught, and
                // the result falls back to identity comparison.
                result = this.id.equals(((StateMessage) o).id);
            } catch (Exception e) {
                result = super.equals(o);
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Falls back to the identity hash when id is null, in step with the identity fallback in
        // equals.
        return this.id != null ? this.id.hashCode() : super.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.senderId);
        dest.writeString(this.msg);
        dest.writeSerializable(this.dateTime);
        dest.writeInt(this.who);
        dest.writeInt(this.type);
        dest.writeString(this.extra);
        // Flags go out as single bytes and are read back as non-zero checks.
        dest.writeByte(this.isRead ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSending ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isRemoved ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<StateMessage> CREATOR = new Parcelable.Creator<StateMessage>() {
        public StateMessage createFromParcel(Parcel source) {
            return new StateMessage(source);
        }

        public StateMessage[] newArray(int size) {
            return new StateMessage[size];
        }
    };
}
