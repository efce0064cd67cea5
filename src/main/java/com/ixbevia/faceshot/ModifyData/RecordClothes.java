/*
 * Position, size, order, scale and layer of one placed clothes item, kept as a Parcelable record;
 * ModifyStruct holds a list of them.
 */
package com.ixbevia.faceshot.ModifyData;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordClothes implements Parcelable {
    public float x,y,width,height;
    public int order;
    public int scale;
    public int layer;

    public RecordClothes(){
        x=0;y=0;
        scale=0;
        width=0;height=0;
        order=0;
        layer=0;
    }

    /**
     * Field order must match writeToParcel: four floats, then order, scale and layer as ints.
     */
    protected RecordClothes(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
        width = in.readFloat();
        height = in.readFloat();
        order = in.readInt();
        scale = in.readInt();
        layer = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(width);
        dest.writeFloat(height);
        dest.writeInt(order);
        dest.writeInt(scale);
        dest.writeInt(layer);
    }

    /**
     * Required by Android to rebuild instances from a Parcel.
     */
    public static final Creator<RecordClothes> CREATOR = new Creator<RecordClothes>() {
        @Override
        public RecordClothes createFromParcel(Parcel in) {
            return new RecordClothes(in);
        }

        @Override
        public RecordClothes[] newArray(int size) {
            return new RecordClothes[size];
        }
    };
}
