package com.ixbevia.faceshot;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

import com.ixbevia.faceshot.ModifyData.Brush;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.ModifyData.RecordClothes;
import com.ixbevia.faceshot.ModifyData.Selection;
import com.ixbevia.faceshot.ModifyData.Stamp;
import java.util.ArrayList;
import java.util.List;

public class EditorView extends View {

    private Bitmap imgFaceOnScreen;

    private String mFileName;
    private boolean needLoadImgFace;
    private int mScrRotate;
    private boolean touchEvent;

    private Bitmap imgFace;
    private Bitmap resizeImgFace;
    private Bitmap imgStamp;
    private Bitmap imgBlurStamp;

    private List<RecordClothes> listClothes;
    private RectF rectClothes;
    private List<Selection> listSelection;
    private List<Stamp> listStamp;
    private List<Brush> brush;
    private boolean needUpdate = false;

    private Selection currentSelection;
    private Selection currentSelectionNoZoom;
    private Stamp currentStamp;

    private int colorPippete;
    private boolean pipetteAction;
    private int brushColor = -1;
    private int selectionColor = -1;
    private int layer = 0;

    private Brush mBrush;

    int sizeBrush;
    private int sizeStamp;
    private int alphaStamp = 255;

    public boolean NoTouch; //касание запрещено

    private int processFlipHorz;
    private int processFlipVert;
    int countResize = 0;

    private boolean addedClothes = false;
    private int scaleClothesPercent = 0;

    boolean updateScale = false;
    private boolean modifyMode = false;

    Handler handler;
    DoubleTapZoom doubleTap;

    private ModifyMode mode;

    int format_mode = 0;
    private int screenWidth;
    private int screenHeight;
    private float scale;

    // параметры трансформации
    private RectF bounds_transform = new RectF();
    public PointF coord_transform = new PointF();
    private boolean needUpdateTransform = false;
    private RectF transformBound = new RectF();
    private PointF transformDelta = new PointF(0.0F, 0.0F);
    private boolean transformImgFace = false;

    PointF coord_clothes = new PointF();

    // параметры выделения
    private boolean globalTouch = false;
    boolean closedPath = false;
    List<Point> selectionPoint = new ArrayList<>();
    private Point coordSelection = new Point();
    boolean startMoveSelection = false;
    private int typeSelection = 0;
    private boolean changedSelection = false;

    Point touchCoord = new Point(0,0);

    private int order = 0;
    private boolean actionStamp = false;
    private boolean processStamp = false;
    private boolean needDrawNewStamp = false;
    private boolean dragMarker;
    private int indexSelMarker;
    private CoordMarker[] savedMarkers;
    private CoordMarker[] coordMarker;
    private int sizeMarker;
    int startPointMoveX;
    int startPointMoveY;
    private Point coordStampSource = new Point(0, 0);
    private Point deltaStamp = new Point(0, 0);
    private int sizeStampPanel = 5;
    private int sizeBrushTarget;
    private int prevLayer = -1;
    private ParamShot paramShot;
    private Point coordImgFace;
    int sizeBrushPanel;

    private boolean isShow;

    private boolean updateParentSize = false;
    private float zoomX = 1f;
    private Point brushCoord = new Point(0,0);

    private Matrix matrix;

    OnVisibleSelectionListener mVisibleSelectionListener;

    OnChangeColorBrushListener mChangeColorBrushListener;

    OnMoveSelectionListener mMoveSelectionListener;

    class CoordMarker{
        int bCoord;
        int eCoord;

        /**
         * -1 marks a coordinate that has not been set.
         */
        public CoordMarker() {
            bCoord = -1;
            eCoord = -1;
        }
    }

    public interface OnVisibleSelectionListener{
        void onVisibleSelectionListener(boolean visible);
    }

    public interface OnMoveSelectionListener{
        void onMoveSelectionListener(boolean move);
    }

    public interface OnChangeColorBrushListener{
        void onChangeColorBrush(int color);
    }

