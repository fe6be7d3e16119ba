package com.larvalabs.slidescreen.color;

/**
 * Doesn't actually use a custom color scheme, just uses the default graph algo.
 */
public class UseDefaultsAlgorithm extends ColoringAlgorithm {

    /**
     * Returns 0 so callers can tell this case apart and keep their default coloring.
     */
    @Override
    public int getColor(int index, int n) {
        return 0;
    }
}
