package com.ixbevia.faceshot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;

import com.ixbevia.faceshot.Assistent.LayoutAssistent;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.ModifyData.CorrectRecord;
import com.ixbevia.faceshot.ModifyData.ModifyMode;
import com.ixbevia.faceshot.ModifyData.ModifyStruct;
import com.ixbevia.faceshot.fragments.FragmentEditor;
import com.ixbevia.faceshot.fragments.FragmentExportShot;
import com.ixbevia.faceshot.fragments.FragmentPrint;
import com.ixbevia.faceshot.fragments.FragmentResult;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
	private int action_save_file;

	private int saved_file_count=0;
	private int file_count=0;
	private CorrectRecord correct_param;
	ModifyStruct mDataModify;


	private String mFaceShotPath;
	int action_item=0;
	private int active_page,active_inflater;
	Uri fileImportFromGallery;
	private ModifyMode active_mode;

	private boolean savedStampData=false,savedPanelPrintData=false;
	private boolean default_image;
	private boolean pOrientation;
	boolean portraitMode;
	int heightLayout=0,widthLayout=0;
	private FragmentEditor fragment_editor=null;
	private FragmentResult fragment_result=null;
	private FragmentPrint fragment_print=null;
	View layoutPageProcess;
	View layoutPageResult;
	View layoutPagePrint;
	LayoutAssistent assistent;

	private MenuItem itemPanelRotate,itemPanelTransform,itemCleanerBG, itemTuner, itemPanelModify;
	private MenuItem itemSave_Result,itemExport_Result,itemSend_Result;
	private MenuItem itemExport_Print,itemSend_Print,itemPrint_Print,itemClear_Print,itemParam_Print;
	private MenuItem itemResult_SaveCorrection;
	FrameLayout container;
	FragmentExportShot dialogPrintPageExport;

	private Context context;

	public boolean importProcessImage;
	boolean importImageFace,action_sendshot,ACTIVE_DIALOGEXPORTPAGE=false;
	String filename_export;
	int typeImportImageFace=0;
	public int bottomsheet_state;


	/**
	 * Background save of the result bitmap: params[0] is the target path and params[1] the integer
	 * type passed to saveResultBitmap. A non-numeric type throws NumberFormatException before any
	 * save starts.
	 */
	private class SaveData extends AsyncTask <String, Void, Boolean> {
		int type=0;

	    @Override
	    protected Boolean doInBackground(String... params)
		{
			String filename=params[0];
			type=Integer.parseInt(params[1]);
			return saveResultBitmap(type,filename);
	    }

	    @Override
	    protected void onPostExecute (Boolean result)
		{
	    	// Runs whether the save returned true or false, so the counter and the progress dialog
	    	// move on even when nothing was written.
	    	MainActivity.this.incFileCount();
	    	MainActivity.this.hideProgressDialog();
	    }
	 }

	public MainActivity GetMainActivity(){ return this;	 }


