package com.ixbevia.faceshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import com.ixbevia.faceshot.ModifyData.Brush;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.ModifyData.RecordClothes;
import com.ixbevia.faceshot.ModifyData.ScaleZoomStructure;
import com.ixbevia.faceshot.ModifyData.Selection;
import com.ixbevia.faceshot.ModifyData.Stamp;
import java.util.ArrayList;
import java.util.List;

public class EditorView extends View {

    static final int UP_LAYER = 1;
    static final int LOW_LAYER = 0;

    static final int SELECTION_NONE = 0;
    static final int SELECTION_BOX = 1;
    static final int SELECTION_POLYGON = 2;

    static final int DEFAULT_MODE = 0;
    static final int TRANSFORM_MODE = 1;
    static final int ROTATE_MODE = 2;
    static final int CLEANER_MODE = 3;

    private float scale;
    private int mRotateCorner;
    private boolean flipHorz;
    private boolean flipVert;
    private int processFlipHorz;
    private int processFlipVert;
    boolean updateScale = false;

    static final byte TYPE_BRUSH = 0;
    static final byte TYPE_SELECTION = 1;
    static final byte TYPE_STAMP = 2;
    static final byte TYPE_CLOTHES = 3;

    static final float MIN_ZOOM = 0.5f;
    static final float MAX_ZOOM = 7f;
    float COLUMN_GRID = 5;
    int COLOR_GRID = 0x30000000;

    int countResize = 0;

    private Bitmap imgBlurStamp;
    private int sizeStamp;
    private Bitmap imgStamp;

    private ModifyMode mode;

    private Bitmap imgFace;
    int imgFace_width, imgFace_height;
    private boolean portraitMode;

    int format_mode;

    private Bitmap resizeImgFace;
    private Point coordImgFace;

    private Bitmap imgFaceOnScreen;

    private Bitmap imgDagger;

    private float zoomX = 1.0f;

    private int layer;
    private int prevLayer = -1;
    private int order;
    private String mFileName;

    private RectF rectClothes;
    private Bitmap imgClothes;

    private boolean needLoadImgFace;

    private int transform, transform_horz, transform_vert;
    private RectF transformBound = new RectF();
    private PointF transformDelta = new PointF(0, 0);
    private boolean transformImgFace;

    private boolean needUpdateSelection;
    private boolean needUpdateTransform;
    private boolean needDrawClearSelection;
    private boolean changedSelection;

    private boolean processStamp;
    private boolean actionStamp;

    private boolean needUpdate;
    private boolean changedMarkers;

    Handler handler;
    Runnable run;

    private List<Stamp> listStamp;

    private Stamp currentStamp;

    private List<Brush> brush;

    private Brush  mBrush;
    public PointF coord_transform = new PointF();

    private boolean pipetteAction;
    private int colorPippete;
    private boolean noColorPipette;
    private int brushColor = -1;
    private int selectionColor = -1;

    Point touchCoord = new Point(0,0);
    boolean changedTouchCoord = false;

    List<Point> selectionPoint = new ArrayList<>();
    private Selection currentSelection;
    private Selection currentSelectionNoZoom;

    private List<Selection> listSelection;
    private Point coordSelection = new Point();
    private boolean needUpdateClothesData;

    private List<RecordClothes> listClothes;
    private String pathImageClothes = "*";

    private boolean saveChangedImgFace;

    Paint paintClothes;

    private Bitmap linzaImg;

    private boolean updateParentSize;
    private int mScrRotate;
    private int screenWidth;
    private int screenHeight;

    public boolean NoTouch;

    private ParamShot paramShot;

    private int typeSelection;
    private Point posTouch;
    private PointF posClothes;

    private Point sizeClothes;

    Rect rectShot;

    private boolean needDrawNewStamp;

    private ScaleZoomStructure dataScaleZoom;

    public interface OnChangeMarkersListener {
        void ChangeMarkers();
    }

    OnChangeMarkersListener mChangeMarkersListener;

    public interface OnChangeLayerClothesListener {
        void ChangeLayerClothes(int layerClothes);
    }

    OnChangeLayerClothesListener mChangeLayerClothesListener;

    public interface OnChangeScaleClothesListener {
        void ChangeScaleClothes(int scale, boolean next);
    }

    OnChangeScaleClothesListener mChangeScaleClothesListener;

    public interface OnMoveSelectionListener {
        void onMoveSelectionListener(boolean next);
    }

    OnMoveSelectionListener mMoveSelectionListener;

    public interface OnChangeColorBrushListener {
        void onChangeColorBrush(int color);
    }

