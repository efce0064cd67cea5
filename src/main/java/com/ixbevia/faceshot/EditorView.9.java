package com.ixbevia.faceshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import com.ixbevia.faceshot.ModifyData.Brush;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.ModifyData.ModifyStruct;
import com.ixbevia.faceshot.ModifyData.RecordClothes;
import com.ixbevia.faceshot.ModifyData.Selection;
import com.ixbevia.faceshot.ModifyData.Stamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Редактор шаблонов
 */
public class EditorView extends View {

    private ModifyMode mode; // режим
    boolean startMoveSelection = false;
    OnChangeScaleClothesListener mChangeScaleClothesListener;
    OnChangeLayerClothesListener mChangeLayerClothesListener;
    private boolean isShow; // видимость
    private float scale;
    private Bitmap imgFace; // фотография
    private Bitmap resizeImgFace;
    private Bitmap imgFaceOnScreen; // на экране
    private boolean touchEvent; // было ли событие
    private List<Selection> listSelection; // области изменения
    private Selection currentSelection; // выбранное, отображается на экране - изменяется
    private List<Brush> brush; // линии
    private List<Stamp> listStamp; // штампы
    private List<RecordClothes> listClothes; // основные данные об одежде
    private Bitmap imgStamp; // изображение штампа
    private Bitmap imgBlurStamp; // изображение размытого штампа
    boolean animZoom = false; // зумирование
    private Bitmap imgClothes; // изображение одежды
    private int scaleClothesPercent = 0; // масштаб одежды
    /**
     * Always kept equal to (scaleClothesPercent + 100) / 100.
     */
    private float scaleClothes = 1;
    private RectF rectClothes; // прямоугольник одежды
    private String pathImageClothes = "*"; // путь к изображению одежды
    private ParamShot paramShot; // параметры кадра
    boolean closedPath = false; // замкнутый путь
    List<Point> selectionPoint = new ArrayList<>(); // точки одного выделения
    private Matrix matrix; // матрица преобразований
    private int layer = 0; // физический слой
    private boolean needUpdateTransform = false;
    /**
     * -1 means no previous layer is stored.
     */
    private int prevLayer = -1; // прежнее состояние
    private int order = 0; // очередность для undo
    private Element[] elements; // для undo
    private boolean transformImgFace = false;
    private int alphaStamp = 255; // прозрачность штампа
    // масштабирование, перемещение
    private float zoomX = 1;
    private final Scroller scroller;
    private int transform = 0;
    private int transform_horz = 0;
    private int transform_vert = 0;
    private RectF transformBound = new RectF();
    private PointF transformDelta = new PointF(0, 0);
    private boolean actionStamp = false; // применение штампов
    private boolean processStamp = false;
    Rect rectShot; // прямоугольник кадра для отрисовки
    Runnable run;
    DoubleTapZoom doubleTap;
    private Selection currentSelectionNoZoom;

    public void setTransformData(ModifyStruct ms) {
        this.transform = ms.transform;
        this.transform_horz = ms.transform_horz;
        this.transform_vert = ms.transform_vert;
        this.transformDelta.x = ms.transform_delta.x;
        this.transformDelta.y = ms.transform_delta.y;

        // The pending-update flag is raised only when TransformChangedData reports a change.
        if (TransformChangedData() == true)
            this.needUpdateTransform = true;
    }

    // Режим трансформации
    public void setTransformMode() {
        // Only the right and bottom edges are set, from the resized photo. Left and top keep their
        // current values, which start at 0.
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
        // Any nonzero value is treated as layer 1.
        this.layer = (t == 0) ? 0 : 1;
        // если выделение выбрано, то меняем его тип
        if (this.visibleSelection()) {
            // If the requested type equals the stored previous layer, the stored value is cleared
            // to -1. Otherwise it stores the selection's layer from before this change.
            this.prevLayer = (this.prevLayer == t) ? -1
                    : this.currentSelection.layer;
            // The zoomed and unzoomed copies of the selection must keep the same layer.
            this.currentSelectionNoZoom.layer = this.currentSelection.layer = this.layer;
        }
    }

    public void transformFace(int transform, int horz, int vert) {
        this.transform = transform;
        this.transform_horz = horz;
        this.transform_vert = vert;

        // While hidden, only the values are stored; the image is not transformed or redrawn.
        if (this.isShow) {
            transformImgFace();
            this.drawTransformImage();
            invalidate();
        }
    }

    /**
     * Returns true if any rotation, flip or offset value is nonzero.
     */
    public boolean transformedImgFace() {
        return !(this.transform == 0 && this.transform_vert == 0
                && this.transform_horz == 0 && this.transformDelta.x == 0 && this.transformDelta.y == 0);
    }

