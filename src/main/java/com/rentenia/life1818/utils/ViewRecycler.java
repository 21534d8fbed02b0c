/*
 * Keeps a private list of views; clearing it drops the references so the views can be garbage
 * collected.
 */
package com.rentenia.life1818.utils;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds views that are still active, so that a screen can let go of them all when it is
 * destroyed.
 */
public class ViewRecycler {
	private List<View> activeViews = new ArrayList<View>();

	public void recycleAllActiveViews() {
		activeViews.clear();
	}
}
