/*
 * Hosts the print-page screen: a PrintPage view, a margin and marker panel, and a slide-in list of
 * shots that can be flown onto the page. Margins and the marker index are kept in the "settings"
 * preferences and pushed to the page through a shared PageParam, with top/bottom/left/right keys
 * swapped between orientations. Which panel is open is tracked in active_panel and
 * panel_shot_closed, and the two panel methods call each other so that opening one hides the other
 * and closing the margin panel can bring the shot list back. The shot list's RecyclerView is built
 * when its panel opens and torn down when it closes, with its per-item counts cached so they
 * survive both that and a saved instance state. The host activity drives most actions through
 * public methods and gets library and close requests back through two listener interfaces.
 */
package com.ixbevia.faceshot.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevia.faceshot.DataBases.DBHelper;
import com.ixbevia.faceshot.MainActivity;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.RecordKey;
import com.ixbevia.faceshot.PrintPage;
import com.ixbevia.faceshot.PrintPageData.AdapterShotPrint;
import com.ixbevia.faceshot.PrintPageData.PageParam;
import com.ixbevia.faceshot.PrintPageData.ShotPrint;
import com.ixbevia.faceshot.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Fragment with the print page, a margin panel and a shot-list panel, coordinating their
 * visibility, slide animations and saved state.
 */
public class FragmentPrint extends Fragment{

    View layout;

    /**
     * Values of active_panel: no panel open, margin panel open, or shot-list panel open.
     */
    static final int PANEL_NONE = 0;
    static final int PANEL_PARAM = 1;
    static final int PANEL_SHOT = 2;

    EditText edit_top;
    EditText edit_bottom;
    EditText edit_left;
    EditText edit_right;
    Spinner spinner_printmarker;
    ImageButton button_paramclose;
    ImageButton button_panelclose;
    FloatingActionButton fab;
    /**
     * Temporary overlay used only while a shot is animated from the list onto the page; null when
     * no such animation is running.
     */
    ImageView imageShot = null;
    private FrameLayout container_main;

    /**
     * Text of the margin field when it gained focus, put back if the field loses focus holding a
     * non-integer.
     */
    public String prevValue;

    /**
     * Blocks repeated FAB taps; set on tap and cleared when the shot panel fails to open, is
     * already hidden, or its list is destroyed.
     */
    boolean fab_clicked = false;

    int active_panel = PANEL_NONE;
    /**
     * True when the shot list was closed on purpose; while false, hiding the margin panel reopens
     * the shot list.
     */
    boolean panel_shot_closed = true;

    PageParam page_param;

    Dialog dialog_addshot = null;

    RelativeLayout panelParam = null;
    private RelativeLayout panel_shot;
    private RecyclerView recyclerview_shots;

    PrintPage PRINTPAGE = null;

    private LinearLayout container_shots;
    private AdapterShotPrint adapter;

    /**
     * Snapshot taken by savePanelData and put back by restorePanelData.
     */
    int activePanel_BeforeAssistent;
    boolean panelShotClosed_BeforeAssistent;

    private DBHelper dbhelper = null;
    private SQLiteDatabase database = null;
    /**
     * Per-item counts of the shot list, kept while its adapter does not exist and passed back when
     * the adapter is rebuilt.
     */
    HashMap<String, Integer> items_count_page = new HashMap<>();
    /**
     * Orientation at view creation, used to pick which preference key each margin field reads and
     * writes.
     */
    boolean PORTRAIT;

    /**
     * Callback the host implements to open the library when no printed shots exist and the user
     * accepts the dialog.
     */
    public interface OnOpenLibraryListener{
        void OpenLibrary();
    }
    OnOpenLibraryListener mOpenLibraryListener;
    public void setOnOpenLibraryListener(OnOpenLibraryListener listener){
        mOpenLibraryListener = listener;
    }

    /**
     * Callback the host implements when the margin panel's close button is pressed; the fragment
     * does not hide the panel itself.
     */
    public interface OnClosePanelParamListener{
        void ClosePanelParam();
    }
    OnClosePanelParamListener mClosePanelParamListener;
    public void setOnClosePanelParamListener(OnClosePanelParamListener listener){
        mClosePanelParamListener = listener;
    }

