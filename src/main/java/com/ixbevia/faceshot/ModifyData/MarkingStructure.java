/*
 * Holds the physical size of a photo marking (width, height, margins, face and head heights,
 * corner size, gray flag) and converts it to pixel guide lines and an image rectangle for preview.
 * calculateData is the entry point for edits: it snapshots every field, runs the matching calc
 * method, and then compares against the snapshot to fill changedElements. The calc methods clamp
 * values, and some of them adjust dependent fields so that the head height stays at least 10.
 * setDensity must run before getImageBounds, which stores the offsets that getMarkingLines and
 * setScale use to place the guide lines relative to the image rectangle.
 */
package com.ixbevia.faceshot.ModifyData;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class MarkingStructure {
    public static final int MARKING_2P=0;
    /**
     * MARKING_2P takes the vertical scale from the top-to-bottom line span over height_head, and
     * MARKING_3P takes it from the middle-to-bottom span over height_face; the default constructor
     * picks 3P.
     */
    public static final int MARKING_3P=1;
    public enum ElementMarking{ELEMENT_WIDTH,ELEMENT_HEIGHT,ELEMENT_MARKING,ELEMENT_HEIGHTFACE,ELEMENT_HEIGHTHEAD,ELEMENT_TOPMARGIN,ELEMENT_BOTTOMMARGIN,ELEMENT_CORNER,ELEMENT_TYPECORNER,ELEMENT_GRAY};

    //параметры размера и предпросмотра маркировки
    private int s_width,s_height,s_type_marking,s_corner,s_size_corner,s_top_margin,s_bottom_margin,s_height_face,s_height_head;
    private boolean s_gray;
    public List<ElementMarking> changedElements=new ArrayList<>();
    public int width,height,type_marking,corner,size_corner,top_margin,bottom_margin,height_face,height_head;
    public boolean gray;
    /**
     * Guide line positions in pixels before zoom, set by setDensity.
     */
    int default_top_line,default_middle_line,default_bottom_line,default_vert_line;
    public int top_line,middle_line,bottom_line,vert_line;
    float scale=1;
    /**
     * Negated top-left of the last getImageBounds result, so scaled lines are measured from the
     * rectangle's corner.
     */
    private int offsetX=0, offsetY=0;

    public MarkingStructure(){
        type_marking=1;
        width=30;
        height=40;
        corner=0;
        size_corner=13;
        top_margin=4;
        bottom_margin=7;
        height_face=12;
        height_head=29;
        gray=false;
    }

    public MarkingStructure(int type_mark, int width, int height, int top_margin, int bottom_margin, int height_face, int height_head, int corner, int size_corner, boolean gray){
        this.type_marking=type_mark;
        this.width=width;
        this.height=height;
        this.corner=corner;
        this.size_corner=size_corner;
        this.top_margin=top_margin;
        this.bottom_margin=bottom_margin;
        this.height_face=height_face;
        this.height_head=height_head;
        this.gray=gray;
    }

    /**
     * Clamps width to 20..100 and returns false when the requested value was out of range.
     */
    private boolean calcWidth(int new_width){
        boolean result=true;
        width=new_width;
        if(width>100){
            width=100;
            result=false;
        }
        if(width<20){
            width=20;
            result=false;
        }
        return result;
    }

    /**
     * Clamps height to 30..150, then derives height_head from the margins; if the head would drop
     * below 10, the height grows to top+bottom+10 instead, so the result can exceed 150. The
     * corner size is re-clamped afterwards because its limit depends on height.
     */
    private boolean calcHeight(int new_height){
        boolean result=true;
        height=new_height;
        if(height>150){
            height=150;
            result=false;
        }
        if(height<30){
            height=30;
            result=false;
        }
        height_head=height-top_margin-bottom_margin;
        if(height_head<10){
            height_head=10;
            height=top_margin+bottom_margin+height_head;
        }
        calcSizeCorner(size_corner);
        return result;
    }

    /**
     * Upper limit is half the height rounded, checked before the floor of 5; for example height 40
     * gives 20, so a request of 25 becomes 20 and returns false.
     */
    private boolean calcSizeCorner(int new_corner){
        boolean result=true;
        size_corner=new_corner;
        int val_max=Math.round(height/2.0f);
        if(size_corner>val_max){
            size_corner=val_max;
            result=false;
        }
        else if(size_corner<5){
            size_corner=5;
            result=false;
        }
        return result;
    }

    private boolean calcTopMargin(int new_top){
        boolean result=true;
        top_margin=new_top;
        if(top_margin<2 ){
            top_margin=2;
            result=false;
        }
        return result;
    }

    private boolean calcBottomMargin(int new_btm){
        boolean result=true;
        bottom_margin=new_btm;
        if(bottom_margin<2){
            bottom_margin=2;
            result=false;
        }
        return result;
    }

    /**
     * Same 5..round(height/2) range as the corner size, but the floor is checked first.
     */
    private boolean calcFace(int new_height){
        boolean result=true;
        int val_max=Math.round(height/2.0f);
        height_face=new_height;
        if(height_face<5){
            height_face=5;
            result=false;
        }
        else if(height_face>val_max){
            height_face=val_max;
            result=false;
        }
        return result;
    }

    /**
     * Keeps height fixed and trades margins against head height. For a top margin, with height 40,
     * bottom 7 and a request of 30, the head would be 3, so the head is set to 10 and the top
     * margin is cut back to 23; the bottom margin works the same way.
     */
    private void calcHead(ElementMarking element,int new_height){
        switch (element){
            case ELEMENT_TOPMARGIN:
                calcTopMargin(new_height);
                height_head=height-top_margin-bottom_margin;
                if(height_head<10){
                    height_head=10;
                    top_margin=height-bottom_margin-height_head;
                }
                break;
            case ELEMENT_BOTTOMMARGIN:
                calcBottomMargin(new_height);
                height_head=height-top_margin-bottom_margin;
                if(height_head<10){
                    height_head=10;
                    bottom_margin=height-top_margin-height_head;
                }
                break;
            // The head request is raised to at least 10 and the bottom margin absorbs the
            // difference; with height 40, top 4 and a head of 35, the bottom would be 1 and is
            // clamped to 2, so the head becomes 34.
            case ELEMENT_HEIGHTHEAD:
                if(new_height<10){
                    new_height=10;
                }
                if(!calcBottomMargin(height-top_margin-new_height))
                    height_head=height-top_margin-bottom_margin;
                else height_head=new_height;
                break;
        }
    }

    /**
     * The arguments are the top, middle and bottom line y positions and the vertical centre-line
     * x, all in pixels. For 3P at density 1 with the defaults, scale is (227-135)/12≈7.67, giving
     * left 10, top 1, right 240 and bottom 308.
     */
    private Rect getBounds(int pline1,int pline2,int pline3,int pline4){
        float scale_vert;
        if(type_marking==MARKING_2P)
            scale_vert=(pline3-pline1)/(float)height_head;
        else
            scale_vert=(pline3-pline2)/(float)height_face;

        Rect bounds=new Rect();
        // The rectangle is centred on the vertical line, and its top sits top_margin above the top
        // line.
        bounds.left=Math.round(pline4-(width*scale_vert)/2);
        bounds.top=Math.round(pline1-top_margin*scale_vert);
        bounds.right=Math.round(bounds.left+(width*scale_vert));
        bounds.bottom=Math.round(bounds.top+height*scale_vert);

        return bounds;
    }

    private void saveDataMarking(){
        s_width=width;
        s_height=height;
        s_type_marking=type_marking;
        s_corner=corner;
        s_size_corner=size_corner;
        s_top_margin=top_margin;
        s_bottom_margin=bottom_margin;
        s_height_face=height_face;
        s_height_head=height_head;
        s_gray=gray;
    }

    /**
     * corner maps to ELEMENT_TYPECORNER and size_corner to ELEMENT_CORNER.
     */
    private boolean changedData(){
        boolean changed=false;
        changedElements.clear();
        if(s_width!=width){
            changedElements.add(ElementMarking.ELEMENT_WIDTH);
            changed=true;
        }
        if(s_height!=height){
            changedElements.add(ElementMarking.ELEMENT_HEIGHT);
            changed=true;
        }
        if(s_type_marking!=type_marking){
            changedElements.add(ElementMarking.ELEMENT_MARKING);
            changed=true;
        }
        if(s_corner!=corner){
            changedElements.add(ElementMarking.ELEMENT_TYPECORNER);
            changed=true;
        }
        if(s_size_corner!=size_corner){
            changedElements.add(ElementMarking.ELEMENT_CORNER);
            changed=true;
        }
        if(s_top_margin!=top_margin){
            changedElements.add(ElementMarking.ELEMENT_TOPMARGIN);
            changed=true;
        }
        if(s_bottom_margin!=bottom_margin){
            changedElements.add(ElementMarking.ELEMENT_BOTTOMMARGIN);
            changed=true;
        }
        if(s_height_face!=height_face){
            changedElements.add(ElementMarking.ELEMENT_HEIGHTFACE);
            changed=true;
        }
        if(s_height_head!=height_head){
            changedElements.add(ElementMarking.ELEMENT_HEIGHTHEAD);
            changed=true;
        }
        if(s_gray!=gray){
            changedElements.add(ElementMarking.ELEMENT_GRAY);
            changed=true;
        }
        return changed;
    }

    /**
     * Returns true if any field differs from the snapshot taken at entry. When clamping stores
     * something other than the requested value, the snapshot takes the request, so that element is
     * always reported as changed and the caller can redisplay the clamped value. Elements without
     * a case here only trigger the comparison.
     */
    public boolean calculateData(ElementMarking element,int value){
        saveDataMarking();

        switch (element){
            case ELEMENT_WIDTH:
                calcWidth(value);
                if(width!=value)
                    s_width=value;
                break;
            case ELEMENT_HEIGHT:
                calcHeight(value);
                if(height!=value)
                    s_height=value;
                break;
            case ELEMENT_CORNER:
                calcSizeCorner(value);
                if(size_corner!=value)
                    s_size_corner=value;
                break;
            case ELEMENT_TOPMARGIN:
                calcHead(element,value);
                if(top_margin!=value)
                    s_top_margin=value;
                break;
            case ELEMENT_BOTTOMMARGIN:
                calcHead(element,value);
                if(bottom_margin!=value)
                    s_bottom_margin=value;
                break;
            case ELEMENT_HEIGHTFACE:
                calcFace(value);
                if(height_face!=value)
                    s_height_face=value;
                break;
            case ELEMENT_HEIGHTHEAD:
                calcHead(element,value);
                if(height_head!=value)
                    s_height_head=value;
                break;
        }
        return changedData();
    }

    public void getMarkingLines(){
        // The offset is added before scaling, so the lines follow the image rectangle under zoom;
        // with offsetY -1 and scale 1 the top line moves from 32 to 31.
        top_line=Math.round(default_top_line*scale+offsetY*scale);
        middle_line=Math.round(default_middle_line*scale+offsetY*scale);
        bottom_line=Math.round(default_bottom_line*scale+offsetY*scale);

        vert_line=Math.round(default_vert_line*scale+offsetX*scale);
    }

    /**
     * Uses the same vertical scale rule as getBounds on the unzoomed lines, so the corner size in
     * pixels matches the preview rectangle.
     */
    public int getSizeCornerPX(){
        float scale_vert;
        if(type_marking==MARKING_2P)
            scale_vert=(default_bottom_line-default_top_line)/(float)height_head;
        else
            scale_vert=(default_bottom_line-default_middle_line)/(float)height_face;
        return Math.round(size_corner*scale_vert);
    }

    /**
     * Base line positions are 32, 135, 227 and 125 in dp, converted to pixels by the screen
     * density.
     */
    public void setDensity(float density){
        default_top_line=Math.round(32*density);
        default_middle_line=Math.round(135*density);
        default_bottom_line=Math.round(227*density);
        default_vert_line=Math.round(125*density);
    }

    /**
     * Uses the offsets from the last getImageBounds call, so that call should come first.
     */
    public void setScale(float scale){
        this.scale=scale;
        getMarkingLines();
    }

    /**
     * Also records the offsets that later getMarkingLines calls apply.
     */
    public Rect getImageBounds(){
        Rect bounds=getBounds(default_top_line,default_middle_line,default_bottom_line,default_vert_line);
        offsetX=-bounds.left;
        offsetY=-bounds.top;
        return bounds;
    }
}
