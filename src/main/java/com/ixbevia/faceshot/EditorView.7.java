package com.ixbevia.faceshot;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.ixbevia.faceshot.ModifyData.Brush;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.ModifyData.Selection;
import java.util.List;

public class EditorView extends View{

	private Bitmap imgFaceOnScreen, imgBlurRes;
	
	float COLUMN_GRID = 5f;
	int COLOR_GRID = 0x30000000;
	
	int format_mode = 0;

	private Paint paintScreen;

	boolean animZoom = false;
	private boolean modifyMode = false;
	private ModifyMode mode;
	private Bitmap imgStamp;
	private int screenWidth, screenHeight;
	private int selectionColor = Color.WHITE;
	int imgFace_height;
	private boolean needUpdate = false;
	private List<Brush> brush;
	private Paint brushPaint;
	private int typeSelection = 0;
	private boolean touchEvent, portraitMode;
	private Selection currentSelection, currentSelectionNoZoom;
	private int layer = 0;
	private Bitmap imgClothes;
	private RectF rectClothes;
	private boolean needDrawClearSelection = false;
	private boolean pipetteAction;
	private boolean globalTouch = false, needDrawNewStamp = false;
	private float scale, 
				  zoomX = 1;
	private Point coordImgFace,
				  brushCoord = new Point(0,0);
	
	private boolean actionStamp = false, 
			        processStamp = false;
	
	/* Editor view */
	private ParamShot paramShot;
	Rect rectShot;
	private boolean updateParentSize = false;
	private Bitmap resizeImgFace;
	private Bitmap imgMarkerVertT, imgMarkerVertB;
	private Bitmap imgMarkerHorzL, imgMarkerHorzR;

	private int sizeMarker, indexSelMarker;
	private CoordMarker[] coordMarker;
	/**
	 * Marker span in image pixels; -1 means not set.
	 */
	class CoordMarker{
		int bCoord = -1;
		int eCoord = -1;

		public CoordMarker(){}
	}
	
	private String mFileName;
	private int mScrRotate;
	private Matrix matrix;
	private boolean needLoadImgFace;
	private boolean needClear = false;
	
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
				// For 90 and 270 the width becomes the height after rotating.
				int sizeSrc = (mScrRotate != 90 && mScrRotate != 270) ? outHeight : outWidth;
				matrix.reset();
				matrix.postRotate(mScrRotate);
				float maxHeight = 1024;
				// Decodes at roughly 1024 px along the side that becomes the height. Example: 4096
				// gives 4, 1500 gives 1.
				options.inSampleSize = Math.round(sizeSrc / maxHeight);
				options.inJustDecodeBounds = false;
				Bitmap bmpDecoded = Bitmap.createBitmap(BitmapFactory.decodeFile(mFileName, options));
				Bitmap bmpRotated = Bitmap.createBitmap(bmpDecoded, 0, 0, bmpDecoded.getWidth(), bmpDecoded.getHeight(), matrix, false);
				
