/*
 * Contract for objects that paint themselves onto a given Canvas.
 */
package com.larvalabs.slidescreen.util;

import android.graphics.Canvas;

public interface CacheDrawable {

    void doDraw(Canvas c);

}
