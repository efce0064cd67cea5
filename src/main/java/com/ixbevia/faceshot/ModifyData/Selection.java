/*
 * Parcelable drawing record holding a path plus color, layer, type and order integers.
 * writeToParcel and the Parcel constructor share one field sequence, so any change must be made in
 * both.
 */
package com.ixbevia.faceshot.ModifyData;

import android.os.Parcel;
import android.os.Parcelable;

public class Selection implements Parcelable {
	public PathSerializable path;
	public int color;
	public int layer;
	public int type;
	public int order;

	/**
	 * Defaults: color -1 is opaque white as an Android ARGB int, and type starts at 1.
	 */
	public Selection() {
		path = new PathSerializable();
		color = -1;
		layer = 0;
		type = 1;
		order = 0;
	}

	protected Selection(Parcel in) {
		path = in.readParcelable(PathSerializable.class.getClassLoader());
		color = in.readInt();
		layer = in.readInt();
		type = in.readInt();
		order = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(path, flags);
		dest.writeInt(color);
		dest.writeInt(layer);
		dest.writeInt(type);
		dest.writeInt(order);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Selection> CREATOR = new Creator<Selection>() {
		@Override
		public Selection createFromParcel(Parcel in) {
			return new Selection(in);
		}

		@Override
		public Selection[] newArray(int size) {
			return new Selection[size];
		}
	};
}
