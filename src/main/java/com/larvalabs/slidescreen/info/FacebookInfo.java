/*
 * Facebook post record that builds a FacebookItemView. It feeds a mini reader with html as body,
 * actor name as title, permalink as full URL, profile image as header and an empty subtitle.
 * pendingComment is not set by either constructor, but it is carried through the Parcel between
 * liked and the counts, and the read order must mirror the write order exactly. Two posts with the
 * same id count as identical only when this one's html is non-null and equals the other's.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.FacebookItemView;
import com.larvalabs.slidescreen.item.ItemView;

import java.util.Date;

/**
 * Holds information for a single Facebook post.
 */
public class FacebookInfo extends InfoData {

    public String actorName;
    public Date date;
    public String text;
    public String html;
    public String postId;
    public String profileImageUrl;
    public String permalink;
    public boolean liked;
    public int likeCount;
    public int commentsCount;

    /**
     * Set by neither constructor here; reading from a Parcel fills it with whatever was written.
     */
    public String pendingComment;


    public FacebookInfo() {

    }

    public FacebookInfo(String id, long timestamp, String intentURI, String actorName, Date date, String text, String profileUrl, String permaLink, String html, String postId, boolean liked, int likeCount, int commentCount) {
        super(id, timestamp, intentURI);
        this.actorName = actorName;
        this.date = date;
        this.text = text;
        this.profileImageUrl = profileUrl;
        this.permalink = permaLink;
        this.html = html;
        this.postId = postId;
        this.liked = liked;
        this.likeCount = likeCount;
        this.commentsCount = commentCount;
    }

    public ItemView makeItemView(Context context) {
        return new FacebookItemView(context, this);
    }

    public void writeExtrasToParcel(Parcel out, int flags) {
        out.writeString(actorName);
        out.writeLong(date.getTime());
        out.writeString(text);

        out.writeString(profileImageUrl);
        out.writeString(permalink);
        out.writeString(html);

        out.writeString(postId);
        out.writeInt(liked ? 1 : 0);

        out.writeString(pendingComment);
        out.writeInt(likeCount);
        out.writeInt(commentsCount);
    }

    public void readExtrasFromParcel(Parcel in) {
        actorName = in.readString();
        date = new Date(in.readLong());
        text = in.readString();
        
        profileImageUrl = in.readString();
        permalink =  in.readString();
        html =  in.readString();

        postId = in.readString();
        liked = in.readInt() == 1;
		pendingComment = in.readString();
		likeCount = in.readInt();
		commentsCount = in.readInt();
    }
    
    @Override
    public boolean identical(InfoData data) {
    	FacebookInfo other = (FacebookInfo) data;
    	// With a null html on this side the result is false, so equals returns false even against
    	// an item with the same id.
    	return html != null ? html.equals(other.html) : false;
    }
    
    public String getMiniReaderText(){
    	return this.html;
    }
    
    public String getMiniReaderTitle(){
    	return this.actorName;
    }
    
    public String getHeaderImageURL(){
    	return this.profileImageUrl;
    }
    
    public String getMiniReaderSubtitle(){
    	// Returns an empty string instead of the base class's null.
    	return "";
    }
    
    public String getMiniReaderFullURL(){
    	return permalink;
    }

    public static void main(String[] args) {
    }

}