    /**
     * While closedPath is false, each call only appends the current brush point. Once it is true,
     * the points collected since StartSelect are turned into a Selection. The list must hold at
     * least one point, which StartSelect guarantees.
     */
    public void AddSelection(){
        if (!closedPath) {
            selectionPoint.add(new Point(brushCoord.x, brushCoord.y));
        }
        else {
            touchEvent = false;
            if (mVisibleSelectionListener != null)
                mVisibleSelectionListener.onVisibleSelectionListener(true);

            currentSelection = new Selection();
            currentSelection.color = selectionColor;
            currentSelection.layer = layer;
            prevLayer = -1;
            currentSelection.type = typeSelection;

            Path path = new Path();
            // произвольный контур
            if (typeSelection == 2) {
                path.moveTo(selectionPoint.get(0).x, selectionPoint.get(0).y);
                for (int i = 0; i < selectionPoint.size(); i++)
                    path.lineTo(selectionPoint.get(i).x, selectionPoint.get(i).y);
                path.close();
            }

            // прямоугольник нулевой ширины или высоты не добавляется
            boolean emptySelection = false;
            // Type 1 is a rectangle from the first point to the current brush point. If the two
            // share an x or a y, the result is discarded instead of added.
            if (typeSelection == 1) {
                if (selectionPoint.get(0).x == brushCoord.x || selectionPoint.get(0).y == brushCoord.y)
                    emptySelection = true;
                else
                    path.addRect(getNormalizedRect(selectionPoint.get(0).x, selectionPoint.get(0).y, brushCoord.x, brushCoord.y), Path.Direction.CW);
            }

            if (!emptySelection) {
                changedSelection = true;
                currentSelection.path.addPath(path);

                currentSelectionNoZoom = new Selection();
                currentSelectionNoZoom.color = selectionColor;
                currentSelectionNoZoom.layer = layer;
                currentSelectionNoZoom.type = typeSelection;

                // контур без учёта масштаба
                Matrix zoomMatrix = new Matrix();
                zoomMatrix.postScale(1f / zoomX, 1f / zoomX);
                path.transform(zoomMatrix);
                currentSelectionNoZoom.path.addPath(path);
            }
            else {
                removeCurrentSelection();
                closedPath = false;
            }
            selectionPoint.clear();
        }
        invalidate();
    }

    /**
     * Converts the touch point from screen pixels to image pixels by dividing by zoomX * scale.
     * For example, zoomX 2 and scale 1.5 give a ratio of 3, so a 90 px stamp bitmap is stored with
     * size 30. imgStamp must be non-null here. MoveAnimateStamp creates it with action 0, and
     * EndAnimateStamp sets it back to null.
     */
    public void AddStamp(){
        processStamp = false;
        needDrawNewStamp = true;

        int width = imgStamp.getWidth();
        float ratio = zoomX * scale;

        currentStamp = new Stamp();
        currentStamp.alpha = alphaStamp;
        // order is one counter shared with addClothesHistory, so stamps and clothes records get a
        // single running sequence.
        currentStamp.order = ++order;
        currentStamp.size = Math.round(width / ratio);

        currentStamp.pointSource.x = Math.round((touchCoord.x + deltaStamp.x) / ratio);
        currentStamp.pointSource.y = Math.round((touchCoord.y + deltaStamp.y) / ratio);

        int halfWidth = width / 2;
        // pointDest is the top-left corner of the stamp, so half the bitmap width is subtracted
        // first. A touch at 300 with width 90 and ratio 3 gives (300 - 45) / 3 = 85.
        currentStamp.pointDest.x = Math.round((touchCoord.x - halfWidth) / ratio);
        currentStamp.pointDest.y = Math.round((touchCoord.y - halfWidth) / ratio);

        listStamp.add(currentStamp);
        invalidate();
    }

    /**
     * delta is measured from savedMarkers, not from the last drawn position, so repeated calls
     * with a growing delta do not add up.
     */
    public void AnimateMoveMarker(int index, int delta){
        dragMarker = true;
        coordMarker[index].bCoord = savedMarkers[index].bCoord + delta;
        setMarkersShot(coordMarker);
        invalidate();
    }

    /**
     * The arguments are absolute positions and the stored start point is updated every call, so
     * the offset applied is only the step since the last call. Going from 10 to 15 moves the path
     * by 5.
     */
    public void AnimateMoveSelected(int startPointMoveX, int startPointMoveY){
        if (currentSelection != null) {
            int dx = Math.abs(startPointMoveX) - Math.abs(this.startPointMoveX);
            int dy = Math.abs(startPointMoveY) - Math.abs(this.startPointMoveY);
            this.startPointMoveX = startPointMoveX;
            this.startPointMoveY = startPointMoveY;
            currentSelection.path.offset(dx, dy);
            changedSelection = true;
            invalidate();
        }
    }