				// crop the center of the rotated image to 768x1024
				bmpFace = Bitmap.createBitmap(768, 1024, Bitmap.Config.ARGB_8888);
				bmpFace.eraseColor(Color.WHITE);
				Paint paint = Constants.GetPaint();
				Canvas canvas = new Canvas(bmpFace);
				// Source width for a 3:4 crop of the full height. Example: rotated 1224x1024 gives
				// cropWidth 768 and cropLeft 228.
				int cropWidth = Math.round((float) bmpRotated.getHeight() * 768 / maxHeight);
				int cropLeft = Math.round(((float) bmpRotated.getWidth() - cropWidth) / 2f);
				canvas.drawBitmap(bmpRotated, 
						new Rect(cropLeft, 0, bmpRotated.getWidth() - cropLeft, bmpRotated.getHeight()), 
						new Rect(0, 0, 768, 1024), paint);
				bmpRotated.recycle();
			}
			
			// Must be read before setImgFace and getScaleValue change imgFace_height and scale,
			// since it is the old on-screen height the markers were placed against.
			int prevHeight = Math.round(imgFace_height * scale);
			setImgFace(bmpFace);
			scale = getScaleValue();
			getUpdateDataResize();
			updateTransformImages();
			
			// rescale the horizontal markers to the new image height
			float kHeight = (float) resizeImgFace.getHeight() / prevHeight;
			for (int k = 0; k < 3; k++) {
				// bCoord + sizeMarker is the marker centre; the centre is scaled, then turned back
				// into a start. Example: bCoord 90, sizeMarker 10, kHeight 1.5 gives centre 100 to
				// 150, so bCoord 140.
				coordMarker[k].bCoord = Math.round((coordMarker[k].bCoord + sizeMarker) * kHeight) - sizeMarker;
			}
			for (int k = 0; k < 3; k++) {
				coordMarker[k].eCoord = coordMarker[k].bCoord + sizeMarker * 2;
			}
			coordMarker[3].bCoord = resizeImgFace.getWidth() / 2 - sizeMarker;
			coordMarker[3].eCoord = coordMarker[3].bCoord + sizeMarker * 2;
			
			setDefaultMarkers();
			// bmpFace is recycled here, so nothing set up above may keep drawing from it.
			bmpFace.recycle();
			invalidate();
			return true;
		}
		
		// Without a screen size the load is deferred: arguments are kept and false is returned.
		needLoadImgFace = true;
		this.mScrRotate = mScrRotate;
		this.mFileName = mFileName;
		return false;
	}
	
	 @Override
	 protected void onDraw(Canvas canvas) {
		if (needClear) {
			int defaultColor = Color.alpha(0);		
			canvas.drawColor(defaultColor);
			return;
		}
		if (updateParentSize) return;
		if (imgFaceOnScreen == null) return;
		if (animZoom) {
			// This copy is put back as imgFaceOnScreen before returning, so anything the calls
			// below paint into imgFaceOnScreen lasts only for this frame.
			Bitmap imgAlphaScreenData = Bitmap.createBitmap(imgFaceOnScreen);
			drawImgClothes();
			canvas.drawBitmap(imgFaceOnScreen, matrix, paintScreen);
			drawClosedSelection(canvas);
			
			imgFaceOnScreen = imgAlphaScreenData;	
			return;
		}
		if (modifyMode) {
			
			Rect rectZoom = new Rect(0, 0, Math.round(getZoomWidth()), Math.round(getZoomHeight()));
			Canvas c = new Canvas(imgFaceOnScreen);
			Bitmap imgAlphaScreenData;
			
			// STAMP
			if (mode == ModifyMode.STAMP_MODE) {								

				int pointX, pointY;
				// brushCoord is scaled by zoomX to land on the zoomed image.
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
					// One-shot commit of the stamp into the face bitmap, after which imgStamp is
					// recycled.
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
				
				// One-shot flag: the clear is applied once, then only redrawn.
				if (needDrawClearSelection) {
					needDrawClearSelection = false;
					if (layer == 0) {	
						if (currentSelection != null){
							paintScreen.setColor(selectionColor);
							paintScreen.setStyle(Paint.Style.FILL);
							c.drawPath(currentSelectionNoZoom.path, paintScreen);
							
							// Retake the snapshot after filling, so the restore at the end keeps
							// the fill instead of undoing it.
							imgAlphaScreenData.recycle(); 
							imgAlphaScreenData = Bitmap.createBitmap(imgFaceOnScreen);
							paintScreen.setColor(Color.WHITE);
						}						
					}
					if (layer == 1) {				
						if (visibleClothes()) {		
							// Maps screen coordinates to clothes-bitmap pixels. Example: clothes
							// 600 px wide, rectClothes.right 300 gives 2.
							float fScale = imgClothes.getWidth() / rectClothes.right;
							
							Path mPath = new Path(currentSelectionNoZoom.path);
							Matrix mMatrix = new Matrix();
							mMatrix.postScale(fScale, fScale);
							
							mPath.transform(mMatrix);
					
							RectF r = new RectF();
							mPath.computeBounds(r, true);
							mPath.offset(-r.left, -r.top);
							// Together with the previous offset this shifts the path by about
							// -rectClothes.left and -rectClothes.top in bitmap pixels.
							mPath.offset(Math.round(r.left - (rectClothes.left * fScale)), Math.round(r.top - (rectClothes.top * fScale)));
							Paint paint = Constants.GetPaint();
							paint.setStyle(Paint.Style.FILL);
							// SRC_OUT with a transparent source clears the clothes pixels under
							// the path.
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
				// First frame after a brush touch ends: the last stroke is drawn again, scaled by
				// scale.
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
					
					// Retake the snapshot so the committed stroke survives the restore at the end
					// of onDraw.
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
			
			// Shot rectangle in screen coordinates; the clamped copy is used only for the undimmed
			// area and the grid.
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
			
			// Dim the whole screen, then redraw the shot area at full brightness.
			paintScreen.setARGB(170, 0, 0, 0);
			canvas.drawRect(0, 0, screenWidth, screenHeight, paintScreen);
			paintScreen.setARGB(255, 255, 255, 255);
		
			canvas.drawBitmap(imgFaceOnScreen, destRect, destRect, paintScreen);
			
			if (paramShot.valueParamShot.corner>0) {
				RectF rArc = new RectF();
				paintScreen.setStyle(Paint.Style.FILL);
				paintScreen.setARGB(255, 255, 255, 255);
				float hBottom = rectShot.bottom - rectShot.top;
				// Scales sizeCorner from the shot height in the parameters to its height on
				// screen. Example: height 400 drawn 200 px high, sizeCorner 40 gives 20.
				float kH = hBottom/paramShot.valueParamShot.height;
				int sizeCorner = (int) (paramShot.valueParamShot.sizeCorner * kH);
				switch (paramShot.valueParamShot.corner) {
				case 1:
					rArc.set(
						rectShot.left - sizeCorner, 
						rectShot.bottom - sizeCorner, 
						rectShot.left + sizeCorner, 
						rectShot.bottom + sizeCorner);
					// Quarter circle centred on the bottom-left corner, sweeping the quadrant
					// inside the shot.
					canvas.drawArc(rArc, 270f, 90f, true, paintScreen);
				break;
				case 2:
					rArc.set(
						rectShot.right - sizeCorner, 
						rectShot.bottom - sizeCorner, 
						rectShot.right + sizeCorner, 
						rectShot.bottom + sizeCorner);
					// Quarter circle centred on the bottom-right corner, sweeping the quadrant
					// inside the shot.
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
					// The blur image is stretched into a strip sizeCorner high along the bottom
					// edge.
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
					
				// Lines pass through marker centres; markers 0 to 2 are offsets in y, marker 3 in
				// x, relative to coordImgFace.
				int point1 = coordMarker[0].bCoord + sizeMarker + coordImgFace.y;
				Path mPath = new Path();
				mPath.reset();
				
				mPath.moveTo(0, point1);
				mPath.lineTo(getWidth(), point1);
					
				drawDotPath(mPath, canvas, (byte) 1);
					
				// The middle line is shown only when marking is 1.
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
				
				// -1 and 4 draw no marker handles.
				if ((indexSelMarker != -1) && (indexSelMarker != 4)){
					
					if (indexSelMarker == 3) {
						int offset;
						// In portrait the bottom handle is raised by 36 dp.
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
}
