/*
 * Feed item record that keeps both the raw HTML body and a short plain-text preview built from it
 * at construction. The preview comes from Html.fromHtml, then the first MAX_PREVIEW_LENGTH
 * characters filtered by isPrintableChar, then a trim. Title, html and text go into the Parcel
 * through the Util byte-string helpers, the rest as plain values, and the read order mirrors the
 * write. The mini reader gets html as its text, title, source as subtitle and the id as its full
 * URL.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;
import android.text.Html;
import android.text.Spanned;

import com.larvalabs.slidescreen.item.GoogleReaderItemView;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.util.Util;

import java.util.Date;

/**
 * Holds information for a single Google Reader item.
 */
public class GoogleReaderInfo extends InfoData {

	public static final int MAX_PREVIEW_LENGTH = 100;


	/**
	 * Checked in isPrintableChar, so a char equal to this value is dropped from the preview.
	 */
	private final static int CHAR_UNDEFINED = 0xFFFF;

	public String title;
	public Date date;
	public String source;
	public String text;
	public String html;
	public String googleReaderId;
	/**
	 * read, shared and starred start false after construction; GoogleReaderGroupView sets read
	 * when an item is marked.
	 */
	public boolean read;
	public boolean shared;
	public boolean starred;

	public GoogleReaderInfo() {
	}

	public GoogleReaderInfo(String id, long timestamp, String intentURI, String googleReaderId, String title,
                            Date date, String source, String text) {
		super(id, timestamp, intentURI);
		this.googleReaderId = googleReaderId;
		this.title = title == null ? "(No Title)" : title;
		this.date = date;
		// A null title becomes "(No Title)", but source is trimmed, so it must be non-null.
		this.source = source.trim();
		this.html = text;
		// html keeps the original markup, while text holds the scrubbed preview of at most 100
		// characters.
		this.text = scrubHTMLString(text);
	}

	/**
	 * Converts the HTML to plain text with Android's fromHtml, then keeps only the first
	 * characters that isPrintableChar accepts.
	 */
	private String scrubHTMLString(String htmlString){
		Spanned name = Html.fromHtml(htmlString, null, null);
		String strip = stripGraphicChars(name);
		return strip.trim();
	}


	public boolean isPrintableChar( char c ) {
	    Character.UnicodeBlock block = Character.UnicodeBlock.of( c );
	    // A char passes when it is not an ISO control character, is not CHAR_UNDEFINED, belongs to
	    // a Unicode block, and that block is not Specials; for example, a tab fails as a control
	    // character.
	    return (!Character.isISOControl(c)) &&
	            c != CHAR_UNDEFINED &&
	            block != null &&
	            block != Character.UnicodeBlock.SPECIALS;
	}


	private String stripGraphicChars(Spanned fromHtml) {
		StringBuilder nameTruncator = new StringBuilder();
		// Only the first MAX_PREVIEW_LENGTH characters of the converted text are examined, so a
		// 250-character body gives at most 100 kept characters, fewer after filtering.
		for(int i = 0; i < Math.min(fromHtml.length(),MAX_PREVIEW_LENGTH); i++){
			char charAt = fromHtml.charAt(i);
			if(isPrintableChar(charAt)){
				nameTruncator.append(charAt);
			}
		}
		return nameTruncator.toString();
	}


	private void logSpans() {
	}



	public ItemView makeItemView(Context context) {
		return new GoogleReaderItemView(context, this);
	}

	public void writeExtrasToParcel(Parcel out, int flags) {
		out.writeString(googleReaderId);
		// title, html and text use the Util byte helpers, so readExtrasFromParcel must use
		// readStringAsBytes for those same three fields in the same positions.
		Util.writeStringToParcelAsBytes(out, title);
		out.writeLong(date.getTime());
		out.writeString(source);
		Util.writeStringToParcelAsBytes(out, html);
		Util.writeStringToParcelAsBytes(out, text);
		out.writeInt(read ? 1 : 0);
		// starred is written before shared and must be read back in that order.
		out.writeInt(starred ? 1 : 0);
		out.writeInt(shared ? 1 : 0);
	}

	public void readExtrasFromParcel(Parcel in) {
		googleReaderId = in.readString();
		title = Util.readStringAsBytes(in);
		date = new Date(in.readLong());
		source = in.readString();
		html = Util.readStringAsBytes(in);
		text = Util.readStringAsBytes(in);
		read = in.readInt() == 1;
		starred = in.readInt() == 1;
		shared = in.readInt() == 1;
	}

	public String getMiniReaderText() {
		return this.html;
	}

	public String getMiniReaderTitle() {
		return this.title;
	}

	public String getMiniReaderSubtitle() {
		return this.source;
	}

	public String getMiniReaderFullURL() {
		return this.id;
	}
}
