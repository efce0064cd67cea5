/*
 * A Parcelable pairing a string key with an int value, written as the string first and then the
 * int.
 */
package com.ixbevia.faceshot.ModifyData;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordKey implements Parcelable {
    public String key;
    public int value;


    protected RecordKey(Parcel in) {
        key = in.readString();
        value = in.readInt();
    }

    public RecordKey(String key,int value){
        this.key=key;
        this.value=value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(value);
    }

    /**
     * Required by Android to rebuild instances from a Parcel.
     */
    public static final Creator<RecordKey> CREATOR = new Creator<RecordKey>() {
        @Override
        public RecordKey createFromParcel(Parcel in) {
            return new RecordKey(in);
        }

        @Override
        public RecordKey[] newArray(int size) {
            return new RecordKey[size];
        }
    };
}
