/*
 * Builds HTML for one Facebook post. The constructor turns the message into linked, HTML-encoded
 * markup; the add and set methods collect links, photos, comments and counts; either toHtml
 * variant then renders them into a page. toHtml() produces a styled page that loads a stylesheet
 * and a script from the app's assets and hides the likes and comments sections when their counts
 * are zero, while toHtml(String) produces a bare page. The static helpers are shared:
 * generateCommentHTMLFromJSON turns a comments JSON object into Comment objects and, like
 * toHtml(), renders them through generateCommentHTML.
 */
package com.larvalabs.slidescreen.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.service.FacebookService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns Facebook post info into a pretty HTML representation.
 */
public class FacebookPost {

    /**
     * Holds HTML, not raw text: the constructor stores linkify's output, so both toHtml methods
     * append it without escaping it again.
     */
    private String message;

    private String actor;

    private String permalink;

    private ArrayList<Link> links;

    private ArrayList<Photo> photos;

    private ArrayList<Comment> comments;

    /**
     * Like count; when it is 0, toHtml() hides the likes block and toHtml(String) leaves it out.
     */
    private int likes = 0;
    /**
     * The post's total comment count as given to setCommentsCount, which can be larger than
     * comments.size(); toHtml() prints it in the comment heading and hides the section when it is
     * 0.
     */
    private int commentsCount = 0;

    /**
     * Converts plain text to HTML: each run that Linkify.ALL recognises becomes an anchor, and
     * every other run is HTML-encoded.
     */
    public static String linkify(String text) {
        Util.debug("LINKIFY", "Before: " + text);
        Spannable span = new SpannableStringBuilder(text);
        Linkify.addLinks(span, Linkify.ALL);
        int start = 0, end;
        int limit = span.length();

        StringBuilder sb = new StringBuilder();

        // nextSpanTransition returns limit once no further URLSpan boundary exists, so every pass
        // moves start forward and the loop ends; empty text skips the loop and yields an empty
        // string. For the text Yup, then a web address, then OK, the runs are plain, anchored and
        // plain.
        while (start != limit) {
            end = span.nextSpanTransition(start, limit, URLSpan.class);
            boolean urlSet = false;
            URLSpan[] sp = span.getSpans(start, end, URLSpan.class);
            if (sp != null) {
                if (sp.length != 0) {
                    // Only the first span in the run is used, and its URL rather than the visible
                    // text becomes the href, so the two can differ, as when Linkify adds a scheme.
                    URLSpan spanUrl = sp[0];
                    String url = spanUrl.getURL();
                    sb.append("<a href=\"" + escape(url) + "\">" + escape(span.subSequence(start, end).toString()) + "</a>");
                    urlSet = true;
                }
            }
            if (!urlSet) {
                sb.append(escape(span.subSequence(start, end).toString()));
            }
            start = end;
        }
        String output = sb.toString();
        Util.debug("LINKIFY", "After:  " + output);
        return output;
    }

