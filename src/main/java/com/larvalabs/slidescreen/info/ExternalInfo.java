/*
 * Plugin-supplied item record with its own typeID, shown through ExternalItemView. getTypeID
 * returns the stored typeID instead of the class name used by the base. Items of this one class
 * can therefore fall under different type IDs. identical compares every field declared here with
 * null-safe equality. The Parcel form writes an intent count followed by each Intent.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.ExternalItemView;
import com.larvalabs.slidescreen.item.ItemView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds information for a single item supplied by an external plugin.
 */
public class ExternalInfo extends InfoData {

    public String title;
    public Date date;
    public String text;
    public String label;
    public boolean showAccountLabel;
    public List<Intent> intentUriList;
    public String typeID;


    public ExternalInfo() {

    }

    public boolean identical(InfoData info) {
        // Each field check passes when both sides are null or both are equal; for example, two
        // items with null labels and all other fields equal are identical.
        return this == info ||
                !(info == null || getClass() != info.getClass()) &&
                showAccountLabel == ((ExternalInfo) info).showAccountLabel &&
                !(date != null ? !date.equals(((ExternalInfo) info).date) : ((ExternalInfo) info).date != null) &&
                !(intentUriList != null ? !intentUriList.equals(((ExternalInfo) info).intentUriList) : ((ExternalInfo) info).intentUriList != null) &&
                !(label != null ? !label.equals(((ExternalInfo) info).label) : ((ExternalInfo) info).label != null) &&
                !(text != null ? !text.equals(((ExternalInfo) info).text) : ((ExternalInfo) info).text != null) &&
                !(title != null ? !title.equals(((ExternalInfo) info).title) : ((ExternalInfo) info).title != null) &&
                !(typeID != null ? !typeID.equals(((ExternalInfo) info).typeID) : ((ExternalInfo) info).typeID != null);
    }

    public ExternalInfo(String id, long timestamp, String intentURI, String typeID, String title, Date date, String text,
                        String label, boolean showAccountLabel, List<Intent> intentUriList) {
        super(id, timestamp, intentURI);
        this.typeID = typeID;
        this.title = title;
        this.date = date;
        this.text = text;
        this.label = label;
        this.showAccountLabel = showAccountLabel;
        this.intentUriList = intentUriList;
    }

    public String getTypeID() {
        return typeID;
    }

    public ItemView makeItemView(Context context) {
        return new ExternalItemView(context, this);
    }

    public void writeExtrasToParcel(Parcel out, int flags) {
        out.writeString(typeID);
        out.writeString(title);
        out.writeLong(date.getTime());
        out.writeString(text);
        out.writeString(label);
        out.writeInt(showAccountLabel ? 1 : 0);
        // A null list is written as count 0, and a count of 0 leaves the list untouched on read. A
        // fresh object therefore reads back null for both a null list and an empty one.
        if (intentUriList != null) {
            out.writeInt(intentUriList.size());
            for (Intent intent : intentUriList) {
                out.writeParcelable(intent, 0);
            }
        } else {
            out.writeInt(0);
        }
    }

    public void readExtrasFromParcel(Parcel in) {
        typeID = in.readString();
        title = in.readString();
        date = new Date(in.readLong());
        text = in.readString();
        label = in.readString();
        showAccountLabel = in.readInt() == 1;
        int intentUriListLen = in.readInt();
        if (intentUriListLen > 0) {
            List<Intent> theList = new ArrayList<Intent>();
            for (int i=0;i<intentUriListLen;i++) {
                // Each Intent is read with this class's class loader, in the order written.
                theList.add((Intent)in.readParcelable(getClass().getClassLoader()));
            }
            intentUriList = theList;
        }
    }
}
