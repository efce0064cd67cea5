package com.ixbevia.faceshot;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.ixbevia.faceshot.Assistent.LayoutAssistent;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.fragments.FragmentCorrection;
import com.ixbevia.faceshot.fragments.FragmentEditor;
import com.ixbevia.faceshot.fragments.FragmentParamShot;
import com.ixbevia.faceshot.fragments.FragmentPrint;
import com.ixbevia.faceshot.fragments.FragmentResult;
import com.google.android.material.navigation.NavigationView;

/**
 * This activity hosts the result, correction, print, editor and param fragments and the navigation
 * listener. ShowHelper builds and starts a scripted hand-and-text walkthrough over the current
 * page.
 */
public class MainActivity extends AppCompatActivity
implements NavigationView.OnNavigationItemSelectedListener {
    FrameLayout container;
    CoordinatorLayout main_layout;
    LayoutAssistent assistent;
	/**
	 * START_Y_ANIM is the base y for the magic-wand and long-press points of the cleaner section.
	 */
	int START_Y_ANIM;
	
	/**
	 * Takes the values 0, 1 and 2 in ShowHelper. Page 2 also triggers the print checks before the
	 * overlay is created.
	 */
	private int active_page;
	private Context context;
	private MenuItem itemParam_Print;
	/**
	 * Holds the brightness trackbar progress from just before the result walkthrough sets it to 0.
	 */
	private int prevBrightness;
	
	/**
	 * Set to false when the print walkthrough is built.
	 */
	boolean initHolder = false;
	
	/**
	 * Holds the last GetFileClothes() result. "*" means the clothes steps are skipped.
	 */
	String fileClothes;
	
	/**
	 * Set to true when the print walkthrough saves the panel data.
	 */
	private boolean savedPanelPrintData = false;
	
	/**
	 * Reset to −1 each time ShowHelper starts a chain.
	 */
	int indexAnimationNode = -1;
	
	/**
	 * Set to true right before StartAnimation.
	 */
	boolean ASSISTENT_ANIMATED = false;
	
	private FragmentResult fragment_result = null;
	private FragmentCorrection fragment_correct = null;
	private FragmentPrint fragment_print = null;
	private FragmentEditor fragment_editor = null;
	private FragmentParamShot fragment_param = null;
	
	/**
	 * Builds the walkthrough for active_page and starts it. Needs a laid-out container, a non-null
	 * context, and the fragments the chosen page uses: editor and param for 0; correct, param and
	 * result for 1; print for 2.
	 */
	public void ShowHelper() {
		// On the print page the checks run before any overlay exists. When EmptyShotPrint(true,
		// true) returns true, the method returns without adding a LayoutAssistent and without
		// changing indexAnimationNode or ASSISTENT_ANIMATED.
		if (active_page == 2) {
			// Если страница печати пустая, выходим без запуска анимации
			if (fragment_print.EmptyShotPrint(true, true)) 
				return;
			
			// Очищаем страницу печати, если она не пустая
			if (!fragment_print.EmptyPrintPage()) {
				fragment_print.ClearPagePrint();
			}
			
			// Позиционируем все страницы в центр (нормализуем их позицию)
			fragment_print.normalizeZoom();
		}
		
		main_layout = findViewById(R.id.main_layout);
		// Every call creates a new LayoutAssistent and overwrites the field. The old instance is
		// not removed from main_layout here.
		assistent = new LayoutAssistent(this);
		// Bounds and most coordinates below come from the container size. They are only meaningful
		// once the container has been laid out. With a width and height of 0, all derived
		// positions collapse toward the dp offsets alone.
		assistent.SetBounds(container.getWidth(), container.getHeight());
		assistent.setOnStopPathAnimatorListener((text, x, y) -> _lambda$ShowHelper$39(text, x, y));
		assistent.setOnUpdatePathAnimatorListener((text, x, y) -> _lambda$ShowHelper$40(text, x, y));
		assistent.setAnimationStart(text -> _lambda$ShowHelper$42(text));
		assistent.setAnimationStop(text -> _lambda$ShowHelper$43(text));
		assistent.setOnClickAssistentButtonListener(index -> _lambda$ShowHelper$44(index));
		assistent.setOnTouchListener((view, event) -> _lambda$ShowHelper$45(view, event));
		// Добавляем на активити
		main_layout.addView(assistent);

		// OFFSET_X is negative. Adding it moves a point 16dp left, and subtracting it moves a
		// point 16dp right. Every numeric coordinate in this method is evaluated now, while the
		// chain is being built, not when a step plays. A view that moves or resizes later keeps
		// the position captured here.
		int OFFSET_X = -Constants.GetPixelsDP(context, 16);
		// active_page selects the script: 0 is process, 1 is result, 2 is print. Any other value
		// adds no steps, yet the overlay is still added and StartAnimation still runs on an empty
		// chain.
		switch(active_page) {
			case 0:
				assistent.createPopupMenu();
				assistent.HideMenuItems();
				// The menu indices here must match the getMenuItemPositionY arguments used later:
				// rotate 0, transform 1, cleanbg 2, modify 3. forceLayoutMenu has to run after the
				// last addMenuItem and before any menu position is read.
				assistent.addMenuItem(0,getResources().getString(R.string.action_rotate), false);
				assistent.addMenuItem(1,getResources().getString(R.string.action_transform), false);
				assistent.addMenuItem(2,getResources().getString(R.string.menuitem_cleanbg), false);
				assistent.addMenuItem(3,getResources().getString(R.string.action_modify), false);
				assistent.forceLayoutMenu();
				
				// НАЧАЛО АНИМАЦИОННОГО РОЛИКА 
				OpenBottomSheet(false);
				
				// Добавляем в анимационную цепочку показ руки (прицела)
				assistent.AddAnimationHand("*PROCESS*",
						500, 0, 0,
						findViewById(R.id.action_process),
						false);
				// эмулируем клик в конечных точках
				assistent.AddAnimationClickPoint(
						"none",
						100,
						findViewById(R.id.action_process));
				assistent.AddPause("none", 50);
				assistent.AddAnimationHideHand("none", 10);
				
                assistent.AddAnimationShapeZoomScreen(
                        "none",
                        500,
                        getResources().getString(R.string.modeProcess),-1);
                // Добавляем в анимационную цепочку показ руки (прицела)
                assistent.AddAnimationShowHand("SHOWHAND_FAB", 200);
                int heightFAB = Constants.GetPixelsDP(this, 56);
                // This is the centre of a 56dp FAB with a 16dp margin from the right and bottom
                // edges. With GetPixelsDP(16) = 48, heightFAB = 168 and a 1080×1920 container: aX
                // = 1080 − 48 − 84 = 948 and aY = 1920 − 48 − 84 = 1788.
                int aX = Math.round(
                        container.getWidth() -
                                Constants.GetPixelsDP(this, 16) -
                                heightFAB/2.f),
                        aY = Math.round(
                                container.getHeight() -
                                        Constants.GetPixelsDP(this, 16) -
                                        heightFAB/2.f);
                // The hand stops 10dp left of the FAB centre, and the click that follows hits the
                // exact centre (aX, aY).
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX - Constants.GetPixelsDP(this, 10), aY,
                        true);

                assistent.AddAnimationArrowText(
                        "none", getResources().getString(R.string.textarrow_addshot),
                        aX, aY, 2, 3);
                assistent.AddAnimationClickPoint("none",
                        100,
                        aX, aY);

                // Добавляем в анимационную цепочку показ руки (прицела)
                aX = Constants.GetPixelsDP(this, 80);
                // This is the vertical middle of a 52dp strip at the bottom of the container. With
                // GetPixelsDP(52) = 156 and a height of 1920: 1920 − 78 = 1842.
                aY = Math.round(
                        container.getHeight() -
                                Constants.GetPixelsDP(this, 52)/2.f);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX, aY,
                        true);
                assistent.AddAnimationArrowText(
                        "none",
                        getResources().getString(R.string.textarrow_selectformat),
                        aX,
                        aY,
                        0, 2);
                assistent.AddAnimationClickPoint("none",
                        100,
                        aX + Constants.GetPixelsDP(this, 16), aY);
                assistent.AddPause("none", 200);

                // This is half of (container height − param panel height + toolbar height − 90dp),
                // with integer division truncating. For example, (1920 − 600 + 168 − 270) / 2 =
                // 609. It needs fragment_param to report its height already.
                int yARROW_X_TEXT = ((container.getHeight() - fragment_param.GetHeight() +
                        Constants.GetToolbarHeight(context) -
                        Constants.GetPixelsDP(context, 90)) / 2);
                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.multitext_paramshot),
                        0, yARROW_X_TEXT, 200, 90,
                        2, true, true);

                // Добавляем в анимационную цепочку показ руки (прицела)
                aX = Constants.GetPixelsDP(this, 16);
                aY = Math.round(
                        container.getHeight() -
                                Constants.GetPixelsDP(this, 52)/2.f);
                assistent.AddAnimationHand("none",
                        400,
                        0, 0,
                        aX, aY,
                        true);
                // The OPEN and CLOSE bottom-sheet clicks are a pair in the chain. The close click
                // is queued after a pause of 700.
                assistent.AddAnimationClickPoint("CLICK_BOTTOMSHEET_OPEN",
                        100,
                        aX + Constants.GetPixelsDP(this, 16), aY);
                assistent.AddPause("none", 700);
                // Добавляем в анимационную цепочку показ руки (прицела)
                int yARROW_Y_TEXT = container.getHeight() -
                        fragment_param.GetHeight() -
                        Constants.GetStatusBarHeight(context);
                // yARROW_Y_TEXT is container height − param height − status bar height. For
                // example, 1920 − 600 − 72 = 1248. The following click is 11dp right of the hand
                // and uses that y.
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX,
                        yARROW_Y_TEXT,
                        true);
                assistent.AddAnimationClickPoint("CLICK_BOTTOMSHEET_CLOSE",
                        100,
                        aX + Constants.GetPixelsDP(this, 11),
                        yARROW_Y_TEXT);
                assistent.AddPause("none", 300);

                // Двигаем каретки Marker
                aX = container.getWidth()/4;
                // The marker y is toolbar height + GetPositionMarker(0) − 3dp. GetPositionMarker
                // values are added to the toolbar height, not used as screen positions on their
                // own.
                aY = Constants.GetToolbarHeight(this) +
                        fragment_editor.GetPositionMarker(0) -
                        Constants.GetPixelsDP(this, 3);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX, aY,
                        true);
                int  type_calibration;
                // Only type_marking 0 gives 0. Every other value, including negatives, is treated
                // as 1.
                type_calibration = fragment_param.GetFormatData().type_marking == 0 ? 0 : 1;
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_movemarker),
                        aX, aY, 0,2);
                // Это имитация сдвига MARKER0
                assistent.AddPause("MOVE_MARKER0", 800);
                // With type_calibration 0, the MARKER1 hand and its pause are not queued, so
                // MOVE_MARKER1 never appears in the chain.
                if (type_calibration != 0) {
                    // Двигаем каретки Marker 2
                    aY = Constants.GetToolbarHeight(this) +
                            fragment_editor.GetPositionMarker(1) -
                            Constants.GetPixelsDP(this, 3);
                    assistent.AddAnimationHand("none",
                            500,
                            0, 0,
                            aX, aY,
                            true);
                    // Это имитация сдвига MARKER1
                    assistent.AddPause("MOVE_MARKER1", 800);
                }
                // Двигаем каретки Marker 3
                aY = Constants.GetToolbarHeight(this) +
                        fragment_editor.GetPositionMarker(2) -
                        Constants.GetPixelsDP(this, 3);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX, aY,
                        true);
                // Это имитация сдвига MARKER2
                assistent.AddPause("MOVE_MARKER2", 800);
                // Двигаем каретки Marker 4
                aX = fragment_editor.GetPositionMarker(3) -
                        Constants.GetPixelsDP(this, 13);
                // For marker 3 the value of GetPositionMarker is used as an x coordinate (minus
                // 13dp), while markers 0–2 feed y. The hand sits at the container's vertical
                // middle.
                aY = container.getHeight()/2;
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX, aY,
                        true);
                // Это имитация сдвига MARKER3
                assistent.AddPause("MOVE_MARKER3", 800);

                // РУЧНОЙ ПОВОРОТ
                assistent.AddNode();
                // Переходим к нажатию на МЕНЮ (запускаем анимацию курсора)
                aX = container.getWidth() -
                        Constants.GetPixelsDP(context, 24);
                // The menu button point is container width − 24dp and half the status bar height +
                // 12dp. The same formula is repeated for every section and in cases 1 and 2
                // (MENU_RESULT_*, MENU_PRINT_*). The hand stops 14dp left of it, and the click
                // hits it exactly.
                aY = Constants.GetStatusBarHeight(context)/2 +
                        Constants.GetPixelsDP( context,12);
                // The first hand step of each node carries a "*NAME*" tag (*PROCESS*, *ROTATE*,
                // *TRANSFORM*, *CLEANER*, *BRUSH*, *CLOTHES*, *SELECTION*, *STAMP*). Later steps
                // use "none" or action tags, and the action tags such as CLICK_MENU_PROCESS repeat
                // in several sections.
                assistent.AddAnimationHand("*ROTATE*",
                        500,
                        0, 0,
                        aX - Constants.GetPixelsDP(context,14), aY,
                        true);
                assistent.AddAnimationClickPoint("CLICK_MENU_PROCESS",
                        100, aX, aY);

                // The item x is container width minus getMenuItemPositionX(), and the y is read
                // for menu index 0. Both values are taken now, from the menu laid out by
                // forceLayoutMenu.
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        container.getWidth() - assistent.getMenuItemPositionX(),
                        assistent.getMenuItemPositionY(0),
                        true);
                // Each menu section uses the same three tags in this order: CLICK_<item>_ITEM,
                // CLOSE_MENU_PROCESS, OPEN_<item>_ITEM. The transform, cleaner and editor sections
                // repeat the same order.
                assistent.AddPause("CLICK_ROTATE_ITEM", 100);
                assistent.AddPause("CLOSE_MENU_PROCESS", 1500);
                assistent.AddPause("OPEN_ROTATE_ITEM", 300);

                View trackbarRotate;
                // Views are fetched from the editor by string name, so the names passed to getView
                // must match those the editor knows.
                trackbarRotate = fragment_editor.getView("trackbarRotate");
			
                // Двигаем руку к трекбару поворота
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        trackbarRotate,
                        true);
                aX = assistent.GetViewLocationAbsoluteX(trackbarRotate);
                aY = assistent.GetViewLocationAbsoluteY(trackbarRotate, false);
                assistent.AddAnimationArrowText(
                        "none",
                        getResources().getString(R.string.textarrow_rotateshot),
                        aX, aY, 0,0);
                assistent.AddPause("ANIMATE_TRACKBARROTATE", 700);
                assistent.AddPause("none", 30);

                // Двигаем курсор на кнопку HORZ
                assistent.AddAnimationHand("none",
                        300,
                        0, 0,
                        fragment_editor.getView("buttonHorzMirror"),
                        true);
                aX = assistent.GetViewLocationAbsoluteX(
                        fragment_editor.getView("buttonHorzMirror"));
                aY = assistent.GetViewLocationAbsoluteY(
                        fragment_editor.getView("buttonHorzMirror"),
                        false);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_fliphorz),
                        aX, aY, 2,1);
                // The mirror button gets two separately tagged clicks with a pause between them.
                // The vertical button below follows the same pattern.
                assistent.AddAnimationClickPoint("CLICK_ROTATE_HORZBUTTON1",
                        100,
                        fragment_editor.getView("buttonHorzMirror"));
                assistent.AddPause("none", 300);
                assistent.AddAnimationClickPoint("CLICK_ROTATE_HORZBUTTON2",
                        100,
                        fragment_editor.getView("buttonHorzMirror"));
                assistent.AddPause("none", 300);

                // Двигаем курсор на кнопку VERT
                assistent.AddAnimationHand("none",
                        300,
                        0, 0,
                        fragment_editor.getView("buttonVertMirror"),
                        true);
                aX = assistent.GetViewLocationAbsoluteX(
                        fragment_editor.getView("buttonVertMirror"));
                aY = assistent.GetViewLocationAbsoluteY(
                        fragment_editor.getView("buttonVertMirror"),
                        false);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_flipvert),
                        aX, aY, 2,1);
                assistent.AddAnimationClickPoint("CLICK_ROTATE_VERTBUTTON1",
                        100,
                        fragment_editor.getView("buttonVertMirror"));
                assistent.AddPause("none", 300);
                assistent.AddAnimationClickPoint("CLICK_ROTATE_VERTBUTTON2",
                        100,
                        fragment_editor.getView("buttonVertMirror"));
                assistent.AddPause("END_ROTATE_BUTTON", 300);

                // ТРАНСФОРМАЦИЯ
                assistent.AddNode();
                // Переходим к нажатию на МЕНЮ (запускаем анимацию курсора)
                aX = container.getWidth() -
                        Constants.GetPixelsDP(context, 24);
                aY = Constants.GetStatusBarHeight(context)/2 +
                        Constants.GetPixelsDP( context,12);
                assistent.AddAnimationHand("*TRANSFORM*",
                        500,
                        0, 0,
                        aX - Constants.GetPixelsDP(context,14), aY,
                        true);
                assistent.AddAnimationClickPoint("CLICK_MENU_PROCESS",
                        100, aX, aY);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        container.getWidth() - assistent.getMenuItemPositionX(),
                        assistent.getMenuItemPositionY(1),
                        true);
                assistent.AddPause("CLICK_TRANSFORM_ITEM", 100);
                assistent.AddPause("CLOSE_MENU_PROCESS", 1500);
                assistent.AddPause("OPEN_TRANSFORM_ITEM", 300);

                // Кнопка HORZ
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        fragment_editor.getView("buttonTransformHorz"),
                        true);
                aX = assistent.GetViewLocationAbsoluteX(
                        fragment_editor.getView("buttonTransformHorz"));
                aY = assistent.GetViewLocationAbsoluteY(
                        fragment_editor.getView("buttonTransformHorz"),
                        false);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_transformhorz),
                        aX, aY, 0,0);

                // Кнопка VERT
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        fragment_editor.getView("buttonTransformVert"),
                        true);
                aX = assistent.GetViewLocationAbsoluteX(
                        fragment_editor.getView("buttonTransformVert"));
                aY = assistent.GetViewLocationAbsoluteY(
                        fragment_editor.getView("buttonTransformVert"),
                        false);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_transformvert),
                        aX, aY, 0,0);

                // Кнопка ВКЛ/ВЫКЛ
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        fragment_editor.getView("buttonTransform"),
                        true);
                aX = assistent.GetViewLocationAbsoluteX(
                        fragment_editor.getView("buttonTransform"));
                aY = assistent.GetViewLocationAbsoluteY(
                        fragment_editor.getView("buttonTransform"),
                        false);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_transform),
                        aX, aY, 0,0);
                assistent.AddAnimationClickPoint("none",
                        100,
                        fragment_editor.getView("buttonTransform"));
                assistent.AddPause("none", 100);

                // ТРЕКБАР
                TrackBar tt = (TrackBar)fragment_editor.getView("trackbarTransform");
                // tt comes from casting getView("trackbarTransform") to TrackBar. Any other view
                // type under that name throws ClassCastException while the chain is being built.
                assistent.AddAnimationHand("none",
                        500,
                        0, 0, tt,
                        true);
                aX = assistent.GetViewLocationAbsoluteX(
                        fragment_editor.getView("trackbarTransform"));
                aY = assistent.GetViewLocationAbsoluteY(
                        fragment_editor.getView("trackbarTransform"),
                        false);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_settransform),
                        aX, aY,
                        2, 1);
                assistent.AddPause("ANIMATE_TRACKBARTRANSFORM", 700);

                // Двигаем курсор на изображение
                aX = Math.round(container.getWidth()/2.f) -
                        Constants.GetPixelsDP(context, 10);
                // 100 here is added as raw pixels, not through a dp helper, so its on-screen
                // distance changes with screen density. The same holds for the ±300, +100, +150,
                // +30 and +200 offsets in the eraser and brush blocks.
                aY = Math.round(container.getHeight()/2.f) +
                        100 - Constants.GetToolbarHeight(context);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX, aY,
                        true);

                // Сдвиг изображения
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_transformmove),
                        aX, aY, 1,0);
                assistent.AddPause("START_MOVE_TRANSFORM", 1000);
                assistent.AddPause("none", 50);

                // РЕЖИМ ЧИСТКИ
                assistent.AddNode();
                // Переходим к нажатию на МЕНЮ (запускаем анимацию курсора)
                aX = container.getWidth() -
                        Constants.GetPixelsDP(context, 24);
                aY = Constants.GetStatusBarHeight(context)/2 +
                        Constants.GetPixelsDP( context,12);
                assistent.AddAnimationHand("*CLEANER*",
                        500,
                        0, 0,
                        aX - Constants.GetPixelsDP(context,14), aY,
                        true);
                assistent.AddAnimationClickPoint("CLICK_MENU_PROCESS",
                        100, aX, aY);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        container.getWidth() - assistent.getMenuItemPositionX(),
                        assistent.getMenuItemPositionY(2),
                        true);
                assistent.AddPause("CLICK_CLEANER_ITEM", 100);
                assistent.AddPause("CLOSE_MENU_PROCESS", 1500);
                assistent.AddPause("OPEN_CLEANER_ITEM", 300);

                assistent.AddPause("MOVE_TO_BGCLEANER", 100);
                assistent.AddPause("none", 500);

                // This block mixes ConvertDPtoPX and GetPixelsDP for offsets. X_ARROW_1ST_CLEANER
                // and Y_ARROW_1ST_CLEANER are reused later by the eraser, eraser-button and layer
                // arrows.
                int X_ARROW_1ST_CLEANER =
                        assistent.GetViewLocationAbsoluteX(findViewById(R.id.toggleBrush)) -
                                Constants.ConvertDPtoPX(context, 20);
                int OFFSET_X_ARROW_1ST_CLEANER =
                        Constants.ConvertDPtoPX(context, 64);
                int Y_ARROW_1ST_CLEANER =
                        assistent.GetViewLocationAbsoluteY(findViewById(R.id.toggleBrush), false) -
                                Constants.GetPixelsDP(context, 10);
                // The first cleaner arrow is at toggleBrush X − 20dp + 64dp, which is 44dp right
                // of toggleBrush, and 10dp above it. The second arrow adds back the same 20dp, so
                // it lands exactly on toggleBrush X.
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.cleaner_animtext1),
                        X_ARROW_1ST_CLEANER + OFFSET_X_ARROW_1ST_CLEANER,
                        Y_ARROW_1ST_CLEANER, 0,0);
                assistent.AddAnimationClickPoint("CLICK_CLEANER_COLOR",
                        100,
                        fragment_editor.GetToggleButtonClothes());
                assistent.AddPause("none", 30);

                // The hand starts from an explicit point 16dp left of and 10dp above the first
                // arrow, and ends on the brush toggle. Here the last argument is false, as in the
                // other calls that pass a non-zero start.
                assistent.AddAnimationHand("none",
                        500,
                        X_ARROW_1ST_CLEANER + OFFSET_X_ARROW_1ST_CLEANER -
                                Constants.ConvertDPtoPX(context, 16),
                        Y_ARROW_1ST_CLEANER -
                                Constants.ConvertDPtoPX(context, 10),
                        fragment_editor.GetToggleButtonBrush(),
                        false);
                assistent.AddPause("none", 30);

                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.cleaner_animtext2),
                        X_ARROW_1ST_CLEANER +
                                Constants.ConvertDPtoPX(context, 20),
                        Y_ARROW_1ST_CLEANER, 0,0);
                assistent.AddAnimationClickPoint("CLICK_CLEANER_MAGIC",
                        100,
                        fragment_editor.GetToggleButtonBrush());
                assistent.AddPause("none", 30);

                // Работа "волшебной палочки"
                aX = container.getWidth()/2 -
                        Constants.GetPixelsDP(context,16);
                // The magic-wand point is relative to START_Y_ANIM, not to the container height.
                // It is horizontally centred minus 16dp.
                aY = START_Y_ANIM +
                        Constants.ConvertDPtoPX(context, 40);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX, aY,
                        true);
                // The last two flags of AddAnimationMultiText follow one pattern throughout. A
                // single text uses true, true. A run of texts uses true, false for the first,
                // false, false for the middle ones, and false, true for the last.
                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.cleaner_animtext3),
                        0, 0, 250,90,
                        1, true, false);
                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.cleaner_animtext4),
                        0, 0, 250,90,
                        1, false, true);
                // START_MAGIC_CLICK, START_MOVE_* and a 1500 pause form one drawing gesture. The
                // same trio is reused for the eraser passes below.
                assistent.AddPause("START_MAGIC_CLICK", 300);
                assistent.AddPause("START_MOVE_MAGIC", 5);
                assistent.AddPause("none", 1500);

                // Работа с кнопкой "Ластик"
                aX = Constants.GetPixelsDP(context,75);
                aY = START_Y_ANIM +
                        Constants.ConvertDPtoPX(context, 40);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_colorbrush1),
                        aX, aY, 0,0);
                // The long-press marker is 16dp left of the arrow point, and both use START_Y_ANIM
                // + 40dp.
                assistent.AddAnimationPipette("LONGCLICK_ERASER",
                        500,
                        aX - Constants.ConvertDPtoPX(context, 16),
                        aY);
                assistent.AddPause("none", 700);

                // Переход к кнопке ластика
                aX = X_ARROW_1ST_CLEANER +
                        Constants.ConvertDPtoPX(context, 104);
                // The eraser button position comes from X_ARROW_1ST_CLEANER, which already sits
                // 20dp left of toggleBrush. Adding 104dp puts aX 84dp right of toggleBrush. The
                // hand stops a further 16dp to the left of that.
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX - Constants.ConvertDPtoPX(context, 16),
                        Y_ARROW_1ST_CLEANER,
                        true);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.cleaner_animtext5),
                        aX,
                        Y_ARROW_1ST_CLEANER, 0,0);
                assistent.AddPause("BUTTON_ERASER_CLICK", 150);
                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.cleaner_animtext6),
                        0, 0, 190,90,
                        1, true, true);
                // Ластик - на область в центре экрана
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        container.getWidth()/2 - 300 -
                                Constants.GetPixelsDP(context,16),
                        container.getHeight()/2 - 300 +
                                Constants.GetToolbarHeight(context),
                        true);
                assistent.AddPause("START_MAGIC_CLICK", 300);
                assistent.AddPause("START_MOVE_ERASER", 5);
                assistent.AddPause("none", 1500);

                // Размер ластика
                assistent.AddPause("MOVETO_SEEKBAR_ERASER", 30);
                assistent.AddPause("none", 500);
                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.cleaner_animtext7),
                        0, 0, 190,90,
                        1, true, true);
                assistent.AddPause("CLICKTO_SEEKBAR_ERASER", 100);
                assistent.AddPause("none", 100);
                assistent.AddPause("SETVALUE_SEEKBAR_ERASER", 5);

                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.cleaner_animtext8),
                        0, 0, 210,100,
                        1, true, true);
                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.cleaner_animtext9),
                        0, 0, 210,100,
                        1, false, false);
                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.cleaner_animtext10),
                        0, 0, 210,100,
                        1, false, true);

                // Выбор слоя ластика
                assistent.AddPause("MOVETO_LAYER_ERASER", 30);
                assistent.AddPause("none", 500);
                // This is the layer arrow x, 76dp in from the right edge, placed on the same row
                // as the first cleaner arrow.
                int AX = container.getWidth() - Constants.ConvertDPtoPX(context,76);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.cleaner_animtext11),
                        AX,
                        Y_ARROW_1ST_CLEANER, 2,1);
                assistent.AddPause("CLICKTO_LAYER_ERASER", 100);
                assistent.AddPause("none", 100);
                assistent.AddPause("SETLAYER_ERASER", 5);

                // Ластик - на изображение
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        container.getWidth()/2 - 300 -
                                Constants.GetPixelsDP(context,16),
                        container.getHeight()/2 - 300 +
                                Constants.GetToolbarHeight(context),
                        true);
                assistent.AddPause("START_MAGIC_CLICK", 300);
                assistent.AddPause("START_MOVE_ERASER", 5);
                assistent.AddPause("none", 1600);
                assistent.AddPause("CLEAR_ERASER", 100);


                // РЕЖИМ РИСОВАНИЯ

                assistent.AddNode();
                // Переходим к нажатию на МЕНЮ (запускаем анимацию курсора)
                aX = container.getWidth() -
                        Constants.GetPixelsDP(context, 24);
                aY = Constants.GetStatusBarHeight(context)/2 +
                        Constants.GetPixelsDP( context,12);
                assistent.AddAnimationHand("*BRUSH*",
                        500,
                        0, 0,
                        aX - Constants.GetPixelsDP(context,14), aY,
                        true);
                assistent.AddAnimationClickPoint("CLICK_MENU_PROCESS",
                        100, aX, aY);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        container.getWidth() - assistent.getMenuItemPositionX(),
                        assistent.getMenuItemPositionY(3),
                        true);
                assistent.AddPause("CLICK_EDITOR_ITEM", 100);
                assistent.AddPause("CLOSE_MENU_PROCESS", 1500);
                assistent.AddPause("OPEN_EDITOR_ITEM", 300);

                // Выбор кисти
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        findViewById(R.id.toggleBrush),
                        true);
                aX = assistent.GetViewLocationAbsoluteX(findViewById(R.id.toggleBrush));
                aY = assistent.GetViewLocationAbsoluteY(findViewById(R.id.toggleBrush), false) -
                        Constants.GetPixelsDP(context, 10);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_brush),
                        aX,
                        aY, 0, 0);
                assistent.AddAnimationClickPoint(
                        "none", 100, findViewById(R.id.toggleBrush));
                assistent.AddPause("CLICK_EDITOR_BRUSH", 0);

                // Рисуем кистью по изображению
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        container.getWidth()/2 - 300 -
                                Constants.GetPixelsDP(context,16),
                        container.getHeight()/2 - 300 +
                                Constants.GetToolbarHeight(context),
                        true);
                assistent.AddPause("START_MOVE_BRUSH", 1500);
                assistent.AddPause("none", 300);

                // Блок Цвет кисти
                aX = container.getWidth()/2 -
                        Constants.GetPixelsDP(context,16) + 100;
                aY = container.getHeight()/2 +
                        Constants.GetToolbarHeight(context) + 150;
                // A zero duration moves the hand at once, so the next 500-length move starts from
                // this point. The brush blocks use the same jump several times.
                assistent.AddAnimationHand("none",
                        0,
                        0, 0,
                        aX, aY,
                        true);
                // Двигаем руку на кнопку цвета кисти
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        fragment_editor.GetButtonBrushColor(),
                        true);
                aX = assistent.GetViewLocationAbsoluteX(fragment_editor.GetButtonBrushColor());
                aY = assistent.GetViewLocationAbsoluteY(fragment_editor.GetButtonBrushColor(),false) -
                        Constants.GetPixelsDP(context, 10);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_colorbrush),
                        aX, aY, 0,0);
                // Нажатие на кнопку цвета кисти
                assistent.AddAnimationClickPoint(
                        "CLICK_BRUSH_COLOR",
                        100,
                        fragment_editor.GetButtonBrushColor());
                assistent.AddPause("none", 30); // Для анимации

                // Блок Размер кисти
                aX = container.getWidth()/2 -
                        300 - Constants.GetPixelsDP(context,16);
                aY = container.getHeight()/2 -
                        300 + Constants.GetToolbarHeight(context);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX, aY,
                        true);
                assistent.AddPause("START_MOVE_BRUSH", 5);

                aX = container.getWidth()/2 -
                        Constants.GetPixelsDP(context,16) + 100;
                aY = container.getHeight()/2 +
                        Constants.GetToolbarHeight(context) + 150;
                assistent.AddAnimationHand("none",
                        0,
                        0, 0,
                        aX, aY,
                        true);
                // Двигаем руку на трекбар размера кисти
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        fragment_editor.GetTrackbarBrushSize(),
                        true);
                aX = assistent.GetViewLocationAbsoluteX(
                        fragment_editor.GetTrackbarBrushSize());
                aY = assistent.GetViewLocationAbsoluteY(
                        fragment_editor.GetTrackbarBrushSize(), false) -
                        Constants.GetPixelsDP(context, 10);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_sizestamp),
                        aX,
                        aY, 1,0);
                // Имитация нажатия на trackbar кисти
                assistent.AddAnimationClickPoint("CLICK_TRACKBAR_BRUSHSIZE",
                        100, fragment_editor.GetTrackbarBrushSize());
                assistent.AddPause("none", 30); // Для анимации

                aX = container.getWidth()/2 -
                        300 - Constants.GetPixelsDP(context,16);
                aY = container.getHeight()/2 -
                        300 + Constants.GetToolbarHeight(context);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX, aY,
                        true);
                assistent.AddPause("CLICK_BRUSH_SIZE", 1500);

                // Блок Пипетка кисти
                aX = container.getWidth()/2 -
                        Constants.GetPixelsDP(context,16) + 100;
                aY = container.getHeight()/2 +
                        Constants.GetToolbarHeight(context) + 150;
                assistent.AddAnimationHand("none",
                        0,
                        0, 0,
                        aX, aY,
                        true);
                // This move starts from the explicit (aX, aY) set just before, with the last
                // argument false.
                assistent.AddAnimationHand("none",
                        500,
                        aX, aY,
                        fragment_editor.GetPipetteButtonBrush(),
                        false);
                aX = assistent.GetViewLocationAbsoluteX(
                        fragment_editor.GetPipetteButtonBrush());
                aY = assistent.GetViewLocationAbsoluteY(
                        fragment_editor.GetPipetteButtonBrush(), false) -
                        Constants.GetPixelsDP(context, 10);
                assistent.AddAnimationArrowText(
                        "none",
                        getResources().getString(R.string.textarrow_pipettebrush),
                        aX,
                        aY, 1,0);
                assistent.AddAnimationClickPoint("CLICK_BRUSH_PIPETTE",
                        100, fragment_editor.GetPipetteButtonBrush());

                aX = container.getWidth()/2 -
                        300 - Constants.GetPixelsDP(context,16);
                aY = container.getHeight()/2 -
                        300 + Constants.GetToolbarHeight(context);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX, aY,
                        true);

                assistent.AddPause("MOVE_BRUSH_PIPETTE", 1500);

                aX = container.getWidth()/2 -
                        Constants.GetPixelsDP(context,16) + 30;
                aY = container.getHeight()/2 +
                        Constants.GetToolbarHeight(context) + 200;
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_colorbrush1),
                        aX,
                        aY, 1,0);
                assistent.AddAnimationPipette("LONGCLICK_PIPETTE_BRUSH",
                        500,
                        aX, aY);
                aX = container.getWidth()/2 -
                        300 + Constants.GetPixelsDP(context,10);
                aY = container.getHeight()/2 -
                        300 + Constants.GetToolbarHeight(context);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX, aY,
                        true);
                assistent.AddPause("START_MOVE_BRUSH", 5);

                aX = container.getWidth()/2 +
                        Constants.GetPixelsDP(context,10) + 30;
                aY = container.getHeight()/2 +
                        Constants.GetToolbarHeight(context) + 200;
                assistent.AddAnimationHand("none",
                        0,
                        0, 0,
                        aX, aY,
                        true);

                // кнопка НАЗАД
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        fragment_editor.GetBackBrushButton(),
                        true);
                assistent.AddPause("none", 10);
                assistent.AddAnimationClickPoint("CLICK_BACK_BRUSH",
                        100, fragment_editor.GetBackBrushButton());

                // Режим одежды показывается, только если есть файл одежды
                if (!(fileClothes = GetFileClothes()).equals("*")) {
                    // This node exists only when GetFileClothes() returned something other than
                    // "*". fileClothes keeps the value returned. A null return would throw on
                    // equals.
                    assistent.AddNode();

                    assistent.AddAnimationHand("*CLOTHES*",
                            500,
                            0, 0,
                            fragment_editor.GetToggleButtonClothes(),
                            true);
                    aX = assistent.GetViewLocationAbsoluteX(
                            fragment_editor.GetToggleButtonClothes());
                    aY = assistent.GetViewLocationAbsoluteY(
                            fragment_editor.GetToggleButtonClothes(), false) -
                            Constants.GetPixelsDP(context, 10);
                    assistent.AddAnimationArrowText("none",
                            getResources().getString(R.string.textarrow_clothes),
                            aX, aY,
                            0, 0);
                    assistent.AddAnimationClickPoint("none",
                            100, fragment_editor.GetToggleButtonClothes());
                    assistent.AddPause("CLICK_TOOGLEBUTTON_CLOTHES", 20);

                    // ADD button
                    assistent.AddAnimationHand("none",
                            500,
                            0, 0,
                            fragment_editor.GetButtonAddClothes(),
                            true);
                    aX = assistent.GetViewLocationAbsoluteX(
                            fragment_editor.GetButtonAddClothes());
                    aY = assistent.GetViewLocationAbsoluteY(
                            fragment_editor.GetButtonAddClothes(), false) -
                            Constants.GetPixelsDP(context, 10);
                    assistent.AddAnimationArrowText("none",
                            getResources().getString(R.string.textarrow_addclothes),
                            aX, aY, 0,0);
                    assistent.AddAnimationClickPoint("none",
                            100, fragment_editor.GetButtonAddClothes());
                    assistent.AddPause("CLICK_BUTTON_ADDCLOTHES", 20);

                    // Размеры одежды
                    assistent.AddAnimationHand("none",
                            500,
                            0, 0,
                            fragment_editor.GetTrackbarSizeClothes(),
                            true);
                    aX = assistent.GetViewLocationAbsoluteX(
                            fragment_editor.GetTrackbarSizeClothes());
                    aY = assistent.GetViewLocationAbsoluteY(
                            fragment_editor.GetTrackbarSizeClothes(), false)-
                            Constants.GetPixelsDP(context,10);
                    assistent.AddAnimationArrowText("none",
                            getResources().getString(R.string.textarrow_sizeclothes),
                            aX, aY, 1, 0);
                    assistent.AddPause("MOVE_TRACKBARSIZE_CLOTHES", 1200);

                    // Двигаем одежду
                    aX = container.getWidth()/2 -
                            Constants.GetPixelsDP(context,10);
                    aY = container.getHeight()/2 +
                            Constants.GetPixelsDP(context, 150);
                    assistent.AddAnimationHand("none",
                            500,
                            0, 0,
                            aX,
                            aY,
                            true);
                    assistent.AddAnimationArrowText("none",
                            getResources().getString(R.string.textarrow_moveclothes),
                            container.getWidth()/2, aY, 1,0);
                    assistent.AddPause("MOVE_CLOTHES", 1200);
                    // DEL button
                    assistent.AddAnimationHand("none",
                            500,
                            aX, aY,
                            fragment_editor.GetButtonDelClothes(),
                            false);
                    aX = assistent.GetViewLocationAbsoluteX(
                            fragment_editor.GetButtonDelClothes());
                    aY = assistent.GetViewLocationAbsoluteY(
                            fragment_editor.GetButtonDelClothes(), false)-
                            Constants.GetPixelsDP(context,10);
                    assistent.AddAnimationArrowText("none",
                            getResources().getString(R.string.textarrow_delclothes),
                            aX, aY, 1, 0);
                    assistent.AddAnimationClickPoint("CLICK_BUTTON_DELCLOTHES",
                            100, fragment_editor.GetButtonDelClothes());
                    // кнопка НАЗАД
                    assistent.AddAnimationHand("none",
                            500,
                            0, 0,
                            fragment_editor.GetButtonBackClothes(),
                            true);
                    assistent.AddAnimationClickPoint(
                            "CLICK_BACK_CLOTHES",
                            100,
                            fragment_editor.GetButtonBackClothes());
                    assistent.AddPause("none", 20); // Для анимации
                }
                // РЕЖИМ ВЫДЕЛЕНИЯ

                assistent.AddNode();
                assistent.AddAnimationHand("*SELECTION*",
                        500,
                        0, 0,
                        fragment_editor.GetToggleButtonSelection(),
                        true);
                aX = assistent.GetViewLocationAbsoluteX(
                        fragment_editor.GetToggleButtonSelection());
                aY = assistent.GetViewLocationAbsoluteY(
                        fragment_editor.GetToggleButtonSelection(), false) -
                        Constants.GetPixelsDP(context,10);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_selection),
                        aX, aY, 1, 0);
                assistent.AddAnimationClickPoint(
                        "none", 100, fragment_editor.GetToggleButtonSelection());
                assistent.AddPause("CLICK_TOOGLEBUTTON_SELECTION", 20);

                // Выделение области прямоугольником
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        fragment_editor.GetButtonSelectionBox(),
                        true);
                aX = assistent.GetViewLocationAbsoluteX(
                        fragment_editor.GetButtonSelectionBox());
                aY = assistent.GetViewLocationAbsoluteY(
                        fragment_editor.GetButtonSelectionBox(), false) -
                        Constants.GetPixelsDP(context,10);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_boxselection),
                        aX, aY, 0, 0);
                assistent.AddAnimationClickPoint(
                        "CLICK_BUTTON_SELECTIONBOX",
                        100, fragment_editor.GetButtonSelectionBox());

                // Выделение бокса
                aX = container.getWidth()/2 -
                        Constants.GetPixelsDP(context,10) -
                        Constants.GetPixelsDP(context, 50);
                aY = container.getHeight()/2 -
                        Constants.GetPixelsDP(context, 50);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX,
                        aY,
                        true);
                assistent.AddPause("SELECT_BOX", 200);

                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_areaselection),
                        container.getWidth()/2 +
                                Constants.GetPixelsDP(context, 25),
                        container.getHeight()/2 +
                                Constants.GetPixelsDP(context, 25), 1, 0);
                assistent.AddPause("none", 5);

                // Кнопка Cut
                aX = container.getWidth()/2 -
                        Constants.GetPixelsDP(context,10) +
                        Constants.GetPixelsDP(context, 50);
                aY = container.getHeight()/2 +
                        Constants.GetPixelsDP(context, 50);
                // The cut button is taken as one BUTTON_CUT_MARGIN (46dp) right of the pipette
                // view, on the same y. The click point adds 23dp, half the margin, and the hand
                // stops at +10dp.
                int BUTTON_CUT_MARGIN = Constants.GetPixelsDP(context, 46);
                int cutX = assistent.GetViewLocationX(
                        fragment_editor.GetPipetteSelection()) +
                        BUTTON_CUT_MARGIN;
                int cutY = assistent.GetViewLocationY(fragment_editor.GetPipetteSelection());
                assistent.AddAnimationHand("none",
                        500,
                        aX, aY,
                        cutX + Constants.GetPixelsDP(context, 10),
                        cutY,
                        false);

                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_cutselection),
                        cutX+Constants.GetPixelsDP(context, 23),
                        cutY,
                        2, 1);
                // The click uses cutX as computed before any clothes shift.
                assistent.AddAnimationClickPoint("CLICK_BUTTON_CUTSELECTION",
                        100,
                        Constants.GetPixelsDP(context, 23)+cutX, cutY);
                assistent.AddPause("none", 5);

                // Сдвиг выбранной области
                aX = container.getWidth()/2 -
                        Constants.GetPixelsDP(context,10);
                aY = container.getHeight()/2;
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX, aY, true);

                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_moveselection),
                        container.getWidth()/2 +
                                Constants.GetPixelsDP(context, 25),
                        container.getHeight()/2 +
                                Constants.GetPixelsDP(context, 25), 1, 0);

                assistent.AddPause("MOVE_SELECTED_BOX", 200);

                // Цвет выделенной области
                aX = container.getWidth()/2 -
                        Constants.GetPixelsDP(context,60);
                aY = container.getHeight()/2 -
                        Constants.GetPixelsDP( context,50);
                assistent.AddAnimationHand("none",
                        500,
                        aX, aY,
                        fragment_editor.GetViewColorSelection(),
                        false);
                aX = assistent.GetViewLocationAbsoluteX(
                        fragment_editor.GetViewColorSelection());
                aY = assistent.GetViewLocationAbsoluteY(
                        fragment_editor.GetViewColorSelection(), false) -
                        Constants.GetPixelsDP(context, 10);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_colorbrush),
                        aX,
                        aY, 1, 0);
                assistent.AddAnimationClickPoint("CLICK_VIEW_COLORSELECTION",
                        100, fragment_editor.GetViewColorSelection());
                assistent.AddPause("none", 20); // Для анимации

                // Кнопка Cut
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        cutX + Constants.GetPixelsDP(context, 10),
                        cutY,
                        true);
                assistent.AddAnimationClickPoint("CLICK_BUTTON_CUTSELECTION",
                        100,
                        Constants.GetPixelsDP(context, 23) + cutX, cutY);

                assistent.AddPause("none", 20); // Для анимации

                // При наличии одежды добавляется кнопка слоя, которая сдвигает кнопку Cut
                boolean hasClothes;
                // GetFileClothes is called again and fileClothes overwritten. This test must give
                // the same answer as the one that decided whether the clothes node was queued,
                // because hasClothes changes where the cut button is expected.
                // CLICK_BUTTON_ADDCLOTHES is reused here as a pause tag.
                if (!(fileClothes = GetFileClothes()).equals("*")) {
                    assistent.AddPause("CLICK_BUTTON_ADDCLOTHES", 20);
                    hasClothes = true;
                } else {
                    hasClothes = false;
                }

                // Выделение многоугольником
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        fragment_editor.GetButtonSelectPolygon(),
                        true);
                aX = assistent.GetViewLocationAbsoluteX(
                        fragment_editor.GetButtonSelectPolygon());
                aY = assistent.GetViewLocationAbsoluteY(
                        fragment_editor.GetButtonSelectPolygon(), false) -
                        Constants.GetPixelsDP(context, 10);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_polygonselecton),
                        aX, aY, 0, 0);
                assistent.AddAnimationClickPoint("CLICK_BUTTON_POLYGONSELECT",
                        100, fragment_editor.GetButtonSelectPolygon());
                assistent.AddPause("none", 20);

                aX = container.getWidth()/2 -
                        Constants.GetPixelsDP(context,10);
                // The polygon start point is 150dp above the container bottom and 10dp left of the
                // horizontal centre. The three START_SELECT_POLYGON pauses follow it in index
                // order.
                aY = container.getHeight() -
                        Constants.GetPixelsDP(context, 150);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX, aY,
                        true);
                assistent.AddPause("START_SELECT_POLYGON_0", 200);
                assistent.AddPause("START_SELECT_POLYGON_1", 200);
                assistent.AddPause("START_SELECT_POLYGON_2", 200);
                assistent.AddPause("none", 500);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_areaselection),
                        aX + Constants.GetPixelsDP(context, 20),
                        aY - Constants.GetPixelsDP(context, 40), 1, 0);

                // When a clothes file exists, a layer button takes the place next to the pipette,
                // so the cut button sits one BUTTON_CUT_MARGIN further right. The layer button is
                // at pipette X + 46dp and cut is at pipette X + 92dp. This shift must run before
                // the layer block below, because that block queues its cut click with the shifted
                // cutX. The two earlier CLICK_BUTTON_CUTSELECTION steps of this section were
                // queued with the unshifted cutX and keep it.
                if (hasClothes) {
                    cutX += BUTTON_CUT_MARGIN;
                }
                if (hasClothes) {
                    // Кнопка слоя
                    int layerX = assistent.GetViewLocationX(
                            fragment_editor.GetPipetteSelection()) + BUTTON_CUT_MARGIN;
                    int layerY = assistent.GetViewLocationY(fragment_editor.GetPipetteSelection());
                    assistent.AddAnimationHand("none",
                            500,
                            0, 0,
                            layerX + Constants.GetPixelsDP(context, 10),
                            layerY,
                            true);
                    assistent.AddAnimationArrowText("none",
                            getResources().getString(R.string.textarrow_layerclothesselection),
                            layerX + Constants.GetPixelsDP(context, 15),
                            layerY, 1, 0);
                    assistent.AddAnimationClickPoint("CLICK_BUTTON_LAYER",
                            100,
                            Constants.GetPixelsDP(context, 23) + layerX, layerY);
                    assistent.AddPause("none", 20);
                    assistent.AddAnimationHand("none",
                            500,
                            0, 0,
                            cutX + Constants.GetPixelsDP(context, 10),
                            cutY,
                            true);
                    assistent.AddAnimationArrowText("none",
                            getResources().getString(R.string.textarrow_cutselection),
                            cutX + Constants.GetPixelsDP(context, 23),
                            layerY, 2, 1);
                    assistent.AddAnimationClickPoint("CLICK_BUTTON_CUTSELECTION",
                            100,
                            Constants.GetPixelsDP(context, 23) + cutX, cutY);
                    assistent.AddPause("none", 20);
                    assistent.AddAnimationHand("none",
                            500,
                            0, 0,
                            layerX + Constants.GetPixelsDP(context, 10),
                            layerY,
                            true);
                    assistent.AddAnimationClickPoint("CLICK_BUTTON_LAYER",
                            100,
                            layerX + Constants.GetPixelsDP(context, 23), layerY);
                    assistent.AddPause("none", 20);
                }
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        cutX + Constants.GetPixelsDP(context, 10),
                        cutY,
                        true);
                assistent.AddAnimationClickPoint("CLICK_BUTTON_CUTSELECTION",
                        100,
                        cutX + Constants.GetPixelsDP(context, 23), cutY);
                assistent.AddPause("none", 20);
                // кнопка НАЗАД
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        fragment_editor.GetBackButtonSelection(),
                        true);
                assistent.AddAnimationClickPoint("CLICK_BACK_SELECT",
                        100, fragment_editor.GetBackButtonSelection());
                assistent.AddPause("none", 20);

                // РЕЖИМ ШТАМПА

                assistent.AddNode();
                assistent.AddAnimationHand("*STAMP*",
                        500,
                        0, 0,
                        fragment_editor.GetToggleButtonStamp(),
                        true);
                aX = assistent.GetViewLocationAbsoluteX(
                        fragment_editor.GetToggleButtonStamp());
                aY = assistent.GetViewLocationAbsoluteY(
                        fragment_editor.GetToggleButtonStamp(), false) -
                        Constants.GetPixelsDP(context,10);
                assistent.AddAnimationArrowText(
                        "none", getResources().getString(R.string.textarrow_stamp),
                        aX, aY, 1, 0);
                assistent.AddAnimationClickPoint(
                        "none", 100, fragment_editor.GetToggleButtonStamp());
                assistent.AddPause("CLICK_TOOGLEBUTTON_STAMP", 20); // Для анимации

                // Размер штампа
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        fragment_editor.GetTrackbarStampSize(),
                        true);
                aX = assistent.GetViewLocationAbsoluteX(
                        fragment_editor.GetTrackbarStampSize());
                aY = assistent.GetViewLocationAbsoluteY(
                        fragment_editor.GetTrackbarStampSize(), false) -
                        Constants.GetPixelsDP(context,10);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_sizestamp),
                        aX,
                        aY, 1, 0);
                assistent.AddAnimationClickPoint(
                        "CLICK_SIZE_STAMP",
                        100,
                        fragment_editor.GetTrackbarStampSize());

                // Источник штампа: ЛОНГКЛИК
                aX = container.getWidth()/2 -
                        Constants.GetPixelsDP(context,16);
                // The subtraction of a negative value adds it, so this point is height − 100dp +
                // 3dp. For example, with GetPixelsDP(100) = 300, GetPixelsDP(3) = 9 and a 1920 px
                // container: 1920 − 300 + 9 = 1629.
                aY = container.getHeight() -
                        Constants.GetPixelsDP(context,100) -
                        -Constants.GetPixelsDP(context,3);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX,
                        aY,
                        true);
                // Stamp arrows sit on the horizontal centre, while the hand and the long press
                // stay 16dp left of it. The source and destination arrows share this x.
                int stampArrowX = container.getWidth()/2;
                // Here the LONGCLICK_STAMP tag is on the arrow step, not on the pipette step that
                // follows.
                assistent.AddAnimationArrowText("LONGCLICK_STAMP",
                        getResources().getString(R.string.textarrow_sourcestamp),
                        stampArrowX, aY, 1,2);
                // Показываем лонгклик
                assistent.AddAnimationPipette("none",
                        500,
                        aX, aY);
                // Имитация сдвига штампа
                int stampDestY = container.getHeight()/2 -
                        Constants.GetPixelsDP(context,70);
                assistent.AddAnimationHand(
                        "none",
                        500,
                        0, 0,
                        aX,
                        stampDestY,
                true);
                // ANIMATE_MOVE_STAMP is queued after the hand has reached stampDestY, which is
                // container height / 2 − 70dp. The destination arrow is added after
                // CLICK_ADD_STAMP.
                assistent.AddPause("ANIMATE_MOVE_STAMP", 2000);
                // Нажатие на ADD
                assistent.AddPause("CLICK_ADD_STAMP", 10);
                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_destinationstamp),
                        stampArrowX,
                        stampDestY, 1,2);

                // Точка трекбара размера штампа
                aX = Math.round(
                        assistent.GetViewLocationX(
                                fragment_editor.GetTrackbarStampSize()) +
                                fragment_editor.GetTrackbarStampSize().getWidth()*15/50.0F);
                // The x coordinate of the stamp-size trackbar is its left position plus 15/50
                // (30%) of its width. The float divisor keeps the fraction before Math.round. For
                // a trackbar at x = 100 that is 600 px wide: 100 + 600·15/50 = 280. The hand stops
                // 15dp left of that point, and the click lands exactly on it.
                aY = assistent.GetViewLocationY(fragment_editor.GetTrackbarStampSize());
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        aX-Constants.GetPixelsDP(context, 15),
                        aY,
                        true);

                assistent.AddAnimationClickPoint("CLICK_SIZE_STAMP1",
                        100,
                        aX, aY);

                assistent.AddPause("none", 20); // Для анимации

                // Прозрачность штампа
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        fragment_editor.GetTrackbarStampAlpha(),
                        true);
                aX = assistent.GetViewLocationAbsoluteX(
                        fragment_editor.GetTrackbarStampAlpha());
                aY = assistent.GetViewLocationAbsoluteY(
                        fragment_editor.GetTrackbarStampAlpha(), false)-
                        Constants.GetPixelsDP(context,10);

                assistent.AddAnimationArrowText("none",
                        getResources().getString(R.string.textarrow_alphastamp),
                        aX,
                        aY, 2, 1);

                assistent.AddAnimationClickPoint("CLICK_ALPHA_STAMP",
                        100,
                        fragment_editor.GetTrackbarStampAlpha());

                assistent.AddPause("none", 20); // Для анимации

                // Второй штамп: ЛОНГКЛИК
                aX = container.getWidth()/2 -
                        Constants.GetPixelsDP(context,16);
                // This formula subtracts 3dp where the first long-click point adds it. The second
                // long click therefore lands 6dp higher than the first: 1920 − 300 − 9 = 1611 in
                // the same example.
                aY = container.getHeight() -
                        Constants.GetPixelsDP(context,100) -
                        Constants.GetPixelsDP(context,3);
                assistent.AddAnimationHand(
                        "LONGCLICK_STAMP1",
                        500,
                        0, 0,
                        aX,
                        aY,
                        true);
                // Показываем лонгклик
                assistent.AddAnimationPipette(
                        "none",
                        500,
                        aX, aY);
                // Имитация сдвига на новое место.
                assistent.AddAnimationHand("none", 500,
                        0, 0,
                        aX,
                        container.getHeight()/2 -
                                Constants.GetPixelsDP(context,20),
                true);
                assistent.AddPause("ANIMATE_MOVE_STAMP1", 2000);

                // Нажатие на ADD
                assistent.AddPause("CLICK_ADD_STAMP", 20);
                assistent.AddPause("none", 1000);

                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        fragment_editor.GetBackButtonStamp(),
                        true);
                assistent.AddAnimationClickPoint("CLICK_BACK_STAMP",
                        100, fragment_editor.GetBackButtonStamp());
                assistent.AddPause("none", 20); // Для анимации

                // The hide-hand step tagged STOP_ANIMATION_PROCESS sits alone in its own node
                // between two AddNode calls. Cases 1 and 2 end the same way.
                assistent.AddNode();
                assistent.AddAnimationHideHand("STOP_ANIMATION_PROCESS", 150);
                assistent.AddNode();
                // These calls run while the chain is being built. They therefore run before
                // StartAnimation and before any scripted click on colour or selection controls
                // plays.
                fragment_editor.SaveSelectionColor();
                fragment_editor.SaveBrushColor();
				
				break;
			

			// Unlike cases 0 and 2, no menu items are added or hidden here. The item positions 0–2
			// read below come from the menu as createPopupMenu and forceLayoutMenu leave it.
			case 1:
                assistent.createPopupMenu();
                assistent.forceLayoutMenu();

                // Имя формата в диалог экспорта
                String format_value = fragment_param.getNameFormat();
                ((TextView)assistent.GetViewDialogExport("textview")).setText(format_value);

                // Скроллируем к началу
                fragment_correct.ScrollToStart();
                // The cast requires GetTrackBarBrightness to return a TrackBar. The current
                // progress is stored before it is reset to 0, so the reset must stay after the
                // read or prevBrightness will always hold 0.
                TrackBar tbBrightness = (TrackBar)fragment_correct.GetTrackBarBrightness();
                // Запоминаем яркость и сбрасываем её
                prevBrightness = tbBrightness.progress();
                tbBrightness.progress(0);

                // The first hand step of this page passes false with a 0, 0 start and targets the
                // result action view, as the opening steps of the other pages do.
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        findViewById(R.id.action_result),
                        false);


                assistent.AddAnimationClickPoint(
                        "none",
                        100, findViewById(R.id.action_result));
                assistent.AddPause("none", 50);
                assistent.AddAnimationHideHand("none", 10);
                assistent.AddAnimationShapeZoomScreen(
                        "none",
                        500,
                        getResources().getString(R.string.modeResult),-1);

                // Добавляем в анимационную цепочку показ руки (прицела)
                assistent.AddAnimationShowHand("none", 200);

                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        tbBrightness,
                        true);
                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.multitext_correction),
                        0, 0
                        , 170, 80, 1,
                        true, true);
                assistent.AddPause("PARAM_RESULT", 1200);
                // Переходим к нажатию на МЕНЮ (запускаем анимацию курсора)
                int MENU_RESULT_X = container.getWidth() -
                        Constants.GetPixelsDP(context, 24);
                int MENU_RESULT_Y = Constants.GetStatusBarHeight(context)/2 +
                        Constants.GetPixelsDP( context,12);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        MENU_RESULT_X - Constants.GetPixelsDP(context,14),
                        MENU_RESULT_Y,
                        true);
                assistent.AddAnimationClickPoint("OPEN_RESULT_MENU",
                        100, MENU_RESULT_X, MENU_RESULT_Y);

                // Сохранение результата
                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.multitext_saveresult),
                        0, 0
                        , 200, 110, 1,
                        true, true);
                // The save click uses the menu button x (MENU_RESULT_X) with the y of item 0, not
                // container width − getMenuItemPositionX().
                assistent.AddAnimationClickPoint("none",
                        100, MENU_RESULT_X, assistent.getMenuItemPositionY(0));
                assistent.AddPause("CLOSE_RESULT_MENU", 100);
                assistent.AddPause("", 500);
                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.multitext_saveresult1),
                        0, 0    , 200, 90, 5,
                        true, false);

                // Нажатие на New Album, кнопку
                assistent.AddPause("RESULT_NEW_ALBUM", 500);
                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.multitext_saveresult2),
                        0, 0
                        , 200, 90, 5,
                        false, true);
                assistent.AddPause("MOVETO_BUTTON_CONTINUE", 500);

                // Нажатие на Continue, кнопку
                assistent.AddPause("CLICK_BUTTON_CONTINUE", 100);
                assistent.AddPause("none", 700);
                assistent.AddPause("OPEN_DESCRIPTION", 100);
                // Диалог Description
                assistent.AddPause("MOVETO_TEXT_DESCRIPTION", 500);
                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.multitext_description),
                        0, 0
                        , 200, 90, 5,
                        true, false);
                assistent.AddAnimationMultiText("ADD_TEXT_DESCRIPTION",
                        getResources().getString(R.string.multitext_description1),
                        0, 0
                        , 200, 90, 5,
                        false, true);
                assistent.AddPause("MOVETO_BUTTON_CONTINUE_DESCRIPTION", 500);

                // Нажатие на Continue, кнопку
                assistent.AddPause("CLICK_BUTTON_CONTINUE_DESCRIPTION", 100);
                assistent.AddPause("CLOSE_DESCRIPTION", 500);

                // ЭКСПОРТ ДИАЛОГ
                assistent.AddNode();
                MENU_RESULT_X = container.getWidth() -
                        Constants.GetPixelsDP(context, 24);
                MENU_RESULT_Y = Constants.GetStatusBarHeight(context)/2 +
                        Constants.GetPixelsDP( context,12);
                // This move starts from the centre of the whole screen, not of the container.
                assistent.AddAnimationHand("none",
                        500,
                        Constants.GetScreenWidth(context)/2,
                        Constants.GetScreenHeight(context)/2,
                        MENU_RESULT_X - Constants.GetPixelsDP(context,14),
                        MENU_RESULT_Y,
                        false);
                assistent.AddAnimationClickPoint("OPEN_RESULT_MENU1",
                        100, MENU_RESULT_X, MENU_RESULT_Y);
                // The export item y is read once and reused by both the hand step and the click.
                int exportItemY = assistent.getMenuItemPositionY(1);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        MENU_RESULT_X + OFFSET_X,
                        exportItemY,
                        true);
                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.multitext_menuexport1),
                        0, 0    , 200, 90, 1,
                        true, false);
                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.multitext_menuexport2),
                        0, 0    , 200, 90, 1,
                        false, true);
                // Нажатие для открытия диалога Export
                assistent.AddAnimationClickPoint("none",
                        100, MENU_RESULT_X, exportItemY);

                assistent.AddPause("OPEN_DIALOG_EXPORT", 100);

                // Диалог Quality
                assistent.AddPause("MOVETO_SEEKBAR_DESCRIPTION", 500);
                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.multitext_export1),
                        0, 0
                        , 200, 90, 5,
                        true, true);

                assistent.AddPause("QUALITY_RESULT", 2200);

                // Диалог Name file
                assistent.AddPause("MOVETO_NAMEEXPORT", 500);
                assistent.AddAnimationMultiText("SET_FILENAME_EXPORT",
                        getResources().getString(R.string.multitext_export2),
                        0, 0, 200, 90, 5,
                        true, true);
                assistent.AddPause("none", 500);

                assistent.AddPause("MOVETO_BUTTON_CONTINUE_EXPORT", 500);
                assistent.AddPause("CLICK_BUTTON_CONTINUE_EXPORT", 100);

                assistent.AddPause("CLOSE_EXPORT", 500);

                // ДИАЛОГ ПОДЕЛИТЬСЯ
                assistent.AddNode();
                MENU_RESULT_X = container.getWidth() -
                        Constants.GetPixelsDP(context, 24);
                MENU_RESULT_Y = Constants.GetStatusBarHeight(context)/2 +
                        Constants.GetPixelsDP( context,12);
                assistent.AddAnimationHand("none",
                        500, 0, 0,
                        MENU_RESULT_X - Constants.GetPixelsDP(context,14),
                        MENU_RESULT_Y,
                        true);
                assistent.AddAnimationClickPoint("OPEN_RESULT_MENU2",
                        100, MENU_RESULT_X, MENU_RESULT_Y);
                int sendItemY = assistent.getMenuItemPositionY(2);
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        MENU_RESULT_X + OFFSET_X,
                        sendItemY,
                        true);
                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.multitext_send1),
                        0, 0    , 200, 90, 1,
                        true, false);

                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.multitext_send2),
                        0, 0    , 200, 90, 1,
                        false, true);

                assistent.AddAnimationClickPoint("CLOSE_RESULT_SEND",
                        100, MENU_RESULT_X, sendItemY);
                assistent.AddPause("none", 300);

                // Двойной клик по результату
                assistent.AddAnimationHand("none",
                        500,
                        0, 0,
                        fragment_result.GetImageViewReuslt(),
                        true);
                assistent.AddPause("none", 150);
                assistent.AddAnimationMultiText("none",
                        getResources().getString(R.string.multitext_doubleclickresult),
                        0, 0    , 200, 90, 1,
                        true, true);
                // Two 80-length clicks on the same view, with nothing between them, form the
                // double click.
                assistent.AddAnimationClickPoint("none",
                        80, fragment_result.GetImageViewReuslt());
                assistent.AddAnimationClickPoint("none",
                        80, fragment_result.GetImageViewReuslt());
                assistent.AddPause("none", 250);
                assistent.AddNode();
                assistent.AddAnimationHideHand("STOP_ANIMATION_PROCESS", 150);
                assistent.AddNode();
                break;
			
			case 2:
				// Both flags are set before savePanelData runs.
				initHolder = false;
				savedPanelPrintData = true;
				fragment_print.savePanelData();
				
				// Меню шота на странице печати
				assistent.createPopupRecyclerView();
				// Popup list indices are 0 add, 1 info and 2 delete. The SELECT/CLICK_INFOITEM and
				// ITEMADD/ITEMDEL tags later in this case refer to this list.
				assistent.addItemPopupRecyclerView(0, getResources().getString(R.string.printshot_rvmenu_add));
				assistent.addItemPopupRecyclerView(1, getResources().getString(R.string.PAGEPRINT_menu_item_info));
				assistent.addItemPopupRecyclerView(2, getResources().getString(R.string.printshot_rvmenu_delete));
				
				// Закрываем открытую панель
				if (fragment_print.getActivePanel() == 2) {
					// Panel 2 is closed through closePanelPrintShot. Panel 1 is hidden through
					// PanelParam_setVisible, and itemParam_Print is unchecked to match.
					// itemParam_Print must be non-null when panel 1 is active.
					fragment_print.closePanelPrintShot();
				} else if (fragment_print.getActivePanel() == 1) {
					fragment_print.PanelParam_setVisible(4, true, true);
					itemParam_Print.setChecked(false);
				}
				
				assistent.createPopupMenu();
				assistent.HideMenuItems();
				assistent.addMenuItem(0, getResources().getString(R.string.action_exportprint), false);
				assistent.addMenuItem(1, getResources().getString(R.string.action_sendprint), false);
				assistent.addMenuItem(2, getResources().getString(R.string.action_printprint), false);
				// This is the only item added with true as the last argument. Its index 3 is the
				// one read back by getMenuItemPositionY(3) for the MOVETO_PRINT_PARAM step.
				assistent.addMenuItem(3, getResources().getString(R.string.action_paramprint), true);
				assistent.addMenuItem(4, getResources().getString(R.string.action_clearprint), false);
				assistent.forceLayoutMenu();
				
				assistent.AddAnimationHand("none", 500,
						0, 0,
						findViewById(R.id.action_print),
						false);
				assistent.AddAnimationClickPoint("none", 100, findViewById(R.id.action_print));
				assistent.AddAnimationHideHand("none", 100);
				assistent.AddAnimationShapeZoomScreen("none", 500,
						getResources().getString(R.string.modePrint), -1);
				assistent.AddAnimationShowHand("none", 50);
				
				// Меню параметров страниц
				int MENU_PRINT_X = container.getWidth() - Constants.GetPixelsDP(context, 24);
				int MENU_PRINT_Y = Constants.GetStatusBarHeight(context)/2 +
						Constants.GetPixelsDP(context, 12);
				assistent.AddAnimationHand("none", 500,
						0, 0,
						MENU_PRINT_X - Constants.GetPixelsDP(context, 14), MENU_PRINT_Y,
						true);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint),
						0, 0, 190, 100, 1, true, false);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampagesize),
						0, 0, 190, 100, 1, false, true);
				assistent.AddPause("none", 200);
				assistent.AddAnimationClickPoint("OPEN_PRINT_MENU", 100, MENU_PRINT_X, MENU_PRINT_Y);
				// The param item y is read after forceLayoutMenu, from index 3.
				int paramItemY = assistent.getMenuItemPositionY(3);
				assistent.AddAnimationHand("MOVETO_PRINT_PARAM", 500,
						0, 0,
						MENU_PRINT_X - Constants.GetPixelsDP(context, 14), paramItemY,
						true);
				assistent.AddPause("none", 1000);
				assistent.AddAnimationClickPoint("none", 100, MENU_PRINT_X, paramItemY);
				assistent.AddPause("CLICK_PRINT_PARAM", 250);
				
				// Панель параметров страницы
				assistent.AddAnimationHand("none", 500,
						0, 0,
						fragment_print.getPanelParamPrintPage(),
						true);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint1),
						0, 0, 160, 70, 1, true, true);
				assistent.AddAnimationHand("none", 500,
						0, 0,
						fragment_print.getViewParamPrintPage(0),
						true);
				assistent.AddAnimationClickPoint("none", 100, fragment_print.getViewParamPrintPage(0));
				assistent.AddPause("none", 250);
				assistent.AddAnimationHand("none", 500,
						0, 0,
						fragment_print.getViewParamPrintPage(1),
						true);
				assistent.AddAnimationClickPoint("none", 100, fragment_print.getViewParamPrintPage(1));
				assistent.AddPause("none", 250);
				assistent.AddAnimationHand("none", 500,
						0, 0,
						fragment_print.getViewParamPrintPage(2),
						true);
				assistent.AddAnimationClickPoint("none", 100, fragment_print.getViewParamPrintPage(2));
				assistent.AddPause("none", 250);
				assistent.AddAnimationHand("none", 500,
						0, 0,
						fragment_print.getViewParamPrintPage(3),
						true);
				assistent.AddAnimationClickPoint("none", 100, fragment_print.getViewParamPrintPage(3));
				assistent.AddPause("none", 350);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint2),
						0, 0, 150, 70, 1, true, true);
				// The x comes from param view 2 and the y from param view 4. The hand stops 16dp
				// left of that point, and the click hits it exactly.
				int paramPageX = assistent.GetViewLocationX(fragment_print.getViewParamPrintPage(2));
				int paramPageY = assistent.GetViewLocationY(fragment_print.getViewParamPrintPage(4));
				assistent.AddAnimationHand("none", 500,
						0, 0,
						paramPageX + OFFSET_X, paramPageY,
						true);
				assistent.AddAnimationClickPoint("none", 100, paramPageX, paramPageY);
				assistent.AddPause("none", 350);
				
				// Закрытие панели параметров
				int closeParamX = assistent.GetViewLocationX(fragment_print.getViewParamPrintPage(5)) - OFFSET_X;
				int closeParamY = assistent.GetViewLocationY(fragment_print.getViewParamPrintPage(5));
				assistent.AddAnimationArrowText("none",
						getResources().getString(R.string.textarrow_parampageprint_close),
						closeParamX, closeParamY, 2, 3);
				assistent.AddAnimationHand("none", 500,
						0, 0,
						fragment_print.getViewParamPrintPage(5),
						true);
				assistent.AddAnimationClickPoint("CLOSE_PARAM_PRINTPAGE", 100,
						fragment_print.getViewParamPrintPage(5));
				assistent.AddPause("none", 350);
				
				// Добавление шотов на страницу
				assistent.AddNode();
				assistent.AddAnimationHand("none", 500,
						0, 0,
						fragment_print.getViewParamPrintPage(6),
						true);
				assistent.AddPause("none", 150);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint3),
						0, 0, 170, 90, 1, true, true);
				assistent.AddAnimationClickPoint("none", 100, fragment_print.getViewParamPrintPage(6));
				// From here most steps are AddPause calls that carry only a tag and a duration,
				// with no coordinates. Their order is the only thing this method fixes for them.
				assistent.AddPause("OPEN_ADDSHOT_PRINTPAGE", 700);
				assistent.AddPause("CLICK_SHOWMENUSHOT_PRINTPAGE", 100);
				assistent.AddPause("OPEN_MENUSHOT_PRINTPAGE", 300);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint4),
						0, 0, 200, 90, 1, true, true);
				assistent.AddPause("none", 200);
				assistent.AddPause("SELECT_INFOITEM_PRINTSHOT", 400);
				assistent.AddPause("CLICK_INFOITEM_PRINTSHOT", 100);
				assistent.AddPause("CLOSE_INFOITEM_PRINTSHOT", 300);
				assistent.AddPause("none", 1200);
				assistent.AddPause("MOVETO_CLOSEBUTTON_INFO", 500);
				assistent.AddPause("none", 200);
				assistent.AddPause("CLOSE_WINDOW_SHOTINFO", 50);
				assistent.AddPause("MOVETO_SHOT_HOLDER", 500);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint5),
						0, 0, 200, 110, 1, true, false);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint6),
						0, 0, 200, 110, 1, false, false);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint7),
						0, 0, 200, 110, 1, false, false);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint8),
						0, 0, 200, 110, 1, false, true);
				assistent.AddPause("MOVETO_BOTTOMSHOT_HOLDER", 300);
				assistent.AddPause("CLICK_BOTTOMSHOT_HOLDER", 100);
				assistent.AddPause("", 500);
				assistent.AddPause("MOVETO_TOPSHOT_HOLDER", 300);
				assistent.AddPause("CLICK_TOPSHOT_HOLDER", 100);
				assistent.AddPause("", 400);
				// CLICK_TOPSHOT_HOLDER is queued twice, with a pause of 400 between the two.
				assistent.AddPause("CLICK_TOPSHOT_HOLDER", 100);
				assistent.AddPause("MOVETO_HOLDERBUTTON", 500);
				assistent.AddPause("CLICK_SHOWMENUSHOT_PRINTPAGE1", 100);
				assistent.AddPause("OPEN_MENUSHOT_PRINTPAGE", 200);
				assistent.AddPause("MOVETO_ITEMADD_MENUSHOT", 500);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint9),
						0, 0, 200, 110, 1, true, true);
				assistent.AddPause("CLICK_ITEMADD_MENUSHOT", 100);
				assistent.AddPause("ADDSHOTS_PRINTPAGE", 500);
				assistent.AddPause("MOVETO_CLOSEBUTTON_ADDPANEL", 500);
				assistent.AddPause("CLICK_CLOSEBUTTON_ADDPANEL", 100);
				assistent.AddPause("none", 300);
				assistent.AddPause("CLOSE_ADDPANEL", 100);
				assistent.AddPause("none", 600);
				
				// Работа с шотом на странице
				assistent.AddNode();
				// Each print node again starts with a tagged pause instead of a "*NAME*" hand
				// step.
				assistent.AddPause("CHECK_SHOT_PRINTPAGE", 1500);
				assistent.AddPause("MOVETO_SHOT_PRINTPAGE", 500);
				assistent.AddPause("none", 300);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint10),
						0, 0, 200, 110, 1, true, false);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint11),
						0, 0, 200, 110, 1, false, false);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint12),
						0, 0, 200, 110, 1, false, true);
				assistent.AddPause("CLICK_SHOT_PRINTPAGE", 100);
				assistent.AddPause("LONGCLICK_SHOT_PRINTPAGE", 500);
				assistent.AddPause("OPEN_MENU_PRINTPAGE1", 200);
				assistent.AddPause("MOVETO_ITEMMOVE_PRINTPAGE", 500);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint13),
						0, 0, 200, 110, 1, true, true);
				assistent.AddPause("CLICK_ITEMMOVE_PRINTPAGE", 100);
				assistent.AddPause("CLOSE_MENU_PRINTPAGE1", 700);
				assistent.AddPause("MOVETO_CENTERSHOT_PRINTPAGE", 500);
				assistent.AddPause("MOVED_SHOT_PRINTPAGE", 400);
				assistent.AddPause("LONGCLICK_SHOT_PRINTPAGE", 500);
				assistent.AddPause("OPEN_MENU_PRINTPAGE2", 200);
				assistent.AddPause("MOVETO_ITEMROTATE0_PRINTPAGE", 500);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint14),
						0, 0, 200, 110, 1, true, true);
				assistent.AddPause("CLICK_ITEMROTATE0_PRINTPAGE", 100);
				assistent.AddPause("ROTATE0_PRINTPAGE", 500);
				assistent.AddPause("none", 600);
				assistent.AddPause("MOVETO_SHOT_PRINTPAGE", 500);
				assistent.AddPause("nont", 300);
				assistent.AddPause("LONGCLICK_SHOT_PRINTPAGE", 500);
				assistent.AddPause("OPEN_MENU_PRINTPAGE3", 200);
				assistent.AddPause("MOVETO_ITEMROTATE1_PRINTPAGE", 500);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint15),
						0, 0, 200, 110, 1, true, true);
				assistent.AddPause("CLICK_ITEMROTATE1_PRINTPAGE", 100);
				assistent.AddPause("ROTATE1_PRINTPAGE", 500);
				assistent.AddPause("none", 600);
				assistent.AddPause("MOVETO_SHOT_PRINTPAGE", 500);
				assistent.AddPause("none", 300);
				assistent.AddPause("LONGCLICK_SHOT_PRINTPAGE", 500);
				assistent.AddPause("OPEN_MENU_PRINTPAGE3", 200);
				assistent.AddPause("MOVETO_ITEMDEL_PRINTPAGE", 500);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint16),
						0, 0, 200, 110, 1, true, true);
				assistent.AddPause("CLICK_ITEMDEL_PRINTPAGE", 100);
				assistent.AddPause("DEL_PRINTPAGE", 500);
				assistent.AddPause("none", 600);
				
				// Меню печати: очистка, экспорт, отправка, печать
				assistent.AddNode();
				// The print menu is opened twice. The first time covers clear; the second covers
				// export, send and print in that order.
				assistent.AddPause("MOVETO_MENU_PRINT", 500);
				assistent.AddPause("CLICK_MENU_PRINT", 100);
				assistent.AddPause("none", 300);
				assistent.AddPause("MOVETO_ITEMCLEAR_PRINT", 500);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint17),
						0, 0, 190, 100, 1, true, true);
				assistent.AddPause("CLICK_ITEMCLEAR_PRINT", 100);
				assistent.AddPause("CLOSE_MENU_PRINT", 500);
				assistent.AddPause("MOVETO_MENU_PRINT", 500);
				assistent.AddPause("CLICK_MENU_PRINT", 100);
				assistent.AddPause("none", 300);
				assistent.AddPause("MOVETO_ITEMEXPORT_PRINT", 500);
				assistent.AddPause("CLICK_ITEMEXPORT_PRINT", 100);
				assistent.AddPause("none", 500);
				assistent.AddPause("MOVETO_ITEMSEND_PRINT", 500);
				assistent.AddPause("CLICK_ITEMSEND_PRINT", 100);
				assistent.AddPause("none", 500);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_print_export),
						0, 0, 190, 105, 1, true, true);
				assistent.AddPause("none", 500);
				assistent.AddPause("MOVETO_ITEMPRINT_PRINT", 500);
				assistent.AddPause("CLICK_ITEMPRINT_PRINT", 100);
				assistent.AddPause("none", 300);
				assistent.AddAnimationMultiText("none",
						getResources().getString(R.string.multitext_parampageprint18),
						0, 0, 210, 105, 1, true, true);
				assistent.AddPause("CLOSE_MENU_PRINT", 500);
				assistent.AddNode();
				assistent.AddAnimationHideHand("STOP_ANIMATION_PROCESS", 150);
				assistent.AddNode();
				break;
		}
		
		// Both fields are set before StartAnimation, so they already hold these values when the
		// first step starts. The node index starts at −1, before the first AddNode.
		indexAnimationNode = -1;
		ASSISTENT_ANIMATED = true;
		assistent.StartAnimation();
	}
}
