package com.ixbevia.faceshot;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.ixbevia.faceshot.ModifyData.Brush;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.ModifyData.Selection;
import java.util.ArrayList;
import java.util.List;

public class EditorView extends View {

    public interface OnMoveSelectionListener {
        void onMoveSelectionListener(boolean p0);
    }
    OnMoveSelectionListener mMoveSelectionListener;

    private int screenWidth;
    private int screenHeight;

    class CoordMarker {
        int bCoord;
        int eCoord;

        public CoordMarker() {
            // -1 means the marker has not been positioned yet.
            bCoord = -1;
            eCoord = -1;
        }
    }
    private CoordMarker[] coordMarker;
    private boolean dragMarker;
    private Point coordTouch;
    private int limitX;
    private int limitY;
    /**
     * -1 means no marker is selected, 0 to 3 pick a marker, and 4 drags the whole frame.
     */
    private int indexSelMarker;
    private int sizeMarker;
    boolean startMoveSelection = false;
    private boolean changedMarkers = false;
    public interface OnChangeMarkersListener {
        void ChangeMarkers();
    }
    OnChangeMarkersListener mChangeMarkersListener;

    private Matrix matrix;

    int sizeBrush;
    private int sizeStamp;
    private List<Brush> brush;              // массив кисти
    private Brush mBrush;                   // текущее состояние кисти
    private int brushColor = Color.WHITE;
    private ModifyMode mode;                // режим редактирования

    boolean closedPath = false;
    List<Point> selectionPoint = new ArrayList<>();
    private Selection currentSelection;
    private Selection currentSelectionNoZoom;

    private int typeSelection = 0;
    private Point coordSelection = new Point();
    private int order = 0;

    private boolean touchEvent;

    private boolean transformImgFace = false;

    Point touchCoord = new Point(0, 0);

    boolean changedTouchCoord = false;

    private Bitmap imgStamp;
    private Point coordStampSource = new Point(0, 0);

    private Point deltaStamp = new Point(0, 0);

    private int sizeBrushTarget;

    private boolean needDrawNewStamp = false;

    private float zoomX = 1;
    private Point brushCoord = new Point(0, 0);

    private int transform = 0;
    private int transform_horz = 0;
    private int transform_vert = 0;

    int imgFace_width;
    int imgFace_height;

    private RectF transformBound = new RectF();
    private float scale;

    private boolean actionStamp = false;
    private boolean processStamp = false;

    // clothes

    private Point coordImgFace;

    private Point posTouch;

    // pipette
    Handler handler;
    Runnable run;
    private boolean pipetteAction;
    private long lastTime;

    Rect rectShot;
    private ParamShot paramShot;

