package com.larvalabs.slidescreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Icon helpers for the app lists.
 */
public class Utilities {

    private static final int ICON_SIZE_DIP = 48;

    /**
     * Draws the icon into a bitmap of the standard launcher icon size.
     */
    public static Bitmap createIconBitmap(Drawable icon, Context context) {
        // 48 dip is scaled by the screen density and truncated, e.g. 48 * 1.5 = 72 px.
        int size = (int) (ICON_SIZE_DIP * context.getResources().getDisplayMetrics().density);
        // ARGB_8888 keeps the icon's transparent areas.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This overwrites whatever bounds the drawable had, so the icon is drawn stretched to fill
        // the square.
        icon.setBounds(0, 0, size, size);
        icon.draw(canvas);
        return bitmap;
    }
}
