/*
 * Counts how many users hold this drawable through setInUse and recycles its bitmap once that
 * count and the pin count are zero or below, recycling is enabled, and the bitmap is present and
 * not already recycled.
 */
package com.alrovik.karthusorianna.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {
	private int refCount = 0;
	private int pinCount = 0;
	private boolean recycleEnabled;

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	public void setInUse(boolean inUse) {
		synchronized (this) {
			if (inUse)
				refCount++;
			else
				refCount--;
		}
		recycleIfUnused();
	}

	private synchronized void recycleIfUnused() {
		// if not in use, recycle
		if (refCount <= 0 && pinCount <= 0 && recycleEnabled) {
			if (isBitmapValid()) {
				getBitmap().recycle();
			}
		}
	}

	private synchronized boolean isBitmapValid() {
		Bitmap bitmap = getBitmap();
		return bitmap != null && !bitmap.isRecycled();
	}
}
