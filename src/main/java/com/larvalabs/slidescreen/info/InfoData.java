package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.item.ItemView;

/**
 * Base class of all types of info data. Spawns appropriate views for each type. If there is no view, returns null
 * for the view so that no view is spawned.
 */
public class InfoData implements Parcelable {

    public String id;
    public long priority;
    public String intentID;

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof  InfoData)) {
            return false;
        }
        // We only check if the ID is the same. By default there is no other check.
        boolean idEqual = this.id.equals(((InfoData)o).id);
        // Now let subclasses that need it do an in-depth comparison if they like.
        return idEqual && identical((InfoData)o);
    }

    /**
     * Check if this infodata is identical to the other, only called when IDs are equal.
     *
     * By default this is assumed to hold (and implementations don't need to override); subclasses
     * override it when they need an in-depth comparison in addition to the ID comparison.
     */
    public boolean identical(InfoData data) {
        return true;
    }

    public InfoData() {

    }

    /**
     * Do not call with a null id.
     */
    public InfoData(String id, long priority, String intentID) {
        this.id = id;
        this.priority = priority;
        this.intentID = intentID;
    }

    public String getTypeID() {
        return this.getClass().getName();
    }

    public int describeContents() {
        return 0;
    }

    public ItemView makeItemView(Context context) {
        return null;
    }

    /**
     * Special case of item view creation used when only a subset of the information is shown.
     * Defaults to calling makeItemView.
     */
    public ItemView makeFilterItemView(Context context) {
        return makeItemView(context);
    }

    public void writeToParcel(Parcel out, int flags) {
        // The class name goes first so CREATOR can instantiate the right subclass; readFromParcel
        // therefore starts after it.
        out.writeString(getClass().getName());
        out.writeString(id);
        out.writeLong(priority);
        out.writeString(intentID);
        // Subclass fields follow the base fields, so subclass readers must consume them in the
        // same order.
        writeExtrasToParcel(out, flags);
    }

    public void writeExtrasToParcel(Parcel out, int flags) {
    }

    public void readFromParcel(Parcel in) {
        id = in.readString();
        priority = in.readLong();
        intentID = in.readString();
        readExtrasFromParcel(in);
    }

    public void readExtrasFromParcel(Parcel in) {
    }

    public static final Parcelable.Creator<InfoData> CREATOR
            = new Parcelable.Creator<InfoData>() {
        public InfoData createFromParcel(Parcel in) {
            InfoData item = null;
            try {
                String classString = in.readString();
                Class theClass = Class.forName(classString);
                // Relies on every subclass having a public no-arg constructor; otherwise the error
                // is logged and null is returned.
                item = (InfoData) theClass.newInstance();
                item.readFromParcel(in);
            } catch (ClassNotFoundException e) {
                Log.e(Constants.TAG_BASE, e.getMessage(), e);
            } catch (IllegalAccessException e) {
                Log.e(Constants.TAG_BASE, e.getMessage(), e);
            } catch (InstantiationException e) {
                Log.e(Constants.TAG_BASE, e.getMessage(), e);
            }
            // Null on any of the caught failures, so callers may receive null entries.
            return item;
        }

        public InfoData[] newArray(int size) {
            return new InfoData[size];
        }
    };

    public String getMiniReaderText(){
    	return null;
    }
    
    public String getMiniReaderTitle(){
    	return null;
    }
    
    public String getMiniReaderSubtitle(){
    	return null;
    }
    
    public String getMiniReaderFullURL(){
    	return null;
    }
    
    public String getHeaderImageURL() {
    	return null;
    }
}
