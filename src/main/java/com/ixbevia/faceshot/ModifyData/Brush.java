package com.ixbevia.faceshot.ModifyData;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One brush stroke. Parcelable; writeToParcel and the Parcel constructor keep the same field order.
 */
public class Brush implements Parcelable {
	public PathSerializable path;
	public int sizeBrush;
	public int color;
	public int order;

	public Brush() {
		path = new PathSerializable();
		sizeBrush = 5;
		color = -1;
		order = 0;
	}

	/**
	 * Reads in the exact order written: path, sizeBrush, color, order.
	 */
	protected Brush(Parcel in) {
		path = in.readParcelable(PathSerializable.class.getClassLoader());
		sizeBrush = in.readInt();
		color = in.readInt();
		order = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(path, flags);
		dest.writeInt(sizeBrush);
		dest.writeInt(color);
		dest.writeInt(order);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Brush> CREATOR = new Creator<Brush>() {
		@Override
		public Brush createFromParcel(Parcel in) {
			return new Brush(in);
		}

		@Override
		public Brush[] newArray(int size) {
			return new Brush[size];
		}
	};
}
