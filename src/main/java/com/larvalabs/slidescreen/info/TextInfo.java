/*
 * Wraps a single text string as an InfoData item that TextItemView draws, and carries that string
 * through a Parcel as its only extra.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.item.TextItemView;

/**
 * Simple info data class for displaying text.
 */
public class TextInfo extends InfoData {

    public String text;

    public TextInfo(String id, long priority, String intentID, String text) {
        super(id, priority, intentID);
        this.text = text;
    }

    public ItemView makeItemView(Context context) {
        return new TextItemView(context, this);
    }

    public void writeExtrasToParcel(Parcel parcel, int flags) {
        // The text is the only extra, so readExtrasFromParcel reads back exactly one string.
        parcel.writeString(text);
    }

    public void readExtrasFromParcel(Parcel parcel) {
        text = parcel.readString();
    }
}
