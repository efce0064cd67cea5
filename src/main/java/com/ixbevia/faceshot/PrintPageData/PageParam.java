package com.ixbevia.faceshot.PrintPageData;

/**
 * All five values start at zero until a caller sets them.
 */
public class PageParam {
	public int left = 0;
	public int right = 0;
	public int top = 0;
	public int bottom = 0;
	public int edge = 0;
}
