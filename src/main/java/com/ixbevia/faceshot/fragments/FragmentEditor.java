/*
 * Hosts the photo editing screen: it inflates an EditorView with its tool panels (brush, clothes,
 * selection, stamp, rotate, transform, modify) and forwards most calls straight to that
 * EditorView. The fragment itself keeps only panel visibility, button images and a few small
 * settings. Two extra layers, a background cleaner and a face tuner, are inflated into layoutMain
 * on demand and detached after their slide-out animation, so their view fields are null while the
 * layer is closed. Their settings live in the int arrays cleanerData and tunerData, which survive
 * recreation through the saved instance state. Undo stacks handed in before a layer exists are
 * buffered and replayed once it is added. onCreateView must run before any other method, because
 * nearly all of them dereference views it looks up.
 */
package com.ixbevia.faceshot.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixbevia.faceshot.CheckedButton;
import com.ixbevia.faceshot.CleanerView;
import com.ixbevia.faceshot.ClothesActivity;
import com.ixbevia.faceshot.EditorView;
import com.ixbevia.faceshot.FaceTuner.FaceTunerView;
import com.ixbevia.faceshot.MainActivity;
import com.ixbevia.faceshot.MarkerStructure;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.ModifyData.ModifyStruct;
import com.ixbevia.faceshot.ParamShotStructure;
import com.ixbevia.faceshot.R;
import com.ixbevia.faceshot.RotateStruct;
import com.ixbevia.faceshot.TrackBar;
import com.ixbevia.faceshot.colordialog.ColorDialog;
import com.ixbevia.faceshot.panels.PanelStamp;
import com.ixbevia.faceshot.panels.PanelTransform;

import java.util.Stack;

/**
 * Back presses routed here from MainActivity reach onBackPressed, which lets the editor undo a
 * step before the activity handles the press itself.
 */
public class FragmentEditor extends Fragment implements MainActivity.OnBackPressedListener {
    /**
     * Request code used when the add-clothes button starts ClothesActivity through the host
     * activity, so the activity receives the picker's result under this code.
     */
    public final int REQUEST_CODE_CLOTHES = 101;
    /**
     * Callback fired after buffered cleaner history has been handed to a newly attached
     * CleanerView and the buffer has been emptied.
     */
    public interface OnClearSavedHistory {
        void ClearSavedHistory();
    }
    /**
     * Callback fired by UpdateHistoryTuner on every call, whether or not a tuner view exists at
     * that moment.
     */
    public interface OnClearSavedHistoryTuner {
        void ClearSavedHistory();
    }
    /**
     * Set from Constants.portraitOrientation in onCreateView; the slide animations read
     * portraitOrientation instead.
     */
    boolean portrait;
    SeekBar seekbarSizeEraser;
    TextView textviewSizeEraser;
    ImageView imageBackBrush, imageBackClothes, imageBackStamp;
    ImageButton toggleBrush, toggleClothes;
    View viewBrushColor, viewSelectionColor, viewBgColor;
    SeekBar seekbarBrushSize;
    LinearLayout layoutBrushSettings, layoutSelection, layoutClothes, layoutToolButtons;
    private TableRow panelRotate, panelTransform;
    ImageButton buttonRotateHorz, buttonRotateVert;
    ImageButton buttonStamp;
    ImageButton buttonSelectionLayer;
    ImageButton buttonPipetteBrush;
    ImageButton buttonAddClothes, buttonDelClothes;
    ImageButton buttonPipetteSelection;
    ImageButton buttonSelectionBox, buttonSelectionPolygon;
    ImageButton buttonCutSelection;
    /**
     * buttonLayerTrans, buttonMagic, buttonEraser and buttonLayer come from the cleaner layout and
     * buttonEraserTuner from the tuner layout. They stay null until GetCleanerViews or
     * GetTunerViews runs, and still point to detached views after the layer is removed.
     */
    CheckedButton buttonLayerTrans, buttonMagic, buttonEraser, buttonLayer, buttonEraserTuner;
    private FrameLayout layoutMain;
    private FrameLayout panelModify;
    private PanelTransform panel_Transform;
    /**
     * Current tool mode, set by the brush, selection and stamp buttons and by setDataMode. The
     * color listener reads it to decide whether a picked color goes to the brush or to the
     * selection swatch. The clothes toggle leaves it unchanged.
     */
    private ModifyMode mode = ModifyMode.FORMAT_MODE;
    private EditorView editorView;
    private TrackBar trackBar;
    private TrackBar trackBarClothes;
    TrackBar trackbarTransform;
    private View viewLayout;
    OnClearSavedHistory mOnClearSavedHistory;
    OnClearSavedHistoryTuner mOnClearSavedHistoryTuner;
    /**
     * Each flag mirrors the on or off image of its button. The select methods keep flag and image
     * in step, and the click handlers read the flags to compute the toggled state.
     */
    private boolean selButtonSelectionLayer = false;
    private boolean selButtonSelectionBox = false;
    private boolean selButtonSelectionPolygon = false;
    private boolean selButtonPipetteBrush = false;
    private boolean selButtonPipetteSelection = false;

    /**
     * Relays marker changes reported by the EditorView to the listener registered through
     * setChangedMarkersListener.
     */
    public interface OnChangedMarkersListener {
        void ChangedMarkers();
    }
    OnChangedMarkersListener mChangedMarkersListener;

    public void setChangedMarkersListener(OnChangedMarkersListener l) {
        mChangedMarkersListener = l;
    }

    /**
     * Starts the attention animation on the cut-selection button; it is paused while a selection
     * is being moved and restarted when the move ends.
     */
    void startAnimationButtonSelection() {
        buttonCutSelection.startAnimation(Constants.GetAnimationButtonSelected(70));
    }

    void stopAnimationButtonSelection() {
        buttonCutSelection.clearAnimation();
    }

    /**
     * Also puts the selection layer button back to its low state, so the next selection starts on
     * the lower layer.
     */
    public void hideButtonCutSelection() {
        buttonSelectionLayer.setVisibility(View.GONE);
        buttonCutSelection.setVisibility(View.INVISIBLE);
        stopAnimationButtonSelection();
        selectButtonSelectionLayer(false);
    }

    public void AnimateSelectBox(int x, int y) {
        editorView.AnimateSelectBox(x, y);
    }

    public void AnimateMoveMarker(int x, int y) {
        editorView.AnimateMoveMarker(x, y);
    }

    public void SetOnClearHistoryTuner(OnClearSavedHistoryTuner listener) {
        mOnClearSavedHistoryTuner = listener;
    }

    public void SetOnClearHistory(OnClearSavedHistory listener) {
        mOnClearSavedHistory = listener;
    }

    /**
     * Magnifier image shared by both layers; GetCleanerViews and GetTunerViews each rebind it to
     * the copy inside their own inflated layout.
     */
    ImageView targetView;
    View panelCleaner;
    View layoutCleaner;
    View layoutTuner;
    View panelTuner;
    CleanerView cleanerView;
    FaceTunerView faceTunerView;
    ProgressBar progressTuner;
    // [0] eraser mode, [1] background color, [2] eraser size, [3] layer, [4] transparent layer
    int[] cleanerData;
    // [0] transparency, [1] eraser mode, [2] eraser size
    int[] tunerData;
    TextView textTransparencyTuner, textSizeEraserTuner;
    ImageView viewTransparencyTuner;
    SeekBar seekbarTransparencyTuner, seekbarSizeEraserTuner;
    /**
     * Tuner undo history waiting for a FaceTunerView; null when nothing is pending.
     */
    private Stack<Pair<Path, Paint>> tunerStack;
    /**
     * Cleaner undo history waiting for a CleanerView; null when nothing is pending.
     */
    private Stack<Pair<Pair<Path, Paint>, Bitmap>> cleanerStack;
    /**
     * Private mutable copy of the tuner's saved image, consumed and set back to null by
     * SetRetouchImage.
     */
    Bitmap imageSavedTuner;
    /**
     * Backup of cleanerData, written by SaveCleanerData and copied back by RestoreCleanerData; it
     * uses the same five-slot layout.
     */
    int[] prevCleanerData = new int[5];
    /**
     * Opaque white until setDataMode or the color dialog overwrites it; selectionColor follows the
     * same rule.
     */
    int brushColor = 0xFFFFFFFF;
    int selectionColor = 0xFFFFFFFF;
    /**
     * Chooses the axis of every slide animation: true slides panels along y from above, false
     * along x from the left. It stays true until setOrientation runs.
     */
    boolean portraitOrientation = true;

    /**
     * Replays a buffered cleaner history into the current CleanerView. Without a CleanerView
     * nothing happens, so a stack set earlier waits for AddCleanerBGLayer. With a view present,
     * the buffer is dropped afterwards even when it was empty, so the same history is never
     * applied twice.
     */
    private void UpdateHistoryCleaner() {
        if(cleanerView != null) {
            if (cleanerStack != null) {
                if (cleanerStack.size() > 0) {
                    cleanerView.SetHistory(cleanerStack);
                    cleanerStack.clear();
                    if (mOnClearSavedHistory != null)
                        mOnClearSavedHistory.ClearSavedHistory();
                }
                cleanerStack = null;
            }
        }
    }

    /**
     * Prepares an attached tuner in a fixed order: first the editor's current face image, then the
     * saved retouch image (cleared once used), then any buffered strokes. When the saved image is
     * null, SetRetouchImage shows the tuner's progress bar instead.
     */
    private void UpdateHistoryTuner()
    {
        if(FaceTunerNotNull()) {
            SetImageTuner();
            SetRetouchImage(imageSavedTuner);
            if (tunerStack != null) {
                if (tunerStack.size() > 0) {
                    faceTunerView.SetHistory(tunerStack);
                    tunerStack.clear();
                }
                tunerStack = null;
            }
        }
        // Runs even when no tuner view exists, so the listener is notified on every call.
        if (mOnClearSavedHistoryTuner != null)
            mOnClearSavedHistoryTuner.ClearSavedHistory();
    }

