package com.larvalabs.slidescreen.color;

import android.content.Context;
import android.view.View;

/**
 * Algorithm for picking a color for a given item. The index is the
 * current item index that you are getting a color for, n is the total number of items.
 */
public abstract class ColoringAlgorithm {

    /**
     * Returns a color for item index out of n items.
     */
    public abstract int getColor(int index, int n);

    /**
     * Subclasses without configurable options return null; callers must check for it.
     */
    public View getSettingsView(Context context) {
        // By default return null
        return null;
    }
}