    public void AnimateSelectBox(int x, int y){
        brushCoord.x = Math.round(x) + getScrollX();
        brushCoord.y = Math.round(y) + getScrollY();
        invalidate();
    }

    public void ClearAllSelected(){
        boolean hadSelection = listClothes.size() > 0 || listSelection.size() > 0;
        listClothes.clear();
        listSelection.clear();
        selectionPoint.clear();
        currentSelection = null;
        currentSelectionNoZoom = null;
        layer = 0;
        typeSelection = 0;
        globalTouch = false;
        startMoveSelection = false;
        closedPath = false;
        touchEvent = false;
        changedSelection = false;
        deleteClothes(false);

        // Restores the screen image only when something was actually cleared. It paints white and
        // then stretches imgFace over the whole of imgFaceOnScreen, so imgFaceOnScreen must
        // already exist from ResizeView.
        if (hadSelection) {
            Canvas canvas = new Canvas(imgFaceOnScreen);
            Paint paint = Constants.GetPaint();
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(imgFace, null, new Rect(0, 0, imgFaceOnScreen.getWidth(), imgFaceOnScreen.getHeight()), paint);
        }
        invalidate();
    }

    public void DisableTouch(){
        // Guarded so that repeated calls do not reset the marker drag or redraw again.
        if (!NoTouch) {
            NoTouch = true;
            dragMarker = false;
            indexSelMarker = -1;
            invalidate();
        }
    }

    public void EndAnimateStamp(){
        boolean hadStamps = listStamp.size() > 0;
        touchEvent = false;
        needDrawNewStamp = false;
        actionStamp = false;
        processStamp = false;
        listStamp.clear();
        imgBlurStamp = null;
        imgStamp = null;
        globalTouch = false;
        touchEvent = false;

        if (hadStamps) {
            Canvas canvas = new Canvas(imgFaceOnScreen);
            Paint paint = Constants.GetPaint();
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(imgFace, null, new Rect(0, 0, imgFaceOnScreen.getWidth(), imgFaceOnScreen.getHeight()), paint);
        }
        invalidate();
    }

    public void EndAnimationPipetteBrush(){
        needUpdate = false;
        brush.clear();
        pipetteAction = false;
        touchEvent = false;
        globalTouch = false;
        invalidate();
    }

    /**
     * Commits the working bounds and offset as the new base. StartAnimationTransform copies them
     * back, so the two calls must be used as a pair.
     */
    public void EndAnimationTransform(){
        transformBound.set(bounds_transform.left, bounds_transform.top, bounds_transform.right, bounds_transform.bottom);
        transformDelta.set(coord_transform.x, coord_transform.y);
        touchEvent = false;
        globalTouch = false;
        drawTransformImage();
        transformImgFace = false;
    }

    /**
     * Both currentSelection and currentSelectionNoZoom must be non-null here. The stored path is
     * replaced with a copy of the moved one.
     */
    public void EndMoveSelected(){
        currentSelectionNoZoom.path.reset();
        currentSelectionNoZoom.path.addPath(new Path(currentSelection.path));
        startMoveSelection = false;
        changedSelection = false;
        globalTouch = false;
        touchEvent = false;
        invalidate();
    }

    public void EndSelect(){
        globalTouch = false;
        touchEvent = false;
        AddSelection();
        invalidate();
    }

    public int GetColorPipette(){
        return colorPippete;
    }

    public int GetHorzRotateButtonsStatus(){
        return processFlipHorz;
    }

    public ModifyMode GetModifyMode(){
        return mode;
    }

    /**
     * Index 3 is measured along x and is offset by the image's left edge. Every other index is
     * offset by the image's top edge.
     */
    public int GetPosMarker(int index){
        if (index == 3)
            return coordMarker[3].bCoord + sizeMarker + coordImgFace.x;
        return coordMarker[index].bCoord + sizeMarker + coordImgFace.y;
    }

    public int GetVertRotateButtonsStatus(){
        return processFlipVert;
    }

    public boolean ImageArea(Bitmap bitmap, int x, int y){
        // Strict comparisons, so row 0 and column 0 count as outside.
        return bitmap != null && x > 0 && x < bitmap.getWidth() && y > 0 && y < bitmap.getHeight();
    }

