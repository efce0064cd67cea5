/*
 * Tracks one downloadable resource file: its name, kind and download/unpack progress flags, and it
 * can travel in a Parcel. One constructor derives the display name and kind from the file name;
 * the other takes them directly.
 */
package com.ixbevia.faceshot.ModifyData;

import android.os.Parcel;
import android.os.Parcelable;

public class ResourceData implements Parcelable {
    public String file_name,name;
    public boolean success,unpack,process_download,process_unpack;
    /**
     * type is 0 for ".dfs", 1 for ".ffs" and -1 for anything else when derived from the file name.
     */
    public int progress,type;
    public String date;

    /**
     * The three process flags are read as download, unpack-in-progress, then unpack, matching the
     * write order rather than the field declaration order.
     */
    protected ResourceData(Parcel in) {
        file_name = in.readString();
        name = in.readString();
        success = in.readByte() != 0;
        process_download = in.readByte() != 0;
        process_unpack = in.readByte() != 0;
        unpack = in.readByte() != 0;
        progress = in.readInt();
        type = in.readInt();
        date = in.readString();
    }

    /**
     * Drops the first three characters, then keeps everything before the last underscore, so
     * "abcfaces_2.dfs" gives the name "faces". A name shorter than three characters, or with no
     * underscore after them, makes substring throw. progress is left at its default of 0.
     */
    public ResourceData(String file_name) {

        String subStr=file_name.substring(3);
        name=subStr.substring(0,subStr.lastIndexOf("_"));

        this.file_name=file_name;
        type=-1;
        if(file_name.endsWith(".dfs"))
            type=0;
        else if(file_name.endsWith(".ffs"))
            type=1;

        unpack=false;
        success=false;
        process_unpack=false;
        process_download=false;
        date=null;
    }
    /**
     * Takes name and type as given without parsing file_name.
     */
    public ResourceData(String file_name,String name,int type,boolean success,boolean unpack){
        this.success=success;
        this.unpack=unpack;
        progress=0;
        process_download=false;
        process_unpack=false;
        this.type=type;
        this.file_name=file_name;
        this.name=name;

        date=null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file_name);
        dest.writeString(name);
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeByte((byte) (process_download ? 1 : 0));
        dest.writeByte((byte) (process_unpack ? 1 : 0));
        dest.writeByte((byte) (unpack ? 1 : 0));
        dest.writeInt(progress);
        dest.writeInt(type);
        dest.writeString(date);
    }

    /**
     * Required by Android to rebuild instances from a Parcel.
     */
    public static final Creator<ResourceData> CREATOR = new Creator<ResourceData>() {
        @Override
        public ResourceData createFromParcel(Parcel in) {
            return new ResourceData(in);
        }

        @Override
        public ResourceData[] newArray(int size) {
            return new ResourceData[size];
        }
    };
}
