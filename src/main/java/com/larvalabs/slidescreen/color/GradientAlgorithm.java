/*
 * Blends each RGB channel linearly between two colors fixed at construction, giving opaque results
 * and saving nothing.
 */
package com.larvalabs.slidescreen.color;

import android.graphics.Color;

public class GradientAlgorithm extends ColoringAlgorithm {
    private int startColor;
    private int endColor;

    public GradientAlgorithm(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    /**
     * Example: start red 255, end red 30, n 10, index 5 gives diff -225 and fraction 0.5, so 255 -
     * 112.5 = 142.5, which truncates to 142.
     */
    public int getColor(int index, int n) {
        int redDiff = Color.red(endColor) - Color.red(startColor);
        int greenDiff = Color.green(endColor) - Color.green(startColor);
        int blueDiff = Color.blue(endColor) - Color.blue(startColor);
        float fraction = ((float)index) / n;
        return Color.rgb((int)(Color.red(startColor) + (redDiff * fraction))
                , (int)(Color.green(startColor) + (greenDiff * fraction))
                , (int)(Color.blue(startColor) + (blueDiff * fraction))
        );
    }
}
