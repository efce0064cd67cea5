/*
 * Provides an image button that switches between two drawables as its checked state flips. The off
 * image is the drawable already set on the button from its layout attributes. The on image and the
 * starting state come from the CheckedButton styleable. A click flips the state and then tells the
 * single registered listener; setChecked changes the state without telling it.
 */
package com.ixbevia.faceshot;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class CheckedButton extends AppCompatImageButton {
	
	
	Drawable fileImageOn, fileImageOff;
	public boolean checked = false;
	
	OnCheckListener mCheckListener;
	
	public CheckedButton(Context context)
	{
		this(context, null);
		
	}
	
	public CheckedButton(Context context, AttributeSet attrs)
    {
        this(context, attrs,0);
    }
	
	public CheckedButton(Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);
        
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.CheckedButton);
       
        // Any non-zero value at index 0 starts the button checked; a missing value defaults to 0,
        // which means unchecked.
        checked = typedArray.getInteger(0, 0) != 0;

        // The layout's drawable must be captured before changeStatus below replaces it, or the off
        // image would be lost.
        fileImageOff = getDrawable();
        fileImageOn = typedArray.getDrawable(1);
        // recycle comes after every read, since the TypedArray may not be used once returned.
        typedArray.recycle();
        
        changeStatus(checked);
        
        setOnClickListener(v -> {
			// The state flips first, so the listener receives the new value.
			changeStatus(!checked);

			if (mCheckListener != null)
				mCheckListener.onCheck(checked);
		});
	}
	
	private void changeStatus(boolean check)
	{
		checked = check;
		setImageDrawable(checked ? fileImageOn : fileImageOff);
	}
	
	/**
	 * Replaces any previous listener; only one is kept.
	 */
	public void AddOnCheckListener(OnCheckListener updateListener)
	{
		mCheckListener = updateListener;
	}
	
	public interface OnCheckListener {
        void onCheck(boolean checked);
    }

	/**
	 * Unlike a click, this does not call the listener.
	 */
	public void setChecked (boolean state){
		changeStatus(state);
	}
}
