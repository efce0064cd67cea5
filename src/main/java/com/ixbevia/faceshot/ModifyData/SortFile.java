/*
 * Plain holder pairing an item name and a file name with a date.
 */
package com.ixbevia.faceshot.ModifyData;

public class SortFile {
	public String item_name;
	public String file_name;
	long date;
}
