/*
 * Shows a modal progress indicator from the progressbar_modal layout. It has no title, cannot be
 * cancelled and sizes to its content. Its background is transparent and the screen behind is not
 * dimmed.
 */
package com.ixbevia.faceshot;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class DialogProgress extends Dialog {
	
	public DialogProgress(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before content is set, so this must stay before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progressbar_modal);
		// Back presses do not close it; the caller must dismiss it.
		setCancelable(false);
		Window window = getWindow();
		if (window != null) {
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

			setContentView(R.layout.progressbar_modal);

			// The current attributes are copied so that only width and height change.
			layoutParams.copyFrom(getWindow().getAttributes());
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			window.setAttributes(layoutParams);

			window.setBackgroundDrawableResource(android.R.color.transparent);
			// A dim amount of 0 leaves the screen behind the dialog undarkened.
			window.setDimAmount(0.0f);
		}
	}


}