    /**
     * HTML-encodes markup characters such as < and & with TextUtils.htmlEncode; a null argument
     * returns null instead of throwing.
     */
    private static String escape(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    /**
     * One shared link; when addLink creates it, text is never null or empty because addLink falls
     * back to the URL.
     */
    private static class Link {

        String url;

        String text;

        String description;

        private Link(String url, String text, String description) {
            this.url = url;
            this.text = text;
            this.description = description;
        }

    }

    /**
     * One attached image: src is the image source, href is the link target around it, and caption
     * is null when absent; the private constructor means only code in FacebookPost creates one.
     */
    public static class Photo {

        String src;

        String caption;

        String href;

        private Photo(String src, String caption, String href) {
            this.src = src;
            this.caption = caption;
            this.href = href;
        }

    }

    /**
     * One comment; a null from stands for the viewer's own comment and is rendered as You.
     */
    public static class Comment {

        String from;

        String text;

        String photoURL;

        public Comment(String from, String text, String photoURL) {
            this.from = from;
            this.text = text;
            this.photoURL = photoURL;
        }

        /**
         * Take the bits of HTML from the FacebookItemView and surround with the appropriate comment line for me.
         * <p/>
         * <!-- 1 COMMENT -->
         * <div class="comment clearfix">
         * <img class="float_left" alt="Friends pic" src="<< PICTURE >>" />
         * <div class="comment_body">
         * <p class="author"><< NAME >> says:</p>
         * <p>echau vous git tout le temps</p>
         * </div>
         * </div>
         * <!-- / COMMENT -->
         */
        public void appendHtmlRep(StringBuilder html) {
            html.append("<!-- 1 COMMENT -->\n" +
                    "\t\t\t\t<div class=\"comment clearfix\">\n" +
                    "\t\t\t\t\t\n"
            );
            // The picture tag is left out when photoURL is null; comments built by
            // generateCommentHTMLFromJSON always have a picture URL.
            if (photoURL != null) {
                html.append("\t\t\t\t\t<img class=\"float_left\" alt=\"\" src=\"" + escape(photoURL) + "\" />\n" +
                        "\t\t\t\t\n");
            }
            // A null author gives You say:, while an empty author, as generateCommentHTMLFromJSON
            // produces when the from object is missing, gives just says: after the empty name.
            String saysString = "You say:";
            if (from != null) {
                saysString = escape(from) + " says:";
            }
            html.append("\t\t\t\t\t<div class=\"comment_body\">\n" +
                    "\t\t\t\t\t\t\t<p class=\"author\">" + saysString + "</p>\n" +
                    "\t\t\t\t\t\t\t<p>" + escape(text) + "</p>\n" +
                    "\t\t\t\t\t</div>\n" +
                    "\t\t\t\t\t\n" +
                    "\t\t\t\t</div>\n" +
                    "\t\t\t\t<!-- / COMMENT -->"
            );
        }
    }

    /**
     * Linkifies the message once here, so later renders reuse the stored HTML; the three lists
     * start empty and both counts start at 0.
     */
    public FacebookPost(String actor, String message, String permalink) {
        this.actor = actor;
        this.message = linkify(message);
        this.permalink = permalink;
        this.links = new ArrayList<Link>();
        this.photos = new ArrayList<Photo>();
        this.comments = new ArrayList<Comment>();
    }

    public void setCommentsCount(int count) {
        this.commentsCount = count;
    }

    public void setLikes(int count) {
        this.likes = count;
    }

    /**
     * Null or empty link text falls back to the URL so the anchor always has visible text; for
     * example, addLink(u, "", null) shows u.
     */
    public void addLink(String url, String text, String description) {
        if (text == null || text.length() == 0) {
            text = url;
        }
        links.add(new Link(url, text, description));
    }

    /**
     * An empty caption becomes null so neither renderer writes an empty caption block; a null
     * caption stays null.
     */
    public void addPhoto(String url, String caption, String href) {
        if (caption != null && caption.length() == 0) {
            caption = null;
        }
        photos.add(new Photo(url, caption, href));
    }

    public void addComment(String from, String text, String photoURL) {
        comments.add(new Comment(from, text, photoURL));
    }

    public void setPermalink(String permalink) {
        this.permalink = permalink;
    }

    /**
     * Renders a bare page: the escaped actor as title, the message paragraph, link and photo
     * paragraphs only when there are any, a likes line only when likes is above 0, and one
     * paragraph per comment.
     */
    public String toHtml(String apiKey) {
        StringBuilder html = new StringBuilder();
        html.append("<!-- HEADER -->\n" +
                "<html>\n" +
                "<head><title>" + escape(actor) + "</title></head>\n" +
                "<body>\n"
        );
        html.append("<!-- MESSAGE -->\n" +
                "<p>\n"
        );
        html.append(message + "\n");
        html.append("</p>\n");
        if (links.size() > 0) {
            html.append("<!-- LINKS -->\n" +
                    "<p>\n"
            );
            for (Link link : links) {
                html.append("<a href=\"" + escape(link.url) + "\">" + escape(link.text) + "</a>");
                if (link.description != null) {
                    html.append(" - " + escape(link.description));
                }
                html.append("<br>\n");
            }
            html.append("</p>\n");
        }
        if (photos.size() > 0) {
            html.append("<!-- PHOTOS -->\n");
            for (Photo photo : photos) {
                html.append("<p>\n");
                html.append("<a href=\"" + escape(photo.href) + "\"><img src=\"" + escape(photo.src) + "\"/></a><br>\n");
                if (photo.caption != null) {
                    html.append(escape(photo.caption) + "\n");
                }
                html.append("</p>\n");
            }
        }

        if (likes > 0) {
            String text = getLikeStringForLikeCount(likes);
            html.append("<p align=\"right\">\n");
            html.append(text + "\n");
            html.append("</p>\n");
        }
        for (Comment comment : comments) {
            html.append("<p>\n");
            // Inline form of each comment, with You standing in for a null author, instead of the
            // block markup from appendHtmlRep.
            html.append("<i>Comment from " + escape(comment.from != null ? comment.from : "You") + "</i>: " + escape(comment.text) + "\n");
            html.append("</p>\n");
        }


        html.append("</p>\n" +
                "</body>\n" +
                "</html>");
        return html.toString();
    }

    /**
     * Renders the styled page that uses style.css and facebook.js from the assets; the sections
     * follow in the order message, links, photos, likes, comments.
     */
    public String toHtml() {
        StringBuilder html = new StringBuilder();
        html.append(
                "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 TRANSITIONAL//EN\"\n" +
                        "\"http://www.w3.org/TR/xhtml1/dtd/xhtml1-transitional.dtd\">\n\n\n" +
                        "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                        "\t\n" +
                        "\t<head>\n" +
                        "\t\t<title>Facebook post</title>\n" +
                        "\t\t\n" +
                        "\t\t<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" />\n" +
                        "\t\t<meta http-equiv=\"Content-Language\" content=\"en-US\" />\n" +
                        "\t\t\n" +
                        "\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/facebookicons/style.css\" />\n" +
                        "\t\t<script type=\"text/javascript\" src=\"file:///android_asset/facebookicons/facebook.js\"></script>\n" +
                        "\t\t\n" +
                        "\t\t\n" +
                        "\t</head>\n" +
                        "\t<body>\n" +
                        "\t\t\n" +
                        "\t\t<!-- HEADER HERE -->\n" +
                        "\t\t\t\t<!-- ALEX SAMPLE PERSON / PICTURE -->\n" +
                        "\t\t\t\t\n" +
                        "\t\t<!-- /HEADER -->\n" +
                        "\t\t\n" +
                        "\t\t<div id=\"entry_body\">\n" +
                        "\t\t\t\n"
        );
        // The message block is skipped when message is null or empty; the message is already HTML
        // from linkify, so it is appended without escaping.
        if (message != null && message.length() > 0) {
            html.append("\t\t\t<!-- MAIN ENTRY TEXT -->\n" +
                    "\t\t\t<div id=\"entry\" class=\"section\">");
            html.append("<p>" + message + "</p>\n");
            html
                    .append("\t\t\t</div>\n" +
                            "\t\t\t<!-- / MAIN ENTRY TEXT -->");
        }
        if (links.size() > 0) {
            html.append("<!-- LINKS -->\n");
            for (Link link : links) {
                html
                        .append("\t\t\t<!-- ATTACHMENT TYPE: LINK -->\n" +
                                "\t\t\t<div class=\"section attachment link clearfix\">\n" +
                                "\t\t\t\t\t\t\t\t\n" +
                                "\t\t\t\t\t\t\t\t<!-- SHARED LINK -->");
                html.append("<p class=\"main_link\"><a href=\"" + escape(link.url) + "\">" + escape(link.text) + "</a></p>");
                if (link.description != null) {
                    html.append("<p>" + escape(link.description) + "</p>");
                }
                html.append("</div>\n" +
                        "\t\t\t<!-- / ATTACHMENT -->\n");
            }
        }
        if (photos.size() > 0) {
            html.append("<!-- PHOTOS -->\n");
            for (Photo photo : photos) {
                html.append("\t\t\t<!-- ATTACHMENT TYPE: IMAGE -->\n" +
                        "\t\t\t<div class=\"section attachment image clearfix\">");
                html.append("<div class=\"image_container\"><a href=\"" + escape(photo.href) + "\"><img alt=\"Description of the image\" src=\"" + escape(photo.src) + "\" /></a></div>");
                if (photo.caption != null) {
                    html.append(
                            "\t\t\t\t\t\t\t\t<!-- IMAGE DESCRIPTION -->\n" +
                                    "\t\t\t\t\t\t\t\t<div class=\"image_description\">\n" +
                                    "\t\t\t\t\t\t\t\t\t<p>" + escape(photo.caption) + "</p></div>\n"
                    );
                }
                html.append("</div>\n");
            }
        }

        // The likes block is always written and is then hidden through the page script's setHidden
        // when likes is 0, so an element with id likes exists in every page.
        String text = getLikeStringForLikeCount(likes);
        html
                .append("\t\t\t<!-- ATTACHMENT TYPE: LIKES -->\n" +
                        "\t\t\t<div id=\"likes\" class=\"section attachment likes clearfix\">\n" +
                        "\t\t\t\t"+ text +"\n" +
                        "\t\t\t</div>\n" +
                        "\t\t\t<!-- / LIKES -->\n");
        if (likes == 0) {
            html.append("<script type='text/javascript'>setHidden('likes');</script>");
        }

        int commentCount = comments.size();
        if (commentsCount == 0) {

        }
        // The comments section pairs commentsCount, the post's total, with the loaded list, so a
        // total of 5 with 2 loaded shows (5) Comments (Loading more...); with a total of 0 the
        // section is hidden the same way as the likes block.
        html.append("\t\t\t<!-- COMMENTS -->\n" +
                "\t\t\t<div id=\"comments\">\n" +
                "\t\t\t\t\n");
        generateCommentHTML(html, comments, commentsCount);
        html.append("\t\t\t</div>\n" +
                "\t\t\t<!-- /COMMENTS -->\n");
        if (commentsCount == 0) {
            html.append("<script type='text/javascript'>setHidden('comments');</script>");
        }


        html.append("\t\t</div>\n" +
                "\t\t\n" +
                "\t\t\n" +
                "\t</body>\n" +
                "\t\n" +
                "</html>");
        return html.toString();
    }

    /**
     * Wraps the count in a paragraph and uses singular wording only for 1: 1 gives 1 person likes
     * this., 3 gives 3 people like this., and 0 gives 0 people like this.
     */
    public static String getLikeStringForLikeCount(int likes) {
        return new StringBuilder().append("<p>").append(
                    (likes == 1) ? "1 person likes this." : (likes + " people like this.")
                ).append("</p>").toString();
    }

    /**
     * Parses a post's comments object: each entry in its data array becomes a Comment with the
     * author's name and a picture URL built from the author's id, and commentCount is set to the
     * array length. A missing comments object leaves commentCount unset here and gives a heading
     * of (0) Comments. Because the list size is passed as the total, this HTML never shows the
     * Loading marker.
     */
    public static FacebookService.FacebookCommentsResult generateCommentHTMLFromJSON(JSONObject fbObj) throws JSONException {
        StringBuilder html = new StringBuilder();
        JSONObject comments = fbObj.optJSONObject("comments");
        ArrayList<Comment> commentObjs = new ArrayList<Comment>();

        FacebookService.FacebookCommentsResult result = new FacebookService.FacebookCommentsResult();
        if (comments != null) {

            JSONArray data = comments.optJSONArray("data");
            result.commentCount = data.length();
            for (int j = 0; j < data.length(); j++) {
                JSONObject commentjson = data.getJSONObject(j);
                JSONObject from = commentjson.optJSONObject("from");
                String authorId = "";
                String author = "";
                // A comment without a from object is logged but kept, with an empty name and id,
                // so its picture URL carries no id.
                if (from == null) {
                    Log.e(Constants.TAG_SERVICE, "Null author in comment");
                } else {
                    authorId = from.optString("id");
                    author = from.optString("name");
                }
                String msg = commentjson.optString("message");
                Comment comment = new Comment(author, msg, "http://graph.facebook.com/" + authorId
                        + "/picture");
                commentObjs.add(comment);
            }

        }
        generateCommentHTML(html, commentObjs, commentObjs.size());
        result.html = html.toString();

        return result;
    }

    /**
     * Writes the comment heading and then each comment's block through appendHtmlRep; the Loading
     * marker appears only when totalCommentCount is larger than the list size. Both toHtml() and
     * generateCommentHTMLFromJSON use it, so their comment markup matches.
     */
    public static void generateCommentHTML(StringBuilder html, ArrayList<Comment> comments, int totalCommentCount) {
        String loadingStr = "";
        if (totalCommentCount > comments.size()) {
            loadingStr = "(Loading more...)";
        }
        html.append("\t\t\t\t<h2>(" + totalCommentCount + ") Comments " + loadingStr + "</h2>");
        for (Comment comment : comments) {
            comment.appendHtmlRep(html);
        }
    }

    /**
     * Prints linkify's result for a sample sentence that contains a web address.
     */
    public static void main(String[] args) {
        String text = "Yup http://test.com OK";
        String converted = linkify(text);
        System.out.println(converted);
    }
}
