/*
 * Builds a fixed, ordered list of eight coloring algorithms and a parallel list of eight display
 * names, where the name at each position labels the algorithm at the same position. Only the
 * custom gradient entry receives the shared preferences, and it reads and saves its two colors
 * under the keys declared here. Every other entry is built from hard-coded colors. Both getters
 * return the live lists, so a caller that edits one must edit the other the same way to keep them
 * aligned.
 */
package com.larvalabs.slidescreen.color;

import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;

public class AvailableColoringAlgorithms {

    /**
     * Changing either key leaves previously saved custom colors unread, so the custom gradient
     * falls back to its built-in defaults.
     */
    private static final String SETTING_GRADIENT_START_COLOR = "gradStartColor";
    private static final String SETTING_GRADIENT_END_COLOR = "gradEndColor";

    private ArrayList<ColoringAlgorithm> availableAlgos = new ArrayList<ColoringAlgorithm>();
    private ArrayList<String> descriptions;

    public AvailableColoringAlgorithms(SharedPreferences prefs) {
        // Position 0 is the no-recolor entry, and its getColor returns 0.
        availableAlgos.add(new UseDefaultsAlgorithm());
        availableAlgos.add(new CustomGradientAlgorithm(prefs, SETTING_GRADIENT_START_COLOR, SETTING_GRADIENT_END_COLOR));

        // Original SlideScreen colors
        int[] originalColorCycle = new int[]{
                0xffb81e5f,
                0xffdc6534,
                0xffffac0d,
                0xff7ead00,
                0xff00a99d,
                0xff296dd6,
                0xff4e40b3,
                0xffa10b97,
        };
        availableAlgos.add(new ColorCycleAlgorithm(originalColorCycle));

        // ColourLovers test palette
        int[] colorLoversColorCycle = new int[]{
                0xff69d2e7,
                0xffa7dbd8,
                0xffe0e4cc,
                0xfff38630,
                0xfffa6900,
        };
        availableAlgos.add(new ColorCycleAlgorithm(colorLoversColorCycle));

        // Bright palette
        int[] brightColorCycle = new int[]{
                0xff00FFFF,
                0xff444444,
                0xffFF00FF,
        };
        availableAlgos.add(new ColorCycleAlgorithm(brightColorCycle));

        availableAlgos.add(new GradientAlgorithm(0xffff0000, Color.rgb(30, 0, 0)));
        availableAlgos.add(new GradientAlgorithm(0xff0000ff, 0xff00ff00));
        availableAlgos.add(new GradientAlgorithm(0xff00ff00, 0xffff0000));

        // Names must be added in the same order as the algorithms above, because callers match the
        // two lists by index.
        descriptions = new ArrayList<String>();
        descriptions.add("(No Recoloring)");
        descriptions.add("Custom Gradient");
        descriptions.add("Original SlideScreen");
        descriptions.add("ColourLovers Test");
        descriptions.add("Bright");
        descriptions.add("Red to Black");
        descriptions.add("Blue to Green");
        descriptions.add("Green to Red");
    }

    public ArrayList<ColoringAlgorithm> getAvailableAlgos() {
        return availableAlgos;
    }

    public ArrayList<String> getDescriptions() {
        return descriptions;
    }
}
