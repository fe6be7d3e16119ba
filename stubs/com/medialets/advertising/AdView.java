/*
 * Stand-in for the Medialets SDK's AdView (ad service): an empty view.
 */
package com.medialets.advertising;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public int width;
    public int height;
    public String slotName;

    public AdView(Context context) {
        super(context);
    }
}
