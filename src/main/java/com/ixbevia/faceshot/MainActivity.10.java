package com.ixbevia.faceshot;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.w_2;
import androidx.lifecycle.z_2;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.CorrectRecord;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.ModifyData.ModifyStruct;
import com.ixbevia.faceshot.ModifyData.RecordDES;
import com.ixbevia.faceshot.fragments.FragmentCorrection;
import com.ixbevia.faceshot.fragments.FragmentEditor;
import com.ixbevia.faceshot.fragments.FragmentParamShot;
import com.ixbevia.faceshot.fragments.FragmentPrint;
import com.ixbevia.faceshot.fragments.FragmentResult;
import com.ixbevia.faceshot.fragments.SaveFragment;
import com.ixbevia.faceshot.fragments.SharedViewModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import java.io.File;

import o1.m_2;

/**
 * Main screen. It hosts the editor, parameter, result, correction and print fragments and handles
 * the navigation drawer items. Much of its state is rebuilt from the saved bundle after
 * recreation.
 */
public class MainActivity extends androidx.appcompat.app.e_2 implements NavigationView.c_2{

    private ModifyMode  active_mode;
    public int bottomsheet_state;
    public boolean importProcessImage;
    DrawerLayout drawer;
    private String mFaceShotPath;
    int action_item=0;
    private boolean performRestore = false;
    boolean ACTIVE_DIALOGEXPORTPAGE = false;
    boolean ImageFromLibrary = false;
    int active_dialog = 0;
    private FragmentResult fragment_result = null;
    private FragmentCorrection fragment_correct = null;
    private FragmentPrint fragment_print = null;
    private FragmentEditor fragment_editor = null;
    private FragmentParamShot fragment_param = null;
    CorrectRecord mCorrectData = new CorrectRecord();
    int heightLayout = 0;
    int widthLayout = 0;
    Bitmap imageDialogExport;

    CoordinatorLayout main_layout;
    SaveFragment saveFragment;
    PrintPageSaver printPageSaver;
    private SharedViewModel model;

    private int active_page, action_save_file;
    private boolean action_stop;
    boolean action_sendshot;
    private Drawable defaultMenuIcon;
    ModifyStruct mDataModify;
    FrameLayout container;
    View layoutPageProcess, layoutPageResult, layoutPagePrint;
    boolean recreatedActivity;
    private boolean pOrientation;
    int START_Y_ANIM, START_X_ANIM;


    ParamShotStructure mParamShot;
    MarkerStructure mMarkerStructure;
    RotateStruct mRotateStructure;
    float scale_image;

    long DATE_IMAGEFACE, ID_SHOT, DATE_SHOT;
    private boolean default_image;
    String DIRECTORY_SHOTS;
    RecordDES record_DES;
    boolean libraryFromPagePrint;

    private int active_inflater;
    View view_empty;
    boolean portraitMode;

    private Context context;

    boolean importImageFace;

    CorrectRecord correctAfterSave = new CorrectRecord();
    private CorrectRecord correct_param;

