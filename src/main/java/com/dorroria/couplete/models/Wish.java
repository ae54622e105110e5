/*
 * Plain data model for one wish item, with public fields that callers set directly. Two wishes
 * count as equal when they have the same non-null title, and hashCode is kept consistent with that
 * rule. Parceling writes and reads the fields in one fixed order, and both sides must keep that
 * order. reviewList is not part of the parcel, so a Wish read back from a Parcel has a null
 * reviewList.
 */
package com.dorroria.couplete.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Type starts at -1, the same value as WISH_TYPE_ALL, until a caller assigns one of the constants
 * below.
 */
@SuppressWarnings("serial")
public class Wish implements Parcelable {

	public static final int
		WISH_TYPE_ALL = -1,
		WISH_TYPE_PLACE = 0,
		WISH_TYPE_MOVIE = 1,
		WISH_TYPE_SHOP = 2,
		WISH_TYPE_CUSTOM = 3,
		WISH_TYPE_FOOD = 4,
		WISH_TYPE_FESTIVAL = 5,
		WISH_TYPE_TRAVEL = 6,
		WISH_TYPE_PERFORMANCE = 7;
	
	public String id;					// 위시 아이디
	public int type = -1;				// 위시 타입
	public String imgThumb;				// 위시 썸네일 이미지
	public String imgOriginal;			// 위시 원본 이미지
	public String imgBanner;			// 위시 배너 이미지
	public String detailLink;	// 디테일 정보 제공하는 사이트 주소
	public String title;				// 위시 타이틀
	public String description;			// 위시 상세 설명
	public DateTime date;				// 위시 날짜
	public DateTime dateDone;			// 위시를 완료한 날짜
	public boolean isDone = false;		// 위시가 끝났는지 여부
    public boolean isPlaceHolder = false; // 플레이스홀더인지
	public int count = 0;				// 위시 개수
	public double latitude;
	public double longitude;
	public double rating;
	public ArrayList<Review> reviewList;
	
	@Override
	public boolean equals(Object o) {
		boolean isEqual = this == o;

		if (!isEqual) {
			if (!(o instanceof Wish)) { isEqual = false; }
			else {
				Wish wish = (Wish) o;
				isEqual = this.title != null && this.title.equals(wish.title);
			}
		}

		return isEqual;
	}

	@Override
	public int hashCode() {
		if (this.title != null) {
			return this.title.hashCode();
		}
		else {
			return super.hashCode();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(type);
		dest.writeString(imgThumb);
		dest.writeString(imgOriginal);
		dest.writeString(imgBanner);
		dest.writeString(detailLink);
		dest.writeString(title);
		dest.writeString(description);
		// Joda DateTime is Serializable, so it goes through writeSerializable and is cast back on
		// read, and a null is written and read as null.
		dest.writeSerializable(date);
		dest.writeSerializable(dateDone);
		// Booleans travel as one byte each, 1 or 0, and are decoded as any non-zero byte meaning
		// true.
		dest.writeByte((byte) (isDone ? 1 : 0));
		dest.writeByte((byte) (isPlaceHolder ? 1 : 0));
		dest.writeInt(count);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeDouble(rating);
	}

	public static final Parcelable.Creator<Wish> CREATOR = new Parcelable.Creator<Wish>() {
		public Wish createFromParcel(Parcel source) {
			return new Wish(source);
		}

		public Wish[] newArray(int size) {
			return new Wish[size];
		}
	};

	private Wish(Parcel in) {
		// The reads must match writeToParcel field for field and in the same order, or every later
		// value is read from the wrong offset.
		id = in.readString();
		type = in.readInt();
		imgThumb = in.readString();
		imgOriginal = in.readString();
		imgBanner = in.readString();
		detailLink = in.readString();
		title = in.readString();
		description = in.readString();
		date = (DateTime) in.readSerializable();
		dateDone = (DateTime) in.readSerializable();
		isDone = in.readByte() != 0;
        isPlaceHolder = in.readByte() != 0;
		count = in.readInt();
		latitude = in.readDouble();
		longitude = in.readDouble();
		rating = in.readDouble();
	}

	public Wish() {}
}