    // UNDO
    public boolean undo() {
        // Any stamp, selection or path still in progress is cancelled before the history is rolled
        // back.
        this.actionStamp = false;
        this.processStamp = false;
        this.imgStamp = null;

        startMoveSelection = false;
        removeCurrentSelection();
        this.selectionPoint.clear();
        this.closedPath = false;

        this.touchEvent = false;

        this.elements = null;
        // getElements rebuilds elements. The last entry is the operation being undone, and the
        // entries before it are replayed in order onto a fresh canvas.
        if (this.getElements()) {
            // получить порядок и тип текущего элемента для undo ->
            // удалить элемент из соответствующего списка ->
            // перерисовать оставшиеся
            String pathClothes = this.pathImageClothes;
            // The path is reset to the initial "*" and the saved path is passed back in, so
            // setImageClothes receives it as a change from the initial value.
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
                if (this.listClothes.size() > 0) {
                    // возвращаем прежнее положение
                    RecordClothes prevRecord = this.listClothes.get(index - 1);

                    this.rectClothes.left = prevRecord.x;
                    this.rectClothes.top = prevRecord.y;
                    this.rectClothes.right = prevRecord.width;
                    this.rectClothes.bottom = prevRecord.height;

                    this.scaleClothesPercent = prevRecord.scale;
                    // The percent is an offset from 100. For example, 0 gives 1.0, 25 gives 1.25
                    // and -50 gives 0.5.
                    this.scaleClothes = ((float) this.scaleClothesPercent + 100) / 100f;
                    this.layer = prevRecord.layer;

                    if(mChangeLayerClothesListener != null)
                        mChangeLayerClothesListener.ChangeLayerClothes(prevRecord.layer);

                    if(mChangeScaleClothesListener != null)
                        mChangeScaleClothesListener.ChangeScaleClothes(this.scaleClothesPercent,true);
                } else {
                    // Once no clothes records remain, the listeners get layer 0 and scale 0 with
                    // the seek bar hidden.
                    deleteClothes(false);

                    if(mChangeLayerClothesListener != null)
                        mChangeLayerClothesListener.ChangeLayerClothes(0);
                    if(mChangeScaleClothesListener != null)
                        mChangeScaleClothesListener.ChangeScaleClothes(0,false);
                }
            }

            // The screen bitmap is cleared to white and the original photo is stretched over it
            // before the remaining elements are redrawn.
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

    // тип
    class Element {
        /**
         * type uses the codes handled in undo; index points into that type's list.
         */
        public byte type;
        public int order;
        public int index;

        public Element(byte t, int o, int i) {
            this.type = t;
            this.order = o;
            this.index = i;
        }
    }

    class CoordMarker {
        int bCoord = -1;
        int eCoord = -1;

        public CoordMarker() {

        }
    }

    /**
     * Параметры кадра
     */
    class ParamShot {
        public ParamShotStructure valueParamShot = new ParamShotStructure();
        public Rect rectShot = new Rect(); // прямоугольник кадра
        /**
         * Density is read when ParamShot is constructed, which needs the view's resources.
         */
        public float density = EditorView.this.getResources()
                .getDisplayMetrics().density; // плотность экрана
        public boolean calculated = false;
        MarkerStructure markerStructure = new MarkerStructure(); // структура
        // маркеров
        float scale = 1.0f; // масштаб

        public ParamShot() {

        }

        /**
         * Converts a size in dp to pixels with screen density and the frame scale, rounded. For
         * example, 10 × 2.0 × 1.5 gives 30.
         */
        private int getDefaultValue(double size) {
            return (int) Math.round(size * density * this.scale);
        }

        /**
         * Converts the marker fields in place, so they must hold unconverted values before each
         * call.
         */
        private void getMarkerScreenPX() {
            this.markerStructure.top = getDefaultValue((double) this.markerStructure.top);
            this.markerStructure.middle = getDefaultValue((double) this.markerStructure.middle);
            this.markerStructure.bottom = getDefaultValue((double) this.markerStructure.bottom);
            this.markerStructure.horz = getDefaultValue((double) this.markerStructure.horz);
        }

        // установка маркеров - устанавливаем значения в пикселях
        public void setMarkerStructure(int top, int middle, int bottom, int horz) {
            // Values are stored as already being pixels; no density or scale is applied.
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
            // sizePX is pixels per unit, measured from the marker span. For example, bottom 400,
            // top 100 and sizeHead 30 give 10 px per unit, so a width of 35 becomes 350 px centred
            // on horz, with left = horz − 175.
            double sizePX = 0;

            if (this.valueParamShot.marking == 1) {
                sizePX = (double) (this.markerStructure.bottom - this.markerStructure.middle)
                        / this.valueParamShot.sizeFace;
            } else {
                sizePX = (double) (this.markerStructure.bottom - this.markerStructure.top)
                        / this.valueParamShot.sizeHead;
            }

            this.rectShot.left = (int) (this.markerStructure.horz - Math.round(this.valueParamShot.width * sizePX / 2));
            // The frame top sits topField units above the top marker.
            this.rectShot.top = (int) (this.markerStructure.top - Math.round(this.valueParamShot.topField * sizePX));
            this.rectShot.right = this.rectShot.left + (int) Math.round(this.valueParamShot.width * sizePX);
            this.rectShot.bottom = this.rectShot.top + (int) Math.round(this.valueParamShot.height * sizePX);
        }
    }

    public interface OnVisibleSelectionListener {
        void onVisibleSelectionListener(boolean visible);
    }

    public interface OnMoveSelectionListener {
        void onMoveSelectionListener(boolean visible);
    }

    public interface OnChangeColorBrushListener {
        void onChangeColorBrush(int color);
    }

    public interface OnChangeScaleClothesListener {
        void ChangeScaleClothes(int scaleClothes,boolean visibleSeekBar);
    }

    public interface OnChangeLayerClothesListener {
        void ChangeLayerClothes(int layer);
    }

    public interface OnChangeMarkersListener {
        void ChangeMarkers();
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // In format mode a double tap resets the markers and never zooms.
            if (mode == ModifyMode.FORMAT_MODE) {
                setDefaultMarkers();
                return true;
            }

            // A double tap animates back to zoom 1 only on the final ACTION_UP, only when zoomed,
            // and only if no zoom animation is already running.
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

            // If the scroll position already lies outside the zoomed content, no fling is started.
            boolean outOfBounds = (getScrollX() < 0)
                    || (getScrollX() > getZoomWidth())
                    || (getScrollY() < 0)
                    || (getScrollY() > getZoomHeight());

            if (outOfBounds)
                return false;

            // Velocities are negated because the content moves opposite to the finger. The fling
            // range runs from 0 to the zoomed size minus the view size.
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

            startTouch = new PointF(getScrollX(), getScrollY());
            // The target scroll offset is the one for zoom 1, so zoomX is briefly set to 1 for
            // getCenterZoom and then restored before any frame is drawn.
            zoomX = 1f;
            endTouch = getCenterZoom(getWidth(), getHeight());
            zoomX = startZoom;
        }

        private float interpolate() {
            long currTime = System.currentTimeMillis();
            // The animation lasts 400 ms. For example, 200 ms gives 0.5 before easing, and the
            // value is clamped to 1 after that.
            float elapsed = (currTime - startTime) / 400f;
            elapsed = Math.min(1.0f, elapsed);
            return interpolator.getInterpolation(elapsed);
        }

        public void doScale(float scale) {
            zoomX = scale;

            matrix.postScale(zoomX, zoomX);
            zoomCurrentSelection();
        }

        public void doTranslate(PointF delta) {
            matrix.postTranslate(delta.x, delta.y);
            if (visibleSelection()) {
                // The selection path is shifted by the same delta so it stays aligned with the
                // image.
                currentSelection.path.offset(delta.x, delta.y);
            }
        }

        @Override
        public void run() {
            if (this.stopThread == true) {
                StopZoomAnimation();
            } else {

                float t = interpolate();
                // On the last frame the zoom snaps to exactly 1 and the view scrolls to the
                // centred offset. The runnable is not posted again, so the animation ends here.
                if (t >= 1) {
                    animZoom = false;
                    zoomX = 1f;
                    zoomCurrentSelection();

                    stopThread = true;
                    PointF newOffset = getCenterZoom(getWidth(), getHeight());
                    scrollTo(Math.round(newOffset.x), Math.round(newOffset.y));
                } else {
                    float newZoomX = startZoom + (endZoom - startZoom) * t;

                    // Moves from the start scroll position toward the centred zoom-1 offset. The
                    // sign is negative because the matrix moves the image, not the view.
                    float deltaX = (endTouch.x - startTouch.x) * -t;
                    float deltaY = (endTouch.y - startTouch.y) * -t;
                    PointF newTouch = new PointF(deltaX, deltaY);

                    // The matrix is rebuilt from identity on every frame, so the scale and
                    // translation for this frame replace the previous ones instead of stacking.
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
