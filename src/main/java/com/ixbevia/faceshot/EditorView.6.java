package com.ixbevia.faceshot;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.widget.Scroller;

import com.ixbevia.faceshot.ModifyData.Brush;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.ModifyData.ModifyStruct;
import com.ixbevia.faceshot.ModifyData.RecordClothes;
import com.ixbevia.faceshot.ModifyData.ScaleZoomStructure;
import com.ixbevia.faceshot.ModifyData.Selection;
import com.ixbevia.faceshot.ModifyData.Stamp;
import java.util.List;

public class EditorView extends View {
    /**
     * Implementations of this interface are notified when the
     * visibility of the selection changes.
     */
    public interface OnVisibleSelectionListener {
        /**
         * Notifies the listener about the visibility of the selection.
         *
         * @param isVisible
         *            true if the selection is visible.
         */
        void onVisibleSelectionListener(boolean isVisible);
    }

    private CoordMarker[] coordMarker;
    private int sizeMarker;

    OnVisibleSelectionListener mVisibleSelectionListener;

    int countResize = 0;
    private int brushColor = Color.WHITE;
    private int selectionColor = Color.WHITE;
    private int scaleClothesPercent = 0;
    private float scaleClothes = 1f;
    private String pathImageClothes = "*";
    private int typeSelection = 0;

    private final Scroller scroller;
    private int layer = 0;
    private boolean needDrawClearSelection = false;
    private boolean changedSelection = false;
    private int prevLayer = -1;
    private int order = 0;
    private boolean transformImgFace = false;
    private boolean pipetteAction;
    private boolean updateParentSize = false;
    private boolean needClear = false;
    private float zoomX = 1.0f;
    private int mRotateCorner;
    private Matrix matrix;
    private Bitmap imgFace;
    private Bitmap resizeImgFace;

    private boolean flipHorz;
    private boolean flipVert;
    private int transform = 0;
    private int transform_horz = 0;
    private int transform_vert = 0;

    private RectF transformBound = new RectF();
    private PointF transformDelta = new PointF(0, 0);

    private Bitmap imgStamp;
    private Bitmap imgBlurStamp;
    private Bitmap imgBlurRes;
    private boolean actionStamp = false;
    private boolean processStamp = false;
    Runnable runStamp;
    Handler handler;

    private ScaleZoomStructure dataScaleZoom;
    int sizeBrushPanel;

    private ParamShot paramShot;
    private float scale;

    private List<RecordClothes> listClothes;
    private List<Stamp> listStamp;

    private List<Selection> listSelection;
    private List<Brush> brush;
    private Bitmap imgClothes;
    Paint paintClothes;
    Rect rectShot;
    private Selection currentSelection;
    private ModifyMode mode;
    private Bitmap imgFaceOnScreen;
    private Point coordImgFace;
    private RectF rectClothes;
    private Point sizeClothes;

    private int processFlipHorz;
    private int processFlipVert;

    /**
     * Add rotate image.
     */
     public void addRotate() {
        if (mRotateCorner!=0) {
            // The pending rotation is applied to the preview copy, and the screen bitmap is
            // redrawn from it on white.
            resizeImgFace = getRotateBitmap(resizeImgFace);
            Canvas canvas = new Canvas(imgFaceOnScreen);
            imgFaceOnScreen.eraseColor(Color.WHITE);
            canvas.drawBitmap(resizeImgFace, coordImgFace.x, coordImgFace.y, paintClothes);
        }
         boolean flip = false;
        // A flip counter is reset to 1, and each flip adds one, so an even value means an odd
        // number of flips is pending. For example, 1 becomes 2 (flipped), then 3 (not flipped).
        if ((processFlipHorz % 2) == 0) {
            flip = true;
        }
        if ((processFlipVert % 2) == 0) {
            flip = true;
        }
        // Flips are applied to the full image first, horizontal then vertical, and the rotation is
        // applied last.
        if (flip | (mRotateCorner!=0)) {
            if ((processFlipHorz % 2) == 0) {
                imgFace = getFlipHorzBitmap(imgFace);
            }
            if ((processFlipVert % 2) == 0) {
                imgFace = getFlipVertBitmap(imgFace);
            }
            if (mRotateCorner!=0) {
                imgFace = getRotateBitmap(imgFace);
            }
        }
        // All pending rotate and flip state is cleared, so a second call applies nothing.
        mRotateCorner = 0;
        flipHorz = false;
        flipVert = false;
        processFlipHorz = 1;
        processFlipVert = 1;
    }

