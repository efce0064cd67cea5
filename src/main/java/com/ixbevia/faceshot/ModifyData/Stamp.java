/*
 * Parcelable stamp record with alpha, size, order and source and destination points. The three
 * ints are written before the two points, and the Parcel constructor reads them back in that same
 * order.
 */
package com.ixbevia.faceshot.ModifyData;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

public class Stamp implements Parcelable {
	public int alpha;
	public int size;
	public int order;
	public Point pointSource;
	public Point pointDest;

	/**
	 * Alpha 255 means fully opaque, and both points start at the origin.
	 */
	public Stamp() {
		alpha = 255;
		size = 5;
		order = 0;
		pointSource = new Point(0, 0);
		pointDest = new Point(0, 0);
	}

	protected Stamp(Parcel in) {
		alpha = in.readInt();
		size = in.readInt();
		order = in.readInt();
		// Points are read with Point's class loader to match writeParcelable in writeToParcel.
		pointSource = in.readParcelable(Point.class.getClassLoader());
		pointDest = in.readParcelable(Point.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(alpha);
		dest.writeInt(size);
		dest.writeInt(order);
		dest.writeParcelable(pointSource, flags);
		dest.writeParcelable(pointDest, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Stamp> CREATOR = new Creator<Stamp>() {
		@Override
		public Stamp createFromParcel(Parcel in) {
			return new Stamp(in);
		}

		@Override
		public Stamp[] newArray(int size) {
			return new Stamp[size];
		}
	};
}
