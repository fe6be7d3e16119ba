package com.larvalabs.slidescreen.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.lang.ref.SoftReference;

/**
 * Holds a soft-referenced bitmap and canvas for view caching, but with caching off nothing is ever
 * stored.
 */
public class ViewCache {

    public static final boolean CACHE_ENABLED = false;

	private static final Paint PAINT = new Paint();

	private SoftReference<Bitmap> bitmapRef;

	private Canvas canvas;

	public ViewCache() {
	}

	// Caching is disabled: the view is drawn straight onto the given canvas.
	public void draw(CacheDrawable view, int width, int height, Canvas finalCanvas) {
		view.doDraw(finalCanvas);
	}

	/**
	 * Nothing to release while caching is disabled.
	 */
	public void clear() {
	}
}