    /**
     * add transform image
     */
    public void addTransform() {
        if (transformedImgFace()) {
            // resizeImgFace is refreshed from the screen before imgFace is replaced.
            getTransformResizeImg();
            imgFace = getTransformImageFace();
        }
        disableTransformMode();
    }

    /**
     * Register selection visibility listener
     *
     * @param eventListener
     *            selection visibility listener
     */
    public void addVisibleSelectionListener(OnVisibleSelectionListener eventListener) {
        mVisibleSelectionListener = eventListener;
    }

    public void beginUpdateAfterResize() {
        needClear = false;
        updateParentSize = true;
    }

    public void calculateMarker() {
        // Markers are computed once per paramShot.calculated flag and never after a second resize.
        // coordMarker must hold at least four entries.
        if (countResize>1) {
             return;
        }
        if (!paramShot.calculated) {
             paramShot.setScale(scale);
             coordMarker[0].bCoord = paramShot.markerStructure.top - sizeMarker;
             coordMarker[0].eCoord = paramShot.markerStructure.top + sizeMarker;

             coordMarker[1].bCoord = paramShot.markerStructure.middle - sizeMarker;
             coordMarker[1].eCoord = paramShot.markerStructure.middle + sizeMarker;

             coordMarker[2].bCoord = paramShot.markerStructure.bottom - sizeMarker;
             coordMarker[2].eCoord = paramShot.markerStructure.bottom + sizeMarker;

             coordMarker[3].bCoord = paramShot.markerStructure.horz - sizeMarker;
             coordMarker[3].eCoord = paramShot.markerStructure.horz + sizeMarker;

             paramShot.calculated = true;
        }
    }

    /**
     * Cancel rotation of the image on a fixed angle.
     */
    public void cancelRotate() {
        boolean flip = false;
        Canvas canvas = new Canvas(imgFaceOnScreen);
        // A pending flip is applied to resizeImgFace once more. The screen is repainted only if a
        // flip or rotation was pending.
        if ((processFlipHorz % 2) == 0) {
            resizeImgFace = getFlipHorzBitmap(resizeImgFace);
            flip = true;
        }
        if ((processFlipVert % 2) == 0) {
            resizeImgFace = getFlipVertBitmap(resizeImgFace);
            flip = true;
        }
        if (mRotateCorner!=0) {
            flip = true;
        }
        mRotateCorner = 0;
        flipHorz = false;
        flipVert = false;
        processFlipHorz = 1;
        processFlipVert = 1;
        if (flip) {
            imgFaceOnScreen.eraseColor(Color.WHITE);
            canvas.drawBitmap(resizeImgFace, coordImgFace.x, coordImgFace.y, paintClothes);
            invalidate();
        }
    }

    /**
     * Cancel transform image
     */
    public void cancelTransform() {
        Canvas canvas = new Canvas(imgFaceOnScreen);
        imgFaceOnScreen.eraseColor(Color.WHITE);
        canvas.drawBitmap(resizeImgFace, coordImgFace.x, coordImgFace.y, paintClothes);
        invalidate();
        disableTransformMode();
    }

    /**
     * Check on changed image
     * @return true if image changed
     */
    public boolean changedImageFace() {
        // The open currentSelection is not counted, only stored selections.
        return (brush.size() > 0) || (imgClothes != null) ||
                (listSelection.size() > 0) || (listStamp.size()>0);
     }

