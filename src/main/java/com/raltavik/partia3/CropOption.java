package com.raltavik.partia3;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One crop app offered by doCrop: its label, its icon and the crop intent aimed at it.
 */
public class CropOption {
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
