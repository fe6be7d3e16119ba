/*
 * Shows one feed item at a time (a tweet, a Facebook post or a news article) under a horizontally
 * swipeable gallery of headers for every item the ReaderActivityAdapter supplies. The runtime
 * class of the InfoData passed in fixes the reader mode. That mode decides whether the body is
 * linkified tweet text with an optional embedded web preview, or HTML loaded into a WebView.
 * Moving the gallery only records the chosen item; the body is swapped by reloadDataIfNecessary on
 * finger lift, after a fling or after volume-key navigation. Menu actions change flags on the
 * current item and persist them through the Database, and the gallery position and profile image
 * cache survive configuration changes through ConfigState.
 */
package com.larvalabs.slidescreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.larvalabs.slidescreen.drawable.AnimatedDrawableView;
import com.larvalabs.slidescreen.drawable.IndeterminateProgress;
import com.larvalabs.slidescreen.info.FacebookInfo;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.TwitterInfo;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.service.FacebookService;
import com.larvalabs.slidescreen.service.GoogleReaderService;
import com.larvalabs.slidescreen.service.TwitterService;
import com.larvalabs.slidescreen.service.TwitterUtils;
import com.larvalabs.slidescreen.ui.ReaderActivityAdapter;
import com.larvalabs.slidescreen.ui.ResizingTextView;
import com.larvalabs.slidescreen.util.Base64;
import com.larvalabs.slidescreen.util.FacebookPost;
import com.larvalabs.slidescreen.util.HashCache;
import com.larvalabs.slidescreen.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The body always shows data, while lastSelectedData follows the gallery selection; the two differ
 * while the user is still dragging, and reloadDataIfNecessary makes them equal again.
 */
public class ReaderActivity extends Activity {
    private static final int ID_IMAGEVIEW = 1000;

    /**
     * Base URL given to loadDataWithBaseURL for article HTML; the WebView client compares page
     * URLs with it to recognise the locally built content and keep it loading in place.
     */
    public static final String FAKE_URL = "fake://url";
    /**
     * Intent extra key that must hold the InfoData to open; when there is no saved state, onCreate
     * reads it through getIntent().getExtras() without a null check, so a missing extras bundle
     * throws.
     */
    public static final String CONTENT_DATA_OBJ = "dataObj";

    private Gallery titleGallery;
    /**
     * Created only outside Twitter mode, so it is null whenever readerMode is TWITTER.
     */
    public WebView webview;
    /**
     * Twitter mode only: a vertical stack holding the tweet text and, while a link is previewed,
     * the progress separator and preview WebView under it.
     */
    private LinearLayout tweetLayout;
    private TextView textview;
    private Database database;
    private InfoData data;
    /**
     * Item most recently picked in the gallery; it becomes data only in reloadDataIfNecessary,
     * which compares the two by reference.
     */
    private InfoData lastSelectedData;
    /**
     * Fixed once in onCreate from the class of the first item shown; later items from the gallery
     * are cast on the assumption that they share that mode.
     */
    private ReaderMode readerMode;
    /**
     * Read from the Twitter preferences; when false, no link is previewed and every tapped link
     * opens in the browser.
     */
    private boolean webPreviewEnabled;
    /**
     * Assigned when the comment dialog is first built in onCreateDialog; postDialogListener reads
     * from it, so it is non-null whenever that listener runs.
     */
    private EditText commentEditText;

