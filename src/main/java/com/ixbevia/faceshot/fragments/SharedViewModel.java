/*
 * Holds one value of any type inside an ExtTask; getTask returns it cast unchecked to the caller's
 * type, or null when nothing was set.
 */
package com.ixbevia.faceshot.fragments;

import androidx.lifecycle.ViewModel;

import com.ixbevia.faceshot.ModifyData.ExtTask;

public class SharedViewModel extends ViewModel {
    private ExtTask task;

    public <T> void setTask(T task_){
        task = new ExtTask<T>(task_);
    }

    public <T> T getTask(){
        if(task!=null){
            return (T) task.getExtTask();
        }
        return null;
    }

}
