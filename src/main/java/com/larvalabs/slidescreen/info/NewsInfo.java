/*
 * News headline record that builds a NewsItemView and gives the mini reader its text, title and
 * the id as full URL. It writes title, date, source and text to a Parcel in an order that the read
 * mirrors.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.item.NewsItemView;

import java.util.Date;

/**
 * Holds information for a single news headline.
 */
public class NewsInfo extends InfoData {

    public String title;
    public Date date;
    public String text;
    public String source;

    public NewsInfo() {

    }

    public NewsInfo(String id, long timestamp, String intentURI, String title, Date date, String source, String text) {
        super(id, timestamp, intentURI);
        // A null title becomes "(No Title)", while source is trimmed and so must be non-null.
        this.title = title == null ? "(No Title)" : title;
        this.date = date;
        this.source = source.trim();
        this.text = text;
    }

    public ItemView makeItemView(Context context) {
        return new NewsItemView(context, this);
    }

    public void writeExtrasToParcel(Parcel out, int flags) {
        out.writeString(title);
        // date must be non-null; it comes back as a new Date built from the epoch millis.
        out.writeLong(date.getTime());
        out.writeString(source);
        out.writeString(text);
    }

    public void readExtrasFromParcel(Parcel in) {
        title = in.readString();
        date = new Date(in.readLong());
        source = in.readString();
        text = in.readString();
    }

    public String getMiniReaderText(){
    	return this.text;
    }
    
    public String getMiniReaderTitle(){
    	return this.title;
    }
    
    public String getMiniReaderFullURL(){
    	return this.id;
    }
}
