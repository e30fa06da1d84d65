/*
 * Pairs a parent object with a list of child items of the same type, for use in an expandable
 * list. The child list starts empty, and setList replaces it with the list passed in rather than
 * copying it.
 */
package com.jalrarix.bbs.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 可展开列表的分组:父对象及其子项
 */
public class Group<T> implements Serializable {

	private static final long serialVersionUID = -3387264725010542384L;

	private T object;
	private List<T> list = new ArrayList<T>();

	public Group(T object) {
		this.object = object;
	}

	public T getObject() {
		return object;
	}

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}

}