    /**
     * Slides the tuner panel in over 250 ms, from above by its own height in portrait or from the
     * left by its own width in landscape. In the animated case the panel becomes visible only when
     * the animation ends. The panel must already be measured, which is why AddFaceTuner calls this
     * from a layout listener.
     */
    private void ShowFaceTuner(boolean flAnimation) {
        // The tuner passes mode 4; the cleaner passes 3, transform 1 and rotate 2, and every hide
        // path passes 0.
        editorView.SetRTMode(4);
        Animation anim;
        if(portraitOrientation)
            anim = new TranslateAnimation(0, 0,
                    -panelTuner.getHeight(), 0);
        else
            anim = new TranslateAnimation(-panelTuner.getWidth(), 0,
                    0, 0);
        anim.setDuration(250);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                panelTuner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if(flAnimation)
            panelTuner.startAnimation(anim);
        else
            panelTuner.setVisibility(View.VISIBLE);
    }

    /**
     * Same slide-in as ShowFaceTuner, applied to the cleaner panel. It first pushes the editor's
     * face image into the CleanerView so the cleaner has an image to work on.
     */
    private void ShowViewCleaner(boolean flAnimation) {
        editorView.SetRTMode(3);
        SetImageCleaner();
        Animation anim;
        if(portraitOrientation)
            anim = new TranslateAnimation(0, 0,
                    -panelCleaner.getHeight(), 0);
        else
            anim = new TranslateAnimation(-panelCleaner.getWidth(), 0,
                    0, 0);
        anim.setDuration(250);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                panelCleaner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if(flAnimation)
            panelCleaner.startAnimation(anim);
        else
            panelCleaner.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates the cleaner layer, attaches it on top of layoutMain and replays any buffered
     * history. It then waits for the first layout pass, so the panel has a real height or width
     * before the slide-in offset is taken. Calling it twice without RemoveCleanerBGLayer attaches
     * a second layer and replaces the field references with the new one.
     */
    public void AddCleanerBGLayer(final boolean flAnimation)
    {
        GetCleanerViews();
        layoutMain.addView(layoutCleaner);
        UpdateHistoryCleaner();
        final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so that it fires once; otherwise every later
                // layout of the layer would restart the slide-in.
                layoutCleaner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ShowViewCleaner(flAnimation);
            }
        };
        layoutCleaner.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    /**
     * Tuner counterpart of AddCleanerBGLayer. Here the layout listener is registered before the
     * layer is attached, and the history is replayed after attaching.
     */
    public void AddFaceTuner(final boolean flAnimation) {
        GetTunerViews();
        final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutTuner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ShowFaceTuner(flAnimation);
            }
        };
        layoutTuner.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        layoutMain.addView(layoutTuner);
        UpdateHistoryTuner();
    }

    /**
     * Hands the tuner's current result to the editor as an applied modification; does nothing when
     * no tuner layer is open.
     */
    public void AddTuner()
    {
        if(FaceTunerNotNull())
            editorView.AddModifyImage(faceTunerView.GetTunerImage());
    }

    /**
     * Same as AddTuner, for the cleaner's result.
     */
    public void AddCleaner()
    {
        if(cleanerView != null)
            editorView.AddModifyImage(cleanerView.GetCleanerImage());
    }


    /**
     * Detaches the cleaner layer and drops the CleanerView reference. The null checks elsewhere
     * rely on that null to tell that the layer is gone.
     */
    public void RemoveCleaner()
    {
        layoutMain.removeView(layoutCleaner);
        cleanerView = null;
    }

    /**
     * Closes the cleaner. The editor mode returns to 0, the cleaner tools are switched off, its
     * data is cleared and the panel slides out the way it came in. The layer is detached when the
     * animation ends, or at once when flAnimation is false. panelCleaner must still be set from an
     * earlier AddCleanerBGLayer.
     */
    public void RemoveCleanerBGLayer(boolean flAnimation)
    {
        editorView.SetRTMode(0);
        if(cleanerView != null)
        {
            // Reached only with a CleanerView present, which CheckOffButtonsCleaner needs because
            // it calls SetMode without a null check.
            CheckOffButtonsCleaner();
            cleanerView.ClearData();
        }
        TranslateAnimation anim;
        if(portraitOrientation)
            anim = new TranslateAnimation(0, 0,
                    0, -panelCleaner.getHeight());
        else
            anim = new TranslateAnimation(0, -panelCleaner.getWidth(),
                    0, 0);

        anim.setDuration(250);
        panelCleaner.setVisibility(View.INVISIBLE);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RemoveCleaner();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if(flAnimation)
            panelCleaner.startAnimation(anim);
        else
            RemoveCleaner();
    }


    /**
     * Detaches the tuner layer. Clearing faceTunerView makes FaceTunerNotNull false, so the
     * guarded tuner calls become no-ops.
     */
    public void RemoveViewsTuner() {
        layoutMain.removeView(layoutTuner);
        faceTunerView = null;
    }

    /**
     * Closes the tuner. Besides clearing the view's data, it resets tunerData to transparency 100,
     * eraser off and size 3, so the next AddFaceTuner starts from defaults rather than from the
     * last session.
     */
    public void RemoveFaceTuner(boolean flAnimation) {
        editorView.SetRTMode(0);
        SetDefaultTunerData();
        TunerClearData();
        TranslateAnimation anim;
        if(portraitOrientation)
            anim = new TranslateAnimation(0, 0,
                    0, -panelTuner.getHeight());
        else
            anim = new TranslateAnimation(0, -panelTuner.getWidth(),
                    0, 0);

        anim.setDuration(250);
        panelTuner.setVisibility(View.INVISIBLE);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RemoveViewsTuner();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if(flAnimation)
            panelTuner.startAnimation(anim);
        else
            RemoveViewsTuner();
    }

    /**
     * Central check for the tuner helpers; true only between GetTunerViews and RemoveViewsTuner.
     */
    public boolean FaceTunerNotNull()
    {
        return faceTunerView != null;
    }
    public void TunerClearData()
    {
        if(FaceTunerNotNull())
            faceTunerView.ClearTunerData();
    }
    public void AddAnimateStamp()
    {
        editorView.AddStamp();
    }
    public void AnimateStamp(int x, int y)
    {
        editorView.StartAnimateStamp(x, y);
    }
    public void EndAnimateStamp()
    {
        editorView.EndAnimateStamp();
    }
    public void MoveAnimateStamp(int x, int y, int type)
    {
        editorView.MoveAnimateStamp(x, y, type);
    }
    public void StartSelect(int ex, int ey, int type)
    {
        editorView.StartSelect(ex, ey, type);
    }
    public void EndSelect()
    {
        editorView.EndSelect();
    }
    public void AddSelectPolygonPoint(int x, int y,  boolean flFirst)
    {
        editorView.AddPointSelectPolygon(x, y, flFirst);
    }
    public void StartMoveSelected(int old_x, int old_y)
    {
        editorView.StartMoveSelected(old_x, old_y);
    }
    public void EndMoveSelected()
    {
        editorView.EndMoveSelected();
    }
    public void ClearAllSelected()
    {
        editorView.ClearAllSelected();
    }
    public boolean getSelection()
    {
        return editorView.getSelection();
    }
    /**
     * Does nothing while the cleaner layer is closed.
     */
    public void CleanerClearData()
    {
        if(cleanerView != null)
            cleanerView.ClearData();
    }
    public void AnimateMoveSelected(int ex, int ey)
    {
        editorView.AnimateMoveSelected(ex, ey);
    }


    /**
     * These getters read straight from the editor; no value is cached in the fragment.
     */
    public ModifyMode   GetEditorMode() {
        return editorView.GetModifyMode();
    }
    public ParamShotStructure   getParams() {
        return editorView.getParamShot();
    }
    public boolean      emptyClothes() {
        return editorView.emptyClothes();
    }
    public String       getPathFileClothes() {
        return editorView.getPathFileClothes();
    }

    /**
     * Both branches only delegate; the fragment keeps no active flag of its own.
     */
    public void setActiveEditor(final boolean active) {
        if (active)
            editorView.activate();
        else
            editorView.deactivate();
    }

    public void clearBitmap() {
        editorView.clearBitmap();
    }
    public void clearEditorView() {
        editorView.clear();
    }
    /**
     * The flag is always stored, but DisableTouch is called only when disabling; enabling just
     * clears the flag.
     */
    public void disableTouch(boolean disable) {
        editorView.NoTouch = disable;
        if(disable)
            editorView.DisableTouch();
    }
    /**
     * Keeps the fragment's animation axis and the editor's portrait mode in step, so later slide
     * offsets use the matching dimension.
     */
    public void setOrientation(boolean flOrientation) {
        portraitOrientation = flOrientation;
        editorView.setPortraitMode(flOrientation);
    }

    /**
     * Closes one tool panel chosen by type: 0 brush, 1 clothes, 2 selection, 3 stamp; any other
     * value does nothing. The panel fades out over 150 ms while the tool buttons reappear. Brush
     * turns its pipette off, selection resets its tools and type to 0, and every case except the
     * stamp returns the editor to SCROLL_MODE.
     */
    public void ActionBackFromPanel(int type)
    {
        // One animation object serves whichever panel is closed; its visibility is set right after
        // the animation starts.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(150);
        switch (type)
        {
            case 0:
                layoutBrushSettings.startAnimation(anim);
                layoutBrushSettings.setVisibility(View.INVISIBLE);
                hideButtons(false);
                editorView.setBrushMode(ModifyMode.SCROLL_MODE);
                selectButtonPipetteBrush(false);
            break;
            case 1:
                layoutClothes.startAnimation(anim);
                layoutClothes.setVisibility(View.INVISIBLE);
                hideButtons(false);
                editorView.setBrushMode(ModifyMode.SCROLL_MODE);
            break;
            case 2:
                layoutSelection.startAnimation(anim);
                layoutSelection.setVisibility(View.INVISIBLE);
                hideButtons(false);
                uncheckedButtonsSelection();
                editorView.setSelectionType(0);
                editorView.setBrushMode(ModifyMode.SCROLL_MODE);
                break;
            case 3:
                layoutStamp.startAnimation(anim);
                panelStamp.hidePanel();
                hideButtons(false);
                break;
        }
    }
    /**
     * Turns both cleaner tools off in the buttons, in the stored data and in the view. Requires
     * non-null cleanerView and cleanerData.
     */
    public void      CheckOffButtonsCleaner() {
        if(buttonEraser != null)
            buttonEraser.setChecked(false);
        if(buttonMagic != null)
            buttonMagic.setChecked(false);
        cleanerData[0] = ERASER_MODE_OFF;
        cleanerView.SetMode(ERASER_MODE_OFF);
    }
    /**
     * Keeps the magic stick and the free eraser mutually exclusive: after one is checked, the
     * other is unchecked. Example: with the eraser on, checking the magic stick sets
     * cleanerData[0] to 1, and this call then unchecks the eraser. When a button is unchecked, the
     * mode is already 0 and the method returns early.
     */
    protected void   UncheckPanelCleanerButton() {
        if (cleanerData[0] == ERASER_MODE_OFF)
            return;
        switch (cleanerData[0])
        {
            case ERASER_MODE_MAGIC:
                if(buttonEraser != null)
                    buttonEraser.setChecked(false);
            break;
            case ERASER_MODE_FREE:
                if(buttonMagic != null)
                    buttonMagic.setChecked(false);
            break;
        }
    }
    /**
     * Hides every tool panel and shows the tool buttons, without animation unlike
     * ActionBackFromPanel; the editor mode is not changed.
     */
    public void      UncheckToggleButton() {
        layoutBrushSettings.setVisibility(View.INVISIBLE);
        layoutClothes.setVisibility(View.INVISIBLE);
        layoutSelection.setVisibility(View.INVISIBLE);
        panelStamp.hidePanel();
        layoutToolButtons.setVisibility(View.VISIBLE);
    }
    public int       GetPositionMarker(int type) {
        return editorView.GetPosMarker(type);
    }
    public void      MoveAnimationClothes(int x, int y) {
        editorView.MoveAnimationClothes(x, y);
    }
    /**
     * Requires an open cleaner layer; unlike EndAnimationEraser it has no null check.
     */
    public void      MoveAnimationEraser(int x, int y) {
        cleanerView.MoveAnimationEraser(x, y);
    }
    public void      EndAnimationEraser() {
        if(cleanerView != null)
            cleanerView.EndAnimationEraser();
    }
    public void      EndAnimationTransform() {
        editorView.EndAnimationTransform();
    }
    /**
     * Puts the brush size seekbar back to the value stored by SaveBrushSize before ending the
     * pipette animation in the editor.
     */
    public void      EndAnimationPippetteBrush() {
        seekbarBrushSize.setProgress(BrushSizeBeforeAnim);
        editorView.EndAnimationPipetteBrush();
    }
    
    public void      StartMoveAnimationClothes() {
        editorView.StartMoveAnimationClothes();
    }
    public ModifyStruct getDataModify() {
        return editorView.getDataModify();
    }
    public TrackBar getClothesTrackBar() {
        return trackBarClothes;
    }
    public RotateStruct getRotateParams() {
        return editorView.getRotateStructure();
    }

    /**
     * These setters push data straight into the editor; nothing is kept in the fragment.
     */
    public void      setImageFace(final Bitmap   image) {
        editorView.setImgFace(image);
    }
    public void      setPathFileClothes(String    File_clothes) {
        editorView.setPathFileClothes(File_clothes);
    }
    public void      setDataModify(ModifyStruct dm) {
        editorView.setDataModify(dm);
    }
    public void      setDataShot(ParamShotStructure dm) {
        editorView.setParamShot(dm);
    }
    public void      setMarkers(MarkerStructure markers) {
        editorView.setCoordMarkers(markers);
    }
    public MarkerStructure   getMarkers() {
        return editorView.getCoordMarker();
    }
    public void      setRotateData(RotateStruct rt) {
        editorView.setRotateStructure(rt);
    }
    public void      MoveAnimationPipetteBrush(Point point) {
        editorView.MoveAnimationPipetteBrush(point.x, point.y);
    }
    public int       GetColorPipette() {
        return editorView.GetColorPipette();
    }
    public void      MoveTransform(PointF transform) {
        editorView.MoveTransform(transform.x, transform.y);
    }
    /**
     * The reset runs after the enabled change, so the scale track returns to its start in both
     * cases.
     */
    public void      setEnabledTrackbarClothes(boolean    enabled) {
        trackBarClothes.setEnabled(enabled);;
        trackBarClothes.reset();
    }
    public boolean   loadImageFace(int mode, String path_face) {
        return editorView.loadImgFace(mode, path_face);
    }
    public void      setModifyBrush(ModifyStruct dataModify) {
        editorView.setModifyBrush(dataModify);
    }
    public void      setModifyMode(boolean flModify) {
        editorView.setModifyMode(flModify);
    }
    /**
     * Rebuilds the panel state from a saved ModifyStruct. The tool bar is hidden and the panel for
     * its mode is shown. The brush and selection colors and the brush size are applied, and the
     * clothes scale track is enabled when a clothes path is set. getView() must be non-null, so
     * this works only after onCreateView.
     */
    public void      setDataMode(ModifyStruct dataModify) {
        // The mode field is updated first so the color listener routes later picks to the right
        // swatch.
        mode = dataModify.mode;
        if(mode == ModifyMode.BRUSH_MODE) {
            layoutToolButtons.setVisibility(View.INVISIBLE);
            layoutBrushSettings.setVisibility(View.VISIBLE);
        }
        if(dataModify.mode == ModifyMode.STAMP_MODE) {
            layoutToolButtons.setVisibility(View.INVISIBLE);
            panelStamp.showPanel();
        }
        if(dataModify.mode == ModifyMode.CLOTHES_MODE) {
            layoutToolButtons.setVisibility(View.INVISIBLE);
            layoutClothes.setVisibility(View.VISIBLE);
        }
        // typeSelection 1 selects the box tool and 2 the polygon tool, the same codes the click
        // handler sends to setSelectionType. The cut button shows only when a selection exists,
        // and the layer button follows the stored layer.
        if(dataModify.mode == ModifyMode.SELECTION_MODE) {
            layoutToolButtons.setVisibility(View.INVISIBLE);
            layoutSelection.setVisibility(View.VISIBLE);
            uncheckedButtonsSelection();
            if(dataModify.typeSelection == 1)
                selectButtonSelectionBox(true);
            if(dataModify.typeSelection == 2)
                selectButtonSelectionPolygon(true);
            editorView.setSelectionType(dataModify.typeSelection);
            showButtonCutSelection(dataModify.curSelection != null);
            selectButtonSelectionLayer(dataModify.layer != 0);
        }
        brushColor = dataModify.color;
        selectionColor = dataModify.selectionColor;
        viewBrushColor.setBackgroundColor(brushColor);
        viewSelectionColor.setBackgroundColor(dataModify.selectionColor);
        ((TextView) getView().findViewById(R.id.textBrushSize)).setText(String.valueOf(dataModify.sizeBrush));
        // The brush seekbar listener raises sizes below 5, so a stored size of 3 ends with the
        // text and the editor at 5.
        seekbarBrushSize.setProgress(dataModify.sizeBrush);
        // "*" means no clothes image is set
        if(!dataModify.pathImageClothes.equals("*")) {
            trackBarClothes.setEnabled(true);
            trackBarClothes.progress(dataModify.scaleClothes);
        }
    }
    /**
     * Pushes the three stored transform values into the transform panel; key 0 carries the general
     * transform, 1 the horizontal and 2 the vertical one.
     */
    public void      setPanelTransformData(ModifyStruct dataModify) {
        panel_Transform.setValueTransform((byte) 1,
                dataModify.transform_horz);
        panel_Transform.setValueTransform((byte) 2,
                dataModify.transform_vert);
        panel_Transform.setValueTransform((byte) 0,
                dataModify.transform);
    }
    public void      setTransformData(ModifyStruct dataModify) {
        editorView.setTransformData(dataModify);
    }
    public Bitmap    getImageResult(boolean raw) {
        return editorView.getImageResult(raw);
    }
    public Bitmap    getImageFace() {
        return editorView.getImgFace();
    }
    public void      setSizeView(int width, int height) {
        editorView.setSizeView(width, height);
    }
    public void      endUpdateAfterResize() {
        editorView.endUpdateAfterResize();
    }
    /**
     * False while no tuner layer is open, regardless of earlier tuner edits.
     */
    public boolean   changedFaceTuner() {
        return faceTunerView != null && faceTunerView.Changed();
    }
    public boolean   changedImageFace() {
        return editorView.changedImageFace();
    }
    public boolean   rotatedImageFace() {
        return editorView.rotatedImgFace();
    }
    public boolean   transformedImageFace() {
        return editorView.transformedImgFace();
    }

    /**
     * Removes the clothes from the editor, then disables and resets the scale track so it no
     * longer drives a clothes image.
     */
    public void      deleteClothes() {
        editorView.deleteClothes(true);
        trackBarClothes.setEnabled(false);
        trackBarClothes.reset();
    }
    public void      saveMarkersData() {
        editorView.saveMarkersData();
    }
    public void      saveModifyImageFace() {
        editorView.saveModifyImgFace();
    }
    public void      restoreMarkersData() {
        editorView.restoreMarkersData();
    }
    public void      restoreSaveImages() {
        editorView.restoreSaveImages();
    }
    public void      updateClothes(String path_clothes) {
        editorView.updateClothes(path_clothes);
    }
    public void      showPanelModify() {
        panelModify.setVisibility(View.VISIBLE);
    }
    public void      showPanelTools() {
        layoutToolButtons.setVisibility(View.VISIBLE);
    }
    /**
     * Switches the editor to mode 1 and slides the transform container in over 250 ms, from above
     * or from the left depending on portraitOrientation. The PanelTransform helper is shown as
     * well.
     */
    public void      showTransformPanel() {
        editorView.SetRTMode(1);
        TranslateAnimation anim;
        if(portraitOrientation)
            anim = new TranslateAnimation(0, 0,
                    -panelTransform.getHeight(), 0);
        else
            anim = new TranslateAnimation(-panelTransform.getWidth(), 0,
                    0, 0);
        anim.setDuration(250);
        panelTransform.startAnimation(anim);
        panelTransform.setVisibility(View.VISIBLE);
        panel_Transform.showPanel();
    }
    public void      addClothes(String path) {
        editorView.addClothes(path);
    }
    public void      addTransform() {
        editorView.addTransform();
    }
    public void      cancelTransform() {
        editorView.cancelTransform();
    }
    public void      beginUpdateAfterResize() {
        editorView.beginUpdateAfterResize();
    }

    public void      StartAnimationTransform() {
        editorView.StartAnimationTransform();
    }
    /**
     * Mirror of showTransformPanel: mode 0, slide out toward the top or the left, then hide the
     * helper.
     */
    public void      hideTransformPanel() {
        editorView.SetRTMode(0);
        TranslateAnimation  anim;
        if(portraitOrientation)
            anim = new TranslateAnimation(0, 0,
                    0, -panelTransform.getHeight());
        else
            anim = new TranslateAnimation(0, -panelTransform.getWidth(),
                    0, 0);
        anim.setDuration(250);
        panelTransform.startAnimation(anim);
        panelTransform.setVisibility(View.INVISIBLE);
        panel_Transform.hidePanel();
    }
    public void      addRotate() {
        editorView.addRotate();
    }
    public void      cancelRotate() {
        editorView.cancelRotate();
    }
    /**
     * Both undo methods require their layer to be open; neither checks for null.
     */
    public void    UndoCleaner() {
        cleanerView.Undo();
    }
    public void    UndoTuner() {
        faceTunerView.Undo();
    }

    /**
     * True only when a tuner is open and its history is non-empty.
     */
    public boolean isHistoryTuner() {
        if(FaceTunerNotNull())
            return !faceTunerView.EmptyHistory();
        else
            return false;
    }

    /**
     * Returns null rather than an empty stack when no tuner is open; GetHistoryEraser behaves the
     * same for the cleaner.
     */
    public Stack<Pair<Path, Paint>> GetHistoryTuner() {
        if(FaceTunerNotNull())
            return faceTunerView.GetHistory();
        else
            return null;
    }
    public Stack<Pair<Pair<Path, Paint>, Bitmap>> GetHistoryEraser() {
        if(cleanerView != null)
            return cleanerView.GetHistory();
        else
            return null;
    }
    public void ClearStackCleanerView() {
        if(cleanerView != null)
            cleanerView.ClearStack();
    }
    public boolean isHistoryCleaner() {
        if(cleanerView != null)
            return !cleanerView.EmptyHistory();
        else
            return false;
    }
    public Bitmap      GetImageFaceTuner() {
        if(FaceTunerNotNull())
           return faceTunerView.GetImageTuner();
        else
            return null;
    }
    public int GetHorzRotateButtonsStatus() {
        return editorView.GetHorzRotateButtonsStatus();
    }
    public int GetVertRotateButtonsStatus() {
        return editorView.GetVertRotateButtonsStatus();
    }
    public View GetButtonCutSelection() {
        return buttonCutSelection;
    }
    public View GetButtonSelectPolygon() {
        return buttonSelectionPolygon;
    }
    public View GetButtonSelectionBox() {
        return buttonSelectionBox;
    }

    /**
     * Runs the magic stick button's click handling as if it were tapped; nothing happens before
     * the cleaner layer exists.
     */
    public void ClickMagicButton() {
        if(buttonMagic != null)
            buttonMagic.callOnClick();
    }

    public void      CleanMagicPixels() {
        if(cleanerView != null)
            cleanerView.ActionMagic();
    }


    /**
     * Returns true, which consumes the press, only when an editor exists and its undo reports
     * success; otherwise the activity handles the press.
     */
    @Override
    public boolean onBackPressed() {
        return editorView != null && editorView.undo();
    }

    /**
     * Turns the brush pipette off in both the button and the editor, but only when it is currently
     * on.
     */
    public void      DisablePipetteBrushButton() {
        if(selButtonPipetteBrush)
        {
            selButtonPipetteBrush = false;
            selectButtonPipetteBrush(false);
            editorView.doPipetteAction(selButtonPipetteBrush);
        }
    }

    /**
     * Looks up a view by a fixed name. Some come from fields, others from the activity's view
     * tree; unknown names return null.
     */
    public View     getView(final String name) {
        switch (name) {
            case "buttonTransform":
                return getActivity().findViewById(R.id.buttonTransform);
            case "buttonVertMirror":
                return buttonRotateVert;
            case "buttonHorzMirror":
                return buttonRotateHorz;
            case "trackbarRotate":
                return trackBar;
            case "buttonTransformHorz":
                return getActivity().findViewById(R.id.buttonTransform_horz);
            case "buttonTransformVert":
                return getActivity().findViewById(R.id.buttonTransform_vert);
            case "trackbarTransform":
                return trackbarTransform;
        }
        return null;
    }
    /**
     * Slides the rotate panel in with editor mode 2; unlike the transform panel, visibility is set
     * before the animation starts.
     */
    public void      showRotatePanel() {
        editorView.SetRTMode(2);
        TranslateAnimation  anim;
        if(portraitOrientation)
            anim = new TranslateAnimation(0, 0,
                    -panelRotate.getHeight(), 0);
        else
            anim = new TranslateAnimation(-panelRotate.getWidth(), 0,
                    0, 0);
        anim.setDuration(250);
        panelRotate.setVisibility(View.VISIBLE);
        panelRotate.startAnimation(anim);
    }
    /**
     * Also resets the rotation track bar, so the next opening starts from its initial position.
     */
    public void      hideRotatePanel() {
        editorView.SetRTMode(0);
        TranslateAnimation anim;
        if(portraitOrientation)
            anim = new TranslateAnimation(0, 0,
                    0, -panelRotate.getHeight());
        else
            anim = new TranslateAnimation(0, -panelRotate.getWidth(),
                    0, 0);

        anim.setDuration(250);
        trackBar.reset();
        panelRotate.startAnimation(anim);
        panelRotate.setVisibility(View.INVISIBLE);
    }
    /**
     * When Constants.isBlocked() is true, adds the view returned by the host MainActivity's
     * getAdView to layoutMain.
     */
    public void showAdv() {
        if(Constants.isBlocked()) {
            layoutMain.addView(((MainActivity) getActivity()).getAdView());
        }
    }
    /**
     * In portrait the panel starts one panel height above its place; in landscape it starts one
     * width to the left. Example: a 200-pixel-high panel in portrait animates its y offset from
     * -200 to 0.
     */
    public void      showModifyPanel() {
        float       dx = 0;
        float       dy = -panelModify.getHeight();
        if(!portraitOrientation) {
            dx = -panelModify.getWidth();
            dy = 0;
        }
        TranslateAnimation  anim = new TranslateAnimation(dx, 0,
                                                          dy, 0);
        anim.setDuration(250);
        panelModify.startAnimation(anim);
        panelModify.setVisibility(View.VISIBLE);
    }
    /**
     * Uses the same offsets as showModifyPanel but animates from 0 to them, so the panel leaves
     * the way it came.
     */
    public void      hideModifyPanel() {
        float       dx = 0;
        float       dy = -panelModify.getHeight();
        if(!portraitOrientation) {
            dx = -panelModify.getWidth();
            dy = 0;
        }
        TranslateAnimation  anim = new TranslateAnimation(0, dx,
                                                          0, dy);
        anim.setDuration(250);
        panelModify.startAnimation(anim);
        panelModify.setVisibility(View.INVISIBLE);
    }
    public void      setProgressRotate(int progress) {
        trackBar.progress(progress);
    }
    /**
     * true hides the tool button bar and false shows it.
     */
    public void      hideButtons(boolean flHide) {
        int status = View.VISIBLE;;
        if(flHide) {
            status = View.INVISIBLE;
        }
        layoutToolButtons.setVisibility(status);
    }
    /**
     * The select methods only set the flag and the image; callers change the editor's pipette
     * state.
     */
    public void      selectButtonPipetteBrush(boolean flSelect) {
        selButtonPipetteBrush = flSelect;
        if (flSelect)
            buttonPipetteBrush.setImageResource(R.drawable.ic_button_pipette_on);
        else
            buttonPipetteBrush.setImageResource(R.drawable.ic_button_pipette_off);
    }
    public void      selectButtonPipetteSelection(boolean flSelect) {
        selButtonPipetteSelection = flSelect;
        if (flSelect)
            buttonPipetteSelection.setImageResource(R.drawable.ic_button_pipette_on);
        else
            buttonPipetteSelection.setImageResource(R.drawable.ic_button_pipette_off);
    }
    public void      selectButtonSelectionLayer(boolean flSelect) {
        selButtonSelectionLayer = flSelect;
        if (flSelect)
            buttonSelectionLayer.setImageResource(R.drawable.ic_button_layer_up);
        else
            buttonSelectionLayer.setImageResource(R.drawable.ic_button_layer_low);
    }
    /**
     * When a selection exists, shows the cut button with its animation, and shows the layer button
     * only if clothes are visible. When hiding, the layer button is hidden only in the
     * clothes-visible case and is otherwise left as it was.
     */
    private void     showButtonCutSelection(boolean flShow) {
        if(flShow) {
            if (editorView.visibleClothes())
                buttonSelectionLayer.setVisibility(View.VISIBLE);
            else
                buttonSelectionLayer.setVisibility(View.GONE);
            buttonCutSelection.setVisibility(View.VISIBLE);
            startAnimationButtonSelection();
        }
        else {
            if (editorView.visibleClothes())
                buttonSelectionLayer.setVisibility(View.GONE);
            buttonCutSelection.setVisibility(View.INVISIBLE);
            stopAnimationButtonSelection();
        }
    }
    public void      selectButtonSelectionBox(boolean flSelect) {
        selButtonSelectionBox = flSelect;
        if (flSelect)
            buttonSelectionBox.setImageResource(R.drawable.ic_button_selectionbox_on);
        else
            buttonSelectionBox.setImageResource(R.drawable.ic_button_selectionbox_off);
    }
    public void      selectButtonSelectionPolygon(boolean flSelect) {
        selButtonSelectionPolygon = flSelect;
        if (flSelect)
            buttonSelectionPolygon.setImageResource(R.drawable.ic_button_selectionpolygon_on);
        else
            buttonSelectionPolygon.setImageResource(R.drawable.ic_button_selectionpolygon_off);
    }
    /**
     * Resets the pipette (in the editor as well) and the box and polygon buttons; the layer button
     * is not touched. Click handlers compute the new state before calling this, because it clears
     * the flags they read.
     */
    public void      uncheckedButtonsSelection() {
        selButtonPipetteSelection = false;
        editorView.doPipetteAction(false);
        selectButtonPipetteSelection(selButtonPipetteSelection);
        selectButtonSelectionPolygon(false);
        selectButtonSelectionBox(false);
    }

    /**
     * These values are stored in cleanerData[0]. GetCleanerViews also tests the literals 1 and 2,
     * so the numbers must stay in step with those cases.
     */
    private static final int ERASER_MODE_OFF = 0;
    private static final int ERASER_MODE_MAGIC = 1;
    private static final int ERASER_MODE_FREE = 2;

    /**
     * Inflates the cleaner layer without attaching it, binds its views into fields, hooks their
     * listeners and applies cleanerData to both the buttons and the CleanerView. layoutMain is
     * passed as parent only so the inflated root gets FrameLayout parameters.
     */
    public void GetCleanerViews()
    {
        layoutCleaner = getLayoutInflater().inflate(R.layout.cleanerbg_layer, layoutMain, false);
        panelCleaner = layoutCleaner.findViewById(R.id.panelCleanerBG);
        buttonMagic = layoutCleaner.findViewById(R.id.buttonMagicStick);
        buttonEraser = layoutCleaner.findViewById(R.id.buttonEraser);
        buttonLayer = layoutCleaner.findViewById(R.id.buttonLayerCleaner);
        buttonLayerTrans = layoutCleaner.findViewById(R.id.buttonLayerTrans);
        seekbarSizeEraser = layoutCleaner.findViewById(R.id.seekbarEraser);
        textviewSizeEraser = layoutCleaner.findViewById(R.id.textEraserSize);
        viewBgColor = layoutCleaner.findViewById(R.id.viewBGColor);
        cleanerView = layoutCleaner.findViewById(R.id.cleanerView);
        targetView = layoutCleaner.findViewById(R.id.targetView);
        // The magnifier is sized TARGET_SIZE square at the top-left corner and stays hidden until
        // the CleanerView reports a point.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Constants.TARGET_SIZE,
                Constants.TARGET_SIZE);
        params.leftMargin = 0;
        params.topMargin = 0;
        targetView.setLayoutParams(params);
        targetView.setVisibility(View.INVISIBLE);
        // The cast requires the host activity to be a MainActivity; the modal progress is shown or
        // hidden according to the flag the cleaner passes.
        cleanerView.SetOnMagicStickListener((flShow) -> {
            MainActivity activity = (MainActivity)getActivity();
            activity.ShowProgressModal(flShow);
        });
        // A null bitmap hides and empties the magnifier; otherwise the magnifier is filled and
        // moved next to the touch point.
        cleanerView.SetOnShowTargetListener((x, y, bitmap) -> {
            if(bitmap == null) {
                targetView.setVisibility(View.INVISIBLE);
                targetView.setImageBitmap(null);
            }
            else {
                targetView.setImageBitmap(bitmap);
                SetPositionTargetCleaner(x, y);
            }
        });
        viewBgColor.setOnClickListener(v -> {
            // The dialog opens on the stored background color with alpha editing off. The chosen
            // color is saved, shown on the swatch and sent to the cleaner.
            ColorDialog dialog = new ColorDialog(getContext(), cleanerData[1], (color) -> {
                cleanerData[1] = color;
                viewBgColor.setBackgroundColor(color);
                cleanerView.SetColorBG(color);
            });
            dialog.SetAlphaMode(false);
            dialog.show();
        });
        // The stored mode checks its matching button before any check listener is attached; mode 0
        // leaves both buttons unchecked.
        if(cleanerData[0] != 0)
        {
            switch (cleanerData[0])
            {
                case 1: buttonMagic.setChecked(true);break;
                case 2: buttonEraser.setChecked(true);break;
            }
        }
        seekbarSizeEraser.setProgress(cleanerData[2]);
        buttonLayer.setChecked(cleanerData[3] != 0);
        buttonLayerTrans.setChecked(cleanerData[4] != 0);
        textviewSizeEraser.setText(String.valueOf(cleanerData[2]));
        viewBgColor.setBackgroundColor(cleanerData[1]);
        cleanerView.SetLayer(cleanerData[3]);
        cleanerView.SetLayerTrans(cleanerData[4]);
        cleanerView.SetEraserSize(cleanerData[2]);
        cleanerView.SetColorBG(cleanerData[1]);
        cleanerView.SetMode(cleanerData[0]);

        // Each layer toggle stores 1 or 0 in its slot and pushes the same value to the view.
        buttonLayer.AddOnCheckListener((check) -> {
            cleanerData[3] = check ? 1 : 0;
            cleanerView.SetLayer(cleanerData[3]);
        });
        buttonLayerTrans.AddOnCheckListener((check) -> {
            cleanerData[4] = check ? 1 : 0;
            cleanerView.SetLayerTrans(cleanerData[4]);
        });

        seekbarSizeEraser.setProgress(cleanerData[2]);
        seekbarSizeEraser.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Eraser sizes below 5 are raised to 5. Example: dragging to 2 writes 5 to the text,
            // to cleanerData[2] and to the CleanerView.
            final int min = 5;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int prog = seekbarSizeEraser.getProgress();
                if(prog < min)
                {
                    seekbarSizeEraser.setProgress(min);
                    progress = min;
                }
                textviewSizeEraser.setText(String.valueOf(progress));
                SetEraserSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Each check change stores the new mode and pushes it to the view before the other tool is
        // unchecked.
        buttonMagic.AddOnCheckListener((check) -> {
            cleanerData[0] = check ? ERASER_MODE_MAGIC : ERASER_MODE_OFF;
            cleanerView.SetMode(cleanerData[0]);
            UncheckPanelCleanerButton();
        });
        buttonEraser.AddOnCheckListener((check) -> {
            cleanerData[0] = check ? ERASER_MODE_FREE : ERASER_MODE_OFF;
            cleanerView.SetMode(cleanerData[0]);
            UncheckPanelCleanerButton();
        });
    }

    public SeekBar GetSeekbarEraser() {
        return seekbarSizeEraser;
    }

    /**
     * Sets the brush color in the field, the swatch and the editor in one step; RestoreBrushColor
     * reuses it.
     */
    public void SetBrushColorAnim(int value) {
        brushColor = value;
        viewBrushColor.setBackgroundColor(value);
        editorView.setBrushColor(value);
    }

    /**
     * Shows a fixed opaque color on the swatch and lets the CleanerView apply its own animated
     * color; cleanerData[1] is not changed.
     */
    public void SetAnimatedColor() {
        if(cleanerView != null) {
            int color = 0xFF32C8FF;
            viewBgColor.setBackgroundColor(color);
            cleanerView.SetAnimatedColor();
        }
    }

    /**
     * Toggles the cleaner layer through the button's click handling; requires the cleaner views to
     * be bound.
     */
    public void SetLayerEraserAnim() {
        buttonLayer.callOnClick();
    }

    /**
     * Sets the eraser size to 12 through the seekbar, so its listener also updates the text, the
     * data and the view.
     */
    public void SetSizeEraserAnim() {
        if(seekbarSizeEraser != null)
            seekbarSizeEraser.setProgress(12);
    }

    public void SetEraserCleanerView() {
        if(buttonEraser != null)
            buttonEraser.callOnClick();
    }

    /**
     * Tuner counterpart of GetCleanerViews. It inflates the layer without attaching it, binds the
     * views and hooks the progress and magnifier listeners. It then applies tunerData and attaches
     * listeners for the eraser toggle and both seekbars.
     */
    private void GetTunerViews() {
        layoutTuner = getLayoutInflater().inflate(R.layout.facetuner_layer, layoutMain, false);
        panelTuner = layoutTuner.findViewById(R.id.panelFaceTuner);
        buttonEraserTuner = layoutTuner.findViewById(R.id.buttonEraserTuner);
        seekbarSizeEraserTuner = layoutTuner.findViewById(R.id.seekbarEraserTuner);
        seekbarTransparencyTuner = layoutTuner.findViewById(R.id.seekbarTransparencyTuner);
        textSizeEraserTuner = layoutTuner.findViewById(R.id.textEraserSizeTuner);
        textTransparencyTuner = layoutTuner.findViewById(R.id.textTransparencyTuner);
        viewTransparencyTuner = layoutTuner.findViewById(R.id.viewTransparencyTuner);
        faceTunerView = layoutTuner.findViewById(R.id.faceTunerView);
        targetView = layoutTuner.findViewById(R.id.targetView);
        progressTuner = layoutTuner.findViewById(R.id.progressTuner);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Constants.TARGET_SIZE,
                Constants.TARGET_SIZE);
        params.leftMargin = 0;
        params.topMargin = 0;
        targetView.setLayoutParams(params);
        targetView.setVisibility(View.INVISIBLE);
        // Progress is written only when it differs from the bar's current value; FACETUNER_DEAD
        // hides the bar instead.
        faceTunerView.SetOnProgressFaceTunerListener((percent) -> {
            if(progressTuner != null) {
                if (percent == FACETUNER_DEAD) {
                    progressTuner.setVisibility(View.INVISIBLE);
                }
                else {
                    if(progressTuner.getProgress() != percent)
                        progressTuner.setProgress(percent);
                }
            }
        });
        faceTunerView.SetOnShowTargetListener((x, y, bitmap) -> {
            if(bitmap == null) {
                targetView.setVisibility(View.INVISIBLE);
                targetView.setImageBitmap(null);
            }
            else {
                targetView.setImageBitmap(bitmap);
                SetPositionTargetCleaner(x, y);
            }
        });
        // Apart from setting the widgets, the values are also applied through SetTextTransparency
        // and SetTextSizeErase, which write them back into tunerData and forward them to the
        // tuner.
        seekbarTransparencyTuner.setProgress(tunerData[0]);
        seekbarSizeEraserTuner.setProgress(tunerData[2]);
        buttonEraserTuner.setChecked((tunerData[1] != 0));
        SetTextTransparency(tunerData[0]);
        SetTextSizeErase(tunerData[2]);
        if(FaceTunerNotNull())
            faceTunerView.SetMode(tunerData[1]);
        // The toggle stores 1 for eraser on and 0 for off, then forwards that mode to an open
        // tuner.
        buttonEraserTuner.AddOnCheckListener((check) -> {
            tunerData[1] = check ? 1 : 0;
            if(FaceTunerNotNull())
                faceTunerView.SetMode(tunerData[1]);
        });
        seekbarTransparencyTuner.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SetTextTransparency(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        seekbarSizeEraserTuner.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Tuner eraser sizes below 3 are raised to 3, the same value as the default in
            // SetDefaultTunerData.
            final int min = 3;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int prog = seekbarSizeEraserTuner.getProgress();
                if(prog < min) {
                    seekbarSizeEraserTuner.setProgress(min);
                    progress = min;
                }
                SetTextSizeErase(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Shows the transparency value and tints the preview white with an alpha scaled by 2.55, so
     * 100 gives alpha 255 and 0 gives 0. It also stores the value in tunerData[0] and forwards it
     * to an open tuner.
     */
    public void SetTextTransparency(int value)
    {
        textTransparencyTuner.setText(String.valueOf(value));
        int alpha = Math.round(value * 2.55f);
        viewTransparencyTuner.setBackgroundColor(Color.argb(alpha, 255, 255, 255));
        tunerData[0] = value;
        if (FaceTunerNotNull())
            faceTunerView.setTransparencyTuner(value);
    }

    /**
     * Stores the size in tunerData[2] and forwards it to an open tuner, after updating the label.
     */
    public void SetTextSizeErase(int size) {
        textSizeEraserTuner.setText(String.valueOf(size));
        tunerData[2] = size;
        if(FaceTunerNotNull())
            faceTunerView.SetEraserSize(size);
    }

    public void StartAnimationPipetteBrush(boolean flStart) {
        editorView.StartAnimationPipetteBrush(flStart);
    }

    /**
     * Skipped when no tuner is open or when the editor has no face image.
     */
    public void SetImageTuner() {
        if(faceTunerView != null) {
            Bitmap bitmap = editorView.getImgFace();
            if(bitmap != null)
                faceTunerView.SetImageShot(bitmap);
        }
    }

    /**
     * Passes the saved image, which may be null, to an open tuner; on null the progress bar is
     * made visible if it is not already shown. The saved copy is dropped in every case, even when
     * no tuner is open.
     */
    public void SetRetouchImage(Bitmap bitmap) {
        if (FaceTunerNotNull()) {
            faceTunerView.setRetouchImage(bitmap);
            if ((bitmap == null) && !progressTuner.isShown()) {
                progressTuner.setVisibility(View.VISIBLE);
            }
        }
        imageSavedTuner = null;
    }

    /**
     * Keeps a mutable ARGB_8888 copy, so later changes to the caller's bitmap do not reach the
     * tuner; null clears the copy.
     */
    public void SetSavedImageTuner(Bitmap bitmap) {
        imageSavedTuner = bitmap != null ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : null;
    }

    public void SetImageCleaner() {
        if(cleanerView != null) {
            Bitmap image = editorView.getImgFace();
            if(image != null)
                cleanerView.SetImageShot(image);
        }
    }

    /**
     * Defaults: transparency 100, eraser mode off, eraser size 3; a new array replaces the old
     * one.
     */
    public void SetDefaultTunerData() {
        tunerData = new int[3];
        tunerData[0] = 100;
        tunerData[1] = 0;
        tunerData[2] = 3;
    }

    /**
     * Requires an open cleaner layer; the size is stored and forwarded without a null check.
     */
    public void SetEraserSize(int value) {
        cleanerData[2] = value;
        cleanerView.SetEraserSize(value);
    }

    /**
     * Places the magnifier left of the touch point and well above it. Example with a radius of 40
     * and a touch at (100, 50): left = 60 and top = 50 - 40 - 60 = -50. Since -50 + 40 is
     * negative, top becomes 50 + 20 = 70. A touch at y = 200 keeps top = 100.
     */
    public void SetPositionTargetCleaner(int x, int y) {
        float left = x - Constants.TARGET_RADIUS;
        float top = y - Constants.TARGET_RADIUS - Math.round(Constants.TARGET_RADIUS * 1.5f);
        // show the target below the touch point when it would leave the top edge
        if(top + Constants.TARGET_RADIUS < 0.f)
            top = y + Constants.TARGET_RADIUS / 2.f;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)targetView.getLayoutParams();
        params.leftMargin = (int)left;
        params.topMargin = (int)top;
        targetView.setLayoutParams(params);
        if(targetView.getVisibility() != View.VISIBLE)
            targetView.setVisibility(View.VISIBLE);
    }

    // progress value reported when the face tuner has finished
    private final int FACETUNER_DEAD = 1000;

    /**
     * Stores the saved image, then copies a non-empty stack into a new buffer so later changes to
     * the caller's Stack object do not alter it. If a tuner is open, both are applied at once. A
     * null or empty stack leaves any earlier buffer as it was.
     */
    public void SetHistoryTuner(Stack<Pair<Path, Paint>> stack, Bitmap savedBitmap) {
        SetSavedImageTuner(savedBitmap);
        if(stack != null) {
            if(stack.size() > 0) {
                tunerStack = new Stack<>();
                tunerStack.addAll(stack);
            }
        }
        UpdateHistoryTuner();
    }

    /**
     * Buffers a non-empty cleaner history and applies it at once when a cleaner is open; null or
     * empty stacks are ignored.
     */
    public void SetHistoryEraser(Stack<Pair<Pair<Path, Paint>, Bitmap>> stack) {
        if(stack != null) {
            if(stack.size() > 0) {
                cleanerStack = new Stack<>();
                cleanerStack.addAll(stack);
                UpdateHistoryCleaner();
            }
        }
    }

    /**
     * Helper that shows and hides the stamp controls inside layoutStamp; it is wired to the editor
     * in onCreateView.
     */
    PanelStamp panelStamp;
    LinearLayout layoutStamp;
    private int prevSizeStamp;
    private int prevAlphaStamp;

    public View GetToggleButtonStamp() {
        return buttonStamp;
    }

    public View GetButtonLayerSelection() {
        return buttonSelectionLayer;
    }

    public View GetButtonBackClothes() {
        return imageBackClothes;
    }

    public View GetButtonAddClothes() {
        return  buttonAddClothes;
    }

    public View GetButtonDelClothes() {
        return  buttonDelClothes;
    }

    public View GetViewColorSelection() {
        return viewSelectionColor;
    }

    public View GetTrackbarSizeClothes() {
        return (View)trackBarClothes;
    }

    public CheckedButton GetLayerButton() {
        return buttonLayer;
    }

    public View GetToggleButtonClothes() {
        return toggleClothes;
    }

    public View GetPipetteSelection() {
        return buttonPipetteSelection;
    }

    public View GetBackButtonSelection() {
        return getActivity().findViewById(R.id.imageBackSelection);
    }

    public View GetToggleButtonSelection() {
        return getActivity().findViewById(R.id.buttonSelection);
    }

    public View GetTrackbarBrushSize() {
        return (View)seekbarBrushSize;
    }

    public View GetPipetteButtonBrush() {
        return buttonPipetteBrush;
    }

    public View GetBackBrushButton() {
        return imageBackBrush;
    }

    public View GetToggleButtonBrush() {
        return toggleBrush;
    }

    public View GetButtonBrushColor() {
        return viewBrushColor;
    }

    public View GetBackButtonStamp() {
        return imageBackStamp;
    }

    public View GetTrackbarStampSize() {
        return getActivity().findViewById(R.id.seekbarSizeStamp);
    }

    public View GetTrackbarStampAlpha() {
        return getActivity().findViewById(R.id.seekbarAlphaStamp);
    }

    /**
     * Saves the stamp size and alpha from seekbars found in the activity's view tree;
     * RestoreStampData puts the same values back.
     */
    public void SaveStampData() {
        prevSizeStamp = ((SeekBar)GetTrackbarStampSize()).getProgress();
        prevAlphaStamp = ((SeekBar)GetTrackbarStampAlpha()).getProgress();
    }

    public void RestoreStampData() {
        ((SeekBar)GetTrackbarStampSize()).setProgress(prevSizeStamp);
        ((SeekBar)GetTrackbarStampAlpha()).setProgress(prevAlphaStamp);
    }

    /**
     * Snapshot taken by SaveBrushColor and read by RestoreBrushColor.
     */
    private int BrushColorBeforeAnim;

    public void SaveBrushColor() {
        BrushColorBeforeAnim = brushColor;
    }

    /**
     * Writes back only when the color changed since SaveBrushColor, and goes through
     * SetBrushColorAnim so the swatch and the editor follow.
     */
    public void RestoreBrushColor() {
        if(brushColor != BrushColorBeforeAnim) {
            brushColor = BrushColorBeforeAnim;
            SetBrushColorAnim(brushColor);
        }
    }

    /**
     * Copies the snapshot from SaveCleanerData back into cleanerData only; the buttons and an open
     * CleanerView are not updated here.
     */
    public void RestoreCleanerData() {
        cleanerData[0] = prevCleanerData[0];
        cleanerData[1] = prevCleanerData[1];
        cleanerData[2] = prevCleanerData[2];
        cleanerData[3] = prevCleanerData[3];
        cleanerData[4] = prevCleanerData[4];
    }

    /**
     * Snapshots cleanerData, then resets it to the same defaults used in onCreateView: mode off,
     * white background, size 5, both layers off.
     */
    public void SaveCleanerData() {
        prevCleanerData[0] = cleanerData[0];
        prevCleanerData[1] = cleanerData[1];
        prevCleanerData[2] = cleanerData[2];
        prevCleanerData[3] = cleanerData[3];
        prevCleanerData[4] = cleanerData[4];
        cleanerData[0] = 0;
        cleanerData[1] = 0xFFFFFFFF;
        cleanerData[2] = 5;
        cleanerData[3] = 0;
        cleanerData[4] = 0;
    }

    public void SetBrushSizeAnim(int value) {
        seekbarBrushSize.setProgress(value);
    }

    private int SelectionColorBeforeAnim;

    public void SaveSelectionColor() {
        SelectionColorBeforeAnim = selectionColor;
    }

    /**
     * Updates the field, the swatch and the editor together; RestoreSelectionColor reuses it.
     */
    public void SetSelectionColor(int value) {
        selectionColor = value;
        viewSelectionColor.setBackgroundColor(value);
        editorView.setSelectionColor(value);
    }

    public void RestoreSelectionColor() {
        if(selectionColor != SelectionColorBeforeAnim) {
            selectionColor = SelectionColorBeforeAnim;
            SetSelectionColor(selectionColor);
        }
    }

    private int BrushSizeBeforeAnim;

    /**
     * Read back by EndAnimationPippetteBrush, so this must run before the pipette animation
     * changes the brush size.
     */
    public void SaveBrushSize() {
        BrushSizeBeforeAnim = seekbarBrushSize.getProgress();
    }

    /**
     * Cancels any running tune while a tuner layer is open, before the fragment stops.
     */
    @Override
    public void onStop() {
        if(FaceTunerNotNull())
            faceTunerView.CancelTune();
        super.onStop();
    }

    /**
     * onCreateView reads the two arrays back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray("panelcleaner_data", cleanerData);
        outState.putIntArray("paneltuner_data", tunerData);
    }

    /**
     * Builds the whole editor UI. It restores or defaults the layer settings, binds the panels and
     * buttons, and wires the editor's callbacks to the fragment's widgets. It then registers one
     * shared click listener for all tool buttons.
     */
    @Override
    public View onCreateView(LayoutInflater  inflater,
                             ViewGroup       container,
                             Bundle          savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        portrait = Constants.portraitOrientation(getActivity());
        viewLayout = inflater.inflate(R.layout.fragment_editor, container, false);
        layoutMain = viewLayout.findViewById(R.id.layoutMain);
        // A missing key is treated like no saved state, so either case falls back to the defaults
        // below.
        boolean cleanerdata_null = true;
        boolean tunerdata_null = true;
        if(savedInstanceState != null) {
            cleanerData = savedInstanceState.getIntArray("panelcleaner_data");
            tunerData = savedInstanceState.getIntArray("paneltuner_data");
            cleanerdata_null = (cleanerData == null);
            tunerdata_null = (tunerData == null);
        }
        if(cleanerdata_null) {
            cleanerData = new int[5];
            cleanerData[0] = ERASER_MODE_OFF;
            cleanerData[1] = 0xFFFFFFFF;
            cleanerData[2] = 5;
            cleanerData[3] = 0;
            cleanerData[4] = 0;
        }
        if(tunerdata_null) {
            SetDefaultTunerData();
        }
        layoutBrushSettings = viewLayout.findViewById(R.id.layoutBrushSettings);
        layoutSelection = viewLayout.findViewById(R.id.layoutSelection);
        layoutClothes = viewLayout.findViewById(R.id.layoutClothes);
        layoutToolButtons = viewLayout.findViewById(R.id.layoutToolButtons);
        viewBrushColor = viewLayout.findViewById(R.id.viewBrushColor);
        viewSelectionColor = viewLayout.findViewById(R.id.viewSelectionColor);
        TextView textBrushView = viewLayout.findViewById(R.id.textBrushSize);
        seekbarBrushSize = viewLayout.findViewById(R.id.seekBarBrushSize);

        editorView = viewLayout.findViewById(R.id.editorView);
        editorView.setScrollbarFadingEnabled(true);
        editorView.setChangeMarkersListener(() -> {
            if(mChangedMarkersListener != null)
                mChangedMarkersListener.ChangedMarkers();
        });
        // The editor reports the clothes layer type; any non-zero type shows the selection layer
        // button as up.
        editorView.setOnChangeLayerClothesListener((typeLayer) -> {
            selectButtonSelectionLayer(typeLayer != 0);
        });
        // Keeps the clothes scale track in step with the editor. While clothes are active the
        // track shows the editor's progress; otherwise it is disabled and reset.
        editorView.setOnChangeScaleClothesListener((progress, active) -> {
            if(trackBarClothes != null) {
                if(active) {
                    trackBarClothes.processChange(false);
                    trackBarClothes.progress(progress);
                    trackBarClothes.processChange(true);
                }
                else {
                    trackBarClothes.setEnabled(false);
                    trackBarClothes.reset();
                }
            }
        });
        // The stamp helper gets its container and the editor here, so panelStamp is usable only
        // after onCreateView.
        layoutStamp = viewLayout.findViewById(R.id.layoutStamp);
        panelStamp = new PanelStamp();
        panelStamp.setViewContainer(layoutStamp);
        panelStamp.setEditor(editorView);
        // The editor reports whether a selection exists, and the cut button follows.
        editorView.addVisibleSelectionListener((flVisible) -> {
           showButtonCutSelection(flVisible);
        });
        editorView.addMoveSelectionListener(flMove -> {
            if(flMove)
                stopAnimationButtonSelection();
            else
                startAnimationButtonSelection();
        });
        // A color picked in the editor goes to the brush in BRUSH_MODE or to the selection in
        // SELECTION_MODE, and switches that panel's pipette off. In any other mode the color is
        // ignored.
        editorView.addChangeColorBrushListener((color) -> {
            if(mode == ModifyMode.BRUSH_MODE) {
                selectButtonPipetteBrush(false);
                brushColor = color;
                viewBrushColor.setBackgroundColor(color);
            }
            if(mode == ModifyMode.SELECTION_MODE) {
                selectButtonPipetteSelection(false);
                selectionColor = color;
                viewSelectionColor.setBackgroundColor(color);
            }
        });
        trackbarTransform = viewLayout.findViewById(R.id.trackbarTransform);
        trackBar = viewLayout.findViewById(R.id.trackBar);
        // The rotation track gets a maximum of 90 and the clothes scale track 50. Their change
        // callbacks pass on the angle or scale value, not the raw progress.
        trackBar.setTrackMax(90);
        trackBarClothes = viewLayout.findViewById(R.id.trackBarScaleClothes);
        trackBarClothes.setTrackMax(50);
        trackBarClothes.setEnabled(false);
        trackBarClothes.reset();
        // A clothes history entry is added when a drag on the scale track ends, not on each
        // change.
        trackBarClothes.setOnEndTrackChanged(() -> {
            editorView.addClothesHistory();
        });
        panelRotate = viewLayout.findViewById(R.id.panelRotate);
        panelTransform = viewLayout.findViewById(R.id.panelTransform);
        panel_Transform = new PanelTransform();
        panel_Transform.setViewContainer(panelTransform);
        panel_Transform.setEditorView(editorView);
        panelModify = viewLayout.findViewById(R.id.panelModify);
        // Brush sizes below 5 are raised to 5 before they reach the label and the editor. Example:
        // progress 3 becomes 5.
        seekbarBrushSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int size = seekbarBrushSize.getProgress();
                int min_size = 5;
                if(size < min_size) {
                    seekbarBrushSize.setProgress(min_size);
                    progress = min_size;
                }
                textBrushView.setText(String.valueOf(progress));
                editorView.setBrushSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        trackBar.setOnTrackChanged(((progress, angle) -> {
            editorView.rotateFace(angle);
        }));
        trackBarClothes.setOnTrackChanged(((progress, scale) -> {
            editorView.setClothesScale(scale);
        }));
        buttonRotateHorz = viewLayout.findViewById(R.id.buttonRotateHorz);
        buttonRotateVert = viewLayout.findViewById(R.id.buttonRotateVert);
        buttonAddClothes = viewLayout.findViewById(R.id.buttonAddClothes);
        buttonDelClothes = viewLayout.findViewById(R.id.buttonDelClothes);
        buttonPipetteBrush = viewLayout.findViewById(R.id.buttonPipetteBrush);
        buttonSelectionBox = viewLayout.findViewById(R.id.buttonSelectionBox);
        buttonSelectionPolygon = viewLayout.findViewById(R.id.buttonSelectionPolygon);
        buttonPipetteSelection = viewLayout.findViewById(R.id.buttonPipetteSelection);
        buttonStamp = viewLayout.findViewById(R.id.buttonStamp);
        buttonSelectionLayer = viewLayout.findViewById(R.id.buttonSelectionLayer);
        buttonCutSelection = viewLayout.findViewById(R.id.buttonCutSelection);

        toggleBrush = viewLayout.findViewById(R.id.toggleBrush);
        toggleClothes = viewLayout.findViewById(R.id.toggleClothes);
        ImageButton buttonSelection = viewLayout.findViewById(R.id.buttonSelection);
        // One listener serves all the buttons and dispatches on the view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.toggleBrush: {
                        mode = ModifyMode.BRUSH_MODE;
                        hideButtons(true);
                        editorView.setBrushMode(mode);
                        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(150);
                        layoutBrushSettings.startAnimation(anim);
                        layoutBrushSettings.setVisibility(View.VISIBLE);
                    }
                    break;
                    case R.id.toggleClothes: {
                        hideButtons(true);
                        editorView.setBrushMode(ModifyMode.CLOTHES_MODE);
                        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(150);
                        layoutClothes.startAnimation(anim);
                        layoutClothes.setVisibility(View.VISIBLE);
                    }
                    break;
                    case R.id.buttonPipetteBrush:
                        // The toggled state is computed from the flag before the flag changes, and
                        // the editor is then given the flag's new value.
                        boolean turn = !selButtonPipetteBrush;
                        selectButtonPipetteBrush(turn);
                        editorView.doPipetteAction(selButtonPipetteBrush);
                        break;
                    case R.id.buttonPipetteSelection:
                        // The new state is read before uncheckedButtonsSelection clears the flag,
                        // so a second tap can turn the pipette off. Example: with the pipette on,
                        // a tap gives turn false, everything is cleared, and the pipette stays
                        // off.
                        turn = !selButtonPipetteSelection;
                        uncheckedButtonsSelection();
                        selectButtonPipetteSelection(turn);
                        editorView.doPipetteAction(selButtonPipetteSelection);
                        break;
                    case R.id.viewBrushColor: {
                        ColorDialog dialog = new ColorDialog(getContext(), brushColor, (color) -> {
                            brushColor = color;
                            viewBrushColor.setBackgroundColor(brushColor);
                            editorView.setBrushColor(brushColor);
                        });
                        dialog.show();
                    }
                    break;
                    case R.id.viewSelectionColor: {
                        ColorDialog dialog = new ColorDialog(getContext(), selectionColor, (color) -> {
                            selectionColor = color;
                            viewSelectionColor.setBackgroundColor(selectionColor);
                            editorView.setSelectionColor(selectionColor);
                        });
                        dialog.show();
                    }
                    break;
                    case R.id.buttonRotateHorz:
                        editorView.flipHorz();
                        break;
                    case R.id.buttonRotateVert:
                        editorView.flipVert();
                        break;
                    case R.id.buttonAddClothes:
                        // Opens ClothesActivity through the host activity and passes the current
                        // clothes path; the result returns to the activity under
                        // REQUEST_CODE_CLOTHES.
                        Intent intent = new Intent(getActivity(), ClothesActivity.class);
                        intent.putExtra("pathFileClothes", editorView.getPathFileClothes());
                        getActivity().overridePendingTransition(R.anim.fade_out, 0);
                        getActivity().startActivityForResult(intent, REQUEST_CODE_CLOTHES);
                        break;
                    case R.id.buttonDelClothes:
                        deleteClothes();
                        break;
                    case R.id.imageBackBrush:
                        ActionBackFromPanel(0);
                        break;
                    case R.id.imageBackClothes:
                        ActionBackFromPanel(1);
                        break;
                    case R.id.imageBackSelection:
                        ActionBackFromPanel(2);
                        break;
                    case R.id.buttonSelection: {
                        hideButtons(true);
                        mode = ModifyMode.SELECTION_MODE;
                        editorView.setBrushMode(mode);
                        // Re-applies the remembered layer choice to both the button and the editor
                        // each time the selection panel opens.
                        selectButtonSelectionLayer(selButtonSelectionLayer);
                        if(selButtonSelectionLayer)
                            editorView.setTypeLayer(1);
                        else
                            editorView.setTypeLayer(0);
                        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(150);
                        showButtonCutSelection(editorView.visibleSelection());
                        layoutSelection.startAnimation(anim);
                        layoutSelection.setVisibility(View.VISIBLE);
                    }
                    break;
                    // Box and polygon are exclusive: turning one on clears the other through
                    // uncheckedButtonsSelection, and turning it off sets selection type 0.
                    case R.id.buttonSelectionBox:
                        turn = !selButtonSelectionBox;
                        uncheckedButtonsSelection();
                        selectButtonSelectionBox(turn);
                        if (selButtonSelectionBox)
                            editorView.setSelectionType(1);
                        else
                            editorView.setSelectionType(0);
                        break;
                    case R.id.buttonSelectionPolygon:
                        turn = !selButtonSelectionPolygon;
                        uncheckedButtonsSelection();
                        selectButtonSelectionPolygon(turn);
                        if (selButtonSelectionPolygon)
                            editorView.setSelectionType(2);
                        else
                            editorView.setSelectionType(0);
                        break;
                    // Unlike the tool buttons, the layer toggle leaves the other selection buttons
                    // as they are.
                    case R.id.buttonSelectionLayer: {
                        turn = !selButtonSelectionLayer;
                        selectButtonSelectionLayer(turn);
                        editorView.setTypeLayer(turn ? 1 : 0);
                        break;
                    }
                    case R.id.buttonCutSelection:
                        editorView.clearSelectionArea();
                        break;
                    case R.id.buttonStamp: {
                        mode = ModifyMode.STAMP_MODE;
                        hideButtons(true);
                        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(150);
                        layoutStamp.startAnimation(anim);
                        panelStamp.showPanel();
                    }
                    break;
                    case R.id.imageBackStamp:
                        ActionBackFromPanel(3);
                    break;
                }
            }
        };
        // The four back buttons route through ActionBackFromPanel with types 0 to 3.
        imageBackBrush = viewLayout.findViewById(R.id.imageBackBrush);
        imageBackClothes = viewLayout.findViewById(R.id.imageBackClothes);
        ImageView imageBackSelect = viewLayout.findViewById(R.id.imageBackSelection);
        imageBackStamp = viewLayout.findViewById(R.id.imageBackStamp);
        imageBackBrush.setOnClickListener(listener);
        imageBackClothes.setOnClickListener(listener);
        imageBackSelect.setOnClickListener(listener);
        imageBackStamp.setOnClickListener(listener);

        buttonStamp.setOnClickListener(listener);
        buttonSelectionBox.setOnClickListener(listener);
        buttonSelectionPolygon.setOnClickListener(listener);
        buttonSelectionLayer.setOnClickListener(listener);
        buttonCutSelection.setOnClickListener(listener);
        viewBrushColor.setOnClickListener(listener);
        viewSelectionColor.setOnClickListener(listener);
        buttonPipetteBrush.setOnClickListener(listener);
        buttonPipetteSelection.setOnClickListener(listener);
        buttonRotateHorz.setOnClickListener(listener);
        buttonRotateVert.setOnClickListener(listener);
        buttonAddClothes.setOnClickListener(listener);
        buttonDelClothes.setOnClickListener(listener);
        toggleBrush.setOnClickListener(listener);
        toggleClothes.setOnClickListener(listener);
        // The selection button is kept only in a local variable; GetToggleButtonSelection finds it
        // again through the activity.
        buttonSelection.setOnClickListener(listener);

        return viewLayout;
    }
}
