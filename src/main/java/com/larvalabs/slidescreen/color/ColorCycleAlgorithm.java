/*
 * Hands out colors from a fixed array in turn, wrapping by modulo, so the index must be
 * non-negative.
 */
package com.larvalabs.slidescreen.color;

public class ColorCycleAlgorithm extends ColoringAlgorithm {
    private int[] colors;

    public ColorCycleAlgorithm(int[] colors) {
        this.colors = colors;
    }

    public int getColor(int colorsIndex, int numColorSchemes) {
        return colors[colorsIndex % colors.length];
    }
}