    public void MoveAnimateStamp(int x, int y, int action){
        if (action == 0) {
            actionStamp = false;
            processStamp = true;
            touchEvent = true;

            // Action 0 starts a new stamp stroke. The side length is sizeStamp scaled by zoomX and
            // capped at sizeBrushTarget: 40 at zoom 1.5 gives 60. It must come out above 0, or
            // Bitmap.createBitmap throws.
            int sizePx = Math.round(sizeStamp * zoomX);
            if (sizePx > sizeBrushTarget)
                sizePx = sizeBrushTarget;
            imgStamp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);

            touchCoord.x = getScrollX() + x;
            touchCoord.y = getScrollY() + y;

            // Keeps the source at a fixed offset from the finger, so the source moves together
            // with the touch point.
            deltaStamp.x = coordStampSource.x - touchCoord.x;
            deltaStamp.y = coordStampSource.y - touchCoord.y;
            needDrawNewStamp = false;
        }
        brushCoord.x = x + getScrollX();
        brushCoord.y = y + getScrollY();
        touchCoord.x = brushCoord.x;
        touchCoord.y = brushCoord.y;
        invalidate();
    }

    /**
     * dx and dy are relative to the corner captured by StartMoveAnimationClothes. Only left and
     * top are changed here.
     */
    public void MoveAnimationClothes(int dx, int dy){
        touchEvent = true;
        rectClothes.left = coord_clothes.x + dx;
        rectClothes.top = coord_clothes.y + dy;
        invalidate();
        touchEvent = false;
    }

    public void MoveAnimationPipetteBrush(int x, int y){
        int posX = x + getScrollX();
        int posY = y + getScrollY();

        // The first point of a stroke creates the brush, with its size converted to image units by
        // dividing by scale.
        if (brush.size() == 0) {
            mBrush = new Brush();
            mBrush.sizeBrush = Math.round(sizeBrush / scale);
            mBrush.color = brushColor;
            brushCoord.x = posX;
            brushCoord.y = posY;
            mBrush.path.moveTo(posX, posY);
            brush.add(mBrush);
        }
        else {
            // мелкие перемещения не учитываются
            int halfSize = mBrush.sizeBrush / 2;
            int dx = Math.abs(posX - brushCoord.x);
            int dy = Math.abs(posY - brushCoord.y);
            // With a brush size of 10, a move of 4 by 3 is ignored. Skipping these points keeps
            // the curve from filling up with tiny segments.
            if (dx <= halfSize && dy <= halfSize)
                return;

            int prevX = brushCoord.x;
            int prevY = brushCoord.y;
            // The previous point is used as the control point and the midpoint as the end point,
            // which smooths the stroke between samples.
            mBrush.path.quadTo(prevX, prevY, (prevX + posX) / 2, (prevY + posY) / 2);
            brushCoord.x = posX;
            brushCoord.y = posY;
        }
        invalidate();
    }

    public void MoveTransform(float dx, float dy){
        // The y axis is inverted here.
        transformDelta.set(dx, -dy);
        drawTransformImage();
        invalidate();
    }

    public void ResizeView(){
        countResize++;

        screenWidth = getWidth();
        screenHeight = getHeight();

        // The old scale is kept so that size-dependent values are recomputed only when the scale
        // really changes.
        float scale2 = scale;

        scale = getScaleValue();

        getResizeImgFace(paramShot.valueParamShot.grayscale);

        // Centres the resized image. A 1080 px wide view with a 900 px image gives x = 90.
        coordImgFace.x = (screenWidth - resizeImgFace.getWidth()) / 2;
        coordImgFace.y = (screenHeight - resizeImgFace.getHeight()) / 2;

        // The screen bitmap is recreated here, so anything drawn on it before is lost.
        imgFaceOnScreen = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        imgFaceOnScreen.eraseColor(Color.WHITE);

        calculateMarker(); // пересчёт маркеров

        if (updateParentSize) {
            updateParentSize = false;
        }

        rotateImgFace();
        if (scale != scale2 || updateScale){
            updateScale = false;
            sizeStamp = getBrushSize(sizeStampPanel);

            if (needUpdateTransform) {
                needUpdateTransform = false;

                // Converts the stored offset using the new scale before the transform is rebuilt.
                transformDelta.x = transformDelta.x * scale;
                transformDelta.y = transformDelta.y * scale;
                updateTransformARS();
            }

            // добавлялись клипарты
            if (addedClothes) {
                addedClothes = false;
                getSizeClothes();
            }
        }

        if (modifyMode){
            getModifyImgFaceOnScreen();
            SetCenterPosition();
        }

        setBrushSize(sizeBrushPanel);

        isShow = true;

        // The image is loaded last, after the sizes, scale and position it depends on have been
        // set.
        if (needLoadImgFace){
            loadImgFace(mScrRotate, mFileName);
        }
    }

    public void SetCenterPosition(){
        PointF centerZoom = getCenterZoom(screenWidth, screenHeight);
        scrollTo(Math.round(centerZoom.x), Math.round(centerZoom.y));
    }

    public void SetRTMode(int format_mode){
        boolean invalidated = false;
        // Redraws when entering mode 2 or 3, or when going from either of them back to 0. The flag
        // ensures at most one invalidate per call.
        boolean newRotated = format_mode == 2 || format_mode == 3;

        if ((this.format_mode == 2 || this.format_mode == 3) && format_mode == 0) {
            invalidate();
            invalidated = true;
        }

        this.format_mode = format_mode;

        if (newRotated && !invalidated)
            invalidate();
    }

    public void StartAnimateStamp(int x, int y){
        touchEvent = true;
        needDrawNewStamp = false;
        brushCoord.x = x + getScrollX();
        brushCoord.y = y + getScrollY();
        touchCoord.x = brushCoord.x;
        touchCoord.y = brushCoord.y;
        processStamp = false;
        beginStampAction();
    }

    public void StartAnimationPipetteBrush(boolean pipetteAction){
        brush.clear();
        this.pipetteAction = pipetteAction;
        touchEvent = true;
        globalTouch = true;
    }

    public void StartAnimationTransform(){
        transformImgFace = true;
        bounds_transform.set(transformBound.left, transformBound.top, transformBound.right, transformBound.bottom);
        coord_transform.set(transformDelta.x, transformDelta.y);
    }

    public void StartMoveAnimationClothes(){
        coord_clothes.x = rectClothes.left;
        coord_clothes.y = rectClothes.top;
    }

    public void StartMoveSelected(int startPointMoveX, int startPointMoveY){
        this.startPointMoveX = startPointMoveX;
        this.startPointMoveY = startPointMoveY;
        int posX = Math.round(startPointMoveX) + getScrollX();
        int posY = Math.round(startPointMoveY) + getScrollY();
        startMoveSelection = true;
        globalTouch = true;
        touchEvent = true;
        coordSelection.x = posX;
        coordSelection.y = posY;
    }

    public void StartSelect(int x, int y, int action){
        int posX = Math.round(x) + getScrollX();
        int posY = Math.round(y) + getScrollY();
        // With action 1, the current selection is removed and closedPath stays false, so
        // AddSelection keeps collecting points. Otherwise the next AddSelection finalizes the
        // shape.
        closedPath = true;
        if (action == 1) {
            closedPath = false;
            removeCurrentSelection();
        }
        globalTouch = true;
        touchEvent = true;
        selectionPoint.clear();
        selectionPoint.add(new Point(posX, posY));
        brushCoord.x = posX;
        brushCoord.y = posY;
        invalidate();
    }

    public void StopZoomAnimation(){
        clearAnimation();
        // Pending callbacks are removed before the reference is cleared.
        handler.removeCallbacks(doubleTap);
        doubleTap = null;
    }

    public void activate(){
        // Does nothing until the first ResizeView has run.
        if (!isShow)
            return;
        restoreSaveImages();
    }

    public void addChangeColorBrushListener(OnChangeColorBrushListener mChangeColorBrushListener) {
        this.mChangeColorBrushListener = mChangeColorBrushListener;
    }

    public void addClothes(String pathClothes){
        addedClothes = true;
        clearSelectionClothes();
        // The "unlink" string removes the clothes instead of loading an image.
        if (pathClothes.equals("unlink")) {
            deleteClothes(false);
        }
        else if (setImageClothes(pathClothes)) {
            getSizeClothes();
            // The history is cleared first, so after a successful load it holds exactly one
            // record, and that record's scale is reset to 0.
            listClothes.clear();
            addClothesHistory();
            listClothes.get(0).scale = 0;
        }
    }

    public void addClothesHistory(){
        RecordClothes clothes = new RecordClothes();
        clothes.x = rectClothes.left;
        clothes.y = rectClothes.top;
        clothes.width = rectClothes.right;
        clothes.height = rectClothes.bottom;
        clothes.layer = layer;
        clothes.scale = scaleClothesPercent;
        clothes.order = ++order;
        listClothes.add(clothes);
    }

    public void addMoveSelectionListener(OnMoveSelectionListener moveSelectionListener){
        this.mMoveSelectionListener = moveSelectionListener;
    }
}
