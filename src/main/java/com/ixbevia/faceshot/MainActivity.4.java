package com.ixbevia.faceshot;
import android.content.Context;
import android.graphics.Point;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevia.faceshot.Assistent.LayoutAssistent;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.fragments.FragmentEditor;
import com.ixbevia.faceshot.fragments.FragmentPrint;
import com.google.android.material.navigation.NavigationView;

/**
 * Activity hosting the print and editor fragments; it also carries out the assistant's scripted
 * cursor steps, one command string at a time.
 */
public class MainActivity extends AppCompatActivity
				implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Page index. Here only page 0 is tested, to decide whether nodes 5 to 7 need the modify
	 * panel.
	 */
	private int active_page;

	LayoutAssistent assistent;

	//Editor Layout
	FrameLayout container;

	private Context context;

	public ImageView holderButtonMenu;

	ImageView imageHolder;

	private MenuItem itemPanelModify;

	/**
	 * -1 until the first NODE_ command arrives, then the last node number received.
	 */
	int indexAnimationNode = -1;

	private FragmentPrint fragment_print = null;
	/**
	 * Null until set. Cases 2, 3, 35, 47, 48 and 85 skip their animation while it is null.
	 */
	private FragmentEditor fragment_editor = null;

	// Runs one step of the assistant animation script
	private void _lambda$ShowHelper$42(String command) {
		// Node commands only update node state and return, so they never reach the action table
		// below.
		if(command.contains("NODE_")) {
			// The number after the last underscore is the node, e.g. "NODE_6" gives 6. A
			// non-numeric suffix throws NumberFormatException.
			int node = Integer.parseInt(command.substring(command.lastIndexOf("_") + 1));
			// Stored before the panel step because ActionBackFromPanel receives node minus 5, so
			// nodes 5, 6 and 7 map to 0, 1 and 2.
			indexAnimationNode = node;
			// Nodes 5..7 on the first page work inside the modify panel
			if(active_page == 0 && (node == 5 || node == 6 || node == 7)) {
				// Opens the panel if it is closed. If it is already open, the editor is sent back
				// only when it is not in scroll mode.
				if(!itemPanelModify.isChecked()) {
					onOptionsItemSelected_(itemPanelModify);
				} else if(fragment_editor.GetEditorMode() != ModifyMode.SCROLL_MODE) {
					fragment_editor.ActionBackFromPanel(indexAnimationNode - 5);
				}
			}
			return;
		}

		// These three commands have no entry in the table below, so action becomes -1. Their only
		// effect is opening the modify panel if it is not already checked.
		if(command.equals("*STAMP*") || command.equals("*CLOTHES*") || command.equals("*SELECTION*")) {
			MenuItem panelItem = itemPanelModify;
			if(panelItem != null && !panelItem.isChecked()) {
				onOptionsItemSelected_(itemPanelModify);
			}
		}

		// Two-stage dispatch. The command string maps to an action number, then the number selects
		// the behaviour. Any string not listed maps to -1 and does nothing.
		int action;
		switch(command) {
			case "MOVETO_HOLDERBUTTON": action = 0; break;
			case "MOVETO_SHOT_HOLDER": action = 1; break;
			case "START_MOVE_ERASER": action = 2; break;
			case "ANIMATE_TRACKBARROTATE": action = 3; break;
			case "PARAM_RESULT": action = 4; break;
			case "CLICK_ITEMPRINT_PRINT": action = 5; break;
			case "MOVETO_BOTTOMSHOT_HOLDER": action = 6; break;
			case "MOVE_SELECTED_BOX": action = 7; break;
			case "MOVED_SHOT_PRINTPAGE": action = 8; break;
			case "CLICK_CLOSEBUTTON_ADDPANEL": action = 9; break;
			case "MOVETO_ITEMEXPORT_PRINT": action = 10; break;
			case "SETLAYER_ERASER": action = 11; break;
			case "CLICK_BOTTOMSHOT_HOLDER": action = 12; break;
			case "MOVETO_TEXT_DESCRIPTION": action = 13; break;
			case "CLICK_BRUSH_SIZE": action = 14; break;
			case "CLICK_SHOT_PRINTPAGE": action = 15; break;
			case "MOVE_BRUSH_PIPETTE": action = 16; break;
			case "SELECT_BOX": action = 17; break;
			case "OPEN_MENUITEM_ADDSHOTPRINT": action = 18; break;
			case "MOVETO_ITEMPRINT_PRINT": action = 19; break;
			case "START_SELECT_POLYGON_0": action = 20; break;
			case "START_SELECT_POLYGON_1": action = 21; break;
			case "START_SELECT_POLYGON_2": action = 22; break;
			case "MOVETO_ITEMSEND_PRINT": action = 23; break;
			case "ANIMATE_MOVE_STAMP": action = 24; break;
			case "CLICK_EDITOR_ITEM": action = 25; break;
			case "MOVETO_TOPSHOT_HOLDER": action = 26; break;
			case "MOVETO_NAMEEXPORT": action = 27; break;
			case "LONGCLICK_SHOT_PRINTPAGE": action = 28; break;
			case "CLICK_BUTTON_CONTINUE": action = 29; break;
			case "CLICK_SHOWMENUSHOT_PRINTPAGE": action = 30; break;
			case "SETVALUE_SEEKBAR_ERASER": action = 31; break;
			case "MOVETO_SEEKBAR_ERASER": action = 32; break;
			case "CLICKTO_LAYER_ERASER": action = 33; break;
			case "MOVE_TRACKBARSIZE_CLOTHES": action = 34; break;
			case "ANIMATE_TRACKBARTRANSFORM": action = 35; break;
			case "CLICK_ITEMROTATE1_PRINTPAGE": action = 36; break;
			case "MOVETO_ITEMROTATE1_PRINTPAGE": action = 37; break;
			case "CLICKTO_SEEKBAR_ERASER": action = 38; break;
			case "CLEAR_ERASER": action = 39; break;
			case "MOVETO_BUTTON_CONTINUE": action = 40; break;
			case "MOVETO_CENTERSHOT_PRINTPAGE": action = 41; break;
			case "CLICK_CLEANER_ITEM": action = 42; break;
			case "MOVETO_BUTTON_CONTINUE_EXPORT": action = 43; break;
			case "MOVETO_ITEMMOVE_PRINTPAGE": action = 44; break;
			case "MOVETO_MENU_PRINT": action = 45; break;
			case "SELECT_INFOITEM_PRINTSHOT": action = 46; break;
			case "START_MOVE_BRUSH": action = 47; break;
			case "START_MOVE_MAGIC": action = 48; break;
			case "OPEN_ADDSHOT_PRINTPAGE": action = 49; break;
			case "MOVETO_SHOT_PRINTPAGE": action = 50; break;
			case "MOVE_MARKER0": action = 51; break;
			case "MOVE_MARKER1": action = 52; break;
			case "MOVE_MARKER2": action = 53; break;
			case "MOVE_MARKER3": action = 54; break;
			case "MOVE_CLOTHES": action = 55; break;
			case "MOVETO_CLOSEBUTTON_ADDPANEL": action = 56; break;
			case "ANIMATE_MOVE_STAMP1": action = 57; break;
			case "CLICK_ITEMADD_MENUSHOT": action = 58; break;
			case "CLICK_ITEMCLEAR_PRINT": action = 59; break;
			case "CLICK_INFOITEM_PRINTSHOT": action = 60; break;
			case "BUTTON_ERASER_CLICK": action = 61; break;
			case "CLICK_ITEMMOVE_PRINTPAGE": action = 62; break;
			case "CLICK_ITEMSEND_PRINT": action = 63; break;
			case "MOVETO_BUTTON_CONTINUE_DESCRIPTION": action = 64; break;
			case "CLICK_TOPSHOT_HOLDER": action = 65; break;
			case "MOVETO_SEEKBAR_DESCRIPTION": action = 66; break;
			case "CLICK_MENU_PRINT": action = 67; break;
			case "CLICK_BUTTON_CONTINUE_DESCRIPTION": action = 68; break;
			case "CLICK_TRANSFORM_ITEM": action = 69; break;
			case "MOVETO_ITEMDEL_PRINTPAGE": action = 70; break;
			case "CLICK_ITEMEXPORT_PRINT": action = 71; break;
			case "CHECK_SHOT_PRINTPAGE": action = 72; break;
			case "CLICK_ITEMROTATE0_PRINTPAGE": action = 73; break;
			case "QUALITY_RESULT": action = 74; break;
			case "MOVETO_ITEMROTATE0_PRINTPAGE": action = 75; break;
			case "MOVETO_ITEMADD_MENUSHOT": action = 76; break;
			case "CLICK_ITEMDEL_PRINTPAGE": action = 77; break;
			case "MOVETO_ITEMCLEAR_PRINT": action = 78; break;
			case "CLICK_BUTTON_CONTINUE_EXPORT": action = 79; break;
			case "MOVETO_LAYER_ERASER": action = 80; break;
			case "MOVETO_CLOSEBUTTON_INFO": action = 81; break;
			case "CLICK_ROTATE_ITEM": action = 82; break;
			case "RESULT_NEW_ALBUM": action = 83; break;
			case "START_MAGIC_CLICK": action = 84; break;
			case "START_MOVE_TRANSFORM": action = 85; break;
			default: action = -1; break;
		}

		// Cases that break move the cursor onto targetView
		LayoutAssistent cursorAssistent;
		View targetView;
		switch(action) {
			case 0:
				cursorAssistent = assistent;
				targetView = holderButtonMenu;
				break;
			case 1:
				cursorAssistent = assistent;
				targetView = imageHolder;
				break;
			case 2:
				if(fragment_editor != null) {
					animationMoveEraser(false);
				}
				return;
			case 3:
				if(fragment_editor != null) {
					animationTrackbarRotate();
				}
				return;
			case 4:
				animationParamResult();
				return;
			// Click-only steps: the click animates with 100 wherever the cursor currently is, and
			// the cursor is not moved.
			case 5:
			case 9:
			case 12:
			case 18:
			case 30:
			case 33:
			case 36:
			case 38:
			case 58:
			case 59:
			case 60:
			case 63:
			case 65:
			case 67:
			case 71:
			case 73:
			case 77:
			case 84:
				assistent.clickAnimateCursor(100);
				return;
			case 6: {
				int[] location = assistent.GetViewLocation(imageHolder);
				// Aims at the holder's bottom centre. With location x 100, width 400 and
				// GetPixelsDP returning 32, x is 100 + 200 - 32 = 268. Case 26 uses the same x but
				// offsets from the top edge instead.
				int x = Math.round(location[0] + imageHolder.getWidth() / 2.0F) - Constants.GetPixelsDP(context, 16);
				int y = location[1] + imageHolder.getHeight() - Constants.GetPixelsDP(context, 15);
				assistent.moveAnimateCursorXY(300, x, Math.round(y));
				return;
			}
			case 7:
				animationMoveSelectedBox();
				return;
			case 8:
				animationMovedShot();
				return;
			case 10:
				cursorAssistent = assistent;
				targetView = cursorAssistent.getItemPrintMenu(0);
				break;
			case 11:
				fragment_editor.SetLayerEraserAnim();
				return;
			case 13:
				cursorAssistent = assistent;
				targetView = cursorAssistent.GetTextDescription();
				break;
			case 14:
				animationMoveBrush(false);
				return;
			case 15: {
				Point posShot = fragment_print.getPosShot();
				fragment_print.SelectShot(posShot.x, posShot.y);
				assistent.clickAnimateCursor(100);
				return;
			}
			case 16:
				animationMoveBrush(true);
				return;
			case 17:
				animationSelectBox();
				return;
			case 19:
				cursorAssistent = assistent;
				targetView = cursorAssistent.getItemPrintMenu(2);
				break;
			case 20:
				animationSelectPolygon(0);
				return;
			case 21:
				animationSelectPolygon(1);
				return;
			case 22:
				animationSelectPolygon(2);
				return;
			case 23:
				cursorAssistent = assistent;
				targetView = cursorAssistent.getItemPrintMenu(1);
				break;
			case 24:
				animationMoveStamp(0);
				return;
			case 25:
				assistent.SelectMenuItem(3, true);
				assistent.clickAnimateCursor(100);
				return;
			case 26: {
				int[] location = assistent.GetViewLocation(imageHolder);
				int x = Math.round(location[0] + imageHolder.getWidth() / 2.0F) - Constants.GetPixelsDP(context, 16);
				int y = location[1] + Constants.GetPixelsDP(context, 15);
				assistent.moveAnimateCursorXY(300, x, Math.round(y));
				return;
			}
			case 27:
				cursorAssistent = assistent;
				targetView = cursorAssistent.GetViewDialogExport("textedit");
				break;
			case 28:
				assistent.longClickAnimateCursor(500);
				return;
			case 29:
				assistent.SelectButtonResult(0);
				assistent.clickAnimateCursor(100);
				return;
			case 31:
				fragment_editor.SetSizeEraserAnim();
				return;
			case 32:
				cursorAssistent = assistent;
				targetView = fragment_editor.GetSeekbarEraser();
				break;
			case 34:
				animationTrackbarClothes();
				return;
			case 35:
				if(fragment_editor != null) {
					animationTrackbarTransform();
				}
				return;
			case 37:
				cursorAssistent = assistent;
				targetView = cursorAssistent.getItemPrintPageMenu(1);
				break;
			case 39:
				RemoveDataCleaner_Anim();
				return;
			case 40:
				cursorAssistent = assistent;
				targetView = cursorAssistent.GetButtonContinue();
				break;
			case 41: {
				Point posShot = fragment_print.getPosShot();
				// The Point from getPosShot is changed in place. Here y takes the value after the
				// toolbar height is added.
				posShot.x -= Constants.GetPixelsDP(context, 16);
				int y = posShot.y += Constants.GetToolbarHeight(context);
				assistent.moveAnimateCursor(500, null, posShot.x, y);
				return;
			}
			case 42:
				assistent.SelectMenuItem(2, true);
				assistent.clickAnimateCursor(100);
				return;
			case 43:
				cursorAssistent = assistent;
				targetView = cursorAssistent.GetViewDialogExport("button");
				break;
			case 44:
				cursorAssistent = assistent;
				targetView = cursorAssistent.getItemPrintPageMenu(2);
				break;
			case 45: {
				int x = container.getWidth() - Constants.GetPixelsDP(context, 40);
				// Near the top-right corner: 40 in from the container's right edge, and half the
				// status bar height plus 12 down.
				int y = Constants.GetStatusBarHeight(context) / 2 + Constants.GetPixelsDP(context, 12);
				assistent.moveAnimateCursorXY(500, x, y);
				return;
			}
			case 46:
				cursorAssistent = assistent;
				targetView = cursorAssistent.GetItemPopupRecyclerView(1);
				// Moves with 400 and returns, so it does not fall through to the shared 500 move.
				// Case 81 does the same.
				cursorAssistent.moveAnimateCursorView(400, targetView);
				return;
			case 47:
				if(fragment_editor != null) {
					animationMoveBrush(false);
				}
				return;
			case 48:
				if(fragment_editor != null) {
					animationMoveEraser(true);
				}
				return;
			case 49: {
				// Cleared before the add panel opens. Case 72 later calls callOnClick on this
				// field.
				holderButtonMenu = null;
				fragment_print.getViewParamPrintPage(6).callOnClick();
				RecyclerView shotList = (RecyclerView) fragment_print.getViewParamPrintPage(7);
				if(shotList != null) {
					// The list step is posted with a 50 ms delay, so it runs after the click has
					// been handled rather than inline. When the list view is null, nothing is
					// scheduled.
					shotList.postDelayed(() -> _lambda$ShowHelper$41(shotList), 50L);
				}
				return;
			}
			case 50: {
				Point posShot = fragment_print.getPosShot();
				posShot.x -= Constants.GetPixelsDP(context, 16);
				posShot.y += Constants.GetToolbarHeight(context);
				// Adds back the 16 subtracted from x above. The menu is anchored at the shot's own
				// x, while the cursor lands 16 to its left.
				assistent.createMenuPrintPage(posShot.x + Constants.GetPixelsDP(context, 16), posShot.y);
				assistent.moveAnimateCursor(500, null, posShot.x, posShot.y);
				return;
			}
			case 51:
				animationMarker(0);
				return;
			case 52:
				animationMarker(1);
				return;
			case 53:
				animationMarker(2);
				return;
			case 54:
				animationMarker(3);
				return;
			case 55:
				animationMoveClothes();
				return;
			case 56:
				cursorAssistent = assistent;
				targetView = fragment_print.getButtonCloseAddPanel();
				break;
			case 57:
				animationMoveStamp(1);
				return;
			case 61:
				assistent.clickAnimateCursor(100);
				fragment_editor.SetEraserCleanerView();
				return;
			case 62:
				assistent.CheckedItemMenuPrintPage(2, true);
				assistent.clickAnimateCursor(100);
				return;
			case 64:
				cursorAssistent = assistent;
				targetView = cursorAssistent.GetButtonContinueDescription();
				break;
			case 66:
				cursorAssistent = assistent;
				targetView = cursorAssistent.GetViewDialogExport("seekbar");
				break;
			case 68:
				assistent.SelectButtonResult(1);
				assistent.clickAnimateCursor(100);
				return;
			case 69:
				assistent.SelectMenuItem(1, true);
				assistent.clickAnimateCursor(100);
				return;
			case 70:
				cursorAssistent = assistent;
				targetView = cursorAssistent.getItemPrintPageMenu(4);
				break;
			case 72:
				// Seeds an empty print page. Assistant mode is switched on only around the
				// simulated holder click, then shot 0 is added. Keep this order so only that click
				// sees assistant mode.
				if(fragment_print.EmptyPrintPage()) {
					assistent.popupRecyclerView_Close();
					fragment_print.setAdapterModeAssistent(true);
					holderButtonMenu.callOnClick();
					fragment_print.setAdapterModeAssistent(false);
					fragment_print.addShotToPrintPage(0);
				}
				// Runs whether or not the page was empty, closing panel 2 if it is the active one.
				if(fragment_print.getActivePanel() == 2) {
					fragment_print.closePanelPrintShot();
				}
				return;
			case 74:
				animationQualityResult();
				return;
			case 75:
				cursorAssistent = assistent;
				targetView = cursorAssistent.getItemPrintPageMenu(0);
				break;
			case 76:
				cursorAssistent = assistent;
				targetView = cursorAssistent.GetItemPopupRecyclerView(0);
				break;
			case 78:
				cursorAssistent = assistent;
				targetView = cursorAssistent.getItemPrintMenu(4);
				break;
			case 79:
				assistent.SelectButtonResult(2);
				assistent.clickAnimateCursor(100);
				return;
			case 80:
				cursorAssistent = assistent;
				targetView = fragment_editor.GetLayerButton();
				break;
			case 81:
				cursorAssistent = assistent;
				targetView = cursorAssistent.getButtonCloseInfo();
				cursorAssistent.moveAnimateCursorView(400, targetView);
				return;
			case 82:
				assistent.SelectMenuItem(0, true);
				assistent.clickAnimateCursor(100);
				return;
			case 83: {
				LayoutAssistent albumAssistent = assistent;
				albumAssistent.moveAnimateCursorView(500, albumAssistent.GetRadioButtonNew());
				assistent.SelectRadioButtonSave(false);
				return;
			}
			case 85:
				if(fragment_editor != null) {
					animationMoveTransform();
				}
				return;
			default:
				return;
		}
		// Shared end of every case that breaks: a 500 move onto the chosen view.
		cursorAssistent.moveAnimateCursorView(500, targetView);
	}
}