    /**
     * Shared by the four margin fields and the marker spinner; validates, clamps and stores a
     * value when focus leaves it.
     */
    View.OnFocusChangeListener mChangeFocusListener;

    public FragmentPrint() {}

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // All views are looked up from this layout, so the listener wiring below assumes every ID
        // exists in it.
        layout = inflater.inflate(R.layout.fragment_print, container, false);

        panelParam = (RelativeLayout)layout.findViewById(R.id.panel_paramprint);
        PORTRAIT = Constants.portraitOrientation(getContext());

        page_param = new PageParam();

        edit_top = layout.findViewById(R.id.edit_print_top);
        edit_bottom = layout.findViewById(R.id.edit_print_bottom);
        edit_left = layout.findViewById(R.id.edit_print_left);
        edit_right = layout.findViewById(R.id.edit_print_right);
        spinner_printmarker = layout.findViewById(R.id.spinner_printmarker);

        PRINTPAGE = (PrintPage)layout.findViewById(R.id.printPage);

        fab = layout.findViewById(R.id.floatbutton_print);
        panel_shot = layout.findViewById(R.id.panel_shots);

        button_paramclose = (ImageButton)layout.findViewById(R.id.button_panelparam_close);
        button_paramclose.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mClosePanelParamListener != null)
                            mClosePanelParamListener.ClosePanelParam();
                    }
                }
        );

        button_panelclose = (ImageButton)layout.findViewById(R.id.button_panelshot_close);
        button_panelclose.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closePanelPrintShot();
                    }
                }
        );

        // The FAB opens the shot list; in landscape with the margin panel open, it closes that
        // panel instead and lets its close path open the shot list.
        fab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fab_clicked)
                            return;
                        fab_clicked = true;

                        // Orientation is checked again here instead of PORTRAIT, so the current
                        // configuration decides the branch.
                        if (Constants.portraitOrientation(getContext()) || panelParam.getVisibility() != View.VISIBLE){
                            PanelShot_setVisible(View.VISIBLE, true, true);
                        }
                        else{
                            // Clearing the flag first makes PanelParam_setVisible's hide branch
                            // reopen the shot list, which also hides the FAB.
                            panel_shot_closed = false;
                            PanelParam_setVisible(View.INVISIBLE, true, false);
                        }
                    }
                }
        );

        spinner_printmarker.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener(){
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The spinner position is stored as the marker index and read back by
                        // updatePageParamFromPreferences for setSelection.
                        page_param.edge = position;
                        savePreferences("printpage_marker", page_param.edge);
                        PRINTPAGE.setPageParam(page_param);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
            });

        mChangeFocusListener = new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (view instanceof EditText){
                            String tmp = Constants.getStringEditView(view);
                            // On gaining focus only the current text is remembered; all checks run
                            // on losing focus.
                            if (hasFocus){
                                prevValue = tmp;
                            }
                            else{
                                // An emptied field becomes "0"; text that still fails to parse,
                                // such as "abc", is replaced with prevValue and nothing is stored.
                                if (Constants.isEmpty(tmp))
                                    ((EditText)view).setText("0");
                                try{
                                     Integer.valueOf(Constants.getStringEditView(view));
                                }catch (Exception ex){
                                    ((EditText)view).setText(prevValue);
                                    return;
                                }
                            }
                        }

                        if (!hasFocus){
                            // Copy of the margins before the change, compared at the end so the
                            // page is redrawn only when a value differs.
                            PageParam pg_param = new PageParam();
                            pg_param.left = page_param.left;
                            pg_param.right= page_param.right;
                            pg_param.top = page_param.top;
                            pg_param.bottom = page_param.bottom;

                            // Values are clamped to 0..10, so typing 15 stores 10 and -2 stores 0.
                            // For the spinner the EditText cast throws inside this try, val stays
                            // 0, and no case below matches its ID.
                            int val = 0;
                            try{
                                EditText edit = (EditText)view;
                                val = Constants.getIntegerEditView(view);
                                if (val < 0)
                                    val = 0;
                                if (val > 10)
                                    val = 10;

                                edit.setText(String.valueOf(val));
                            } catch (Exception ex){}

                            switch(view.getId()){
                                // In landscape each field maps to a different key than its label:
                                // top writes "printpage_right", bottom "printpage_left", left
                                // "printpage_top", right "printpage_bottom", matching the reads in
                                // updatePageParamFromPreferences. Typing 3 in top while landscape
                                // shows 3 in right after turning to portrait.
                                case R.id.edit_print_top:
                                    page_param.top = val;
                                    if (PORTRAIT)
                                        savePreferences("printpage_top", (int)val);
                                    else savePreferences("printpage_right", (int)val);
                                    break;
                                case R.id.edit_print_bottom:
                                    page_param.bottom = val;
                                    if (PORTRAIT)
                                        savePreferences("printpage_bottom", (int)val );
                                    else savePreferences("printpage_left", (int)val );
                                    break;
                                case R.id.edit_print_left:
                                    page_param.left = (int)val;
                                    if (PORTRAIT)
                                        savePreferences("printpage_left", (int)val );
                                    else savePreferences("printpage_top", (int)val );
                                    break;
                                case R.id.edit_print_right:
                                    page_param.right = (int)val;
                                    if (PORTRAIT)
                                        savePreferences("printpage_right", (int)val);
                                    else savePreferences("printpage_bottom", (int)val );
                                    break;
                            }

                            if (pg_param.left != page_param.left || pg_param.right != page_param.right ||
                                    pg_param.top != page_param.top || pg_param.bottom != page_param.bottom)
                                PRINTPAGE.setPageParam(page_param);
                        }
                    }
                };
        edit_top.setOnFocusChangeListener(mChangeFocusListener);
        edit_bottom.setOnFocusChangeListener(mChangeFocusListener);
        edit_left.setOnFocusChangeListener(mChangeFocusListener);
        edit_right.setOnFocusChangeListener(mChangeFocusListener);
        spinner_printmarker.setOnFocusChangeListener(mChangeFocusListener);

        container_shots = (LinearLayout)layout.findViewById(R.id.container_shots);
        container_main = (FrameLayout)layout.findViewById(R.id.layout_pageprint);

        // Rebuilds cached list counts, the open panel, and the page's content from the bundle
        // written by onSaveInstanceState; panels are shown without animation because the view has
        // no size yet.
        if (savedInstanceState != null){
            ArrayList<RecordKey> panelshot_count = savedInstanceState.getParcelableArrayList("panel_shot_ps_count");
            if (panelshot_count != null){
                for(RecordKey rk : panelshot_count)
                    items_count_page.put(rk.key, rk.value);
                panelshot_count.clear();
            }

            active_panel = savedInstanceState.getInt("active_panel_ps", PANEL_NONE);
            // Defaults to false here, unlike the field's initial true, so a bundle without this
            // key lets a closed margin panel reopen the list.
            panel_shot_closed = savedInstanceState.getBoolean("panel_shot_ps_closed", false);
            if (active_panel == PANEL_PARAM){
                PanelParam_setVisible(View.VISIBLE, false, true);
            }else if (active_panel == PANEL_SHOT){
                    PanelShot_setVisible(View.VISIBLE, false, true);
            }

            String[] ui_storage = savedInstanceState.getStringArray("uid_storage");
            if (ui_storage != null){
                PRINTPAGE.setUIDImageStorage(ui_storage);
            }

            ArrayList<ShotPrint> list_ = savedInstanceState.getParcelableArrayList("list_shotprint");
            if (list_ != null){
                PRINTPAGE.setListShotPrint(list_);
            }
            int[] list_ind = savedInstanceState.getIntArray("selected_shotprint");
            if (list_ind != null) {
                PRINTPAGE.SetSelectedShot(list_ind);
            }
        }

        // Pushes the current page_param to the page; stored margins are only loaded later in
        // onViewStateRestored.
        PRINTPAGE.setPageParam(page_param);

        return layout;
    }

    /**
     * Builds the shot list once; a second call while it exists does nothing, so showing the panel
     * repeatedly keeps one adapter.
     */
    public void CreateRecyclerViewShots(){
        if (recyclerview_shots != null)
            return;

        recyclerview_shots = new RecyclerView(getContext());
        // disable change animations of the item animator
        ((androidx.recyclerview.widget.SimpleItemAnimator)recyclerview_shots.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new AdapterShotPrint(getContext());
        // The adapter reports taps back here: info goes to the page, adding flies the item's image
        // using the bounds and bitmap it last recorded.
        adapter.setOnShowShotPrintInfoListener(info -> PRINTPAGE.ShowShotPrintInfo(info));
        adapter.setAddShotToPageListener(shot -> addShotToPage(shot, adapter.getBoundsItem(), adapter.getImageItem()));
        // When the adapter runs out of items the panel is closed and marked as closed on purpose
        // so the margin panel will not reopen it.
        adapter.setOnEmptyListAdapterListener(() -> {
            panel_shot_closed = true;
            PanelShot_setVisible(View.INVISIBLE, true, true);
        });

        // Saved counts are handed over only when some exist; an empty map is passed as null.
        adapter.LoadAdapterData(items_count_page.size() > 0 ? items_count_page : null);

        LinearLayoutManager layoutManager;
        // Portrait uses a single horizontal row; landscape uses a two-column grid, which is a
        // LinearLayoutManager subclass.
        if (Constants.portraitOrientation(getContext())){
            layoutManager = new LinearLayoutManager(getContext());
            // horizontal orientation
            layoutManager.setOrientation(0);
        } else layoutManager = new GridLayoutManager(getContext(), 2);

        recyclerview_shots.setLayoutManager(layoutManager);
        recyclerview_shots.setAdapter(adapter);
        LinearLayout.LayoutParams rv_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        recyclerview_shots.setLayoutParams(rv_params);
        container_shots.addView(recyclerview_shots);
    }

    /**
     * Counterpart of CreateRecyclerViewShots; also clears fab_clicked so the FAB works again even
     * when there was no list to destroy.
     */
    public void DestroyRecyclerViewShots(){
        fab_clicked = false;
        if (recyclerview_shots == null)
            return;

        // Counts must be read before adapter.Destroy() and the null assignment, or they would be
        // lost for the next rebuild and for onSaveInstanceState.
        items_count_page = adapter.getCountPage();  // для сохранения данных
        panel_shot.setVisibility(View.INVISIBLE);
        adapter.Destroy();
        adapter = null;
        recyclerview_shots.setAdapter(null);
        container_shots.removeView(recyclerview_shots);
        recyclerview_shots = null;
    }

    /**
     * Reads an int from the "settings" preferences; a key never saved returns 0.
     */
    private int getPreferences(String item_name){
        return getContext().getSharedPreferences("settings", getContext().MODE_PRIVATE).getInt(item_name, 0);
    }

    /**
     * Called on each view creation, with or without saved state, so margins and marker always come
     * from preferences into page_param and the fields.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        updatePageParamFromPreferences();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses live counts from the adapter when the list exists, otherwise the counts cached by
        // DestroyRecyclerViewShots.
        HashMap<String, Integer> _items_count_page = items_count_page;
        if (adapter != null)
            _items_count_page = adapter.getCountPage();

        // The map is flattened into RecordKey pairs, which onCreateView turns back into
        // items_count_page.
        ArrayList<RecordKey> panelshot_count = new ArrayList<>();
        Iterator<HashMap.Entry<String,Integer>> it = _items_count_page.entrySet().iterator();
        while(it.hasNext()){
            HashMap.Entry<String, Integer> rec = it.next();
            panelshot_count.add(new RecordKey(rec.getKey(), rec.getValue()));
        }

        outState.putInt("active_panel_ps", active_panel);
        outState.putBoolean("panel_shot_ps_closed", panel_shot_closed);
        outState.putParcelableArrayList("panel_shot_ps_count", panelshot_count);

        String[] ui_str = PRINTPAGE.getUIDImageStorage();
        if (ui_str != null)
            outState.putStringArray("uid_storage", ui_str);

        ArrayList<ShotPrint> list = PRINTPAGE.getListShotPrint();
        if (list != null)
            outState.putParcelableArrayList("list_shotprint", list);

        int[] list_index = PRINTPAGE.GetSelectedShot();
        outState.putIntArray("selected_shotprint", list_index);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PRINTPAGE.ClearImageStorage();
    }

    /**
     * Opens a writable database; returns false when helper creation or opening throws, leaving
     * dbhelper possibly set but database unusable.
     */
    private boolean openDB(){
        boolean result = false;
        try{
            dbhelper = new DBHelper(getContext());
            database = dbhelper.getWritableDatabase();
            if (database != null)
                result = true;
        }
        catch(Exception ex){}
        return result;
    }

    /**
     * Fades the FAB over 200 ms, 0 to 1 when showing and 1 to 0 when hiding; the final visibility
     * is applied only when the fade ends.
     */
    private void FAB_SetVisible(int visibility, boolean animation){
        if (fab == null)
            return;

        if (animation) {
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim = new AlphaAnimation((visibility == View.VISIBLE) ? 0.0f : 1.0f,
                    (visibility == View.VISIBLE) ? 1.0f : 0.0f);
            anim.setDuration(200);
            fab.setAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    fabSetVisibility(visibility);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            fab.startAnimation(anim);
        }
        else
            fabSetVisibility(visibility);
    }

    public void fabSetVisibility(int visibility){
        fab.setVisibility(visibility);
    }

    /**
     * Slides the margin panel in or out over 200 ms and keeps the shot list and FAB consistent
     * with it; fabVisibility allows the FAB toggle, which happens only in portrait.
     */
    public void PanelParam_setVisible(int visibility_panel, boolean animation, boolean fabVisibility){
        if (panelParam == null)
            return;

        boolean portrait = Constants.portraitOrientation(getContext());

        int active_before = active_panel;
        // Set before the animation so callers see the new state at once, although the view's
        // visibility changes only when the animation ends.
        active_panel = (visibility_panel == View.VISIBLE) ?  PANEL_PARAM : PANEL_NONE;

        if (animation){
            int startY = 0;
            int endY = 0;
            int startX = 0;
            int endX = 0;

            int Y = panelParam.getHeight();
            int X = panelParam.getWidth();

            // Portrait slides vertically by the panel height, e.g. from 300 to 0 when showing;
            // landscape slides horizontally in from the left, from -width to 0.
            if (portrait){
                startY = (visibility_panel == View.VISIBLE) ? Y : 0;
                endY = (visibility_panel == View.VISIBLE) ? 0 : Y;
            }
            else{
                startX = (visibility_panel == View.VISIBLE) ? -X : 0;
                endX = (visibility_panel == View.VISIBLE) ? 0 : -X;
            }
            TranslateAnimation anim = new TranslateAnimation(startX, endX, startY, endY);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    panelParam.setVisibility(visibility_panel);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            panelParam.setAnimation(anim);
            anim.setDuration(200);
            panelParam.startAnimation(anim);
        }
        else panelParam.setVisibility(visibility_panel);

        if (visibility_panel == View.VISIBLE){      // закрываем нижнюю панель
            // Hiding the shot list sets active_panel to PANEL_NONE, so PANEL_PARAM is written
            // again afterwards; the FAB stays hidden since a panel still covers it.
            if (active_before == PANEL_SHOT){
                PanelShot_setVisible(View.INVISIBLE, animation, (portrait ? false : true));
                active_panel = PANEL_PARAM;
                fabVisibility = false;
            }
        }
        else{     // открываем нижнюю панель, если она закрыта
            // Reopens the shot list unless it was closed on purpose; the FAB is then left to
            // PanelShot_setVisible.
            if (!panel_shot_closed){
                PanelShot_setVisible(View.VISIBLE, animation, (portrait ? false : true));
                fabVisibility = false;
            }
        }

        if (portrait && fabVisibility){
            int fabVisible = (visibility_panel == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE;
            FAB_SetVisible(fabVisible, animation);
        }
    }

    public void normalizeZoom(){
        PRINTPAGE.normalizeZoom();
    }

    public void startMoveShot(){
        PRINTPAGE.startMoveShot_A();
    }

    public void moveShot(int x, int y){
        PRINTPAGE.moveShot_A(x, y);
    }

    public void stopMoveShot(){
        PRINTPAGE.stopMoveShot_A();
    }

    public void rotateShotPrint(int val){
        PRINTPAGE.ShotPrintRotate(val);
    }

    /**
     * Shows or hides the shot-list panel with a 200 ms slide, creating the list on show and
     * destroying it once hidden; fabVisibility_ makes the FAB do the opposite of the panel.
     */
    public void PanelShot_setVisible(int visibility_panel, boolean animation, boolean fabVisibility_){
        if (panel_shot == null){
            fab_clicked = false;
            return;
        }

        // Showing needs at least one printed shot in the library; the dialog offering the library
        // appears only when the request came from a FAB tap.
        if (visibility_panel != View.INVISIBLE){
            if (EmptyShotPrint(fab_clicked, false)){
                fab_clicked = false;
                return;
            }
        }

        boolean portrait = Constants.portraitOrientation(getContext());

        // nothing to hide if the panel is already hidden
        if (visibility_panel != View.VISIBLE){
            if (panel_shot.getVisibility() != View.VISIBLE){
                fab_clicked = false;
                return;
            }
        }

        // State is updated before the animation; panel_shot_closed is reset so later margin-panel
        // closes will reopen this list.
        if (visibility_panel == View.VISIBLE){
            CreateRecyclerViewShots();
            active_panel = PANEL_SHOT;
            panel_shot_closed = false;
        }
        else active_panel = PANEL_NONE;

        if (animation){
            int startY = 0;
            int endY = 0;
            int startX = 0;
            int endX = 0;

            int Y = panel_shot.getHeight();
            int X = panel_shot.getWidth();

            // Portrait slides up from the panel height; landscape slides in from the right by its
            // width, opposite to the margin panel's left side.
            if (portrait){
                startY = (visibility_panel == View.VISIBLE) ? Y : 0;
                endY = (visibility_panel == View.VISIBLE) ? 0 : Y;
            }
            else{
                startX = (visibility_panel == View.VISIBLE) ? X : 0;
                endX = (visibility_panel == View.VISIBLE) ? 0 : X;
                startY = 0;
                endY = 0;
            }

            TranslateAnimation anim = new TranslateAnimation(startX, endX, startY, endY);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    panel_shot.setVisibility(visibility_panel);
                    // The list is destroyed only after the slide-out ends, so its items stay
                    // visible during the animation.
                    if (visibility_panel != View.VISIBLE) {
                        DestroyRecyclerViewShots();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            panel_shot.setAnimation(anim);
            anim.setDuration(200);
            panel_shot.startAnimation(anim);
        }
        else{
            panel_shot.setVisibility(visibility_panel);
            if (visibility_panel != View.VISIBLE){
                DestroyRecyclerViewShots();
            }
        }

        if (fabVisibility_){
            int fabVisible = (visibility_panel == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE;
            FAB_SetVisible(fabVisible, animation);
        }
    }

    public boolean EmptyPrintPage(){
        return PRINTPAGE.Empty();
    }

    /**
     * Reports whether the "library" table has no row with printed=1; a failed open counts as
     * empty. When empty, fabVisibility_ chooses between showing the add-shot dialog, titled
     * differently in assistant mode, and just resetting the panel state and showing the FAB.
     */
    public boolean EmptyShotPrint(boolean fabVisibility_, boolean assistenMode){
        boolean empty = true;
        if (openDB()) {
            Cursor cursor = database.query("library", null, "printed=" + String.valueOf(1), null, null, null, null);
            if (cursor.getCount() > 0)
                empty = false;
            cursor.close();
            // Closing the helper also closes the database obtained from it, so each check reopens
            // both.
            dbhelper.close();
        }

        if (empty) {
            if (fabVisibility_) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String title = getResources().getString(R.string.dlg_addprintshot_title);
                if (assistenMode)
                    title = getResources().getString(R.string.nav_itemHelper);
                builder.setTitle(title).setMessage(getResources().getString(R.string.dlg_addprintshot_message))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.dlg_addprintshot_library), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mOpenLibraryListener != null)
                                    mOpenLibraryListener.OpenLibrary();
                            }
                        });
                dialog_addshot = builder.create();
                dialog_addshot.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
                dialog_addshot.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                dialog_addshot.show();
            } else {
                active_panel = PANEL_NONE;
                fabSetVisibility(View.VISIBLE);
            }
        }

        return empty;
    }

    /**
     * Used on return from the library; no dialog is shown when still empty, and the FAB is left
     * unchanged.
     */
    public void UpdateAfterOpenLibrary(){
        if (EmptyShotPrint(false, false))
            return;

        PanelShot_setVisible(View.VISIBLE, true, false);
    }

    /**
     * Flies a copy of the tapped item's image from its screen bounds to the page centre while
     * fading out, then adds the shot to the page when the animation ends.
     */
    public void addShotToPage(final ShotPrint shot, Rect rect, Bitmap _image){
        // A flight still running is cut short by removing its overlay; its end callback still adds
        // that earlier shot.
        if (imageShot != null){
            container_main.removeView(imageShot);
            imageShot = null;
        }

        int[] loc = new int[2];
        container_main.getLocationOnScreen(loc);

        // rect.right and rect.bottom are used as width and height; with a 1000x1600 container and
        // a 200x300 item the target is (400, 650).
        int startX = container_main.getWidth()/2 - rect.right/2;
        int startY = container_main.getHeight()/2 - rect.bottom/2;

        imageShot = new ImageView(getContext());
        imageShot.setImageBitmap(_image);

        imageShot.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams img_params = new FrameLayout.LayoutParams(rect.right, rect.bottom);

        int posX = rect.left;
        // Only the vertical position is converted from screen to container coordinates by
        // subtracting the container's on-screen top.
        int posY = rect.top - loc[1];
        img_params.leftMargin = posX;
        img_params.topMargin = posY;

        imageShot.setLayoutParams(img_params);
        container_main.addView(imageShot);

        AnimatorSet anim = new AnimatorSet();
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                container_main.removeView(imageShot);
                imageShot = null;
                PRINTPAGE.AddShotToPrintPage(shot);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        ObjectAnimator ah = ObjectAnimator.ofFloat(imageShot, View.ALPHA, 1, 0);
        ObjectAnimator ax = ObjectAnimator.ofFloat(imageShot, View.X, posX, startX);
        ObjectAnimator ay = ObjectAnimator.ofFloat(imageShot, View.Y, posY, startY);
        anim.setDuration(500);
        anim.playTogether(ah, ax, ay);
        anim.start();
    }

    public void addShotToPrintPage(int pos){
        adapter.addShotToPrintPage(pos);
    }

    /**
     * First argument is always 0; a count of -1 passes false and any other value passes true.
     */
    public void changeCountShots(int count){
        adapter.changeCountShots(0, count == -1 ? false : true);
    }

    public void deleteShotPrint(){
        PRINTPAGE.RemoveShotFromPrintPage();
    }

    public String[] getInfoShotPrint(int pos){
        return adapter.getDataShotPrint(pos);
    }

    public void UpdatePrintPage(){
        PRINTPAGE.UpdateImageStorage();
    }

    public void ReloadPrintPage(){
        PRINTPAGE.ReloadImageStorage();
    }

    public void ClearPagePrint(){
        PRINTPAGE.ClearPagePrint();
    }

    public void ClearImageStorage(){
        PRINTPAGE.ClearImageStorage();
    }

    /**
     * Drops the shot list and its adapter; RestoreBitmapPrintPage rebuilds it without animation if
     * the shot panel was active.
     */
    public void ClearBitmapPrintPage(){
        DestroyRecyclerViewShots();
    }

    public void RestoreBitmapPrintPage(){
        if (active_panel == PANEL_SHOT)
            PanelShot_setVisible(View.VISIBLE, false, true);
   }

    /**
     * Marks the close as deliberate so hiding the margin panel later does not bring the list back.
     */
    public void closePanelPrintShot(){
        active_panel = PANEL_NONE;
        panel_shot_closed = true;
        PanelShot_setVisible(View.INVISIBLE, true, true);
    }

    /**
     * Adds the activity's getAdView view only when Constants.isBlocked() returns true.
     */
    public void showAdv(){
        if (!Constants.isBlocked())
            return;
        FrameLayout layoutProgress = (FrameLayout)layout.findViewById(R.id.layoutPrintPage);
        if (layoutProgress != null)
            layoutProgress.addView(((MainActivity)getActivity()).getAdView());
    }

    public View getButtonCloseAddPanel(){
        return button_panelclose;
    }

    public View getPanelParamPrintPage(){
        return panelParam;
    }

    /**
     * Writes synchronously with commit into the same "settings" file read by getPreferences.
     */
    public void savePreferences(String key, int value){
        SharedPreferences prefs_data = getContext().getSharedPreferences("settings", getContext().MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs_data.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Loads margins with the same orientation swap used when saving: in landscape left reads
     * "printpage_top", right "printpage_bottom", top "printpage_right", bottom "printpage_left".
     */
    public void updatePageParamFromPreferences(){
        if (PORTRAIT){
            page_param.left = getPreferences("printpage_left");
            page_param.right = getPreferences("printpage_right");
            page_param.top = getPreferences("printpage_top");
            page_param.bottom = getPreferences("printpage_bottom");
        }
        else{
            page_param.left = getPreferences("printpage_top");
            page_param.right = getPreferences("printpage_bottom");
            page_param.top = getPreferences("printpage_right");
            page_param.bottom = getPreferences("printpage_left");
        }

        page_param.edge = getPreferences("printpage_marker");

        edit_top.setText(String.valueOf(page_param.top));
        edit_bottom.setText(String.valueOf(page_param.bottom));
        edit_left.setText(String.valueOf(page_param.left));
        edit_right.setText(String.valueOf(page_param.right));
        // setSelection can fire the spinner's listener, which saves the marker again and pushes
        // page_param to the page.
        spinner_printmarker.setSelection(page_param.edge);
    }

    public int getActivePanel(){
        return active_panel;
    }

    /**
     * Requires the shot list to exist, since adapter is null whenever the list is destroyed.
     */
    public void setAdapterModeAssistent(boolean set){
        adapter.setAssistentMode(set);
    }

    /**
     * Saves which panel was open and whether the list was closed on purpose, for restorePanelData
     * to reopen later.
     */
    public void savePanelData(){
        activePanel_BeforeAssistent = active_panel;
        panelShotClosed_BeforeAssistent = panel_shot_closed;
    }

    /**
     * Closes whatever panel is open without animation, then reopens the saved one with animation.
     * panel_shot_closed is set true before each close so hiding the margin panel does not reopen
     * the list in between.
     */
    public void restorePanelData(){
        if (active_panel == PANEL_SHOT){
            active_panel = PANEL_NONE;
            panel_shot_closed = true;
            PanelShot_setVisible(View.INVISIBLE, false, true);
        }

        if (active_panel == PANEL_PARAM){
            active_panel = PANEL_NONE;
            panel_shot_closed = true;
            PanelParam_setVisible(View.INVISIBLE, false, true);
        }

        active_panel = activePanel_BeforeAssistent;
        panel_shot_closed = panelShotClosed_BeforeAssistent;
        if (active_panel == PANEL_PARAM)
            PanelParam_setVisible(View.VISIBLE, true, true);
        else if (active_panel == PANEL_SHOT)
            PanelShot_setVisible(View.VISIBLE, true, true);
    }

    public ArrayList<ShotPrint> getShotsPrintPage(){
        return PRINTPAGE.getListShotPrint();
    }

    public void SelectShot(float x, float y){
        PRINTPAGE.SelectShot(x, y);
    }

    public Point getPosShot(){
        return PRINTPAGE.getPosShotAssistent();
    }

    /**
     * Index 0..3 are the margin fields, 4 the marker, 5 the margin close button, 6 the FAB, 7 the
     * shot list, which is null while its panel is closed; any other index returns null.
     */
    public View getViewParamPrintPage(int v){
        switch(v){
            case 0: return edit_top;
            case 1: return edit_bottom;
            case 2: return edit_left;
            case 3: return edit_right;
            case 4: return spinner_printmarker;
            case 5: return button_paramclose;
            case 6: return fab;
            case 7: return recyclerview_shots;
        }
        return null;
    }
}
