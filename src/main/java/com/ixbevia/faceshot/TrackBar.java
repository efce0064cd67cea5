/*
 * Draws a slider whose value runs from minus max to plus max with zero at the middle, laid out
 * horizontally or vertically according to a styled attribute. onMeasure derives the track ends,
 * the center, the pixels per unit (pxUnit) and the thumb rectangle from the current value, and
 * onDraw paints from those fields. Touches go through startMoved, Moved and endMoved, which move
 * rectThumb; trackChanged then turns the thumb position back into a value and reports it to
 * OnTrackChanged, and EndTrack fires on release. progress(int) works the other way, placing the
 * thumb from a value, so it depends on geometry that onMeasure has already computed.
 */
package com.ixbevia.faceshot;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class TrackBar extends View {

    /**
     * lineY is the y of the horizontal track line and lineX is the x of the vertical one.
     */
    private int lineY;
    private int lineX;
    private int startX;
    private int endX;
    /**
     * In vertical mode startY is the bottom end (the larger y) and endY is the top end, so valid
     * thumb centers satisfy endY <= y <= startY.
     */
    private int startY;
    private int endY;
    /**
     * Values span -mTrackMax..mTrackMax; setTrackMax keeps the bound within 10..180.
     */
    private int mTrackMax;
    private int mValueTrack;
    /**
     * Pixels per unit of value: the distance from the center to the positive end divided by
     * mTrackMax. For example, a width of 400 with no padding and a 20 px thumb gives centerX 200
     * and (400-10-200)/90, about 2.11.
     */
    private float pxUnit;
    /**
     * The last touch coordinate that Moved accepted while the thumb followed the finger.
     */
    private float lastX;
    private float lastY;
    private int mThumbSize;
    private int mTextSize;
    private int mTextPaddingTop;
    private int mTextColor;
    private int mLineColorNormal;
    private int mLineColorSelection;
    private Rect rectThumb;
    private Paint linePaint;
    private Paint textPaint;
    String textMinValue;
    String textMaxValue;
    float centerTextX;
    float minTextX;
    float maxTextX;
    float textY;
    int centerX;
    int centerY;
    private Bitmap thumbBitmapPassed;
    private Bitmap thumbBitmapSelection;
    /**
     * True only while a drag is in progress; onDraw uses it to pick the large or the small thumb
     * bitmap.
     */
    Boolean sliderMoved;
    /**
     * Gates only the callback fired from progress(int); touch-driven changes still notify.
     */
    private boolean processChange =true;
    private boolean vertical = false;
    /**
     * When true, touches are ignored and progress(int) does not notify; setEnabled sets it and
     * reset sets it briefly.
     */
    private boolean NoTrackChanged = false;

    private OnTrackChanged mOnTrackChanged;
    private OnEndTrackChanged mOnEndTrackChanged;

    int textHeight;
    Point posMinText=new Point();
    Point posMaxText=new Point();

    public interface OnTrackChanged {
        void onChange(int id, int progress);
    }
    public interface OnEndTrackChanged {
        void EndTrack();
    }

    public TrackBar(Context context) {
        this(context, null);
    }
    public TrackBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled bar ignores touches and suppresses the callbacks from progress(int).
        NoTrackChanged = !enabled;
    }


    /**
     * Moves the thumb to zero without firing onChange, then restores the previous flag so a
     * disabled bar stays disabled.
     */
    public void reset() {
        boolean no = NoTrackChanged;
        NoTrackChanged = true;
        progress(0);
        NoTrackChanged = no;
    }

    public TrackBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // first styleable attribute: orientation, non-zero means vertical
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TrackBar);
        vertical = attributes.getInteger(0,0)!=0;
        attributes.recycle();


        rectThumb = new Rect(0, 0, 0, 0);

        // This local shadows the field; it is used for the thumb paint and is copied to the field
        // further down.
        int mLineColorSelection = getThemeAccentColor(context, android.R.attr.colorAccent);

        mValueTrack = 0;
        // Default range is -90..90, so the labels read "-90" and "90".
        mTrackMax = 90;
        sliderMoved = false;
        textMinValue=("-" + mTrackMax);
        textMaxValue=(String.valueOf(mTrackMax));


        mTextColor = getThemeAccentColor(context, android.R.attr.strokeColor);

        // mThumbSize is the diameter of the full thumb; mSpace is the smaller diameter of the idle
        // thumb dot.
        mThumbSize = DpToPx(context,19);
        int mSpace = DpToPx(context,13);
        mTextSize = SpToPx(context,11);
        mTextPaddingTop = DpToPx(context,10);

        mTextColor   = 0x77FFFFFF;
        mLineColorNormal =getThemeAccentColor(context, android.R.attr.colorControlHighlight);
        this.mLineColorSelection = mLineColorSelection;

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(5);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(mTextColor);
        textPaint.setTextSize(mTextSize);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mLineColorSelection);
        paint.setStyle(Paint.Style.FILL);

        // Both bitmaps are mThumbSize square and use the same color: the selection one holds a
        // full circle shown while dragging, and the passed one holds a smaller centered circle
        // shown at rest.
        thumbBitmapSelection = Bitmap.createBitmap(mThumbSize, mThumbSize, Bitmap.Config.ARGB_8888);
        thumbBitmapPassed = Bitmap.createBitmap(mThumbSize, mThumbSize, Bitmap.Config.ARGB_8888);

        thumbBitmapSelection.eraseColor(Color.TRANSPARENT);
        thumbBitmapPassed.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(thumbBitmapSelection);
        canvas.drawCircle(mThumbSize / 2, mThumbSize / 2, mThumbSize / 2, paint);
        Canvas canvas1 = new Canvas(thumbBitmapPassed);
        canvas1.drawCircle(mThumbSize / 2, mThumbSize / 2, mSpace / 2, paint);

    }

    /**
     * Resolves any theme attribute, following references, and returns the raw data word; for a
     * color attribute this is the ARGB int.
     */
    public static int getThemeAccentColor(Context context, int id) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(id, value, true);
        return value.data;
    }
    /**
     * Adding 0.5 before truncation rounds to the nearest pixel, so 11sp at scale 1.5 gives 16.5 +
     * 0.5 = 17.
     */
    public static int SpToPx(Context context, int sp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()) + 0.5f);
    }
    public static int DpToPx(Context context, int dp) {
        return (int) (TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) + 0.5f);
    }


    /**
     * The whole track is drawn in the normal color first, then the part from the center to the
     * thumb center is drawn over it in the selection color. The color is reset at the top of every
     * draw because the previous draw left it set to the selection color.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        linePaint.setColor(mLineColorNormal);
        if (vertical) {
            canvas.drawLine(lineX, startY, lineX, endY, linePaint);
            linePaint.setColor(mLineColorSelection);
            // rectThumb.top + mThumbSize / 2 is the thumb's center y.
            canvas.drawLine( lineX,centerY, lineX, rectThumb.top + mThumbSize / 2, linePaint);
            Bitmap bm = sliderMoved ? thumbBitmapSelection : thumbBitmapPassed;
            canvas.drawBitmap(bm, null, rectThumb, bitmapPaint);
            canvas.drawText(textMinValue, posMinText.x,  posMinText.y, textPaint);
            canvas.drawText(textMaxValue, posMaxText.x,  posMaxText.y, textPaint);
        } else {
            canvas.drawLine(startX, lineY, endX, lineY, linePaint);
            linePaint.setColor(mLineColorSelection);
            canvas.drawLine(centerX, lineY, rectThumb.left + mThumbSize / 2,  lineY, linePaint);
            Bitmap bm = sliderMoved ? thumbBitmapSelection : thumbBitmapPassed;
            canvas.drawBitmap(bm, null, rectThumb, bitmapPaint);
            canvas.drawText(textMinValue,minTextX,  textY, textPaint);
            canvas.drawText("0",centerTextX,  textY, textPaint);
            canvas.drawText(textMaxValue,maxTextX,  textY, textPaint);
        }
    }

    /**
     * Recomputes every geometry field and rebuilds rectThumb from mValueTrack, so the value keeps
     * its position across relayout. Vertical mode narrows the width to fit the thumb or the label,
     * and horizontal mode sets the height to the padding plus the thumb plus the text size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec) ;
        int height = MeasureSpec.getSize(heightMeasureSpec) ;
        if (vertical) {
            Rect bounds = new Rect();
            // The height of the sample "90" is the space reserved for a label above and below the
            // track, with an extra 8 px gap.
            textPaint.getTextBounds("90", 0, 2, bounds);
            textHeight=bounds.height();
            // For example, a height of 300 with no padding, textHeight 10 and a 20 px thumb gives
            // startY 272, endY 28 and centerY 150.
            startY=heightSize-getPaddingBottom()-8-textHeight-mThumbSize/2;
            endY=getPaddingTop()+textHeight+8+mThumbSize/2;
            centerY=heightSize/2;

            textPaint.getTextBounds(textMinValue, 0, textMinValue.length(), bounds);
            textPaint.getTextBounds(textMaxValue, 0, textMaxValue.length(), bounds);
            int textwidth = Math.max(mThumbSize,bounds.width());
            width=getPaddingLeft() + textwidth  +getPaddingRight();

            posMinText.x=(width-bounds.width())/2;
            posMinText.y=heightSize-getPaddingBottom();

            posMaxText.x=(width-bounds.width())/2;
            posMaxText.y=getPaddingTop()+textHeight;

            // With the example above, pxUnit = (272-150)/90, about 1.36; positive values move the
            // thumb up because the offset is subtracted from centerY.
            pxUnit = (float) (startY-centerY) / mTrackMax;
            lineX = width/2;
            // This local shadows the field; the thumb center is clamped to [endY, startY].
            int centerY = Math.round(this.centerY - mValueTrack * pxUnit);
            if (centerY < endY)centerY = endY;
            if (centerY > startY)centerY = startY;
            rectThumb = new Rect(lineX-mThumbSize / 2, centerY - mThumbSize / 2,
                    lineX+mThumbSize / 2, centerY + mThumbSize / 2);
        } else { //horizontal
            startX = getPaddingLeft()+mThumbSize/2;
            endX = widthSize-getPaddingRight()-mThumbSize/2;
            lineY = getPaddingTop()+mThumbSize/2;
            centerX=widthSize/2;
            // textY sits below the thumb, whose bottom edge is getPaddingTop()+mThumbSize.
            textY=getPaddingTop()+mThumbSize +mTextPaddingTop;
            // Each label is centered horizontally under its own point: zero under the center, and
            // min and max under the track ends.
            centerTextX=centerX - textPaint.measureText("0") / 2;
            minTextX=getPaddingLeft()+mThumbSize/2 - textPaint.measureText(textMinValue) / 2;
            maxTextX=widthSize-getPaddingRight()-mThumbSize/2 - textPaint.measureText(textMaxValue) / 2;

            pxUnit =  (float) (width-getPaddingRight()-mThumbSize/2 - centerX) / mTrackMax;
            // For example, value 45 with pxUnit 2.11 puts the thumb center at 200 + 95 = 295.
            int centerX = Math.round(this.centerX + mValueTrack * pxUnit);

            if (centerX > endX)centerX = endX;
            if (centerX < startX)centerX = startX;

            rectThumb = new Rect(centerX - mThumbSize / 2, getPaddingTop(),
                    centerX + mThumbSize / 2, getPaddingTop()+mThumbSize);
            height=getPaddingTop()+mThumbSize+mTextSize+getPaddingBottom();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.NoTrackChanged)
            return false;
        // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startMoved(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                Moved(event);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                endMoved();
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Starts a drag only when the touch falls within the track span along the active axis; the
     * thumb center then jumps to the touch point. A touch outside the span, or a drag already in
     * progress, does nothing.
     */
    private void startMoved(MotionEvent event) {
        if (sliderMoved)return;
        boolean changed = false;
        int left=0;
        int top=0;
        if (vertical) {
            top = rectThumb.top;
            float y = event.getY();

            if (y >= endY && y <= startY) {
                sliderMoved= true;
                rectThumb.top = (int) y - mThumbSize / 2;
                rectThumb.bottom = (int) y + mThumbSize / 2;
                lastY = y;

                changed = !(top == rectThumb.top);
            } else {
                return;
            }
        } else {
            left = rectThumb.left;
            float x = event.getX();
            if (x >= startX && x <= endX) {
                sliderMoved= true;
                rectThumb.left = (int) x - mThumbSize / 2;
                rectThumb.right = (int) x + mThumbSize / 2;
                lastX = event.getX();
                changed = !(left == rectThumb.left);
            } else {
                return;
            }
        }

        trackChanged(changed);
    }

    /**
     * Runs only after a drag has started; the redraw switches back to the small thumb, and
     * EndTrack is fired once per drag.
     */
    private void endMoved() {
        if (!sliderMoved) {
            return;
        }
        sliderMoved=false;
        invalidate();
        if (mOnEndTrackChanged != null) {
            mOnEndTrackChanged.EndTrack();
        }
    }
    /**
     * Divides the thumb center's offset from the track center by pxUnit and rounds the result; the
     * vertical value is negated because y grows downward. For example, left 285 with a 20 px thumb
     * gives center 295, and (295-200)/2.11 is about 45. The parent is asked not to intercept so
     * that a scrolling container does not take over the drag.
     */
    private void trackChanged(boolean changed){
        if (changed) {
            invalidate();
            getParent().requestDisallowInterceptTouchEvent(true);
            int p;
            if (vertical) {
                p = -Math.round((rectThumb.top - centerY+ mThumbSize / 2) / pxUnit);
                // A repeat of the same rounded value does not call onChange.
                if (p == mValueTrack)return;
            } else {
                p = Math.round((rectThumb.left - centerX+ mThumbSize / 2) / pxUnit);
                if (p == mValueTrack)return;
            }
            mValueTrack=p;
            if (mOnTrackChanged != null) {
                mOnTrackChanged.onChange(getId(), p);
            }
        }

    }
    /**
     * Extrapolates the coordinate as 2*current - last and clamps it to the track. If the result
     * lies strictly inside, the thumb follows the real touch point and lastX/lastY advance;
     * otherwise the thumb is pinned at the end. For example, with endX 390, lastX 380 and x 389:
     * 2*389-380 = 398 is clamped to 390, so the thumb center becomes 390.
     */
    private void Moved(MotionEvent event)
    {
        if (!sliderMoved)
            return;
        int left = 0;
        int top = 0;
        boolean changed = false;
        if (vertical) {
            float y = event.getY();
            y = y - (lastY - y);
            if (y <= endY) y = endY;
            if (y >= startY)y = startY;

            top = rectThumb.top;
            if (y > endY && y < startY) {
                rectThumb.top = (int) event.getY() - mThumbSize / 2;
                rectThumb.bottom = (int) event.getY() + mThumbSize / 2;
                lastY = event.getY();
                changed = !(top == rectThumb.top);
                invalidate();
            } else {
                rectThumb.top = (int) y - mThumbSize / 2;
                rectThumb.bottom = (int) y + mThumbSize / 2;
                changed = !(top == rectThumb.top);
            }
        } else {
            float x = event.getX();
            x = x - (lastX - x);
            if (x <= startX) x = startX;
            if (x >= endX)x = endX;

            left = rectThumb.left;
            if (x > startX && x < endX) {
                rectThumb.left = (int) event.getX() - mThumbSize / 2;
                rectThumb.right = (int) event.getX() + mThumbSize / 2;
                lastX = event.getX();

                changed = !(left == rectThumb.left);
                invalidate();
            } else {
                rectThumb.left = (int) x - mThumbSize / 2;
                rectThumb.right = (int) x + mThumbSize / 2;
                changed = !(left == rectThumb.left);
            }
        }
        trackChanged(changed);
    }

    /**
     * Resets the value to zero and clamps the bound, so max 5 becomes 10 with labels "-10" and
     * "10". It then recomputes the label positions, pxUnit and a centered thumb from the current
     * view size and the centers from the last onMeasure. onChange is not fired.
     */
    public void setTrackMax(int max) {
        mValueTrack = 0;
        mTrackMax = max;
        if (mTrackMax < 10)mTrackMax = 10;
        if (mTrackMax > 180)mTrackMax = 180;
        textMinValue = ("-" + mTrackMax);
        textMaxValue = (String.valueOf(mTrackMax));
        if (vertical) {
              Rect bounds = new Rect();
        textPaint.getTextBounds(textMinValue,0,textMinValue.length(), bounds);
        textHeight = bounds.height();
        posMinText.x =(getWidth()-bounds.width())/2;
        textPaint.getTextBounds(textMaxValue,0,textMaxValue.length(), bounds);
        posMaxText.x =(getWidth()-bounds.width())/2;
        // The same distance as startY - centerY in onMeasure, worked out from getHeight().
        pxUnit = (float) ( getHeight() - getPaddingBottom() - 8 - textHeight - mThumbSize / 2 - centerY) / (float)mTrackMax;
        rectThumb=new Rect(lineX  - mThumbSize/2,centerY  - mThumbSize/2,lineX  + mThumbSize/2 , centerY   + mThumbSize/2);
        } else {
            minTextX=getPaddingLeft() +mThumbSize/2 - textPaint.measureText(textMinValue) / 2;
            maxTextX=getWidth()-getPaddingRight() -mThumbSize/2 - textPaint.measureText(textMaxValue) / 2;
            pxUnit = (float) ( getWidth() - getPaddingRight() -mThumbSize/2 - centerX) / mTrackMax;
            rectThumb=new Rect(  centerX  - mThumbSize/2, getPaddingTop(),centerX   + mThumbSize/2,  getPaddingTop() + mThumbSize);
        }

        invalidate();
    }

    /**
     * Clamps the value to ±mTrackMax, so progress(120) with max 90 stores 90, and places the
     * thumb, also clamped to the track ends. Redraw and notification happen only when the clamped
     * value differs from the old one; notification also needs the bar enabled, a listener set and
     * processChange true.
     */
    public void progress(int progress) {
        int old = mValueTrack;
        mValueTrack = progress;
        if (mValueTrack>mTrackMax)mValueTrack=mTrackMax;
        if (mValueTrack<-mTrackMax)mValueTrack=-mTrackMax;
        if (vertical) {
            int centerY = Math.round(this.centerY - mValueTrack * pxUnit);
            if (centerY > startY)centerY = startY;
            if (centerY < endY)centerY = endY;

            rectThumb.top=centerY - mThumbSize / 2;
            rectThumb.bottom=rectThumb.top+mThumbSize;

        } else {
            int centerX = Math.round(this.centerX + mValueTrack * pxUnit);

            if (centerX > endX)centerX = endX;
            if (centerX < startX)centerX = startX;

            rectThumb.left=centerX - mThumbSize / 2;
            rectThumb.right=rectThumb.left + mThumbSize;
        }

        if(mValueTrack!=old){
            invalidate();
            if (!NoTrackChanged && mOnTrackChanged != null && processChange) {
                mOnTrackChanged.onChange(getId(), mValueTrack);
            }
        }
    }

    public int progress(){
        return mValueTrack;
    }
    /**
     * Turns the onChange callback from progress(int) on or off; touch changes are not affected.
     */
    public void processChange(boolean mProcessChange) {
        this.processChange = mProcessChange;
    }
    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void setOnTrackChanged(OnTrackChanged mOnTrackChanged) {
        this.mOnTrackChanged = mOnTrackChanged;
    }

    public void setOnEndTrackChanged(OnEndTrackChanged mOnEndTrackChanged) {
        this.mOnEndTrackChanged = mOnEndTrackChanged;
    }


}
