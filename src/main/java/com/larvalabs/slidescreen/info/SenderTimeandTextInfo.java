/*
 * Record of a sender name, a date and one line of text that builds a SenderTimeAndTextItemView and
 * round-trips through a Parcel in sender, date, text order.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.item.SenderTimeAndTextItemView;

import java.util.Date;

/**
 * Holds information for an item that has a sender (a name of type String), a date and a single line of text.
 */
public class SenderTimeandTextInfo extends InfoData {

    public String sender;
    public Date date;
    public String text;

    public SenderTimeandTextInfo() {

    }

    public SenderTimeandTextInfo(String id, long timestamp, String intentURI, String sender, Date date, String text) {
        super(id, timestamp, intentURI);
        this.sender = sender;
        this.date = date;
        this.text = text;
    }

    public ItemView makeItemView(Context context) {
        return new SenderTimeAndTextItemView(context, this);
    }

    public void writeExtrasToParcel(Parcel out, int flags) {
        out.writeString(sender);
        // date must be non-null since its millis are written; reading rebuilds it as a new Date.
        out.writeLong(date.getTime());
        out.writeString(text);
    }

    public void readExtrasFromParcel(Parcel in) {
        sender = in.readString();
        date = new Date(in.readLong());
        text = in.readString();
    }

}
