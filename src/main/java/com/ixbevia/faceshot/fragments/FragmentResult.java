/*
 * Hosts the ImageResult view that shows the processed picture: the activity hands it a bitmap with
 * setResultImage, adjusts it with changeParamImage or setSharpness, and reads a rendered copy back
 * with getCorrectResult. Each of these finds the view again through getView(), so they only work
 * while the fragment's view exists. The view's reset callback is relayed to the registered
 * OnResetImageResult listener.
 */
package com.ixbevia.faceshot.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixbevia.faceshot.ImageResult;
import com.ixbevia.faceshot.MainActivity;
import com.ixbevia.faceshot.ModifyData.Constants;
import com.ixbevia.faceshot.R;

public class FragmentResult extends Fragment{
    View layout;

    public interface OnResetImageResult{
        void ResetImage();
    }
    OnResetImageResult mResetImageResult;
    public FragmentResult() {
    }

    /**
     * Searches the activity's whole view hierarchy, not this fragment's own view.
     */
    public View GetImageViewReuslt() {
        return getActivity().findViewById(R.id.imageResult);
    }

    // type: 0 sharp, 1 bright, 2 contrast, 3 saturation, 4 red, 5 green, 6 blue
    public void changeParamImage(int type, int value){
        ImageResult view = getView().findViewById(R.id.imageResult);
        // Codes outside 0 to 6 change nothing; sharpness passes true as the second argument here,
        // whereas setSharpness passes false.
        switch (type){
            case 0:
                view.setSharp(value,true);
                break;
            case 1:
                view.setBright(value);
                break;
            case 2:
                view.setContrast(value);
                break;
            case 3:
                view.setSaturation(value);
                break;
            case 4:
                view.setColorR(value);
                break;
            case 5:
                view.setColorG(value);
                break;
            case 6:
                view.setColorB(value);
                break;
        }
    }

    public void clearBitmap(){
        ImageResult view = getView().findViewById(R.id.imageResult);
        view.clearBitmap();
    }

    public Bitmap getCorrectResult( Bitmap bitmap){
        ImageResult view = getView().findViewById(R.id.imageResult);
        return view.getCorrectImage(bitmap);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_result, container, false);
        final ImageResult vv = layout.findViewById(R.id.imageResult);
        // The listener field is read when the reset fires, so it may be registered before or after
        // the view exists; with none set the reset is dropped.
        vv.setResetParamListener(()->{
            if(mResetImageResult!=null){
                mResetImageResult.ResetImage();
            }
        });
        return layout;
    }
    public void setResetImageResult(OnResetImageResult t ){
        mResetImageResult = t;
    }

    public void setResultImage(Bitmap bitmap){
        ImageResult vv = getView().findViewById(R.id.imageResult);
        vv.setBitmap(bitmap);
    }

    public void setSharpness(int value){
        ImageResult vv = getView().findViewById(R.id.imageResult);
        vv.setSharp(value, false);
    }

    public void showAdv(){
        // The ad view is added only when Constants.isBlocked() is true; it also needs onCreateView
        // to have set layout and the host activity to be MainActivity.
        if(!Constants.isBlocked()){
            return;
        }
        FrameLayout frameLayout = layout.findViewById(R.id.layoutResult);
        if(frameLayout!=null){
            frameLayout.addView(((MainActivity)getActivity()).getAdView());
        }
    }
}
