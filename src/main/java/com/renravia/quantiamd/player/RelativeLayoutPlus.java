/*
 * Relative layout that reports size changes to one optional listener and lets callers impose a
 * drawing order on children by assigning z-indexes, which stay in a map until the child is removed
 * through removeView.
 */
package com.renravia.quantiamd.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class RelativeLayoutPlus extends RelativeLayout {

	public static interface RelativeLayoutSizeChangedListener {
		void onSizeChanged(RelativeLayoutPlus relativeLayout, int w, int h,
				int oldw, int oldh);
	}

	private RelativeLayoutSizeChangedListener listener;
	private HashMap<View, Integer> zIndexMap = new HashMap<View, Integer>();

	public RelativeLayoutPlus(Context context) {
		super(context);
	}

	public RelativeLayoutPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RelativeLayoutPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRelativeLayoutSizeChangedListener(
			RelativeLayoutSizeChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Fires the listener with the current size as both new and old dimensions, so it runs again
	 * without a real resize.
	 */
	public void invokeSizeChanged() {
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (listener != null) {
			listener.onSizeChanged(this, w, h, oldw, oldh);
		}
	}

	public void setViewZIndex(View v, int zIndex) {
		// Reorders only when the index is new or different; setting the same value again does
		// nothing.
		if (!zIndexMap.containsKey(v) || zIndexMap.get(v) != zIndex) {
			zIndexMap.put(v, zIndex);
			int childCount = getChildCount();
			ArrayList<View> childList = new ArrayList<View>();
			for (int i = 0; i < childCount; i++) {
				View iterV = getChildAt(i);
				childList.add(iterV);
			}
			// Views with an index sort first, ascending; unindexed views follow, ordered by top
			// edge. For example, A with 2, B with 1 and unindexed C sort as B, A, C.
			Collections.sort(childList, new Comparator<View>() {

				public int compare(View object1, View object2) {
					if (zIndexMap.containsKey(object1)
							&& zIndexMap.containsKey(object2)) {
						return zIndexMap.get(object1).compareTo(
								zIndexMap.get(object2));
					} else if (zIndexMap.containsKey(object1)) {
						return -1;
					} else if (zIndexMap.containsKey(object2)) {
						return 1;
					} else {
						return object1.getTop() - object2.getTop();
					}
				}
			});
			// Each bringToFront moves a view above all others, so bringing them forward in sorted
			// order leaves the last one, C in the example, drawn on top.
			for (int i = 0; i < childCount; i++) {
				View iterV = childList.get(i);
				iterV.bringToFront();
			}
		}
	}

	@Override
	public void removeView(View view) {
		zIndexMap.remove(view);
		super.removeView(view);
	}

}
