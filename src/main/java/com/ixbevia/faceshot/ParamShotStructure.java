/*
 * Holds one photo format's settings and passes them between Android components as a Parcelable.
 * The settings are the output size, top and bottom margins, face and head sizes, corner type and
 * size, marking type and a grayscale flag. The no-argument constructor starts from
 * Constants.defaultFormat. The Parcel constructor must read the fields in the same order that
 * writeToParcel writes them. The static equals compares two instances field by field.
 */
package com.ixbevia.faceshot;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.FormatStructure;

public class ParamShotStructure implements Parcelable {
    public int marking;
    public boolean grayscale;
    public int width;
    public int corner;
    public int height;
    public int topField;
    public int sizeFace;
    public int sizeHead;
    public int sizeCorner;
    public int bottomField;

    /**
     * Each value is a primitive copied from Constants.defaultFormat at construction, so later
     * changes to that default do not reach instances that already exist.
     */
    public ParamShotStructure()
    {
        FormatStructure defaultFormat = Constants.defaultFormat;
        marking = defaultFormat.type_marking;
        corner = defaultFormat.type_corner;
        grayscale = defaultFormat.gray;
        width = defaultFormat.width;
        height = defaultFormat.height;
        topField = defaultFormat.top_margin;
        bottomField = defaultFormat.bottom_margin;
        sizeFace = defaultFormat.height_face;
        sizeHead = defaultFormat.height_head;
        sizeCorner = defaultFormat.size_corner;

    }


    /**
     * Reads the grayscale byte first and then nine ints, in the exact order writeToParcel writes
     * them; changing the order on one side only would put values into the wrong fields.
     */
    protected ParamShotStructure(Parcel in) {
        grayscale = in.readByte() != 0;
        width = in.readInt();
        height = in.readInt();
        marking = in.readInt();
        topField = in.readInt();
        bottomField = in.readInt();
        sizeFace = in.readInt();
        sizeHead = in.readInt();
        corner = in.readInt();
        sizeCorner = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (grayscale ? 1 : 0));
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(marking);
        dest.writeInt(topField);
        dest.writeInt(bottomField);
        dest.writeInt(sizeFace);
        dest.writeInt(sizeHead);
        dest.writeInt(corner);
        dest.writeInt(sizeCorner);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParamShotStructure> CREATOR = new Creator<ParamShotStructure>() {
        @Override
        public ParamShotStructure createFromParcel(Parcel in) {
            return new ParamShotStructure(in);
        }

        @Override
        public ParamShotStructure[] newArray(int size) {
            return new ParamShotStructure[size];
        }
    };

    /**
     * Compares all ten fields, including grayscale; it does not override Object.equals, so
     * collections and hashing ignore it, and a null argument throws NullPointerException.
     */
    public static boolean equals(ParamShotStructure a, ParamShotStructure b)
    {
        return a.grayscale == b.grayscale &&
               a.width == b.width &&
               a.corner == b.corner &&
               a.bottomField == b.bottomField &&
               a.height == b.height &&
               a.marking == b.marking &&
               a.sizeCorner == b.sizeCorner &&
               a.sizeFace == b.sizeFace &&
               a.sizeHead == b.sizeHead &&
               a.topField == b.topField;
    }

}
