/*
 * Turns resource names into ids at run time, then loads strings, bitmaps or views from those ids.
 * Each accessor goes through getIdentifier and tests for 0 before it loads anything.
 */
package com.welrevia.android.bestshot.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

/**
 * Looks up the app's resources by name in the package that runs (getPackageName()).
 * An unknown id is 0, an unknown string reads as "", an unknown view or drawable as null.
 */
public class Resource {

	private Resource() {
	}

	private static int getIdentifier(Context context, String name, String type) {
		// getIdentifier searches by name and type in the running package, and a miss returns 0.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getStringId(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getDrawableId(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	public static String getString(Context context, String name) {
		int id = getStringId(context, name);
		// Testing for 0 first keeps Context.getString from being called with an id that does not
		// exist.
		return (id == 0) ? "" : context.getString(id);
	}

	public static Bitmap getDrawable(Context context, String name) {
		return getDrawable(context, name, null);
	}

	public static Bitmap getDrawable(Context context, String name, BitmapFactory.Options opts) {
		int id = getDrawableId(context, name);
		// A missing name skips the decode; otherwise every call decodes a new Bitmap.
		return (id == 0) ? null : CustomBitmapFactory.decodeResource(context.getResources(), id, opts);
	}

	public static View findView(Activity activity, String name) {
		int id = getId(activity, name);
		// findViewById can still return null if the id exists but the view is not in this
		// activity's layout.
		return (id == 0) ? null : activity.findViewById(id);
	}
}
