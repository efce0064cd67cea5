package com.ixbevia.faceshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import androidx.core.content.ContextCompat;

import com.ixbevia.faceshot.ModifyData.Brush;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.ModifyData.ModifyStruct;
import com.ixbevia.faceshot.ModifyData.RecordClothes;
import com.ixbevia.faceshot.ModifyData.ScaleZoomStructure;
import com.ixbevia.faceshot.ModifyData.Selection;
import com.ixbevia.faceshot.ModifyData.Stamp;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Expected call order: the screen size must be known, through setSizeView or onSizeChanged running
 * ResizeView, before loadImgFace can decode; otherwise loadImgFace saves its arguments and
 * ResizeView retries it. setModifyMode(true) switches from framing to editing, and
 * setModifyMode(false) discards every edit not yet saved into imgFace.
 */
public class EditorView extends View {

    /**
     * Selection layer values. A LOW_LAYER selection is filled with its colour onto the photo; an
     * UP_LAYER selection is cut out of the clothes bitmap, and its stored path is in clothes
     * bitmap pixels.
     */
    static final int UP_LAYER = 1;
    static final int LOW_LAYER = 0;

    /**
     * Values of typeSelection. A box spans from the first selection point to brushCoord; a polygon
     * runs through selectionPoint and closes when the touch snaps back to its first point.
     * SELECTION_NONE makes processSelection and selectionMode false.
     */
    static final int SELECTION_NONE = 0;
    static final int SELECTION_BOX = 1;
    static final int SELECTION_POLYGON = 2;

    static final int DEFAULT_MODE = 0;
    static final int TRANSFORM_MODE = 1;
    static final int ROTATE_MODE = 2;
    static final int CLEANER_MODE = 3;

    /**
     * Fit factor from imgFace pixels to screen pixels, set through getScaleValue; history entries
     * are kept in imgFace units and multiplied by it when drawn.
     */
    private float scale;
    /**
     * Rotation in degrees, applied around the centre of resizeImgFace only while drawing
     * (rotateImgFace) until addRotate bakes it into imgFace.
     */
    private int mRotateCorner;
    /**
     * One-shot flip requests consumed by rotateImgFace, which clears them after mirroring
     * resizeImgFace.
     */
    private boolean flipHorz;
    private boolean flipVert;
    /**
     * Flip counters starting at 1; each flip call adds one, so an even value means the image is
     * currently mirrored on that axis, as read by getRotateStructure, addRotate and cancelRotate.
     */
    private int processFlipHorz;
    private int processFlipVert;
    /**
     * Forces ResizeView to refresh stamp size, pending transform and clothes even when the
     * recomputed scale equals the old one; setSizeView sets it.
     */
    boolean updateScale = false;

    /**
     * Values of Element.type; getElements merges the four history lists under these tags.
     */
    static final byte TYPE_BRUSH = 0;
    static final byte TYPE_SELECTION = 1;
    static final byte TYPE_STAMP = 2;
    static final byte TYPE_CLOTHES = 3;

    /**
     * Bounds applied to zoomX in onScale.
     */
    static final float MIN_ZOOM = 0.5f;
    static final float MAX_ZOOM = 7f;
    /**
     * Number of grid cells along the shorter side of the visible shot rectangle when format_mode
     * is 2.
     */
    float COLUMN_GRID = 5;
    int COLOR_GRID = 0x30000000;

    /**
     * Counts ResizeView calls; calculateMarker works only while it is at most 1, and
     * getCoordMarker switches to the scale saved in paramShot after that.
     */
    int countResize = 0;

    /**
     * imgBlurStamp is the mask loaded from a drawable; imgStamp holds the masked patch being
     * cloned, either as live preview or during replay.
     */
    private Bitmap imgBlurStamp;
    private int sizeStamp;
    private Bitmap imgStamp;

    private ModifyMode mode;

    /**
     * imgFace is the working photo in its own pixels; width and height are cached because many
     * conversions read them.
     */
    private Bitmap imgFace;
    int imgFace_width, imgFace_height;
    private boolean portraitMode;

    /**
     * 2 draws a grid instead of marker lines, 2 and 3 make onTouchEvent ignore touches, and 1 and
     * 3 draw no marker lines.
     */
    int format_mode;

    /**
     * resizeImgFace is imgFace multiplied by scale, grayscale when asked; coordImgFace is the
     * top-left at which it is centred on screen, and marker coordinates are stored relative to it.
     */
    private Bitmap resizeImgFace;
    private Point coordImgFace;

    /**
     * The bitmap onDraw shows. In framing mode it is screen-sized with resizeImgFace centred on
     * it; in edit mode getModifyImgFaceOnScreen sizes it to imgFace times scale and committed
     * edits are painted into it.
     */
    private Bitmap imgFaceOnScreen;

    /**
     * Cross drawn at the centre of the lens while a selection is being drawn.
     */
    private Bitmap imgDagger;

    /**
     * View zoom on top of scale; touch positions plus scroll are divided by it to reach
     * imgFaceOnScreen pixels.
     */
    private float zoomX = 1.0f;

    /**
     * layer is the target layer for new selections and clothes records; prevLayer keeps a
     * selection's layer from before setTypeLayer changed it (-1 when unchanged); order is the
     * shared counter every history entry takes with ++order.
     */
    private int layer;
    private int prevLayer = -1;
    private int order;
    /**
     * Arguments saved when loadImgFace had to wait for the screen size.
     */
    private String mFileName;

    /**
     * Clothes placement in imgFaceOnScreen pixels; left and top are the position, while right and
     * bottom hold width and height rather than edges.
     */
    private RectF rectClothes;
    private Bitmap imgClothes;

    private boolean needLoadImgFace;

    /**
     * Transform percentages; 0 means unchanged, and transformImgFace turns each into a factor 1 +
     * value / 100.
     */
    private int transform, transform_horz, transform_vert;
    /**
     * transformBound uses the same left/top plus width/height layout as rectClothes, in screen
     * pixels relative to coordImgFace; transformDelta is the accumulated drag.
     */
    private RectF transformBound = new RectF();
    private PointF transformDelta = new PointF(0, 0);
    /**
     * True while in transform mode; onTouchEvent then sends every touch to the transform handlers
     * before any other mode.
     */
    private boolean transformImgFace;

    /**
     * needUpdateSelection and needUpdateClothesData mark data restored by setDataModify that
     * getModifyImgFaceOnScreen still has to convert to screen units; needUpdateTransform does the
     * same for ResizeView.
     */
    private boolean needUpdateSelection;
    private boolean needUpdateTransform;
    /**
     * needDrawClearSelection asks onDraw to paint the selection just committed by
     * clearSelectionArea; changedSelection marks the current selection as new, moved or recoloured
     * so clearSelectionArea will commit it.
     */
    private boolean needDrawClearSelection;
    private boolean changedSelection;

    /**
     * actionStamp is true during the press-and-hold that picks a stamp source; processStamp is
     * true once the source is fixed, so the next press previews and places a clone.
     */
    private boolean processStamp;
    private boolean actionStamp;

    /**
     * Set while a brush stroke is drawn live, so the first draw after the finger lifts paints the
     * finished stroke for good.
     */
    private boolean needUpdate;
    /**
     * Set by touchMove when any marker moved, so touchEnd only notifies the listener for real
     * changes.
     */
    private boolean changedMarkers;

    Handler handler;
    /**
     * Timer runnable of the pipette long press; startBrush replaces it on each press.
     */
    Runnable run;

    private List<Stamp> listStamp;

    private Stamp currentStamp;

    private List<Brush> brush;

    private Brush  mBrush;
    /**
     * Saved start positions for the animated transform and clothes moves; the animate methods add
     * their offsets to these.
     */
    public PointF coord_transform = new PointF();
    PointF coord_clothes = new PointF();

    private boolean pipetteAction;
    private int colorPippete;
    private boolean noColorPipette;
    /**
     * -1 until a colour is set; the pipette copies its pick into one of these depending on the
     * mode.
     */
    private int brushColor = -1;
    private int selectionColor = -1;

    /**
     * Touch in zoomed content coordinates (view position plus scroll); changedTouchCoord tells
     * moveBrush the finger actually moved.
     */
    Point touchCoord = new Point(0,0);
    boolean changedTouchCoord = false;

    /**
     * Points of the selection being drawn, in zoomed content coordinates.
     */
    List<Point> selectionPoint = new ArrayList<>();
    /**
     * The closed selection in zoomed content coordinates, and the same path divided by zoomX;
     * every rezoom rebuilds the first from the second.
     */
    private Selection currentSelection;
    private Selection currentSelectionNoZoom;

    private List<Selection> listSelection;
    /**
     * Last touch while dragging the selection, used to get per-move offsets.
     */
    private Point coordSelection = new Point();
    private boolean needUpdateClothesData;

    private List<RecordClothes> listClothes;
    /**
     * "*" means no clothes image; setImageClothes compares paths against it.
     */
    private String pathImageClothes = "*";

    /**
     * True only inside saveModifyImgFace, making stamp replay read from imgFace and draw at scale
     * 1.
     */
    private boolean saveChangedImgFace;

    Paint paintClothes;

    private Bitmap linzaImg;

    /**
     * While true onDraw draws nothing; set by beginUpdateAfterResize.
     */
    private boolean updateParentSize;
    private int mScrRotate;
    private int screenWidth;
    private int screenHeight;

    /**
     * When true onTouchEvent ignores every touch.
     */
    public boolean NoTouch;

    /**
     * Shot settings, marker values and the shot rectangle derived from them.
     */
    private ParamShot paramShot;

    /**
     * posTouch is the last touch in the coordinate space of the current drag; posClothes and
     * sizeClothes are the clothes position and fitted size.
     */
    private int typeSelection;
    private Point posTouch;
    private PointF posClothes;

    private Point sizeClothes;

    /**
     * Shot rectangle in view pixels, rebuilt by each framing-mode onDraw and read by touchStart
     * for whole-frame drags; getImageResult reuses it for the result bitmap size.
     */
    Rect rectShot;

    /**
     * Asks onDraw to stamp the clone just recorded by AddStamp into imgFaceOnScreen once.
     */
    private boolean needDrawNewStamp;

    /**
     * Zoom, scale and scroll saved by getDataModify and put back by restoreSaveImages.
     */
    private ScaleZoomStructure dataScaleZoom;

    /**
     * Notified from touchEnd after a marker drag that actually moved something.
     */
    public interface OnChangeMarkersListener {
        void ChangeMarkers();
    }

    OnChangeMarkersListener mChangeMarkersListener;

    /**
     * Notified from undo with the layer of the clothes record that becomes current, or 0 when none
     * is left.
     */
    public interface OnChangeLayerClothesListener {
        void ChangeLayerClothes(int layerClothes);
    }

    OnChangeLayerClothesListener mChangeLayerClothesListener;

    /**
     * Notified from undo with the restored scale percent and true, or 0 and false when the clothes
     * were removed.
     */
    public interface OnChangeScaleClothesListener {
        void ChangeScaleClothes(int scale, boolean next);
    }

    OnChangeScaleClothesListener mChangeScaleClothesListener;

    /**
     * Receives true when a drag starts inside the current selection and false when that drag ends.
     */
    public interface OnMoveSelectionListener {
        void onMoveSelectionListener(boolean next);
    }

    OnMoveSelectionListener mMoveSelectionListener;

    /**
     * Receives the colour chosen by the pipette.
     */
    public interface OnChangeColorBrushListener {
        void onChangeColorBrush(int color);
    }

    OnChangeColorBrushListener mChangeColorBrushListener;

    /**
     * Receives true when a selection closes and false when it is removed.
     */
    public interface OnVisibleSelectionListener {
        void onVisibleSelectionListener(boolean next);
    }

    OnVisibleSelectionListener mVisibleSelectionListener;

    /**
     * One history entry for replay; order comes from the shared counter and index points into the
     * list that type names.
     */
    class Element {

        public byte type;
        public int order;
        public int index;

        public Element(byte type, int order, int index) {
            this.type = type;
            this.order = order;
            this.index = index;
        }
    }

    /**
     * Hit band of one marker, relative to coordImgFace. The marker line sits at bCoord +
     * sizeMarker and the band reaches sizeMarker either side of it; -1 means not yet calculated.
     */
    class CoordMarker {
        int bCoord = -1;
        int eCoord = -1;

        public CoordMarker() {
        }

    }

    /**
     * Merged history built by getElements; set back to null after each replay.
     */
    private Element[] elements;

    /**
     * Builds every paint, icon and placeholder up front, so the view can draw and take touches
     * before a photo is loaded; scale stays 1 until a size is known.
     */
    public EditorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Created on the constructing thread, so the stamp and pipette timers run there too.
        handler = new Handler();

        mContext = context;

        paintClothes = Constants.GetPaint();

        dataScaleZoom = new ScaleZoomStructure();

        transformDelta.x = 0;
        transformDelta.y = 0;
        transform = 0;
        transform_horz = 0;
        transform_vert = 0;
        transformBound.left = 0;
        transformBound.top = 0;

        // Outline rings of the stamp source.
        paintStamp.setStyle(Paint.Style.STROKE);

        paintStamp.setStrokeWidth(2);

        //создание иконки "кинжал"

        int size_cross, radius_cross;
        // The cross bitmap is 9 dp square; size_cross is then reused as its last pixel index, so
        // the thin lines stop one pixel short of each edge.
        size_cross = 9;
        radius_cross = convertDPtoPX(size_cross);

        size_cross = radius_cross - 1;

        float r = radius_cross / 2.0f;

        imgDagger = Bitmap.createBitmap(radius_cross, radius_cross, Bitmap.Config.ARGB_8888);

        imgDagger.eraseColor(0x00000000);

