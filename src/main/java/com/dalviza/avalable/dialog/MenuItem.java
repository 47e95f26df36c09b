/*
 * Plain holder that PopupMenu's ItemAdapter reads to build a row; the listener receives the whole
 * item, including obj.
 */
package com.dalviza.avalable.dialog;

import android.graphics.drawable.Drawable;

/**
 * One row of a PopupMenu: an optional icon, a title, a string id and any object the caller wants
 * back when the row is chosen.
 */
public class MenuItem<T> {

	/**
	 * When this is null, the row shows only the title.
	 */
	private Drawable icon;
	/**
	 * Side of the square icon in pixels; 0 keeps the drawable's own size.
	 */
	private int iconSize;
	private String itemId;
	private String title;
	/**
	 * Typed by the menu's T, so the listener gets it back without a cast.
	 */
	private T obj;

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public int getIconSize() {
		return iconSize;
	}

	public void setIconSize(int iconSize) {
		this.iconSize = iconSize;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public T getObj() {
		return obj;
	}

	public void setObj(T obj) {
		this.obj = obj;
	}
}
