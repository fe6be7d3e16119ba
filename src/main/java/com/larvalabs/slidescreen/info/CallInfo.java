/*
 * Call record that builds a CallItemView and writes title, date as epoch millis, and number to a
 * Parcel, reading them back in that same order.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.CallItemView;
import com.larvalabs.slidescreen.item.ItemView;

import java.util.Date;

/**
 * Holds information for a single call.
 */
public class CallInfo extends InfoData {

    public String title;
    public String number;
    public Date date;

    public CallInfo() {

    }


    public CallInfo(String id, long timestamp, String intentURI, String title, Date date, String number) {
        super(id, timestamp, intentURI);
        this.title = title;
        this.date = date;
        this.number = number;
    }

    public ItemView makeItemView(Context context) {
        return new CallItemView(context, this);
    }

    public void writeExtrasToParcel(Parcel out, int flags) {
        out.writeString(title);
        // date must be non-null; on read it is rebuilt as a new Date from the stored millis.
        out.writeLong(date.getTime());
        out.writeString(number);
    }

    public void readExtrasFromParcel(Parcel in) {
        title = in.readString();
        date = new Date(in.readLong());
        number = in.readString();
    }
}