    private ReaderActivityAdapter dataAdapter;
    /**
     * Bundle key for the displayed InfoData, written as a Parcelable in onSaveInstanceState.
     */
    private static final String SISKEY_CURRENTOBJ = "currentDataObj";
    /**
     * Bundle key for the adapter's row ID list; its presence is what tells onCreate to rebuild
     * from saved state instead of from the intent.
     */
    private static final String SISKEY_ROWIDS = "rowIdList";
    private HeaderAdapter headerAdapter;
    /**
     * When true, the article WebView gets a black background and the readercolors raw resource is
     * put in front of the article HTML.
     */
    public boolean recolorContent;
    /**
     * Starts true and is set true again when a page with FAKE_URL starts; loadOriginalContent adds
     * the colour stylesheet only while both this and recolorContent are true.
     */
    private boolean showingLoadedContent = true;
    public boolean useSingleColumn;
    /**
     * Pixel height of every gallery header, set in onCreate from the mode: 60 scaled units for
     * Twitter and Facebook, 100 for news.
     */
    private int headerHeight;
    private WebView previewWebView;
    /**
     * Thin bar between tweet text and preview that draws the preview page's load progress.
     */
    private PreviewProgressSeparator previewWebviewSeparator;
    /**
     * URLs found in the current tweet text; the first one is previewed by default.
     */
    private List<TwitterUtils.URLSpanLocation> tweetUrls;
    private TwitterUtils.URLSpanLocation currentPreviewedURL;
    private ScrollView tweetScrollView;
    private Button backButton;
    private Button nextButton;
    /**
     * Profile images keyed by URL, handed to the next activity instance across configuration
     * changes so headers need not download them again.
     */
    private HashCache<String, Bitmap> profileCache;
    /**
     * Profile images are fetched scaled to at most this width and maxProfileImageHeight, both 40
     * scaled pixels.
     */
    private int maxProfileImageWidth;
    private int maxProfileImageHeight;
    /**
     * Managed dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_POST_COMMENT = 1;
    /**
     * Positive-button handler of the post-comment dialog: it queues the comment on the item for
     * upload and shows a local copy in the page straight away.
     */
    private DialogInterface.OnClickListener postDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String comment = commentEditText.getText().toString();
            // A blank comment does nothing apart from a debug log, and the dialog still closes.
            if (comment != null && !comment.equals("")) {
                // The Post Comment menu entry exists only in Facebook mode, so data is a
                // FacebookInfo here.
                FacebookInfo fdata = (FacebookInfo) data;
                // Set before saving so that the pending comment is part of the record that
                // saveDataAndTriggerUpdate writes and flags for the service.
                fdata.pendingComment = comment;
                Util.debug("Triggering reload with pending comment: " + comment);

                saveDataAndTriggerUpdate();

                GoogleAnalyticsTracker.getInstance().trackPageView("Facebook_PostComment");
                // Show a message
                Toast toast = Toast.makeText(ReaderActivity.this, "Posting to Facebook.", Toast.LENGTH_SHORT);
                toast.show();

                // Add a dummy copy of the comment to the end of the comment list.
                FacebookPost.Comment newComment = new FacebookPost.Comment(null, comment, null);
                StringBuilder commentHtml = new StringBuilder();
                newComment.appendHtmlRep(commentHtml);
                // The HTML is Base64-encoded so any quotes or newlines in the comment cannot break
                // the JavaScript string literal; addToContentInContainer, decode64 and utf8_decode
                // must be defined by the loaded page.
                webview.loadUrl("javascript:addToContentInContainer('comments',utf8_decode(decode64('" + Base64.encodeBytes(commentHtml.toString().getBytes()) + "')));");
            } else {
                Util.debug("Comment was empty, cancelling.");
            }
        }
    };
    /**
     * Set by a fling or a volume key so that the next selection callback reloads the body at once
     * instead of waiting for a touch-up.
     */
    private boolean reloadHeaderImmediatelyOnSelection;
    /**
     * Cleared each time a new link is previewed and set on the first touch, so redirects the page
     * makes by itself load inside the preview while links the user follows open in the browser.
     */
    private boolean userHasTouchedPreviewWebview;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style is a shared singleton built from display metrics; it has to exist before any of
        // the scaled sizes below are computed.
        if (Style.getStyle() == null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Style.createStyle(this, dm);
        }
        // Non-null only when the activity is rebuilt after a configuration change, carrying the
        // ConfigState returned by onRetainNonConfigurationInstance.
        ConfigState lastConfigState = (ConfigState) getLastNonConfigurationInstance();
        if (lastConfigState != null && lastConfigState.imageCache != null) {
            profileCache = lastConfigState.imageCache;
        } else {
            profileCache = new HashCache<>();
        }
        database = Database.getDatabase(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Both settings default here: recolouring on, single-column layout off.
        recolorContent = preferences.getBoolean(GoogleReaderService.SETTING_READER_RECOLOR_CONTENT, true);
        useSingleColumn = preferences.getBoolean(GoogleReaderService.SETTING_READER_SINGLE_COLUMN, false);
        // For example, a scaleFactor of 1.5 gives 60 by 60 pixel profile images.
        maxProfileImageHeight = (int) (40 * Style.getStyle().scaleFactor);
        maxProfileImageWidth = maxProfileImageHeight;
        // Check to see if we should load data from a saved instance, or the intent
        if (savedInstanceState != null && savedInstanceState.containsKey(ReaderActivity.SISKEY_ROWIDS)) {
            Util.debug(Constants.TAG_BASE, "*** Loading data from saved list of row IDs");
            data = (InfoData) savedInstanceState.get(ReaderActivity.SISKEY_CURRENTOBJ);
            ArrayList<Long> rowIds = (ArrayList<Long>) savedInstanceState.get(ReaderActivity.SISKEY_ROWIDS);
            dataAdapter = new ReaderActivityAdapter(this, database, data, rowIds);
        } else {
            Util.debug(Constants.TAG_BASE, "*** Loading data from scratch.");
            // With no saved state, the adapter builds its own list around the item passed in
            // through the intent.
            data = (InfoData) getIntent().getExtras().get(CONTENT_DATA_OBJ);
            dataAdapter = new ReaderActivityAdapter(this, database, data);
            Util.debug(Constants.TAG_BASE, "Reader activity loading index " + dataAdapter.getIndexForItemId(data.id));
        }
        // Exact class equality is used, not instanceof, so any InfoData class other than these two
        // (including their subclasses) is shown in NEWS mode.
        if (data.getClass().equals(TwitterInfo.class)) {
            readerMode = ReaderMode.TWITTER;
            headerHeight = Style.getStyle().scale(60);
        } else if (data.getClass().equals(FacebookInfo.class)) {
            readerMode = ReaderMode.FACEBOOK;
            headerHeight = Style.getStyle().scale(60);
        } else {
            readerMode = ReaderMode.NEWS;
            headerHeight = Style.getStyle().scale(100);
        }
        // Window features must be requested before setContentView, which is why the content view
        // is only set at the end of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        PreferencesActivity.requestStatusBarChange(getWindow(), this, false);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // A fling keeps only its direction, at a speed of 10, and drops vertical speed, so the
        // gallery barely moves past the next header; the flag makes the resulting selection reload
        // the body.
        titleGallery = new Gallery(this) {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                reloadHeaderImmediatelyOnSelection = true;
                return super.onFling(e1, e2, Math.signum(velocityX) * 10, 0);
            }
        };
        headerAdapter = new HeaderAdapter(this, dataAdapter);
        titleGallery.setAdapter(headerAdapter);
        titleGallery.setSpacing(1);
        titleGallery.setBackgroundColor(Color.BLACK);
        titleGallery.setUnselectedAlpha(0.5f);
        // With callbacks off during a fling, onItemSelected fires once when the fling settles
        // instead of once for each header passed.
        titleGallery.setCallbackDuringFling(false);
        titleGallery.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only records the choice; unless a fling or volume key set the flag, the body is
                // reloaded later by the touch listener on ACTION_UP.
                lastSelectedData = (InfoData) dataAdapter.getItem(position);
                if (reloadHeaderImmediatelyOnSelection) {
                    reloadDataIfNecessary();
                    reloadHeaderImmediatelyOnSelection = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Returning false leaves the event to the gallery, so dragging still works; the reload
        // only piggybacks on the finger lift.
        titleGallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        reloadDataIfNecessary();
                        break;

                }
                return false;
            }
        });
        titleGallery.setHorizontalFadingEdgeEnabled(false);
        // If we're recreating this activity after a configuration change, set the data idx back
        if (lastConfigState != null) {
            Util.debug(Constants.TAG_BASE, "Setting selected index from last config: " + lastConfigState.selectedIndex);
            titleGallery.setSelection(lastConfigState.selectedIndex);
        } else {
            titleGallery.setSelection(dataAdapter.getIndexForItemId(data.id));
        }
        layout.addView(titleGallery, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        webPreviewEnabled = TwitterService.isWebPreviewEnabled(preferences);
        Util.debug("Web preview enabled: " + webPreviewEnabled);
        View line = new View(this);
        line.setBackgroundColor(Color.parseColor("#4f4f4d"));
        // The divider is ceil(scaleFactor) pixels tall, so a 1.5 scale gives 2 pixels and never
        // less than 1.
        layout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) Math.ceil(Style.getStyle().scaleFactor)));
        // Twitter mode puts the tweet text in a scroll view; previewUrl later adds or removes the
        // separator and preview WebView beneath the text.
        if (readerMode == ReaderMode.TWITTER) {
            tweetScrollView = new ScrollView(this);
            tweetLayout = new LinearLayout(this);
            tweetLayout.setOrientation(LinearLayout.VERTICAL);
            tweetScrollView.addView(tweetLayout);
            textview = new TextView(this);

            // Ten scaled pixels of padding, doubled at the bottom to leave a gap above the preview
            // separator.
            int textViewPadding = (int) (10 * Style.getStyle().scaleFactor);
            textview.setPadding(textViewPadding, textViewPadding, textViewPadding, textViewPadding * 2);
            textview.setBackgroundColor(Color.BLACK);
            textview.setTextColor(Color.WHITE);
            textview.setTypeface(Style.getStyle().font.getTypeface());
            if (Style.getStyle().isHighDPI()) {
                textview.setTextSize(30);
            } else {
                textview.setTextSize(30);
            }
            textview.setGravity(Gravity.RIGHT);
            textview.setTextColor(Color.argb(255, 0xaa, 0xaa, 0xaa));
            textview.setLinkTextColor(Color.WHITE);
            // Weight 1 and full width, with right-aligned text.
            tweetLayout.addView(textview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            previewWebviewSeparator = new PreviewProgressSeparator(this);
            previewWebView = new WebView(this);
            previewWebView.getSettings().setJavaScriptEnabled(true);
            previewWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            // The preview WebView drives the same header progress view as the article WebView
            // through showProgress and stopProgress.
            previewWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    showProgress();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    stopProgress();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Util.debug("Trying to load " + url);
                    boolean retVal;
                    // super returns false here, which lets the preview WebView follow the
                    // navigation itself; returning true after a touch cancels it in the WebView
                    // and opens the browser instead.
                    if (userHasTouchedPreviewWebview) {
                        openInBrowser(url);
                        retVal = true;
                    } else {
                        retVal = super.shouldOverrideUrlLoading(view, url);
                    }
                    return retVal;
                }
            });
            // Progress values run from 0 to 100 and are passed straight to the separator bar.
            previewWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    previewWebviewSeparator.setProgress(newProgress);
                    super.onProgressChanged(view, newProgress);
                }
            });
            // Returning false keeps scrolling and link taps working while the touch is recorded.
            previewWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Util.debug("Webview onTouch");
                    userHasTouchedPreviewWebview = true;
                    return false;
                }
            });
            layout.addView(tweetScrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            // Article and Facebook mode: the whole body is one WebView that fills the space left
            // under the gallery.
            webview = new WebView(this);
            webview.setVerticalFadingEdgeEnabled(true);
            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setPluginsEnabled(true);
            // Black only when recolouring, to match the dark stylesheet put in front of the
            // article HTML.
            if (recolorContent) webview.setBackgroundColor(Color.BLACK);
            webview.getSettings().setJavaScriptEnabled(true);
            // Single column reflows text to the screen width, so zoom controls are turned off with
            // it.
            if (useSingleColumn) {
                webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                webview.getSettings().setBuiltInZoomControls(false);
            }
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    stopProgress();
                    if (readerMode == ReaderMode.FACEBOOK) {
                        FacebookInfo fdata = (FacebookInfo) data;
                        updateLikeField(fdata.likeCount);
                    }
                    triggerCommentsReload();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Util.debug("Loading URL: " + url);
                    showProgress();
                    // Only the page built by loadOriginalContent uses FAKE_URL as its address.
                    if (url.equals(FAKE_URL)) {
                        Util.debug("Page started for initial content, setting column renderer");
                        showingLoadedContent = true;
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Util.debug(Constants.TAG_BASE, "Trying to load " + url);
                    boolean retVal;
                    // Any address other than FAKE_URL or one starting with "file" (checked
                    // case-insensitively) opens the system browser, and returning true keeps the
                    // reader page in place.
                    if (!url.equals(FAKE_URL) && !url.toLowerCase().startsWith("file")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(url));
                        startActivity(browserIntent);
                        retVal = true;
                    } else {
                        retVal = false;
                    }
                    return retVal;
                }

                @Override
                public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                    // Returning true for the Back key stops the WebView from using it for its own
                    // history, so Back reaches the activity and leaves the reader.
                    return event.getKeyCode() == KeyEvent.KEYCODE_BACK ? true : super.shouldOverrideKeyEvent(view, event);
                }
            });
            Util.debug("Current layout algo: " + webview.getSettings().getLayoutAlgorithm());
            Util.debug("Current serif font: " + webview.getSettings().getSerifFontFamily());
            Util.debug("Current scale: " + webview.getScale());
            layout.addView(webview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // Fills in the first body before the layout is attached; in news mode this can also mark
        // the item read.
        loadInfo(data, null);
        setContentView(layout);
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it.
     */
    private void openInBrowser(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Re-fetches the Facebook comments on a background thread and changes the page only on the UI
     * thread, because WebView calls must happen there.
     */
    private void triggerCommentsReload() {
        if (readerMode == ReaderMode.FACEBOOK) {
            AsyncTask commentsLoader = new AsyncTask() {

                @Override
                protected Object doInBackground(Object... params) {

                    try {
                        Util.debug("Retrieving current comments for entry...");
                        FacebookInfo fdata = (FacebookInfo) data;
                        // Network call, so it runs in doInBackground; its IOException is caught
                        // below.
                        FacebookService.FacebookCommentsResult currentComments = FacebookService.getLatestCommentsHTML(ReaderActivity.this, fdata.postId);
                        // The page is only rewritten when the comment count changed: stored 3 and
                        // fetched 3 leaves the page alone, fetched 5 replaces the comments block,
                        // and fetched 0 or no result hides it.
                        if (currentComments != null && currentComments.commentCount > 0 && currentComments.commentCount != fdata.commentsCount) {
                            // There are comments, so replace the old comments (if any) with the new ones.
                            Util.debug("Replacing new comments in HTML Facebook view.");
                            // The comments HTML is passed as base64-encoded UTF-8 bytes and decoded with utf8_decode in JS.
                            final String commentsScript = "javascript:(function() { var container = document.getElementById('comments');\n" +
                                    "container.innerHTML = utf8_decode( decode64('" + Base64.encodeBytes(currentComments.html.getBytes("UTF8")) + "'));\n" +
                                    "})()";
                            // The WebView is only driven from the UI thread.
                            runOnUiThread(new Runnable() {
                                // The container is made visible before its HTML is replaced, so a
                                // block hidden earlier shows the new comments.
                                public void run() {
                                    webview.loadUrl("javascript:setVisible('comments');");
                                    webview.loadUrl(commentsScript);
                                }
                            });
                        } else if (currentComments == null || currentComments.commentCount == 0) {
                            Util.debug("No comments found for currently displayed post.");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    webview.loadUrl("javascript:setHidden('comments');");
                                }
                            });
                        }
                    } catch (IOException e) {
                        // On a network failure the page keeps whatever comments it already showed.
                        Log.e(Constants.TAG_BASE, "Error loading latest comments: " + e.getMessage(), e);
                    }
                    return null;
                }
            };
            commentsLoader.execute();
        }
    }

    /**
     * A count of 0 hides the likes block; any other count shows it with the text from
     * FacebookPost, Base64-encoded so it can be embedded in the script.
     */
    private void updateLikeField(int likeCount) {
        Util.debug("Total like count now " + likeCount);
        if (likeCount == 0) {
            webview.loadUrl("javascript:setHidden('likes');");
        } else {
            webview.loadUrl("javascript:setVisible('likes');");
            webview.loadUrl("javascript:replaceContentInContainer('likes', decode64('" + Base64.encodeBytes(FacebookPost.getLikeStringForLikeCount(likeCount).getBytes()) + "'));");
        }
    }

    /**
     * Only the row IDs and the current item are saved; the gallery index is worked out again from
     * them in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Util.debug(Constants.TAG_BASE, "*** Saving reader activity instance state");
        outState.putSerializable(ReaderActivity.SISKEY_ROWIDS, dataAdapter.getAllRowIDs());
        outState.putParcelable(ReaderActivity.SISKEY_CURRENTOBJ, data);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        profileCache.destroy();
    }

    /**
     * The Activity calls this once per dialog id and reuses the result, so onOptionsItemSelected
     * clears commentEditText before each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Util.debug("--> onCreateDialog");
        Dialog dialog = null;
        switch (id) {
            case DIALOG_POST_COMMENT:
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle("Post Comment");
                adb.setIcon(R.drawable.icon_facebook);
                commentEditText = new EditText(this);
                commentEditText.setPadding(16, 4, 16, 4);
                commentEditText.setSingleLine(false);
                commentEditText.setLines(6);
                commentEditText.setGravity(Gravity.TOP);
                // ORs in sentence capitalisation so the input type the EditText already has is
                // kept.
                commentEditText.setInputType(commentEditText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                commentEditText.setId(DIALOG_EDIT_TEXT_ID);
                adb.setView(commentEditText);
                adb.setPositiveButton("Post", postDialogListener);
                adb.setNegativeButton("Cancel", null);
                dialog = adb.create();
                final Dialog thedialog = dialog;
                // The soft keyboard is forced open as soon as the text box gets focus, so typing
                // can start without tapping it first.
                commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) thedialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                });
                break;
        }
        if (dialog != null) dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Shared view id for the comment box and the edit box built by createWriteNameDialogLayout.
     */
    private static final int DIALOG_EDIT_TEXT_ID = 100;

    /**
     * Builds a padded layout around a six-line, top-aligned multi-line text box at text size 12.
     */
    private ViewGroup createWriteNameDialogLayout() {
        LinearLayout ll = new LinearLayout(this);
        ll.setPadding(16, 4, 16, 4);
        LinearLayout.LayoutParams editparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        EditText editText = new EditText(this);
        editText.setLayoutParams(editparams);
        editText.setSingleLine(false);
        editText.setLines(6);
        editText.setTextSize(12);
        editText.setGravity(Gravity.TOP);
        editText.setId(DIALOG_EDIT_TEXT_ID);
        ll.addView(editText);
        return ll;
    }

    /**
     * Reference comparison: the body reloads only when the gallery holds a different item object
     * from the one shown.
     */
    private void reloadDataIfNecessary() {
        if (data != lastSelectedData) {
            data = lastSelectedData;
            loadInfo(data, null);
        }
    }

    /**
     * Builds a new header each time; its profile image comes from the cache or arrives later from
     * a download.
     */
    private LinearLayout makeHeaderLayout(InfoData data) {
        HeaderLayout headerLayout = new HeaderLayout(this);
        headerLayout.getTitle().setText(data.getMiniReaderTitle());
        headerLayout.getSubtitle().setText(data.getMiniReaderSubtitle());
        setProfileImage(null, data.getHeaderImageURL(), headerLayout.getProfilePicImageView());
        return headerLayout;
    }

    /**
     * Twitter mode rebuilds the linkified text and preview; other modes reload the HTML body,
     * first marking news items read when automatic marking is turned on.
     */
    private void loadInfo(InfoData data, ConfigState lastConfigState) {
        if (readerMode == ReaderMode.TWITTER) {
            // Load the tweet text and linkify
            String text = data.getMiniReaderText();
            // Passing null highlights the tweet's first URL, matching the default preview chosen
            // below.
            SpannableString linkedSpan = getSpannedString(text, null);
            textview.setText(linkedSpan);
            // You *have* to do this or clicking on a link just doesn't work by default.
            textview.setHighlightColor(Color.TRANSPARENT);
            // Clickable spans get no taps without LinkMovementMethod, so it is installed once, and
            // only when the view allows link clicks.
            MovementMethod m = textview.getMovementMethod();
            if ((m == null || !(m instanceof LinkMovementMethod))) {
                if (textview.getLinksClickable()) {
                    textview.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
            // A tweet without URLs gets a null preview, which removes the preview views and the
            // scroll bar.
            tweetUrls = TwitterUtils.getURLs(text);
            if (tweetUrls.size() > 0) {
                currentPreviewedURL = tweetUrls.get(0);
            } else {
                currentPreviewedURL = null;
            }
            previewUrl(currentPreviewedURL);
        } else {
            if(readerMode == ReaderMode.NEWS && GoogleReaderService.isMarkReadAutomaticallySet(this)) {
                markAsRead(data);
            }
            loadOriginalContent(useSingleColumn);
        }
    }

    /**
     * Each URL gets a clickable span and a colour: red for the highlighted one while previews are
     * on, white otherwise; with two URLs and a null highlight the first is red and the second
     * white.
     */
    private SpannableString getSpannedString(String text, TwitterUtils.URLSpanLocation urlToHighlight) {
        List<TwitterUtils.URLSpanLocation> urls = TwitterUtils.getURLs(text);

        // When the text has any URL, urlToHighlight is non-null from here on, which the comparison
        // in the loop depends on.
        if (urls.size() > 0 && urlToHighlight == null) urlToHighlight = urls.get(0);
        final SpannableString retString = new SpannableString(text);
        // Final copies so the click listener created for each span can see the highlight and text
        // of this build.
        final TwitterUtils.URLSpanLocation currentHighlight = urlToHighlight;
        int lastEndIdx = 0;
        for (int i = 0; i < urls.size(); i++) {
            final TwitterUtils.URLSpanLocation url = urls.get(i);
            Util.debug("  Creating span for " + url.span.getURL());

            retString.setSpan(new InternalURLSpan(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof TextView) {
                        TextView textview = (TextView) v;
                        // Uses the selection that LinkMovementMethod sets around the tapped link,
                        // so selectionStart is the start of the tapped span.
                        int selectionStart = textview.getSelectionStart();
                        int selectionEnd = textview.getSelectionEnd();
                        String selection = textview.getText().subSequence(selectionStart, selectionEnd).toString();
                        Util.debug("Clicked text: " + selection);
                        // Tapping a white link previews it and rebuilds the spans with that link
                        // red; tapping the red link, or any link while previews are off, opens it
                        // in the browser.
                        if (selectionStart != currentHighlight.start && webPreviewEnabled) {
                            // Switch the highlighted link to the new one //
                            previewUrl(url);
                            textview.setText(getSpannedString(text, url));
                        } else {
                            // Launch an intent

                            openInBrowser(url.span.getURL());
                        }
                    }
                }
            }), url.start, url.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Links are matched by start offset, so two links are never both highlighted.
            if (url.start == urlToHighlight.start && webPreviewEnabled) {
                retString.setSpan(new ForegroundColorSpan(Color.RED), url.start, url.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                retString.setSpan(new ForegroundColorSpan(Color.WHITE), url.start, url.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            lastEndIdx = url.end;
        }
        return retString;
    }

    /**
     * The separator and WebView are removed and added again so they always sit directly below the
     * text, and the touch flag is reset so the new page may redirect inside the preview.
     */
    private void previewUrl(TwitterUtils.URLSpanLocation url) {
        Util.debug("Previewing " + url);
        previewWebView.clearView();
        currentPreviewedURL = url;

        if (url != null && webPreviewEnabled) {
            tweetLayout.removeView(previewWebviewSeparator);
            tweetLayout.removeView(previewWebView);
            tweetScrollView.scrollTo(0, 0);
            // The separator is ceil(6 × scaleFactor) pixels tall, e.g. 9 pixels at a scale of 1.5.
            tweetLayout.addView(previewWebviewSeparator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) Math.ceil(6 * Style.getStyle().scaleFactor)));
            tweetLayout.addView(previewWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            userHasTouchedPreviewWebview = false;

            previewWebviewSeparator.setProgress(0);
                previewWebView.loadUrl(url.span.getURL());
            tweetScrollView.setVerticalScrollBarEnabled(true);
        } else {
            // With no URL, or previews turned off, both preview views are removed and the text
            // scrolls alone.
            tweetLayout.removeView(previewWebviewSeparator);
            tweetLayout.removeView(previewWebView);
            tweetScrollView.setVerticalScrollBarEnabled(false);
        }
    }

    /**
     * Null when the gallery has not laid out a selected view yet; callers guard against that.
     */
    private HeaderLayout getCurrentlySelectedHeader() {
        return (HeaderLayout) titleGallery.getSelectedView();
    }

    /**
     * Does nothing when the header has no image view, which is the case in news mode; a null URL
     * clears the image.
     */
    private void setProfileImage(ConfigState lastConfigState, String headerImageUrl, final ImageView profilePicImageView) {
        if (profilePicImageView != null) {
            if (headerImageUrl != null) {
                Util.debug("Adding image " + headerImageUrl);
                Bitmap bitmap = profileCache.get(headerImageUrl);
                // Set even when the cache misses, so a reused image view loses its old picture
                // until the download finishes.
                profilePicImageView.setImageBitmap(bitmap);
                // The cache is only filled when a download completes, so until then each call for
                // the same URL starts its own task.
                if (bitmap == null) {
                    AsyncTask<Object, Object, Bitmap> imgLoader = new AsyncTask<Object, Object, Bitmap>() {

                        @Override
                        protected Bitmap doInBackground(Object... objects) {
                            Bitmap imageBitmap = null;
                            try {
                                imageBitmap = Util.getImageBitmap(headerImageUrl, maxProfileImageWidth, maxProfileImageHeight);
                            } catch (Exception e) {
                                // A failed download is logged and returns null, which leaves the
                                // image empty; nothing retries until the header is built again.
                                Log.w("ReaderActivity.doInBackground", "Error getting twitter image.", e);
                            }
                            return imageBitmap;
                        }

                        // Runs on the UI thread, so it may touch the view and the cache without
                        // extra locking.
                        protected void onPostExecute(Bitmap bitmap) {
                            if (bitmap == null) {
                                Util.debug("No twitter image returned from task.");
                            } else {
                                Util.debug("Image loaded in AsyncTask");
                                profilePicImageView.setImageBitmap(bitmap);
                                profileCache.put(headerImageUrl, bitmap);
                            }
                        }
                    };
                    imgLoader.execute();
                }
            } else {
                profilePicImageView.setImageBitmap(null);
            }
        }
    }

    /**
     * Save the currently displayed article's position in the gallery, as well as the image cache state.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        ConfigState state = new ConfigState();
        state.selectedIndex = dataAdapter.getIndexForItemId(data.id);
        state.imageCache = profileCache;
        return state;
    }

    /**
     * Broadcast on every pause so the screen listening for ACTION_RELOAD_TOP_ITEMS picks up read,
     * star, share or like changes made here.
     */
    @Override
    protected void onPause() {
        // Reload the top items in HomeActivity
        Intent reloadIntent = new Intent(SlideScreen.ACTION_RELOAD_TOP_ITEMS);
        sendBroadcast(reloadIntent);
        Util.debug(Constants.TAG_BASE, "Broadcasted data reload intent");
        super.onPause();
    }

    /**
     * Only news headers have a progress view, so in the other modes this finds null and does
     * nothing; a missing selected header throws inside the try and is only logged.
     */
    private void showProgress() {
        try {
            final HeaderLayout selectedHeader = getCurrentlySelectedHeader();
            final AnimatedDrawableView progView = selectedHeader.getProgressView();
            if (progView != null) progView.setBackgroundDrawable(getDefaultProgressAnimation(progView));
        } catch (Exception e) {
            Log.e(Constants.TAG_BASE, "For some reason there was no progress view yet: " + e.getMessage(), e);
        }
    }

    /**
     * Clearing the background removes the animation that showProgress installed.
     */
    private void stopProgress() {
        final HeaderLayout selectedHeader = getCurrentlySelectedHeader();
        if (selectedHeader != null) {
            if (selectedHeader.getProgressView() != null) {
                selectedHeader.getProgressView().setBackgroundDrawable(null);
            }
        }
    }

    /**
     * A progress animation 10 scaled pixels in size at the view's origin, used both for sizing
     * news headers and for the running animation.
     */
    private IndeterminateProgress getDefaultProgressAnimation(AnimatedDrawableView progressView) {
        IndeterminateProgress progress = new IndeterminateProgress((int) (10 * Style.getStyle().scaleFactor), progressView);
        progress.setPosition(0, 0);
        return progress;
    }

    /**
     * The colour stylesheet goes before the item's HTML so its styles apply to it; if the resource
     * cannot be read the article loads without it.
     */
    private void loadOriginalContent(boolean useSingleColumn) {
        if(useSingleColumn) {
            webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }
        StringBuilder htmlToLoad = new StringBuilder(data.getMiniReaderText());
        if (showingLoadedContent && recolorContent) {
            try {
                htmlToLoad.insert(0, Util.readFully(getResources().openRawResource(R.raw.readercolors)));
            } catch (IOException e) {
                Log.e(Constants.TAG_BASE, e.getMessage(), e);
            }
        }
        // FAKE_URL as base URL lets the WebView client recognise this page and keep it loading in
        // place.
        webview.loadDataWithBaseURL(FAKE_URL, htmlToLoad.toString(), "text/html", "UTF-8", "");
    }

    /**
     * With the volume-button preference on, Volume Up selects the previous item and Volume Down
     * the next; the key is consumed even at either end of the list so the volume never changes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            if (GoogleReaderService.isUseVolumeButtons(this)) {
                if (titleGallery.getSelectedItemPosition() > 0) {
                    Util.debug(Constants.TAG_BASE, "Going to prev item");
                    reloadHeaderImmediatelyOnSelection = true;
                    // The flag makes the selection listener reload the body straight away, since
                    // no touch-up will follow.
                    titleGallery.setSelection(titleGallery.getSelectedItemPosition() - 1);
                }
                return true;
            }
        } else if (GoogleReaderService.isUseVolumeButtons(this) && event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (GoogleReaderService.isUseVolumeButtons(this)) {
                if (titleGallery.getSelectedItemPosition() < dataAdapter.getCount() - 1) {
                    Util.debug(Constants.TAG_BASE, "Going to next item");
                    reloadHeaderImmediatelyOnSelection = true;
                    titleGallery.setSelection(titleGallery.getSelectedItemPosition() + 1);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Matching key-up events are consumed as well, so the volume keys have no effect while they
     * are used for navigation.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (GoogleReaderService.isUseVolumeButtons(this) && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Menu item ids; onPrepareOptionsMenu adds them and onOptionsItemSelected switches on them.
     */
    private static final int MENU_SHARE = 1;
    private static final int MENU_MARK_READ = 2;
    private static final int MENU_RETWEET = 3;
    private static final int MENU_ATREPLY = 4;
    private static final int MENU_OPENINBROWSER = 5;
    private static final int MENU_MARK_UNREAD = 6;
    private static final int MENU_MARK_STARRED = 7;
    private static final int MENU_MARK_UNSTARRED = 8;
    private static final int MENU_MARK_SHARE = 9;
    private static final int MENU_MARK_UNSHARE = 10;
    private static final int MENU_MARK_LIKE = 11;
    private static final int MENU_MARK_UNLIKE = 12;
    private static final int MENU_POSTCOMMENT = 13;

    /**
     * The menu is cleared and rebuilt on every opening, so each toggle shows the opposite of the
     * item's current read, starred, shared or liked state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(0, MENU_SHARE, 0, "Share").setIcon(R.drawable.menu_share).setAlphabeticShortcut('s');
        if (readerMode == ReaderMode.TWITTER) {
            menu.add(0, MENU_RETWEET, 0, "Retweet").setIcon(R.drawable.menu_retweet).setAlphabeticShortcut('r');
            menu.add(0, MENU_ATREPLY, 0, "@Reply").setIcon(R.drawable.menu_reply).setAlphabeticShortcut('a');
        } else if (readerMode == ReaderMode.NEWS) {
            GoogleReaderInfo grData = (GoogleReaderInfo) data;
            menu.add(0, MENU_OPENINBROWSER, 0, "Open in Browser").setIcon(R.drawable.menu_browser).setAlphabeticShortcut('b');
            // Read state is taken from the database, not from the item's read field.
            if (isMarkedAsRead(data)) {
                menu.add(0, MENU_MARK_UNREAD, 0, "Mark as Unread").setIcon(R.drawable.menu_read).setAlphabeticShortcut('r');
            } else {
                menu.add(0, MENU_MARK_READ, 0, "Mark as Read").setIcon(R.drawable.menu_unread).setAlphabeticShortcut('r');
            }
            if (grData.starred) {
                menu.add(0, MENU_MARK_UNSTARRED, 0, "Remove Star").setIcon(R.drawable.menu_starred).setAlphabeticShortcut('t');
            } else {
                menu.add(0, MENU_MARK_STARRED, 0, "Add Star").setIcon(R.drawable.menu_unstarred).setAlphabeticShortcut('t');
            }
            if (grData.shared) {
                menu.add(0, MENU_MARK_UNSHARE, 0, "Mark Unshared").setIcon(R.drawable.menu_shared).setAlphabeticShortcut('h');
            } else {
                menu.add(0, MENU_MARK_SHARE, 0, "Mark Shared").setIcon(R.drawable.menu_unshared).setAlphabeticShortcut('h');
            }
        } else if (readerMode == ReaderMode.FACEBOOK) {
            FacebookInfo fdata = (FacebookInfo) data;
            menu.add(0, MENU_OPENINBROWSER, 0, "Open in Browser").setIcon(R.drawable.menu_browser).setAlphabeticShortcut('b');
            if (isMarkedAsRead(data)) {
                menu.add(0, MENU_MARK_UNREAD, 0, "Mark as Unread").setIcon(R.drawable.menu_read).setAlphabeticShortcut('r');
            } else {
                menu.add(0, MENU_MARK_READ, 0, "Mark as Read").setIcon(R.drawable.menu_unread).setAlphabeticShortcut('r');
            }
            if (fdata.liked) {
                menu.add(0, MENU_MARK_UNLIKE, 0, "Unlike").setIcon(R.drawable.menu_liked).setAlphabeticShortcut('l');
            } else {
                menu.add(0, MENU_MARK_LIKE, 0, "Like").setIcon(R.drawable.menu_unliked).setAlphabeticShortcut('l');
            }
            menu.add(0, MENU_POSTCOMMENT, 0, "Post Comment").setIcon(R.drawable.menu_comment).setAlphabeticShortcut('p');
        }

        return true;
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SHARE:
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                if (readerMode == ReaderMode.TWITTER) {
                    TwitterInfo tweetObj = (TwitterInfo) data;
                    // Tweets and Facebook posts share their text followed by the item id in
                    // parentheses; news items share the id alone as text with the title as
                    // subject.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, tweetObj.text + " (" + tweetObj.id + ")");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Tweet from " + tweetObj.title);
                } else if (readerMode == ReaderMode.FACEBOOK) {
                    FacebookInfo fbObj = (FacebookInfo) data;
                    sendIntent.putExtra(Intent.EXTRA_TEXT, fbObj.text + " (" + fbObj.id + ")");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Facebook update from " + fbObj.actorName);
                } else {
                    GoogleReaderInfo grObj = (GoogleReaderInfo) data;
                    sendIntent.putExtra(Intent.EXTRA_TEXT, grObj.id);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, grObj.title);
                }
                startActivity(Intent.createChooser(sendIntent, "Share Via"));
                return true;
            case MENU_MARK_READ:
                Util.debug(Constants.TAG_BASE, "Marking item read.");
                // markAsRead records the read state in the database; news items then also get
                // their read flag set and saved for syncing.
                markAsRead(data);
                if (readerMode == ReaderMode.NEWS) {
                    ((GoogleReaderInfo) data).read = true;
                    saveDataAndTriggerUpdate();
                }
                Toast toast = Toast.makeText(this, "Item marked as read", 1000);
                toast.show();
                return true;
            case MENU_MARK_UNREAD:
                Util.debug(Constants.TAG_BASE, "Marking item unread.");
                // Unmarking also clears the pending-on-service flag before news items are saved
                // again with read set to false.
                markAsUnRead(data);
                if (readerMode == ReaderMode.NEWS) {
                    ((GoogleReaderInfo) data).read = false;
                    saveDataAndTriggerUpdate();
                }
                toast = Toast.makeText(this, "Item marked as unread", 1000);
                toast.show();
                return true;
            case MENU_RETWEET:
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                TwitterInfo tweetObj = (TwitterInfo) data;
                // Retweet text is built as "RT @" plus the screen name plus the tweet text, e.g.
                // "RT @name hello".
                sendIntent.putExtra(Intent.EXTRA_TEXT, "RT @" + tweetObj.getScreenName() + " " + tweetObj.text);
                startActivity(Intent.createChooser(sendIntent, "Retweet Via"));
                return true;
            case MENU_ATREPLY:
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                tweetObj = (TwitterInfo) data;
                // Only the "@" mention and a trailing space are filled in, leaving the rest of the
                // reply to the chosen app.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "@" + tweetObj.getScreenName() + " ");
                startActivity(Intent.createChooser(sendIntent, "Reply Via"));
                return true;
            case MENU_OPENINBROWSER:
                // Uses the item's full URL, which may differ from the content shown in the reader.
                String url = data.getMiniReaderFullURL();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
                return false;

            case MENU_MARK_STARRED:
                Util.debug(Constants.TAG_BASE, "Marking item starred.");
                if (readerMode == ReaderMode.NEWS) {
                    ((GoogleReaderInfo) data).starred = true;
                    saveDataAndTriggerUpdate();
                }
                GoogleAnalyticsTracker.getInstance().trackPageView("GReader_Starred");
                toast = Toast.makeText(this, "Item marked as starred.", 1000);
                toast.show();
                return true;
            case MENU_MARK_SHARE:
                Util.debug(Constants.TAG_BASE, "Marking item shared.");
                if (readerMode == ReaderMode.NEWS) {
                    ((GoogleReaderInfo) data).shared = true;
                    saveDataAndTriggerUpdate();
                }
                GoogleAnalyticsTracker.getInstance().trackPageView("GReader_Shared");
                toast = Toast.makeText(this, "Item shared.", 1000);
                toast.show();
                return true;
            case MENU_MARK_UNSHARE:
                Util.debug(Constants.TAG_BASE, "Marking item unshared.");
                if (readerMode == ReaderMode.NEWS) {
                    ((GoogleReaderInfo) data).shared = false;
                    saveDataAndTriggerUpdate();
                }
                toast = Toast.makeText(this, "Item unshared.", 1000);
                toast.show();
                return true;
            case MENU_MARK_UNSTARRED:
                Util.debug(Constants.TAG_BASE, "Marking item unstarred.");
                if (readerMode == ReaderMode.NEWS) {
                    ((GoogleReaderInfo) data).starred = false;
                    saveDataAndTriggerUpdate();
                }
                toast = Toast.makeText(this, "Star removed.", 1000);
                toast.show();
                return true;
            // The count is raised and the page's likes text redrawn at once, without waiting for
            // the service.
            case MENU_MARK_LIKE:
                Util.debug(Constants.TAG_BASE, "Marking item liked.");
                if (readerMode == ReaderMode.FACEBOOK) {
                    ((FacebookInfo) data).liked = true;
                    ((FacebookInfo) data).likeCount++;
                    saveDataAndTriggerUpdate();
                    updateLikeField(((FacebookInfo) data).likeCount);
                }
                GoogleAnalyticsTracker.getInstance().trackPageView("Facebook_Liked");
                toast = Toast.makeText(this, "Item liked.", 1000);
                toast.show();
                return true;
            case MENU_MARK_UNLIKE:
                Util.debug(Constants.TAG_BASE, "Marking item unliked.");
                if (readerMode == ReaderMode.FACEBOOK) {
                    ((FacebookInfo) data).liked = false;
                    ((FacebookInfo) data).likeCount--;
                    saveDataAndTriggerUpdate();
                    updateLikeField(((FacebookInfo) data).likeCount);
                }
                toast = Toast.makeText(this, "Item unliked.", 1000);
                toast.show();
                return true;
            case MENU_POSTCOMMENT:
                Util.debug(Constants.TAG_BASE, "Opening post dialog.");
                // The dialog is reused between openings, so old text is cleared first; the field
                // is still null before the first opening.
                if(commentEditText != null) commentEditText.setText("");
                showDialog(DIALOG_POST_COMMENT);
                return true;
        }
        return false;
    }

    /**
     * The item is written and marked as pending on the service before the update request, which
     * carries the item's type id and row id.
     */
    private void saveDataAndTriggerUpdate() {
        database.postUpdateData(data);
        database.markUpdatePendingOnService(data);
        database.requestUpdateOfGroupAfterWrites(this, data.getTypeID(), true, data.id);
    }

    /**
     * The read mark is always stored locally; only a news item with the mark-on-service preference
     * also gets its read flag saved for upload.
     */
    private void markAsRead(InfoData data) {
        database.markRead(data);
        if (GoogleReaderService.isMarkOnServicePreferenceSet(this) && data instanceof GoogleReaderInfo) {
            ((GoogleReaderInfo)data).read = true;
            saveDataAndTriggerUpdate();
        }
    }

    /**
     * Besides clearing the read mark, this clears the item's pending-on-service flag.
     */
    private void markAsUnRead(InfoData data) {
        database.markUnread(data);
        database.markNoUpdatePendingOnService(data);
    }

    /**
     * Local database state is what decides between the Mark as Read and Mark as Unread menu
     * entries.
     */
    private boolean isMarkedAsRead(InfoData data) {
        return database.isMarkedRead(data);
    }

    /**
     * A tiled background sized to the view's current bounds; at construction the view is still 0
     * by 0, so callers set it again once layout gives a real size.
     */
    private BitmapDrawable getBackgroundDrawable(View view) {
        BitmapDrawable bgDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.background);
        bgDrawable.setGravity(Gravity.CENTER);
        bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bgDrawable.setBounds(0, 0, view.getWidth(), view.getHeight());
        return bgDrawable;
    }

    /**
     * Header count mirrors the item adapter, and a fresh header is built for each position;
     * convertView is not reused.
     */
    public class HeaderAdapter extends BaseAdapter {
        int mGalleryItemBackground;
        private Context mContext;
        private ReaderActivityAdapter dataAdapter;

        public HeaderAdapter(Context c, ReaderActivityAdapter dataAdapter) {
            mContext = c;
            this.dataAdapter = dataAdapter;
        }

        public int getCount() {
            return dataAdapter.getCount();
        }

        /**
         * Returns the position rather than an item; the activity reads items from the
         * ReaderActivityAdapter directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            InfoData data = (InfoData) dataAdapter.getItem(position);
            LinearLayout header = makeHeaderLayout(data);
            // Every header has the same height, taken from the mode.
            header.setLayoutParams(new Gallery.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, headerHeight));
            return header;
        }
    }

    /**
     * Title and subtitle sit on the left; on the right, Twitter and Facebook headers show a
     * profile image and news headers show a progress indicator.
     */
    public class HeaderLayout extends LinearLayout {
        private TextView title;
        private TextView subtitle;
        private ImageView profilePicImageView;
        private AnimatedDrawableView progressView;

        public HeaderLayout(Context context) {
            super(context);
            // Without this, a LinearLayout may skip its own drawing.
            setWillNotDraw(false);
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);

            RelativeLayout textGroup = new RelativeLayout(context);
            textGroup.setGravity(Gravity.LEFT);

            // Add a text view for the title of the post/tweet
            title = new ResizingTextView(context, 30);
            title.setTypeface(Style.getStyle().boldfont.getTypeface());
            int paddingSize = (int) (10 * Style.getStyle().scaleFactor);
            title.setPadding(paddingSize, paddingSize, paddingSize, paddingSize / 2);
            title.setTextColor(Color.WHITE);
            title.setGravity(Gravity.CENTER_VERTICAL);
            int size;
            // Twitter and Facebook titles take the whole header height; news titles take three
            // quarters, leaving the bottom quarter for the subtitle (75 and 25 pixels at a scale
            // of 1).
            if (readerMode == ReaderMode.TWITTER || readerMode == ReaderMode.FACEBOOK) {
                size = headerHeight;
            } else {
                size = headerHeight * 3 / 4;
            }
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, size);
            textGroup.addView(title, layoutParams1);

            // Add a text view for whatever else
            subtitle = new TextView(context);
            subtitle.setTypeface(Style.getStyle().font.getTypeface());
            subtitle.setTextSize(10);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            subtitle.setPadding(paddingSize, paddingSize / 2, paddingSize, paddingSize / 2);
            subtitle.setTextColor(Color.WHITE);
            // The subtitle view always gets its text, but it is only attached in news mode, so
            // other headers never show it.
            if (readerMode == ReaderMode.NEWS) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, headerHeight / 4);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                textGroup.addView(subtitle, layoutParams);
            }
            addView(textGroup, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

            if (readerMode == ReaderMode.TWITTER || readerMode == ReaderMode.FACEBOOK) {
                profilePicImageView = new ImageView(context);
                // The minimum size is the largest image plus padding on both sides: 40 + 20 scaled
                // pixels, so 60 at a scale of 1.
                profilePicImageView.setMinimumHeight(maxProfileImageHeight + paddingSize * 2);
                profilePicImageView.setMinimumWidth(maxProfileImageWidth + paddingSize * 2);
                profilePicImageView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
                addView(profilePicImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.1f));
            } else {
                // Add the progress indicator view
                progressView = new AnimatedDrawableView(context);
                progressView.setBackgroundColor(Color.TRANSPARENT);
                IndeterminateProgress progress = getDefaultProgressAnimation(progressView);
                progressView.setMinimumHeight(progress.getIntrinsicHeight());
                progressView.setMinimumWidth(progress.getIntrinsicWidth());
                progressView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.BOTTOM;
                addView(progressView, lp);
            }

            setBackgroundDrawable(getBackgroundDrawable(this));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // Set again on every layout so the tiled background matches the final width and
            // height.
            setBackgroundDrawable(getBackgroundDrawable(this));
        }

        public TextView getTitle() {
            return title;
        }

        public ImageView getProfilePicImageView() {
            return profilePicImageView;
        }

        public AnimatedDrawableView getProgressView() {
            return progressView;
        }

        public TextView getSubtitle() {
            return subtitle;
        }
    }

    public enum ReaderMode {
        TWITTER, FACEBOOK, NEWS
    }

    /**
     * Progress runs from 0 to 100; the outline is always drawn and the filled part grows from the
     * left.
     */
    private class PreviewProgressSeparator extends View {
        private int progress = 0;
        private Paint paint = new Paint();

        private PreviewProgressSeparator(Context context) {
            super(context);
            setBackgroundDrawable(getBackgroundDrawable(this));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Style.getStyle().grayColor);
        }


        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Draw a unfilled-in box
            paint.setStyle(Paint.Style.STROKE);
            // The outline starts at x = -1, so only its top, right and bottom edges show inside
            // the view.
            canvas.drawRect(-1, 0, getWidth(), getHeight() - 1, paint);
            // Draw the progress box inside
            paint.setStyle(Paint.Style.FILL);
            // For example, progress 40 on a 300 pixel wide view fills the first 120 pixels.
            float frac = progress / 100f;
            canvas.drawRect(0, 0, frac * getWidth(), getHeight(), paint);
        }
    }


    /**
     * Passed from onRetainNonConfigurationInstance to the next onCreate: the gallery index to
     * restore and the image cache to keep.
     */
    private class ConfigState {
        public int selectedIndex;
        public HashCache<String, Bitmap> imageCache;
    }

    /**
     * A ClickableSpan that forwards taps to a View.OnClickListener, so each link's click handler
     * can capture the values of the build that created it.
     */
    private class InternalURLSpan extends ClickableSpan {
        TwitterUtils.URLSpanLocation urlSpanLoc;
        View.OnClickListener mListener;

        public InternalURLSpan(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            mListener.onClick(widget);
        }
    }
}
