/*
 * Parcelable holder of four integer positions, top, bottom, middle and horz, which start at zero
 * or can be filled with density-scaled defaults.
 */
package com.ixbevia.faceshot;

import android.os.Parcel;
import android.os.Parcelable;

public class MarkerStructure implements Parcelable {
    public int top;
    public int bottom;
    public int middle;
    public int horz;

    public MarkerStructure() {
        top = bottom = horz = middle = 0;
    }

    /**
     * Reads in the same order that writeToParcel writes (top, bottom, middle, horz); changing one
     * order without the other would mix up the fields.
     */
    protected MarkerStructure(Parcel in) {
        top = in.readInt();
        bottom = in.readInt();
        middle = in.readInt();
        horz = in.readInt();
    }

    public static final Creator<MarkerStructure> CREATOR = new Creator<MarkerStructure>() {
        @Override
        public MarkerStructure createFromParcel(Parcel in) {
            return new MarkerStructure(in);
        }

        @Override
        public MarkerStructure[] newArray(int size) {
            return new MarkerStructure[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Converts fixed dp values to pixels: at density 2.0 this gives top 226, middle 800, bottom
     * 1292 and horz 768.
     */
    public void setDefaultValue(float density) {
        top = Math.round(113f * density);
        middle = Math.round(400f * density);
        bottom = Math.round(646f * density);
        horz = Math.round(384f * density);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(top);
        dest.writeInt(bottom);
        dest.writeInt(middle);
        dest.writeInt(horz);
    }
}
