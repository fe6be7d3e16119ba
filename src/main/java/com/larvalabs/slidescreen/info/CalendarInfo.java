/*
 * Calendar event record that the display turns into a CalendarItemView and that round-trips
 * through a Parcel. The title is turned into an empty string when null, both on construction and
 * on read, so it is non-null after either. Equality is the base id check plus identical, which
 * compares title, start date and end date. Parcel write and read must keep the same field order.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.CalendarItemView;
import com.larvalabs.slidescreen.item.ItemView;

import java.util.Date;

/**
 * Holds information for a single calendar event.
 */
public class CalendarInfo extends InfoData {

    public String eventID;
    public String title;
    public Date date;
    public boolean allDay;
    public Date endDate;
    public String calendar;

    public String toString() {
        return "("+title+", "+date+", "+calendar+")";
    }

    public CalendarInfo() {

    }

    public boolean identical(InfoData data) {
        CalendarInfo other = (CalendarInfo) data;
        // Requires date and endDate to be set on both objects, since equals is called on them
        // directly.
        return this.title.equals(other.title) && this.date.equals(other.date) && this.endDate.equals(other.endDate);
    }

    public int hashCode() {
        // A null title hashes as the empty string, but date must be non-null.
        return (this.title != null ? this.title.hashCode() : "".hashCode()) * 31 + date.hashCode();
    }


    public CalendarInfo(String id, String eventId, long timestamp, String intentURI, String title, Date date, Date endDate, boolean allDay, String calendar) {
        super(id, timestamp, intentURI);
        this.eventID = eventId;
        this.title = title == null ? "" : title;
        this.date = date;
        this.endDate = endDate;
        this.allDay = allDay;
        this.calendar = calendar;
    }

    public ItemView makeItemView(Context context) {
        return new CalendarItemView(context, this);
    }

    public void writeExtrasToParcel(Parcel out, int flags) {
        out.writeString(eventID);
        out.writeString(title);
        out.writeString(calendar);
        // Both dates are stored as epoch millis, so both must be non-null here, and they come back
        // as new Date objects.
        out.writeLong(date.getTime());
        out.writeLong(endDate.getTime());
        out.writeInt(allDay ? 1 : 0);
    }

    public void readExtrasFromParcel(Parcel in) {
        eventID = in.readString();
        title = in.readString();
        if (title == null) title = "";
        calendar = in.readString();
        date = new Date(in.readLong());
        endDate = new Date(in.readLong());
        // Any non-zero int reads as true, matching the 1 or 0 written above.
        allDay = in.readInt() == 0 ? false : true;
    }
}
