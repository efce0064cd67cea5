/*
 * Builds and shows at once a dialog asking whether to keep the changes made in an editing mode,
 * titled by that mode. The answer reaches OnApplyChanges as a byte: OK gives RESULT_YES (1), No
 * gives RESULT_NO (0), and cancelling gives RESULT_CANCEL (2). Each callback reads mApplyChanges
 * when it fires, so a listener set with setApplyChanges after construction still receives the
 * answer.
 */
package com.ixbevia.faceshot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.ixbevia.faceshot.ModifyData.ModifyMode;

public class DialogChangedImageFace{

	public DialogChangedImageFace(ModifyMode type, Context ctx)
	{
		Dialog dlg;
		this.type = type;

        // The rotate title is the default, kept for any mode not matched below.
        String title = ctx.getResources().getString(R.string.title_dialog_rotate);
        String message = ctx.getResources().getString(R.string.message_dialog_savechanges);

        if(this.type == ModifyMode.TRANSFORM_MODE)
        	title = ctx.getResources().getString(R.string.title_dialog_transform);
		if(this.type == ModifyMode.MODIFY_MODE)
			title = ctx.getResources().getString(R.string.title_dialog_modify);
		if(this.type == ModifyMode.CLEANER_MODE)
			title = ctx.getResources().getString(R.string.title_dialog_cleaner);
		
		alertDialog = new AlertDialog.Builder(ctx);
		
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(R.string.dialogButtonOK,
				(dialog, which) -> {

					// With no listener set, pressing a button only closes the dialog.
					if (mApplyChanges != null)
						mApplyChanges.Result(RESULT_YES);
				});

		alertDialog.setNegativeButton(R.string.dialogButtonNo,
				(dialog, which) -> {

					if (mApplyChanges != null)
						mApplyChanges.Result(RESULT_NO);
				});
		alertDialog.setCancelable(true);
		// Cancelling, which setCancelable(true) allows through the back key, also reports a
		// result, so the listener hears one of the three outcomes.
		alertDialog.setOnCancelListener(dialog -> {

			if(mApplyChanges != null)
				mApplyChanges.Result(RESULT_CANCEL);
		});

		dlg = alertDialog.create();
        dlg.getWindow().setBackgroundDrawableResource(R.color.colorPanel);
        dlg.show();
	}
	
	public void setApplyChanges(OnApplyChanges apply)
	{
		mApplyChanges = apply;
	}
	
	/**
	 * Results are byte codes rather than a boolean, so cancel can be told apart from No.
	 */
	static final byte RESULT_YES = 1;
	static final byte RESULT_NO = 0;
	static final byte RESULT_CANCEL = 2;
	
	private OnApplyChanges mApplyChanges;
	private AlertDialog.Builder alertDialog;
	private ModifyMode type;

	public interface OnApplyChanges{
		
		void Result(byte result);
	}
	
}
