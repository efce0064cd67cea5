package com.ixbevia.faceshot;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixbevia.faceshot.Assistent.LayoutAssistent;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.fragments.FragmentEditor;
import com.ixbevia.faceshot.fragments.FragmentPrint;
import com.google.android.material.navigation.NavigationView;

public class MainActivity extends androidx.appcompat.app.e_2 implements NavigationView.c_2 {

    private Context context;
    private MenuItem itemPanelTransform;
    private MenuItem itemPanelRotate;
    private MenuItem itemPanelModify;
    private MenuItem itemCleanerBG;
    private MenuItem itemParam_Print;
    private FragmentPrint fragment_print = null;
    private FragmentEditor fragment_editor = null;
    public ImageView holderButtonMenu;
    FrameLayout container;
    DrawerLayout drawer;
    LayoutAssistent assistent;
    String fileClothes;

    // Performs one step of the helper walkthrough, identified by its action name
    private void handleHelperAction(String helperAction) {
        // Unknown action names match no case and do nothing, while a null action throws
        // NullPointerException because switch on a String dereferences it. Most cases below use
        // fragment_editor or fragment_print without a null check, so they need the matching
        // fragment to be set first. Only the mirror-button cases tolerate a null editor.
        switch (helperAction) {
            case "SET_FILENAME_EXPORT":
                ((EditText) assistent.GetViewDialogExport("textedit")).setText(getResources().getString(R.string.multitext_nameexport));
                break;
            case "CLOSE_DESCRIPTION":
                assistent.DialogDescription_SetVisibility(View.INVISIBLE);
                break;
            case "ADD_TEXT_DESCRIPTION":
                assistent.SetDescriptionText(getResources().getString(R.string.multitext_description2));
                break;
            case "OPEN_DESCRIPTION":
                assistent.DialogSave_SetVisibility(View.INVISIBLE);
                assistent.DialogDescription_SetVisibility(View.VISIBLE);
                break;
            case "CLOSE_EXPORT":
                assistent.DialogExport_SetVisibility(View.INVISIBLE);
                break;
            case "OPEN_DIALOG_EXPORT": {
                assistent.popupMenuSetVisible(false);
                assistent.DialogExport_SetVisibility(View.VISIBLE);
                SeekBar seekBar = (SeekBar) assistent.GetViewDialogExport("seekbar");
                // Quality is set to 50 before the cursor moves, so the seekbar already shows that
                // value when the cursor reaches it. Every moveAnimateCursorView call here passes
                // the same 500.
                assistent.SetQuality(50);
                assistent.moveAnimateCursorView(500, seekBar);
                break;
            }
            case "STOP_ANIMATION_PROCESS":
                StopAnimationProcess();
                break;
            case "CLOSE_MENU_PROCESS":
                assistent.popupMenuSetVisible(false);
                assistent.DeselectMenuItems();
                break;
            case "CLOSE_RESULT_MENU":
                assistent.popupMenuSetVisible(false);
                assistent.DialogSave_SetVisibility(View.VISIBLE);
                assistent.moveAnimateCursorView(500, assistent.GetRadioButtonAdd());
                break;
            // Both names only hide the popup menu.
            case "CLOSE_RESULT_SEND":
            case "CLOSE_MENU_PRINT":
                assistent.popupMenuSetVisible(false);
                break;
            case "OPEN_RESULT_MENU":
                assistent.popupMenuSetVisible(true);
                // The three OPEN_RESULT_MENU variants differ only in the selected index, 0, 1 or
                // 2.
                assistent.SelectMenuItem(0, false);
                break;
            case "OPEN_RESULT_MENU1":
                assistent.popupMenuSetVisible(true);
                assistent.SelectMenuItem(1, false);
                break;
            case "OPEN_RESULT_MENU2":
                assistent.popupMenuSetVisible(true);
                assistent.SelectMenuItem(2, false);
                break;
            case "SHOW_PRINTPOPUPMENU":
                assistent.MenuPrintPageSetVisibility(View.VISIBLE);
                assistent.moveAnimateCursorView(500, assistent.getItemPrintPageMenu(0));
                break;
            case "CLICK_MENU_PRINT":
                assistent.popupMenuSetChecked(3, false);
                // The index -1 is outside the 0 to 4 range the other cases select. It is passed
                // right after item 3 is unchecked.
                assistent.SelectMenuItem(-1, false);
                assistent.popupMenuSetVisible(true);
                break;
            case "CLICK_MENU_PROCESS":
            case "OPEN_PRINT_MENU":
                assistent.popupMenuSetVisible(true);
                break;
            case "CLICK_BUTTON_POLYGONSELECT":
                fragment_editor.GetButtonSelectPolygon().callOnClick();
                break;
            case "CLICK_BUTTON_SELECTIONBOX":
                fragment_editor.GetButtonSelectionBox().callOnClick();
                break;
            case "CLICK_BUTTON_CUTSELECTION":
                fragment_editor.GetButtonCutSelection().callOnClick();
                break;
            case "CLICK_BUTTON_LAYER":
                fragment_editor.GetButtonLayerSelection().callOnClick();
                break;
            case "CLICK_VIEW_COLORSELECTION":
                fragment_editor.SetSelectionColor(androidx.core.content.a_2.c(context, R.color.colorAccent));
                break;
            case "CLICK_TOOGLEBUTTON_SELECTION": {
                fragment_editor.SetSelectionColor(Color.WHITE);
                View button = fragment_editor.GetToggleButtonSelection();
                button.callOnClick();
                break;
            }
            case "CLICK_BACK_SELECT": {
                // Selection data is cleared before the back button is clicked, so the back handler
                // runs on an empty selection.
                ClearSelectionData();
                View button = fragment_editor.GetBackButtonSelection();
                button.callOnClick();
                break;
            }
            case "CLICK_TRACKBAR_BRUSHSIZE":
                // The current brush size is saved before it is animated to 12.
                fragment_editor.SaveBrushSize();
                fragment_editor.SetBrushSizeAnim(12);
                break;
            case "CLICK_BRUSH_PIPETTE":
                fragment_editor.GetPipetteButtonBrush().callOnClick();
                break;
            case "LONGCLICK_PIPETTE_BRUSH":
                fragment_editor.SetBrushColorAnim(fragment_editor.GetColorPipette());
                // The pipette colour is read and applied before the pipette button is disabled.
                fragment_editor.DisablePipetteBrushButton();
                break;
            case "CLICK_BACK_BRUSH":
                fragment_editor.GetBackBrushButton().callOnClick();
                break;
            case "CLICK_BRUSH_COLOR":
                fragment_editor.SetBrushColorAnim(Color.YELLOW);
                break;
            case "CLICK_EDITOR_BRUSH":
                fragment_editor.SetBrushColorAnim(Color.WHITE);
                findViewById(R.id.toggleBrush).callOnClick();
                break;
            case "CLICK_BUTTON_ADDCLOTHES":
                fragment_editor.addClothes(fileClothes);
                fragment_editor.GetTrackbarSizeClothes().setEnabled(true);
                break;
            case "CLICK_BUTTON_DELCLOTHES":
                fragment_editor.GetButtonDelClothes().callOnClick();
                break;
            case "CLICK_BACK_CLOTHES":
                fragment_editor.GetButtonBackClothes().callOnClick();
                break;
            case "CLICK_TOOGLEBUTTON_CLOTHES":
                fragment_editor.GetToggleButtonClothes().callOnClick();
                // The pause is queued right after the toggle click.
                assistent.AddPause("none", 10);
                break;
            case "OPEN_CLEANER_ITEM":
                // Cleaner data is saved before the panel switches to the cleaner item.
                fragment_editor.SaveCleanerData();
                onOptionsItemSelected_(itemCleanerBG);
                break;
            case "CLICK_CLEANER_COLOR":
                fragment_editor.SetAnimatedColor();
                break;
            case "CLICK_CLEANER_MAGIC":
                fragment_editor.ClickMagicButton();
                break;
            case "LONGCLICK_ERASER":
                fragment_editor.CleanMagicPixels();
                break;
            case "MOVE_TO_BGCLEANER":
                assistent.moveAnimateCursorView(500, findViewById(R.id.viewBGColor));
                break;
            case "OPEN_EDITOR_ITEM":
                onOptionsItemSelected_(itemPanelModify);
                break;
            case "OPEN_TRANSFORM_ITEM":
                onOptionsItemSelected_(itemPanelTransform);
                break;
            case "OPEN_ROTATE_ITEM":
                onOptionsItemSelected_(itemPanelRotate);
                break;
            case "MOVETO_PRINT_PARAM":
                // This is the only SelectMenuItem call here that passes true.
                assistent.SelectMenuItem(3, true);
                break;
            case "MOVETO_ITEMADD_MENUSHOT":
                assistent.SelectItemPopupRecyclerView(0);
                break;
            case "CLICK_ITEMEXPORT_PRINT":
            case "SELECT_PRINT_EXPORT":
                assistent.SelectMenuItem(0, false);
                break;
            case "MOVETO_ITEMCLEAR_PRINT":
                assistent.SelectMenuItem(4, false);
                break;
            case "CLICK_ITEMSEND_PRINT":
            case "SELECT_PRINT_SEND":
                assistent.SelectMenuItem(1, false);
                break;
            case "CLICK_ITEMPRINT_PRINT":
                assistent.SelectMenuItem(2, false);
                break;
            case "MOVETO_ITEMMOVE_PRINTPAGE":
                assistent.SelectItemMenuPrintPage(2);
                break;
            case "MOVETO_ITEMROTATE0_PRINTPAGE":
                assistent.SelectItemMenuPrintPage(0);
                break;
            case "MOVETO_ITEMROTATE1_PRINTPAGE":
                assistent.SelectItemMenuPrintPage(1);
                break;
            case "MOVETO_ITEMDEL_PRINTPAGE":
                assistent.SelectItemMenuPrintPage(4);
                break;
            case "OPEN_MENUSHOT_PRINTPAGE":
                // The position is read from holderButtonMenu before the popup opens at that point.
                int x = assistent.GetViewLocationAbsoluteX(holderButtonMenu);
                int y = assistent.GetViewLocationAbsoluteY(holderButtonMenu, false);
                assistent.DeselectItemPopupRecyclerView();
                assistent.popupRecyclerView_Show(x, y);
                break;
            case "OPEN_MENU_PRINTPAGE1":
                assistent.MenuPrintPageSetVisibility(View.VISIBLE);
                break;
            case "OPEN_MENU_PRINTPAGE2":
                assistent.CheckedItemMenuPrintPage(2, false);
                assistent.MenuPrintPageSetVisibility(View.VISIBLE);
                break;
            case "OPEN_MENU_PRINTPAGE3":
                // The index -5 is outside the 0 to 4 range used by the other
                // SelectItemMenuPrintPage calls.
                assistent.SelectItemMenuPrintPage(-5);
                assistent.MenuPrintPageSetVisibility(View.VISIBLE);
                break;
            case "DEL_PRINTPAGE":
                // The print page menu is hidden before the shot is deleted.
                assistent.MenuPrintPageSetVisibility(View.INVISIBLE);
                fragment_print.deleteShotPrint();
                break;
            case "ADDSHOTS_PRINTPAGE":
                assistent.popupRecyclerView_Close();
                // callOnClick runs the click listener synchronously. Assistant mode is therefore
                // on only while that click is handled, and it is off again before shot 0 is added.
                fragment_print.setAdapterModeAssistent(true);
                holderButtonMenu.callOnClick();
                fragment_print.setAdapterModeAssistent(false);
                fragment_print.addShotToPrintPage(0);
                break;
            case "ROTATE0_PRINTPAGE":
                assistent.MenuPrintPageSetVisibility(View.INVISIBLE);
                // A value of -90 here and 90 in ROTATE1 turn the shot in opposite directions. Each
                // case hides the menu first.
                fragment_print.rotateShotPrint(-90);
                break;
            case "ROTATE1_PRINTPAGE":
                assistent.MenuPrintPageSetVisibility(View.INVISIBLE);
                fragment_print.rotateShotPrint(90);
                break;
            case "CLOSE_MENU_PRINTPAGE1":
                assistent.MenuPrintPageSetVisibility(View.INVISIBLE);
                fragment_print.startMoveShot();
                break;
            case "CLICK_ITEMCLEAR_PRINT":
                fragment_print.ClearPagePrint();
                break;
            case "CLICK_BACK_STAMP":
                CancelAnimation(false);
                fragment_editor.GetBackButtonStamp().callOnClick();
                break;
            case "CLICK_SIZE_STAMP1":
                ((SeekBar) fragment_editor.GetTrackbarStampSize()).setProgress(19);
                break;
            case "CLICK_SIZE_STAMP":
                ((SeekBar) fragment_editor.GetTrackbarStampSize()).setProgress(12);
                break;
            case "CLICK_ALPHA_STAMP":
                ((SeekBar) fragment_editor.GetTrackbarStampAlpha()).setProgress(127);
                break;
            case "CLICK_TOOGLEBUTTON_STAMP":
                fragment_editor.GetToggleButtonStamp().callOnClick();
                break;
            case "CLOSE_WINDOW_SHOTINFO":
                // Hiding the window passes null instead of shot info. CLOSE_INFOITEM passes the
                // info for shot 0.
                assistent.windowInfoShotPrint_setVisivility(View.INVISIBLE, null);
                break;
            case "CLOSE_ADDPANEL":
                fragment_print.getButtonCloseAddPanel().callOnClick();
                break;
            case "CLICK_PRINT_PARAM":
                assistent.popupMenuSetVisible(false);
                fragment_print.PanelParam_setVisible(View.VISIBLE, true, true);
                // The menu item is checked to match the parameter panel that was just shown.
                itemParam_Print.setChecked(true);
                break;
            case "CLOSE_PARAM_PRINTPAGE": {
                View approveParam_printpage = fragment_print.getViewParamPrintPage(5);
                approveParam_printpage.callOnClick();
                break;
            }
            case "CLICK_ADD_STAMP":
                fragment_editor.AddAnimateStamp();
                break;
            case "LONGCLICK_STAMP1":
            case "LONGCLICK_STAMP":
                // The stamp is placed at the horizontal centre, 100 dp plus the toolbar height
                // above the container's bottom edge. For example, take a container of 1080x1920
                // where GetPixelsDP returns 300 and GetToolbarHeight returns 168. The point is
                // then (540, 1452). Integer division drops the half pixel for odd widths.
                fragment_editor.AnimateStamp(container.getWidth() / 2, container.getHeight() - Constants.GetPixelsDP(context, 100) - (Constants.GetToolbarHeight(context)));
                break;
            case "CLICK_NAVIDRAWER":
                drawer.K(Gravity.LEFT);
                break;
            case "MOVETO_CLOSEBUTTON_INFO":
                assistent.clickAnimateCursor(100);
                break;
            case "SELECT_INFOITEM_PRINTSHOT":
                assistent.SelectItemPopupRecyclerView(1);
                break;
            case "CLOSE_INFOITEM_PRINTSHOT":
                assistent.popupRecyclerView_Close();
                assistent.windowInfoShotPrint_setVisivility(View.VISIBLE, fragment_print.getInfoShotPrint(0));
                break;
            // VERT1 and VERT2 perform the same click, and so do the two HORZ cases. Two names let
            // the script press the same mirror button twice. A missing editor skips the click.
            case "CLICK_ROTATE_VERTBUTTON1": {
                if (fragment_editor != null) {
                    View view = fragment_editor.getView("buttonVertMirror");
                    ((ImageButton)view).callOnClick();
                }
                break;
            }
            case "CLICK_ROTATE_VERTBUTTON2": {
                if (fragment_editor != null) {
                    View view = fragment_editor.getView("buttonVertMirror");
                    ((ImageButton)view).callOnClick();
                }
                break;
            }
            case "CLICK_ROTATE_HORZBUTTON1": {
                if (fragment_editor != null) {
                    View view = fragment_editor.getView("buttonHorzMirror");
                    ((ImageButton)view).callOnClick();
                }
                break;
            }
            case "CLICK_ROTATE_HORZBUTTON2": {
                if (fragment_editor != null) {
                    View view = fragment_editor.getView("buttonHorzMirror");
                    ((ImageButton)view).callOnClick();
                }
                break;
            }
            case "END_ROTATE_BUTTON":
                // The animation is cancelled with false, the same call CLICK_BACK_STAMP makes
                // before its click.
                CancelAnimation(false);
                break;
            case "CLICK_TOPSHOT_HOLDER":
                // The shot count changes by one, up for the top holder and down for the bottom
                // one.
                fragment_print.changeCountShots(1);
                break;
            case "CLICK_BOTTOMSHOT_HOLDER":
                fragment_print.changeCountShots(-1);
                break;
            case "CLICK_BOTTOMSHEET_OPEN":
                OpenBottomSheet(true);
                break;
            case "CLICK_BOTTOMSHEET_CLOSE":
                OpenBottomSheet(false);
                break;
        }
    }

}
