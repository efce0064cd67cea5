/*
 * Parcelable description of one printed shot: its parent, format, date and names, the stored copy
 * count and the count chosen for the page, paper, rotation angle, bounds and a placed flag.
 * AdapterShotPrint builds these from the shots table and hands them to listeners. Copy duplicates
 * one into another without sharing its Rect.
 */
package com.ixbevia.faceshot.PrintPageData;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class ShotPrint implements Parcelable {
    public String parent;
    public String id_format;
    public String date;
    public String name_format;
    public String description;
    public int count;
    public int count_page;
    public int paper;
    public int angle;
    public Rect bounds;
    public boolean place = false;

    /**
     * count defaults to 1 and bounds to an empty Rect, so Copy can write into bounds straight
     * away; count_page stays 0 until set.
     */
    public ShotPrint() {
        this.count = 1;
        this.angle = 0;
        this.paper = 0;
        this.bounds = new Rect();
        this.place = false;
    }


    /**
     * Reads fields in the exact order writeToParcel writes them, with description after paper
     * rather than in declaration order, so both must change together.
     */
    protected ShotPrint(Parcel in) {
        parent = in.readString();
        id_format = in.readString();
        date = in.readString();
        name_format = in.readString();
        count = in.readInt();
        count_page = in.readInt();
        paper = in.readInt();
        description = in.readString();
        angle = in.readInt();
        bounds = in.readParcelable(Rect.class.getClassLoader());
        place = in.readByte() != 0;
    }

    public static final Creator<ShotPrint> CREATOR = new Creator<ShotPrint>() {
        @Override
        public ShotPrint createFromParcel(Parcel in) {
            return new ShotPrint(in);
        }

        @Override
        public ShotPrint[] newArray(int size) {
            return new ShotPrint[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(parent);
        dest.writeString(id_format);
        dest.writeString(date);
        dest.writeString(name_format);
        dest.writeInt(count);
        dest.writeInt(count_page);
        dest.writeInt(paper);
        dest.writeString(description);
        dest.writeInt(angle);
        dest.writeParcelable(bounds, flags);
        dest.writeByte((byte) (place ? 1 : 0));
    }

    /**
     * Copies every field from data. The bounds values go into this object's own Rect, so both
     * this.bounds and data.bounds must be non-null.
     */
    public void Copy(ShotPrint data) {
        this.parent = data.parent;
        this.id_format = data.id_format;
        this.date = data.date;
        this.name_format = data.name_format;
        this.count = data.count;
        this.count_page = data.count_page;
        this.paper = data.paper;
        this.description = data.description;
        this.angle = data.angle;
        this.place = data.place;
        this.bounds.set(data.bounds.left, data.bounds.top, data.bounds.right, data.bounds.bottom);

        this.place = data.place;
    }
}
