/*
 * Supplies cells that show each application's icon above its title. Rows are inflated through the
 * given SlideScreen's inflater and reused when offered. Each item's icon is converted to a
 * processed bitmap lazily, the first time it is displayed.
 */
package com.larvalabs.slidescreen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter showing applications with their icons.
 */
public class ApplicationsAdapter extends ArrayAdapter<ApplicationInfo> {
    private Rect mOldBounds = new Rect();
    private SlideScreen slideScreen;

    public ApplicationsAdapter(Context context, ArrayList<ApplicationInfo> apps, SlideScreen sscreen) {
        super(context, 0, apps);
        slideScreen = sscreen;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ApplicationInfo info = getItem(position);

        if (convertView == null) {
            convertView = slideScreen.getLayoutInflater().inflate(R.layout.application, parent, false);
        }

        // The flag is stored on the ApplicationInfo itself, so the conversion runs once per app
        // even when its cell is recycled or shown again.
        if (!info.filtered) {
            // Convert the icon once into a filtered bitmap
            final Resources resources = getContext().getResources();

            info.icon = new BitmapDrawable(resources, Utilities.createIconBitmap(info.icon, getContext()));
            info.filtered = true;
        }

        // The application layout's root must be a TextView for this cast to succeed. The icon is
        // placed above the text at its intrinsic size.
        TextView textView = (TextView) convertView;
        textView.setCompoundDrawablesWithIntrinsicBounds(null, info.icon, null, null);

        textView.setText(info.title);
        convertView.setTag(Integer.valueOf(position));

        return convertView;
    }


}
