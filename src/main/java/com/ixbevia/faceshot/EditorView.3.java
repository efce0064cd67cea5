package com.ixbevia.faceshot;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.ixbevia.faceshot.ModifyData.Brush;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.ModifyData.Selection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditorView extends View {

    public interface OnVisibleSelectionListener {
        void onVisibleSelectionListener(boolean b);
    }

    class CoordMarker {
        int bCoord, eCoord;
        public CoordMarker() {
            this.bCoord = -1; this.eCoord = -1;
        }
    }

    private ModifyMode mode;
    private int screenWidth, screenHeight;
    int imgFace_width, imgFace_height;
    private Point coordImgFace;
    private Bitmap imgFaceOnScreen;
    private Bitmap imgFace, resizeImgFace;
    private Bitmap imgClothes;
    private Bitmap imgDagger;
    private float scale;
    private RectF rectClothes;
    private Paint paintScreen;
    private boolean touchEvent;
    private Point posTouch;
    private String pathImageClothes = "*";
    private Point sizeClothes;

    int sizeBrush;
    private Brush mBrush;
    private boolean flipHorz;
    private boolean flipVert;
    private int mRotateCorner;

    private Point brushCoord = new Point(0,0);
    private boolean actionStamp;
    private int sizeBrushTarget;
    private Bitmap linzaImg;
    Paint paintClothes;
    Handler handler;


    private Bitmap imgStamp;
    private Bitmap imgBlurStamp;
    private boolean pipetteAction;

    private int colorPippete;
    private boolean noColorPipette;
    private int sizeStamp;
    private int alphaStamp=255;
    private boolean saveChangedImgFace=false;
    private float zoomX=1f;

    private RectF transformBound = new RectF();
    private PointF transformDelta = new PointF(0,0);

    private boolean processStamp;
    private int sizeMarker;
    private ParamShot paramShot;

    Bitmap tempBitmap;
    Bitmap targetBitmap;
    OnVisibleSelectionListener mVisibleSelectionListener;

    boolean closedPath = false;
    private Selection currentSelectionNoZoom;
    private Selection currentSelection;
    List<Point> selectionPoint = new ArrayList<>();
    private int typeSelection = 0;
    private Point coordSelection = new Point();
    private boolean changedSelection = false;
    private int prevLayer = -1;
    private long lastTime;
    Point touchCoord = new Point(0,0);
    boolean changedTouchCoord = false;

    float radiusLens;
    Runnable runStamp;

    private float getScaleImg(int _width, int _height) {
        // When the two ratios differ, the smaller one is returned so the whole image fits. For
        // example, screen 1080x1920 and image 2160x2880 give 0.5 against 0.667, so 0.5.
        float scaleX = (float) screenWidth / (float) _width;
        float scaleY = (float) screenHeight / (float) _height;
        if (scaleX > scaleY)
            return scaleY;
        if (scaleX < scaleY)
            return scaleX;
        return 1f;
    }

    private float getScaleValue() {
        return getScaleImg(imgFace_width, imgFace_height);
    }


    private void getSizeClothes() {
        if(imgClothes==null)
        {
            deleteClothes(false);
            return;
        }
        // The clothes are scaled to the on-screen face width, and the top is set so the bottom
        // edge meets the image bottom. For example, face 1000x1200 at scale 0.5 with clothes
        // 768x384 gives a height of 250 and a top of 350.
        float x = imgFace_width * scale;
        float y = imgFace_height * scale;

        float scaleSizeClothes = x / imgClothes.getWidth();
        int height = Math.round(imgClothes.getHeight() * scaleSizeClothes);
        // right and bottom hold the width and height of the clothes
        rectClothes = new RectF(0, y - height, x, height);

        // sizeClothes must already exist; only its fields are written here.
        sizeClothes.x = Math.round(x);
        sizeClothes.y = Math.round(height);
    }

    private void loadImgBlurStamp() {
        if(imgBlurStamp==null)
            imgBlurStamp = BitmapFactory.decodeResource(getResources(),R.drawable.blur);

    }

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

        // The blur drawable gives the stamp its shape. SRC_IN below keeps source pixels only where
        // this mask is opaque.
        cnv.drawBitmap(imgBlurStamp,null,rectSrcBmp,paint);

        //Paint the source image into the shape
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Bitmap bitmapSrc = Bitmap.createBitmap(sizeStamp,sizeStamp, Bitmap.Config.ARGB_8888);
        // Parts of the square that the source bitmap does not cover stay black inside the mask.
        bitmapSrc.eraseColor(Color.BLACK);
        // The square is centred on (x, y), in the coordinates of whichever bitmap is sampled. An
        // odd sizeStamp makes it one pixel narrower than the target, so it is stretched slightly.
        Rect rectBmp = new Rect(x-v, y-v, x+v, y+v);
        new Canvas(bitmapSrc).drawBitmap(saveChangedImgFace ? imgFace:imgFaceOnScreen, rectBmp, rectSrcBmp, paintScreen);
        cnv.drawBitmap(bitmapSrc, 0, 0, paint);
        bitmapSrc.recycle();
    }

    private boolean processSelection() {
        return mode == ModifyMode.SELECTION_MODE && typeSelection != 0 && selectionPoint.size() > 0;
    }

    private boolean movedSelection() {
        return mode == ModifyMode.SELECTION_MODE && visibleSelection();
    }

    private boolean selectionMode() {
        return mode == ModifyMode.SELECTION_MODE && typeSelection != 0;
    }

    private void removeCurrentSelection() {
        changedSelection = false;
        prevLayer = -1;
        if(currentSelection!=null) {
            // The listener is told only when a selection actually existed.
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

    private boolean insideSelection(int x, int y) {
        if(currentSelection==null)
            return false;
        RectF rectF = new RectF();
        currentSelection.path.computeBounds(rectF, true);
        Region region = new Region();
        // Region.setPath needs a clip region. The bounds are truncated to int, so a fractional
        // right or bottom edge is cut off.
        region.setPath(currentSelection.path, new Region((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom));
        return region.contains(x, y);
    }

    private Bitmap getTargetBrush(int brushCoordX, int brushCoordY) {

        // The lens bitmaps are created once at sizeBrushTarget. A later change to sizeBrushTarget
        // has no effect while targetBitmap is non-null.
        if(targetBitmap==null) {
            targetBitmap = Bitmap.createBitmap(sizeBrushTarget, sizeBrushTarget, Bitmap.Config.ARGB_8888);
            tempBitmap = targetBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        targetBitmap.eraseColor(Color.TRANSPARENT);
        tempBitmap.eraseColor(Color.BLACK);

        Canvas canvas = new Canvas(targetBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff101010);
        // The opaque circle acts as a mask. After SRC_IN, only the round area keeps the copied
        // image.
        canvas.drawCircle(radiusLens, radiusLens, radiusLens, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // The brush coordinates are divided by zoomX, so callers pass zoomed view coordinates. A
        // source square of radiusLens/zoomX is stretched over sizeBrushTarget, which magnifies it.
        // For example, radiusLens 150 and zoomX 2 give a 150 px square.
        int centerX = Math.round(brushCoordX / zoomX);
        int centerY = Math.round(brushCoordY / zoomX);

        int radius = Math.round(radiusLens / zoomX);
        Rect rect = new Rect(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        Rect rectSrcBmp = new Rect(0, 0, sizeBrushTarget, sizeBrushTarget);
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas2 = new Canvas(tempBitmap);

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

        if(pipetteAction) {
            noColorPipette = !ImageArea(imgFaceOnScreen, Math.round(centerX), Math.round(centerY));
            // getPixel is reached only when ImageArea accepts the point; otherwise noColorPipette
            // records that no colour was picked.
            if(!noColorPipette) {
                colorPippete = imgFaceOnScreen.getPixel(Math.round(centerX), Math.round(centerY));
                paint2.setStyle(Paint.Style.STROKE);
                paint2.setStrokeWidth(30);

                paint2.setColor(colorPippete);
                canvas.drawCircle(radiusLens, radiusLens, 60, paint2);
            }
        }

        canvas.drawBitmap(linzaImg,0,0,paint2);

        // The integer division happens before zooming, so sizeBrush 15 at zoomX 2 gives 7*2 = 14.
        // A stamp overrides the pipette radius, and the pipette overrides the brush radius.
        int radiusAction=Math.round((sizeBrush / 2) * zoomX);

        if(pipetteAction)
            radiusAction=Math.round(convertDPtoPX(3));

        if(actionStamp || processStamp)
            radiusAction=Math.round((sizeStamp / 2) * zoomX);

        if(processStamp) {
            // This offset centres a stamp that is smaller than the lens. A stamp as wide as the
            // lens is drawn from the corner.
            float sS = radiusLens - radiusAction;
            if (imgStamp.getWidth() == targetBitmap.getWidth())
                sS = 0;

            paintScreen.setColor(Color.WHITE);
            paintScreen.setAlpha(alphaStamp);

            canvas.drawBitmap(imgStamp, sS, sS, paintScreen);
            // paintScreen is shared with other draws, so its alpha must be restored to 255.
            paintScreen.setAlpha(255);

            return targetBitmap;
        }

        // The outline is drawn only if it fits inside the lens with a 2 px margin. A black ring
        // and a white ring 2 px inside it keep it visible on both light and dark pixels.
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

    private Bitmap getTransformImageFace() {
        Bitmap bitmap = Bitmap.createBitmap(imgFace_width, imgFace_height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = Constants.GetPaint();
        // Converts the on-screen bound plus the drag offset back to image pixels. For example,
        // left 100, delta 20 and scale 0.5 give 240. right and bottom are read as width and
        // height.
        float xR = (transformBound.left + transformDelta.x) / scale;
        float yR = (transformBound.top + transformDelta.y) / scale;
        paint.setColor(Color.WHITE);
        RectF rectF = new RectF(xR, yR, xR + transformBound.right/scale, yR + transformBound.bottom/scale);
        canvas.drawBitmap(imgFace, null, rectF, paintScreen);
        return bitmap;
    }

    private void getUpdateDataResize() {

        // Bitmap.createBitmap rejects a zero width or height, so a view that is not yet measured
        // falls back to 1x1.
        if (screenWidth == 0 || screenHeight == 0) {
            screenWidth = screenHeight = 1;
        }

        getResizeImgFace(paramShot.valueParamShot.grayscale);

        // Centres the resized face; for example, screen 1080 and face 1000 give 40. The value is
        // negative when the face is larger than the screen.
        coordImgFace.x = (screenWidth - resizeImgFace.getWidth()) / 2;
        coordImgFace.y = (screenHeight - resizeImgFace.getHeight()) / 2;

        imgFaceOnScreen = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        imgFaceOnScreen.eraseColor(Color.WHITE);
        rotateImgFace();
    }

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
        // lastTime is a counter advanced by 100 per step, not a clock. moveBrush sets it back to 0
        // when the touch moves 3 or more pixels, so the stamp is added only after about 500 ms
        // without such a move.
        if (lastTime < 500) {
            handler.postDelayed(runStamp, 100);
            lastTime += 100;
        } else {
            addSourceStamp();
        }
    }

    private void setMarkersShot(CoordMarker[] coordMarker) {
        // Entries 0 to 3 supply the left x, top y, right x and bottom y. Only bCoord is read, and
        // the array needs at least four entries.
        int xB =coordMarker[0].bCoord + sizeMarker;
        int yB =coordMarker[1].bCoord + sizeMarker;
        int xE =coordMarker[2].bCoord + sizeMarker;
        int yE =coordMarker[3].bCoord + sizeMarker;
        paramShot.setMarkerStructure(xB, yB, xE, yE);
    }

    private boolean setImageClothes(String path) {
        if(this.pathImageClothes.equals(path))
            return false;

        this.pathImageClothes = path;
        if(imgClothes!=null)
            imgClothes.recycle();

        if(pathImageClothes.equals("*"))
            return false;

        boolean is_has = new File(pathImageClothes).exists();

        if(!is_has)
            return true;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathImageClothes, options);

            float maxSize=768;

            int width=options.outWidth,height=options.outHeight;
            float scaleSize = maxSize/width;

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

        // touchCoord stays in scrolled, zoomed view space; from here on x and y are unzoomed.
        x = Math.round(x / zoomX);
        y = Math.round(y / zoomX);

        if(mode==ModifyMode.STAMP_MODE) {
            if(changedTouchCoord) {
                if(actionStamp) {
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

        if(movedSelection()) {
            // The path moves in zoomed view space; currentSelectionNoZoom is not offset here.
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

        if(selectionMode()) {
            // In selection mode brushCoord is kept zoomed, so it is divided back before comparing.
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


        if (mode == ModifyMode.BRUSH_MODE) {
            int px = Math.abs(x - brushCoord.x);
            int py = Math.abs(y - brushCoord.y);
            float radius=mBrush.sizeBrush / 2;
            // The path grows only after a move of more than half the brush size on one axis.
            // Ending each curve at the midpoint, with the previous point as control, smooths the
            // stroke.
            if (px > radius || py > radius) {
                mBrush.path.quadTo(brushCoord.x, brushCoord.y, (x + brushCoord.x) / 2, (y + brushCoord.y) / 2);
                brushCoord.x=x; brushCoord.y=y;
                invalidate();
            }
        }
    }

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

    private void moveClothes(MotionEvent event) {
        if (!touchEvent) return;

        int x = Math.round((event.getX()+ getScrollX()) / zoomX);
        int y = Math.round((event.getY()+ getScrollY()) / zoomX);

        if(posTouch.x!=x || posTouch.y!=y) {
            int dx = x - posTouch.x;
            int dy = y - posTouch.y;
            // Only left and top move, because right and bottom hold the size.
            rectClothes.left += dx;
            rectClothes.top += dy;
            posTouch.x=x;
            posTouch.y=y;
            invalidate();
        }
    }

    private void rotateImgFace() {

        if(imgFaceOnScreen==null)
            return;

        // Flip requests are one-shot. Each is applied to resizeImgFace once and stays in it, so
        // the flag is cleared here.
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
}
