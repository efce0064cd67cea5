/*
 * Describes one print entry: parent, format id and name, date, count, paper type and printed flag,
 * passed between components as a Parcelable.
 */
package com.ixbevia.faceshot.ModifyData;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordShot implements Parcelable {
    public int parent;// родитель
    public int format_id;//формат
    public String format_name;//название формата
    /**
     * Kept as a long and written with writeLong, so the full 64-bit value survives the parcel.
     */
    public long date;
    public int count;//количество
    public int paper;//тип бумаги
    /**
     * Stored in the parcel as a 1 or 0 byte.
     */
    public boolean printed;//отпечатано?

    public RecordShot() {
    }

    /**
     * Read order must match writeToParcel field for field.
     */
    protected RecordShot(Parcel in) {
        parent = in.readInt();
        format_id = in.readInt();
        format_name = in.readString();
        date = in.readLong();
        count = in.readInt();
        paper = in.readInt();
        printed = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(parent);
        dest.writeInt(format_id);
        dest.writeString(format_name);
        dest.writeLong(date);
        dest.writeInt(count);
        dest.writeInt(paper);
        dest.writeByte((byte) (printed ? 1 : 0));
    }

    /**
     * Required by Android to rebuild instances from a Parcel.
     */
    public static final Creator<RecordShot> CREATOR = new Creator<RecordShot>() {
        @Override
        public RecordShot createFromParcel(Parcel in) {
            return new RecordShot(in);
        }

        @Override
        public RecordShot[] newArray(int size) {
            return new RecordShot[size];
        }
    };
}
