/*
 * Holds one short post (author title, date, text, profile image URL) as an InfoData item drawn by
 * TwitterItemView. The extras methods carry the fields through a Parcel in a fixed order. The mini
 * reader getters expose the text, the author handle with an "@" prefix, the id as the full URL and
 * the profile image as the header.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.item.TwitterItemView;

import java.util.Date;

public class TwitterInfo extends InfoData {

    public static final String NEED_SETTINGS_ID = ItemView.ID_SETTINGS_NEEDED;

    public String title;
    public Date date;
    public String text;
    public String profileImageUrl;

    public TwitterInfo() {
        super();
    }

    public TwitterInfo(String id, long priority, String intentID, String title, Date date, String text,
                       String profileImageUrl) {
        super(id, priority, intentID);
        this.title = title;
        this.date = date;
        this.text = text;
        this.profileImageUrl = profileImageUrl;
    }

    public ItemView makeItemView(Context context) {
        return new TwitterItemView(context, this);
    }

    public void writeExtrasToParcel(Parcel parcel, int flags) {
        parcel.writeString(title);
        parcel.writeLong(date.getTime());
        // The text travels as raw bytes in the platform default charset behind an explicit length,
        // so the reader can size the array that readByteArray fills. Both sides use the default
        // charset, and date must be non-null because it goes as epoch millis.
        byte[] textbytes = text.getBytes();
        parcel.writeInt(textbytes.length);
        parcel.writeByteArray(textbytes);
        parcel.writeString(profileImageUrl);
    }

    public void readExtrasFromParcel(Parcel parcel) {
        title = parcel.readString();
        date = new Date(parcel.readLong());
        int textLength = parcel.readInt();
        byte[] textbytes = new byte[textLength];
        parcel.readByteArray(textbytes);
        text = new String(textbytes);

        profileImageUrl = parcel.readString();
    }

    @Override
    public boolean identical(InfoData otherData) {
        TwitterInfo otherTwitterInfo = (TwitterInfo) otherData;
        // Items match when their titles match, so a post with changed text but the same title
        // still counts as identical.
        return title.equals(otherTwitterInfo.title);
    }

    @Override
    public String getMiniReaderText() {
        return text;
    }

    @Override
    public String getMiniReaderTitle() {
        return "@" + getScreenName();
    }

    /**
     * The title without the arrow that marks a mention on the home screen.
     */
    public String getScreenName() {
        return title.startsWith("\u2196") ? title.substring(1) : title;
    }

    @Override
    public String getMiniReaderFullURL() {
        // The id doubles as the post's full URL.
        return id;
    }

    @Override
    public String getHeaderImageURL() {
        return profileImageUrl;
    }

}
