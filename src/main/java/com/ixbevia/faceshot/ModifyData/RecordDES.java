/*
 * A Parcelable record of dialog type, active flag, quality, file size, format name and file name.
 * The no-argument constructor leaves Java defaults, so both strings start null.
 */
package com.ixbevia.faceshot.ModifyData;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordDES implements Parcelable {
    public byte type_dialog;
    /**
     * Written as a single byte, 1 or 0, because the parcel has no boolean method used here.
     */
    public boolean active;//установлена ли запись
    public int quality;
    public int file_size;
    public String format_name;
    public String file_name;

    public RecordDES() {
    }

    /**
     * Read order must mirror writeToParcel: byte, byte, two ints, two strings.
     */
    protected RecordDES(Parcel in) {
        type_dialog = in.readByte();
        active = in.readByte() != 0;
        quality = in.readInt();
        file_size = in.readInt();
        format_name = in.readString();
        file_name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(type_dialog);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeInt(quality);
        dest.writeInt(file_size);
        dest.writeString(format_name);
        dest.writeString(file_name);
    }

    /**
     * Required by Android to rebuild instances from a Parcel.
     */
    public static final Creator<RecordDES> CREATOR = new Creator<RecordDES>() {
        @Override
        public RecordDES createFromParcel(Parcel in) {
            return new RecordDES(in);
        }

        @Override
        public RecordDES[] newArray(int size) {
            return new RecordDES[size];
        }
    };
}