//======================================================================================================
// Get File and ResultBitmap
//
	public void ExportShotToGallery(String filename)
	{
		action_save_file=2;
		showProgressDialog();
		// Reset before the task starts, because the counters are bumped from onPostExecute; this
		// export is a single file, hence file_count=1.
		saved_file_count=0;
		file_count=1;
		// A send goes to the temp directory and a plain export goes to DCIM; ".jpeg" is always
		// appended, so "shot" becomes ".../DCIM/shot.jpeg".
		filename_export=(action_sendshot ? Constants.getDirectoryTemp(context) : Constants.GetExternalSDirectory()+"/"+Environment.DIRECTORY_DCIM+"/")+filename+".jpeg";
		String [] args={filename_export,"1"};
		(new SaveData()).execute(args);
	}


	public Bitmap GetImagePrintPage()
	{
		String pfilename=Constants.GetFilenamePrintPage(this);
		try{
	       	// Returns null both when the file is missing and when decoding throws.
	       	if(!Constants.ExistsFile(pfilename)) return null;
	       	return BitmapFactory.decodeFile(pfilename);
		} catch(Exception ex){ }
		return null;
	}

	public void ImportImageAlbum(Uri uri)
	{
		importProcessImage=true;
		// Type 2 skips the copy and loads straight from the shots directory by the last path
		// segment of the uri.
		if(typeImportImageFace!=2) {
			try {
				// The file is created and deleted only to resolve the absolute path;
				// FileOutputStream recreates it when the copy starts.
				File file=new File(Constants.FACESHOT_JPEG);
				file.createNewFile();
				mFaceShotPath=file.getAbsolutePath();
				file.delete();
				InputStream input=getContentResolver().openInputStream(uri);
				OutputStream output=new FileOutputStream(mFaceShotPath);
				byte[] buffer=new byte[1024];
				int read;
				while((read=input.read(buffer))>0) output.write(buffer,0,read);
				output.flush();
				output.close();
				input.close();
			} catch(IOException e) {
				importProcessImage=false;
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				builder.setTitle(R.string.derror_caption).setMessage(R.string.derror_message).setCancelable(true)
						.setNegativeButton(R.string.derror_buttonok, (di, i) -> _lambda$ImportImageAlbum$30(di, i));
				AlertDialog dialog=builder.create();
				dialog.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
				dialog.getWindow().getAttributes().windowAnimations=R.style.DialogAnimation;
				dialog.show();
				return;
			}
			try {
				new ExifInterface(mFaceShotPath).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
				// Only type 1 pushes the copied file into the editor here; other non-2 types just
				// copy it.
				if(typeImportImageFace==1) fragment_editor.loadImageFace(0,mFaceShotPath);
			} catch(IOException e) { }
		}
		if(typeImportImageFace==2)
			fragment_editor.loadImageFace(-100,Constants.getDirectoryShots(context)+Constants.GetFileName(uri.getPath()));
		default_image=false;
		// Marks the correction parameters as changed, since a new face image replaces the old one.
		correct_param.changed=true;
		// The result page is refreshed right away only while it is the visible page.
		if(active_page==1) {
			if(fragment_result!=null) fragment_result.setResultImage(fragment_editor.getImageResult(false));
		}
		// The editor stays active only on the process page.
		if(active_page!=0) fragment_editor.setActiveEditor(false);
	}

	private void showDescriptionImage(String description)
	{
		final Dialog dialog=new Dialog(this,R.style.Dialog);
		dialog.setContentView(R.layout.dialog_description);
		dialog.setTitle(getResources().getString(R.string.DD_title));
		Button BDescription=dialog.findViewById(R.id.button_DD_ok);
		EditText eDescription =dialog.findViewById(R.id.edit_DD);
		if(description!=null)
			eDescription.setText(description);
		BDescription.setOnClickListener(view -> _lambda$showDescriptionImage$29(eDescription, dialog, view));
		dialog.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
		dialog.show();
	}

	private void showProgressDialog() {
		ShowProgressModal(true);
	}

	private void setTransformPanelValue() {
		fragment_editor.setPanelTransformData(mDataModify);
	}

	private void setVisibleModeIcon(boolean visible) {
		Toolbar toolbar=findViewById(R.id.toolbar);
		MenuItem itemProcess=toolbar.getMenu().findItem(R.id.action_process);
		MenuItem itemResult=toolbar.getMenu().findItem(R.id.action_result);
		MenuItem itemPrint=toolbar.getMenu().findItem(R.id.action_print);
		itemProcess.setVisible(visible);
		itemResult.setVisible(visible);
		itemPrint.setVisible(visible);
	}

	private void showModifyPanel(boolean value) {
		HideFragmentEditorView(value);
		fragment_editor.setEnabledTrackbarClothes(false);
		fragment_editor.UncheckToggleButton();
		fragment_editor.uncheckedButtonsSelection();
		fragment_editor.hideButtonCutSelection();
		if(value) fragment_editor.showModifyPanel();
		else { fragment_editor.hideModifyPanel();fabVisible(true); }
	}

	private void showRotatePanel(boolean value) {
		if(value) {
			fragment_editor.showRotatePanel();
			// The floating button is hidden only when pOrientation is false; otherwise it is left
			// as it is.
			if(!pOrientation) fabVisible(false);
		}
		else {
			fragment_editor.hideRotatePanel();
			if(!pOrientation) fabVisible(true);
		}
	}

	private void showTransformPanel(boolean value) {
		if(value) {
			fragment_editor.showTransformPanel();
			if(!pOrientation) fabVisible(false);
		}
		else {
			fragment_editor.hideTransformPanel();
			if(!pOrientation) fabVisible(true);
		}
	}

	private void showToolsPanel() {
		if(active_mode==ModifyMode.CLEANER_MODE) ShowCleanerBGLAyer(true);
		if(active_mode==ModifyMode.TUNER_MODE) ShowFaceTunerLayer(true);
		if(active_mode==ModifyMode.ROTATE_MODE) showRotatePanel(true);
		if(active_mode==ModifyMode.MODIFY_MODE) {
			// Outside portrait the editor view is cleared, and the panel switch is bracketed by
			// begin/endUpdateAfterResize; keep the begin call before showModifyPanel and the end
			// call last.
			if(!portraitMode) {
				fragment_editor.clearEditorView();
				fragment_editor.beginUpdateAfterResize();
			}
			showModifyPanel(true);
			fragment_editor.disableTouch(false);
			fragment_editor.setModifyMode(true);
			if(!portraitMode) fragment_editor.endUpdateAfterResize();
		}
		if(active_mode==ModifyMode.TRANSFORM_MODE) showTransformPanel(true);
	}


	private void showPage()
	{
		// active_inflater guards each case so the same layout is never added to the container
		// twice.
		fragment_editor.setSizeView(widthLayout,heightLayout);
		switch(active_page)
		{
			case 0: // PROCESS
				if(active_inflater!=0) {
					active_inflater=0;
					if(fragment_editor!=null) {
						fragment_editor.setActiveEditor(true);
						fragment_editor.showAdv();
					}
					container.addView(layoutPageProcess);
					hideBottomSheet(false);
				}
				break;
			case 1: //RESULT
				if(active_inflater!=1) {
					active_inflater = 1;
					container.addView(layoutPageResult);

					// On the result page, an import replaces the plain refresh; ImportImageAlbum
					// updates the result image itself because active_page is already 1.
					if (importImageFace) {
						ImportImageAlbum(fileImportFromGallery);
					} else {
						if(fragment_result!=null) {
							fragment_result.setResultImage(fragment_editor.getImageResult(false));
							fragment_result.showAdv();
						}
					}
					hideBottomSheet(true);
				}
				break;
			case 2: //PRINT
				if( active_inflater!=2)
				{
					active_inflater=2;
					container.addView(layoutPagePrint);
					hideBottomSheet(true);
				}
				// Unlike the other pages, the print page reloads on every call, even when its
				// layout is already in place.
				PanelShotPrint_SetVisible(true);
				if(fragment_print!=null) {
					fragment_print.ReloadPrintPage();
					fragment_print.showAdv();
				}

				break;
		}
	}

	public void PanelShotPrint_SetVisible(boolean visible) {
		int visibility=visible ? View.VISIBLE : View.INVISIBLE;
		// Acts only on the print page with panel 2 active; calls from other pages do nothing.
		if(active_page==2 && fragment_print.getActivePanel()==2)
			fragment_print.PanelShot_setVisible(visibility,false,true);
	}

	public void ShowCleanerBGLAyer(boolean active) {
		if(fragment_editor==null) return;
		HideFragmentEditorView(true);
		fragment_editor.AddCleanerBGLayer(active);
	}

	public void HideCleanerBGLAyer(boolean active) {
		if(fragment_editor==null) return;
		HideFragmentEditorView(false);
		fragment_editor.RemoveCleanerBGLayer(active);
	}

	public void ShowFaceTunerLayer(boolean active) {
		if(fragment_editor!=null) {
			HideFragmentEditorView(true);
			fragment_editor.AddFaceTuner(active);
		}
	}
	public void HideFaceTuner(boolean active) {
		if(fragment_editor==null) return;
		HideFragmentEditorView(false);
		fragment_editor.RemoveFaceTuner(active);
	}

	public void RemoveDataCleaner_Anim() {
		fragment_editor.RestoreCleanerData();
		fragment_editor.ClearStackCleanerView();
		onOptionsItemSelected_(itemCleanerBG);
	}

	public void CancelAnimation(boolean applyChanges)
	{
		if(active_page==0)
		{
			OpenBottomSheet(false);
			// The cleaner is restored before its menu item is toggled off, so the toggle sees the
			// restored data.
			if(itemCleanerBG!=null && itemCleanerBG.isChecked()) RemoveDataCleaner_Anim();
			if(itemPanelTransform!=null && itemPanelTransform.isChecked()) onOptionsItemSelected_(itemPanelTransform);
			if(itemPanelRotate!=null && itemPanelRotate.isChecked()) {
				int status_horz=fragment_editor.GetHorzRotateButtonsStatus();
				int status_vert=fragment_editor.GetVertRotateButtonsStatus();
				// A mirror button is clicked only when its status value is even.
				if(status_horz%2==0) ((ImageButton)fragment_editor.getView("buttonHorzMirror")).callOnClick();
				if(status_vert%2==0) ((ImageButton)fragment_editor.getView("buttonVertMirror")).callOnClick();
				onOptionsItemSelected_(itemPanelRotate);
			}
			if(fragment_editor.getSelection()) ClearSelectionData();
			if(savedStampData)
			{
				// Cleared before the restore, so the saved stamp data is restored at most once.
				savedStampData=false;
				fragment_editor.RestoreStampData();
				fragment_editor.EndAnimateStamp();
			}
			if(applyChanges){
				if(!fragment_editor.emptyClothes())
					fragment_editor.GetButtonDelClothes().callOnClick();
				OpenBottomSheet(false);
			}
		} else
		if( active_page==2)
		{
			if(applyChanges){
				if(!fragment_print.EmptyPrintPage()) fragment_print.ClearPagePrint();
				if(savedPanelPrintData) {
					savedPanelPrintData=false;
					fragment_print.restorePanelData();
				}
			} else {
				if(fragment_print.getActivePanel()==1){
					// 4 matches View.INVISIBLE, as in the assistent calls below.
					fragment_print.PanelParam_setVisible(4,true,true);
					itemParam_Print.setChecked(false);
				}
				assistent.popupMenuSetVisible(false);
				assistent.MenuPrintPageSetVisibility(4);
				assistent.popupRecyclerView_Close();
				assistent.windowInfoShotPrint_setVisivility(4,null);
			}
		}
	}

	/**
	 * Works as a swap with OpenBottomSheet: it applies the saved state and stores the state it
	 * replaced. Example: OpenBottomSheet(false) on an expanded sheet collapses it and saves
	 * EXPANDED, and this call expands it again and saves COLLAPSED. It has no effect outside
	 * portrait or outside FORMAT_MODE.
	 */
	public void RestoreBottomSheetState()
	{
		if(!Constants.portraitOrientation(context)) return;
		if(active_mode!=ModifyMode.FORMAT_MODE) return;
		BottomSheetBehavior sheetFormatBar = BottomSheetBehavior.from(findViewById(R.id.fragmentParamShot));
    	if(sheetFormatBar!=null) {
    		   	int newstate=sheetFormatBar.getState();
    		   	if(newstate!=bottomsheet_state) {
    		   	   sheetFormatBar.setState(bottomsheet_state);
    		   	   ChangeStateBottomSheet((bottomsheet_state==BottomSheetBehavior.STATE_EXPANDED));
    		   	   bottomsheet_state=newstate;
    		   	}
    	}
    }

	public void OpenBottomSheet(boolean expanded)
	{
		if(!Constants.portraitOrientation(context)) return;
        BottomSheetBehavior sheetFormatBar = BottomSheetBehavior.from(findViewById(R.id.fragmentParamShot));
        if(sheetFormatBar!=null) {
        	   int newstate=BottomSheetBehavior.STATE_COLLAPSED;
        	   if(expanded) newstate=BottomSheetBehavior.STATE_EXPANDED;
        	   int ns=sheetFormatBar.getState();
        	   // The previous state is recorded only when the state really changes, so repeated
        	   // calls keep the first saved state.
        	   if(ns!=newstate) {
        	       sheetFormatBar.setState(newstate);
        	       bottomsheet_state=ns;
        	   }
        }
    }

	public void SendImageResult() { exportImageResult(false); }


	public void ClearSelectionData()
	{
		if(!fragment_editor.emptyClothes()) fragment_editor.GetButtonDelClothes().callOnClick();
		fragment_editor.ClearAllSelected();
	}

	private void updateMenu()
	{
		Toolbar toolbar=findViewById(R.id.toolbar);
		Menu menu=toolbar.getMenu();
		// All cached items are cleared first, so items from another page's menu are never left
		// referenced.
		menu.clear();
		itemCleanerBG=null;itemTuner=null;
		itemPanelRotate=null;itemPanelTransform=null;itemPanelModify=null;
		itemSave_Result=null;itemExport_Result=null;itemSend_Result=null;
		itemExport_Print=null;itemSend_Print=null;itemPrint_Print=null;itemClear_Print=null;
		itemResult_SaveCorrection=null;
		switch(active_page)
		{
			case 0:
				setTitle(getString(R.string.modeProcess));
				getMenuInflater().inflate(R.menu.main,menu);
				// Items are taken by position, so these indices must follow the item order in
				// R.menu.main, result_menu and print_menu.
				itemPanelRotate=menu.getItem(3);
				itemPanelTransform=menu.getItem(4);
				itemCleanerBG=menu.getItem(5);
				itemPanelModify=menu.getItem(6);
				itemTuner=menu.getItem(7);
				break;
			case 1:
				setTitle(getString(R.string.modeResult));
				getMenuInflater().inflate(R.menu.result_menu,menu);
				itemResult_SaveCorrection=menu.findItem(R.id.action_result_loadparam);
				itemSave_Result=menu.getItem(3);
				itemExport_Result=menu.getItem(4);
				itemSend_Result=menu.getItem(5);
				break;
			case 2:
				setTitle(getString(R.string.modePrint));
				getMenuInflater().inflate(R.menu.print_menu,menu);
				itemExport_Print=menu.getItem(3);
				itemSend_Print=menu.getItem(4);
				itemPrint_Print=menu.getItem(5);
				itemParam_Print=menu.getItem(6);
				itemClear_Print=menu.findItem(R.id.action_clear_print);
				break;
			}
	}

	 public void PrintPageExportDialogShow()
	 {
		 // Any earlier dialog is dismissed, and the flag stays false until the new one is about to
		 // show.
		 if(dialogPrintPageExport!=null) dialogPrintPageExport.dismiss();
		 ACTIVE_DIALOGEXPORTPAGE=false;
		 Bitmap bmpPagePrint=GetImagePrintPage();
		 // With no stored print page image, no dialog is shown and the flag stays false.
		 if(bmpPagePrint==null) return;
		 int quality=100;
		 // action_item 2 (also sent as action_type) starts at quality 80; every other action
		 // starts at 100.
		 if(action_item==2) quality=80;
		 dialogPrintPageExport=new FragmentExportShot();
		 Bundle args = new Bundle();
		 args.putBoolean("action_type",action_item==2);
		 args.putInt("app_state",Constants.APPPRO);
		 args.putInt("type_dialog",1);
		 args.putString("file_name",getResources().getString(R.string.PAGEPRINT_filename));
		 args.putInt("quality",quality);

		 dialogPrintPageExport.setArguments(args);
		 // The size shown in the dialog is estimated from the bitmap at the starting quality.
		 dialogPrintPageExport.setFileSize(Constants.GetSizeShotMemory(bmpPagePrint,quality));
		 dialogPrintPageExport.setCancelExportShotListener(() -> _lambda$PrintPageExportDialogShow$33());
		 dialogPrintPageExport.setCancelExportShotListener(() -> _lambda$PrintPageExportDialogShow$34());
		 dialogPrintPageExport.setExportShotListener((filename, quality1) -> _lambda$PrintPageExportDialogShow$35(bmpPagePrint, filename, quality1));
		 dialogPrintPageExport.setChangeQualityListener(quality12 -> _lambda$PrintPageExportDialogShow$36(bmpPagePrint, quality12));
		 dialogPrintPageExport.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog);
		 dialogPrintPageExport.setCancelable(false);
		 ACTIVE_DIALOGEXPORTPAGE=true;
		 dialogPrintPageExport.show(getSupportFragmentManager(), "DIALOG_EXPORT");
	 }

}
