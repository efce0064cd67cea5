/*
 * Holds a rotation value and horizontal and vertical flip flags, and carries them through a
 * Parcel. A new instance starts with no rotation and no flips. The parcel order is rotate, then
 * flipHorz, then flipVert, and both the reading constructor and writeToParcel must keep that
 * order.
 */
package com.ixbevia.faceshot;

import android.os.Parcel;
import android.os.Parcelable;

public class RotateStruct implements Parcelable {
    public int rotate;
    public boolean flipVert;
    public boolean flipHorz;


    public RotateStruct()
    {
        rotate = 0;
        flipVert = false;
        flipHorz = false;
    }

    /**
     * The flips are stored as single bytes, where any nonzero byte reads back as true.
     */
    protected RotateStruct(Parcel in) {
        rotate = in.readInt();
        flipHorz = in.readByte() != 0;
        flipVert = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rotate);
        dest.writeByte((byte) (flipHorz ? 1 : 0));
        dest.writeByte((byte) (flipVert ? 1 : 0));

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RotateStruct> CREATOR = new Creator<RotateStruct>() {
        @Override
        public RotateStruct createFromParcel(Parcel in) {
            return new RotateStruct(in);
        }

        @Override
        public RotateStruct[] newArray(int size) {
            return new RotateStruct[size];
        }
    };

}
