/*
 * Carries the whole edit state (mode, brush, stamp, clothes and selection lists, transform values)
 * and makes it Parcelable so it can move across Android components. The parcel constructor reads
 * fields in exactly the order writeToParcel writes them; any field added or moved must change both
 * methods together.
 */
package com.ixbevia.faceshot.ModifyData;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ModifyStruct implements Parcelable {
    public ModifyMode mode;
    public int sizeBrush,color;
    public int selectionColor;
    public List<Brush> brush;
    public List<Stamp> listStamp;
    public List<RecordClothes> listClothes;
    public List<Selection> selection;
    public int typeSelection;
    public int layer;
    public String pathImageClothes;
    public int scaleClothes;
    public PointF posClothes;
    public android.graphics.Point bounds;
    public int order;
    public Selection curSelection;
    public int transform;
    public int transform_horz;
    public int transform_vert;
    public PointF transform_delta;


    /**
     * Starts in FORMAT_MODE with white colours, brush size 5, empty lists and zero transforms;
     * curSelection stays null.
     */
    public ModifyStruct(){
        mode=ModifyMode.FORMAT_MODE;
        sizeBrush=5;
        color=Color.WHITE;
        selectionColor=Color.WHITE;
        brush=new ArrayList<>();
        listStamp=new ArrayList<>();
        listClothes=new ArrayList<>();
        selection=new ArrayList<>();
        typeSelection=0;
        layer=0;
        // A literal "*" rather than an empty or null value is the initial clothes image path.
        pathImageClothes="*";
        scaleClothes=0;
        posClothes=new PointF();
        bounds=new android.graphics.Point();
        order=0;
        transform=0;
        transform_horz=0;
        transform_vert=0;
        transform_delta=new PointF(0,0);
    }

    /**
     * -1 restores a null mode; any other value indexes ModifyMode.values().
     */
    protected ModifyStruct(Parcel in) {
        int tmpMode = in.readInt();
        mode = tmpMode == -1 ? null : ModifyMode.values()[tmpMode];
        brush = in.createTypedArrayList(Brush.CREATOR);
        sizeBrush = in.readInt();
        color = in.readInt();
        selectionColor = in.readInt();
        pathImageClothes = in.readString();
        scaleClothes = in.readInt();
        // curSelection may be null here, since writeParcelable accepts null and readParcelable
        // returns it as null.
        posClothes=in.readParcelable(PointF.class.getClassLoader());
        bounds=in.readParcelable(Point.class.getClassLoader());
        listStamp = in.createTypedArrayList(Stamp.CREATOR);
        listClothes = in.createTypedArrayList(RecordClothes.CREATOR);
        selection = in.createTypedArrayList(Selection.CREATOR);
        curSelection=in.readParcelable(Selection.class.getClassLoader());
        typeSelection=in.readInt();
        layer=in.readInt();
        order=in.readInt();
        transform=in.readInt();
        transform_horz=in.readInt();
        transform_vert=in.readInt();
        transform_delta=in.readParcelable(PointF.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Stores the enum ordinal, so reordering ModifyMode constants changes how parcels already
        // written decode.
        dest.writeInt(mode == null ? -1 : mode.ordinal());
        // Typed lists are written without class names, so the reader must use the matching CREATOR
        // for each list.
        dest.writeTypedList(brush);
        dest.writeInt(sizeBrush);
        dest.writeInt(color);
        dest.writeInt(selectionColor);
        dest.writeString(pathImageClothes);
        dest.writeInt(scaleClothes);
        dest.writeParcelable(posClothes,flags);
        dest.writeParcelable(bounds,flags);
        dest.writeTypedList(listStamp);
        dest.writeTypedList(listClothes);
        dest.writeTypedList(selection);
        dest.writeParcelable(curSelection,flags);
        dest.writeInt(typeSelection);
        dest.writeInt(layer);
        dest.writeInt(order);
        dest.writeInt(transform);
        dest.writeInt(transform_horz);
        dest.writeInt(transform_vert);
        dest.writeParcelable(transform_delta,flags);
    }

    /**
     * Required by Android to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ModifyStruct> CREATOR = new Parcelable.Creator<ModifyStruct>() {
        @Override
        public ModifyStruct createFromParcel(Parcel in) {
            return new ModifyStruct(in);
        }

        @Override
        public ModifyStruct[] newArray(int size) {
            return new ModifyStruct[size];
        }
    };
}
