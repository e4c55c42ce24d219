package net.daltevel.lilyhair;

import android.graphics.Bitmap;

/**
 * What one part of the app hands to another: the picture that doSave composes for the Weibo upload.
 */
public class GlobalData {

	private static final GlobalData instance = new GlobalData();

	public Bitmap bitmap;

	public static GlobalData get() {
		return instance;
	}
}
