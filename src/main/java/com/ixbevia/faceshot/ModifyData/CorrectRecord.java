/*
 * Stores seven correction integers and a changed flag, and passes them through Parcels. hashCode
 * hashes the same seven fields that equals compares, so equal records also hash alike. setData
 * copies those seven fields too, which leaves the copy equal to its source while its own changed
 * flag keeps whatever it held.
 */
package com.ixbevia.faceshot.ModifyData;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Colour-correction values of the result page. equals compares the seven values, not changed.
 */
public class CorrectRecord implements Parcelable {
	public int sharp;
	public int bright;
	public int contrast;
	public int saturation;
	public int color_r;
	public int color_g;
	public int color_b;
	public boolean changed;

	public CorrectRecord() {
	}

	/**
	 * Reads in the exact order written: the seven values, then changed.
	 */
	protected CorrectRecord(Parcel in) {
		sharp = in.readInt();
		bright = in.readInt();
		contrast = in.readInt();
		saturation = in.readInt();
		color_r = in.readInt();
		color_g = in.readInt();
		color_b = in.readInt();
		// changed travels as one byte, 1 for true and 0 for false; any non-zero byte reads back as
		// true.
		changed = in.readByte() != 0;
	}

	/** Copies the seven values; changed is left as it is. */
	public void setData(CorrectRecord src) {
		sharp = src.sharp;
		bright = src.bright;
		contrast = src.contrast;
		saturation = src.saturation;
		color_r = src.color_r;
		color_g = src.color_g;
		color_b = src.color_b;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof CorrectRecord)) return false;
		CorrectRecord c = (CorrectRecord) o;
		return sharp == c.sharp && bright == c.bright && contrast == c.contrast && saturation == c.saturation
				&& color_r == c.color_r && color_g == c.color_g && color_b == c.color_b;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(sharp, bright, contrast, saturation, color_r, color_g, color_b);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(sharp);
		dest.writeInt(bright);
		dest.writeInt(contrast);
		dest.writeInt(saturation);
		dest.writeInt(color_r);
		dest.writeInt(color_g);
		dest.writeInt(color_b);
		// This must stay the last write, matching the byte that the parcel constructor reads after
		// the seven ints.
		dest.writeByte((byte) (changed ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CorrectRecord> CREATOR = new Creator<CorrectRecord>() {
		@Override
		public CorrectRecord createFromParcel(Parcel in) {
			return new CorrectRecord(in);
		}

		@Override
		public CorrectRecord[] newArray(int size) {
			return new CorrectRecord[size];
		}
	};
}