        Canvas c = new Canvas(imgDagger);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3);
        p.setColor(0xffffffff);

        int r_cross_int = Math.round(r);
        // A 3-pixel cross first, then a 1-pixel cross in a second colour over it, so the thin line
        // keeps a border on any background.
        c.drawLine(0, r_cross_int, radius_cross, r_cross_int, p);
        c.drawLine(r_cross_int, 0, r_cross_int, radius_cross, p);

        p.setStrokeWidth(1);
        p.setColor(0xff000000);
        c.drawLine(1, r_cross_int, size_cross, r_cross_int, p);
        c.drawLine(r_cross_int, 1, r_cross_int, size_cross, p);

        //инициализация

        needLoadImgFace = false;

        rectShot = new Rect();

        rectClothes = new RectF();

        sizeClothes = new Point(0, 0);

        posTouch = new Point(0, 0);

        posClothes = new PointF(0, 0);

        paintSelection = new Paint(Paint.ANTI_ALIAS_FLAG);

        paintSelection.setStyle(Paint.Style.STROKE);
        paintSelection.setStrokeWidth(2);
        paintSelection.setColor(0xffcccccc);

        pipetteAction = false;

        // The lens is sizeBrushTarget pixels square; radiusLens is both its centre and its radius.
        sizeBrushTarget = Constants.TARGET_SIZE;
        radiusLens = sizeBrushTarget / 2.0f;

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // Drives fling and settle-back scrolling; computeScroll advances it.
        scroller = new Scroller(mContext);

        gestureDetector = new GestureDetector(mContext, new MyGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(mContext, scaleGestureListener);

        mRotateCorner = 0;

        flipHorz = false;
        flipVert = false;

        processFlipHorz = 1;
        processFlipVert = 1;

        limitX = 0;
        limitY = 0;

        coordTouch = new Point();

        NoTouch = false;

        // Four markers: 0 top, 1 middle and 2 bottom lines (y positions), 3 the vertical line (x
        // position).
        coordMarker = new CoordMarker[4];
        coordMarker[0] = new CoordMarker();
        coordMarker[1] = new CoordMarker();
        coordMarker[2] = new CoordMarker();
        coordMarker[3] = new CoordMarker();

        // -1 means no marker is selected; 4 stands for dragging the whole frame.
        indexSelMarker = -1;
        dragMarker = false;

        isShow = false;

        scale = 1.0f;

        paintScreen = Constants.GetPaint();

        imgBlurRes = BitmapFactory.decodeResource(getResources(), R.drawable.blur_corner);

        // 5x5 bitmaps so code that reads sizes works before a photo is set.
        imgFace = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        imgFace_width = imgFace.getWidth();
        imgFace_height = imgFace.getHeight();

        resizeImgFace = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        coordImgFace = new Point(0, 0);

        paramShot = new ParamShot();

        //рисование маркеров

        Bitmap imgTest = BitmapFactory.decodeResource(getResources(), R.drawable.marker);

        // Marker handle icons come from one image scaled to 17 dp: the right one mirrors it, the
        // top one rotates it by 90 degrees and the bottom one mirrors the top one vertically.
        sizeMarker = convertDPtoPX(17);

        Rect rect_normal = new Rect(0, 0, sizeMarker, sizeMarker);
        Rect rect_test = new Rect(0, 0, imgTest.getWidth(), imgTest.getHeight());

        imgMarkerHorzL = Bitmap.createBitmap(sizeMarker, sizeMarker, Bitmap.Config.ARGB_8888);
        imgMarkerVertB = Bitmap.createBitmap(sizeMarker, sizeMarker, Bitmap.Config.ARGB_8888);

        imgMarkerHorzL.eraseColor(0x00000000);

        Canvas canvas;

        canvas = new Canvas(imgMarkerHorzL);
        canvas.drawBitmap(imgTest, rect_test, rect_normal, Constants.GetPaint());

        matrix = new Matrix();

        matrix.postScale(-1.0f, 1.0f);

        imgMarkerHorzR = Bitmap.createBitmap(imgMarkerHorzL, 0, 0, sizeMarker, sizeMarker, matrix, false);

        matrix.reset();
        matrix.postRotate(90.0f);

        imgMarkerVertT = Bitmap.createBitmap(imgMarkerHorzL, 0, 0, sizeMarker, sizeMarker, matrix, false);

        matrix.reset();
        matrix.postScale(1.0f, -1.0f);

        imgMarkerVertB = Bitmap.createBitmap(imgMarkerVertT, 0, 0, sizeMarker, sizeMarker, matrix, false);

        // With scale still 1 these are plain dp-to-pixel sizes; setSizeView and ResizeView
        // recompute them once scale is known.
        setBrushSize(5);

        setSizeStamp(5);

        brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        brushPaint.setStyle(Paint.Style.STROKE);
        // Width and colour set here are replaced per stroke from each Brush before drawing.
        brushPaint.setStrokeWidth(35);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setColor(0xffff0000);

        brush = new ArrayList<>();
        listSelection = new ArrayList<>();
        listStamp = new ArrayList<>();
        listClothes = new ArrayList<>();

        // Starts in framing mode with no edits.
        mode=ModifyMode.FORMAT_MODE;

    }

    Context mContext;

    private long lastTime;

    private boolean touchEvent;
    private boolean globalTouch;
    private int topMargin;

    /**
     * Set while the current selection is dragged, so the listener hears about the start only once.
     */
    boolean startMoveSelection = false;

    /**
     * True when the selection being drawn may close: always for a box, and for a polygon only
     * while the touch is snapped to its first point.
     */
    boolean closedPath;

    /**
     * While a double-tap zoom animation runs, onDraw draws through matrix and touch and scale
     * gestures are ignored.
     */
    boolean animZoom = false;
    /**
     * Scale offset in percent; scaleClothes = (100 + percent) / 100, so 20 gives 1.2.
     */
    private int scaleClothesPercent;
    private float scaleClothes = 1.0f;

    /**
     * Shared scratch matrix, reset by each user before use; the zoom animation also draws with it.
     */
    private Matrix matrix;
    private Bitmap imgMarkerHorzL;
    private Bitmap imgMarkerHorzR;
    private Bitmap imgMarkerVertT, imgMarkerVertB;
    private int sizeMarker;

    private RectF bounds_transform = new RectF();
    /**
     * Clothes size in imgFace pixels restored by setDataModify.
     */
    private Point bounds = new Point();
    /**
     * sizeBrush is sizeBrushPanel, a dp value, converted to pixels and multiplied by scale.
     */
    int sizeBrush;
    int sizeBrushPanel;

    /**
     * Lens bitmaps created on demand by getTargetBrush, reused across frames and dropped on
     * ACTION_UP in the drawing modes.
     */
    Bitmap targetBitmap;
    private int sizeBrushTarget;
    Bitmap tempBitmap;
    private Paint brushPaint;
    /**
     * True in edit mode, false in framing mode; selects the branch of onDraw.
     */
    private boolean modifyMode;

    /**
     * Makes onDraw paint only a transparent fill; cleared by setImgFace and
     * beginUpdateAfterResize.
     */
    private boolean needClear;

    /**
     * Set by the first ResizeView; rotateFace, transformFace, setParamShot and activate only touch
     * screen data once it is true.
     */
    private boolean isShow;
    private Paint paintScreen;

    /**
     * Drawable stretched across the bottom of the shot for corner style 3.
     */
    private Bitmap imgBlurRes;

    /**
     * Snap state from the previous call of closedPathSelection, so the vibration call happens only
     * when the touch enters the snap zone.
     */
    private boolean ClosedSelection;

    /**
     * Set by addClothes so the next scale change in ResizeView refits the clothes.
     */
    private boolean addedClothes;

    float radiusLens;

    private final GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    private final Scroller scroller;

    /**
     * indexSelMarker is -1, a marker index 0 to 3, or 4 for the whole frame; dragMarker is true
     * while a drag is under way.
     */
    private int indexSelMarker;
    private boolean dragMarker;

    private CoordMarker coordMarker[];
    /**
     * Snapshot from saveMarkersData that restoreMarkersData and AnimateMoveMarker work from.
     */
    private CoordMarker[] savedMarkers;

    /**
     * Start values given to StartMoveSelected; AnimateMoveSelected measures each step from the
     * previous one.
     */
    int startPointMoveX;
    int startPointMoveY;

    /**
     * The double-tap zoom animation currently posted, if any.
     */
    DoubleTapZoom doubleTap;

    /**
     * Last finger position of a whole-frame drag, in view pixels.
     */
    private Point coordTouch;

    /**
     * Finger x and y at the moment the frame first hit a screen edge; 0 means that axis is not
     * pinned.
     */
    private int limitX;
    private int limitY;

    private ScaleGestureDetector.OnScaleGestureListener scaleGestureListener
            = new ScaleGestureDetector.OnScaleGestureListener() {


        @Override
        public boolean onScale(ScaleGestureDetector detector) {


            // During the double-tap animation the gesture is not consumed, so the detector keeps
            // accumulating the factor.
            if (animZoom)
                return false;

            float old_zoom = zoomX;
            // Returning true below makes the detector report each factor relative to the previous
            // event, so multiplying accumulates the pinch.
            zoomX *= detector.getScaleFactor();

            int target_scrollX, target_scrollY;
            if (zoomX > MAX_ZOOM) {
                zoomX = MAX_ZOOM;
            } else if (zoomX < MIN_ZOOM) {
                zoomX = MIN_ZOOM;
            }


            if (zoomX != old_zoom) {

                // keep the focus point under the fingers while zooming
                target_scrollX = (int)((getScrollX()+detector.getFocusX())*(zoomX / old_zoom)-detector.getFocusX());
                target_scrollY=(int)((getScrollY()+detector.getFocusY())*(zoomX / old_zoom)-detector.getFocusY());

                // With zoom going from 1 to 2, focus x 100 and scroll 0, the new scroll x is (0 +
                // 100) * 2 - 100 = 100, keeping the content point under the fingers.
                scrollTo(target_scrollX, target_scrollY);
            }

            // Rebuilds the zoomed selection path from its unzoomed copy while in scroll mode.
            zoomCurrentSelection();

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    };


    /**
     * Replaces a missing imgFace with a white 5x5 bitmap so getImageResult has something to crop.
     */
    private void GetImageFaceIsNull() {

        if (imgFace == null) {

            imgFace_width = 5;
            imgFace_height = 5;

            imgFace = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
            imgFace.eraseColor(0xffffffff);
        }
    }


    /**
     * False only when every transform percentage and both drag offsets are zero.
     */
    private boolean TransformChangedData() {

        if ((transform == 0) && (transform_horz == 0) && (transform_vert == 0)
                && (transformDelta.x == 0) && (transformDelta.y == 0))
            return false;

        return true;
    }


    /**
     * Called by the pipette timer every 500 ms but acts only when lastTime is exactly 1000, i.e.
     * on the third call after the press with no 3-pixel move in between, about 1.5 s of holding
     * still; moveBrush sets lastTime back to 0 on a move.
     */
    private void addColorPippete() {

        if (lastTime == 1000) {

            pipetteAction = false;
            touchEvent = false;

            handler.removeCallbacks(run);

            invalidate();

            // nothing picked: keep the current color of the mode
            if (noColorPipette) {

                if (mode == ModifyMode.BRUSH_MODE)
                    colorPippete = brushColor;

                if (mode == ModifyMode.SELECTION_MODE)
                    colorPippete = selectionColor;
            }

            // Brush mode takes the colour directly; selection mode first flags the visible
            // selection so clearSelectionArea will commit it with the new selectionColor.
            if (mode == ModifyMode.BRUSH_MODE)
                brushColor = colorPippete;

            if (mode == ModifyMode.SELECTION_MODE) {
                changeSelectionColor();
                selectionColor = colorPippete;
            }

            if (mChangeColorBrushListener != null)
                mChangeColorBrushListener.onChangeColorBrush(colorPippete);
        }
    }

    Runnable runStamp;

    /**
     * Ends the stamp hold: the finger position in zoomed content coordinates becomes the clone
     * source and processStamp is set, so the next press previews and places clones. touchEvent
     * false stops onDraw from drawing the lens until then.
     */
    private void addSourceStamp() {

        lastTime = 0;
        processStamp = true;
        touchEvent = false;

        coordStampSource.x = touchCoord.x;
        coordStampSource.y = touchCoord.y;

        handler.removeCallbacks(runStamp);

        invalidate();


    }

    /**
     * Starts the stamp hold timer: stampActionStep runs 100 ms later and then every 100 ms.
     * Because moveBrush resets lastTime on a 3-pixel move, the source is fixed only after about
     * 0.6 s of holding still.
     */
    private void beginStampAction() {

        if (imgStamp != null)
            imgStamp.recycle();

        deltaStamp.x = 0;
        deltaStamp.y = 0;

        actionStamp = true;

        EditorView view = this;
        runStamp = () -> view.stampActionStep();

        lastTime = 0;

        handler.postDelayed(runStamp, 100);

        invalidate();
    }

    /**
     * Only flags a visible selection; the colour itself is read later by clearSelectionArea.
     */
    private void changeSelectionColor() {


        if (visibleSelection()) {
            changedSelection = true;
        }

    }

    /**
     * Removes every UP_LAYER selection, since those cut the current clothes bitmap; the index is
     * not advanced after a removal, so adjacent entries are checked too.
     */
    private void clearSelectionClothes() {

        int i = 0;

        while (i <= listSelection.size() - 1) {

            if (listSelection.get(i).layer == UP_LAYER) {
                listSelection.remove(i);
                continue;
            }

            i++;
        }
    }

    /**
     * Touch point of the brush, stamp, pipette and selection handlers; brush, stamp and pipette
     * keep it in imgFaceOnScreen pixels, selection drawing in zoomed content coordinates.
     */
    private Point brushCoord = new Point(0, 0);

    // snaps to the first point of the polygon when the touch comes close to it
    private boolean closedPathSelection(int x, int y) {

        // Closing is only tested while no closed selection exists and the polygon has at least
        // three points.
        if (visibleSelection())
            return false;


        if ((selectionPoint.size() == 0)) {

            return false;
        }

        if (selectionPoint.size() < 3)
            return false;

        boolean oldClosed;

        oldClosed = ClosedSelection;



        // Cleared before the test, so leaving the snap box drops the snap.
        ClosedSelection = false;
        Point point;

        point = selectionPoint.get(0);

        // Snap box of 5 dp either side of the first point; at density 2 that is 10 px, so a touch
        // at (108, 95) snaps to a first point at (100, 100).
        int delta = convertDPtoPX(5);
        if ((x >= point.x - delta) && (x <= point.x + delta) && (y >= point.y - delta) && (y <= point.y + delta)) {

            ClosedSelection = true;
            brushCoord.x = point.x;
            brushCoord.y = point.y;
            if (!oldClosed)
                Constants.Vibrate(mContext);

            return true;
        }

        return false;
    }




    final byte DOT_SELECTION = 0;
    final byte DOT_MARKER = 1;

    Paint paintSelection;


    /**
     * Draws the path solid in one colour, then dashed in another colour over it, so the outline
     * shows on any background. Dashes are 7 px with gaps of 5 for marker lines and 7 for
     * selections.
     */
    private void drawDotPath(Path path, Canvas canvas, byte mode) {

        int offset;

        if (mode == DOT_MARKER) {

            offset = 5;

        }

        else {

            offset = 7;

        }


            paintSelection.setPathEffect(null);
            paintSelection.setColor(0xf0ffffff);
            canvas.drawPath(path, paintSelection);

            paintSelection.setColor(0xf0000000);

        //определяем размер пробела

            paintSelection.setPathEffect(new DashPathEffect(new float[]{7, offset}, 0));

            // паттёрн выделения

            canvas.drawPath(path, paintSelection);


    }


    /**
     * The selection path is already in zoomed content coordinates, matching the scrolled view
     * canvas.
     */
    private void drawClosedSelection(Canvas canvas) {


        if (currentSelection == null)
            return;


        drawDotPath(currentSelection.path, canvas, DOT_SELECTION);

    }


    /**
     * sizeStampPanel is the stamp size in dp as chosen in the panel; sizeStamp is its pixel value
     * times scale.
     */
    private int sizeStampPanel = 5;

    private int alphaStamp = 255;

    /**
     * coordStampSource is the fixed source in zoomed content coordinates; deltaStamp is source
     * minus touch, kept constant so the source moves with the finger while cloning.
     */
    private Point coordStampSource = new Point(0, 0);
    private Paint paintStamp = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Point deltaStamp = new Point(0, 0);


    private int convertDPtoPX(int dp_value) {

        return Constants.ConvertDPtoPX(mContext, dp_value);
    }

    /**
     * Replays one stored stroke: its path in imgFace pixels and its width are both multiplied by
     * scale, so a 20-pixel stroke becomes 10 pixels at scale 0.5.
     */
    private void drawBrushAfterGetData(int num, Canvas canvas) {

        Matrix m = new Matrix();

        m.reset();
        m.setScale(scale, scale);

        Path path = new Path();

        Brush brush_mode = brush.get(num);


        path.addPath(brush_mode.path);

        path.transform(m);

        brushPaint.setColor(brush_mode.color);
        brushPaint.setStrokeWidth(Math.round(brush_mode.sizeBrush * scale));


        canvas.drawPath(path, brushPaint);


        path.reset();

    }


    /**
     * Draws the clothes into imgFaceOnScreen itself; onDraw makes a bitmap from imgFaceOnScreen
     * before calling this and puts it back afterwards, so the clothes do not stay in the working
     * image. Stamp mode skips the clothes entirely.
     */
    private void drawImgClothes() {

        if (mode == ModifyMode.STAMP_MODE)
            return;

        if (visibleClothes()) {

            Canvas canvas = new Canvas(imgFaceOnScreen);

            // rectClothes keeps width and height in right and bottom, so they are turned into
            // edges here.
            RectF dst = new RectF();
            dst.left = rectClothes.left;
            dst.top = rectClothes.top;
            dst.right = rectClothes.right + rectClothes.left;
            dst.bottom = rectClothes.bottom + rectClothes.top;

            // clothes are semi-transparent while a selection is edited
            if (mode == ModifyMode.SELECTION_MODE)
                paintClothes.setAlpha(150);

            canvas.drawBitmap(imgClothes, null, dst, paintClothes);

            // Restores full opacity because paintClothes is shared with other drawing.
            paintClothes.setAlpha(255);
        }
    }

    /**
     * Per axis, returns half of the zoomed size minus the given size. For example, zoomWidth 1200
     * and width 800 give 200.
     */
    private PointF getCenterZoom(final int width, final int height) {
        final float zoomWidth = this.getZoomWidth();
        final float zoomHeight = this.getZoomHeight();
        float offsetX;
        // The result is used as a scroll offset that centres the content; a zoomed width of 600 in
        // an 800 view gives -100, moving the content 100 px to the right.
        if (zoomWidth < this.getWidth()) {
            offsetX = -(width - zoomWidth) / 2.0f;
        }
        else {
            offsetX = (zoomWidth - width) / 2.0f;
        }
        float offsetY;
        if (zoomHeight < this.getHeight()) {
            offsetY = -(height - zoomHeight) / 2.0f;
        }
        else {
            offsetY = (zoomHeight - height) / 2.0f;
        }
        return new PointF(offsetX, offsetY);
    }

    /**
     * Rebuilds imgFaceOnScreen at zoom 1 and at imgFace times scale: restored data still waiting
     * from setDataModify is converted to screen units first, then the photo is scaled in and the
     * whole history replayed in order. zoomX is reset first so the zoom matrix below is the
     * identity.
     */
    private void getModifyImgFaceOnScreen() {
        this.zoomX = 1.0f;
        // A restored selection arrives in imgFace pixels; it is scaled into currentSelectionNoZoom
        // and a zoomed copy becomes currentSelection.
        if (this.needUpdateSelection) {
            this.needUpdateSelection = false;
            if (this.currentSelectionNoZoom != null) {
                final Matrix matrix = new Matrix();
                final Path path = new Path(this.currentSelectionNoZoom.path);
                matrix.postScale(this.scale, this.scale);
                path.transform(matrix);
                this.currentSelectionNoZoom.path.reset();
                this.currentSelectionNoZoom.path.addPath(path);
                matrix.reset();
                matrix.postScale(this.zoomX, this.zoomX);
                path.transform(matrix);
                (this.currentSelection = new Selection()).path.addPath(path);
                this.prevLayer = -1;
            }
        }
        // Restored clothes records and position arrive in imgFace pixels and are multiplied by
        // scale here once; clearing the flag first keeps it from happening twice.
        if (this.needUpdateClothesData) {
            this.needUpdateClothesData = false;
            if (this.listClothes != null) {
                for (int i = 0; i < this.listClothes.size(); ++i) {
                    final RecordClothes recordClothes = this.listClothes.get(i);
                    recordClothes.x *= this.scale;
                    recordClothes.y *= this.scale;
                    recordClothes.width *= this.scale;
                    recordClothes.height *= this.scale;
                }
            }
            this.sizeClothes.x = Math.round(this.bounds.x * this.scale);
            this.sizeClothes.y = Math.round(this.bounds.y * this.scale);
            this.rectClothes = new RectF();
            // On the fresh empty rect setClothesScale sets width and height to the fitted size
            // times the scale factor; the left and top it computes are overwritten just below by
            // the stored position.
            this.setClothesScale(this.scaleClothesPercent);
            this.rectClothes.left = this.posClothes.x * this.scale;
            this.rectClothes.top = this.posClothes.y * this.scale;
        }
        this.imgFaceOnScreen = null;
        // Bitmap.createBitmap throws when a side rounds to 0, so scale must keep both sides at
        // least 1 pixel.
        final int width = Math.round(this.imgFace_width * this.scale);
        final int height = Math.round(this.imgFace_height * this.scale);
        (this.imgFaceOnScreen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)).eraseColor(Color.WHITE);
        final Canvas canvas = new Canvas(this.imgFaceOnScreen);
        canvas.drawBitmap(this.imgFace, new Rect(0, 0, this.imgFace_width, this.imgFace_height), new Rect(0, 0, width, height), null);
        // Clothes records carry no pixels, so their entries are skipped here and the clothes are
        // drawn separately by onDraw; replaying UP_LAYER selections recuts imgClothes.
        if (this.getElements()) {
            for (final Element element : this.elements) {
                if (element.type == TYPE_BRUSH) {
                    this.drawBrushAfterGetData(element.index, canvas);
                }
                if (element.type == TYPE_SELECTION) {
                    this.drawSelectionAfterGetData(element.index, canvas);
                }
                if (element.type == TYPE_STAMP) {
                    this.drawStampAfterGetData(element.index, canvas);
                }
            }
            this.elements = null;
        }
        // getSourceStamp allocated a new imgStamp per replayed stamp; both references are dropped
        // once replay is done.
        this.imgStamp = (this.imgBlurStamp = null);
    }

    /**
     * Framing mode starts from a blank screen-sized bitmap; rotateImgFace puts the photo onto it.
     */
    private void getNoModifyImgFaceOnScreen() {
        (this.imgFaceOnScreen = Bitmap.createBitmap(this.screenWidth, this.screenHeight, Bitmap.Config.ARGB_8888)).eraseColor(Color.WHITE);
    }

    /**
     * ACTION_UP for brush, selection, stamp and pipette. It does nothing unless a selection is
     * being drawn or a touch started. touchEvent stays true only while a selection is still in
     * progress, so the next press keeps adding to it.
     */
    private void endBrush() {
        if (!this.processSelection() && !this.touchEvent) {
            return;
        }
        this.touchEvent = this.processSelection();
        if (this.mode == ModifyMode.STAMP_MODE) {
            // Source already fixed and the hold is over, so this release places the clone.
            if (this.processStamp && !this.actionStamp) {
                this.AddStamp();
                return;
            }
            // Released before the hold finished: the timer is cancelled and no source is set.
            if (this.actionStamp) {
                if (this.handler != null && this.runStamp != null) {
                    this.handler.removeCallbacks(this.runStamp);
                }
                this.invalidate();
                this.actionStamp = false;
                return;
            }
        }
        if (this.pipetteAction) {
            if (this.handler != null) {
                this.handler.removeCallbacks(this.run);
            }
            this.invalidate();
            return;
        }
        // The drag of a closed selection ended; the unzoomed copy is refreshed so later zoom
        // changes rebuild from the moved path.
        if (this.movedSelection()) {
            if (this.startMoveSelection) {
                this.startMoveSelection = false;
                if (this.mMoveSelectionListener != null) {
                    this.mMoveSelectionListener.onMoveSelectionListener(false);
                }
            }
            // keep an unzoomed copy of the moved selection
            final Path path = new Path(this.currentSelection.path);
            final Matrix matrix = new Matrix();
            matrix.postScale(1.0f / this.zoomX, 1.0f / this.zoomX);
            path.transform(matrix);
            this.currentSelectionNoZoom.path.reset();
            this.currentSelectionNoZoom.path.addPath(path);
            return;
        }
        // Adds the lifted point to a polygon or closes the selection, depending on closedPath.
        if (this.selectionMode()) {
            this.AddSelection();
            return;
        }
        if (this.mode == ModifyMode.BRUSH_MODE) {
            if (this.brush.size() == 0) {
                this.invalidate();
                return;
            }
            // store the last brush path in image coordinates
            final float inverseScale = 1.0f / this.scale;
            // While drawing, the stroke is in imgFaceOnScreen pixels; dividing by scale stores it
            // in imgFace pixels as replay expects. The redraw lets onDraw paint it for good
            // through needUpdate.
            final Matrix matrix = new Matrix();
            matrix.setScale(inverseScale, inverseScale);
            final int lastIndex = this.brush.size() - 1;
            final Brush brush = this.brush.get(lastIndex);
            final Path path = new Path();
            path.addPath(brush.path);
            path.transform(matrix);
            brush.path.reset();
            brush.path.addPath(path);
            this.invalidate();
        }
    }

    /**
     * Each release of a clothes drag adds a history record, so undo can step back through
     * positions.
     */
    private void endClothes() {
        this.touchEvent = false;
        this.posTouch.x = 0;
        this.posTouch.y = 0;
        this.addClothesHistory();
        this.invalidate();
    }

    /**
     * Orders corners so a box works in any drag direction: (50, 80, 10, 20) gives (10, 20, 50,
     * 80).
     */
    private RectF getNormalizedRect(int left, int top, int right, int bottom) {
        if (left > right) {
            final int tmp = right;
            right = left;
            left = tmp;
        }
        if (top > bottom) {
            final int tmp = bottom;
            bottom = top;
            top = tmp;
        }
        return new RectF(left, top, right, bottom);
    }

    /**
     * Draws the selection still being drawn: a box from the first point to brushCoord, or the
     * polygon through all points plus a line to brushCoord. With onTarget the path is shifted so
     * brushCoord lands at the lens centre; with a 200 px lens and brushCoord (300, 400) the offset
     * is (-200, -300).
     */
    private void drawSelection(final Canvas canvas, final boolean onTarget) {
        if (!this.processSelection()) {
            return;
        }
        final Path path = new Path();
        final boolean boxSelection = this.typeSelection == SELECTION_BOX;
        if (boxSelection) {
            final int x = this.selectionPoint.get(0).x;
            final int y = this.selectionPoint.get(0).y;
            final int x2 = this.brushCoord.x;
            final int y2 = this.brushCoord.y;
            path.addRect(this.getNormalizedRect(x, y, x2, y2), Path.Direction.CW);
        }
        else {
            path.moveTo(this.selectionPoint.get(0).x, this.selectionPoint.get(0).y);
            for (final Point point : this.selectionPoint) {
                path.lineTo(point.x, point.y);
            }
            path.lineTo(this.brushCoord.x, this.brushCoord.y);
        }
        if (onTarget) {
            path.offset(Math.round(this.sizeBrushTarget / 2.0f - this.brushCoord.x), Math.round(this.sizeBrushTarget / 2.0f - this.brushCoord.y));
        }
        this.drawDotPath(path, canvas, DOT_SELECTION);
        if (boxSelection) {
            return;
        }
        // A dot on the first polygon point shows the touch has snapped and a release will close
        // the shape.
        if (this.closedPath) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            final int dotRadius = this.convertDPtoPX(3);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ContextCompat.getColor(this.getContext(), R.color.colorAccent));
            int dotX = this.selectionPoint.get(0).x;
            int dotY = this.selectionPoint.get(0).y;
            if (onTarget) {
                dotX += Math.round(this.sizeBrushTarget / 2.0f - this.brushCoord.x);
                dotY += Math.round(this.sizeBrushTarget / 2.0f - this.brushCoord.y);
            }
            canvas.drawCircle(dotX, dotY, dotRadius, paint);
            paint.setColor(-1593835521);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);
            canvas.drawCircle(dotX, dotY, dotRadius, paint);
        }
    }

    /**
     * Replays one committed selection. A LOW_LAYER path in imgFace pixels is scaled and filled
     * with its colour on the given canvas; an UP_LAYER path, already in clothes bitmap pixels, is
     * drawn into imgClothes with a transparent SRC_OUT paint, which clears those pixels.
     */
    private void drawSelectionAfterGetData(final int index, final Canvas canvas) {
        final float scale = this.scale;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        paint.setColor(Color.TRANSPARENT);
        final Matrix matrix = new Matrix();
        final Path path = new Path();
        this.paintScreen.setStyle(Paint.Style.FILL);
        matrix.postScale(scale, scale);
        final Selection selection = this.listSelection.get(index);
        path.addPath(selection.path);
        if (selection.layer == LOW_LAYER) {
            path.transform(matrix);
            this.paintScreen.setColor(selection.color);
            canvas.drawPath(path, this.paintScreen);
            this.paintScreen.setColor(Color.WHITE);
        }
        if (selection.layer == UP_LAYER) {
            // cut the selection out of the clothes layer
            new Canvas(this.imgClothes).drawPath(path, paint);
        }
    }

    /**
     * Replays one stamp whose size and points are in imgFace pixels; a 40 px stamp with
     * destination (100, 60) at scale 0.5 lands as a 20 px square at (50, 30). The source point is
     * a centre cut by getSourceStamp, while the destination is the top-left corner.
     */
    private void drawStampAfterGetData(final int index, final Canvas canvas) {
        float scale = this.scale;
        if (this.saveChangedImgFace) {
            scale = 1.0f;
        }
        final Stamp stamp = this.listStamp.get(index);
        final int size = Math.round(stamp.size * scale);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setAlpha(stamp.alpha);
        final int destX = Math.round(stamp.pointDest.x * scale);
        final int destY = Math.round(stamp.pointDest.y * scale);
        final int sourceX = Math.round(stamp.pointSource.x * scale);
        final int sourceY = Math.round(stamp.pointSource.y * scale);
        final Rect rect = new Rect(destX, destY, destX + size, destY + size);
        this.getSourceStamp(sourceX, sourceY, size);
        canvas.drawBitmap(this.imgStamp, null, rect, paint);
        this.paintScreen.setAlpha(255);
    }

    /**
     * Two rings around the clone source (touch plus deltaStamp) with a radius of half the zoomed
     * stamp size, e.g. 30 for a 30 px stamp at zoom 2.
     */
    private void drawStampSource(final Canvas canvas) {
        this.paintStamp.setColor(-536870912);
        final int radius = Math.round(this.zoomX * this.sizeStamp / 2.0f);
        final int centerX = this.touchCoord.x + this.deltaStamp.x;
        final int centerY = this.touchCoord.y + this.deltaStamp.y;
        this.paintStamp.setColor(ContextCompat.getColor(this.getContext(), R.color.colorAccent));
        canvas.drawCircle(centerX, centerY, radius + 1, this.paintStamp);
        this.paintStamp.setColor(-520093697);
        canvas.drawCircle(centerX, centerY, radius - 2, this.paintStamp);
    }

    /**
     * Paints the previewed clone permanently into imgFaceOnScreen. imgStamp and touchCoord are
     * zoomed, so both are divided by zoomX: width 60, zoom 2 and touch (300, 200) give a 30 px
     * square at (135, 85).
     */
    private void drawStampDest(final Canvas canvas) {
        final int width = this.imgStamp.getWidth();
        final int halfWidth = width / 2;
        this.paintScreen.setColor(Color.WHITE);
        this.paintScreen.setAlpha(this.alphaStamp);
        final int left = Math.round((this.touchCoord.x - halfWidth) / this.zoomX);
        final int top = Math.round((this.touchCoord.y - halfWidth) / this.zoomX);
        final Rect rect = new Rect(left, top, Math.round(width / this.zoomX) + left, Math.round(width / this.zoomX) + top);
        canvas.drawBitmap(this.imgStamp, null, rect, this.paintScreen);
        this.paintScreen.setAlpha(255);
    }

    /**
     * Redraws the transform preview: the working bitmap is cleared and resizeImgFace stretched
     * into transformBound plus the drag offset, relative to coordImgFace. Does nothing outside
     * transform mode.
     */
    private void drawTransformImage() {
        if (this.imgFaceOnScreen == null) {
            return;
        }
        if (!this.transformImgFace) {
            return;
        }
        final Canvas canvas = new Canvas(this.imgFaceOnScreen);
        this.imgFaceOnScreen.eraseColor(Color.WHITE);
        final float left = this.transformBound.left + this.transformDelta.x + this.coordImgFace.x;
        final float top = this.transformBound.top + this.transformDelta.y + this.coordImgFace.y;
        this.paintScreen.setColor(Color.WHITE);
        canvas.drawBitmap(this.resizeImgFace, null, new RectF(left, top, this.transformBound.right + left, this.transformBound.bottom + top), this.paintClothes);
    }

    /**
     * x and y are in zoomed content coordinates; the lens bitmap comes from getTargetBrush for the
     * same point.
     */
    private void drawTarget(final Canvas canvas, final int x, final int y) {
        final int halfSize = Math.round(this.sizeBrushTarget / 2.0f);
        // The target's top sits 2.5 half-sizes above the touch, so it floats over the finger, and
        // centerY is its centre. With sizeBrushTarget 200 and a touch at y 150, the top is -100 and the
        // centre is 0. If that is above topMargin, the top moves to 200, half a half-size below
        // the touch.
        final Point point = new Point(x - halfSize, y - Math.round(halfSize * 2.5f));
        final int centerY = Math.round(point.y + halfSize);
        // move the target below the touch point when it would leave the top area
        if (centerY - this.getScrollY() < this.topMargin) {
            point.y = centerY + Math.round(halfSize * 2.0f);
        }
        canvas.drawBitmap(this.getTargetBrush(x, y), point.x, point.y, this.paintScreen);
    }

    /**
     * Returns a mirrored bitmap of the same size; like getFlipVertBitmap it resets the shared
     * matrix.
     */
    private Bitmap getFlipHorzBitmap(final Bitmap bitmap) {
        this.matrix.reset();
        this.matrix.postScale(-1.0f, 1.0f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), this.matrix, false);
    }

    private Bitmap getFlipVertBitmap(final Bitmap bitmap) {
        this.matrix.reset();
        this.matrix.postScale(1.0f, -1.0f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), this.matrix, false);
    }

    private void endImgTransform() {
        // Skips unless a transform drag was started.
        if (!this.touchEvent) {
            return;
        }
        this.touchEvent = false;
        this.posTouch.x = 0;
        this.posTouch.y = 0;
    }

    /**
     * Rebuilds the live clone preview in imgStamp: the mask is drawn at preview size, then SRC_IN
     * keeps the source area only inside it. The size is the zoomed stamp capped at the lens, e.g.
     * 50 px at zoom 3 is 150, capped to a 120 px lens. imgStamp must already exist at that size;
     * startBrush and MoveAnimateStamp create it with the same cap.
     */
    private void getImgStamp() {
        final int zoomedSize = Math.round(this.sizeStamp * this.zoomX);
        int sizeBrushTarget;
        if (zoomedSize > this.sizeBrushTarget) {
            sizeBrushTarget = this.sizeBrushTarget;
        }
        else {
            sizeBrushTarget = zoomedSize;
        }
        final Rect rect = new Rect(0, 0, sizeBrushTarget, sizeBrushTarget);
        final int halfSize = sizeBrushTarget / 2;
        this.imgStamp.eraseColor(Color.TRANSPARENT);
        final Canvas canvas = new Canvas(this.imgStamp);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-15724528);
        this.loadImgBlurStamp();
        canvas.drawBitmap(this.imgBlurStamp, null, rect, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        final Bitmap bitmap = Bitmap.createBitmap(sizeBrushTarget, sizeBrushTarget, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        final int centerX = this.touchCoord.x + this.deltaStamp.x;
        final int centerY = this.touchCoord.y + this.deltaStamp.y;
        // The source centre and half-size are divided by zoomX to read imgFaceOnScreen pixels, so
        // the preview shows the source at screen zoom.
        final int srcX = Math.round(centerX / this.zoomX);
        final int srcY = Math.round(centerY / this.zoomX);
        final int srcHalf = Math.round(halfSize / this.zoomX);
        new Canvas(bitmap).drawBitmap(this.imgFaceOnScreen, new Rect(srcX - srcHalf, srcY - srcHalf, srcX + srcHalf, srcY + srcHalf), rect, this.paintScreen);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        bitmap.recycle();
    }

    /**
     * Sets resizeImgFace to imgFace times scale, or a 1x1 bitmap without a photo. For grayscale
     * the result is redrawn over itself through a zero-saturation filter.
     */
    private void getResizeImgFace(final boolean grayscale) {
        if (this.imgFace == null) {
            this.resizeImgFace = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            return;
        }
        this.matrix.reset();
        this.matrix.postScale(this.scale, this.scale);
        this.resizeImgFace = Bitmap.createBitmap(this.imgFace, 0, 0, this.imgFace_width, this.imgFace_height, this.matrix, true);
        if (grayscale) {
            // redraw the resized image in grayscale
            final Canvas canvas = new Canvas(this.resizeImgFace);
            final ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0.0f);
            final Paint paint = Constants.GetPaint();
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            canvas.drawBitmap(this.resizeImgFace, 0.0f, 0.0f, paint);
        }
    }

    /**
     * Rotates by mRotateCorner around the centre onto a new bitmap of the same width and height,
     * so content turned beyond those bounds is cut off.
     */
    private Bitmap getRotateBitmap(final Bitmap bitmap) {
        final Bitmap rotated = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(rotated);
        this.matrix.reset();
        this.matrix.postRotate(this.mRotateCorner, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        canvas.drawBitmap(bitmap, this.matrix, this.paintScreen);
        return rotated;
    }

    private int getInteger(final float value) {
        return Math.round(value);
    }

    /**
     * Builds elements from all four lists and sorts them by order, giving the edits in the
     * sequence they were made; returns false and leaves elements alone when every list is empty.
     */
    private boolean getElements() {
        final int count = this.brush.size() + this.listSelection.size() + this.listStamp.size() + this.listClothes.size();
        if (count > 0) {
            this.elements = new Element[count];
            int index = 0;
            for (int i = 0; i < this.brush.size(); ++i) {
                this.elements[index] = new Element(TYPE_BRUSH, this.brush.get(i).order, i);
                ++index;
            }
            for (int j = 0; j < this.listSelection.size(); ++j) {
                this.elements[index] = new Element(TYPE_SELECTION, this.listSelection.get(j).order, j);
                ++index;
            }
            for (int k = 0; k < this.listStamp.size(); ++k) {
                this.elements[index] = new Element(TYPE_STAMP, this.listStamp.get(k).order, k);
                ++index;
            }
            for (int l = 0; l < this.listClothes.size(); ++l) {
                this.elements[index] = new Element(TYPE_CLOTHES, this.listClothes.get(l).order, l);
                ++index;
            }
            // bubble sort by drawing order
            for (int i = this.elements.length - 1; i > 0; --i) {
                for (int j = 0; j < i; ++j) {
                    // Strict comparison keeps equal orders in place. Brush orders 1 and 4 with a
                    // stamp of order 2 go from [B1, B4, S2] to [B1, S2, B4].
                    if (this.elements[j].order > this.elements[j + 1].order) {
                        final Element element = new Element(this.elements[j].type, this.elements[j].order, this.elements[j].index);
                        this.elements[j].type = this.elements[j + 1].type;
                        this.elements[j].order = this.elements[j + 1].order;
                        this.elements[j].index = this.elements[j + 1].index;
                        this.elements[j + 1] = element;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Fit factor: the smaller of the width and height ratios, so the whole image fits. A 768 x
     * 1024 image on a 1080 x 1600 screen gives min(1.406, 1.5625) = 1.406.
     */
    private float getScaleImg(int _width, int _height) {
        float scaleX = (float) screenWidth / (float) _width;
        float scaleY = (float) screenHeight / (float) _height;
        if (scaleX > scaleY)
            return scaleY;
        if (scaleX < scaleY)
            return scaleX;
        return scaleX;
    }

    private float getScaleValue() {
        return getScaleImg(imgFace_width, imgFace_height);
    }

    /**
     * Fits the clothes to the image width and aligns their bottom with the image bottom: 768 x
     * 1024 at scale 1 with clothes 768 x 512 gives top 512, width 768 and height 512. Without a
     * clothes bitmap the clothes state is cleared.
     */
    private void getSizeClothes() {
        if(imgClothes==null)
        {
            deleteClothes(false);
            return;
        }
        float x = imgFace_width * scale;
        float y = imgFace_height * scale;

        float scaleSizeClothes = x / imgClothes.getWidth();
        int height = Math.round(imgClothes.getHeight() * scaleSizeClothes);
        // right and bottom hold the width and height of the clothes
        rectClothes = new RectF(0, y - height, x, height);

        sizeClothes.x = Math.round(x);
        sizeClothes.y = Math.round(height);
    }

    private void loadImgBlurStamp() {
        if(imgBlurStamp==null)
            imgBlurStamp = BitmapFactory.decodeResource(getResources(),R.drawable.blur);

    }

    /**
     * Cuts a masked patch of sizeStamp pixels centred on (x, y) into a new imgStamp, reading
     * imgFace while saving and imgFaceOnScreen otherwise. For an odd size such as 21 the source
     * square is 20 px and is stretched to 21.
     */
    private void getSourceStamp(int x, int y, int sizeStamp) {

        Rect rectSrcBmp = new Rect(0, 0, sizeStamp, sizeStamp);
        int v = sizeStamp / 2;
        imgStamp = Bitmap.createBitmap(sizeStamp,sizeStamp, Bitmap.Config.ARGB_8888);

        loadImgBlurStamp();
        imgStamp.eraseColor(Color.TRANSPARENT);
        //Create a new image bitmap and attach a brush to it
        Canvas cnv = new Canvas(imgStamp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cnv.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff101010);

        cnv.drawBitmap(imgBlurStamp,null,rectSrcBmp,paint);

        //Paint the source image into the shape
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Bitmap bitmapSrc = Bitmap.createBitmap(sizeStamp,sizeStamp, Bitmap.Config.ARGB_8888);
        bitmapSrc.eraseColor(Color.BLACK);
        Rect rectBmp = new Rect(x-v, y-v, x+v, y+v);
        new Canvas(bitmapSrc).drawBitmap(saveChangedImgFace ? imgFace:imgFaceOnScreen, rectBmp, rectSrcBmp, paintScreen);
        cnv.drawBitmap(bitmapSrc, 0, 0, paint);
        bitmapSrc.recycle();
    }

    /**
     * True while a selection is being drawn: selection mode, a type chosen and at least one point
     * placed.
     */
    private boolean processSelection() {
        return mode == ModifyMode.SELECTION_MODE && typeSelection != 0 && selectionPoint.size() > 0;
    }

    /**
     * True when a closed selection exists in selection mode, so touches inside it drag it.
     */
    private boolean movedSelection() {
        return mode == ModifyMode.SELECTION_MODE && visibleSelection();
    }

    private boolean selectionMode() {
        return mode == ModifyMode.SELECTION_MODE && typeSelection != 0;
    }

    /**
     * Drops the current selection and any uncommitted move or layer change; the listener hears
     * false only if a selection existed.
     */
    private void removeCurrentSelection() {
        changedSelection = false;
        prevLayer = -1;
        if(currentSelection!=null) {
            if(mVisibleSelectionListener!=null)
                mVisibleSelectionListener.onVisibleSelectionListener(false);
            currentSelection.path.reset();
            currentSelection.path = null;
            currentSelection = null;
        }
        if(currentSelectionNoZoom!=null) {
            currentSelectionNoZoom.path.reset();
            currentSelectionNoZoom.path = null;
            currentSelectionNoZoom = null;
        }
    }

    /**
     * Tests a point in zoomed content coordinates by turning the path into a region clipped to its
     * integer bounds.
     */
    private boolean insideSelection(int x, int y) {
        if(currentSelection==null)
            return false;
        RectF rectF = new RectF();
        currentSelection.path.computeBounds(rectF, true);
        Region region = new Region();
        region.setPath(currentSelection.path, new Region((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom));
        return region.contains(x, y);
    }

    /**
     * Builds the lens: a disc mask, then SRC_IN fills it with the imgFaceOnScreen area around the
     * point divided by zoomX, so it appears at screen zoom, followed by linzaImg and a mark for
     * the current tool. The point is in zoomed content coordinates.
     */
    private Bitmap getTargetBrush(int brushCoordX, int brushCoordY) {

        if(targetBitmap==null) {
            targetBitmap = Bitmap.createBitmap(sizeBrushTarget, sizeBrushTarget, Bitmap.Config.ARGB_8888);
            tempBitmap = targetBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        targetBitmap.eraseColor(Color.TRANSPARENT);
        tempBitmap.eraseColor(Color.BLACK);

        Canvas canvas = new Canvas(targetBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff101010);
        canvas.drawCircle(radiusLens, radiusLens, radiusLens, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        int centerX = Math.round(brushCoordX / zoomX);
        int centerY = Math.round(brushCoordY / zoomX);

        int radius = Math.round(radiusLens / zoomX);
        Rect rect = new Rect(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        Rect rectSrcBmp = new Rect(0, 0, sizeBrushTarget, sizeBrushTarget);
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas2 = new Canvas(tempBitmap);

        // While drawing a selection the outline is drawn into the lens too, and the cross marks
        // the exact point.
        if(processSelection()) {
            canvas2.drawBitmap(imgFaceOnScreen,rect,rectSrcBmp,paintScreen);
            drawSelection(canvas2, true);
            canvas.drawBitmap(tempBitmap, 0, 0, paint);
            canvas.drawBitmap(linzaImg,0,0,paint2);
            float v = imgDagger.getWidth() / 2f;
            canvas.drawBitmap(imgDagger, Math.round(radiusLens - v), Math.round(radiusLens - v), paintScreen);
            return targetBitmap;
        }

        canvas2.drawBitmap(imgFaceOnScreen, rect, rectSrcBmp, paintScreen);
        canvas.drawBitmap(tempBitmap, 0, 0, paint);

        // The pipette samples the pixel under the lens centre and shows it as a ring; outside the
        // image noColorPipette is set and the pick keeps the old colour.
        if(pipetteAction) {
            noColorPipette = !ImageArea(imgFaceOnScreen, Math.round(centerX), Math.round(centerY));
            if(!noColorPipette) {
                colorPippete = imgFaceOnScreen.getPixel(Math.round(centerX), Math.round(centerY));
                paint2.setStyle(Paint.Style.STROKE);
                paint2.setStrokeWidth(30);

                paint2.setColor(colorPippete);
                canvas.drawCircle(radiusLens, radiusLens, 60, paint2);
            }
        }

        canvas.drawBitmap(linzaImg,0,0,paint2);

        // Ring radius of the tool: half the brush times zoom (sizeBrush / 2 is integer division,
        // so 21 gives 10), 3 dp for the pipette, or half the stamp times zoom.
        int radiusAction=Math.round((sizeBrush / 2) * zoomX);

        if(pipetteAction)
            radiusAction=Math.round(convertDPtoPX(3));

        if(actionStamp || processStamp)
            radiusAction=Math.round((sizeStamp / 2) * zoomX);

        // The clone preview is centred in the lens; when it was capped to the lens size it fills
        // the lens from the corner.
        if(processStamp) {
            float sS = radiusLens - radiusAction;
            if (imgStamp.getWidth() == targetBitmap.getWidth())
                sS = 0;

            paintScreen.setColor(Color.WHITE);
            paintScreen.setAlpha(alphaStamp);

            canvas.drawBitmap(imgStamp, sS, sS, paintScreen);
            paintScreen.setAlpha(255);

            return targetBitmap;
        }

        // The ring is skipped when it would not fit inside the lens.
        if(radiusAction<radiusLens-2) {
            paint2.setStrokeWidth(1f);
            paint2.setStyle(Paint.Style.STROKE);
            paint2.setColor(0xe0000000);

            canvas.drawCircle(radiusLens,radiusLens, radiusAction, paint2);
            paint2.setColor(0xe0ffffff);
            canvas.drawCircle(radiusLens,radiusLens, radiusAction-2, paint2);
        }
        return targetBitmap;
    }

    /**
     * Bakes the transform into a new imgFace-sized bitmap: bound and drag are in screen pixels and
     * are divided by scale, so at scale 0.5 a bound left of -20 with a drag of 10 gives -20.
     */
    private Bitmap getTransformImageFace() {
        Bitmap bitmap = Bitmap.createBitmap(imgFace_width, imgFace_height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = Constants.GetPaint();
        float xR = (transformBound.left + transformDelta.x) / scale;
        float yR = (transformBound.top + transformDelta.y) / scale;
        paint.setColor(Color.WHITE);
        RectF rectF = new RectF(xR, yR, xR + transformBound.right/scale, yR + transformBound.bottom/scale);
        canvas.drawBitmap(imgFace, null, rectF, paintScreen);
        return bitmap;
    }

    /**
     * Rebuilds the framing bitmaps: a fitted resizeImgFace centred on a screen-sized white bitmap.
     * An unknown screen size becomes 1x1 so no bitmap is created with a zero side.
     */
    private void getUpdateDataResize() {

        if (screenWidth == 0 || screenHeight == 0) {
            screenWidth = screenHeight = 1;
        }

        getResizeImgFace(paramShot.valueParamShot.grayscale);

        coordImgFace.x = (screenWidth - resizeImgFace.getWidth()) / 2;
        coordImgFace.y = (screenHeight - resizeImgFace.getHeight()) / 2;

        imgFaceOnScreen = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        imgFaceOnScreen.eraseColor(Color.WHITE);
        // Applies pending flips and rotation and draws the photo.
        rotateImgFace();
    }

    /**
     * Zoomed content size, 0 before any working bitmap exists; used as scroll range and for
     * clamping.
     */
    private float getZoomWidth() {
        if(imgFaceOnScreen==null)
            return 0f;
        return zoomX * (imgFaceOnScreen.getWidth());
    }

    private float getZoomHeight() {
        if(imgFaceOnScreen==null)
            return 0f;
        return zoomX * (imgFaceOnScreen.getHeight());
    }

    // Re-posts itself every 100 ms until 500 ms have passed, then adds the stamp
    private void stampActionStep() {
        // Each step with lastTime below 500 adds 100 and re-posts, so with no move the sixth step,
        // 600 ms after the press, fixes the source.
        if (lastTime < 500) {
            handler.postDelayed(runStamp, 100);
            lastTime += 100;
        } else {
            // addSourceStamp only fixes the source point; the clone itself is placed by AddStamp
            // on a later release.
            addSourceStamp();
        }
    }

    /**
     * Converts bands back to line positions (bCoord + sizeMarker) relative to coordImgFace and
     * lets ParamShot recompute the shot rectangle; the arguments are top, middle, bottom and
     * vertical line.
     */
    private void setMarkersShot(CoordMarker[] coordMarker) {
        int xB =coordMarker[0].bCoord + sizeMarker;
        int yB =coordMarker[1].bCoord + sizeMarker;
        int xE =coordMarker[2].bCoord + sizeMarker;
        int yE =coordMarker[3].bCoord + sizeMarker;
        paramShot.setMarkerStructure(xB, yB, xE, yE);
    }

    /**
     * Loads a clothes image from a path and returns whether callers should treat the clothes as
     * replaced. The same path returns false without reloading; "*" drops the image and returns
     * false; a missing file drops the image yet returns true, leaving getSizeClothes to clear the
     * clothes state.
     */
    private boolean setImageClothes(String path) {
        if(this.pathImageClothes.equals(path))
            return false;

        this.pathImageClothes = path;
        if(imgClothes!=null) {
            imgClothes.recycle();
            imgClothes = null;
        }

        if(pathImageClothes.equals("*"))
            return false;

        boolean is_has = new File(pathImageClothes).exists();

        if(!is_has)
            return true;

        // On any exception the method returns false with imgClothes null and pathImageClothes
        // already set to the new path.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathImageClothes, options);

            float maxSize=768;

            int width=options.outWidth,height=options.outHeight;
            float scaleSize = maxSize/width;

            // Sampling by round(width / 768) only lowers decode cost; the final size comes from
            // the original dimensions, scaled to 768 px wide, so 1536 x 2048 decodes at half size
            // and ends as 768 x 1024. BitmapFactory treats sample values below 1 as 1.
            options.inSampleSize = Math.round(width/maxSize);
            options.inJustDecodeBounds = false;
            options.inMutable = true;

            Bitmap decodeBitmap = Bitmap.createBitmap(BitmapFactory.decodeFile(pathImageClothes, options));
            imgClothes = Bitmap.createScaledBitmap(decodeBitmap,
                    Math.round(width * scaleSize),
                    Math.round(height * scaleSize), true);
            invalidate();
        }
        catch (Exception e) {return false;}
        return true;
    }

    /**
     * ACTION_MOVE for brush, selection, stamp and pipette. touchCoord gets the zoomed content
     * position; x and y below are that divided by zoomX, i.e. imgFaceOnScreen pixels.
     */
    private void moveBrush(MotionEvent event) {
        if (!touchEvent) return;

        int scrollX=getScrollX();
        int scrollY=getScrollY();

        int x = Math.round(scrollX + event.getX());
        int y = Math.round(scrollY + event.getY());

        if(x!=touchCoord.x || y!=touchCoord.y) {
            touchCoord.x=x;
            touchCoord.y=y;
            changedTouchCoord = true;
        }

        x = Math.round(x / zoomX);
        y = Math.round(y / zoomX);

        if(mode==ModifyMode.STAMP_MODE) {
            if(changedTouchCoord) {
                if(actionStamp) {
                    // A move of 3 px or more restarts the hold timer, so the stamp source is fixed
                    // only when the finger rests.
                    int px = Math.abs(x - brushCoord.x);
                    int py = Math.abs(y - brushCoord.y);
                    if (px >= 3 || py >= 3)
                        lastTime = 0;
                }
                brushCoord.x=x;
                brushCoord.y=y;
                invalidate();
            }
            return;
        }

        if(pipetteAction) {
            if(changedTouchCoord) {
                int px = Math.abs(x - brushCoord.x);
                int py = Math.abs(y - brushCoord.y);
                brushCoord.x = x;
                brushCoord.y = y;
                if (px >= 3 || py >= 3)
                    lastTime = 0;
                invalidate();
            }
            return;
        }

        // Dragging a closed selection: the path moves by the change in zoomed content coordinates
        // since the last move.
        if(movedSelection()) {
            Point p = new Point(Math.round(event.getX()+scrollX), Math.round(event.getY()+scrollY));
            int deltaX=p.x - coordSelection.x;
            int deltaY=p.y - coordSelection.y;

            if(deltaX!=0 || deltaY!=0) {
                coordSelection.x =p.x;
                coordSelection.y =p.y;
                currentSelection.path.offset(deltaX,deltaY);
                changedSelection = true;
                invalidate();
            }
            return;
        }

        // brushCoord stays in zoomed coordinates here, but is only updated when the touch reaches
        // a new imgFaceOnScreen pixel.
        if(selectionMode()) {
            int pX = Math.round(brushCoord.x/zoomX);
            int pY = Math.round(brushCoord.y/zoomX);

            if(x!=pX || y!=pY) {
                brushCoord.x = Math.round(x * zoomX);
                brushCoord.y = Math.round(y * zoomX);
                if(typeSelection==1)
                    closedPath=true;
                if(typeSelection==2)
                    closedPath=closedPathSelection(brushCoord.x,brushCoord.y);
                invalidate();
            }
            return;
        }


        // A segment is added only after moving more than half the brush size on an axis, ending at
        // the midpoint with the old point as control, which smooths the stroke. From (100, 100) to
        // (112, 104) with radius 10 this adds quadTo(100, 100, 106, 102).
        if (mode == ModifyMode.BRUSH_MODE) {
            int px = Math.abs(x - brushCoord.x);
            int py = Math.abs(y - brushCoord.y);
            float radius=mBrush.sizeBrush / 2;
            if (px > radius || py > radius) {
                mBrush.path.quadTo(brushCoord.x, brushCoord.y, (x + brushCoord.x) / 2, (y + brushCoord.y) / 2);
                brushCoord.x=x; brushCoord.y=y;
                invalidate();
            }
        }
    }

    /**
     * Transform drags use raw view coordinates because transform mode works on the framing screen;
     * each move adds its offset to transformDelta and redraws the preview.
     */
    private void moveImgTransform(MotionEvent event) {
        if (!touchEvent) return;
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        if(posTouch.x!=x || posTouch.y!=y) {
            int dx = x - posTouch.x;
            int dy = y - posTouch.y;
            transformDelta.x +=dx;
            transformDelta.y +=dy;
            posTouch.x=x;
            posTouch.y=y;
            drawTransformImage();
            invalidate();
        }
    }

    /**
     * Clothes drags work in imgFaceOnScreen pixels and move only the clothes position.
     */
    private void moveClothes(MotionEvent event) {
        if (!touchEvent) return;

        int x = Math.round((event.getX()+ getScrollX()) / zoomX);
        int y = Math.round((event.getY()+ getScrollY()) / zoomX);

        if(posTouch.x!=x || posTouch.y!=y) {
            int dx = x - posTouch.x;
            int dy = y - posTouch.y;
            rectClothes.left += dx;
            rectClothes.top += dy;
            posTouch.x=x;
            posTouch.y=y;
            invalidate();
        }
    }

    /**
     * Redraws the framing bitmap. Pending flips are applied to resizeImgFace itself and stay
     * there, while rotation is applied to a temporary bitmap on every call, so repeated calls flip
     * once and rotations do not accumulate.
     */
    private void rotateImgFace() {

        if(imgFaceOnScreen==null)
            return;

        if (flipHorz) {
            flipHorz = false;
            resizeImgFace=getFlipHorzBitmap(resizeImgFace);
        }

        if (flipVert) {
            flipVert = false;
            resizeImgFace=getFlipVertBitmap(resizeImgFace);
        }

        imgFaceOnScreen.eraseColor(Color.WHITE);
        Canvas canvas=new Canvas(imgFaceOnScreen);
        if(mRotateCorner==0)
            canvas.drawBitmap(resizeImgFace, coordImgFace.x, coordImgFace.y,paintClothes);
        else {
            Bitmap temp = getRotateBitmap(resizeImgFace);
            canvas.drawBitmap(temp, coordImgFace.x, coordImgFace.y, paintScreen);
            if (temp != null)
                temp.recycle();
        }
    }

    /**
     * Touch-down in framing mode. The finger's y is tested against the bands of the horizontal
     * markers, then x against the vertical marker; failing those, a press strictly inside the shot
     * rectangle selects the whole frame (4). A press on what is already selected changes nothing.
     */
    private void touchStart(MotionEvent event) {

        changedMarkers = false;

        if (dragMarker) return;

        int imrk = -1;
        for(int i = 0; i < 3; i++) {
            // при разметке 0 промежуточный маркер не выбирается
            if ((paramShot.valueParamShot.marking == 0) && (i == 1)) continue;
            if ((event.getY() >= coordMarker[i].bCoord + coordImgFace.y) &&
                    (event.getY() <= coordMarker[i].eCoord + coordImgFace.y)) {
                imrk = i;
                break;
            }
        }
        if ((imrk == -1) && (event.getX() >= coordMarker[3].bCoord + coordImgFace.x) &&
                (event.getX() <= coordMarker[3].eCoord + coordImgFace.x)) {
            imrk = 3;
        }

        if (imrk != -1) {
            if (imrk == indexSelMarker) return;
        } else {
            // переносим его
            int x = (int)event.getX();
            int y = (int)event.getY();
            if ((x <= rectShot.left) || (x >= rectShot.right) ||
                    (y <= rectShot.top) || (y >= rectShot.bottom)) return;
            if (4 == indexSelMarker) return;
            imrk = 4;
            coordTouch.x = x;
            coordTouch.y = y;
        }
        indexSelMarker = imrk;
        dragMarker = true;

        invalidate();
        return;
    }

    // движение пальца по экрану
    private void touchMove(MotionEvent event) {
        // Drag in framing mode. For the whole frame (4) all markers shift with the finger, pinned
        // so the top and bottom lines stay half a marker inside the screen and the vertical line
        // inside the width. A single marker follows the finger but cannot pass its neighbours or
        // leave the screen.
        if ((indexSelMarker != -1) && dragMarker) {
            changedMarkers = true;
            // если маркер переносим
            if (indexSelMarker == 4) {
                // переносим его
                int x = (int)event.getX();
                int y = (int)event.getY();
                if ((x == coordTouch.x) && (y == coordTouch.y)) return;
                // dx and dy are previous minus current, so they are positive when the finger moves
                // left or up, and are subtracted from the bands.
                int dx = coordTouch.x - x;
                int dy = coordTouch.y - y;
                int dcY = coordMarker[3].bCoord + sizeMarker / 2 - dx;
                int ecY = coordMarker[3].eCoord - sizeMarker / 2 - dx;
                int dcX = coordMarker[0].bCoord + sizeMarker / 2 - dy;
                int ecX = coordMarker[2].eCoord - sizeMarker / 2 - dy;
                // если сдвиг маркера выходит за пределы
                if (dcX + coordImgFace.y < 0) {
                    // The top line is pinned half a marker below the screen top, and the other two
                    // lines move by the same amount so their spacing stays.
                    int srav = coordMarker[0].bCoord;
                    coordMarker[0].bCoord = -sizeMarker / 2 - coordImgFace.y;
                    srav -= coordMarker[0].bCoord;
                    coordMarker[1].bCoord -= srav;
                    coordMarker[2].bCoord -= srav;
                    if (limitY == 0) limitY = y;
                }
                else if (ecX + coordImgFace.y > screenHeight) {
                    // The bottom line is pinned half a marker above the screen bottom, moving the
                    // others with it.
                    int srav = coordMarker[2].bCoord;
                    coordMarker[2].bCoord = screenHeight - sizeMarker - sizeMarker / 2 -
                            coordImgFace.y;
                    srav -= coordMarker[2].bCoord;
                    coordMarker[0].bCoord -= srav;
                    coordMarker[1].bCoord -= srav;
                    if (limitY == 0) limitY = y;
                }
                else {
                    for (int i = 0; i < 3; i++)
                        coordMarker[i].bCoord -= dy;
                    if (limitY != 0) y = limitY;
                    limitY = 0;
                }
                if (dcY + coordImgFace.x < 0) {
                    coordMarker[3].bCoord = -sizeMarker / 2 - coordImgFace.x;
                    if (limitX == 0) limitX = x;
                }
                else if (ecY + coordImgFace.x > screenWidth) {
                    coordMarker[3].bCoord = screenWidth - sizeMarker - sizeMarker / 2 -
                            coordImgFace.x;
                    if (limitX == 0) limitX = x;
                }
                else {
                    coordMarker[3].bCoord -= dx;
                    if (limitX != 0) x = limitX;
                    limitX = 0;
                }
                // Band ends are rebuilt from the new starts, two marker sizes wide.
                for (int i = 0; i < 3; i++) {
                    coordMarker[i].eCoord = coordMarker[i].bCoord + sizeMarker * 2;
                }
                coordMarker[3].eCoord = coordMarker[3].bCoord + sizeMarker * 2;
                // вычисляем параметры скрытия
                setMarkersShot(coordMarker);

                invalidate();

                // While an axis is pinned, coordTouch keeps the finger position where pinning
                // began, so later moves are measured from there.
                if (limitX == 0) coordTouch.x = x;
                else coordTouch.x = limitX;
                if (limitY == 0) coordTouch.y = y;
                else coordTouch.y = limitY;
            }
            else {
                boolean bact = false;
                int x = (int)event.getX();
                int y = (int)event.getY();
                // Clamps the finger before it becomes a line: the top line stays above the middle
                // (the bottom when marking is 0), the middle between top and bottom when marking
                // is 1, the bottom below the middle (the top), and the vertical line within the
                // width; top and bottom also stay half a marker inside the screen.
                switch(indexSelMarker) {
                    case 0:// верхний маркер
                        if (y - sizeMarker / 2 < 0) y = sizeMarker / 2;
                        else {
                            int xm = paramShot.valueParamShot.marking == 0 ? 2 : 1;
                            int mk = coordMarker[xm].bCoord + sizeMarker / 2 + coordImgFace.y;
                            if (y > mk) y = mk;
                        }
                        break;
                    case 1:// промежуточный маркер
                        if (paramShot.valueParamShot.marking == 1) {
                            int mk = coordMarker[0].eCoord - sizeMarker / 2 + coordImgFace.y;
                            if (y < mk) y = mk;
                            else {
                                mk = coordMarker[2].bCoord + sizeMarker / 2 + coordImgFace.y;
                                if (y > mk) y = mk;
                            }
                        }
                        break;
                    case 2:// нижний маркер
                        if (y + sizeMarker / 2 > screenHeight) y = screenHeight - sizeMarker / 2;
                        else {
                            int xm = paramShot.valueParamShot.marking == 0 ? 0 : 1;
                            int mk = coordMarker[xm].eCoord - sizeMarker / 2 + coordImgFace.y;
                            if (y < mk) y = mk;
                        }
                        break;
                    case 3:// левый маркер
                        if (x + sizeMarker / 2 > screenWidth) x = screenWidth - sizeMarker / 2;
                        else if (x - sizeMarker / 2 < 0) x = sizeMarker / 2;
                        break;
                }
                // Converts to coordinates relative to coordImgFace and centres the band on the
                // finger: y 500 with coordImgFace.y 100 and sizeMarker 34 gives the band 366 to
                // 434.
                x -= coordImgFace.x;
                y -= coordImgFace.y;
                int crd = indexSelMarker == 3 ? x : y;
                if (coordMarker[indexSelMarker].bCoord + sizeMarker != crd) {
                    coordMarker[indexSelMarker].bCoord = crd - sizeMarker;
                    coordMarker[indexSelMarker].eCoord =  crd + sizeMarker;
                    bact = true;
                }

                // перестраиваем маркер
                if (bact) {

                    // вычисляем параметры скрытия
                    setMarkersShot(coordMarker);

                    invalidate();
                }
            }
        }
    }

    /**
     * Ends a marker drag. With marking 0 the middle marker cannot be dragged, so when it falls
     * outside top and bottom it is put back halfway: top 200 and bottom 600 give 400. The listener
     * is told only if something moved.
     */
    private void touchEnd() {
        limitX = limitY = 0;
        if (!dragMarker) return;

        if (paramShot.valueParamShot.marking == 0) {
            int y = coordImgFace.y;
            int curY = (coordMarker[0].bCoord + sizeMarker + y);

            int avgY = coordMarker[1].bCoord + sizeMarker + y;
            int curnlY = (coordMarker[2].bCoord + sizeMarker + y);

            if ((avgY < curY) || (avgY > curnlY)) {
                curnlY -= curY;
                avgY = curY + curnlY / 2;
                coordMarker[1].bCoord = avgY - sizeMarker;
                coordMarker[1].eCoord = coordMarker[1].bCoord + sizeMarker*2;
                // настроили разметку, теперь рассчитывает
                setMarkersShot(coordMarker);
            }
        }

        dragMarker = false;
        // запоминаем изменения
        indexSelMarker = -1;
        if (mChangeMarkersListener != null) {
            if (changedMarkers) mChangeMarkersListener.ChangeMarkers();
        }
        changedMarkers = false;
        invalidate();
    }

    /**
     * Starts a clothes drag in imgFaceOnScreen pixels; a second down while a drag is active is
     * ignored.
     */
    private void startClothes(MotionEvent event) {
        // если другой режим то выходим
        if (touchEvent) {
            return;
        }
        touchEvent = true;
        posTouch.x = Math.round((event.getX() + getScrollX()) / zoomX);
        posTouch.y = Math.round((event.getY() + getScrollY()) / zoomX);
    }

    private void startImgTransform(MotionEvent event) {
        touchEvent = true;
        posTouch.x = Math.round(event.getX());
        posTouch.y = Math.round(event.getY());
    }

    /**
     * Touch-down for brush, selection, stamp and pipette. A press while another touch action runs
     * is ignored, except while a selection is being drawn, where each press continues it.
     */
    private void startBrush(MotionEvent e) {

        // если идет работа с выделением
        if (!processSelection() && touchEvent) {
            return;
        }
        touchCoord.x = Math.round(e.getX() + getScrollX());
        touchCoord.y = Math.round(e.getY() + getScrollY());

        changedTouchCoord = false;

        touchEvent = true;

        // The first press starts the hold that picks the source; once a source exists, a press
        // starts the clone preview, sized as in getImgStamp, with deltaStamp fixing the source's
        // offset from the finger.
        if (mode == ModifyMode.STAMP_MODE) {
            needDrawNewStamp = false;

            // пересчитываем координату в пиксельной системе
            // исходного изображения
            brushCoord.x = Math.round(((float)touchCoord.x) / zoomX);
            brushCoord.y = Math.round(((float)touchCoord.y) / zoomX);

            // если первое нажатие
            if (!processStamp) beginStampAction();
            else {
                actionStamp = false;

                int size = sizeStamp;
                size = Math.round(size * zoomX);
                if (size > sizeBrushTarget) size = sizeBrushTarget;
                imgStamp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

                deltaStamp.x = coordStampSource.x - touchCoord.x;
                deltaStamp.y = coordStampSource.y - touchCoord.y;

                invalidate();
            }
        }
        else if (!pipetteAction) {
            // A new stroke with its size converted to imgFace pixels; the path starts in
            // imgFaceOnScreen pixels and endBrush converts it. Adding it at once lets onDraw draw
            // the last brush while it grows.
            if (mode == ModifyMode.BRUSH_MODE) {
                mBrush = new Brush();
                mBrush.sizeBrush = Math.round((float)sizeBrush / scale);
                mBrush.color = brushColor;

                // пересчитываем координату с учетом положения
                // и масштаба
                brushCoord.x = Math.round(((float)
                        (e.getX() + getScrollX())) / zoomX);
                brushCoord.y = Math.round(((float)
                        (e.getY() + getScrollY())) / zoomX);
                mBrush.path.moveTo(brushCoord.x, brushCoord.y);

                mBrush.order = ++order;
                brush.add(mBrush);
            }

            // если есть выделенная область или
            // произведено ее добавление
            if (movedSelection()) {
                // если тач внутри выделения
                Point p = new Point();
                p.x = Math.round(e.getX() + getScrollX());
                p.y = Math.round(e.getY() + getScrollY());
                if (insideSelection(Math.round(p.x), Math.round(p.y))) {
                    if (!startMoveSelection) {
                        startMoveSelection = true;
                        if (mMoveSelectionListener != null)
                            mMoveSelectionListener.onMoveSelectionListener(true);
                    }

                    coordSelection.x = p.x;
                    coordSelection.y = p.y;

                    invalidate();
                    return;
                }
                else removeCurrentSelection();
            }

            // Only a press that starts a new selection stores a point; presses on an unfinished
            // polygon just move brushCoord, and the release adds it through AddSelection.
            if (selectionMode()) {
                closedPath = false;
                // добавлении точку в массив
                // если работа со старым выделением еще не производилась,
                // то очищаем данный массив
                Point p = new Point();
                p.x = Math.round(e.getX() + getScrollX());
                p.y = Math.round(e.getY() + getScrollY());
                if (!processSelection()) {
                    removeCurrentSelection();
                    selectionPoint.add(p);
                }

                coordTouch.x = p.x;
                coordTouch.y = p.y;
                brushCoord.x = p.x;
                brushCoord.y = p.y;

                if (typeSelection == 1) closedPath = true;
                if (typeSelection == 2) {
                    closedPath = closedPathSelection(p.x, p.y);
                }
            }

            invalidate();
        }
        else {
            // Pipette timer: first call 500 ms after the press, then every 500 ms while lastTime
            // is at most 1000. addColorPippete acts on the call that sees lastTime 1000, about 1.5
            // s after the press if the finger did not move.
            run = new Runnable() {
                public void run() {
                    addColorPippete();
                    if (lastTime <= 1000) {
                        handler.postDelayed(this, 500);
                        lastTime += 500;
                    }
                }
            };
            lastTime = 0;
            handler.postDelayed(run, 500);

            brushCoord.x = Math.round((e.getX() + getScrollX()) / zoomX);
            brushCoord.y = Math.round((e.getY() + getScrollY()) / zoomX);

            invalidate();
        }
    }

    /**
     * Turns the percentages into transformBound in screen pixels, centred on the scaled image,
     * using the overall factor times the axis factor. An image 400 px wide with transform 10 and
     * horz 20 gives 1.1 * 1.2 * 400 = 528 px and left (400 - 528) / 2 = -64. Does nothing when
     * nothing is transformed.
     */
    private void transformImgFace() {

        if (!TransformChangedData()) return;

        float w_img = (float)imgFace_width * scale;
        float h_img = (float)imgFace_height * scale;

        float t = (float)transform / 100 + 1;
        float t_horz = (float)transform_horz / 100 + 1;
        float t_vert = (float)transform_vert / 100 + 1;

        float ft = t * t_horz * w_img;
        float left = (w_img - ft) / 2;

        ft = t * t_vert * h_img;
        float top = (h_img - ft) / 2;

        ft = t * t_horz * w_img;

        transformBound.left = left;
        transformBound.top = top;
        transformBound.right = ft;

        ft = t * t_vert * h_img;

        transformBound.bottom = ft;
    }

    /**
     * Recomputes the bound, redraws the preview and invalidates after the transform values
     * changed.
     */
    private void updateTransformARS() {
        transformImgFace();
        drawTransformImage();
        invalidate();
    }

    /**
     * Used after the framing bitmaps were rebuilt: the bound is recomputed, resizeImgFace is
     * refreshed from what imgFaceOnScreen shows, then the preview is drawn. getTransformResizeImg
     * must run before drawTransformImage, which erases imgFaceOnScreen.
     */
    private void updateTransformImages() {
        if (transformedImgFace()) {
            transformImgFace();
            getTransformResizeImg();
            drawTransformImage();
        }
    }

    /**
     * Only in scroll mode: the zoomed selection is rebuilt from the unzoomed copy at the current
     * zoom, so repeated zoom steps do not compound rounding.
     */
    private void zoomCurrentSelection() {

        // если выделение видимо и режим прокрутки
        if (visibleSelection() &&
                mode == ModifyMode.SCROLL_MODE) {
            Path p = new Path(currentSelectionNoZoom.path);
            Matrix m = new Matrix();
            m.postScale(zoomX, zoomX);
            p.transform(m);
            currentSelection.path.reset();
            currentSelection.path.addPath(p);
        }
    }

    /**
     * Replaces the photo and rebuilds the framing bitmaps; scale is not recomputed here.
     */
    public void AddModifyImage(Bitmap img) {
        setImgFace(img);// устанавливаем размер масштабированного изображения
        getUpdateDataResize();// установка данных для изменения размера изображения
        invalidate();
    }

    // добавлении точку в массив
    public void AddPointSelectPolygon(int x, int y, boolean pathClosed) {
        // x and y are view coordinates; scroll is added to reach zoomed content coordinates.
        Point p = new Point();
        p.x = Math.round(x) + getScrollX();
        p.y = Math.round(y) + getScrollY();
        brushCoord.x = p.x;
        brushCoord.y = p.y;
        closedPath = pathClosed;
        AddSelection();
    }

    /**
     * Without closedPath it appends brushCoord as a polygon point. Otherwise it builds
     * currentSelection in zoomed content coordinates and currentSelectionNoZoom divided by zoomX
     * (zoom 2 turns (400, 300) into (200, 150)), tells the listener, and clears the points.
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
     * Records the previewed clone in imgFace pixels by dividing by zoomX times scale. With a 60 px
     * preview, zoom 2 and scale 0.5 the ratio is 1, so touch (300, 200) and deltaStamp (-50, 0)
     * store source centre (250, 200), destination corner (270, 170) and size 60. onDraw then
     * paints it through needDrawNewStamp.
     */
    public void AddStamp(){
        processStamp = false;
        needDrawNewStamp = true;

        int width = imgStamp.getWidth();
        float ratio = zoomX * scale;

        currentStamp = new Stamp();
        currentStamp.alpha = alphaStamp;
        currentStamp.order = ++order;
        currentStamp.size = Math.round(width / ratio);

        currentStamp.pointSource.x = Math.round((touchCoord.x + deltaStamp.x) / ratio);
        currentStamp.pointSource.y = Math.round((touchCoord.y + deltaStamp.y) / ratio);

        int halfWidth = width / 2;
        currentStamp.pointDest.x = Math.round((touchCoord.x - halfWidth) / ratio);
        currentStamp.pointDest.y = Math.round((touchCoord.y - halfWidth) / ratio);

        listStamp.add(currentStamp);
        invalidate();
    }

    /**
     * Moves one marker band start by delta from the saved snapshot; saveMarkersData must have run
     * first.
     */
    public void AnimateMoveMarker(int index, int delta){
        dragMarker = true;
        coordMarker[index].bCoord = savedMarkers[index].bCoord + delta;
        setMarkersShot(coordMarker);
        invalidate();
    }

    /**
     * Offsets the selection by the change in absolute start values since the previous call or
     * StartMoveSelected.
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

    /**
     * Moves the free box corner to a view point.
     */
    public void AnimateSelectBox(int x, int y){
        brushCoord.x = Math.round(x) + getScrollX();
        brushCoord.y = Math.round(y) + getScrollY();
        invalidate();
    }

    /**
     * Drops all selections and clothes; if any existed, imgFaceOnScreen is repainted from imgFace
     * alone.
     */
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

        if (hadSelection) {
            Canvas canvas = new Canvas(imgFaceOnScreen);
            Paint paint = Constants.GetPaint();
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(imgFace, null, new Rect(0, 0, imgFaceOnScreen.getWidth(), imgFaceOnScreen.getHeight()), paint);
        }
        invalidate();
    }

    /**
     * Also ends any marker drag.
     */
    public void DisableTouch(){
        if (!NoTouch) {
            NoTouch = true;
            dragMarker = false;
            indexSelMarker = -1;
            invalidate();
        }
    }

    /**
     * Drops every stamp; if any existed, imgFaceOnScreen is repainted from imgFace alone.
     */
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

    /**
     * Clears the whole brush history along with the pipette state.
     */
    public void EndAnimationPipetteBrush(){
        needUpdate = false;
        brush.clear();
        pipetteAction = false;
        touchEvent = false;
        globalTouch = false;
        invalidate();
    }

    /**
     * Puts back the bound and offset saved by StartAnimationTransform and leaves transform mode.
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
     * Needs a current selection; stores its moved path unzoomed and ends the drag without marking
     * it changed.
     */
    public void EndMoveSelected(){
        Path unzoomedPath = new Path(currentSelection.path);
        Matrix zoomMatrix = new Matrix();
        zoomMatrix.postScale(1f / zoomX, 1f / zoomX);
        unzoomedPath.transform(zoomMatrix);
        currentSelectionNoZoom.path.reset();
        currentSelectionNoZoom.path.addPath(unzoomedPath);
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
     * Screen position of a marker line: x for the vertical marker 3, y for the others.
     */
    public int GetPosMarker(int index){
        if (index == 3)
            return coordMarker[3].bCoord + sizeMarker + coordImgFace.x;
        return coordMarker[index].bCoord + sizeMarker + coordImgFace.y;
    }

    public int GetVertRotateButtonsStatus(){
        return processFlipVert;
    }

    /**
     * Strictly inside: a coordinate of 0 counts as outside.
     */
    public boolean ImageArea(Bitmap bitmap, int x, int y){
        return bitmap != null && x > 0 && x < bitmap.getWidth() && y > 0 && y < bitmap.getHeight();
    }

    /**
     * With action 0 a clone preview starts at the view point, as a press does once the source is
     * fixed; every call then moves the preview to the point.
     */
    public void MoveAnimateStamp(int x, int y, int action){
        if (action == 0) {
            actionStamp = false;
            processStamp = true;
            touchEvent = true;

            int sizePx = Math.round(sizeStamp * zoomX);
            if (sizePx > sizeBrushTarget)
                sizePx = sizeBrushTarget;
            imgStamp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);

            touchCoord.x = getScrollX() + x;
            touchCoord.y = getScrollY() + y;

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
     * Offsets are relative to the position saved by StartMoveAnimationClothes.
     */
    public void MoveAnimationClothes(int dx, int dy){
        touchEvent = true;
        rectClothes.left = coord_clothes.x + dx;
        rectClothes.top = coord_clothes.y + dy;
        invalidate();
        touchEvent = false;
    }

    /**
     * The first call starts a stroke; later calls add a smoothed segment once the point moved more
     * than half the stroke size on an axis. Points here are view position plus scroll.
     */
    public void MoveAnimationPipetteBrush(int x, int y){
        int posX = x + getScrollX();
        int posY = y + getScrollY();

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
            if (dx <= halfSize && dy <= halfSize)
                return;

            int prevX = brushCoord.x;
            int prevY = brushCoord.y;
            mBrush.path.quadTo(prevX, prevY, (prevX + posX) / 2, (prevY + posY) / 2);
            brushCoord.x = posX;
            brushCoord.y = posY;
        }
        invalidate();
    }

    public void MoveTransform(float dx, float dy){
        // dy is negated before use.
        transformDelta.set(dx, -dy);
        drawTransformImage();
        invalidate();
    }

    /**
     * Runs on size changes. Scale is recomputed before the framing bitmaps, so everything is
     * rebuilt at the new fit; markers are only computed during the first resize. When scale
     * changed, or updateScale asks, stamp size is refreshed, a pending transform offset restored
     * in imgFace pixels is multiplied by the new scale, and newly added clothes are refitted. A
     * photo load that waited for the size runs last.
     */
    public void ResizeView(){
        countResize++;

        screenWidth = getWidth();
        screenHeight = getHeight();

        float scale2 = scale;

        scale = getScaleValue();

        getResizeImgFace(paramShot.valueParamShot.grayscale);

        coordImgFace.x = (screenWidth - resizeImgFace.getWidth()) / 2;
        coordImgFace.y = (screenHeight - resizeImgFace.getHeight()) / 2;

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

        if (needLoadImgFace){
            loadImgFace(mScrRotate, mFileName);
        }
    }

    /**
     * Scrolls so the zoomed content is centred.
     */
    public void SetCenterPosition(){
        PointF centerZoom = getCenterZoom(screenWidth, screenHeight);
        scrollTo(Math.round(centerZoom.x), Math.round(centerZoom.y));
    }

    /**
     * Invalidates when switching to 2 or 3, or from 2 or 3 back to 0; other changes only store the
     * value.
     */
    public void SetRTMode(int format_mode){
        boolean invalidated = false;
        boolean newRotated = format_mode == 2 || format_mode == 3;

        if ((this.format_mode == 2 || this.format_mode == 3) && format_mode == 0) {
            invalidate();
            invalidated = true;
        }

        this.format_mode = format_mode;

        if (newRotated && !invalidated)
            invalidate();
    }

    /**
     * Simulated press that starts the stamp source hold at a view point.
     */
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
        // Clears the brush history so MoveAnimationPipetteBrush starts a fresh stroke.
        brush.clear();
        this.pipetteAction = pipetteAction;
        touchEvent = true;
        globalTouch = true;
    }

    /**
     * Saves bound and offset so EndAnimationTransform can restore them.
     */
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
        // Start point in view coordinates; the stored position has scroll added.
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

    /**
     * action 1 starts an open shape and drops the current selection; any other action starts a
     * box, which can close at once. Either way the points restart at this view point.
     */
    public void StartSelect(int x, int y, int action){
        int posX = Math.round(x) + getScrollX();
        int posY = Math.round(y) + getScrollY();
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

    /**
     * Cancels a posted double-tap zoom step.
     */
    public void StopZoomAnimation(){
        clearAnimation();
        removeCallbacks(doubleTap);
        doubleTap = null;
    }

    public void activate(){
        // Does nothing before the first ResizeView.
        if (!isShow)
            return;
        restoreSaveImages();
    }

    public void addChangeColorBrushListener(OnChangeColorBrushListener mChangeColorBrushListener) {
        this.mChangeColorBrushListener = mChangeColorBrushListener;
    }

    /**
     * "unlink" removes the clothes. A new image is fitted and the history is reset to one record
     * at scale 0. UP_LAYER selections are removed first since they cut the old image.
     */
    public void addClothes(String pathClothes){
        addedClothes = true;
        clearSelectionClothes();
        if (pathClothes.equals("unlink")) {
            deleteClothes(false);
        }
        else if (setImageClothes(pathClothes)) {
            getSizeClothes();
            listClothes.clear();
            addClothesHistory();
            listClothes.get(0).scale = 0;
        }
    }

    /**
     * Records position and size in imgFaceOnScreen pixels with the current layer and scale; width
     * and height come from right and bottom.
     */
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

    /**
     * Add rotate image.
     */
     public void addRotate() {
        // Makes the pending rotation and flips permanent in imgFace, flips first and then
        // rotation, with an even counter meaning flipped, and resets the state so nothing is
        // applied twice.
        if (mRotateCorner!=0) {
            resizeImgFace = getRotateBitmap(resizeImgFace);
            Canvas canvas = new Canvas(imgFaceOnScreen);
            imgFaceOnScreen.eraseColor(Color.WHITE);
            canvas.drawBitmap(resizeImgFace, coordImgFace.x, coordImgFace.y, paintClothes);
        }
         boolean flip = false;
        if ((processFlipHorz % 2) == 0) {
            flip = true;
        }
        if ((processFlipVert % 2) == 0) {
            flip = true;
        }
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
        // resizeImgFace is refreshed from the screen first, then imgFace is replaced by the
        // transformed copy.
        if (transformedImgFace()) {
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
        // updateParentSize makes onDraw draw nothing until ResizeView or endUpdateAfterResize
        // clears it.
        needClear = false;
        updateParentSize = true;
    }

    /**
     * Computes marker bands from paramShot only during the first resize and only once per reset of
     * calculated; setScale first converts the marker values to pixels. Each band reaches
     * sizeMarker either side of its line.
     */
    public void calculateMarker() {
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
        // Flips are undone by flipping resizeImgFace again, and rotation was never stored in it,
        // so redrawing it plainly removes both.
        boolean flip = false;
        Canvas canvas = new Canvas(imgFaceOnScreen);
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
        // Redraws the untransformed resizeImgFace and leaves transform mode.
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
        // Commits the current selection into listSelection if it is new, moved, recoloured or its
        // layer changed. A LOW_LAYER path is divided by scale times zoomX into imgFace pixels. An
        // UP_LAYER path is unzoomed, shifted by minus the clothes position and multiplied by
        // bitmap width over shown width: clothes at (100, 100) shown 384 wide from a 768 px bitmap
        // turn (200, 300) into (200, 400). Without a clothes image an UP_LAYER selection is not
        // committed.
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
        Path path = new Path(currentSelection.path);
        Matrix matrix = new Matrix();
         boolean correct = false;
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
                 path.offset(-pathRect.left, -pathRect.top);
                 matrix.reset();
                 matrix.postScale(densityClothes, densityClothes);
                 path.offset(pos.x, pos.y);
                 path.transform(matrix);
                 correct = true;
             }
        } else {
             matrix.postScale(1/(scale * zoomX), 1/(scale * zoomX));
             path.transform(matrix);
             correct = true;
        }
        if (correct) {
            curSelection.path.addPath(path);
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
         // Advances a fling or settle scroll and keeps redrawing until the scroller finishes.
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
        // Swaps the large bitmaps for 1x1 ones; activate rebuilds them.
        imgFaceOnScreen = null;
        imgFaceOnScreen = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
        resizeImgFace = null;
        resizeImgFace = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Delete image clothes.
     */
    public void deleteClothes(boolean invalidate){
         // Also drops UP_LAYER selections and the clothes history.
         imgClothes = null;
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
        // Width and height of transformBound are kept; setTransformMode sets them.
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
        // Clearing the selection type also turns the pipette off; it is then turned on only in
        // brush or selection mode.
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

     /**
      * Each call toggles the mirrored state through the parity of processFlipHorz and mirrors
      * resizeImgFace once.
      */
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

     /**
      * dp to pixels times scale: 5 dp at density 3 is 15 px, and 12 px at scale 0.8.
      */
     public int getBrushSize(int size) {
        return (Math.round(convertDPtoPX(size) * scale));
    }

    /**
     * Returns marker line positions divided by density times scale. After the first resize the
     * scale saved in paramShot when the markers were computed is used instead of the current one.
     */
    public MarkerStructure getCoordMarker(){
        float densityDpi = paramShot.density * scale;
        if (countResize > 1) {
            densityDpi = paramShot.density * paramShot.scale;
        }
        calculateMarker();
        MarkerStructure result = new MarkerStructure();
        result.top = Math.round((float) (sizeMarker + coordMarker[0].bCoord) / densityDpi);
        result.middle = Math.round((float) (sizeMarker + coordMarker[1].bCoord) / densityDpi);
        result.bottom = Math.round((float) (sizeMarker + coordMarker[2].bCoord) / densityDpi);
        result.horz = Math.round((float) (sizeMarker + coordMarker[3].bCoord) / densityDpi);
        return result;
    }

    /**
     * Captures edit state for setDataModify. Clothes records and the current selection are
     * converted to imgFace pixels as new objects, while the brush, stamp and selection lists are
     * handed over as the same list objects.
     */
    public ModifyStruct getDataModify(){
        ModifyStruct dataModify = new ModifyStruct();
        dataScaleZoom.zoom = zoomX;
        dataScaleZoom.scale = scale;
        dataScaleZoom.scrollX = getScrollX();
        dataScaleZoom.scrollY = getScrollY();
        dataModify.listStamp =  listStamp;
        dataModify.listClothes.clear();
        if (listClothes!=null) {
            for (RecordClothes rec : listClothes) {
                RecordClothes curClothes = new RecordClothes();
                curClothes.x = rec.x / scale;
                curClothes.y = rec.y / scale;
                curClothes.width = rec.width / scale;
                curClothes.height = rec.height / scale;
                curClothes.order = rec.order;
                curClothes.layer = rec.layer;
                curClothes.scale = rec.scale;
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
            matrix.postScale(1 / (scale * zoomX), 1 / (scale * zoomX));
            selection.path.transform(matrix);
        }
        dataModify.curSelection = selection;
        dataModify.selection = listSelection;
        dataModify.typeSelection = typeSelection;
        return dataModify;
    }

    /**
     * Crops imgFace to the shot rectangle. paramShot.rectShot is in screen pixels relative to
     * coordImgFace and is divided by scale; the Rect built here keeps width and height in right
     * and bottom. At scale 0.5 a shot (50, 20, 350, 420) gives offset (100, 40) and size 600 x
     * 800. Grayscale and the corner style follow, and printMode resizes the result.
     */
    public Bitmap getImageResult(boolean printMode) {
        GetImageFaceIsNull();
        calculateMarker();
        float scaledDensity = 1f/scale;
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
        canvas.drawBitmap(imgFace, -rectResultImageFace.left, -rectResultImageFace.top, paint);
        // Corner size is the setting scaled by result height over the height setting. Style 1
        // paints a quarter disc at the bottom-left corner, 2 at the bottom-right, 3 stretches the
        // drawable along the bottom, and 4 and 5 paint triangles at the bottom-left and
        // bottom-right.
        if (paramShot.valueParamShot.corner > 0) {
            RectF oval = new RectF();
            paint.setColorFilter(null);
            paint.setColor(Color.WHITE);
            float scaleCorner = (float) rectResultImageFace.bottom / paramShot.valueParamShot.height;
            int corner =  (int)(paramShot.valueParamShot.sizeCorner * scaleCorner);

            rectShot.set(0,0, rectResultImageFace.right, rectResultImageFace.bottom);
            switch(paramShot.valueParamShot.corner){
                case 1:
                    oval.set(rectShot.left - corner, rectShot.bottom - corner,
                            rectShot.left + corner, rectShot.bottom + corner);
                    canvas.drawArc(oval, 270, 90, true, paint);
                    break;
                case 2:
                    oval.set(rectShot.right - corner, rectShot.bottom - corner,
                            rectShot.right + corner, rectShot.bottom + corner);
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
                    canvas.drawBitmap(imgBlurRes, rectSrc, rectDst, paint);
                    break;
                case 4:
                    Path path = new Path();
                    path.moveTo(rectShot.left, rectShot.bottom);
                    path.lineTo(rectShot.left, rectShot.bottom - corner);
                    path.lineTo(rectShot.left + corner, rectShot.bottom);
                    path.close();
                    canvas.drawPath(path, paint);
                    break;
                case 5:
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
            // Width and height settings are multiplied by 300 / 25.4, so 35 gives 413 px.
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
         // Clothes position converted to imgFace pixels.
         float x = rectClothes.left/scale;
         float y = rectClothes.top/scale;
         return new PointF(x, y);
     }

    /**
     * Get structure with rotate param of image face.
     * @return rotate and flip state of image face
     */
    public RotateStruct getRotateStructure() {
        // Flip state comes from counter parity.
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
        // Copies the photo area of imgFaceOnScreen back into resizeImgFace, so it holds exactly
        // what is shown, flips and rotation included.
        Canvas canvas = new Canvas(resizeImgFace);
        resizeImgFace.eraseColor(Color.WHITE);
        Paint pt = Constants.GetPaint();
        canvas.drawBitmap(imgFaceOnScreen, -coordImgFace.x, -coordImgFace.y, pt);
     }

	/**
	 * Decodes the photo. Unless mScrRotate is -100 it is sampled to about 1024 px on the side that
	 * ends up vertical, rotated by mScrRotate degrees and centre-cropped to 768 x 1024. With the
	 * screen size unknown, arguments are saved, false is returned and ResizeView retries. Returns
	 * true after installing the photo and resetting the markers.
	 */
	public boolean loadImgFace(int mScrRotate, String mFileName){
		// -100 means the file is decoded as is, without rotating and cropping
		boolean decodeAsIs = (mScrRotate == -100);
		BitmapFactory.Options options = null;
		Bitmap bmpFace;
		try {
			if (!decodeAsIs) {
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mFileName, options);
				bmpFace = null;
			}
			else {
				bmpFace = BitmapFactory.decodeFile(mFileName);
			}
		} catch (Exception e) {
			return false;
		}
		
		if (screenWidth != 0 && screenHeight != 0) {
			needLoadImgFace = false;
			if (!decodeAsIs && options != null) {
				int outWidth = options.outWidth;
				int outHeight = options.outHeight;
				// For 90 or 270 degrees the decoded width becomes the height.
				int sizeSrc = (mScrRotate != 90 && mScrRotate != 270) ? outHeight : outWidth;
				matrix.reset();
				matrix.postRotate(mScrRotate);
				float maxHeight = 1024;
				options.inSampleSize = Math.round(sizeSrc / maxHeight);
				options.inJustDecodeBounds = false;
				Bitmap bmpRaw = BitmapFactory.decodeFile(mFileName, options);
				if (bmpRaw == null)
					return false;
				Bitmap bmpDecoded = Bitmap.createBitmap(bmpRaw);
				Bitmap bmpRotated = Bitmap.createBitmap(bmpDecoded, 0, 0, bmpDecoded.getWidth(), bmpDecoded.getHeight(), matrix, false);
				
				// crop the center of the rotated image to 768x1024
				bmpFace = Bitmap.createBitmap(768, 1024, Bitmap.Config.ARGB_8888);
				bmpFace.eraseColor(Color.WHITE);
				Paint paint = Constants.GetPaint();
				Canvas canvas = new Canvas(bmpFace);
				// Crop width is the 3:4 share of the full rotated height, centred: 3000 x 2000
				// gives width 1500 from 750, while 1200 x 1600 uses the whole width.
				int cropWidth = Math.round((float) bmpRotated.getHeight() * 768 / maxHeight);
				int cropLeft = Math.round(((float) bmpRotated.getWidth() - cropWidth) / 2f);
				canvas.drawBitmap(bmpRotated, 
						new Rect(cropLeft, 0, bmpRotated.getWidth() - cropLeft, bmpRotated.getHeight()), 
						new Rect(0, 0, 768, 1024), paint);
				bmpRotated.recycle();
			}
			
			// Old on-screen image height, used to keep the markers at the same relative heights.
			int prevHeight = Math.round(imgFace_height * scale);
			setImgFace(bmpFace);
			scale = getScaleValue();
			getUpdateDataResize();
			updateTransformImages();
			
			// rescale the horizontal markers to the new image height
			float kHeight = (float) resizeImgFace.getHeight() / prevHeight;
			for (int k = 0; k < 3; k++) {
				coordMarker[k].bCoord = Math.round((coordMarker[k].bCoord + sizeMarker) * kHeight) - sizeMarker;
			}
			for (int k = 0; k < 3; k++) {
				coordMarker[k].eCoord = coordMarker[k].bCoord + sizeMarker * 2;
			}
			coordMarker[3].bCoord = resizeImgFace.getWidth() / 2 - sizeMarker;
			coordMarker[3].eCoord = coordMarker[3].bCoord + sizeMarker * 2;
			
			setDefaultMarkers();
			// setImgFace keeps its own copy, so the decoded bitmap can be recycled.
			if (bmpFace != null)
				bmpFace.recycle();
			invalidate();
			return true;
		}
		
		needLoadImgFace = true;
		this.mScrRotate = mScrRotate;
		this.mFileName = mFileName;
		return false;
	}

	 /**
	  * Three paths: a clear fill, the framing view, or the edit view. In the edit view most
	  * branches make a bitmap from imgFaceOnScreen first, draw temporary things such as clothes or
	  * a live stroke into imgFaceOnScreen, then put the earlier bitmap back, so only committed
	  * edits stay. Stamp mode draws without that step.
	  */
	 @Override
	 protected void onDraw(Canvas canvas) {
		if (needClear) {
			int defaultColor = Color.alpha(0);		
			canvas.drawColor(defaultColor);
			return;
		}
		if (updateParentSize) return;
		if (imgFaceOnScreen == null) return;
		// Zoom animation frame: drawn through matrix, which DoubleTapZoom sets each frame.
		if (animZoom) {
			Bitmap imgAlphaScreenData = Bitmap.createBitmap(imgFaceOnScreen);
			drawImgClothes();
			canvas.drawBitmap(imgFaceOnScreen, matrix, paintScreen);
			drawClosedSelection(canvas);
			
			imgFaceOnScreen = imgAlphaScreenData;	
			return;
		}
		if (modifyMode) {
			
			// Destination of the working bitmap at the current zoom; the view's scroll offsets it.
			Rect rectZoom = new Rect(0, 0, Math.round(getZoomWidth()), Math.round(getZoomHeight()));
			Canvas c = new Canvas(imgFaceOnScreen);
			Bitmap imgAlphaScreenData;
			
			// STAMP
			if (mode == ModifyMode.STAMP_MODE) {								

				int pointX, pointY;
				pointX = Math.round(brushCoord.x * zoomX);
				pointY = Math.round(brushCoord.y * zoomX);
				
				drawImgClothes();
				canvas.drawBitmap(imgFaceOnScreen, null, rectZoom, paintScreen);

				if (actionStamp) {
					if (touchEvent) {
						drawTarget(canvas, pointX, pointY);
					}
				}
				
				if (processStamp) {
					drawStampSource(canvas);
					
					if (touchEvent) {
						getImgStamp();
						drawTarget(canvas, pointX, pointY);
					}
				}
				else {
					// Commits the clone recorded by AddStamp into imgFaceOnScreen once.
					if (needDrawNewStamp) {
						drawStampDest(c);
						needDrawNewStamp = false;
						if (imgStamp != null) imgStamp.recycle();
					}
				}
				return;
			}
			// -----------------------------------------------------
			
			// PIPETTE
			imgAlphaScreenData = Bitmap.createBitmap(imgFaceOnScreen);
			
			if (pipetteAction) {
				if (touchEvent) {
					int pointX, pointY;
					pointX = Math.round(brushCoord.x * zoomX);
					pointY = Math.round(brushCoord.y * zoomX);
					brushPaint.setColor(Color.WHITE);
					drawImgClothes();
					canvas.drawBitmap(imgFaceOnScreen, null, rectZoom, paintScreen);
					drawClosedSelection(canvas);

					if (globalTouch){
						drawTarget(canvas, pointX, pointY);
					}
					imgFaceOnScreen = imgAlphaScreenData;	
					return;
				}
			}			
			// -----------------------------------------------------
			
			// SELECTION
			if (mode == ModifyMode.SELECTION_MODE) {
				
				// Paints the selection just committed by clearSelectionArea. On the photo layer it
				// is filled into imgFaceOnScreen and the saved bitmap is remade so the fill
				// persists; on the clothes layer it is cut out of imgClothes with the same
				// conversion clearSelectionArea uses.
				if (needDrawClearSelection) {
					needDrawClearSelection = false;
					if (layer == 0) {	
						if (currentSelection != null){
							paintScreen.setColor(selectionColor);
							paintScreen.setStyle(Paint.Style.FILL);
							c.drawPath(currentSelectionNoZoom.path, paintScreen);
							
							imgAlphaScreenData.recycle(); 
							imgAlphaScreenData = Bitmap.createBitmap(imgFaceOnScreen);
							paintScreen.setColor(Color.WHITE);
						}						
					}
					if (layer == 1) {				
						if (visibleClothes()) {		
							float fScale = imgClothes.getWidth() / rectClothes.right;
							
							Path mPath = new Path(currentSelectionNoZoom.path);
							Matrix mMatrix = new Matrix();
							mMatrix.postScale(fScale, fScale);
							
							mPath.transform(mMatrix);
					
							RectF r = new RectF();
							mPath.computeBounds(r, true);
							mPath.offset(-r.left, -r.top);
							mPath.offset(Math.round(r.left - (rectClothes.left * fScale)), Math.round(r.top - (rectClothes.top * fScale)));
							Paint paint = Constants.GetPaint();
							paint.setStyle(Paint.Style.FILL);
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
							paint.setColor(Color.TRANSPARENT);
							Canvas canvClothes = new Canvas(imgClothes);
							canvClothes.drawPath(mPath, paint);
						}
					}
				}
				boolean isTouch = touchEvent;
				drawImgClothes();
				if (isTouch) {					
					canvas.drawBitmap(imgFaceOnScreen, null, rectZoom, paintScreen);
					if (movedSelection()){					
						drawClosedSelection(canvas);
					}
					else {
						if (typeSelection != 0) {
							drawSelection(canvas, false);
							if (processSelection()) {
								int pointX, pointY;
								pointX = Math.round(brushCoord.x);
								pointY = Math.round(brushCoord.y);
								
								if (globalTouch) {
									drawTarget(canvas, pointX, pointY);
								}
							}
						}
					}
					imgFaceOnScreen =  imgAlphaScreenData;
					return;
				}
				else {
					canvas.drawBitmap(imgFaceOnScreen, null, rectZoom, paintScreen);
					drawClosedSelection(canvas);
					imgFaceOnScreen = imgAlphaScreenData;
					return;
				}
				
			}
			// ---------------------------------------------------
			
			// BRUSH
			if (mode == ModifyMode.BRUSH_MODE && touchEvent) {
				// draw this data
				Path thisPath = new Path();
				// While the finger is down the growing stroke, still in imgFaceOnScreen pixels, is
				// drawn into imgFaceOnScreen for this frame only; needUpdate asks for the final
				// drawing after release.
				Canvas canvasTempBrush = c;
				
				int cur = brush.size() - 1;
				Brush tmpBrush = brush.get(cur);
				thisPath.addPath(tmpBrush.path); 
				
				brushPaint.setColor(tmpBrush.color);
				brushPaint.setStrokeWidth(Math.round(tmpBrush.sizeBrush * scale));
				canvasTempBrush.drawPath(thisPath, brushPaint);
				thisPath.reset();
				
				int pointX = Math.round(brushCoord.x * zoomX);
				int pointY = Math.round(brushCoord.y * zoomX);
				brushPaint.setColor(Color.WHITE);
				drawImgClothes();
				canvas.drawBitmap(imgFaceOnScreen, null, rectZoom, paintScreen);
				
				if (globalTouch) {
					drawTarget(canvas, pointX, pointY);
				}
				needUpdate = true;
			}
			else {					
				// After endBrush the stroke is in imgFace pixels, so it is scaled back and drawn
				// for good, and the saved bitmap is remade so it persists.
				if (needUpdate) {	
					Path thisPath = new Path();
					Canvas canvasTempBrush = c;
					// draw last data
					int cur = brush.size() - 1;
					Brush tmpBrush = brush.get(cur);
					thisPath.addPath(tmpBrush.path);
					
					Matrix mMatrix = new Matrix();
					mMatrix.setScale(scale, scale);
					thisPath.transform(mMatrix);

					brushPaint.setColor(tmpBrush.color);
					brushPaint.setStrokeWidth(Math.round(tmpBrush.sizeBrush * scale)); 
					canvasTempBrush.drawPath(thisPath, brushPaint);
					
					thisPath.reset();
					needUpdate = false;
					
					imgAlphaScreenData.recycle(); 
					imgAlphaScreenData = Bitmap.createBitmap(imgFaceOnScreen);	
				}
				
				drawImgClothes();
				canvas.drawBitmap(imgFaceOnScreen, null, rectZoom, paintScreen);
				drawClosedSelection(canvas);
			}
			// -----------------------------------------------------
			
			imgFaceOnScreen = imgAlphaScreenData;			
			return;
		}
		else {
			
			// Framing view: the whole image dimmed, the shot rectangle redrawn undimmed, then the
			// corner style, and a grid or marker lines.
			Rect srcRect = paramShot.rectShot;
			rectShot = new Rect(
					srcRect.left + coordImgFace.x,
					srcRect.top + coordImgFace.y,
					srcRect.right + coordImgFace.x,
					srcRect.bottom + coordImgFace.y);
			
			int left = rectShot.left;
			int top = rectShot.top;
			int right = rectShot.right;
			int bottom = rectShot.bottom;
			
			if (left < 0) {
				left = 0;
			}
			if (top < 0) {
				top = 0;
			}
			if (right > screenWidth) {
				right = screenWidth;
			}
			if (bottom > screenHeight) {
				bottom = screenHeight;
			}
			//-----------------------------------
			Rect destRect = new Rect(left, top, right, bottom);
			
			
			canvas.drawBitmap(imgFaceOnScreen, 0, 0, paintScreen);
			
			// A translucent black layer over everything, undone inside the shot by redrawing that
			// area.
			paintScreen.setARGB(170, 0, 0, 0);
			canvas.drawRect(0, 0, screenWidth, screenHeight, paintScreen);
			paintScreen.setARGB(255, 255, 255, 255);
		
			canvas.drawBitmap(imgFaceOnScreen, destRect, destRect, paintScreen);
			
			// Same corner styles as getImageResult, sized by shot height over the height setting.
			if (paramShot.valueParamShot.corner>0) {
				RectF rArc = new RectF();
				paintScreen.setStyle(Paint.Style.FILL);
				paintScreen.setARGB(255, 255, 255, 255);
				float hBottom = rectShot.bottom - rectShot.top;
				float kH = hBottom/paramShot.valueParamShot.height;
				int sizeCorner = (int) (paramShot.valueParamShot.sizeCorner * kH);
				switch (paramShot.valueParamShot.corner) {
				case 1:
					rArc.set(
						rectShot.left - sizeCorner, 
						rectShot.bottom - sizeCorner, 
						rectShot.left + sizeCorner, 
						rectShot.bottom + sizeCorner);
					canvas.drawArc(rArc, 270f, 90f, true, paintScreen);
				break;
				case 2:
					rArc.set(
						rectShot.right - sizeCorner, 
						rectShot.bottom - sizeCorner, 
						rectShot.right + sizeCorner, 
						rectShot.bottom + sizeCorner);
					canvas.drawArc(rArc, 180f, 90f, true, paintScreen);
					break;
				case 3:
					Rect rBH = new Rect();
					rBH.left = 0;
					rBH.top = 0;
					rBH.right = imgBlurRes.getWidth();
					rBH.bottom = imgBlurRes.getHeight();
					Rect rBig = new Rect();
					rBig.left = rectShot.left;
					rBig.top = rectShot.bottom - sizeCorner;
					rBig.right = rectShot.right;
					rBig.bottom = rectShot.bottom;
					canvas.drawBitmap(imgBlurRes, rBH, rBig, paintScreen);
					break;
				case 4:
					Path mPath = new Path();
					mPath.moveTo(rectShot.left, rectShot.bottom);
					mPath.lineTo(rectShot.left, rectShot.bottom - sizeCorner);
					mPath.lineTo(rectShot.left + sizeCorner, rectShot.bottom);
					mPath.close();
					canvas.drawPath(mPath, paintScreen);
					break;
				case 5:
					Path mPath1 = new Path();
					mPath1.moveTo(rectShot.right, rectShot.bottom);
					mPath1.lineTo(rectShot.right, rectShot.bottom - sizeCorner);
					mPath1.lineTo(rectShot.right - sizeCorner, rectShot.bottom);
					mPath1.close();
					canvas.drawPath(mPath1, paintScreen);
					break;
				default:
					break;
				}
			}
			// Square cells whose side is the shorter visible side divided by COLUMN_GRID, centred:
			// 300 x 400 gives 60 px cells, vertical lines from the left edge and horizontal lines
			// from 20 px below the top.
			if (format_mode == 2){
				
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2f);
				paint.setColor(COLOR_GRID);
				
				int widthBlock = right - left;
				int heightBlock = bottom - top;
				float sizeBlock = 0f;
				float fWidthBlock = widthBlock;
				float fHeightBlock = heightBlock;
	
				if (fWidthBlock > fHeightBlock){
					sizeBlock = heightBlock;
				}
				else {
					sizeBlock = widthBlock;
				}
				sizeBlock = sizeBlock/COLUMN_GRID;
				
				float fH = fHeightBlock / sizeBlock; 
				int H = (int) fH;
				float outH = (heightBlock - (H * sizeBlock))/2;
	
				float fW = fWidthBlock / sizeBlock; 
				int W = (int) fW;
				float outW = (widthBlock - (W * sizeBlock))/2;
				
				outW = outW + (float)left;
				Path rectOK = new Path();
				
				while (outW <= (float)right){
					rectOK.reset();
					rectOK.moveTo(outW, top);
					rectOK.lineTo(outW, bottom);
					canvas.drawPath(rectOK, paint);
					outW = outW + sizeBlock;
				}
				outH = outH + (float)top;
				while (outH <= (float)bottom){
					rectOK.reset();
					rectOK.moveTo(left, outH);
					rectOK.lineTo(right, outH);
					canvas.drawPath(rectOK, paint);
					outH = outH + sizeBlock;
								
				}
			}
			else if (format_mode != 1 && format_mode != 3){
				
				paintScreen.setStyle(Paint.Style.STROKE);
				paintScreen.setStrokeWidth(2f);
					
				// Dotted line at each marker; the middle one only with marking 1.
				int point1 = coordMarker[0].bCoord + sizeMarker + coordImgFace.y;
				Path mPath = new Path();
				mPath.reset();
				
				mPath.moveTo(0, point1);
				mPath.lineTo(getWidth(), point1);
					
				drawDotPath(mPath, canvas, (byte) 1);
					
				if (paramShot.valueParamShot.marking == 1){
					point1 = coordMarker[1].bCoord + sizeMarker + coordImgFace.y;
					mPath.moveTo(0, point1);
					mPath.lineTo(getWidth(), point1);
					drawDotPath(mPath, canvas, (byte) 1);
				}				
				point1 = coordMarker[2].bCoord + sizeMarker + coordImgFace.y;
				mPath.moveTo(0, point1);
				mPath.lineTo(getWidth(), point1);
				drawDotPath(mPath, canvas, (byte) 1);

				point1 = coordMarker[3].bCoord + sizeMarker + coordImgFace.x;
				mPath.moveTo(point1, 0);
				mPath.lineTo(point1, getHeight());
				drawDotPath(mPath, canvas, (byte) 1);
				
				paintScreen.setStyle(Paint.Style.FILL);
				paintScreen.setARGB(255, 255, 255, 255);
				
				// Handles at both screen edges for the marker being dragged, not for a frame drag;
				// in portrait mode the bottom one is raised by 36 dp.
				if ((indexSelMarker != -1) && (indexSelMarker != 4)){
					
					if (indexSelMarker == 3) {
						int offset;
						if (portraitMode)
							offset = convertDPtoPX(36);
						else offset = 0;
						int markerLeft = coordMarker[3].bCoord + coordImgFace.x + sizeMarker/2;
						canvas.drawBitmap(imgMarkerVertT, markerLeft, 0, paintScreen);
						canvas.drawBitmap(imgMarkerVertB, markerLeft, screenHeight - imgMarkerHorzR.getWidth() - offset, paintScreen);
					}
					else{
						int markerTop = coordMarker[indexSelMarker].bCoord + coordImgFace.y + sizeMarker/2;
						canvas.drawBitmap(imgMarkerHorzL, 0, markerTop, paintScreen);
						canvas.drawBitmap(imgMarkerHorzR, screenWidth - imgMarkerHorzR.getWidth(), markerTop, paintScreen);						
					}
				}				
			}
		}
	 }

	/**
	 * Routes touches in a fixed order: format modes 2 and 3, the zoom animation and NoTouch block
	 * them; transform mode comes first, then scroll mode, clothes, the pipette, the drawing modes,
	 * and otherwise the framing markers. Lens bitmaps are dropped on ACTION_UP in the drawing
	 * modes.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (format_mode == 2 || format_mode == 3)
			return false;
		
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			if (mode == ModifyMode.BRUSH_MODE
					|| mode == ModifyMode.SELECTION_MODE
					|| mode == ModifyMode.STAMP_MODE) {
				targetBitmap = null;
				tempBitmap = null;
			}
		}

		if (animZoom)
			return false;
		if (NoTouch)
			return false;

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			globalTouch = true;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			globalTouch = false;
		}

		int action = event.getActionMasked();
		if (transformImgFace) {

			if (action == MotionEvent.ACTION_DOWN) {
				startImgTransform(event);
			}
			if (action == MotionEvent.ACTION_UP) {
				endImgTransform();
			}
			if (action == MotionEvent.ACTION_MOVE) {
				moveImgTransform(event);
			}
			return true;
		}

		if (mode == ModifyMode.SCROLL_MODE) {
			this.scaleGestureDetector.onTouchEvent(event);
			this.gestureDetector.onTouchEvent(event);

			// A new ACTION_DOWN (0 under the action mask) stops a running fling or settle. On a
			// single-finger ACTION_UP (1) the scroll settles: content smaller than the view is
			// centred, otherwise the scroll is clamped into range, animated by scroller.
			int action2 = (event.getAction() & 255);
			if (action2 == 0 && !this.scroller.isFinished()) {
				this.scroller.abortAnimation();
			}
			if (event.getPointerCount() == 1) {
				if ((event.getAction() & 255) == 1) {
					int scrollX = getScrollX();
					if (getZoomWidth() <= getWidth()) {
						PointF center = getCenterZoom(getWidth(), getHeight());
						scrollX = Math.round(center.x);
					} else {
						if (getScrollX() < 0) {
							scrollX = 0;
						} else if (getScrollX() > getZoomWidth() - getWidth()) {
							scrollX = Math.round(getZoomWidth() - getWidth());
						}
					}

					int scrollY = getScrollY();
					if (getZoomHeight() <= getHeight()) {
						PointF center = getCenterZoom(getWidth(), getHeight());
						scrollY = Math.round(center.y);
					} else {
						if (getScrollY() < 0) {
							scrollY = 0;
						} else if (getScrollY() > getZoomHeight() - getHeight()) {
							scrollY = Math.round(getZoomHeight() - getHeight());
						}
					}

					if (scrollX != getScrollX() || scrollY != getScrollY()) {
						scroller.startScroll(getScrollX(), getScrollY(), scrollX
								- getScrollX(), scrollY - getScrollY());
						awakenScrollBars(scroller.getDuration());
					}
				}
			}
			return true;
		}

		if (mode == ModifyMode.CLOTHES_MODE) {
			if (imgClothes != null) {
				if (action == MotionEvent.ACTION_DOWN) {
					startClothes(event);
				} else if (action == MotionEvent.ACTION_UP) {
					endClothes();
				} else {
					moveClothes(event);
				}
			}
			return true;
		}

		if (pipetteAction) {
			if (action == MotionEvent.ACTION_DOWN) {
				startBrush(event);
			} else if (action == MotionEvent.ACTION_UP) {
				endBrush();
			} else {
				moveBrush(event);
			}
			return true;
		}

		if (mode == ModifyMode.BRUSH_MODE || mode == ModifyMode.SELECTION_MODE
				|| mode == ModifyMode.STAMP_MODE) {
			if (action == MotionEvent.ACTION_DOWN) {
				startBrush(event);
			} else if (action == MotionEvent.ACTION_UP) {
				endBrush();
			} else {
				moveBrush(event);
			}
			return true;
		}

		this.gestureDetector.onTouchEvent(event);

		// handle touch event

		if (action == MotionEvent.ACTION_DOWN) {
			touchStart(event);
		} else if (action == MotionEvent.ACTION_UP) {
			touchEnd();
		} else {
			touchMove(event);
		}
		return true;
	}

	public void restoreMarkersData() {
		// saveMarkersData must have run first.
		dragMarker = false;
		indexSelMarker = -1;
		for (int i = 0; i < 4; i++) {
			coordMarker[i].bCoord = savedMarkers[i].bCoord;
			coordMarker[i].eCoord = savedMarkers[i].eCoord;
		}
		setMarkersShot(coordMarker);
		invalidate();
	}

	public void restoreSaveImages() {
		// Rebuilds everything after activate. In edit mode the working bitmap is rebuilt at the
		// saved scale first, because getModifyImgFaceOnScreen resets zoomX to 1; the saved zoom
		// and scroll are put back afterwards.
		getUpdateDataResize();
		updateTransformImages();
		if (modifyMode) {
			scale = dataScaleZoom.scale;
			scrollTo(0, 0);
			getModifyImgFaceOnScreen();
			zoomX = dataScaleZoom.zoom;
			if (zoomX == 1) {
				SetCenterPosition();
			} else {
				scrollTo(dataScaleZoom.scrollX, dataScaleZoom.scrollY);
			}
		}
		invalidate();
	}

	public void rotateFace(int corner) {
		// Stores the angle; the screen is redrawn only once the view was shown.
		if (this.mRotateCorner == corner)
			return;
		this.mRotateCorner = corner;
		if (isShow) {
			rotateImgFace();
			invalidate();
		}
	}

	public boolean rotatedImgFace() {
		RotateStruct rs = getRotateStructure();
		if (rs.rotate != 0 || rs.flipHorz || rs.flipVert) {
			return true;
		}
		return false;
	}

	public void saveMarkersData() {
		savedMarkers = new CoordMarker[4];
		for (int i = 0; i < 4; i++) {
			savedMarkers[i] = new CoordMarker();
			savedMarkers[i].bCoord = coordMarker[i].bCoord;
			savedMarkers[i].eCoord = coordMarker[i].eCoord;
		}
	}

	/**
	 * Burns all edits into imgFace in edit order. Strokes are already in imgFace pixels; stamps
	 * replay at scale 1 reading imgFace, so later stamps copy earlier edits; photo-layer
	 * selections are filled, clothes-layer ones skipped since they already cut imgClothes. The
	 * clothes are drawn at their imgFace position and removed, then the framing bitmaps are
	 * rebuilt.
	 */
	public void saveModifyImgFace() {
		saveChangedImgFace = true;
		Canvas cv = new Canvas(imgFace);
		Element e;

		if (getElements()) {
			for (Element element : elements) {
				e = element;
				// brush
				if (e.type == 0) {
					Brush br = brush.get(e.index);
					brushPaint.setColor(br.color);
					brushPaint.setStrokeWidth(Math.round(br.sizeBrush));
					cv.drawPath(br.path, brushPaint);
				}

				// stamp
				if (e.type == 2) {
					drawStampAfterGetData(e.index, cv);
				}

				// selection
				if (e.type == 1) {
					Selection sl = listSelection.get(e.index);
					Path p1 = new Path();
					p1.addPath(sl.path);
					if (sl.layer == 0) {
						paintScreen.setColor(sl.color);
						cv.drawPath(p1, paintScreen);
						paintScreen.setColor(Color.WHITE);
					}
				}
			}
			elements = null;
		}

		if (imgClothes != null) {
			RectF rf = new RectF();
			rf.left = rectClothes.left / scale;
			rf.top = rectClothes.top / scale;
			rf.right = rf.left + rectClothes.right / scale;
			rf.bottom = rf.top + rectClothes.bottom / scale;
			cv.drawBitmap(imgClothes, null, rf, paintClothes);

			deleteClothes(false);
		}
		imgFaceOnScreen.recycle();

		imgFaceOnScreen = null;
		imgFaceOnScreen = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		imgFaceOnScreen.eraseColor(Color.WHITE);
		getResizeImgFace(paramShot.valueParamShot.grayscale);
		rotateImgFace();
		saveChangedImgFace = false;

	}

	public void setBrushColor(int color) {
		this.brushColor = color;
	}

	/**
	 * Choosing the active mode again returns to scroll mode; brush, clothes and stamp modes drop
	 * the current selection.
	 */
	public void setBrushMode(ModifyMode mode) {
		if (mode == ModifyMode.BRUSH_MODE || mode == ModifyMode.CLOTHES_MODE
				|| mode == ModifyMode.STAMP_MODE) {
			removeCurrentSelection();
		}

		if (mode == ModifyMode.SCROLL_MODE)
			pipetteAction = false;

		if (this.mode != mode) {
			this.mode = mode;
		} else {
			this.mode = ModifyMode.SCROLL_MODE;
		}
		invalidate();
	}

	public void setBrushSize(int size) {
		sizeBrushPanel = size;
		sizeBrush = getBrushSize(sizeBrushPanel);
	}

	public void setChangeMarkersListener(OnChangeMarkersListener listener) {
		this.mChangeMarkersListener = listener;
	}

	/**
	 * Resizes the clothes around their centre: 400 x 300 at (100, 100) with 20 percent becomes 480
	 * x 360 at (60, 70). The percent applies to sizeClothes, not to the current size.
	 */
	public void setClothesScale(int scale) {
		if (imgClothes == null)
			return;
		this.scaleClothesPercent = scale;
		this.scaleClothes = (100 + scaleClothesPercent) / 100F;

		if (imgClothes != null) {
			float newWidth = sizeClothes.x * scaleClothes;
			float newHeight = sizeClothes.y * scaleClothes;
			float midX = -(rectClothes.right - newWidth) / 2;
			float midY = -(rectClothes.bottom - newHeight) / 2;
			float newPosX = rectClothes.left - midX;
			float newPosY = rectClothes.top - midY;
			rectClothes.left = newPosX;
			rectClothes.top = newPosY;
			rectClothes.right = newWidth;
			rectClothes.bottom = newHeight;
			invalidate();
		}
	}

	public void setCoordMarkers(MarkerStructure cm) {
		// Values are line positions relative to coordImgFace.
		coordMarker[0].bCoord = cm.top - sizeMarker;
		coordMarker[0].eCoord = cm.top + sizeMarker;
		coordMarker[1].bCoord = cm.middle - sizeMarker;
		coordMarker[1].eCoord = cm.middle + sizeMarker;
		coordMarker[2].bCoord = cm.bottom - sizeMarker;
		coordMarker[2].eCoord = cm.bottom + sizeMarker;
		coordMarker[3].bCoord = cm.horz - sizeMarker;
		coordMarker[3].eCoord = cm.horz + sizeMarker;
		setMarkersShot(coordMarker);
	}

	public void setDataModify(ModifyStruct ms) {
		// Restores state from getDataModify and adopts the given lists. Clothes are restored only
		// when a size was saved, and a saved selection in imgFace pixels waits for
		// getModifyImgFaceOnScreen to scale it.
		this.sizeBrushPanel = ms.sizeBrush;
		this.brushColor = ms.color;
		selectionColor = ms.selectionColor;
		brush = ms.brush;
		mode = ms.mode;
		if (ms.bounds.x != 0 && ms.bounds.y != 0) {
			setImageClothes(ms.pathImageClothes);
			posClothes = ms.posClothes;
			scaleClothesPercent = ms.scaleClothes;
			bounds = ms.bounds;
			needUpdateClothesData = true;
		}
		listStamp = ms.listStamp;
		listClothes = ms.listClothes;
		// The records are shared with ms and scaled in place to screen units, here or, while clothes
		// data is pending, in getModifyImgFaceOnScreen. Passing the same records in again scales
		// them a second time.
		if (!needUpdateClothesData)
		for (RecordClothes re : listClothes) {
			re.x = re.x * scale;
			re.y = re.y * scale;
			re.width = re.width * scale;
			re.height = re.height * scale;

		}
		listSelection = ms.selection;
		typeSelection = ms.typeSelection;
		layer = ms.layer;
		order = ms.order;
		if (ms.curSelection != null) {
			needUpdateSelection = true;
			changedSelection = true;
			currentSelectionNoZoom = new Selection();
			currentSelectionNoZoom = ms.curSelection;
		} else {
			currentSelectionNoZoom = null;
			currentSelection = null;
		}

	}

	public void setDefaultMarkers() {
		// Resets markers to defaults scaled by 768 over the width of the reference drawable and
		// recomputes the shot rectangle; the bands only change while calculateMarker may run.
		Bitmap origin = BitmapFactory.decodeResource(getResources(),
				R.drawable.face_clothes);
		float scaleDraw = 768f / origin.getWidth();
		paramShot.calculated = false;
		paramShot.markerStructure.setDefaultValue(scaleDraw);
		paramShot.updateRectShot();
		calculateMarker();
		invalidate();
	}

	public void setImgFace(Bitmap img) {
		// Keeps a mutable ARGB copy; the caller's bitmap is not kept.
		needClear = false;
		try {
			imgFace_width = img.getWidth();
			imgFace_height = img.getHeight();
			imgFace = img.copy(Bitmap.Config.ARGB_8888, true);
		} catch (Exception e) {
			GetImageFaceIsNull();
		}

	}

	public void setModifyBrush(ModifyStruct ms) {
		this.sizeBrushPanel = ms.sizeBrush;
		this.brushColor = ms.color;
	}

	public void setModifyMode(boolean state) {

		// Entering edit mode starts in scroll mode and builds the working bitmap at fit scale;
		// leaving drops all edits, lens and stamp bitmaps and redraws the photo on a screen-sized
		// bitmap. The empty startScroll makes computeScroll return to scroll (0, 0).
		if (state == modifyMode)
			return;
		else if (state == true) {
			mode = ModifyMode.SCROLL_MODE;
			linzaImg = Constants.GetImageLinza(mContext);
			getModifyImgFaceOnScreen();
		} else {

			targetBitmap = null;
			tempBitmap = null;
			format_mode = 0;
			mode = ModifyMode.FORMAT_MODE;
			if (linzaImg != null) {
				linzaImg.recycle();
				linzaImg = null;
			}
			brush.clear();
			listStamp.clear();
			imgBlurStamp = null;
			imgStamp = null;
			listClothes.clear();
			listSelection.clear();
			selectionPoint.clear();
			currentSelection = null;
			currentSelectionNoZoom = null;
			layer = 0;
			typeSelection = 0;
			globalTouch = false;

			deleteClothes(false);
			getNoModifyImgFaceOnScreen();
			rotateImgFace();
		}

		setHorizontalScrollBarEnabled(state);
		setVerticalScrollBarEnabled(state);
		modifyMode = state;
		if (!modifyMode) {
			scroller.startScroll(0, 0, 0, 0);
		} else {
			SetCenterPosition();
		}
		setSelectionType(0);
	}

	public void setOnChangeLayerClothesListener(
			OnChangeLayerClothesListener listener) {
		this.mChangeLayerClothesListener = listener;
	}

	public void setOnChangeScaleClothesListener(
			OnChangeScaleClothesListener listener) {
		this.mChangeScaleClothesListener = listener;
	}

	public void setParamShot(ParamShotStructure paramShot) {
		// A grayscale change rebuilds resizeImgFace from imgFace, so flips are requested again
		// from the counters; rotateImgFace reapplies the rotation.
		boolean gxm = this.paramShot.valueParamShot.grayscale;
		this.paramShot.setValueParamShot(paramShot);
		if (isShow) {

			if (paramShot.grayscale != gxm) {
				getResizeImgFace(paramShot.grayscale);
				if (processFlipHorz % 2 == 0)
					flipHorz = true;
				if (processFlipVert % 2 == 0)
					flipVert = true;
				rotateImgFace();

				drawTransformImage();
			}
			invalidate();
		}

	}

	public void setPathFileClothes(String pathClothes) {
		this.pathImageClothes = pathClothes;
	}

	public void setPortraitMode(boolean state) {
		// topMargin keeps the lens clear of the top area in drawTarget.
		this.portraitMode = state;
		topMargin = 0;
		if (portraitMode) {
			topMargin = convertDPtoPX(56);
		}
	}

	public void setRotateStructure(RotateStruct rotateStruct) {
		// Counters become 2 for a flipped axis, matching the even-means-flipped rule; flipHorz and
		// flipVert stay set so the next rotateImgFace applies them.
		mRotateCorner = rotateStruct.rotate;
		flipHorz = rotateStruct.flipHorz;
		flipVert = rotateStruct.flipVert;

		// update processRotate
		processFlipHorz = 1;
		processFlipVert = 1;

		if (flipHorz)
			processFlipHorz = 2;
		if (flipVert)
			processFlipVert = 2;

	}

	public void setSelectionColor(int color) {
		changeSelectionColor();
		this.selectionColor = color;

	}

	public void setSelectionType(int type) {
		// Ends any selection in progress and the pipette.
		pipetteAction = false;
		typeSelection = type;
		closedPath = false;
		touchEvent = false;
		selectionPoint.clear();
		invalidate();
	}

	public void setSizeStamp(int size) {
		sizeStampPanel = size;
		sizeStamp = getBrushSize(sizeStampPanel);
	}

	public void setSizeView(int screenWidth, int screenHeight) {
		// Only the first call with a known size takes effect.
		if (this.screenWidth == 0 || this.screenHeight == 0) {
			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
			updateScale = true;
			scale = getScaleValue();
			paramShot.calculated = false;
			calculateMarker();
		}
	}

	public void setStampMode() {

		loadImgBlurStamp();

		mode = ModifyMode.STAMP_MODE;
		processStamp = false;
		actionStamp = false;

	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Without a photo nothing happens, not even the super call.
		if (imgFace == null)
			return;
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			ResizeView();
		}

	}

    public void setTransformData(ModifyStruct ms) {
        // A non-zero transform is applied by ResizeView after the next scale change.
        this.transform = ms.transform;
        this.transform_horz = ms.transform_horz;
        this.transform_vert = ms.transform_vert;
        this.transformDelta.x = ms.transform_delta.x;
        this.transformDelta.y = ms.transform_delta.y;

        if (TransformChangedData() == true)
            this.needUpdateTransform = true;
    }

    // Режим трансформации
    public void setTransformMode() {
        // Bound size becomes the resized photo; left and top keep their last values.
        this.transformBound.right = this.resizeImgFace.getWidth();
        this.transformBound.bottom = this.resizeImgFace.getHeight();

        this.transformImgFace = true;
        invalidate();
    }

    // Изменить прозрачность штампа
    public void setTransparentStamp(int p) {
        this.alphaStamp = p;
    }

    // тип слоя: 0 или 1
    public void setTypeLayer(int t) {
        // prevLayer keeps the selection's original layer; switching back to it sets -1, so
        // clearSelectionArea sees no pending change. From layer 0, switching to 1 sets prevLayer
        // 0, and back to 0 sets -1.
        this.layer = (t == 0) ? 0 : 1;
        // если выделение выбрано, то меняем его тип
        if (this.visibleSelection()) {
            this.prevLayer = (this.prevLayer == t) ? -1
                    : this.currentSelection.layer;
            this.currentSelectionNoZoom.layer = this.currentSelection.layer = this.layer;
        }
    }

    public void transformFace(int transform, int horz, int vert) {
        this.transform = transform;
        this.transform_horz = horz;
        this.transform_vert = vert;

        if (this.isShow) {
            transformImgFace();
            this.drawTransformImage();
            invalidate();
        }
    }

    public boolean transformedImgFace() {
        return !(this.transform == 0 && this.transform_vert == 0
                && this.transform_horz == 0 && this.transformDelta.x == 0 && this.transformDelta.y == 0);
    }

    // UNDO
    public boolean undo() {
        // Undoes the newest history entry. The clothes image is reloaded first, clearing
        // pathImageClothes so setImageClothes cannot skip it, so replaying the remaining
        // clothes-layer selections recuts it. Since every add method appends in rising order, the
        // newest entry is the last of its own list and other indices stay valid. Returns false
        // when there is nothing to undo.
        this.actionStamp = false;
        this.processStamp = false;
        this.imgStamp = null;

        startMoveSelection = false;
        removeCurrentSelection();
        this.selectionPoint.clear();
        this.closedPath = false;

        this.touchEvent = false;

        this.elements = null;
        if (this.getElements()) {
            // получить порядок и тип текущего элемента для undo ->
            // удалить элемент из соответствующего списка ->
            // перерисовать оставшиеся
            String pathClothes = this.pathImageClothes;
            this.pathImageClothes = "*";
            this.setImageClothes(pathClothes);

            // последняя операция
            byte type = this.elements[this.elements.length - 1].type;
            int index = this.elements[this.elements.length - 1].index;

            // собственно удаление
            if (type == 0) { // линии
                // удаляем
                this.brush.remove(index);

            } else if (type == 1) { // выделения
                // удаляем
                this.listSelection.remove(index);

            } else if (type == 2) { // штампы
                // удаляем
                this.listStamp.remove(index);
            }

            if (type == 3) { // одежда
                // удаляем
                this.listClothes.remove(index);
                // The removed record was the last, so index - 1 is the newest remaining one, whose
                // position, size, scale and layer are restored.
                if (this.listClothes.size() > 0) {
                    // возвращаем прежнее положение
                    RecordClothes prevRecord = this.listClothes.get(index - 1);

                    this.rectClothes.left = prevRecord.x;
                    this.rectClothes.top = prevRecord.y;
                    this.rectClothes.right = prevRecord.width;
                    this.rectClothes.bottom = prevRecord.height;

                    this.scaleClothesPercent = prevRecord.scale;
                    this.scaleClothes = ((float) this.scaleClothesPercent + 100) / 100f;
                    this.layer = prevRecord.layer;

                    if(mChangeLayerClothesListener != null)
                        mChangeLayerClothesListener.ChangeLayerClothes(prevRecord.layer);

                    if(mChangeScaleClothesListener != null)
                        mChangeScaleClothesListener.ChangeScaleClothes(this.scaleClothesPercent,true);
                } else {
                    deleteClothes(false);

                    if(mChangeLayerClothesListener != null)
                        mChangeLayerClothesListener.ChangeLayerClothes(0);
                    if(mChangeScaleClothesListener != null)
                        mChangeScaleClothesListener.ChangeScaleClothes(0,false);
                }
            }

            Canvas c = new Canvas(this.imgFaceOnScreen);
            Paint bmpPaint = Constants.GetPaint();
            c.drawColor(Color.WHITE);// заливаем белым цветом
            c.drawBitmap(this.imgFace, null,
                    new Rect(0, 0, this.imgFaceOnScreen.getWidth(),
                            this.imgFaceOnScreen.getHeight()), bmpPaint);// выводим
            // наш вид главной фотографии

            for (int i = 0; i < (elements.length - 1); i++) {
                if (this.elements[i].type == 0)
                    this.drawBrushAfterGetData(this.elements[i].index, c);

                if (this.elements[i].type == 1)
                    this.drawSelectionAfterGetData(this.elements[i].index, c);

                if (this.elements[i].type == 2)
                    this.drawStampAfterGetData(this.elements[i].index, c);
            }

            this.imgBlurStamp = null;
            this.imgStamp = null;

            this.elements = null;

            invalidate();
            return true;
        }

        invalidate();
        return false;
    }

    // замена одежды
    public void updateClothes(String pathClothes) {
        this.setImageClothes(pathClothes);
    }

    // проверка одежда
    public boolean visibleClothes() {
        boolean imgNOTNullClothes = (this.imgClothes == null) ? false : true;
        return imgNOTNullClothes;
    }

    // проверка выделения
    public boolean visibleSelection() {
        boolean exist = (this.currentSelection == null) ? false : true;
        return exist;
    }

    /**
     * Параметры кадра
     */
    class ParamShot {
        /**
         * Holds the shot settings and marker positions and derives the shot rectangle from them.
         * Marker values are multiplied into screen pixels by setScale (value times density times
         * scale), while setMarkerStructure stores pixels directly.
         */
        public ParamShotStructure valueParamShot = new ParamShotStructure();
        public Rect rectShot = new Rect(); // прямоугольник кадра
        public float density = EditorView.this.getResources()
                .getDisplayMetrics().density; // плотность экрана
        public boolean calculated = false;
        MarkerStructure markerStructure = new MarkerStructure(); // структура
        // маркеров
        float scale = 1.0f; // масштаб

        public ParamShot() {

        }

        private int getDefaultValue(double size) {
            // 100 at density 2 and scale 0.5 gives 100.
            return (int) Math.round(size * density * this.scale);
        }

        private void getMarkerScreenPX() {
            this.markerStructure.top = getDefaultValue((double) this.markerStructure.top);
            this.markerStructure.middle = getDefaultValue((double) this.markerStructure.middle);
            this.markerStructure.bottom = getDefaultValue((double) this.markerStructure.bottom);
            this.markerStructure.horz = getDefaultValue((double) this.markerStructure.horz);
        }

        // установка маркеров - устанавливаем значения в пикселях
        public void setMarkerStructure(int top, int middle, int bottom, int horz) {
            EditorView.this.paramShot.markerStructure.top = top;
            EditorView.this.paramShot.markerStructure.middle = middle;
            EditorView.this.paramShot.markerStructure.bottom = bottom;
            EditorView.this.paramShot.markerStructure.horz = horz;
            this.updateRectShot();
        }

        // установка масштаба - обновление структуры маркеров и вычисление
        // прямоугольника кадра
        public void setScale(float scaleValueParamShot) {
            this.scale = scaleValueParamShot;
            this.getMarkerScreenPX(); // пересчёт маркеров в пиксели
            this.updateRectShot();
        }

        public void setValueParamShot(ParamShotStructure value) {
            this.valueParamShot = value;
            this.updateRectShot();
        }

        // обновить прямоугольник кадра
        public void updateRectShot() {
            // Pixels per unit come from the head size between top and bottom marker (marking 0) or
            // the face size between middle and bottom (marking 1). The width is centred on the
            // vertical marker and the top sits topField units above the top marker. Top 100,
            // bottom 500 and sizeHead 32 give 12.5 px, so width 35 becomes 438 px starting at 181
            // with the vertical marker at 400.
            double sizePX = 0;

            if (this.valueParamShot.marking == 1) {
                sizePX = (double) (this.markerStructure.bottom - this.markerStructure.middle)
                        / this.valueParamShot.sizeFace;
            } else {
                sizePX = (double) (this.markerStructure.bottom - this.markerStructure.top)
                        / this.valueParamShot.sizeHead;
            }

            this.rectShot.left = (int) (this.markerStructure.horz - Math.round(this.valueParamShot.width * sizePX / 2));
            this.rectShot.top = (int) (this.markerStructure.top - Math.round(this.valueParamShot.topField * sizePX));
            this.rectShot.right = this.rectShot.left + (int) Math.round(this.valueParamShot.width * sizePX);
            this.rectShot.bottom = this.rectShot.top + (int) Math.round(this.valueParamShot.height * sizePX);
        }
    }

    /**
     * Double tap resets the markers in framing mode or animates a zoomed edit view back to zoom 1;
     * scroll and fling only act in scroll mode.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            if (mode == ModifyMode.FORMAT_MODE) {
                setDefaultMarkers();
                return true;
            }

            // onDoubleTapEvent also fires for the down and moves of the second tap, so the
            // animation starts only on its ACTION_UP.
            if (e.getAction() == MotionEvent.ACTION_UP && zoomX != 1 && !animZoom) {
                doubleTap = new DoubleTapZoom();
                postOnAnimation(doubleTap);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mode != ModifyMode.SCROLL_MODE)
                return true;

            if (animZoom) return false;

            // Flings are refused while the scroll is outside the content, and the fling range is
            // the content minus the view.
            boolean outOfBounds = (getScrollX() < 0)
                    || (getScrollX() > getZoomWidth())
                    || (getScrollY() < 0)
                    || (getScrollY() > getZoomHeight());

            if (outOfBounds)
                return false;

            scroller.fling(getScrollX(), getScrollY(), -(int) velocityX, -(int) velocityY,
                    0, Math.round(getZoomWidth() - getWidth()),
                    0, Math.round(getZoomHeight() - getHeight()));
            awakenScrollBars(scroller.getDuration());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mode != ModifyMode.SCROLL_MODE)
                return true;

            scrollBy((int) distanceX, (int) distanceY);
            return true;
        }
    }

    // вызывается при двойном нажатии
    private class DoubleTapZoom implements Runnable {
        /**
         * Animates zoomX to 1 over 400 ms with ease in and out. Each frame sets matrix to the
         * interpolated zoom plus a growing share of the move from the starting scroll to the
         * centred one, and onDraw draws through it while animZoom is true. The last frame sets
         * zoom 1 and scrolls to the centre for real.
         */
        boolean stopThread;
        private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        private long startTime;
        private float startZoom, endZoom;
        private PointF startTouch;
        private PointF endTouch;

        DoubleTapZoom() {
            this.stopThread = false;

            startTime = System.currentTimeMillis();
            startZoom = EditorView.this.zoomX;
            endZoom = 1f;

            // The target scroll is computed at zoom 1 by setting zoomX briefly, then restoring it.
            startTouch = new PointF(getScrollX(), getScrollY());
            zoomX = 1f;
            endTouch = getCenterZoom(getWidth(), getHeight());
            zoomX = startZoom;
        }

        private float interpolate() {
            long currTime = System.currentTimeMillis();
            float elapsed = (currTime - startTime) / 400f;
            elapsed = Math.min(1.0f, elapsed);
            return interpolator.getInterpolation(elapsed);
        }

        public void doScale(float scale) {
            // Also rebuilds the zoomed selection at the new zoom.
            zoomX = scale;

            matrix.postScale(zoomX, zoomX);
            zoomCurrentSelection();
        }

        public void doTranslate(PointF delta) {
            matrix.postTranslate(delta.x, delta.y);
            // Shifted with the drawing so it stays aligned during the animation.
            if (visibleSelection()) {
                currentSelection.path.offset(delta.x, delta.y);
            }
        }

        @Override
        public void run() {
            if (this.stopThread == true) {
                StopZoomAnimation();
            } else {

                float t = interpolate();
                if (t >= 1) {
                    animZoom = false;
                    zoomX = 1f;
                    zoomCurrentSelection();

                    stopThread = true;
                    PointF newOffset = getCenterZoom(getWidth(), getHeight());
                    scrollTo(Math.round(newOffset.x), Math.round(newOffset.y));
                } else {
                    // From zoom 3, halfway through the eased time the frame uses zoom 2.
                    float newZoomX = startZoom + (endZoom - startZoom) * t;

                    float deltaX = (endTouch.x - startTouch.x) * -t;
                    float deltaY = (endTouch.y - startTouch.y) * -t;
                    PointF newTouch = new PointF(deltaX, deltaY);

                    matrix.reset();
                    animZoom = true;
                    doScale(newZoomX);
                    doTranslate(newTouch);

                    postOnAnimation(this);
                    invalidate();
                }
            }
        }
    }
}