    OnChangeColorBrushListener mChangeColorBrushListener;

    public interface OnVisibleSelectionListener {
        void onVisibleSelectionListener(boolean next);
    }

    OnVisibleSelectionListener mVisibleSelectionListener;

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

    class CoordMarker {
        int bCoord = -1;
        int eCoord = -1;

        public CoordMarker() {
        }

    }

    private Element[] elements;

    public EditorView(Context context, AttributeSet attrs) {
        super(context, attrs);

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

        // paintStamp is created by its field initializer, which has already run before this body.
        paintStamp.setStyle(Paint.Style.STROKE);

        paintStamp.setStrokeWidth(2);

        //создание иконки "кинжал"

        int size_cross, radius_cross;
        size_cross = 9;
        radius_cross = convertDPtoPX(size_cross);

        // size_cross is reused as the far end of the inner cross, one pixel short of the bitmap
        // edge.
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
        // A 3 px white cross is drawn first; the 1 px black cross over it, inset by one pixel at
        // both ends, leaves a white outline.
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

        sizeBrushTarget = Constants.TARGET_SIZE;
        radiusLens = sizeBrushTarget / 2.0f;

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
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

        coordMarker = new CoordMarker[4];
        coordMarker[0] = new CoordMarker();
        coordMarker[1] = new CoordMarker();
        coordMarker[2] = new CoordMarker();
        coordMarker[3] = new CoordMarker();

        indexSelMarker = -1;
        dragMarker = false;

        isShow = false;

        scale = 1.0f;

        paintScreen = Constants.GetPaint();

        imgBlurRes = BitmapFactory.decodeResource(getResources(), R.drawable.blur_corner);

        // Placeholder 5x5 bitmaps keep the face fields non-null before a real image is loaded.
        imgFace = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        imgFace_width = imgFace.getWidth();
        imgFace_height = imgFace.getHeight();

        resizeImgFace = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        coordImgFace = new Point(0, 0);

        paramShot = new ParamShot();

        //рисование маркеров

        Bitmap imgTest = BitmapFactory.decodeResource(getResources(), R.drawable.marker);

        sizeMarker = convertDPtoPX(17);

        Rect rect_normal = new Rect(0, 0, sizeMarker, sizeMarker);
        Rect rect_test = new Rect(0, 0, imgTest.getWidth(), imgTest.getHeight());

        imgMarkerHorzL = Bitmap.createBitmap(sizeMarker, sizeMarker, Bitmap.Config.ARGB_8888);
        imgMarkerVertB = Bitmap.createBitmap(sizeMarker, sizeMarker, Bitmap.Config.ARGB_8888);

        imgMarkerHorzL.eraseColor(0x00000000);

        Canvas canvas;

        canvas = new Canvas(imgMarkerHorzL);
        // The marker resource is scaled to 17 dp. The other three markers are made from this one
        // by mirroring and rotation rather than loaded separately.
        canvas.drawBitmap(imgTest, rect_test, rect_normal, Constants.GetPaint());

        matrix = new Matrix();

        matrix.postScale(-1.0f, 1.0f);

        // Horizontal mirror of the left marker.
        imgMarkerHorzR = Bitmap.createBitmap(imgMarkerHorzL, 0, 0, sizeMarker, sizeMarker, matrix, false);

        matrix.reset();
        matrix.postRotate(90.0f);

        // The left marker rotated 90 degrees.
        imgMarkerVertT = Bitmap.createBitmap(imgMarkerHorzL, 0, 0, sizeMarker, sizeMarker, matrix, false);

        matrix.reset();
        matrix.postScale(1.0f, -1.0f);

        // Vertical flip of the top marker.
        imgMarkerVertB = Bitmap.createBitmap(imgMarkerVertT, 0, 0, sizeMarker, sizeMarker, matrix, false);

        setBrushSize(5);

        setSizeStamp(5);

        brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeWidth(35);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setColor(0xffff0000);

        brush = new ArrayList<>();
        listSelection = new ArrayList<>();
        listStamp = new ArrayList<>();
        listClothes = new ArrayList<>();

        // The view starts in format mode.
        mode=ModifyMode.FORMAT_MODE;

    }

    Context mContext;

    private long lastTime;

    private boolean touchEvent;
    private boolean globalTouch;
    private int topMargin;

    boolean startMoveSelection = false;

    boolean closedPath;

    boolean animZoom = false;
    private int scaleClothesPercent;
    private float scaleClothes = 1.0f;

