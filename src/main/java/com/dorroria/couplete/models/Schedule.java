/*
 * Describes one calendar entry: whose it is, a from/to time span, text, repeat and alarm codes,
 * and day flags for schedules, sex, menstruation, holidays and anniversaries. Equality and hashing
 * use only id. The copy constructor duplicates every field. The private Parcel constructor,
 * reached via CREATOR, reads fields in the order writeToParcel writes them.
 */
package com.dorroria.couplete.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

public class Schedule implements Parcelable {
    /**
     * The three code groups use separate ranges: 0-3 for type, 16-20 for repeat and 32-38 for
     * alarm. A value from the wrong group therefore matches none of the expected constants.
     */
    public static final int TYPE_COUPLE = 0;
    public static final int TYPE_ME = 1;
    public static final int TYPE_PARTNER = 2;
    public static final int TYPE_HOLIDAY = 3;

    public static final int REPEAT_NONE = 16;
    public static final int REPEAT_DAILY = 17;
    public static final int REPEAT_WEEKLY = 18;
    public static final int REPEAT_MONTHLY = 19;
    public static final int REPEAT_YEARLY = 20;

    public static final int ALARM_NONE = 32;
    public static final int ALARM_ONTIME = 33;
    public static final int ALARM_MINUTE_5 = 34;
    public static final int ALARM_MINUTE_15 = 35;
    public static final int ALARM_MINUTE_30 = 36;
    public static final int ALARM_HOUR = 37;
    public static final int ALARM_DAY = 38;

    public String id;
    public int type = TYPE_COUPLE;
    public DateTime dateFrom;
    public DateTime dateTo;
    public String title;
    public String description;

    public int repeat = REPEAT_NONE;
    public int alarm = ALARM_NONE;

    public boolean scheduleExist = false;
    public boolean sexExist = false;
    public boolean menseExist = false;
    public boolean isHoliday = false;
    public boolean isSubHoliday = false;
    public boolean isAnniversary = false;

    public Schedule() {
    }

    /**
     * Copies references. The DateTime values are shared between both objects, but joda DateTime is
     * immutable, so one copy cannot alter the other's times.
     */
    public Schedule(Schedule schedule) {
        this.id = schedule.id;
        this.type = schedule.type;
        this.dateFrom = schedule.dateFrom;
        this.dateTo = schedule.dateTo;
        this.title = schedule.title;
        this.description = schedule.description;
        this.repeat = schedule.repeat;
        this.alarm = schedule.alarm;
        this.scheduleExist = schedule.scheduleExist;
        this.sexExist = schedule.sexExist;
        this.menseExist = schedule.menseExist;
        this.isHoliday = schedule.isHoliday;
        this.isSubHoliday = schedule.isSubHoliday;
        this.isAnniversary = schedule.isAnniversary;
    }

    private Schedule(Parcel in) {
        this.id = in.readString();
        this.type = in.readInt();
        // A null dateFrom or dateTo was written as a null serializable and reads back as null.
        this.dateFrom = (DateTime) in.readSerializable();
        this.dateTo = (DateTime) in.readSerializable();
        this.title = in.readString();
        this.description = in.readString();
        this.repeat = in.readInt();
        this.alarm = in.readInt();
        // Each boolean travels as a single byte, and any non-zero byte reads as true.
        this.scheduleExist = in.readByte() != 0;
        this.sexExist = in.readByte() != 0;
        this.menseExist = in.readByte() != 0;
        this.isHoliday = in.readByte() != 0;
        this.isSubHoliday = in.readByte() != 0;
        this.isAnniversary = in.readByte() != 0;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Schedule)) return false;
        Schedule schedule = (Schedule) o;
        // Two schedules are equal when their ids are equal or both null. Every other field is
        // ignored, so an edited copy still equals its original.
        return !(id != null ? !id.equals(schedule.id) : schedule.id != null);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0, so all schedules without an id share one hash
        // value.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.type);
        // DateTime is written as a serialized object, which the Parcel constructor casts back in
        // the same position.
        dest.writeSerializable(this.dateFrom);
        dest.writeSerializable(this.dateTo);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeInt(this.repeat);
        dest.writeInt(this.alarm);
        // Each flag is written as 1 or 0. The six bytes must stay in the order the Parcel
        // constructor reads them.
        dest.writeByte(this.scheduleExist ? (byte) 1 : (byte) 0);
        dest.writeByte(this.sexExist ? (byte) 1 : (byte) 0);
        dest.writeByte(this.menseExist ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isHoliday ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSubHoliday ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isAnniversary ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<Schedule> CREATOR = new Parcelable.Creator<Schedule>() {
        public Schedule createFromParcel(Parcel source) {
            return new Schedule(source);
        }

        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };

}
