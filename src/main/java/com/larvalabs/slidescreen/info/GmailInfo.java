/*
 * Email thread record that builds a GmailItemView and round-trips through a Parcel. The
 * PRIORITYFLAG constants give the values 0 to 2 for priorityInboxFlag, which is written and read
 * as a plain int. identical compares only numMessages. A thread with the same id therefore counts
 * as changed when its message count differs, but not when only its text, subject or date change.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.GmailItemView;
import com.larvalabs.slidescreen.item.ItemView;

import java.util.Date;

/**
 * Holds information for a single email.
 */
public class GmailInfo extends InfoData {
    public static final int PRIORITYFLAG_NOTIMPORTANT = 2;
    public static final int PRIORITYFLAG_IMPORTANT = 1;
    public static final int PRIORITYFLAG_NORMAL = 0;

    public String sender;
    public Date date;
    public String text;
    public String subject;
    public int numMessages;
    public String account;
    public boolean showAccountLabel;
    public int priorityInboxFlag;


    public GmailInfo() {

    }
    public boolean identical(InfoData data) {
        GmailInfo other = (GmailInfo) data;
        return this.numMessages == other.numMessages;
    }

    public GmailInfo(String id, long timestamp, String intentURI, String sender, Date date, String text,
                     String subject, int numMessages, String account, boolean showAccountLabel, int priorityInboxFlag) {
        super(id, timestamp, intentURI);
        this.sender = sender;
        this.date = date;
        this.text = text;
        this.subject = subject;
        this.numMessages = numMessages;
        this.account = account;
        this.showAccountLabel = showAccountLabel;
        this.priorityInboxFlag = priorityInboxFlag;
    }

    public ItemView makeItemView(Context context) {
        return new GmailItemView(context, this);
    }

    public void writeExtrasToParcel(Parcel out, int flags) {
        out.writeString(sender);
        // date must be non-null. Booleans are written as 1 or 0 and read back as true only for 1.
        out.writeLong(date.getTime());
        out.writeString(text);
        out.writeString(subject);
        out.writeInt(numMessages);
        out.writeString(account);
        out.writeInt(showAccountLabel ? 1 : 0);
        out.writeInt(priorityInboxFlag);
    }

    public void readExtrasFromParcel(Parcel in) {
        sender = in.readString();
        date = new Date(in.readLong());
        text = in.readString();
        subject = in.readString();
        numMessages = in.readInt();
        account = in.readString();
        showAccountLabel = in.readInt() == 1;
        priorityInboxFlag = in.readInt();
    }


}