    private void touchStart(MotionEvent event) {

        changedMarkers = false;

        // A drag already in progress keeps its marker until touchEnd.
        if (dragMarker) return;

        int imrk = -1;
        for(int i = 0; i < 3; i++) {
            // при разметке 0 промежуточный маркер не выбирается
            if ((paramShot.valueParamShot.marking == 0) && (i == 1)) continue;
            // Marker bounds are stored relative to coordImgFace, so the touch is compared after
            // adding that offset. Markers 0 to 2 are matched on y, and marker 3 on x.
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
            // Touching the marker that is already selected starts no new drag.
            if (imrk == indexSelMarker) return;
        } else {
            // переносим его
            int x = (int)event.getX();
            int y = (int)event.getY();
            // Index 4 means dragging the whole frame. It is only allowed when the touch is
            // strictly inside rectShot.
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
        if ((indexSelMarker != -1) && dragMarker) {
            changedMarkers = true;
            // если маркер переносим
            if (indexSelMarker == 4) {
                // переносим его
                int x = (int)event.getX();
                int y = (int)event.getY();
                if ((x == coordTouch.x) && (y == coordTouch.y)) return;
                int dx = coordTouch.x - x;
                int dy = coordTouch.y - y;
                // The whole frame is being dragged: dx and dy are old minus new, so subtracting
                // them moves the markers with the finger. Each check tests the band from the
                // marker's center minus sizeMarker/2 to center plus sizeMarker/2, in screen
                // coordinates.
                int dcY = coordMarker[3].bCoord + sizeMarker / 2 - dx;
                int ecY = coordMarker[3].eCoord - sizeMarker / 2 - dx;
                int dcX = coordMarker[0].bCoord + sizeMarker / 2 - dy;
                int ecX = coordMarker[2].eCoord - sizeMarker / 2 - dy;
                // если сдвиг маркера выходит за пределы
                if (dcX + coordImgFace.y < 0) {
                    int srav = coordMarker[0].bCoord;
                    // Pins the top marker so its center sits sizeMarker/2 below the screen top.
                    // With sizeMarker 40 and coordImgFace.y 100, bCoord becomes -120, and the
                    // center lands on screen at -120 + 40 + 100 = 20. Markers 1 and 2 shift by the
                    // same amount, so the spacing between them is kept.
                    coordMarker[0].bCoord = -sizeMarker / 2 - coordImgFace.y;
                    srav -= coordMarker[0].bCoord;
                    coordMarker[1].bCoord -= srav;
                    coordMarker[2].bCoord -= srav;
                    // limitY remembers the touch y where clamping began, and 0 means no clamp is
                    // in progress. While it is set, coordTouch stays at that point, so dy keeps
                    // being measured from where the frame stopped.
                    if (limitY == 0) limitY = y;
                }
                else if (ecX + coordImgFace.y > screenHeight) {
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
                    // Back in range: the next dy is measured from the remembered clamp point
                    // rather than from this touch, and the clamp ends.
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
                // Every marker spans 2 * sizeMarker from bCoord, so its center is bCoord +
                // sizeMarker. eCoord has to be rebuilt whenever bCoord moves.
                for (int i = 0; i < 3; i++) {
                    coordMarker[i].eCoord = coordMarker[i].bCoord + sizeMarker * 2;
                }
                coordMarker[3].eCoord = coordMarker[3].bCoord + sizeMarker * 2;
                // вычисляем параметры скрытия
                setMarkersShot(coordMarker);

                invalidate();

                if (limitX == 0) coordTouch.x = x;
                else coordTouch.x = limitX;
                if (limitY == 0) coordTouch.y = y;
                else coordTouch.y = limitY;
            }
            else {
                boolean bact = false;
                int x = (int)event.getX();
                int y = (int)event.getY();
                switch(indexSelMarker) {
                    case 0:// верхний маркер
                        if (y - sizeMarker / 2 < 0) y = sizeMarker / 2;
                        else {
                            // With marking 0 the middle marker is not draggable, so the top marker
                            // is limited by the bottom one instead.
                            int xm = paramShot.valueParamShot.marking == 0 ? 2 : 1;
                            int mk = coordMarker[xm].bCoord + sizeMarker / 2 + coordImgFace.y;
                            if (y > mk) y = mk;
                        }
                        break;
                    case 1:// промежуточный маркер
                        // The middle marker is bounded by the top and bottom markers only when
                        // marking is 1.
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
                x -= coordImgFace.x;
                y -= coordImgFace.y;
                int crd = indexSelMarker == 3 ? x : y;
                // The finger becomes the marker's center. Markers are only rebuilt when the
                // position changed, which avoids a redundant setMarkersShot and redraw.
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


    private void touchEnd() {
        // Clamp state is cleared on every release, even when no marker was being dragged.
        limitX = limitY = 0;
        if (!dragMarker) return;

        if (paramShot.valueParamShot.marking == 0) {
            int y = coordImgFace.y;
            int curY = (coordMarker[0].bCoord + sizeMarker + y);

            int avgY = coordMarker[1].bCoord + sizeMarker + y;
            int curnlY = (coordMarker[2].bCoord + sizeMarker + y);

            // With marking 0 the user cannot move the middle marker, so if it has fallen outside
            // the top and bottom markers it is recentered halfway between their centers.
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
        // The listener fires only when touchMove actually moved a marker during this drag.
        if (mChangeMarkersListener != null) {
            if (changedMarkers) mChangeMarkersListener.ChangeMarkers();
        }
        changedMarkers = false;
        invalidate();
    }

    private void startClothes(MotionEvent event) {
        // если другой режим то выходим
        if (touchEvent) {
            return;
        }
        touchEvent = true;
        // Stored in image pixels: scroll is added and then zoom is divided out.
        posTouch.x = Math.round((event.getX() + getScrollX()) / zoomX);
        posTouch.y = Math.round((event.getY() + getScrollY()) / zoomX);
    }


    private void startImgTransform(MotionEvent event) {
        touchEvent = true;
        // Unlike startClothes, this stays in view coordinates, with no scroll or zoom applied.
        posTouch.x = Math.round(event.getX());
        posTouch.y = Math.round(event.getY());
    }


    private void startBrush(MotionEvent e) {

        // если идет работа с выделением
        if (!processSelection() && touchEvent) {
            return;
        }
        touchCoord.x = Math.round(e.getX() + getScrollX());
        touchCoord.y = Math.round(e.getY() + getScrollY());

        changedTouchCoord = false;

        touchEvent = true;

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

                // The stamp is sizeStamp scaled by zoom and capped at sizeBrushTarget. For
                // example, 50 at zoom 2 gives 100. It must round to at least 1, because
                // createBitmap rejects a zero size.
                int size = sizeStamp;
                size = Math.round(size * zoomX);
                if (size > sizeBrushTarget) size = sizeBrushTarget;
                imgStamp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

                // This offset keeps the source point at the same distance from the finger while
                // the stamp is moved.
                deltaStamp.x = coordStampSource.x - touchCoord.x;
                deltaStamp.y = coordStampSource.y - touchCoord.y;

                invalidate();
            }
        }
        else if (!pipetteAction) {
            if (mode == ModifyMode.BRUSH_MODE) {
                mBrush = new Brush();
                // The stroke width is divided by scale so it is stored in image pixels.
                mBrush.sizeBrush = Math.round((float)sizeBrush / scale);
                mBrush.color = brushColor;

                // пересчитываем координату с учетом положения
                // и масштаба
                brushCoord.x = Math.round(((float)
                        (e.getX() + getScrollX())) / zoomX);
                brushCoord.y = Math.round(((float)
                        (e.getY() + getScrollY())) / zoomX);
                mBrush.path.moveTo(brushCoord.x, brushCoord.y);

                // order gives each stroke a rising sequence number.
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
                        // The listener is told only once, when moving starts.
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

                // Type 1 is closed from the first point. Type 2 is closed only when
                // closedPathSelection reports that the point closes the path.
                if (typeSelection == 1) closedPath = true;
                if (typeSelection == 2) {
                    closedPath = closedPathSelection(p.x, p.y);
                }
            }

            invalidate();
        }
        else {
            // Samples the color 500 ms after the press, then keeps sampling. lastTime is 0, 500
            // and 1000 on the first three runs, so each of them reposts, and the run at 2000 ms
            // sees 1500 and stops. That gives four samples in all.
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

    private void transformImgFace() {

        // Nothing is recomputed unless the transform data changed.
        if (!TransformChangedData()) return;

        float w_img = (float)imgFace_width * scale;
        float h_img = (float)imgFace_height * scale;

        // Transform values are percentages. 20 gives a factor of 1.2, so a 200 px wide image
        // becomes 240 wide, and left is -20 to keep it centered.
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
        // right and bottom receive the scaled width and height themselves, not left + width or top
        // + height.
        transformBound.right = ft;

        ft = t * t_vert * h_img;

        transformBound.bottom = ft;
    }

    private void updateTransformARS() {
        transformImgFace();
        drawTransformImage();
        invalidate();
    }

    private void updateTransformImages() {
        if (transformedImgFace()) {
            transformImgFace();
            // The resized image must be ready before it is drawn.
            getTransformResizeImg();
            drawTransformImage();
        }
    }

    private void zoomCurrentSelection() {

        // если выделение видимо и режим прокрутки
        if (visibleSelection() &&
                mode == ModifyMode.SCROLL_MODE) {
            // The path is rebuilt from the unzoomed copy each time, so repeated zooms do not
            // compound.
            Path p = new Path(currentSelectionNoZoom.path);
            Matrix m = new Matrix();
            m.postScale(zoomX, zoomX);
            p.transform(m);
            currentSelection.path.reset();
            currentSelection.path.addPath(p);
        }
    }

    public void AddModifyImage(Bitmap img) {
        setImgFace(img);// устанавливаем размер масштабированного изображения
        getUpdateDataResize();// установка данных для изменения размера изображения
        invalidate();
    }

    // добавлении точку в массив
    public void AddPointSelectPolygon(int x, int y, boolean pathClosed) {
        Point p = new Point();
        // Scroll is added to map the point into content coordinates. brushCoord and closedPath
        // must be set before AddSelection reads them.
        p.x = Math.round(x) + getScrollX();
        p.y = Math.round(y) + getScrollY();
        brushCoord.x = p.x;
        brushCoord.y = p.y;
        closedPath = pathClosed;
        AddSelection();
    }
}
