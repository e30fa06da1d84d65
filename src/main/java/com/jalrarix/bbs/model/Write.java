/*
 * Keeps two string lists, picture entries and tag ids, both starting empty, and turns either one
 * into a single comma-separated string.
 */
package com.jalrarix.bbs.model;

import com.jalrarix.core.util.store.SharedPreferencesDTO;

import java.util.ArrayList;
import java.util.List;

public class Write extends SharedPreferencesDTO {

	private static final long serialVersionUID = -7640374228191881857L;

	private List<String> write_pic = new ArrayList<String>();
	private List<String> tagId = new ArrayList<String>();

	public List<String> getTagId() {
		return tagId;
	}

	public void setTagId(List<String> tagId) {
		this.tagId = tagId;
	}

	public List<String> getWrite_pic() {
		return write_pic;
	}

	public String getWrite_picString() {
		return getPicString(write_pic);
	}
	
	public String gettagIdString() {
		return getTagString(tagId);
	}
	
	/**
	 * Joins with commas and no trailing comma: ["3","7","9"] gives "3,7,9", an empty list gives
	 * "", and a null list throws NullPointerException.
	 */
	public String getTagString(List<String> ls) {
		String s = "";
		for (int i = 0; i < ls.size(); i++) {
			s += ls.get(i);
			if (i != ls.size() - 1) {
				s += ",";
			}
		}
		return s;
	}

	public void setWrite_pic(List<String> write_pic) {
		this.write_pic = write_pic;
	}

	/**
	 * Same joining as getTagString, e.g. ["a","b"] gives "a,b".
	 */
	public String getPicString(List<String> ls) {
		String s = "";
		for (int i = 0; i < ls.size(); i++) {
			s += ls.get(i);
			if (i != ls.size() - 1) {
				s += ",";
			}
		}
		return s;
	}

	/**
	 * Returns false for every argument, even this same instance.
	 */
	@Override
	public boolean isSame(Object data) {
		return false;
	}
}