    /**
     * Order matters here. The content view must be set before any view or fragment lookup, and
     * every structure must exist before it is handed to the editor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        model = z_2.b(this).a(SharedViewModel.class);

        //Save instance
        if (savedInstanceState != null) {
            performRestore = true;
        }

        // Reuses the SaveFragment left under "SAVE_FRAGMENT" by an earlier instance. Only when
        // none is found is a new one added, so recreation does not stack copies.
        saveFragment = (SaveFragment) getSupportFragmentManager().i0("SAVE_FRAGMENT");
        if (saveFragment == null) {
            saveFragment = new SaveFragment();
            getSupportFragmentManager().m().d(saveFragment, "SAVE_FRAGMENT").f();
        }

        Constants.GetTargetSize(this);
        Constants.GetLocale(MainActivity.this);
        importProcessImage = false;
        context=this;
        START_X_ANIM=0;
        // Start point of the animation: the toolbar height plus 56 dp converted to pixels.
        START_Y_ANIM=Constants.GetToolbarHeight(MainActivity.this)+Constants.ConvertDPtoPX(context,56);
        Constants.SetExternalSDirectory(context);
        Constants.GetSavedNameImageFace(MainActivity.this);
        Constants.getDefaultFormat(context);
        recreatedActivity=true;
        importImageFace=false;
        active_page=0;
        // The text "null" is the marker for no camera file, not a null reference. Checks must
        // compare against this string.
        mFaceShotPath="null";
        action_stop=false;
        active_mode=ModifyMode.FORMAT_MODE;

        setContentView(R.layout.activity_main);

        Constants.APPPRO=Constants.lockedAppPref(MainActivity.this);

        main_layout = (CoordinatorLayout) findViewById(R.id.main_layout);

        UpdateSettings();

        //Prepare config
        String mTempFilepath=this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/Temp/";
        File fileTemp=new File(mTempFilepath);
        if(!fileTemp.exists())
            fileTemp.mkdir();

        view_empty=findViewById(R.id.viewEmpty);

        // The view size is only known after the first layout pass. The listener removes itself so
        // that ChangeDataPage runs once with the measured size. It reads record_DES, which is
        // assigned later in onCreate; this works because the layout pass comes after onCreate
        // returns.
        ViewTreeObserver vto = view_empty.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                widthLayout  = view_empty.getWidth();
                heightLayout = view_empty.getHeight();
                view_empty.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                ChangeDataPage();
                if(record_DES.active){
                    fragment_editor.setSizeView(widthLayout,heightLayout);
                    exportImageResult(true);
                }
            }
        });

        container=(FrameLayout)findViewById(R.id.container_content);

        // The three pages are inflated without being attached to the container.
        layoutPageProcess=getLayoutInflater().inflate(R.layout.content_main, container, false);
        layoutPageResult=getLayoutInflater().inflate(R.layout.content_result, container, false);
        layoutPagePrint=getLayoutInflater().inflate(R.layout.content_print, container, false);

        active_inflater=-1;

        fragment_print = (FragmentPrint) getSupportFragmentManager()
                .h0(R.id.fragmentPrint);
        fragment_print.setOnOpenLibraryListener(() -> _lambda$onCreate$0());
        fragment_print.setOnClosePanelParamListener(() -> _lambda$onCreate$1());

        fragment_editor=(FragmentEditor)getSupportFragmentManager().h0(R.id.fragmentEditor);
        fragment_param=(FragmentParamShot)getSupportFragmentManager().h0(R.id.fragmentParamShot);
        fragment_result = (FragmentResult)getSupportFragmentManager().h0(R.id.fragment_result);
        fragment_correct = (FragmentCorrection)getSupportFragmentManager().h0(R.id.fragment_correction);

        fragment_result.setResetImageResult(() -> _lambda$onCreate$2());
        fragment_correct.setChangeParamListener((param, value) -> _lambda$onCreate$3(param, value));

        fragment_editor.setChangedMarkersListener(() -> _lambda$onCreate$4());

        fragment_param.addChangeParamFormatListener(format_data -> _lambda$onCreate$5(format_data));

        fragment_param.addVisiblePanelParamListener(() -> _lambda$onCreate$6());

        bottomsheet_state=BottomSheetBehavior.STATE_COLLAPSED;
        default_image=true;
        // -1 is also the restore default, so it stands for no saved shot id.
        ID_SHOT=-1L;
        scale_image=1.0f;
        // Both dates start at the same current value. A restore below replaces each one
        // separately.
        DATE_IMAGEFACE =DATE_SHOT=getNowDate();
        action_save_file=0;
        action_sendshot=false;
        record_DES=new RecordDES();
        libraryFromPagePrint=false;

        // A fresh start builds default structures. A restore reads them back under the keys they
        // were saved with, so those keys must stay in step with the saving side.
        if(savedInstanceState==null){
            fragment_editor.setImageFace(getDefaultImgFace());
            mMarkerStructure=new MarkerStructure();
            mMarkerStructure.setDefaultValue(scale_image);
            mParamShot=new ParamShotStructure();
            mRotateStructure=new RotateStruct();
            mDataModify=new ModifyStruct();
        }else{
            libraryFromPagePrint = savedInstanceState.getBoolean("library_printpage",false);
            bottomsheet_state = savedInstanceState.getInt("bottomsheet_state", BottomSheetBehavior.STATE_COLLAPSED);
            // Needs bottomsheet_state, which the previous line reads.
            RestoreBottomSheetState();
            ACTIVE_DIALOGEXPORTPAGE = savedInstanceState.getBoolean("active_dialogexportpage", false);
            action_item = savedInstanceState.getInt("action_dialogsendpage", 0);
            active_dialog = savedInstanceState.getInt("active_dialog", 0);
            ImageFromLibrary = savedInstanceState.getBoolean("image_from_lib", false);
            default_image=savedInstanceState.getBoolean("default_image", true);
            ID_SHOT=savedInstanceState.getLong("id_shot", -1L);
            DATE_SHOT=savedInstanceState.getLong("date_shot", getNowDate());
            DATE_IMAGEFACE =savedInstanceState.getLong("date_imageface", getNowDate());

            fragment_editor.setImageFace(getImageFace());

            // These parcelables have no default. The lines after this block dereference them, so
            // they must be present in a restored bundle.
            mMarkerStructure=savedInstanceState.getParcelable("marker_structure");
            mParamShot=savedInstanceState.getParcelable("param_shot");
            mRotateStructure=savedInstanceState.getParcelable("rotate_structure");
            mDataModify = savedInstanceState.getParcelable("data_modify");
            record_DES=savedInstanceState.getParcelable("data_DES");
            // Dialog type 1 brings back the pending send-shot action.
            if(record_DES.type_dialog ==1)
                action_sendshot=true;
        }

        fragment_editor.setMarkers(mMarkerStructure);

        fragment_editor.setRotateData(mRotateStructure);
        fragment_editor.setProgressRotate(mRotateStructure.rotate);

        // Any orientation other than landscape, including undefined, is treated as portrait.
        int orientation_layout=getResources().getConfiguration().orientation;
        if(orientation_layout==Configuration.ORIENTATION_LANDSCAPE)
            portraitMode = false;
        else
            portraitMode = true;

        // The helper entry is shown only in portrait on KitKat or later.
        if(!portraitMode || Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            MenuItem item = navigationView.getMenu().findItem(R.id.nav_helper);
            item.setVisible(false);
        }

        //Load data
        fragment_editor.setOrientation(portraitMode);
        fragment_param.updateFormat(mParamShot);

        fragment_editor.setDataShot(mParamShot);
        fragment_editor.setModifyBrush(mDataModify);
        // Any mode other than FORMAT_MODE brings back the modify tools and panels.
        boolean action_modify =(mDataModify.mode!=ModifyMode.FORMAT_MODE);
        if(action_modify){
            fragment_editor.disableTouch(false);
            fragment_editor.setModifyMode(true);
            fragment_editor.setDataModify(mDataModify);
            fragment_editor.showPanelTools();
            fragment_editor.showPanelModify();
        }
        fragment_editor.setDataMode(mDataModify);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.modeProcess));
        defaultMenuIcon = toolbar.getOverflowIcon();

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener((View view) -> _lambda$onCreate$7(view));

        pOrientation=false;
        // The bottom sheet callback is registered only in portrait, and pOrientation is true only
        // in that case.
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
            pOrientation=true;
            BottomSheetBehavior.c0(findViewById(R.id.fragmentParamShot)).S(new BottomSheetBehavior.g_2() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Every state except collapsed counts as opened, including dragging and
                    // settling.
                    boolean opened = newState != BottomSheetBehavior.STATE_COLLAPSED;
                    ChangeStateBottomSheet(opened);
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                    // The FAB shrinks as the sheet slides. An offset of 0 gives full size, 0.5
                    // gives half, and 1 gives zero. A duration of 0 makes it track the gesture
                    // without lag.
                    fab.animate().scaleX(1.0f-slideOffset).scaleY(1.0f-slideOffset).setDuration(0).start();
                }
            });
        }

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Swipe gestures cannot open the drawer. It opens only through the toolbar navigation
        // click.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        androidx.appcompat.app.b_2 toggle = new androidx.appcompat.app.b_2(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
        };

        drawer.a(toggle);
        toggle.syncState();

        toolbar.setNavigationOnClickListener((View v) -> _lambda$onCreate$8(v));

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(MainActivity.this);

        ModifyMode mode_reset;

        // The saved panel id maps to a mode. A missing key reads as 0, which gives FORMAT_MODE. An
        // unknown id keeps the current active_mode.
        if(savedInstanceState!=null){
            int mode_id=savedInstanceState.getInt("active_panel");
            switch(mode_id){
                case 0:
                    mode_reset=ModifyMode.FORMAT_MODE;
                    break;
                case 1:
                    mode_reset = ModifyMode.ROTATE_MODE;
                    break;
                case 2:
                    mode_reset = ModifyMode.TRANSFORM_MODE;
                    break;
                case 3:
                    mode_reset = ModifyMode.MODIFY_MODE;
                    break;
                case 4:
                    mode_reset = ModifyMode.CLEANER_MODE;
                    break;
                case 5:
                    mode_reset = ModifyMode.TUNER_MODE;
                    break;
                default:
                    mode_reset = active_mode;
                    break;
            }
            active_mode=mode_reset;
            mFaceShotPath=savedInstanceState.getString("file_camera");
            active_page=savedInstanceState.getInt("active_page");
            // Any page other than the process page starts with the editor inactive.
            if(active_page!=0)
                fragment_editor.setActiveEditor(false);
            mCorrectData=savedInstanceState.getParcelable("correct_data");
            correct_param.changed = mCorrectData.changed;
        }
        if(fragment_correct!=null){
            fragment_correct.setCorrectParam(mCorrectData);
        }
        correct_param.setData(mCorrectData);
        correctAfterSave.setData(correct_param);

        setActivePanel(active_mode);
        fabVisible(true);

        w_2 transaction = getSupportFragmentManager().m();
        // In landscape MODIFY_MODE the parameter scroll view is hidden, and the transaction takes
        // the other branch from every other case.
        if(active_mode==ModifyMode.MODIFY_MODE && !portraitMode){
            ScrollView scrollView =  layoutPageProcess.findViewById(R.id.scroll_paramshot);
            scrollView.setVisibility(View.GONE);
            transaction.l(fragment_param);
        }else{
            transaction.q(fragment_param);
        }
        transaction.f();

        DIRECTORY_SHOTS = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/Shots/";
        File fileR=new File(DIRECTORY_SHOTS);
        if(!fileR.exists()) {
            fileR.mkdir();
        }

        if(action_save_file ==2) {
            imageDialogExport = fragment_result.getCorrectResult(fragment_editor.getImageResult(true));
        }
        // A task still held by the shared model after recreation is picked up again instead of
        // being restarted.
        if(model.getTask()!=null){
            printPageSaver = (PrintPageSaver) model.getTask();
            restorePrintPageSaver();
        }

        // Rotate and transform modes come back with the bottom sheet opened.
        if(active_mode==ModifyMode.ROTATE_MODE || active_mode==ModifyMode.TRANSFORM_MODE){
            OpenBottomSheet(false);
        }

        m_2.a(getApplicationContext());
    }

    /**
     * The overflow button gets its own click handler. Returning true shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        updateMenu();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        View overflowSub = findOverflowMenuButton(toolbar);
        overflowSub.setOnClickListener((View view) -> _lambda$onCreateOptionsMenu$9(toolbar, view));

        return true;
    }


    /**
     * Helper, import and service ask for confirmation when the mode is not FORMAT_MODE, and they
     * run only if ConfirmFromNavigation returns true. Every path ends with the drawer call at the
     * bottom, and the method returns true.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();

        if (id == R.id.nav_helper) {
            boolean action_helper=true;
            if(active_mode!=ModifyMode.FORMAT_MODE) {
                drawer.d(Gravity.LEFT);
                action_helper=ConfirmFromNavigation(id);
            }
            if(action_helper){
                ShowHelper();
            }
        } else if (id == R.id.nav_import) {
            boolean action_import=true;
            if(active_mode!=ModifyMode.FORMAT_MODE) {
                drawer.d(Gravity.LEFT);
                action_import=ConfirmFromNavigation(id);
            }
            if(action_import){
                intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                // Request codes 120, 110 and 140 tell the results apart and must stay distinct.
                startActivityForResult(intent, 120);
            }
        } else if (id == R.id.nav_directory) {
            // The library is opened from the drawer, not from the print page.
            libraryFromPagePrint = false;
            openLibrary();
        } else if (id == R.id.nav_format) {
            intent = new Intent(this, ActivityFormat.class);
            overridePendingTransition(R.anim.fade_out, 0);
            // Print page data is cleared before leaving for another activity.
            ClearDataPagePrint();
            startActivityForResult(intent, 110);
        }else if (id == R.id.nav_service) {
            boolean action_service=true;
            if(active_mode!=ModifyMode.FORMAT_MODE) {
                drawer.d(Gravity.LEFT);
                action_service=ConfirmFromNavigation(id);
            }
            if(action_service){
                intent = new Intent(this, ActivityService.class);
                overridePendingTransition(R.anim.fade_out, 0);
                ClearDataPagePrint();
                startActivityForResult(intent, 140);
            }
        }

        // This is a separate if rather than part of the chain. Item ids are distinct, so only one
        // action still runs.
        if (id == R.id.nav_about) {
            intent = new Intent(this, AboutActivity.class);
            overridePendingTransition(R.anim.fade_out, 0);
            ClearDataPagePrint();
            startActivity(intent);
        }

        // This local variable shadows the field but looks up the same drawer view.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.d(Gravity.START);
        return true;
    }
}
