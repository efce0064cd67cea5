/*
 * Lists the editing modes; ModifyStruct keeps the current one.
 */
package com.ixbevia.faceshot.ModifyData;

public enum  ModifyMode {
    SCROLL_MODE,BRUSH_MODE,CLOTHES_MODE,SELECTION_MODE,STAMP_MODE,FORMAT_MODE,ROTATE_MODE,TRANSFORM_MODE,MODIFY_MODE,CLEANER_MODE,TUNER_MODE;
}
