package com.ixbevia.faceshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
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
import java.util.ArrayList;
import java.util.List;

public class EditorView extends View {

	private boolean modifyMode = false;
	boolean animZoom = false;
	boolean updateScale = false;
	private int brushColor = Color.WHITE;
	int sizeBrush;

	// list of brush
	private List<Brush> brush;
	private List<Stamp> listStamp;
	private int sizeStamp;
	private List<RecordClothes> listClothes;
	private List<Selection> listSelection;
	private Selection currentSelection;
	private Selection currentSelectionNoZoom;
	private ModifyMode mode;
	private int screenWidth;
	private int screenHeight;
	private Bitmap imgClothes;
	private int selectionColor = Color.WHITE;
	private int scaleClothesPercent = 0;
	private float scaleClothes = 1;
	private String pathImageClothes = "*";
	private boolean needUpdateClothesData = false;
	boolean closedPath = false;
	List<Point> selectionPoint = new ArrayList<>();
	private int typeSelection = 0;
	private int layer = 0;
	private boolean needUpdateSelection = false;
	private boolean changedSelection = false;
	private boolean touchEvent;

	Paint paintClothes;
	private RectF rectClothes;
	private Point sizeClothes;
	private PointF posClothes;

	private boolean globalTouch = false;

	private int topMargin = 0;
	// -------- PRIVATE VARIABLE --------
	private ParamShot paramShot;
	private int order = 0;
	private boolean isShow;
	public boolean NoTouch;

	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private ScaleGestureDetector scaleGestureDetector;
	private int mRotateCorner;

	private Paint paintScreen;
	private Paint brushPaint;
	private Bitmap imgFace;
	int imgFace_width;
	int imgFace_height;
	private Bitmap imgFaceOnScreen;
	private Bitmap linzaImg;

	// -------- Resize imgFace + clothes --------
	private float scale;
	private Point bounds = new Point();

	// -------- Actions --------
	private boolean transformImgFace = false;
	int sizeBrushPanel;
	private int sizeStampPanel = 5;

	// image Blur for Stamp
	private Bitmap imgBlurStamp;
	private Bitmap imgStamp;

	// -------- Color Picker -------
	private boolean pipetteAction;

	// -------- Draw Cache -------
	private boolean saveChangedImgFace = false;
	private boolean needClear = false;

	private boolean dragMarker;
	private boolean portraitMode;
	private float zoomX = 1f;

	private boolean actionStamp = false;
	private boolean processStamp = false;
	Bitmap targetBitmap;
	Bitmap tempBitmap;

	OnChangeScaleClothesListener mChangeScaleClothesListener;
	OnChangeLayerClothesListener mChangeLayerClothesListener;

	Context mContext;

	/**
	 * Implemented by parents who need to know when the user changed layer
	 */
	public interface OnChangeLayerClothesListener {
		public void ChangeLayerClothes(int layer);
	}

	/**
	 * Implemented by parents who need to know when the user changed scale
	 */
	public interface OnChangeScaleClothesListener {
		public void ChangeScaleClothes(int scale, boolean black);
	}

	int format_mode = 0;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Format modes 2 and 3 turn touch off entirely. Returning false lets the event pass on to
		// the parent.
		if (format_mode == 2 || format_mode == 3)
			return false;
		
		// Cached bitmaps are dropped on every release in the drawing modes. This runs before the
		// animZoom and NoTouch checks, so it happens even when the rest of the gesture is ignored.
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
		// An active face transform takes every touch, whatever the current mode.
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

