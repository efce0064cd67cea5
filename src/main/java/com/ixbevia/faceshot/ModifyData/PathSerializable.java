/*
 * A Path that can be passed where a Parcelable is needed. writeToParcel writes no data and the
 * parcel constructor reads none, so createFromParcel returns a new, empty path.
 */
package com.ixbevia.faceshot.ModifyData;

import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

public class PathSerializable extends Path implements Parcelable {

    public PathSerializable() {
    }

    protected PathSerializable(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Required by Android to rebuild instances from a Parcel.
     */
    public static final Creator<PathSerializable> CREATOR = new Creator<PathSerializable>() {
        @Override
        public PathSerializable createFromParcel(Parcel in) {
            return new PathSerializable(in);
        }

        @Override
        public PathSerializable[] newArray(int size) {
            return new PathSerializable[size];
        }
    };
}
