/*
 * Plain holder for zoom, scale and scroll offsets.
 */
package com.ixbevia.faceshot.ModifyData;

public class ScaleZoomStructure {
    public float zoom=1;
    public float scale=1;
    public int scrollX=0;
    public int scrollY=0;
}