			// Masking with 255 gives the same value as getActionMasked(). Here 0 is ACTION_DOWN,
			// so a new touch stops a running fling.
			int action2 = (event.getAction() & 255);
			if (action2 == 0 && !this.scroller.isFinished()) {
				this.scroller.abortAnimation();
			}
			if (event.getPointerCount() == 1) {
				// On a one-finger ACTION_UP (1), the scroll snaps back into range. If the zoomed
				// image is no larger than the view, it is centred. Otherwise it is clamped to
				// 0..zoomSize-viewSize: with zoom width 1500, view 1000 and scrollX 600, it eases
				// back to 500.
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

		// Clothes mode consumes touches even when no clothes image is loaded.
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

		// The pipette uses the brush handlers in any mode not handled above.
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

		// Any other mode, such as FORMAT_MODE, reaches the gesture detector and the marker touch
		// handlers.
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

	/**
	 * Requires saveMarkersData() to have run first; otherwise savedMarkers is null.
	 */
	public void restoreMarkersData() {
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
		getUpdateDataResize();
		updateTransformImages();
		if (modifyMode) {
			// scale must be restored before the on-screen image is rebuilt. A zoom of exactly 1 is
			// re-centred, and any other zoom gets its saved scroll back.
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

	// save markers data
	private CoordMarker[] savedMarkers;

	public void rotateFace(int corner) {
		// Repeating the current corner does nothing. The image is only redrawn while isShow is
		// set.
		if (this.mRotateCorner == corner)
			return;
		this.mRotateCorner = corner;
		if (isShow) {
			rotateImgFace();
			invalidate();
		}
	}

	private ScaleZoomStructure dataScaleZoom;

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
	 * Burns all edits into imgFace in element order. Brush strokes are type 0, selections type 1
	 * (only layer 0 is drawn), stamps type 2. elements is cleared afterwards so the same edits are
	 * not applied twice.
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
			// rectClothes.right and bottom hold width and height, not edges. Dividing by scale
			// maps screen to image pixels: with scale 2, left 100 and width 300 become left 50 and
			// right 200.
			rf.left = rectClothes.left / scale;
			rf.top = rectClothes.top / scale;
			rf.right = rf.left + rectClothes.right / scale;
			rf.bottom = rf.top + rectClothes.bottom / scale;
			cv.drawBitmap(imgClothes, null, rf, paintClothes);

			deleteClothes(false);
		}
		imgFaceOnScreen.recycle();

		imgFaceOnScreen = null;
		// The screen bitmap is recreated at view size on a white background before the face is
		// resized and rotated onto it.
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

	public void setBrushMode(ModifyMode mode) {
		if (mode == ModifyMode.BRUSH_MODE || mode == ModifyMode.CLOTHES_MODE
				|| mode == ModifyMode.STAMP_MODE) {
			removeCurrentSelection();
		}

		if (mode == ModifyMode.SCROLL_MODE)
			pipetteAction = false;

		// Picking the mode that is already active toggles back to SCROLL_MODE.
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

	OnChangeMarkersListener mChangeMarkersListener;

	/**
	 * Implemented by parents who need to know when the user changed markers
	 */
	public interface OnChangeMarkersListener {
		public void ChangeMarkers();
	}

	public void setChangeMarkersListener(OnChangeMarkersListener listener) {
		this.mChangeMarkersListener = listener;
	}

	public void setClothesScale(int scale) {
		if (imgClothes == null)
			return;
		this.scaleClothesPercent = scale;
		// The percentage is an offset from 100%: 20 gives 1.2 and -50 gives 0.5. The size always
		// comes from sizeClothes, so repeated calls do not compound.
		this.scaleClothes = (100 + scaleClothesPercent) / 100F;

		if (imgClothes != null) {
			float newWidth = sizeClothes.x * scaleClothes;
			float newHeight = sizeClothes.y * scaleClothes;
			// Half of the size change is moved to the position so the centre stays put. Width 200
			// growing to 240 gives midX = 20, so left moves 20 to the left.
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
		// Each marker is a band of ±sizeMarker around its line. The indices are 0 top, 1 middle, 2
		// bottom and 3 horizontal.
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
		this.sizeBrushPanel = ms.sizeBrush;
		this.brushColor = ms.color;
		selectionColor = ms.selectionColor;
		brush = ms.brush;
		mode = ms.mode;
		// Clothes are only restored when both saved bounds are non-zero.
		if (ms.bounds.x != 0 && ms.bounds.y != 0) {
			setImageClothes(ms.pathImageClothes);
			posClothes = ms.posClothes;
			scaleClothesPercent = ms.scaleClothes;
			bounds = ms.bounds;
			needUpdateClothesData = true;
		}
		listStamp = ms.listStamp;
		listClothes = ms.listClothes;
		// The records are shared with ms and scaled in place to screen units. Passing the same
		// records in again scales them a second time.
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
		Bitmap origin = BitmapFactory.decodeResource(getResources(),
				R.drawable.face_clothes);
		// Scale that maps the drawable's width to 768: a 1536-wide drawable gives 0.5.
		float scaleDraw = 768f / origin.getWidth();
		// Clearing calculated forces the markers to be recalculated.
		paramShot.calculated = false;
		paramShot.markerStructure.setDefaultValue(scaleDraw);
		paramShot.updateRectShot();
		calculateMarker();
		invalidate();
	}

	public void setImgFace(Bitmap img) {
		needClear = false;
		try {
			imgFace_width = img.getWidth();
			imgFace_height = img.getHeight();
			// A mutable ARGB_8888 copy lets saveModifyImgFace draw onto it with a Canvas. Any
			// failure, including a null img, goes to GetImageFaceIsNull().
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
			// Leaving modify mode discards every edit. These lists must already be non-null.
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
		// The old grayscale flag is read before the new values replace it, so a change can be
		// detected.
		boolean gxm = this.paramShot.valueParamShot.grayscale;
		this.paramShot.setValueParamShot(paramShot);
		if (isShow) {

			if (paramShot.grayscale != gxm) {
				getResizeImgFace(paramShot.grayscale);
				// setRotateStructure sets these counters to 2 when flipped and 1 otherwise. An
				// even count raises the flip flag again before rotateImgFace runs on the newly
				// resized image.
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
		this.portraitMode = state;
		topMargin = 0;
		if (portraitMode) {
			topMargin = convertDPtoPX(56);
		}
	}

	private boolean flipHorz;
	private boolean flipVert;

	private int processFlipHorz, processFlipVert;

	public void setRotateStructure(RotateStruct rotateStruct) {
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
		// Runs before the field changes, so changeSelectionColor still sees the old color.
		changeSelectionColor();
		this.selectionColor = color;

	}

	public void setSelectionType(int type) {
		// Also throws away any selection polygon in progress.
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
		// Only the first non-zero size is taken; later calls are ignored.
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

		// The blur image is loaded before stamp mode becomes active.
		loadImgBlurStamp();

		mode = ModifyMode.STAMP_MODE;
		processStamp = false;
		actionStamp = false;

	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {

		// With no face image the view skips even the super call. ResizeView only runs on a real
		// size change.
		if (imgFace == null)
			return;
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			ResizeView();
		}

	}

	/**
	 * One edit in drawing order. type picks the list (0 brush, 1 selection, 2 stamp) and index
	 * points into it.
	 */
	class Element {
		public Element(byte type, int order, int index) {
			super();
			this.type = type;
			this.order = order;
			this.index = index;
		}

		public byte type;
		public int order;
		public int index;
	}

	private Element[] elements;

	class CoordMarker {
		/**
		 * -1 marks an unset begin or end coordinate.
		 */
		int bCoord = -1;
		int eCoord = -1;

		public CoordMarker() {
		}
	}

	private CoordMarker[] coordMarker;
	private int sizeMarker;
	private int indexSelMarker;

}
