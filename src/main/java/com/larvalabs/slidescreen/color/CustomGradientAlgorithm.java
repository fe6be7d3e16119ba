/*
 * Blends each RGB channel linearly between a user-chosen start color and end color, both kept in
 * shared preferences. The constructor reads both colors once and uses defaults when a key is
 * absent. getSettingsView builds two buttons whose color-picker dialogs replace the in-memory
 * color and save it, so later getColor calls use the new color at once and later constructions
 * read it back.
 */
package com.larvalabs.slidescreen.color;

import afzkl.development.mColorPicker.ColorPickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class CustomGradientAlgorithm extends ColoringAlgorithm {

    private int startColor;
    private int endColor;

    private String startColorKey;
    private String endColorKey;

    private SharedPreferences prefs;

    public CustomGradientAlgorithm(SharedPreferences prefs, String startColorKey, String endColorKey) {
        this.prefs = prefs;
        this.startColorKey = startColorKey;
        this.endColorKey = endColorKey;
        startColor = prefs.getInt(this.startColorKey, 0xffff0000);
        endColor = prefs.getInt(this.endColorKey, 0xff0000ff);
    }

    /**
     * fraction is index/n, so index 0 gives the start color and index n would give the end color;
     * indexes below n stop short of the end. Example: start red 255, end red 0, n 4, index 2 gives
     * fraction 0.5 and 255 + (-255 × 0.5) = 127.5, which truncates to 127. Color.rgb makes the
     * result fully opaque whatever alpha the two colors had.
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

    @Override
    public View getSettingsView(final Context context) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        Button startButton = new Button(context);
        startButton.setText("Pick Start Color");
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The picker opens on the color in use now, not on the saved preference.
                final ColorPickerDialog d = new ColorPickerDialog(context, startColor);
                d.setButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int newColor = d.getColor();
                        // The field is updated as well as the preference so this instance recolors
                        // immediately; commit writes the preference synchronously before
                        // returning.
                        startColor = newColor;
                        prefs.edit().putInt(startColorKey, newColor).commit();
                    }
                });
                // Cancel leaves both the field and the saved preference unchanged.
                d.setButton2("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
                d.show();
            }
        });
        startButton.setPadding(5, 5, 5, 5);
        container.addView(startButton);
        Button endButton = new Button(context);
        endButton.setText("Pick End Color");
        endButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Same flow as the start button, but it reads and writes the end color and its own
                // key.
                final ColorPickerDialog d = new ColorPickerDialog(context, endColor);
                d.setButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int newColor = d.getColor();
                        endColor = newColor;
                        prefs.edit().putInt(endColorKey, newColor).commit();
                    }
                });
                d.setButton2("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
                d.show();
            }
        });
        endButton.setPadding(5, 5, 5, 5);
        container.addView(endButton);
        // Each call builds a new view tree, while the buttons in every tree change the same fields
        // on this instance.
        return container;
    }
}