    /**
     *  Clear image
     */
     public void clear() {
        needClear = true;
        invalidate();
     }

    /**
     * clear reference on bitmap
     */
    public void clearBitmap(){
         imgFaceOnScreen = null;
         imgFace = null;
         resizeImgFace = null;
     }

    /**
     * Clear image selection
     */
     public void clearSelectionArea() {
        // A selection is committed when it was marked changed or when a previous layer was
        // recorded. prevLayer is reset in every case.
        if (!changedSelection) {
            if (prevLayer != -1) {
                changedSelection = true;
            }
        }
        prevLayer = -1;
        if (!changedSelection) {
            return;
        }
        changedSelection = false;
        Selection curSelection = new Selection();
        curSelection.type = typeSelection;
        curSelection.color = selectionColor;
        curSelection.layer = layer;
        // The path is copied so that currentSelection keeps its screen coordinates. This needs
        // currentSelection to be non-null whenever changedSelection is true.
        Path path = new Path(currentSelection.path);
        Matrix matrix = new Matrix();
         boolean correct = false;
        // On the clothes layer, the path is mapped into imgClothes pixels. If no clothes image is
        // set, correct stays false and the selection is dropped.
        if (curSelection.layer == 1) {
             if (imgClothes != null) {
                 matrix.reset();
                 matrix.postScale(1/zoomX, 1/zoomX);
                 path.transform(matrix);
                 float widthClothes = rectClothes.right;
                 float densityClothes = imgClothes.getWidth()/widthClothes;
                 RectF pathRect = new RectF();
                 path.computeBounds(pathRect, true);
                 PointF pos = new PointF();
                 pos.x = pathRect.left - rectClothes.left;
                 pos.y = pathRect.top - rectClothes.top;
                 // The two offsets net to (-rectClothes.left, -rectClothes.top). For example, with
                 // rectClothes.left 50 and a path left of 80, the path ends at x 30. With
                 // imgClothes 600 px wide and rectClothes.right 300, density is 2, so x becomes
                 // 60.
                 path.offset(-pathRect.left, -pathRect.top);
                 matrix.reset();
                 matrix.postScale(densityClothes, densityClothes);
                 path.offset(pos.x, pos.y);
                 path.transform(matrix);
                 correct = true;
             }
        } else {
             // Other layers map from the zoomed screen to imgFace pixels. For example, with scale
             // 0.5 and zoomX 4, the path is scaled by 0.5.
             matrix.postScale(1/(scale * zoomX), 1/(scale * zoomX));
             path.transform(matrix);
             correct = true;
        }
        if (correct) {
            curSelection.path.addPath(path);
            // The pre-increment makes the first stored selection order 1. The order counter is
            // shared with what getDataModify exports.
            curSelection.order = ++order;
            listSelection.add(curSelection);
            needDrawClearSelection = true;
            invalidate();
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return Math.round(getZoomWidth());
    }

    @Override
    public void computeScroll() {
         // onScrollChanged fires only when the position really moved. postInvalidate keeps frames
         // coming until the scroller finishes.
         if (scroller.computeScrollOffset()) {
            final int oldX = getScrollX();
            final int oldY = getScrollY();
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            if (oldX!=getScrollX() || oldY!=getScrollY()){
                onScrollChanged(getScrollX(), getScrollY(), oldX, oldY);
            }
            postInvalidate();
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
         return Math.round(getZoomHeight());
    }

    /**
     * Replace bitmap images with 1x1 placeholders
     */
    public void deactivate(){
        imgFaceOnScreen = null;
        // The old bitmaps are released, but the fields stay non-null 1x1 bitmaps.
        imgFaceOnScreen = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
        resizeImgFace = null;
        resizeImgFace = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Delete image clothes.
     */
    public void deleteClothes(boolean invalidate){
         imgClothes = null;
         // "*" is the same marker used for no clothes path at startup.
         pathImageClothes = "*";
         scaleClothesPercent = 0;
         scaleClothes = 1f;
         clearSelectionClothes();
         if (listClothes!=null) {
             listClothes.clear();
         }
         if (invalidate) {
             invalidate();
         }
    }

    /**
     * Disable stamp mode.
     */
    public void disableStampMode(){
         imgStamp = null;
         imgBlurStamp = null;
         processStamp = false;
         actionStamp = false;
        if ((handler!=null) && (runStamp!=null)) {
            handler.removeCallbacks(runStamp);
        }
     }

    /**
     * Disable transform mode.
     */
     public void disableTransformMode() {
        transformDelta.x = 0;
        transformDelta.y = 0;
        transform = 0;
        transform_horz = 0;
        transform_vert = 0;
        transformBound.left = 0;
        transformBound.top = 0;
        transformImgFace = false;
        invalidate();
    }

    /**
     * Do setting for pipette action (take sample color)
     * @param value true to enable the pipette in brush or selection mode
     */
    public void doPipetteAction(boolean value){
        // The selection type is reset even when the pipette stays off.
        setSelectionType(0);
        if ((mode == ModifyMode.BRUSH_MODE) || (mode == ModifyMode.SELECTION_MODE)) {
            pipetteAction = value;
        } else{
            pipetteAction = false;
        }
    }

    /**
     * Check exists of clothes image.
     * @return true if image is null
     */
    public boolean emptyClothes(){
         return imgClothes == null;
     }

     public void endUpdateAfterResize() {
         updateParentSize = false;
     }

     public void flipHorz(){
         flipHorz = true;
         processFlipHorz++;
         rotateImgFace();
         invalidate();
    }

    public void flipVert(){
        flipVert = true;
        processFlipVert++;
        rotateImgFace();
        invalidate();
    }

     public int getBrushSize(int size) {
        // The size is converted from dp to px, then scaled to the preview.
        return (Math.round(convertDPtoPX(size) * scale));
    }

    public MarkerStructure getCoordMarker(){
        float densityDpi = paramShot.density * scale;
        // After more than one resize, calculateMarker returns early, so the stored paramShot.scale
        // is used instead of the current scale.
        if (countResize > 1) {
            densityDpi = paramShot.density * paramShot.scale;
        }
        calculateMarker();
        MarkerStructure result = new MarkerStructure();
        // bCoord is center minus sizeMarker, so adding sizeMarker gives back the center. For
        // example, top 200 and sizeMarker 10 give bCoord 190. With density 2 and scale 0.5, the
        // result is 200.
        result.top = Math.round((float) (sizeMarker + coordMarker[0].bCoord) / densityDpi);
        result.middle = Math.round((float) (sizeMarker + coordMarker[1].bCoord) / densityDpi);
        result.bottom = Math.round((float) (sizeMarker + coordMarker[2].bCoord) / densityDpi);
        result.horz = Math.round((float) (sizeMarker + coordMarker[3].bCoord) / densityDpi);
        return result;
    }

    public ModifyStruct getDataModify(){
        ModifyStruct dataModify = new ModifyStruct();
        // dataScaleZoom is updated as a side effect and is not placed in the returned struct.
        dataScaleZoom.zoom = zoomX;
        dataScaleZoom.scale = scale;
        dataScaleZoom.scrollX = getScrollX();
        dataScaleZoom.scrollY = getScrollY();
        // Stamps, brush strokes and stored selections are passed by reference, so later edits in
        // the view show in the returned struct. Clothes records are copied and divided by scale.
        dataModify.listStamp =  listStamp;
        dataModify.listClothes.clear();
        if (listClothes!=null) {
            for (RecordClothes rec : listClothes) {
                RecordClothes curClothes = new RecordClothes();
                curClothes.x = rec.x / scale;
                curClothes.y = rec.y / scale;
                curClothes.width = rec.width / scale;
                curClothes.height = rec.height / scale;
                dataModify.listClothes.add(curClothes);
            }
        }

        dataModify.sizeBrush = sizeBrushPanel;

        dataModify.color = brushColor;
        dataModify.selectionColor = selectionColor;
        dataModify.layer = layer;
        dataModify.mode = mode;
        dataModify.brush = brush;
        dataModify.scaleClothes = scaleClothesPercent;
        dataModify.pathImageClothes = pathImageClothes;
        dataModify.posClothes = getPosImgClothes();

        dataModify.bounds.x = Math.round(sizeClothes.x / scale);
        dataModify.bounds.y = Math.round(sizeClothes.y / scale);
        dataModify.layer = layer;
        dataModify.order = order;
        dataModify.transform = transform;
        dataModify.transform_horz = transform_horz;
        dataModify.transform_vert = transform_vert;
        dataModify.transform_delta.x = transformDelta.x / scale;
        dataModify.transform_delta.y = transformDelta.y / scale;
        Selection selection = null;
        if (currentSelection!=null) {
            selection = new Selection();
            selection.order = currentSelection.order;
            selection.layer = currentSelection.layer;
            selection.type = currentSelection.type;
            selection.path.addPath(currentSelection.path);
            Matrix matrix = new Matrix();
            // The current selection path is exported in imgFace pixels, using the same factor as
            // clearSelectionArea.
            matrix.postScale(1 / (scale * zoomX), 1 / (scale * zoomX));
            selection.path.transform(matrix);
        }
        dataModify.curSelection = selection;
        dataModify.selection = listSelection;
        dataModify.typeSelection = typeSelection;
        return dataModify;
    }

    public Bitmap getImageResult(boolean printMode) {
        GetImageFaceIsNull();
        calculateMarker();
        float scaledDensity = 1f/scale;
        // This Rect holds x, y, width and height, not left, top, right and bottom: right is the
        // crop width and bottom the crop height. All four values are divided by scale to map
        // preview pixels to imgFace pixels.
        Rect rectResultImageFace = new Rect(getInteger(paramShot.rectShot.left * scaledDensity),
                getInteger(paramShot.rectShot.top * scaledDensity),
                getInteger((paramShot.rectShot.right - paramShot.rectShot.left) * scaledDensity),
                getInteger((paramShot.rectShot.bottom - paramShot.rectShot.top) * scaledDensity));
        Bitmap result = Bitmap.createBitmap(rectResultImageFace.right, rectResultImageFace.bottom, Bitmap.Config.ARGB_8888);
        Paint paint =  Constants.GetPaint();
        paint.setStyle(Paint.Style.FILL);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        if (paramShot.valueParamShot.grayscale) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(f);
        }
        // Drawing at the negative crop origin shifts imgFace so that only the shot area lands on
        // the result bitmap.
        canvas.drawBitmap(imgFace, -rectResultImageFace.left, -rectResultImageFace.top, paint);
        if (paramShot.valueParamShot.corner > 0) {
            RectF oval = new RectF();
            // The grayscale filter is removed so that the corner fill stays pure white.
            paint.setColorFilter(null);
            paint.setColor(Color.WHITE);
            // sizeCorner is given in the same unit as valueParamShot.height and is converted to
            // result pixels. For example, a height of 45 drawn 450 px high makes a sizeCorner of 3
            // equal to 30 px.
            float scaleCorner = (float) rectResultImageFace.bottom / paramShot.valueParamShot.height;
            int corner =  (int)(paramShot.valueParamShot.sizeCorner * scaleCorner);

            rectShot.set(0,0, rectResultImageFace.right, rectResultImageFace.bottom);
            switch(paramShot.valueParamShot.corner){
                case 1:
                    oval.set(rectShot.left - corner, rectShot.bottom - corner,
                            rectShot.left + corner, rectShot.bottom + corner);
                    // Arc angles run clockwise from 3 o'clock. An oval centered on the bottom-left
                    // corner, swept from 270 to 360, fills the quarter circle inside the image.
                    canvas.drawArc(oval, 270, 90, true, paint);
                    break;
                case 2:
                    oval.set(rectShot.right - corner, rectShot.bottom - corner,
                            rectShot.right + corner, rectShot.bottom + corner);
                    // Centered on the bottom-right corner, the sweep from 180 to 270 stays inside
                    // the image.
                    canvas.drawArc(oval, 180, 90, true, paint);
                    break;
                case 3:
                    Rect rectSrc = new Rect();
                    rectSrc.left = 0;
                    rectSrc.top = 0;
                    rectSrc.right = imgBlurRes.getWidth();
                    rectSrc.bottom = imgBlurRes.getHeight();
                    Rect rectDst = new Rect();
                    rectDst.left = rectShot.left;
                    rectDst.top = rectShot.bottom - corner;
                    rectDst.right = rectShot.right;
                    rectDst.bottom = rectShot.bottom;
                    // imgBlurRes is stretched over a bottom band that is corner pixels high, so it
                    // must be non-null for this case.
                    canvas.drawBitmap(imgBlurRes, rectSrc, rectDst, paint);
                    break;
                case 4:
                    Path path = new Path();
                    // This is a right triangle with legs of corner pixels, cut from the
                    // bottom-left corner.
                    path.moveTo(rectShot.left, rectShot.bottom);
                    path.lineTo(rectShot.left, rectShot.bottom - corner);
                    path.lineTo(rectShot.left + corner, rectShot.bottom);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
                case 5:
                    // This reuses the path variable declared in case 4, since switch cases share
                    // one scope.
                    path = new Path();
                    path.moveTo(rectShot.right, rectShot.bottom);
                    path.lineTo(rectShot.right, rectShot.bottom - corner);
                    path.lineTo(rectShot.right - corner, rectShot.bottom);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
            }
        }
        if (printMode) {
            // This converts the width to pixels at 300 per 25.4 units. For example, 35 gives
            // 413.4, which rounds to 413.
            int widthRes = Math.round(paramShot.valueParamShot.width*300/25.4f);
            int heightRes = Math.round(paramShot.valueParamShot.height*300/25.4f);
            result = Bitmap.createScaledBitmap(result, widthRes, heightRes,true);
        }
        return result;
    }

    public Bitmap getImgFace(){
         return imgFace;
    }

    public ParamShotStructure getParamShot(){
         return paramShot.valueParamShot;
     }

    /**
     * get image clothes.
     * @return path to clothes image.
     */
    public String getPathFileClothes(){
        return pathImageClothes;
    }

    /**
     * Get coordinates of clothes in the preview (x,y).
     * @return structure point with coordinates of clothes.
     */
    public PointF getPosImgClothes(){
         float x = rectClothes.left/scale;
         float y = rectClothes.top/scale;
         return new PointF(x, y);
     }

    /**
     * Get structure with rotate param of image face.
     * @return rotate and flip state of image face
     */
    public RotateStruct getRotateStructure() {
        RotateStruct result = new RotateStruct();
        result.rotate = mRotateCorner;
        result.flipHorz = (processFlipHorz % 2) == 0;
        result.flipVert = (processFlipVert % 2) == 0;
        return result;
    }

    public boolean getSelection() {
        return ( (listSelection.size() > 0) || (currentSelection != null));
    }
	
    public void getTransformResizeImg() {
        Canvas canvas = new Canvas(resizeImgFace);
        resizeImgFace.eraseColor(Color.WHITE);
        Paint pt = Constants.GetPaint();
        // This copies the area of the screen bitmap at coordImgFace into resizeImgFace, on a white
        // background.
        canvas.drawBitmap(imgFaceOnScreen, -coordImgFace.x, -coordImgFace.y, pt);
     }

    /**
     * Structure with the coordinates of the area of shot, defining height of shot area in PX.
     */
    class CoordMarker {
        /**
         * Start coord in pixel.
         */
        int bCoord;
        /**
         * End coord in pixel
         */
        int eCoord;

        public CoordMarker()
        {
            // -1 marks a marker that calculateMarker has not set yet.
            bCoord = -1;
            eCoord = -1;
        }
    }
}
