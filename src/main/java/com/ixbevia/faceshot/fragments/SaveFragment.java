/*
 * Keeps editing state alive across activity recreation: onCreate retains the instance and creates
 * two undo stacks, one of tuner path and paint pairs and one of eraser strokes each paired with a
 * bitmap, plus a tuner bitmap. The setters replace the stacks' contents rather than the stacks
 * themselves, so they need onCreate to have run first.
 */
package com.ixbevia.faceshot.fragments;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Stack;

public class SaveFragment extends Fragment {

    public Stack<Pair<Path, Paint>> GetStackTuner() {
        return historyTuner;
    }

    public void SetStackTuner(Stack<Pair<Path, Paint>>data) {
        historyTuner.clear();
        historyTuner.addAll(data);
    }

    public void ClearStackTuner(){
        if(historyTuner!=null) {
            historyTuner.clear();
        }
    }

    Stack<Pair<Path, Paint>> historyTuner;

    public void ClearStack(){
        if(historyEraser!=null){
            historyEraser.clear();
        }
    }

    public Stack<Pair<Pair<Path, Paint>, Bitmap>> GetEraserData() {
        return historyEraser;
    }

    public void SetEraserData(Stack<Pair<Pair<Path, Paint>, Bitmap>> data) {
        historyEraser.clear();
        historyEraser.addAll(data);
    }

    Stack<Pair<Pair<Path, Paint>, Bitmap>> historyEraser;
    Bitmap imageTuner;

    public void SetImageFaceTuner(Bitmap image){
        if(image!=null){
            // Stores a mutable ARGB_8888 copy, so later edits to the kept bitmap leave the
            // caller's bitmap unchanged; null is stored as null.
            image = image.copy(Bitmap.Config.ARGB_8888, true);
        }
        imageTuner = image;
    }

    public Bitmap GetImageFaceTuner(){
        return imageTuner;
    }

    public void RemoveImageTuner(){
        imageTuner = null;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance is what lets the stacks and bitmap outlive configuration changes.
        setRetainInstance(true);
        historyEraser = new Stack<>();
        historyTuner = new Stack<>();
    }
}
