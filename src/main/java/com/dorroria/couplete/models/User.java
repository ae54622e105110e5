/*
 * Holds a user profile and passes it between components as a Parcelable. Image URLs are resolved
 * through shared caches. getProfileIconUrl looks up profile_pic in ImageUrlCache and falls back to
 * the raw value, while getStateIcon and getStateIconUrl look up the state_icon key in
 * StateIconCache. Equality and hashing use only id.
 */
package com.dorroria.couplete.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.StateIconCache;

import org.joda.time.DateTime;

public class User implements Parcelable {
    public String id;
    public String gender;
    public String nickname;
    public String status;
    public String phoneNum;

    public String profile_pic;
    public String state_icon;

    public String username;
    public String couple_id;
    public DateTime birthday;

    public int heart_count = 0;

    public User() {
    }

    /**
     * Reads in writeToParcel's order, where phoneNum comes before status and couple_id before
     * heart_count, unlike the field declarations. Both sides must change together.
     */
    private User(Parcel in) {
        this.id = in.readString();
        this.gender = in.readString();
        this.nickname = in.readString();
        this.phoneNum = in.readString();
        this.status = in.readString();
        this.couple_id = in.readString();
        this.heart_count = in.readInt();
        this.profile_pic = in.readString();
        this.state_icon = in.readString();

        this.username = in.readString();
        this.birthday = (DateTime) in.readSerializable();
    }

    public String getProfileIconUrl() {
        // A null from the cache means there is no mapping, so the stored profile_pic value itself
        // is returned, which may also be null.
        String result = ImageUrlCache.getInstance().getImageUrl(profile_pic);
        if (result == null) {
            result = profile_pic;
        }
        return result;
    }

    public String getStateIconUrl() {
        StateIcon icon = getStateIcon();
        // Returns null when the cache has no icon for state_icon.
        return icon != null ? icon.iconUrl : null;
    }

    public StateIcon getStateIcon() {
        return StateIconCache.getInstance().getStateIcon(state_icon);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;

        User user = (User) o;

        // id must be non-null: a null id on this object throws NullPointerException, and hashCode
        // has the same requirement.
        return id.equals(user.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.gender);
        dest.writeString(this.nickname);
        dest.writeString(this.phoneNum);
        dest.writeString(this.status);
        dest.writeString(this.couple_id);
        dest.writeInt(this.heart_count);
        dest.writeString(this.profile_pic);
        dest.writeString(this.state_icon);

        dest.writeString(this.username);
        // birthday is the only serialized field, and a null birthday round-trips as null.
        dest.writeSerializable(this.birthday);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