    private Matrix matrix;
    private Bitmap imgMarkerHorzL;
    private Bitmap imgMarkerHorzR;
    private Bitmap imgMarkerVertT, imgMarkerVertB;
    private int sizeMarker;

    private RectF bounds_transform = new RectF();
    private Point bounds = new Point();
    int sizeBrush;
    int sizeBrushPanel;

    Bitmap targetBitmap;
    private int sizeBrushTarget;
    Bitmap tempBitmap;
    private Paint brushPaint;
    private boolean modifyMode;

    private boolean needClear;

    private boolean isShow;
    private Paint paintScreen;

    private Bitmap imgBlurRes;

    private boolean ClosedSelection;

    private boolean addedClothes;

    float radiusLens;

    private final GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    private final Scroller scroller;

    private int indexSelMarker;
    private boolean dragMarker;

    private CoordMarker coordMarker[];
    private CoordMarker[] savedMarkers;

    int startPointMoveX;
    int startPointMoveY;

    DoubleTapZoom doubleTap;

    private Point coordTouch;

    private int limitX;
    private int limitY;

    private ScaleGestureDetector.OnScaleGestureListener scaleGestureListener
            = new ScaleGestureDetector.OnScaleGestureListener() {


        @Override
        public boolean onScale(ScaleGestureDetector detector) {


            // Returning false while animZoom is set means the detector keeps accumulating the
            // pinch instead of consuming it.
            if (animZoom)
                return false;

            float old_zoom = zoomX;
            zoomX *= detector.getScaleFactor();

            int target_scrollX, target_scrollY;
            // zoomX always stays within MIN_ZOOM..MAX_ZOOM after this clamp.
            if (zoomX > MAX_ZOOM) {
                zoomX = MAX_ZOOM;
            } else if (zoomX < MIN_ZOOM) {
                zoomX = MIN_ZOOM;
            }


            // Scrolling is skipped when clamping left the zoom unchanged, so pinching past a limit
            // does not move the image.
            if (zoomX != old_zoom) {

                // keep the focus point under the fingers while zooming
                target_scrollX = (int)((getScrollX()+detector.getFocusX())*(detector.getScaleFactor())-detector.getFocusX());
                target_scrollY=(int)((getScrollY()+detector.getFocusY())*(detector.getScaleFactor())-detector.getFocusY());

                scrollTo(target_scrollX, target_scrollY);
            }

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


    private void GetImageFaceIsNull() {

        // A null face image becomes a 5x5 white placeholder, and the size fields are kept in step
        // with it.
        if (imgFace == null) {

            imgFace_width = 5;
            imgFace_height = 5;

            imgFace = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
            imgFace.eraseColor(0xffffffff);
        }
    }


    private boolean TransformChangedData() {

        // True as soon as any rotation, flip or offset component is nonzero.
        if ((transform == 0) && (transform_horz == 0) && (transform_vert == 0)
                && (transformDelta.x == 0) && (transformDelta.y == 0))
            return false;

        return true;
    }


    private void addColorPippete() {

        // Does nothing unless lastTime is exactly 1000.
        if (lastTime == 1000) {

            pipetteAction = false;
            touchEvent = false;

            // Stops the repeating pipette runnable so it does not fire again after the color is
            // applied.
            handler.removeCallbacks(run);

            invalidate();

            // nothing picked: keep the current color of the mode
            if (noColorPipette) {

                // Falls back to the mode's current color so the listener below still gets a valid
                // color when nothing was picked.
                if (mode == ModifyMode.BRUSH_MODE)
                    colorPippete = brushColor;

                if (mode == ModifyMode.SELECTION_MODE)
                    colorPippete = selectionColor;
            }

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

    private void addSourceStamp() {

        lastTime = 0;
        processStamp = true;
        touchEvent = false;

        coordStampSource.x = touchCoord.x;
        coordStampSource.y = touchCoord.y;

        // A pending runStamp is cancelled once the source point has been taken from touchCoord.
        handler.removeCallbacks(runStamp);

        invalidate();


    }

    private void beginStampAction() {

        // The previous stamp bitmap is recycled before a new stamp action starts; it must not be
        // drawn after this.
        if (imgStamp != null)
            imgStamp.recycle();

        deltaStamp.x = 0;
        deltaStamp.y = 0;

        actionStamp = true;

        EditorView view = this;
        runStamp = () -> view._lambda$beginStampAction$0();

        lastTime = 0;

        // The first runStamp fires 100 ms later; lastTime is reset just before so it counts from
        // zero.
        handler.postDelayed(runStamp, 100);

        invalidate();
    }

    private void changeSelectionColor() {


        // Only flags a redraw when a selection is on screen.
        if (visibleSelection()) {
            changedSelection = true;
        }

    }

    private void clearSelectionClothes() {

        int i = 0;

        // The index only advances when nothing was removed, because removal shifts the next
        // element into slot i.
        while (i <= listSelection.size() - 1) {

            if (listSelection.get(i).layer == UP_LAYER) {
                listSelection.remove(i);
                continue;
            }

            i++;
        }
    }

    private Point brushCoord = new Point(0, 0);

    // snaps to the first point of the polygon when the touch comes close to it
    private boolean closedPathSelection(int x, int y) {

        if (visibleSelection())
            return false;


        if ((selectionPoint.size() == 0)) {

            return false;
        }

        if (selectionPoint.size() < 3)
            return false;

        boolean oldClosed;

        oldClosed = ClosedSelection;



        // Reset on every call, so moving away from the first point reopens the path.
        ClosedSelection = false;
        Point point;

        point = selectionPoint.get(0);

        int delta = convertDPtoPX(5);
        if ((x >= point.x - delta) && (x <= point.x + delta) && (y >= point.y - delta) && (y <= point.y + delta)) {

            ClosedSelection = true;
            // The brush position snaps exactly onto the first point so the closing segment meets
            // it.
            brushCoord.x = point.x;
            brushCoord.y = point.y;
            // Vibrates only on the change from open to closed, not on every move inside the snap
            // area.
            if (!oldClosed)
                Constants.Vibrate(mContext);

            return true;
        }

        return false;
    }




    final byte DOT_SELECTION = 0;
    final byte DOT_MARKER = 1;

    Paint paintSelection;


    private void drawDotPath(Path path, Canvas canvas, byte mode) {

        int offset;

        if (mode == DOT_MARKER) {

            offset = 5;

        }

        else {

            offset = 7;

        }


            // Solid light stroke first, then dark dashes over it, so the outline stays visible on
            // both light and dark pixels.
            paintSelection.setPathEffect(null);
            paintSelection.setColor(0xf0ffffff);
            canvas.drawPath(path, paintSelection);

            paintSelection.setColor(0xf0000000);

        //определяем размер пробела

            paintSelection.setPathEffect(new DashPathEffect(new float[]{7, offset}, 0));

            // паттёрн выделения

            canvas.drawPath(path, paintSelection);


    }


    private void drawClosedSelection(Canvas canvas) {


        if (currentSelection == null)
            return;


        drawDotPath(currentSelection.path, canvas, DOT_SELECTION);

    }


    private int sizeStampPanel = 5;

    private int alphaStamp = 255;

    private Point coordStampSource = new Point(0, 0);
    private Paint paintStamp = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Point deltaStamp = new Point(0, 0);


    private int convertDPtoPX(int dp_value) {

        return Constants.ConvertDPtoPX(mContext, dp_value);
    }

    private void drawBrushAfterGetData(int num, Canvas canvas) {

        Matrix m = new Matrix();

        m.reset();
        m.setScale(scale, scale);

        Path path = new Path();

        Brush brush_mode = brush.get(num);


        // The stored path is copied before transforming, so the brush's own unscaled path is never
        // changed.
        path.addPath(brush_mode.path);

        path.transform(m);

        brushPaint.setColor(brush_mode.color);
        // The width scales with the path and is rounded: sizeBrush 10 at scale 0.75 gives 7.5,
        // drawn as 8.
        brushPaint.setStrokeWidth(Math.round(brush_mode.sizeBrush * scale));


        canvas.drawPath(path, brushPaint);


        path.reset();

    }


    private void drawImgClothes() {

        // Clothes are not composited onto the screen image in stamp mode.
        if (mode == ModifyMode.STAMP_MODE)
            return;

        if (visibleClothes()) {

            Canvas canvas = new Canvas(imgFaceOnScreen);

            RectF dst = new RectF();
            dst.left = rectClothes.left;
            dst.top = rectClothes.top;
            // rectClothes.right and bottom hold the width and height, not edges, so the far edges
            // are offset by left and top. With left 20 and right 30 the bitmap ends at x = 50.
            dst.right = rectClothes.right + rectClothes.left;
            dst.bottom = rectClothes.bottom + rectClothes.top;

            // clothes are semi-transparent while a selection is edited
            if (mode == ModifyMode.SELECTION_MODE)
                paintClothes.setAlpha(150);

            canvas.drawBitmap(imgClothes, null, dst, paintClothes);

            // paintClothes is a shared field, so the alpha is put back to opaque after every draw.
            paintClothes.setAlpha(255);
        }
    }

}
