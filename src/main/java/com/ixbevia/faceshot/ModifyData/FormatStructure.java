/*
 * Plain mutable record of one print format's settings, with a preset, a field-by-field copy and
 * value equality over all fourteen fields.
 */
package com.ixbevia.faceshot.ModifyData;

/**
 * One print format (a row of format_bd). Sizes are in mm; id 0 marks a format not yet saved.
 */
public class FormatStructure {
	public long id;
	public String name;
	public int width;
	public int height;
	public int type_marking;
	public int top_margin;
	public int bottom_margin;
	public int height_face;
	public int height_head;
	public int type_corner;
	public int size_corner;
	public boolean gray;
	public int paper;
	public int count;

	/**
	 * Resets every field to a 30 x 40 preset; id goes back to 0, so the result reads as an unsaved
	 * format.
	 */
	public void setDefaultValue() {
		id = 0;
		name = "Photo 30x40";
		width = 30;
		height = 40;
		type_marking = 1;
		top_margin = 4;
		bottom_margin = 7;
		height_face = 12;
		height_head = 29;
		type_corner = 0;
		size_corner = 13;
		gray = false;
		paper = 0;
		count = 1;
	}

	/**
	 * Copies all fourteen fields from src, id included, so the copy equals src afterwards; name
	 * refers to the same immutable String.
	 */
	public void copyFormatStructure(FormatStructure src) {
		id = src.id;
		name = src.name;
		width = src.width;
		height = src.height;
		type_marking = src.type_marking;
		top_margin = src.top_margin;
		bottom_margin = src.bottom_margin;
		height_face = src.height_face;
		height_head = src.height_head;
		type_corner = src.type_corner;
		size_corner = src.size_corner;
		gray = src.gray;
		paper = src.paper;
		count = src.count;
	}

	/**
	 * Equal only when every field matches, id included, so an unsaved copy with id 0 never equals
	 * a saved format with a nonzero id.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof FormatStructure)) return false;
		FormatStructure f = (FormatStructure) o;
		return id == f.id && width == f.width && height == f.height && type_marking == f.type_marking
				&& top_margin == f.top_margin && bottom_margin == f.bottom_margin
				&& height_face == f.height_face && height_head == f.height_head
				&& type_corner == f.type_corner && size_corner == f.size_corner && gray == f.gray
				&& paper == f.paper && count == f.count
				&& (name == null ? f.name == null : name.equals(f.name));
	}

	/**
	 * Hashes the same fourteen fields that equals compares, so equal formats give equal hashes.
	 */
	@Override
	public int hashCode() {
		return java.util.Objects.hash(id, name, width, height, type_marking, top_margin, bottom_margin,
				height_face, height_head, type_corner, size_corner, gray, paper, count);
	}
}
