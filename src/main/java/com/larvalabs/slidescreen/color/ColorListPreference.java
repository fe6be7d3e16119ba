/*
 * Shows a single-choice dialog of colour schemes, where each row is a name from the entry values
 * above a strip of swatches drawn from the matching ColoringAlgorithm. The array given to
 * setEntries must follow the same order as the entry values, because a row's name, its strip and
 * its settings view are all picked by one index. Tapping a row saves the value unless the change
 * listener refuses, closes the dialog, and then opens a second dialog with that algorithm's
 * settings view when it has one.
 */
package com.larvalabs.slidescreen.color;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lists the colour schemes by name, each with a strip of the colours it gives; a scheme with
 * settings of its own shows them once chosen.
 */
public class ColorListPreference extends ListPreference {

    /**
     * Number of swatches in each preview strip, also passed to the algorithm as the total count.
     */
    private static final int PREVIEW_COLORS = 8;

    /**
     * Empty until setEntries is called, so the list shows no rows before then.
     */
    private ColoringAlgorithm[] algorithms = new ColoringAlgorithm[0];

    public ColorListPreference(Context context) {
        super(context);
    }

    public void setEntries(ColoringAlgorithm[] algorithms) {
        this.algorithms = algorithms;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        final CharSequence[] values = getEntryValues();
        // findIndexOfValue gives -1 when the current value is not among the entry values, which
        // leaves no row checked.
        builder.setSingleChoiceItems(new SchemeAdapter(values), findIndexOfValue(getValue()), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String value = values[which].toString();
                // The value is stored only if the change listener accepts it; the dialog closes
                // and the settings lookup runs either way.
                if (callChangeListener(value)) {
                    setValue(value);
                }
                dialog.dismiss();
                // The settings view comes from the tapped position even when the change was
                // refused.
                View settings = algorithms[which].getSettingsView(getContext());
                if (settings != null) {
                    new AlertDialog.Builder(getContext()).setTitle(value).setView(settings).setPositiveButton("Done", null).show();
                }
            }
        });
        // There is no OK button, because a tap on a row already commits the choice.
        builder.setPositiveButton(null, null);
    }

    private class SchemeAdapter extends BaseAdapter {
        private final CharSequence[] names;

        SchemeAdapter(CharSequence[] names) {
            this.names = names;
        }

        public int getCount() {
            // Taking the smaller of the two lengths keeps every position valid in both arrays.
            return Math.min(names.length, algorithms.length);
        }

        public Object getItem(int position) {
            return algorithms[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(12, 8, 12, 8);
            TextView name = new TextView(getContext());
            name.setText(names[position]);
            row.addView(name);
            // The strip fills the row's width at a fixed height of 12 pixels.
            row.addView(new ColorStrip(getContext(), algorithms[position]), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 12));
            return row;
        }
    }

    private static class ColorStrip extends View {
        private final ColoringAlgorithm algorithm;
        private final Paint paint = new Paint();

        ColorStrip(Context context, ColoringAlgorithm algorithm) {
            super(context);
            this.algorithm = algorithm;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Each swatch gets an equal share of the width: a 400-pixel strip gives 50 each, so
            // swatch 1 runs from 50 to 98 and leaves a 2-pixel gap before the next.
            float width = (float) getWidth() / PREVIEW_COLORS;
            for (int i = 0; i < PREVIEW_COLORS; i++) {
                int color = algorithm.getColor(i, PREVIEW_COLORS);
                // A colour of 0 is fully transparent, so it is drawn dark grey to stay visible.
                paint.setColor(color == 0 ? Color.DKGRAY : color);
                canvas.drawRect(i * width, 0, (i + 1) * width - 2, getHeight(), paint);
            }
        }
    }
}
