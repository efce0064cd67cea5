/*
 * Runs scripted on-screen demonstrations as a full-screen FrameLayout overlay: a hand cursor, tap
 * ripples, a filling progress ring, a growing shape with a sliding title, arrow and multi-line
 * captions, and display-only dialogs and menus whose child views the scripts can point at. Callers
 * queue AnimateRecord entries with the Add* methods. AddNode turns the queue into one sequential
 * AnimatorSet stored in LIST_ANIMATOR, and StartAnimation plays the node at IndexNode; when it
 * ends, NextNode resets the overlay and plays the next node. Path moves run on a Handler Runnable
 * instead, pausing the main set through Pause and resuming it when they finish.
 */
package com.ixbevia.faceshot.Assistent;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class LayoutAssistent extends FrameLayout {
    /**
     * Id of the latest AddPathAnimation call; StopPathAnimation hands it to the stop listener when
     * a path is cut short.
     */
    private String animatorID;
    /**
     * Optional callbacks set through the set* methods; every place that invokes one checks it for
     * null first, so leaving any of them unset just skips that notification.
     */
    OnClickAssistentButton mOnClickAssistentButtonListener;
    OnUpdatePathAnimatorListener mOnUpdatePathAnimatorListener;
    OnStopPathAnimatorListener mOnStopPathAnimatorListener;
    OnClickDialogListener mOnClickDialogListener;
    OnAnimationStart mOnAnimationStart;
    OnAnimationStop mOnAnimationStop;


    /**
     * Placement modes for a multi-text panel; AddAnimationMultiText stores the chosen one in the
     * record's color field, and GetAnimationMultiText maps it to gravity and margins when the
     * panel appears.
     */
    public static final int ALIGN_NONE= 0;
    public static final int ALIGN_CENTER= 1;
    public static final int ALIGN_CENTER_HORIZONTAL= 2;
    public static final int ALIGN_CENTER_VERTICAL= 3;
    public static final int ALIGN_TOP= 4;
    public static final int ALIGN_BOTTOM= 5;

    /**
     * Arrow directions for arrow text, carried in the record's fromY. With the DOWN variants
     * SetParamArrowText puts the arrow under the text and the panel above the target point; with
     * the UP variants the arrow sits on top and the panel below the target.
     */
    public static final int ARROW_UP_LEFT= 0;
    public static final int ARROW_UP_RIGHT= 1;
    public static final int ARROW_DOWN_LEFT= 2;
    public static final int ARROW_DOWN_RIGHT= 3;

    /**
     * Horizontal anchoring of the arrow-text panel against the target X, carried in the record's
     * fromX; SetParamArrowText shifts the panel left by nothing, by about half, or by all of its
     * 180dp width.
     */
    public static final int ARROW_ALIGN_LEFT= 0;
    public static final int ARROW_ALIGN_CENTER= 1;
    public static final int ARROW_ALIGN_RIGHT= 2;

    /**
     * Record type codes. They are final with constant initializers, so AddNode can use them as
     * switch labels; a record whose type matches none of those labels is dropped when the node is
     * built.
     */
    public final int HAND_ASSISTENT= 0;
    public final int CLICKPOINT_ASSISTENT= 1;
    public final int SHAPEZOOMSCREEN_ASSISTENT= 4;
    public final int HIDEHAND_ASSISTENT= 5;
    public final int SHOWHAND_ASSISTENT= 6;
    public final int PAUSE_ASSISTENT= 7;
    public final int PIPETTE_ASSISTENT= 8;
    public final int ARROWTEXT_ASSISTENT= 9;
    public final int MULTITEXT_ASSISTENT= 10;

    Context CONTEXT;
    /**
     * Current path-stepping Runnable; AddPathAnimation removes the previous one from the handler
     * before replacing it, and StopPathAnimation removes it to halt a path early.
     */
    public Runnable animator;
    ImageView cursorHand;
    public FrameLayout dialogDescription;
    public FrameLayout dialogExport;
    public FrameLayout dialogImportAlbum;
    public RelativeLayout dialogInterval;
    public RelativeLayout dialogRestoreCatalog;
    public RelativeLayout dialogSearch;
    public FrameLayout dialogSave;
    public ImageButton animatedButton;
    public TextView[] itemMenuRecyclerView;
    /**
     * One entry per AddNode call, each a sequential AnimatorSet; IndexNode selects which entry
     * StartAnimation plays.
     */
    ArrayList<Animator> LIST_ANIMATOR;
    /**
     * The set that Pause, Resume, StopAnimations and NextNode act on. AddNode leaves it pointing
     * at the node just built; StartAnimation replaces it with a wrapper around the current node.
     */
    AnimatorSet ANIMATOR_MAIN;
    /**
     * Scratch params reused while building child views; each view keeps the instance it was given,
     * so reassigning this field later does not affect views already set up.
     */
    FrameLayout.LayoutParams layoutParams;
    public FrameLayout menuPrintPage;
    public RelativeLayout popupMenu;
    public RelativeLayout popupRecyclerView;
    ProgressBar pipette_bar;
    View arrowText;

    Button butonContinueDescription;

    ImageView cursorPoint;
    EditText etDescription;
    EditText etFileName;
    RadioButton rbAdd;
    RadioButton rbNew;
    RadioGroup radioGroup;
    ImageView shapeGradient;
    SeekBar sbQuality;
    TextView textTitle,tvQuality,tvFileSize;
    View multiText;
    public ImageButton buttonCloseShotInfo;
    /**
     * Null except while the print-page info window is shown; windowInfoShotPrint_setVisivility
     * adds and removes it.
     */
    public RelativeLayout windowInfoShotPrint = null;
    /**
     * Overlay size in pixels, set only by SetBounds and zero before that; the shape burst,
     * bottom-aligned captions, popup clamping and menu widths all read these values.
     */
    int HEIGHT, WIDTH;
    /**
     * Five slots allocated in the constructor but left null until createPopupMenu fills them, so
     * every menu method that dereferences an element needs createPopupMenu to have run.
     */
    private AssistentMenuItem[] menuItem;
    /**
     * Print-page menu row currently highlighted, kept so SelectItemMenuPrintPage can clear it
     * before highlighting another; reset to null whenever that menu is recreated.
     */
    private TextView selectedItemPrintPageMenu;
    /**
     * Pause request made while a path Runnable runs; the Runnable keeps rescheduling itself
     * without moving the hand until Resume clears this flag.
     */
    boolean animatorPaused;
    /**
     * True from AddPathAnimation until the path reaches its last point or is stopped; while true,
     * Pause and Resume only toggle animatorPaused and leave ANIMATOR_MAIN alone.
     */
    public boolean animatorRun = false;
    public Handler handler = new Handler();
    /**
     * Where the hand will be after the most recently queued or performed move; chained
     * AddAnimationHand calls start from here.
     */
    public int lastPositionHandX;
    public int lastPositionHandY;
    /**
     * Origin to which the path's relative points are added while the Runnable moves the hand.
     */
    public int animatorStartX;
    public int animatorStartY;
    /**
     * Index into buttons of the last tapped control, or -1 if the click came from another view;
     * reported to the click listener only once the hide slide has ended.
     */
    int IndexAnimateButton = -1;
    /**
     * Position in LIST_ANIMATOR of the node being played; NextNode increments it and leaves it
     * past the end after the last node.
     */
    int IndexNode = 0;
    /**
     * True while the control buttons are sliding in or out; clicks that arrive meanwhile are
     * ignored so a second slide cannot start on top of the first.
     */
    public boolean processAnimationButtons = false;
    /**
     * While true, MyAnimatorListener forwards no start or stop callbacks. It starts true,
     * StartAnimation clears it and StopAnimations sets it again.
     */
    public boolean STOPANIMATION = true;
    /**
     * Whether Pause has paused ANIMATOR_MAIN, so repeated Pause or Resume calls take effect only
     * once.
     */
    public boolean isPaused = false;
    /**
     * Records queued by the Add* methods and not yet turned into a node; AddNode and
     * ClearAnimations empty it.
     */
    ArrayList<AnimateRecord> animation_list;
    /**
     * The three control buttons, in the order of the icon array in the constructor; that index is
     * what the click listener receives.
     */
    ImageButton[] buttons;
    /**
     * Builds the fixed overlay children, the three off-screen control buttons and the save,
     * description and export dialogs. offsetY and TOOLBARHEIGHT are assigned here because their
     * field declarations carry no initializers.
     */
    public LayoutAssistent(Context context) {
        super(context);

        menuItem = new AssistentMenuItem[5];
        LIST_ANIMATOR = new ArrayList<Animator>();
        animation_list = new ArrayList<AnimateRecord>();
        buttons = new ImageButton[3];

        CONTEXT = context;

        final int[] assistentButtonsIcons= new int[]{
                R.drawable.ic_assistent_play,
                R.drawable.ic_assistent_skip,
                R.drawable.ic_assistent_stop
        };

        // The buttons are 50dp wide and start with a negative left margin of that width, which
        // puts them just past the left edge; BUTTONDELTAY places their top 69dp above the screen
        // bottom after removing the status bar height.
        final int BUTTONDELTAX = Constants.GetPixelsDP(CONTEXT,50);
        final int BUTTONDELTAY = Constants.GetScreenHeight(CONTEXT)- Constants.GetPixelsDP(CONTEXT,69) - Constants.GetStatusBarHeight(CONTEXT);
        // Shared click handler: ignored while a slide runs, otherwise it finds which of the three
        // buttons was tapped and slides them all out; the listener is told only after that slide
        // ends.
        OnClickListener OCL = new OnClickListener() {
            @Override
            public void onClick(View V) {
                if (processAnimationButtons)
                    return;

                IndexAnimateButton = -1;

                for (int N = 0; N < 3; N++)
                    if (V == buttons[N]) {
                        IndexAnimateButton = N;
                        break;
                    }

                setVisibleAnimateButtons(false);
            }
        };

        TOOLBARHEIGHT= Constants.GetToolbarHeight(context);
        offsetY= 0;

        LayoutInflater inflater = (LayoutInflater) CONTEXT
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so it gets default layout params when added;
        // GetAnimationMultiText replaces them with a sized and aligned set each time the panel
        // appears.
        multiText= inflater.inflate(R.layout.assistent_multitext,null,false);

        multiText.setAlpha(0);

        arrowText= inflater.inflate(R.layout.assistent_arrowtext, null, false);

        // Fixed at 180 by 65 dp; SetParamArrowText uses the same 180dp width when it centres or
        // right-aligns the panel on its target.
        layoutParams= new FrameLayout.LayoutParams(Constants.GetPixelsDP(CONTEXT,180), Constants.GetPixelsDP(CONTEXT,65));
        arrowText.setLayoutParams(layoutParams);

        arrowText.setAlpha(0);

        // A 20dp image that GetShapeZoomScreenAnimator scales up until it spans well beyond the
        // overlay height, then shrinks and fades.
        shapeGradient = new ImageView(context);
        shapeGradient.setImageDrawable(context.getDrawable(R.drawable.assistent_shape_zoomscreen));
        layoutParams= new FrameLayout.LayoutParams(GP(20), GP(20));
        shapeGradient.setLayoutParams(layoutParams);
        shapeGradient.setAlpha(0f);

        // Horizontal-style ProgressBar drawn with a circular drawable; the pipette animations fill
        // its progress from 0 to 100 and then reset it while hidden.
        pipette_bar = new ProgressBar(context, null ,android.R.attr.progressBarStyleHorizontal);
        layoutParams= new FrameLayout.LayoutParams(Constants.GetPixelsDP(context,50),Constants.GetPixelsDP(context,50));
        pipette_bar.setLayoutParams(layoutParams);
        pipette_bar.setProgressDrawable(context.getDrawable(R.drawable.pipette_circular));
        pipette_bar.setProgress(0);
        pipette_bar.setMax(100);
        pipette_bar.setAlpha(0);

        // TextView.setTextSize takes sp here, and GetShapeZoomScreenAnimator measures the title
        // with GSP of the same constant, so the measured bounds match the drawn text.
        textTitle = new TextView(context);
        layoutParams= new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        textTitle.setLayoutParams(layoutParams);
        textTitle.setTextSize(TEXTTTLE_SIZE);
        textTitle.setAlpha(0);

        cursorHand = new ImageView(context);
        cursorHand.setImageDrawable(context.getDrawable(R.drawable.hand_assistent));

        cursorPoint = new ImageView(context);
        cursorPoint.setImageDrawable(context.getDrawable(R.drawable.click_bg));
        layoutParams= new FrameLayout.LayoutParams( GP(20), GP(20));
        cursorPoint.setLayoutParams(layoutParams);

        layoutParams= new FrameLayout.LayoutParams(GP(40), GP(65));
        cursorHand.setLayoutParams(layoutParams);

        cursorPoint.setAlpha(0f);

        // Add order still decides drawing order among children that share a Z value; the explicit
        // Z values set further down override it for the rest.
        addView(cursorPoint);
        addView(pipette_bar);
        addView(cursorHand);

        layoutParams= new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        setElevation(GP(3));
        setLayoutParams(layoutParams);
        // Status bar height, subtracted from getLocationOnScreen results so screen positions
        // become positions inside this overlay.
        offsetY= Constants.GetStatusBarHeight(context);

        addView(arrowText);
        addView(multiText);
        addView(shapeGradient);

        addView(textTitle);

        // All three buttons get identical margins and start fully transparent;
        // setVisibleAnimateButtons spreads them apart with translationX.
        for (int N = 0; N < assistentButtonsIcons.length; N++) {
            buttons[N] = new ImageButton(context);
            layoutParams= new FrameLayout.LayoutParams(Constants.GetPixelsDP(context,50), Constants.GetPixelsDP(context,50));
            layoutParams.leftMargin = -BUTTONDELTAX ;
            layoutParams.topMargin = BUTTONDELTAY;
            buttons[N].setLayoutParams(layoutParams);
            buttons[N].setImageResource(assistentButtonsIcons[N]);
            buttons[N].setBackgroundResource(R.drawable.bg_assistent_button);
            buttons[N].setAlpha(0f);
            buttons[N].setOnClickListener(OCL);
            buttons[N].setZ(15);
            addView(buttons[N]);
        }

        // Explicit Z order: buttons 15 over multi-text 14, arrow text 13, hand 12 and tap point
        // 11. Dialogs and menus get Z 10 and the info window Z 1, so the hand and captions are
        // drawn above all of them.
        cursorPoint.setZ(11);
        cursorHand.setZ(12);
        arrowText.setZ(13);
        multiText.setZ(14);

        // Only these three dialogs exist from the start; the search, interval, restore and
        // import-album dialogs and the popups are built on demand, and their accessors dereference
        // fields that stay null until then.
        AddDialogSave();
        AddDialogDescription();
        AddDialogExport();
    }
    /**
     * Title text size in sp, shared by textTitle and by the text measurement in
     * GetShapeZoomScreenAnimator.
     */
    final int TEXTTTLE_SIZE=27;
    private int TOOLBARHEIGHT;
    int offsetY;
    /**
     * Left edge of a right-aligned menu as wide as its widest item: with WIDTH 1080 and a 300px
     * widest item this returns 780. Needs SetBounds and createPopupMenu first.
     */
    public int getMenuItemPositionX() {
        return WIDTH- getMaxWidthItem();
    }
    /**
     * Y inside the menu for row position: 12dp top, plus 35dp per row, plus 17dp. If those convert
     * to 24, 70 and 34 px, row 2 gives 24 + 140 + 34 = 198.
     */
    public int getMenuItemPositionY(int position) {
        return Constants.GetPixelsDP(CONTEXT,12) +position* Constants.GetPixelsDP(CONTEXT,35)+ Constants.GetPixelsDP(CONTEXT,17);
    }
    /**
     * Queued as an invisible alpha hold on the tap point, so the node simply waits Duration ms;
     * the id still reaches the start and stop listeners.
     */
    public void AddPause(String ID,int Duration) {
        AnimateRecord animateRecord = new AnimateRecord();
        animateRecord.type= PAUSE_ASSISTENT;
        animateRecord.id= ID;
        animateRecord.duration= Duration;
        animation_list.add(animateRecord);
    }
    /**
     * Turns the queued records into the next node, a sequential AnimatorSet appended to
     * LIST_ANIMATOR. Records play in queue order, each starting when the previous one ends, and
     * the queue is emptied so the next node starts fresh.
     */
    public void AddNode() {
        ArrayList<Animator> values = new ArrayList<Animator>();

        AnimateRecord record;

        // Every node begins with a 5ms pause whose id is NODE_ plus the node's index, taken before
        // the node is appended; the first node therefore announces NODE_0 to the start listener.
        record= new AnimateRecord();
        record.type= PAUSE_ASSISTENT;
        record.id= "NODE_"+LIST_ANIMATOR.size();
        record.duration= 5;
        values.add(GetPauseAnimator(record));

        // The builders run now, and some read state such as HEIGHT or WIDTH or start a placement
        // set at once, so the overlay should be sized through SetBounds before AddNode.
        for (int N=0;N<animation_list.size();N++) {
            AnimateRecord animateRecord= animation_list.get(N);
            AnimatorSet animator;
            switch(animateRecord.type) {
                case HAND_ASSISTENT:
                    animator = GetHandAnimator(animateRecord);
                    break;
                case HIDEHAND_ASSISTENT:
                    animator = GetHideHandAnimator(animateRecord);
                    break;
                case CLICKPOINT_ASSISTENT:
                    animator = GetPointAnimator(animateRecord);
                    break;
                case PAUSE_ASSISTENT:
                    animator = GetPauseAnimator(animateRecord);
                    break;
                case SHOWHAND_ASSISTENT:
                    animator = GetShowHandAnimator(animateRecord);
                    break;
                case PIPETTE_ASSISTENT:
                    animator = GetPipetteAnimator(animateRecord);
                    break;
                case SHAPEZOOMSCREEN_ASSISTENT:
                    animator = GetShapeZoomScreenAnimator(animateRecord);
                    break;
                case ARROWTEXT_ASSISTENT:
                    animator = GetAnimationArrowText(animateRecord);
                    break;
                case MULTITEXT_ASSISTENT:
                    animator = GetAnimationMultiText(animateRecord);
                    break;
                // Types without a builder are skipped instead of failing the node.
                default: continue;
            }

            values.add(animator);
        }

        animation_list.clear();

        // ANIMATOR_MAIN keeps pointing at this node until StartAnimation replaces it, so a Pause
        // before StartAnimation acts on the last node built.
        ANIMATOR_MAIN= new AnimatorSet();
        ANIMATOR_MAIN.playSequentially(values);
        LIST_ANIMATOR.add(ANIMATOR_MAIN);
    }
    /**
     * Shifts the target up and left by 10dp so the 20dp tap image is centred on (X, Y); if 10dp is
     * 30px, X 500 becomes 470.
     */
    public void AddAnimationClickPoint(String id, int Duration,int X,int Y) {
        AnimateRecord animateRecord= new AnimateRecord();
        animateRecord.duration= Duration;
        animateRecord.type= CLICKPOINT_ASSISTENT;
        animateRecord.toX= (int)X-Constants.GetPixelsDP(CONTEXT, 10); animateRecord.toY= (int)Y-Constants.GetPixelsDP(CONTEXT,10);
        animateRecord.id=id;
        animation_list.add(animateRecord);
    }
    /**
     * Screen position of the view's top-left corner, with Y moved into overlay coordinates by
     * removing the status bar height; X is left as is.
     */
    public int[] GetViewLocation(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        loc[1] -= offsetY;
        return loc;
    }
    /**
     * X that aims the hand at the view's centre: centre minus 20dp, half the hand's 40dp width,
     * plus half the left padding. For a 200px view at x 100 with no padding at density 2 this is
     * 100 + 100 - 40 = 160.
     */
    public int GetViewLocationX(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        final int w = view.getMeasuredWidth();
        return Math.round(loc[0]+(w/2.0f)-GP(20)+(view.getPaddingLeft()/2.0f));
    }
    /**
     * Y for the hand: the view's vertical centre less half its top padding, converted to overlay
     * coordinates.
     */
    public int GetViewLocationY(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        final int h = view.getMeasuredHeight();
        return Math.round(loc[1]+(h/2.0f)-(view.getPaddingTop()/2.0f)-offsetY);
    }
    /**
     * Centres the 20dp tap point on the view using integer halves; the view must already be
     * measured, otherwise width and height read as zero and the point lands 10dp up and left of
     * its corner.
     */
    public void AddAnimationClickPoint(String id, int Duration, View object) {
        AnimateRecord animateRecord= new AnimateRecord();
        animateRecord.type= CLICKPOINT_ASSISTENT;
        animateRecord.duration= Duration;
        int[] loc = GetViewLocation(object);
        final int w = object.getMeasuredWidth();
        final int h = object.getMeasuredHeight();
        animateRecord.toX= (int)loc[0]+(w/2)-GP(10)+(object.getPaddingLeft()/2);
        animateRecord.toY= (int)loc[1]+(h/2)-GP(10)-(object.getPaddingTop()/2);
        animateRecord.id=id;
        animation_list.add(animateRecord);
    }
    /**
     * Horizontal centre of the view on screen, without the hand offset.
     */
    public int GetViewLocationAbsoluteX(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        final int w = view.getMeasuredWidth();
        return loc[0]+(w/2)    ;
    }
    /**
     * Top edge when top is true, otherwise bottom edge, both in overlay coordinates.
     */
    public int GetViewLocationAbsoluteY(View view,boolean top) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        final int y= loc[1]-offsetY;
        if (top) return y;
        final int h = view.getMeasuredHeight();
        return y+h    ;
    }
    /**
     * Plays a tap ripple at the hand at once instead of queuing it: placed 6dp right of and 6dp
     * above the hand's corner, it fades in while growing from half to full size, fades out while
     * growing to three times, then holds hidden. The outer set's duration is given to each phase,
     * so the ripple lasts about three times duration plus 20ms.
     */
    public void clickAnimateCursor(int duration) {
        final int cursorX= GetCursorX()+Constants.GetPixelsDP(CONTEXT, (int)6);
        final int cursorY= GetCursorY()-Constants.GetPixelsDP(CONTEXT, (int)6);
        ObjectAnimator pipette_animator =  ObjectAnimator.ofFloat(cursorPoint,  TRANSLATION_X, cursorX,cursorX);
        ObjectAnimator pipette_animator2 = ObjectAnimator.ofFloat(cursorPoint,  TRANSLATION_Y, cursorY, cursorY);
        final AnimatorSet pipette_set = new AnimatorSet();
        pipette_set.playTogether(pipette_animator, pipette_animator2);
        ObjectAnimator pipette_sa_point_alpha = ObjectAnimator.ofFloat(cursorPoint, FrameLayout.ALPHA, 0,1);
        ObjectAnimator pipette_sa_point_scaleX1 = ObjectAnimator.ofFloat(cursorPoint,  SCALE_X, 0.5f,1);
        ObjectAnimator pipette_sa_point_scaleY1 = ObjectAnimator.ofFloat(cursorPoint,  SCALE_Y, 0.5f,1);
        ObjectAnimator pipette_sa_point_alpha2 = ObjectAnimator.ofFloat(cursorPoint, FrameLayout.ALPHA, 1,0);
        ObjectAnimator pipette_sa_point_scaleX2 = ObjectAnimator.ofFloat(cursorPoint,  SCALE_X, 1,3);
        ObjectAnimator pipette_sa_point_scaleY2 = ObjectAnimator.ofFloat(cursorPoint,  SCALE_Y, 1,3);
        AnimatorSet pipette_set2 = new AnimatorSet();
        pipette_set2.playTogether(pipette_sa_point_alpha,pipette_set, pipette_sa_point_scaleX1,pipette_sa_point_scaleY1);
        AnimatorSet pipette_set3 = new AnimatorSet();
        pipette_set3.playTogether(pipette_sa_point_alpha2,pipette_sa_point_scaleX2,pipette_sa_point_scaleY2);
        ObjectAnimator pipette_stop= ObjectAnimator.ofFloat(cursorPoint, FrameLayout.ALPHA, 0,0);
        pipette_stop.setStartDelay(20);
        final AnimatorSet pipette_final_set = new AnimatorSet();
        pipette_final_set.setDuration(duration);
        pipette_final_set.playSequentially(pipette_set2,pipette_set3,pipette_stop);
        pipette_final_set.start();
    }
    /**
     * Immediate long-press ring 9dp left of and 25dp above the hand: it appears at once, fills
     * from 0 to 100 over duration, then after 10ms hides and resets progress in zero-length steps.
     * No outer duration is set, so each step keeps its own length.
     */
    public void longClickAnimateCursor(int duration) {
        final int cursorX= GetCursorX()-Constants.GetPixelsDP(CONTEXT, (int)9);
        final int cursorY= GetCursorY()-Constants.GetPixelsDP(CONTEXT, (int)25);
        // pipette
        ObjectAnimator pipette_alpha = ObjectAnimator.ofFloat(pipette_bar, FrameLayout.ALPHA, 1,1);
        ObjectAnimator pipette_animator =  ObjectAnimator.ofFloat(pipette_bar,  TRANSLATION_X, cursorX,cursorX);
        ObjectAnimator pipette_animator2 = ObjectAnimator.ofFloat(pipette_bar,  TRANSLATION_Y, cursorY, cursorY);
        final AnimatorSet pipette_set = new AnimatorSet();
        pipette_set.setDuration(0);
        pipette_set.playTogether(pipette_alpha,pipette_animator, pipette_animator2);
        ObjectAnimator pipette_com = ObjectAnimator.ofInt(pipette_bar, "progress", 0,100);
        pipette_com.setDuration(duration);
        ObjectAnimator pipette_stop= ObjectAnimator.ofFloat(pipette_bar, FrameLayout.ALPHA, 0,0);
        pipette_stop.setDuration(0);
        ObjectAnimator pipette_prog2= ObjectAnimator.ofInt(pipette_bar, "progress", 0);
        pipette_prog2.setDuration(0);
        pipette_stop.setStartDelay(10);
        final AnimatorSet pipette_final_set = new AnimatorSet();
        pipette_final_set.playSequentially(pipette_set,pipette_com,pipette_stop,pipette_prog2);
        pipette_final_set.start();
    }
    /**
     * Also moves lastPositionHand to (X, Y), so a following chained hand move starts from the
     * ring's spot; GetPipetteAnimator applies the ring's own offset later.
     */
    public void AddAnimationPipette(String id, int Duration, int X, int Y) {
        AnimateRecord animateRecord= new AnimateRecord();
        animateRecord.duration= Duration;
        animateRecord.toX= (int)X; animateRecord.toY= (int)Y;
        animateRecord.id=id;
        animateRecord.type= PIPETTE_ASSISTENT;
        animation_list.add(animateRecord);
        lastPositionHandX= X;
        lastPositionHandY= Y;
    }
    /**
     * Reuses record fields: fromX carries the ARROW_ALIGN value and fromY the ARROW direction. The
     * visible timing comes from GetAnimationArrowText: 250ms fade-in, 1500ms hold, 250ms fade-out.
     */
    public void AddAnimationArrowText(String id,String text, int X,int Y,int align,int position) {
        AnimateRecord animateRecord= new AnimateRecord();
        animateRecord.duration= 100;
        animateRecord.text= text;
        animateRecord.toX= (int)X; animateRecord.toY= (int)Y;
        animateRecord.type= ARROWTEXT_ASSISTENT;
        animateRecord.id=id;
        animateRecord.fromX= align; animateRecord.fromY= position;
        animation_list.add(animateRecord);
    }
    /**
     * Plays the same arrow caption sequence as a queued record, but at once and without
     * MyAnimatorListener, so no start or stop callbacks are sent.
     */
    public void animateArrowText(final String text, int X, int Y, int align, int position) {
        final View V= arrowText;
        final AnimateRecord animateRecord= new AnimateRecord();
        animateRecord.text= text;
        animateRecord.toX= (int)X; animateRecord.toY= (int)Y;
        animateRecord.type= ARROWTEXT_ASSISTENT;
        animateRecord.id="none";
        animateRecord.fromX= align; animateRecord.fromY= position;
        ObjectAnimator SAA1= ObjectAnimator.ofFloat(V, View.ALPHA, 0,1);
        ObjectAnimator SAA2= ObjectAnimator.ofFloat(cursorHand, View.ALPHA, 1,0);
        SAA1.setDuration(250);
        SAA2.setDuration(250);
        AnimatorSet AS_1 = new AnimatorSet();
        AS_1.playTogether(SAA1,SAA2);

        // Layout is applied when the fade-in starts, so text, rotation and margins are set just
        // before the panel becomes visible.
        AS_1.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                SetParamArrowText(animateRecord);
            }
            @Override
            public void onAnimationRepeat(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
        });

        // A translationX animation from 0 to 0 changes nothing on screen; it only fills the 1500ms
        // hold between fade-in and fade-out.
        View T= findViewById(R.id.textAssistentText);
        ObjectAnimator SA2 =  ObjectAnimator.ofFloat(T,  TRANSLATION_X, 0,0);
        SA2.setDuration(1500);
        ObjectAnimator SA3= ObjectAnimator.ofFloat(V, View.ALPHA, 1,0);
        SA3.setDuration(250);
        ObjectAnimator SA4= ObjectAnimator.ofFloat(cursorHand, View.ALPHA,0,1);
        SA4.setDuration(250);
        AnimatorSet AS_2 = new AnimatorSet();
        AS_2.playTogether(SA3,SA4);

        // Once the caption has faded out, the view Animation that SetParamArrowText attached to
        // the arrow is cleared.
        AS_2.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                ImageView I = (ImageView) findViewById(R.id.imageAssistentArrow);
                if (I!= null) I.clearAnimation();
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        AnimatorSet AS= new AnimatorSet();
        AS.playSequentially(AS_1,SA2,AS_2);

        AS.start();

    }
    /**
     * Drops queued records that AddNode has not consumed; nodes already built are untouched.
     */
    public void ClearAnimations() { animation_list.clear(); }
    /**
     * Lays out the arrow caption for a record. fromY picks the direction: DOWN variants put the
     * text at the top, rotate the arrow to -135 or 135 degrees and drop it 35dp; UP variants push
     * the text down 30dp and rotate the arrow to -45 or 45. The panel then sits 3dp below the
     * target or, for DOWN, 68dp above it, and fromX decides the horizontal anchor.
     */
    public void SetParamArrowText(AnimateRecord animateRecord) {
        View V= arrowText;
        ImageView I = (ImageView) findViewById(R.id.imageAssistentArrow);
        ImageView BG= (ImageView) findViewById(R.id.imageAssistentBgText);

        TextView T= (TextView) findViewById(R.id.textAssistentText);
        T.setText(animateRecord.text);
        T.setSelected(true);

        // True for both LEFT directions and false for both RIGHT ones; it only sets ND, the sign
        // of the 15dp nudge used when centring.
        boolean up= (animateRecord.fromY!=ARROW_DOWN_RIGHT)&&(animateRecord.fromY!=ARROW_UP_RIGHT);

        boolean down= false;

        int ND= up ? 1 : -1;

        if ((animateRecord.fromY==ARROW_DOWN_LEFT)||(animateRecord.fromY==ARROW_DOWN_RIGHT))  {
            down= true;
            FrameLayout.LayoutParams LP= (FrameLayout.LayoutParams) T.getLayoutParams();
            LP.topMargin= 0;
            T.setLayoutParams(LP);
            LP= (FrameLayout.LayoutParams) BG.getLayoutParams();
            LP.topMargin= 0;
            BG.setLayoutParams(LP);
            float R = (animateRecord.fromY== ARROW_DOWN_LEFT) ? -135.0f :  135.0f;
            I.setRotation(R);
            LP= (FrameLayout.LayoutParams) I.getLayoutParams();
            LP.topMargin= Constants.GetPixelsDP(CONTEXT,35);
            I.setLayoutParams(LP);
        } else {
            FrameLayout.LayoutParams LP= (FrameLayout.LayoutParams) T.getLayoutParams();
            LP.topMargin= Constants.GetPixelsDP(CONTEXT,30);
            T.setLayoutParams(LP);
            LP= (FrameLayout.LayoutParams) BG.getLayoutParams();
            LP.topMargin= Constants.GetPixelsDP(CONTEXT,30);
            BG.setLayoutParams(LP);
            float R = (animateRecord.fromY== ARROW_UP_LEFT) ? -45.0f :  45.0f;
            I.setRotation(R);
            LP= (FrameLayout.LayoutParams) I.getLayoutParams();
            LP.topMargin= 0;
            I.setLayoutParams(LP);
        }
        // If 3dp is 6px and 68dp is 136px, an UP arrow with target Y 400 puts the panel top at
        // 406, a DOWN arrow at 400 - 136 = 264.
        int Y = animateRecord.toY+Constants.GetPixelsDP(CONTEXT,3);
        if (down) Y = animateRecord.toY-Constants.GetPixelsDP(CONTEXT,68);

        int W= Constants.GetPixelsDP(CONTEXT,180);
        int D= Constants.GetPixelsDP(CONTEXT,30);
        int X= animateRecord.toX;
        FrameLayout.LayoutParams IP = (FrameLayout.LayoutParams) I.getLayoutParams();
        // LEFT keeps the panel's left edge on the target. CENTER moves it left by half the 180dp
        // width, then 15dp right for LEFT arrows or 15dp left for RIGHT ones; at density 2 and X
        // 400 that gives 250 or 190. RIGHT moves it the full width left. Any other value leaves X
        // and the arrow gravity unchanged.
        switch(animateRecord.fromX) {
            case ARROW_ALIGN_LEFT:
                IP.gravity= Gravity.LEFT;
                break;
            case ARROW_ALIGN_CENTER:  X= Math.round(X-W/2.0f+ND*D/2.0f);
                IP.gravity= Gravity.CENTER_HORIZONTAL;
                break;
            case ARROW_ALIGN_RIGHT:  X= Math.round(X-W);
                IP.gravity= Gravity.RIGHT;
        }
        I.setLayoutParams(IP);
        FrameLayout.LayoutParams LP= (FrameLayout.LayoutParams) V.getLayoutParams();
        LP.leftMargin= X;
        LP.topMargin= Y;
        V.setLayoutParams(LP);
        // Attaches a view Animation from Constants to the arrow; the fade-out listeners clear it
        // again.
        I.setAnimation(Constants.GetAnimationButtonSelected(70));
    }
    /**
     * Queued arrow caption: fade in while hiding the hand, hold 1500ms, fade out while showing the
     * hand. The record id is reported for the sequence as a whole, and the record's layout is
     * applied only when the fade-in starts.
     */
    private AnimatorSet GetAnimationArrowText(final AnimateRecord animateRecord) {
        View V= arrowText;
        ObjectAnimator SA1 =  ObjectAnimator.ofFloat(V,  View.ALPHA, 0,1);
        ObjectAnimator SA2=  ObjectAnimator.ofFloat(cursorHand, View.ALPHA, 1,0);

        SA1.setDuration(250);
        SA2.setDuration(250);
        AnimatorSet AS_1 = new AnimatorSet();
        AS_1.playTogether(SA1,SA2);

        AS_1.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                SetParamArrowText(animateRecord);
            }
            @Override
            public void onAnimationRepeat(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
        });

        View T= findViewById(R.id.textAssistentText);
        ObjectAnimator SA3 =  ObjectAnimator.ofFloat(T,  TRANSLATION_X, 0,0);
        SA3.setDuration(1500);
        ObjectAnimator SA4=  ObjectAnimator.ofFloat(V,  View.ALPHA, 1,0);
        SA4.setDuration(250);
        ObjectAnimator SA5=  ObjectAnimator.ofFloat(cursorHand, View.ALPHA, 0,1);
        SA5.setDuration(250);
        AnimatorSet AS_2 = new AnimatorSet();
        AS_2.playTogether(SA4,SA5);

        AS_2.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.imageAssistentArrow).clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        AnimatorSet  AS = new AnimatorSet();
        AS.playSequentially(AS_1,SA3,AS_2);
        AS.addListener(new MyAnimatorListener(animateRecord.id));
        return AS;
    }
    /**
     * Queues a caption panel. fromX and fromY become left and top margins in pixels, toX and toY
     * the panel's width and height in dp, and align is kept in the color field. animIN fades the
     * panel in, animOUT fades it out at the end, and duration -1 selects a 3500ms hold.
     */
    public void AddAnimationMultiText_(String id,int duration,String text, int fromX,int fromY,int toX,int toY,int align,boolean animIN,boolean animOUT) {
        AnimateRecord animateRecord= new AnimateRecord();
        animateRecord.duration= duration;
        animateRecord.text= text;
        animateRecord.fromX= fromX; animateRecord.fromY= fromY;
        animateRecord.type= MULTITEXT_ASSISTENT;
        animateRecord.id=id;
        animateRecord.toX= toX; animateRecord.toY= toY;
        animateRecord.show= animIN;
        animateRecord.hide= animOUT;
        animateRecord.color= align;
        animation_list.add(animateRecord);
    }
    public void AddAnimationMultiText(String id,int duration,String text, int fromX,int fromY,int toX,int toY,int align,boolean animIN,boolean animOUT) {
        AddAnimationMultiText_(id,duration,text,fromX,fromY,toX,toY,align,animIN,animOUT);
    }
    /**
     * Same as the other overload, with the default 3500ms hold.
     */
    public void AddAnimationMultiText(String id,String text, int fromX,int fromY,int toX,int toY,int align,boolean animIN,boolean animOUT) {
        AddAnimationMultiText_(id,-1,text,fromX,fromY,toX,toY,align,animIN,animOUT);
    }
    /**
     * Builds the caption sequence: appear, hold, leave. With show false the panel starts fully
     * opaque and the hand stays hidden; with hide false the panel stays up and the hand stays
     * hidden at the end. Consecutive records with both false therefore keep one caption on screen
     * while only its text changes.
     */
    private AnimatorSet GetAnimationMultiText(final AnimateRecord Record) {
        final View V= multiText;
        float from= !Record.show ? 1 : 0;
        float to= 1;
        ObjectAnimator SA1 =  ObjectAnimator.ofFloat(V,  View.ALPHA, from,to);
        ObjectAnimator SA2=  ObjectAnimator.ofFloat(cursorHand, View.ALPHA, 1.0f-from,0);

        SA1.setDuration(250);
        SA2.setDuration(250);
        AnimatorSet AS_1 = new AnimatorSet();
        AS_1.playTogether(SA1,SA2);

        AS_1.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Width and height are converted from dp only now, as the panel is about to show.
                // ALIGN_NONE uses both margins, CENTER neither, the two centre-line modes one
                // each; any other align keeps FrameLayout's default top-left placement with no
                // margins.
                int W = Constants.GetPixelsDP(CONTEXT,Record.toX);
                int H = Constants.GetPixelsDP(CONTEXT,Record.toY);
                FrameLayout.LayoutParams LP= new FrameLayout.LayoutParams(W,H);
                switch(Record.color) {
                    case ALIGN_NONE:
                        LP.gravity= Gravity.NO_GRAVITY;
                        LP.leftMargin= Record.fromX;
                        LP.topMargin= Record.fromY;
                        break;
                    case ALIGN_CENTER:
                        LP.gravity= Gravity.CENTER;
                        break;
                    case ALIGN_CENTER_HORIZONTAL:
                        LP.gravity= Gravity.CENTER_HORIZONTAL;
                        LP.topMargin= Record.fromY;
                        break;
                    case ALIGN_CENTER_VERTICAL:
                        LP.gravity= Gravity.CENTER_VERTICAL;
                        LP.leftMargin= Record.fromX;
                        break;
                    case ALIGN_TOP:
                        LP.gravity= Gravity.CENTER_HORIZONTAL;
                        // Just under the status bar and the toolbar, plus 16dp.
                        LP.topMargin= offsetY+Constants.GetToolbarHeight(CONTEXT)+Constants.GetPixelsDP(CONTEXT,16);
                        break;
                    case ALIGN_BOTTOM:
                        LP.gravity= Gravity.CENTER_HORIZONTAL;
                        // 16dp above the bottom, which needs SetBounds: with HEIGHT 2000, a 300px
                        // panel and 16dp as 32px, topMargin is 1668.
                        LP.topMargin= HEIGHT-H-Constants.GetPixelsDP(CONTEXT,16);
                        break;
                }

                V.setLayoutParams(LP);
                V.requestLayout();

                // The background fills the panel, and the text spans its full width centred
                // vertically.
                ImageView IBG= (ImageView) findViewById(R.id.imageBgMultiText);
                LP= new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                IBG.setLayoutParams(LP);

                TextView T= (TextView) findViewById(R.id.textMultiText);
                T.setText(Record.text);
                LP= new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                LP.gravity= Gravity.CENTER;
                T.setLayoutParams(LP);
            }
            @Override
            public void onAnimationRepeat(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
        });

        View T= findViewById(R.id.textMultiText);
        // The same zero-distance hold as in the arrow caption; its length is the record's
        // duration, or 3500ms for -1.
        ObjectAnimator SA3 =  ObjectAnimator.ofFloat(T,  TRANSLATION_X, 0,0);
        SA3.setDuration(Record.duration==-1 ? 3500 :Record.duration);
        ObjectAnimator SA4=  ObjectAnimator.ofFloat(V, View.ALPHA, 1,!Record.hide ? 1 : 0);
        SA4.setDuration(250);
        ObjectAnimator SA5=  ObjectAnimator.ofFloat(cursorHand, FrameLayout.ALPHA, 0,!Record.hide ? 0 : 1);
        SA5.setDuration(250);
        AnimatorSet AS_2 = new AnimatorSet();
        AS_2.playTogether(SA4,SA5);

        AS_2.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
        });

        AnimatorSet  AS = new AnimatorSet();
        AS.playSequentially(AS_1,SA3,AS_2);
        AS.addListener(new MyAnimatorListener(Record.id));
        return AS;
    }
    /**
     * Queues a full-screen shape burst with a sliding title; color is applied to the title's text
     * colour.
     */
    public void AddAnimationShapeZoomScreen(String id,int Duration,String text,int color) {
        AnimateRecord animateRecord= new AnimateRecord();
        animateRecord.duration= Duration;
        animateRecord.color= color;
        animateRecord.text=text;
        animateRecord.fromX= 0;
        animateRecord.fromY= 0;
        animateRecord.type= SHAPEZOOMSCREEN_ASSISTENT;
        animateRecord.id=id;
        animation_list.add(animateRecord);
    }
    /**
     * Queues a fade of the hand from opaque to transparent over Duration.
     */
    public void AddAnimationHideHand(String id,int Duration) {
        AnimateRecord animateRecord= new AnimateRecord();
        animateRecord.duration= Duration;
        animateRecord.fromX= 0;
        animateRecord.fromY= 0;
        animateRecord.id=id;
        animateRecord.type= HIDEHAND_ASSISTENT;
        animation_list.add(animateRecord);
    }
    /**
     * Queues the reverse fade, transparent to opaque.
     */
    public void AddAnimationShowHand(String id,int Duration) {
        AnimateRecord animateRecord= new AnimateRecord();
        animateRecord.duration= Duration;
        animateRecord.fromX= 0;
        animateRecord.fromY= 0;
        animateRecord.id=id;
        animateRecord.type= SHOWHAND_ASSISTENT;
        animation_list.add(animateRecord);
    }
    /**
     * While a path runs, this only flags the Runnable to idle. Otherwise it pauses ANIMATOR_MAIN
     * once, which must exist, so AddNode or StartAnimation has to have run. AddPathAnimation calls
     * this before setting animatorRun, so starting a path pauses the main sequence.
     */
    public void Pause() {
        if (animatorRun) { animatorPaused=true; return; }
        if (isPaused) return;

        isPaused = true;
        ANIMATOR_MAIN.pause();
    }
    /**
     * Mirror of Pause. When a path finishes, the Runnable clears animatorRun and then calls this,
     * which takes the second branch and resumes the main sequence it paused.
     */
    public void Resume() {
        if (animatorRun && animatorPaused) { animatorPaused=false; return; }
        if (!isPaused) return;

        isPaused = false;
        ANIMATOR_MAIN.resume();
        animatorPaused= false;
    }
    /**
     * Places the hand absolutely and records the spot for chained moves; the path Runnable calls
     * this on each step.
     */
    public void MoveHand(int x,int y) {
        cursorHand.setX(x);
        cursorHand.setY(y);
        lastPositionHandX= x; lastPositionHandY= y;
    }
    public void moveAnimateCursorXY(int Duration,int x1,int y1) {
        moveAnimateCursor(Duration,null,x1,y1);
    }
    public void moveAnimateCursorView(int Duration,View view) {
        moveAnimateCursor(Duration,view,0,0);
    }
    /**
     * Moves the hand now instead of queuing a record. Start values come from getX and getY; the
     * hand is laid out at the top-left with no margins, so they equal its translation and can
     * serve as translation start values. A view target aims 16dp left of its centre and at its
     * vertical centre, with no padding adjustment.
     */
    public void moveAnimateCursor(int Duration,View view,int x1,int y1) {
        final int cursorX= GetCursorX();
        final int cursorY= GetCursorY();
        int x2 = x1;
        int y2 = y1;

        if (view!= null) {
            int[] loc = GetViewLocation(view);
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            x2= loc[0]+(w/2)-Constants.GetPixelsDP(CONTEXT,16);
            y2= loc[1]+(h/2) ;
        }
        lastPositionHandX= x2; lastPositionHandY= y2;

        ObjectAnimator animator =  ObjectAnimator.ofFloat(cursorHand,
                TRANSLATION_X,
                cursorX, x2);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(cursorHand,
                TRANSLATION_Y,
                cursorY, y2);
        AnimatorSet animatorSet2= new AnimatorSet();
        animatorSet2.playTogether(animator, animator2);
        animatorSet2.setDuration(Duration);
        animatorSet2.start();
    }
    /**
     * Moves the hand along handPath in Handler steps rather than with an Animator, pausing the
     * main sequence meanwhile. Each step lasts animDuration/50 ms across 50 points, but never less
     * than 20ms, and shorter durations get fewer points: 2000ms gives 50 points 40ms apart, 500ms
     * gives 25 points 20ms apart.
     */
    public void AddPathAnimation(final String animID,int animDuration,int startX,int startY,Path handPath,boolean getCursorPosition) {
        animatorID= animID;
        Pause();
        // With explicit start coordinates the hand is shifted 16dp left of each point; starting
        // from the current cursor position applies no shift.
        final int HALFHAND= -Constants.GetPixelsDP(CONTEXT, 16);
        int delta= HALFHAND;
        int ptCount= 50;
        // at least 20 ms per step; short durations get fewer points
        int duration= animDuration/50;
        if (duration<20) { duration= 20; ptCount= animDuration/duration; }
        // The points from Constants are offsets added to animatorStartX and animatorStartY on
        // every step; the listeners receive these offsets, not screen positions.
        final PointF[] POINTS = Constants.GetPointFromPath(handPath,ptCount);

        if (getCursorPosition) {
            animatorStartX = GetCursorX();
            animatorStartY = GetCursorY();
            delta= 0;
        } else {
            animatorStartX = startX;
            animatorStartY = startY;
        }
        animatorPaused= false; animatorRun= true;
        final int POINTTCOUNT= ptCount;
        final int TIMER= duration;
        final int animatorHAND = delta;

        // Removing the old Runnable first keeps two paths from stepping the hand at the same time.
        handler.removeCallbacks(animator);
        animator = new Runnable() {
            int index = 0;

            @Override
            public void run() {
                // Stopped from outside: return without rescheduling, which ends the loop.
                if (!animatorRun) return;
                // Paused: keep polling at the step interval without advancing index.
                if (animatorPaused) {
                    handler.postDelayed(animator, TIMER);
                    return;
                }
                boolean work = true;
                if (index >= POINTTCOUNT - 1) { index = POINTTCOUNT - 1; work = false; }

                MoveHand((int)Math.round(animatorStartX + POINTS[index].x+ animatorHAND),
                        (int)Math.round(animatorStartY + POINTS[index].y));

                // The next step is posted before the end check; the final step removes it again
                // right away.
                handler.postDelayed(animator, TIMER);
                if (mOnUpdatePathAnimatorListener!= null) mOnUpdatePathAnimatorListener.updatePathAnimator(animID,(int) POINTS[index].x,(int) POINTS[index].y);

                // After the last point: stop stepping, clear both flags, resume the main sequence
                // through Resume, and report the path's final offset to the stop listener.
                if (!work) {
                    handler.removeCallbacks(animator);
                    animatorRun= false;
                    animatorPaused= false;
                    Resume();
                    if (mOnStopPathAnimatorListener!= null) mOnStopPathAnimatorListener.stopPathAnimator(animID,(int) POINTS[POINTTCOUNT-1].x,(int) POINTS[POINTTCOUNT-1].y);
                    return;
                }
                index++;
            }
        };
        // The first move happens one step after this call, so the whole path takes about ptCount
        // steps.
        handler.postDelayed(animator, TIMER);
    }
    /**
     * A hold: the tap point's alpha goes from 0 to 0 for the record's duration, so nothing changes
     * on screen while the node waits.
     */
    private AnimatorSet GetPauseAnimator(AnimateRecord record) {
        ObjectAnimator animator =  ObjectAnimator.ofFloat(cursorPoint, FrameLayout.ALPHA, 0.0f, 0.0f);
        animator.setDuration(record.duration);
        AnimatorSet  animatorSet = new AnimatorSet();
        animatorSet.play(animator);
        animatorSet.setDuration(record.duration);
        animatorSet.addListener(new MyAnimatorListener(record.id));
        return animatorSet;
    }
    /**
     * Queued version of the tap ripple at a fixed spot. The outer duration applies to each of the
     * three phases, and the listener sits only on the final hidden hold, so the start callback
     * fires after the ripple and the stop callback about duration plus 20ms later.
     */
    private AnimatorSet GetPointAnimator(AnimateRecord record) {
        ObjectAnimator pipette_animator =  ObjectAnimator.ofFloat(cursorPoint,  TRANSLATION_X,
                record.toX,record.toX);
        ObjectAnimator pipette_animator2 = ObjectAnimator.ofFloat(cursorPoint,  TRANSLATION_Y,
                record.toY, record.toY);
        final AnimatorSet pipette_set = new AnimatorSet();
        pipette_set.playTogether(pipette_animator, pipette_animator2);
        ObjectAnimator pipette_sa_point_alpha = ObjectAnimator.ofFloat(cursorPoint, FrameLayout.ALPHA, 0,1);
        ObjectAnimator pipette_sa_point_scaleX1 = ObjectAnimator.ofFloat(cursorPoint,  SCALE_X, 0.5f,1);
        ObjectAnimator pipette_sa_point_scaleY1 = ObjectAnimator.ofFloat(cursorPoint,  SCALE_Y, 0.5f,1);
        ObjectAnimator pipette_sa_point_alpha2 = ObjectAnimator.ofFloat(cursorPoint, FrameLayout.ALPHA, 1,0);
        ObjectAnimator pipette_sa_point_scaleX2 = ObjectAnimator.ofFloat(cursorPoint,  SCALE_X, 1,3);
        ObjectAnimator pipette_sa_point_scaleY2 = ObjectAnimator.ofFloat(cursorPoint,  SCALE_Y, 1,3);
        AnimatorSet pipette_set2 = new AnimatorSet();
        pipette_set2.playTogether(pipette_sa_point_alpha,pipette_set, pipette_sa_point_scaleX1,pipette_sa_point_scaleY1);
        AnimatorSet pipette_set3 = new AnimatorSet();
        pipette_set3.playTogether(pipette_sa_point_alpha2,pipette_sa_point_scaleX2,pipette_sa_point_scaleY2);
        ObjectAnimator pipette_stop= ObjectAnimator.ofFloat(cursorPoint, FrameLayout.ALPHA, 0,0);
        pipette_stop.setStartDelay(20);
        AnimatorSet  animatorSet = new AnimatorSet();
        animatorSet.setDuration(record.duration);
        animatorSet.playSequentially(pipette_set2,pipette_set3,pipette_stop);
        pipette_stop.addListener(new MyAnimatorListener(record.id));
        return animatorSet;
    }
    /**
     * Straight hand move between the record's from and to points, both axes together.
     */
    private AnimatorSet GetHandAnimator(AnimateRecord record) {
        ObjectAnimator animator =  ObjectAnimator.ofFloat(cursorHand, TRANSLATION_X, record.fromX, record.toX);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(cursorHand, TRANSLATION_Y, record.fromY, record.toY);
        AnimatorSet  animatorSet = new AnimatorSet();
        animatorSet.setDuration(record.duration);
        animatorSet.playTogether(animator, animator2);
        animatorSet.addListener(new MyAnimatorListener(record.id));
        return animatorSet;
    }
    /**
     * Queued pipette ring placed 9dp left of and 22dp above the target. The outer duration
     * overrides each child's own, so placement, fill, hide and reset each last the record's
     * duration; only the fill visibly changes.
     */
    private AnimatorSet GetPipetteAnimator(AnimateRecord record) {
        ObjectAnimator pipette_alpha = ObjectAnimator.ofFloat(pipette_bar, FrameLayout.ALPHA, 1,1);

        int x= Math.round(record.toX+ Constants.GetPixelsDP(CONTEXT,-9));
        int y= Math.round(record.toY- Constants.GetPixelsDP(CONTEXT,22));
        ObjectAnimator pipette_animator =  ObjectAnimator.ofFloat(pipette_bar,  TRANSLATION_X, x,x);
        ObjectAnimator pipette_animator2 = ObjectAnimator.ofFloat(pipette_bar,  TRANSLATION_Y, y, y);
        final AnimatorSet pipette_set = new AnimatorSet();
        pipette_set.setDuration(0);
        pipette_set.playTogether(pipette_alpha,pipette_animator, pipette_animator2);

        ObjectAnimator pipette_com = ObjectAnimator.ofInt(pipette_bar, "progress", 0,100);
        ObjectAnimator pipette_stop= ObjectAnimator.ofFloat(pipette_bar, FrameLayout.ALPHA, 0,0);
        ObjectAnimator pipette_prog2= ObjectAnimator.ofInt(pipette_bar, "progress", 0);
        pipette_stop.setStartDelay(10);
        AnimatorSet  animatorSet = new AnimatorSet();
        animatorSet.setDuration(record.duration);
        animatorSet.playSequentially(pipette_set,pipette_com,pipette_stop,pipette_prog2);
        animatorSet.addListener(new MyAnimatorListener(record.id));
        return animatorSet;
    }
    /**
     * Forwards a record's id at start and end unless STOPANIMATION is set; StopAnimations sets
     * that flag before ending the sets, so a forced stop produces no callbacks.
     */
    public class MyAnimatorListener implements AnimatorListener {

        String ID;
        public MyAnimatorListener(String id) {
            ID= id;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            if (!STOPANIMATION)
                if (mOnAnimationStart!=null) mOnAnimationStart.AnimationStart(ID);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!STOPANIMATION)
                if (mOnAnimationStop!=null) mOnAnimationStop.AnimationStop(ID);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
    private AnimatorSet GetHideHandAnimator(AnimateRecord record) {
        ObjectAnimator pipette_stop= ObjectAnimator.ofFloat(cursorHand, FrameLayout.ALPHA, 1,0);
        AnimatorSet  animatorSet = new AnimatorSet();
        animatorSet.setDuration(record.duration);
        animatorSet.play(pipette_stop);
        animatorSet.addListener(new MyAnimatorListener(record.id));
        return animatorSet;
    }
    private AnimatorSet GetShowHandAnimator(AnimateRecord record) {

        ObjectAnimator pipette_show= ObjectAnimator.ofFloat(cursorHand, FrameLayout.ALPHA, 0,1);

        AnimatorSet  animatorSet = new AnimatorSet();
        animatorSet.setDuration(record.duration);
        animatorSet.play(pipette_show);
        animatorSet.addListener(new MyAnimatorListener(record.id));
        return animatorSet;
    }
    /**
     * Hand position truncated to whole pixels.
     */
    public int GetCursorX() { return (int)cursorHand.getX(); }
    public int GetCursorY() { return (int)cursorHand.getY(); }
    /**
     * With addOffsetHand the given from values are ignored and the move starts where the last
     * queued move ended; either way lastPositionHand becomes the target, so later chained moves
     * continue from it.
     */
    public void AddAnimationHand(String id, int Duration,int fromX,int fromY,int toX,int toY,boolean addOffsetHand) {
        AnimateRecord animateRecord= new AnimateRecord();
        animateRecord.duration= Duration;
        if (addOffsetHand) {
            animateRecord.fromX= lastPositionHandX;
            animateRecord.fromY= lastPositionHandY;
        } else {
            animateRecord.fromX= fromX; animateRecord.fromY= fromY;
        }
        animateRecord.toX= (int)toX; animateRecord.toY= (int)toY;
        animateRecord.id= id;
        animation_list.add(animateRecord);
        lastPositionHandX= animateRecord.toX; lastPositionHandY= animateRecord.toY;
    }
    /**
     * Like the coordinate version, but the target comes from the view's position now, at queue
     * time: its centre shifted 20dp left plus half its left padding, and its vertical centre less
     * half its top padding. The view must already be laid out.
     */
    public void AddAnimationHand(String id, int Duration,int fromX,int fromY,View viewTo,boolean addOffsetHand) {
        AnimateRecord animateRecord= new AnimateRecord();
        animateRecord.duration= Duration;
        animateRecord.fromX= fromX; animateRecord.fromY= fromY;
        if (addOffsetHand) {
            animateRecord.fromX= lastPositionHandX;
            animateRecord.fromY= lastPositionHandY;
        } else {
            animateRecord.fromX= fromX; animateRecord.fromY= fromY;
        }
        int[] loc = GetViewLocation(viewTo);
        int w = viewTo.getMeasuredWidth();
        int h = viewTo.getMeasuredHeight();
        animateRecord.toX= Math.round(loc[0]+(w/2.0f)-GP(20)+(viewTo.getPaddingLeft()/2.0f));
        animateRecord.toY= Math.round(loc[1]+(h/2.0f)-(viewTo.getPaddingTop()/2.0f) );
        lastPositionHandX= animateRecord.toX; lastPositionHandY= animateRecord.toY;
        animateRecord.id= id;
        animation_list.add(animateRecord);
    }
    /**
     * One queued step. Fields are reused per type: ARROWTEXT keeps alignment and direction in
     * fromX and fromY, MULTITEXT keeps its size in toX and toY and its alignment in color.
     * Defaults are show and hide on, color -1, type HAND_ASSISTENT and 150ms.
     */
    public class AnimateRecord {
        public boolean show,hide;
        public int toX,toY,duration, type,fromX,fromY,color;
        public String text;
        public String id;

        public AnimateRecord() {
            show= true;
            hide= true;
            color= -1;
            type= HAND_ASSISTENT; fromX=0; fromY= 0;
            duration= 150;
        }
    }
    /**
     * Ends everything at once. animatorRun false makes a pending path step return without
     * rescheduling, STOPANIMATION silences record callbacks, and removing ANIMATOR_MAIN's
     * listeners keeps end() and cancel() from calling NextNode. Finally every child is detached,
     * including the hand, buttons and dialogs, and nothing here adds them back. ANIMATOR_MAIN must
     * already exist.
     */
    public void StopAnimations() {
        animatorPaused= false; animatorRun= false;
        isPaused= false;
        STOPANIMATION= true;
        ANIMATOR_MAIN.removeAllListeners();
        ANIMATOR_MAIN.end();
        ANIMATOR_MAIN.cancel();
        ClearAnimations();
        removeAllViews();

    }
    /**
     * Cuts a running path short. Instead of the path's final point it reports fixed coordinates
     * (-5000, 0) to the stop listener, then Resume lets the main sequence continue from where
     * AddPathAnimation paused it.
     */
    public void StopPathAnimation() {
        animatorPaused= false;
        if (!animatorRun) return;
        animatorRun= false;
        handler.removeCallbacks(animator);
        if (mOnStopPathAnimatorListener!= null) mOnStopPathAnimatorListener.stopPathAnimator(animatorID,-5000,0);
        Resume();
    }
    /**
     * dp to pixels with rounding; at density 2.625, 20dp is 52.5 and rounds to 53.
     */
    private int GP(int D) {
        final float scale = CONTEXT.getResources().getDisplayMetrics().density;
        return Math.round(D * scale);
    }
    /**
     * sp to pixels using the font-scaled density, so the result follows the system text size
     * setting.
     */
    private int GSP(int D) {
        final float fontScale = getResources().getDisplayMetrics().scaledDensity;
        return Math.round(D * fontScale);
    }
    /**
     * Builds the shape burst and title. Phase one: the shape fades in and grows from 0.5 to
     * ray_shape while the title slides from off the left edge to the horizontal centre and fades
     * in. Phase two, after a 1s delay: the shape shrinks to 0.3 and fades while the title slides
     * to WIDTH and fades. The outer duration applies to each phase, and the record's text must not
     * be null.
     */
    private AnimatorSet GetShapeZoomScreenAnimator(final AnimateRecord R) {
        ObjectAnimator SA1 =  ObjectAnimator.ofFloat(shapeGradient, TRANSLATION_X, 0,0);
        SA1.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                textTitle.setText(R.text);
            }
            @Override
            public void onAnimationRepeat(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
        });
        // The shape is held at translation 0, the layout's top-left, so the burst grows around the
        // centre of that 20dp image.
        ObjectAnimator SA1Y=  ObjectAnimator.ofFloat(shapeGradient, TRANSLATION_Y, 0,0);
        AnimatorSet shape_animator_sa_1 =new AnimatorSet();
        shape_animator_sa_1.playTogether(SA1,SA1Y);
        // Scale that makes the 20dp image 2.5 times the overlay height: HEIGHT 2000 with 20dp as
        // 40px gives 125. Without SetBounds HEIGHT is 0 and the scale is 0.
        float ray_shape= (HEIGHT*2.5f)/GP(20);
        ObjectAnimator shape_sa_point_alpha = ObjectAnimator.ofFloat(shapeGradient, FrameLayout.ALPHA, 0,1);
        ObjectAnimator shape_sa_point_scaleX1 = ObjectAnimator.ofFloat(shapeGradient,  SCALE_X, 0.5f,ray_shape);
        ObjectAnimator shape_sa_point_scaleY1 = ObjectAnimator.ofFloat(shapeGradient,  SCALE_Y, 0.5f,ray_shape);
        ObjectAnimator shape_sa_point_alpha2 = ObjectAnimator.ofFloat(shapeGradient, FrameLayout.ALPHA, 1,0);
        ObjectAnimator shape_sa_point_scaleX2 = ObjectAnimator.ofFloat(shapeGradient,  SCALE_X, ray_shape,0.3f);
        ObjectAnimator shape_sa_point_scaleY2 = ObjectAnimator.ofFloat(shapeGradient,  SCALE_Y, ray_shape,0.3f);
        Paint p = new Paint();
        p.setTextSize(GSP(TEXTTTLE_SIZE));
        Rect b = new Rect();
        // Title bounds at the drawn size. X1 starts the title one text width left of the border,
        // Y1 is the middle of HEIGHT minus the toolbar plus half the text height, and X2 centres
        // it: with WIDTH 1080 and 400px of text, X2 is 340.
        p.getTextBounds(R.text, 0, R.text.length(),b);
        float X1 = -b.width();
        float Y1 = Math.round(((HEIGHT-TOOLBARHEIGHT)/2.0f)+(b.height()/2.0f));
        float X2 = Math.round((WIDTH/2.0f)-(b.width()/2.0f));
        ObjectAnimator text_color_sa= ObjectAnimator.ofInt(textTitle, "textColor", R.color,R.color);
        ObjectAnimator text_sa_point_animator =  ObjectAnimator.ofFloat(textTitle,  TRANSLATION_X,   X1,X1);
        ObjectAnimator text_sa_point_animator2 = ObjectAnimator.ofFloat(textTitle,  TRANSLATION_Y,  Y1, Y1);
        final AnimatorSet text_sa = new AnimatorSet();
        text_sa.playTogether(text_sa_point_animator, text_sa_point_animator2,text_color_sa);
        // Started now, during AddNode, not when the node plays: it parks the title off-screen at
        // Y1 and applies the colour ahead of time.
        text_sa.start();
        ObjectAnimator text_sa_point_alpha = ObjectAnimator.ofFloat(textTitle, FrameLayout.ALPHA, 0,1);
        ObjectAnimator text_sa_point_scaleX2 =  ObjectAnimator.ofFloat(textTitle,  TRANSLATION_X,   X1,X2);
        ObjectAnimator text_sa_point_animator_alpha =  ObjectAnimator.ofFloat(textTitle,  TRANSLATION_X,   X2,WIDTH);
        ObjectAnimator text_sa_point_animator2_alpha = ObjectAnimator.ofFloat(textTitle, FrameLayout.ALPHA, 1,0);
        final AnimatorSet text_sa_alpha = new AnimatorSet();
        text_sa_alpha.playTogether(text_sa_point_animator_alpha,text_sa_point_animator2_alpha);

        final AnimatorSet shape_final_set  = new AnimatorSet();
        shape_final_set.playTogether(shape_sa_point_alpha,shape_animator_sa_1, shape_sa_point_scaleX1,shape_sa_point_scaleY1,text_sa_point_scaleX2,text_sa_point_alpha);
        final AnimatorSet shape_final_set2  = new AnimatorSet();
        shape_final_set2.playTogether(shape_sa_point_alpha2,shape_sa_point_scaleX2,shape_sa_point_scaleY2,text_sa_alpha);
        shape_final_set2.setStartDelay(1000);
        final AnimatorSet shape_final_set3 = new AnimatorSet();
        shape_final_set3.setDuration(R.duration);
        shape_final_set3.playSequentially(shape_final_set,
                shape_final_set2);
        return shape_final_set3;
    }
    public interface OnClickAssistentButton { public abstract void OnClick(int IndexButton );  }
    public interface OnClickDialogListener { public abstract void ClickDialogListener();   }
    public interface OnUpdatePathAnimatorListener {
        public abstract void updatePathAnimator(String animID,int x,int y);
    }
    public interface OnStopPathAnimatorListener {
        public abstract void stopPathAnimator(String animID,int x,int y);
    }
    public interface OnAnimationStop {
        public abstract void AnimationStop(String IDRecord);
    }
    public interface OnAnimationStart {
        public abstract void AnimationStart(String IDRecord); }
    public void setAnimationStart(OnAnimationStart l) { mOnAnimationStart= l; }
    public void setAnimationStop(OnAnimationStop l) { mOnAnimationStop= l; }
    public void setOnClickAssistentButtonListener(OnClickAssistentButton l) { mOnClickAssistentButtonListener = l;}
    public void setOnClickDialogListener(OnClickDialogListener l) { mOnClickDialogListener = l;}
    public void setOnUpdatePathAnimatorListener(OnUpdatePathAnimatorListener l) { mOnUpdatePathAnimatorListener = l;}
    public void setOnStopPathAnimatorListener(OnStopPathAnimatorListener l) { mOnStopPathAnimatorListener = l;}
    /**
     * Touches on a dialog's stub area arrive here and are passed to the dialog listener, if one is
     * set.
     */
    public void clickAssistent() { if (mOnClickDialogListener!= null) mOnClickDialogListener.ClickDialogListener(); }
    /**
     * Slides the three control buttons in or out and returns the argument. Both paths keep
     * processAnimationButtons set until the slide ends; only hiding notifies the click listener,
     * with IndexAnimateButton.
     */
    public boolean setVisibleAnimateButtons(boolean Visible) {  // return Visible
        processAnimationButtons= true;
        final int SX= Constants.GetScreenWidth(CONTEXT)/2;
        final int DELTAX = Constants.GetPixelsDP(CONTEXT,50);
        final ArrayList<Animator> LIST_ANIMATOR= new ArrayList<Animator>();
        AnimatorSet ANIMATOR;
        Animator.AnimatorListener AL;
        if (Visible) {
            final int DELTA= Constants.GetPixelsDP(CONTEXT,6);
            // Buttons are placed right to left from the screen centre plus half of three 50dp
            // widths plus a 6dp gap, stepping 56dp each. Since each starts 50dp left of the
            // border, at density 1 and width 400 they end at 119, 175 and 231, spanning 119 to 281
            // around the centre 200.
            int DeltaXX=SX+((buttons.length*DELTAX)/2)+(int)DELTA;
            for (int N=2;N>=0;N--) {
                animatedButton = buttons[N];
                animatedButton.setAlpha(1f);

                final ObjectAnimator BTRANSLATIONY1 = ObjectAnimator.ofFloat(animatedButton, View.TRANSLATION_X, 0,DeltaXX);
                LIST_ANIMATOR.add(BTRANSLATIONY1);
                DeltaXX-=DELTAX+DELTA;
            }
            ANIMATOR= new AnimatorSet();
            // Played one after another; the set's duration gives each slide 150ms.
            ANIMATOR.playSequentially(LIST_ANIMATOR);
            ANIMATOR.setDuration(150);
            AL= new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    processAnimationButtons= false;
                }
                @Override
                public void onAnimationCancel(Animator animation) {

                }
                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };
        } else {
            int DeltaXX=Constants.GetScreenWidth(CONTEXT)+DELTAX;
            int deltaY=0;
            for (int N=2;N>=0;N--) {
                animatedButton = buttons[N];
                // getX includes the -50dp margin, so adding 50dp yields the current translation;
                // each button then travels to 50dp past the right edge over the default 300ms,
                // staggered by 100ms starting with the last button.
                final ObjectAnimator BTRANSLATIONY1 = ObjectAnimator.ofFloat(animatedButton,  View.TRANSLATION_X, buttons[N].getX()+DELTAX,DeltaXX);
                BTRANSLATIONY1.setStartDelay(deltaY*100);
                deltaY++;
                LIST_ANIMATOR.add(BTRANSLATIONY1);
            }
            ANIMATOR= new AnimatorSet();
            ANIMATOR.playTogether(LIST_ANIMATOR);

            AL= new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    processAnimationButtons= false;
                    if (mOnClickAssistentButtonListener!=null) mOnClickAssistentButtonListener.OnClick(IndexAnimateButton);
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            };
        }
        ANIMATOR.addListener(AL);
        ANIMATOR.start  ();
        return Visible;
    }
    /**
     * Number of nodes built so far.
     */
    public int size() { return LIST_ANIMATOR.size(); }
    /**
     * Plays the node at IndexNode inside a fresh wrapper set whose end moves on to the next node.
     * Pause state is cleared and record callbacks are enabled; at least one node must have been
     * built.
     */
    public void StartAnimation() {
        animatorRun = false;
        animatorPaused = false;
        STOPANIMATION= false;
        isPaused = false;
        ANIMATOR_MAIN= new AnimatorSet();
        ANIMATOR_MAIN.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {
                NextNode(IndexNode);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        ANIMATOR_MAIN.playSequentially(LIST_ANIMATOR.get(IndexNode));
        ANIMATOR_MAIN.start();
    }
    /**
     * Advances past node IDX; -1 is ignored. Beyond the last node it only stores the index and
     * returns, leaving the overlay as the final node left it. Otherwise it resets every overlay
     * element to its starting look, hides the dialogs and plays the next node.
     */
    public void NextNode(int IDX) {
        if (IDX==-1) return;
        IDX++;
        IndexNode= IDX;
        if (IDX>LIST_ANIMATOR.size()-1) return;
        textTitle.setAlpha(0);
        cursorHand.setAlpha(1f);
        cursorPoint.setAlpha(0f);
        shapeGradient.setAlpha(0f);
        pipette_bar.setAlpha(0);
        arrowText.setAlpha(0);
        multiText.setAlpha(0);
        HideDialog();
        // Listeners are removed before cancel and end because both fire onAnimationEnd, which
        // would call NextNode again from inside this call.
        ANIMATOR_MAIN.removeAllListeners();
        ANIMATOR_MAIN.cancel();
        ANIMATOR_MAIN.end();
        StartAnimation();
    }
    /**
     * Must be called before building nodes that depend on size and before showing popups or menus.
     */
    public void SetBounds(int width,int height) {
        WIDTH= width;
        HEIGHT= height;
    }
    public void popupRecyclerView_Close() {
        if (popupRecyclerView!= null) popupRecyclerView.setVisibility(View.INVISIBLE);
    }
    /**
     * A GONE row becomes visible when given text; needs createPopupRecyclerView first.
     */
    public void addItemPopupRecyclerView(int index,String message) {
        if (itemMenuRecyclerView[index].getVisibility()==View.GONE) itemMenuRecyclerView[index].setVisibility(View.VISIBLE);
        itemMenuRecyclerView[index].setText(message);
        itemMenuRecyclerView[index].requestLayout();
    }
    public View GetItemPopupRecyclerView(int index) {
        return itemMenuRecyclerView[index];
    }
    /**
     * Clears the highlight of all four rows; needs createPopupRecyclerView first.
     */
    public void DeselectItemPopupRecyclerView() {
        for (int N=0;N< 4;N++)
            itemMenuRecyclerView[N].setBackgroundColor(Color.TRANSPARENT);
    }
    public void SelectItemPopupRecyclerView(int index) {
        itemMenuRecyclerView[index].setBackgroundColor(ContextCompat.getColor(getContext(), R.color.album_title));
    }
    /**
     * Gives all four rows the width of the widest text, measured at 16dp plus 10dp padding, then
     * places the popup at (X, Y), pulled back 5dp inside WIDTH or HEIGHT when it would overflow:
     * with WIDTH 1080, a 400px popup, X 900 and 5dp as 10px, X becomes 670.
     */
    public void popupRecyclerView_Show(int X,int Y) {
        if (popupRecyclerView== null) return;
        int mWidth=0;
        Rect bounds = new Rect();
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float textSize = (getContext().getResources().getDisplayMetrics().density * 16);
        textPaint.setTextSize(textSize);
        final int W = Constants.GetPixelsDP(CONTEXT, 10);
        for (int N = 0; N < 4; N++) {
            String string = itemMenuRecyclerView[N].getText().toString();
            textPaint.getTextBounds(string, 0, string.length(), bounds);
            int I = (int) bounds.width() + W;
            if (I >= mWidth) mWidth = I;
        }
        for (int N=0;N<4;N++) {
            itemMenuRecyclerView[N].getLayoutParams().width = mWidth;
            itemMenuRecyclerView[N].requestLayout();
        }
        popupRecyclerView.requestLayout();
        int W2=popupRecyclerView.getMeasuredWidth();
        int H2=popupRecyclerView.getMeasuredHeight();
        if (X+W2>WIDTH) X= WIDTH-W2-Constants.GetPixelsDP(CONTEXT,5);
        if (Y+H2>HEIGHT) Y= HEIGHT-H2-Constants.GetPixelsDP(CONTEXT,5);
        FrameLayout.LayoutParams lp= new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lp.leftMargin = X;
        lp.topMargin = Y;
        popupRecyclerView.setLayoutParams(lp);
        popupRecyclerView.setVisibility(View.VISIBLE);
    }
    /**
     * The checkbox is shown only while checked; ignored until the popup menu exists.
     */
    public void popupMenuSetChecked(int index,boolean value) {
        if (popupMenu==null) return;
        menuItem[index].checkBox.setChecked(value);
        menuItem[index].checkBox.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }
    /**
     * Alpha only: the menu keeps its place in the layout while hidden.
     */
    public void popupMenuSetVisible(boolean value) {
        if (popupMenu==null) return;
        popupMenu.setAlpha(value ? 1 : 0);
    }
    /**
     * Maps a tag to a view of the export dialog; an unknown tag gives null, while a null tag
     * throws, as any Java string switch does.
     */
    public View GetViewDialogExport(String tag) {
        switch(tag) {
            case "seekbar": return sbQuality;
            case "textedit": return etFileName;
            case "textview":  return dialogExport.findViewById(R.id.textNameFormat);
            case "button":  return dialogExport.findViewById(R.id.buttonOKExport);
        }
        return null;
    }
    /**
     * Tag lookup in the search dialog; needs AddDialogSearch first.
     */
    public View getViewDialogSearch(String tag) {
        switch(tag) {
            case "edit":  return dialogSearch.findViewById(R.id.animEdit);
            case "button_ok":  return dialogSearch.findViewById(R.id.animButtonOK);
            case "button_reset":  return dialogSearch.findViewById(R.id.animButtonReset);
        }
        return null;
    }
    /**
     * Tag lookup in the interval dialog; needs AddDialogInterval first, which itself uses it to
     * fill the date fields.
     */
    public View getViewDialogInterval(String tag) {
        switch(tag) {
            case "date_from": return dialogInterval.findViewById(R.id.FDDI_text_datefrom_value);
            case "date_to": return dialogInterval.findViewById(R.id.FDDI_text_dateto_value);
            case "button_from": return dialogInterval.findViewById(R.id.FDDI_button_datefrom);
            case "button_to": return dialogInterval.findViewById(R.id.FDDI_button_dateto);
            case "button_reset": return dialogInterval.findViewById(R.id.FDDI_button_reset);
            case "button_update": return dialogInterval.findViewById(R.id.FDDI_button_update);
        }
        return null;
    }
    /**
     * Tag lookup in the restore dialog; needs AddDialogRestoreCatalog first.
     */
    public View getViewDialogRestoreCatalog(String tag) {
        switch(tag) {
            case "spinner": return dialogRestoreCatalog.findViewById(R.id.spinner_restorelib);
            case "radiogroup": return dialogRestoreCatalog.findViewById(R.id.radiogroup_restorelib);
            case "radiobutton_merge": return dialogRestoreCatalog.findViewById(R.id.radio_merge);
            case "radiobutton_replace": return dialogRestoreCatalog.findViewById(R.id.radio_replace);
            case "button_ok": return dialogRestoreCatalog.findViewById(R.id.button_restorelibOK);
        }
        return null;
    }
    public View getItemPrintMenu(final int index) { return menuItem[index].textView; }
    /**
     * The import-album layout is searched with the same spinner and button ids as the restore
     * dialog.
     */
    public View getDialogImportAlbum(String tag) {
        switch(tag) {
            case "spinnerDate":
                return dialogImportAlbum.findViewById(R.id.spinner_restorelib);
            case "buttonContinue":
                return dialogImportAlbum.findViewById(R.id.button_restorelibOK);
        }
        return null;
    }
    /**
     * Adds the export dialog hidden and display-only: the seek bar consumes every touch, the file
     * name cannot be typed into, and neither button is clickable.
     */
    public void AddDialogExport() {

        LayoutInflater inflater = (LayoutInflater) CONTEXT
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dialogExport = (FrameLayout) inflater.inflate(R.layout.animate_dialog_export, null, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity= Gravity.CENTER;
        dialogExport.setLayoutParams(params);
        dialogExport.setZ(10);

        tvQuality = (TextView) dialogExport.findViewById(R.id.textQualityValue);
        tvFileSize = (TextView) dialogExport.findViewById(R.id.textSizeValue);

        sbQuality = ( SeekBar) dialogExport.findViewById(R.id.seekbarQuality);
        etFileName = (EditText) dialogExport.findViewById(R.id.editFileNameExport);

        Button buttonCancel = (Button) dialogExport.findViewById(R.id.buttonCANCELExport);
        Button buttonOk = (Button) dialogExport.findViewById(R.id.buttonOKExport);

        sbQuality.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        etFileName.setKeyListener(null);
        buttonCancel.setClickable(false);
        buttonOk.setClickable(false);

        dialogExport.setVisibility(View.INVISIBLE);
        addView(dialogExport);

    }
    /**
     * Description dialog, hidden and display-only; touches on its stub area are consumed and
     * forwarded to clickAssistent.
     */
    public void AddDialogDescription() {

        LayoutInflater inflater = (LayoutInflater) CONTEXT
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dialogDescription = (FrameLayout) inflater.inflate(R.layout.animate_dialog_description, null, false);
        FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity= Gravity.CENTER;
        dialogDescription.setLayoutParams(params);
        dialogDescription.setZ(10);
        etDescription = dialogDescription.findViewById(R.id.edit_DD);
        etDescription.setKeyListener(null);
        butonContinueDescription = dialogDescription.findViewById(R.id.button_DD_ok);
        butonContinueDescription.setClickable(false);

        FrameLayout LAYOUTSTUB= (FrameLayout) dialogDescription.findViewById(R.id.layoutStub);
        LAYOUTSTUB.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                clickAssistent();
                return true;
            }
        });

        dialogDescription.setVisibility(View.INVISIBLE);
        addView(dialogDescription);
    }
    public View GetTextDescription() {
        return etDescription;
    }
    /**
     * Save dialog, 300dp wide and hidden; its radio buttons ignore taps and change only through
     * SelectRadioButtonSave.
     */
    public void AddDialogSave() {
        LayoutInflater inflater = (LayoutInflater) CONTEXT
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dialogSave = (FrameLayout) inflater.inflate(R.layout.animate_dialog_save, null, false);
        FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(Constants.GetPixelsDP(CONTEXT,300), LayoutParams.WRAP_CONTENT);
        params.gravity= Gravity.CENTER;
        dialogSave.setLayoutParams(params);
        dialogSave.setZ(10);
        radioGroup = (RadioGroup) dialogSave.findViewById(R.id.radio_group_savefromlib);
        rbAdd = (RadioButton) dialogSave.findViewById(R.id.radiobutton_savefromlib_add);
        rbAdd.setClickable(false);
        rbNew = (RadioButton) dialogSave.findViewById(R.id.radiobutton_savefromlib_new);
        rbNew.setClickable(false);

        dialogSave.setVisibility(View.INVISIBLE);
        addView(dialogSave);
    }
    /**
     * Changes visibility only when it differs; needs AddDialogSearch first.
     */
    public void dialogSearch_SetVisible(int value) {
        if (dialogSearch.getVisibility()!= value) dialogSearch.setVisibility(value);
    }
    /**
     * Search dialog, 350 by 200 dp, centred and hidden; touches on its stub area go to
     * clickAssistent.
     */
    @SuppressLint("ClickableViewAccessibility")
    public  void AddDialogSearch() {
        LayoutInflater inflater = (LayoutInflater) CONTEXT
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int w = Constants.GetPixelsDP(CONTEXT,350);
        int h = Constants.GetPixelsDP(CONTEXT,200);

        dialogSearch= (RelativeLayout) inflater.inflate(R.layout.animate_dialog_search, null, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        params.gravity= Gravity.CENTER;
        dialogSearch.setLayoutParams(params);
        dialogSearch.setZ(10);
        dialogSearch.setVisibility(View.INVISIBLE);

        FrameLayout LAYOUTSTUB= (FrameLayout) dialogSearch.findViewById(R.id.layoutStub);
        LAYOUTSTUB.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                clickAssistent();
                return true;
            }
        });

        addView(dialogSearch);
    }
    public void dialogInterval_SetVisible(int value) {
        if (dialogInterval.getVisibility() != value)
            dialogInterval.setVisibility(value);
    }
    public void dialogRestoreCatalog_SetVisible(int value) {
        if (dialogRestoreCatalog.getVisibility()!= value) dialogRestoreCatalog.setVisibility(value);
    }
    /**
     * Interval dialog, 300 by 180 dp and hidden, with both date fields showing today's date as
     * formatted by Constants.
     */
    public void AddDialogInterval() {

        LayoutInflater inflater = (LayoutInflater) CONTEXT
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int w = Constants.GetPixelsDP(CONTEXT,300);
        int h = Constants.GetPixelsDP(CONTEXT,180);

        dialogInterval = (RelativeLayout) inflater.inflate(R.layout.animate_dialog_interval, null, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        params.gravity= Gravity.CENTER;
        dialogInterval.setLayoutParams(params);
        dialogInterval.setZ(10);
        dialogInterval.setVisibility(View.INVISIBLE);

        TextView dateFrom= (TextView) getViewDialogInterval("date_from");
        TextView dateTo = (TextView) getViewDialogInterval("date_to");

        String dateNow = Constants.getLocaleDateFromLong(CONTEXT, Calendar.getInstance(Locale.getDefault()).getTimeInMillis(), false);
        dateFrom.setText(dateNow);
        dateTo.setText(dateNow);

        FrameLayout LAYOUTSTUB= (FrameLayout) dialogInterval.findViewById(R.id.layoutStub);
        LAYOUTSTUB.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                clickAssistent();
                return true;
            }
        });

        addView(dialogInterval);

    }
    /**
     * Restore dialog, 300 by 250 dp and hidden; its spinner holds a single entry, today's date.
     */
    public void AddDialogRestoreCatalog() {

        LayoutInflater inflater = (LayoutInflater) CONTEXT
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int w = Constants.GetPixelsDP(CONTEXT,300);
        int h = Constants.GetPixelsDP(CONTEXT,250);

        dialogRestoreCatalog= (RelativeLayout) inflater.inflate(R.layout.animate_dialog_restorelib, null, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        params.gravity= Gravity.CENTER;
        dialogRestoreCatalog.setLayoutParams(params);
        dialogRestoreCatalog.setZ(10);
        dialogRestoreCatalog.setVisibility(View.INVISIBLE);
        final Spinner S = (Spinner) getViewDialogRestoreCatalog("spinner");

        final ArrayList<String> list_items= new ArrayList<String>();
        list_items.add(Constants.getLocaleDateFromLong(CONTEXT, Calendar.getInstance(Locale.getDefault()).getTimeInMillis(), true));
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(CONTEXT, R.layout.spinner_item, list_items);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        S.setAdapter(arrayAdapter);
        S.setSelection(0);

        FrameLayout LAYOUTSTUB= (FrameLayout) dialogRestoreCatalog.findViewById(R.id.layoutStub);
        LAYOUTSTUB.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                clickAssistent();
                return true;
            }
        });

        addView(dialogRestoreCatalog);
    }
    /**
     * Import-album dialog, hidden; its spinner gets one entry, today's date, and its message line
     * is replaced from string resources.
     */
    public void AddDialogImportAlbum() {
        LayoutInflater inflater = (LayoutInflater) CONTEXT
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dialogImportAlbum= (FrameLayout) inflater.inflate(R.layout.animate_dialog_import_album, null, false);
        FrameLayout LAYOUTSTUB= (FrameLayout) dialogImportAlbum.findViewById(R.id.layoutStub);
        LAYOUTSTUB.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                clickAssistent();
                return true;
            }
        });
        FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity= Gravity.CENTER;
        dialogImportAlbum.setLayoutParams(params);
        dialogImportAlbum.setZ(10);
        dialogImportAlbum.setVisibility(View.INVISIBLE);
        addView(dialogImportAlbum);

        final Spinner S = (Spinner) getDialogImportAlbum("spinnerDate");
        final ArrayList<String> list_items=new ArrayList<String>();
        TextView T= (TextView) dialogImportAlbum.findViewById(R.id.textview_message_restorelib);
        T.setText(getResources().getString(R.string.DLGRESTORELIB_textdatealbum));
        list_items.add(Constants.getLocaleDateFromLong(CONTEXT, Calendar.getInstance(Locale.getDefault()).getTimeInMillis(), true));
        ArrayAdapter<String> arrayAdapter= new ArrayAdapter<String>(CONTEXT,R.layout.spinner_item,list_items);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        S.setAdapter(arrayAdapter);
        S.setSelection(0);
    }
    /**
     * INVISIBLE removes and forgets the window; any other value inflates a new one, 270dp wide and
     * centred. data holds name, size, date, a decimal index into the paperlist array, and an
     * optional description shown only when not null; a non-numeric index throws
     * NumberFormatException.
     */
    public void windowInfoShotPrint_setVisivility(int Value, String[] data) {
        if (Value== View.INVISIBLE) {
            if (windowInfoShotPrint== null) return;
            removeView(windowInfoShotPrint);
            windowInfoShotPrint=null;
            return;
        }
        LayoutInflater inflater = (LayoutInflater) CONTEXT
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        windowInfoShotPrint = (RelativeLayout) inflater.inflate(R.layout.printpage_info, null, false);
        FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(Constants.GetPixelsDP(CONTEXT,270), LayoutParams.WRAP_CONTENT);
        params.gravity= Gravity.CENTER;
        windowInfoShotPrint.setLayoutParams(params);
        windowInfoShotPrint.setZ(1);
        // ARGB colour: dark grey at alpha 0xEA. Z 1 keeps the window below dialogs, menus and the
        // hand.
        windowInfoShotPrint.setBackgroundColor(0xEA303030);

        buttonCloseShotInfo= (ImageButton) windowInfoShotPrint.findViewById(R.id.printpage_button_close);
        buttonCloseShotInfo.setClickable(false);
        if (data!= null) {
            ((TextView) windowInfoShotPrint.findViewById(R.id.printpage_name_value)).setText(data[0]);
            ((TextView) windowInfoShotPrint.findViewById(R.id.printpage_size_value)).setText(data[1]);
            ((TextView) windowInfoShotPrint.findViewById(R.id.printpage_date_value)).setText(data[2]);
            String[] paperlist= CONTEXT.getResources().getStringArray(R.array.paperlist);
            int IPAPER= Integer.parseInt(data[3]);
            ((TextView) windowInfoShotPrint.findViewById(R.id.printpage_paper_value)).setText(paperlist[IPAPER]);
            if (data[4]!= null) {
                TextView tv1,tv2;
                tv1= (TextView) windowInfoShotPrint.findViewById(R.id.printpage_description);
                tv2= (TextView) windowInfoShotPrint.findViewById(R.id.printpage_description_value);
                tv1.setVisibility(View.VISIBLE);
                tv2.setVisibility(View.VISIBLE);
                tv2.setText(data[4]);
            }
            windowInfoShotPrint.requestLayout();
        }
        addView(windowInfoShotPrint);
    }
    /**
     * Widest text among menuItem[0] to menuItem[3] at a 16dp text size, plus 10dp.
     */
    private int getMaxWidthItem() {
        int mWidth = 0;
        Rect bounds = new Rect();
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float textSize = (getContext().getResources().getDisplayMetrics().density * 16);
        textPaint.setTextSize(textSize);

        final int W = Constants.GetPixelsDP(CONTEXT,10);
        for (int N=0;N< 4;N++) {
            String string= menuItem[N].textView.getText().toString();
            textPaint.getTextBounds(string,0,string.length(),bounds);
            int I = (int) bounds.width()+W;
            if (I>=mWidth) {
                mWidth=I;
            }
        }
        return mWidth;
    }
    /**
     * Sets the first four menu rows to the larger of the widest text and half of WIDTH, for
     * example 540 with WIDTH 1080 and short labels, then adds the menu transparent. popupMenu
     * becomes a child here, so a second call would fail because the view already has a parent.
     */
    public void forceLayoutMenu() {
        final int mWidth = getMaxWidthItem();
        final int maxWidth = mWidth>=Math.round(WIDTH/2.0f) ? mWidth : Math.round(WIDTH/2.0f);
        for (int N=0;N<4;N++) {
            menuItem[N].textView.getLayoutParams().width = maxWidth;
            menuItem[N].textView.requestLayout();
        }
        popupMenu.setZ(10);
        popupMenu.setAlpha(0);
        addView(popupMenu);
    }
    /**
     * Checked rows take the accent colour, others translucent white; an index outside 0 to 4 is
     * ignored.
     */
    public void CheckedItemMenuPrintPage(int index,boolean value) {
        TextView TV= (TextView) getItemPrintPageMenu(index);
        if (TV!= null)
            TV.setTextColor(value ? ContextCompat.getColor(CONTEXT, R.color.colorAccent) : 0xA0FFFFFF);
    }
    /**
     * Rows 0 to 4 of the print-page menu; other indices give null. Needs createMenuPrintPage
     * first.
     */
    public View getItemPrintPageMenu(int index) {
        switch(index) {
            case 0: return menuPrintPage.findViewById(R.id.item_rotateleft);
            case 1: return menuPrintPage.findViewById(R.id.item_rotateright);
            case 2: return menuPrintPage.findViewById(R.id.item_move);
            case 3: return menuPrintPage.findViewById(R.id.item_info);
            case 4: return menuPrintPage.findViewById(R.id.item_delete);
        }
        return null;
    }
    public void MenuPrintPageSetVisibility(int Value) {
        if (menuPrintPage!= null) menuPrintPage.setVisibility(Value);
    }
    /**
     * Keeps a single highlighted row: the old one is cleared and the new one highlighted, and an
     * invalid index leaves none selected.
     */
    public void SelectItemMenuPrintPage(int index) {
        TextView TV_OLD= selectedItemPrintPageMenu;
        TextView TV= (TextView) getItemPrintPageMenu(index);
        if (TV_OLD!= null)
            TV_OLD.setBackgroundColor(Color.TRANSPARENT);
        if (TV!= null) {
            TV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.album_title));
        } else TV= null;
        selectedItemPrintPageMenu=TV;
    }
    /**
     * Clears all five rows, then highlights index if it is 0 or more; with force the row's
     * checkbox is also checked and shown.
     */
    public void SelectMenuItem(int index,boolean force) {
        for (int N=0;N<5;N++) {
            menuItem[N].textView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (index>=0) {
            menuItem[index].textView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.album_title));
            if (force) popupMenuSetChecked(index,force);
        }
    }
    /**
     * Shows row index with text; its checkbox is visible only for checkable rows.
     */
    public void addMenuItem(int index,String text,boolean checkable) {
        menuItem[index].textView.setText(text);
        menuItem[index].textView.setVisibility(View.VISIBLE);
        menuItem[index].checkBox.setVisibility(!checkable ? View.INVISIBLE : View.VISIBLE);
    }
    /**
     * Hides all five rows and their checkboxes; addMenuItem shows them again.
     */
    public void HideMenuItems() {
        for (int N=0;N<5;N++) {
            menuItem[N].textView.setBackgroundColor(Color.TRANSPARENT);
            menuItem[N].textView.setVisibility(View.GONE);
            menuItem[N].checkBox.setVisibility(View.GONE);
        }
    }
    /**
     * Removes highlights and hides every checkbox but leaves the rows visible.
     */
    public void DeselectMenuItems() {
        for (int N=0;N< 5;N++) {
            menuItem[N].textView.setBackgroundColor(Color.TRANSPARENT);
            menuItem[N].checkBox.setVisibility(View.GONE);
        }
    }
    public void DeselectMenuItem(int index) {
        menuItem[index].textView.setBackgroundColor(Color.TRANSPARENT);
    }
    public void UnselectMenuItems() {
        for (int N=0;N< 5;N++) {
            menuItem[N].textView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
    /**
     * clearCheck first so the group keeps no old checked state; true checks the add button, false
     * the new one.
     */
    public void SelectRadioButtonSave(boolean SecondRadioButton) {
        radioGroup.clearCheck();
        rbAdd.setChecked(SecondRadioButton);
        rbNew.setChecked(!SecondRadioButton);
    }
    /**
     * Builds the four-row popup hidden, with wrap-content params and Z 10, and adds it to the
     * overlay.
     */
    public void createPopupRecyclerView() {
        itemMenuRecyclerView= new TextView[4];
        LayoutInflater inflater = (LayoutInflater) CONTEXT
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupRecyclerView= (RelativeLayout) inflater.inflate(R.layout.animate_recyclerview_menu, null, false);
        popupRecyclerView.setVisibility(View.INVISIBLE);
        itemMenuRecyclerView[0]= (TextView) popupRecyclerView.findViewById(R.id.menuItem1);
        itemMenuRecyclerView[1]= (TextView) popupRecyclerView.findViewById(R.id.menuItem2);
        itemMenuRecyclerView[2]= (TextView) popupRecyclerView.findViewById(R.id.menuItem3);
        itemMenuRecyclerView[3]= (TextView) popupRecyclerView.findViewById(R.id.menuItem4);

        FrameLayout.LayoutParams lp= new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        popupRecyclerView.setLayoutParams(lp);
        popupRecyclerView.setZ(10);
        addView(popupRecyclerView);
    }
    /**
     * Builds the menu once and links its five rows and checkboxes; forceLayoutMenu adds it to the
     * layout later.
     */
    public void createPopupMenu() {
        if (popupMenu!= null) return;

        LayoutInflater inflater = (LayoutInflater) CONTEXT
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupMenu= (RelativeLayout) inflater.inflate(R.layout.animate_menu, null, false);
        layoutParams= new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        layoutParams.gravity= Gravity.RIGHT;
        popupMenu.setLayoutParams(layoutParams);
        for (int N=0;N<5;N++) {
            menuItem[N] = new AssistentMenuItem();
        }

        menuItem[0].textView= (TextView) popupMenu.findViewById(R.id.menuItem1);
        menuItem[0].checkBox= (CheckBox) popupMenu.findViewById(R.id.checkBox1);
        menuItem[1].textView= (TextView) popupMenu.findViewById(R.id.menuItem2);
        menuItem[1].checkBox= (CheckBox) popupMenu.findViewById(R.id.checkBox2);
        menuItem[2].textView= (TextView) popupMenu.findViewById(R.id.menuItem3);
        menuItem[2].checkBox= (CheckBox) popupMenu.findViewById(R.id.checkBox3);
        menuItem[3].textView= (TextView) popupMenu.findViewById(R.id.menuItem4);
        menuItem[3].checkBox= (CheckBox) popupMenu.findViewById(R.id.checkBox4);
        menuItem[4].textView= (TextView) popupMenu.findViewById(R.id.menuItem5);
        menuItem[4].checkBox= (CheckBox) popupMenu.findViewById(R.id.checkBox5);
    }
    /**
     * Builds the hidden print-page menu at margins (x, y), with every row in translucent white,
     * and forgets any remembered selection.
     */
    public void createMenuPrintPage(int x,int y) {
        selectedItemPrintPageMenu= null;
        LayoutInflater inflater = (LayoutInflater) CONTEXT
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        menuPrintPage= (FrameLayout) inflater.inflate(R.layout.animate_printpage_menu, null,false);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        layout.leftMargin=x;
        layout.topMargin=y;
        menuPrintPage.setLayoutParams(layout);
        menuPrintPage.setVisibility(View.INVISIBLE);
        menuPrintPage.setZ(10);

        for (int N=0;N<5;N++)
            ((TextView) getItemPrintPageMenu(N)).setTextColor(0xA7FFFFFF);
        addView(menuPrintPage);
    }
    public class AssistentMenuItem {
        TextView textView;
        CheckBox checkBox;
    }
    public void SetDescriptionText(String S) {
        ((EditText) dialogDescription.findViewById(R.id.edit_DD)).setText(S);
    }
    public void setTextSearch(String S) {
        ((EditText) dialogSearch.findViewById(R.id.animEdit)).setText(S);
    }
    /**
     * The size label shows quality times 2, rounded: quality 75 shows 150.
     */
    public void SetQuality(int quality) {
        sbQuality.setProgress(quality);
        tvQuality.setText(String.valueOf(quality));
        tvFileSize.setText( String.valueOf( Math.round(quality*200/100.f)));
    }

    public View GetButtonContinueDescription() { return butonContinueDescription; }
    public View GetButtonContinue() { return dialogSave.findViewById(R.id.buttonOKSave);  }
    public View getButtonCloseInfo() { return buttonCloseShotInfo; }
    public void DialogDescription_SetVisibility(int Value) {
        if (dialogDescription==null)
            return;
        dialogDescription.setVisibility(Value);
    }
    public void DialogExport_SetVisibility(int Value) {
        if (dialogExport==null)
            return;
        dialogExport.setVisibility(Value);
    }
    public void DialogImportAlbum_SetVisibility(int Value) {
        if (dialogImportAlbum==null)
            return;
        dialogImportAlbum.setVisibility(Value);
    }
    public View GetRadioButtonAdd() { return rbAdd; }
    public View GetRadioButtonNew() { return rbNew; }
    public void DialogSave_SetVisibility(int Value) {
        if (dialogSave==null)
            return;
        dialogSave.setVisibility(Value);
    }
    public void setDescriptionMessage(String S) {
        ((TextView) dialogDescription.findViewById(R.id.textMessage)).setText(S);
    }
    /**
     * 0 highlights the save button, 1 the description button and 2 the export button; other values
     * do nothing.
     */
    public void SelectButtonResult(int Index) {
        Button BT=null;
        switch(Index) {
            case 0: BT= (Button) dialogSave.findViewById(R.id.buttonOKSave); break;
            case 1: BT= (Button) butonContinueDescription; break;
            case 2: BT= (Button) dialogExport.findViewById(R.id.buttonOKExport); break;
        }
        if (BT!= null) BT.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.album_title));
    }
    /**
     * Hides the three dialogs built in the constructor and the popup menu; NextNode calls it
     * between nodes.
     */
    public void HideDialog() {
        DialogExport_SetVisibility(View.INVISIBLE);
        DialogSave_SetVisibility(View.INVISIBLE);
        DialogDescription_SetVisibility(View.INVISIBLE);
        popupMenuSetVisible(false);

    }
    /**
     * Hides the on-demand dialogs and popups; it dereferences the search, interval and restore
     * dialogs, the popup rows and the menu items, so all of those must have been created first.
     */
    public void HideDialogLibrary() {
        popupRecyclerView_Close();
        DeselectItemPopupRecyclerView();
        DialogDescription_SetVisibility(View.INVISIBLE);
        dialogSearch_SetVisible(View.INVISIBLE);
        dialogInterval_SetVisible(View.INVISIBLE);
        dialogRestoreCatalog_SetVisible(View.INVISIBLE);
        DialogImportAlbum_SetVisibility(View.INVISIBLE);
        popupMenuSetVisible(false);
        UnselectMenuItems();
        CheckedMenuItem(0,false);
    }
    public void CheckedMenuItem(int index,boolean checked) {
        menuItem[index].checkBox.setChecked(checked);
    }
    /**
     * Uses alpha, so the hand keeps its layout; any value other than VISIBLE hides it.
     */
    public void setCursorHand_SetVisibility(int Value) {
        cursorHand.setAlpha(Value== View.VISIBLE ?  1f : 0f);
    }
}
