/*
 * Steps the user through a fixed list of HTML pages from the app's assets, shown in a WebView
 * under a title bar with Back and Next buttons. The caller first picks a page list with
 * setWizardMode or setHelpMode, then calls init once the child views exist, because init looks
 * them up and shows page 0. Navigation, state restore and init all redraw through setHelpIndex,
 * which owns the current index. Page scripts reach this object as "wizard" to toggle the Next
 * button and set the follow flag, and reach a second object as "settings" to open preference
 * screens.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.R;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.util.Util;

public class SetupWizard extends LinearLayout {

    /**
     * Called when Next is pressed on the last page instead of advancing.
     */
    public static interface SetupWizardListener {
        void setupWizardDone();
    }

    /**
     * htmlFile is a name relative to the asset folder; nextEnabled false marks a page whose button
     * reads "I Agree".
     */
    public static class WizardPage {
        public String title;
        public String htmlFile;
        public boolean nextEnabled;
        
        public WizardPage(String title, String htmlFile, boolean nextEnabled) {
            this.title = title;
            this.htmlFile = htmlFile;
            this.nextEnabled = nextEnabled;
        }
    }

    /**
     * Android saves and restores view state by id, so without a fixed id onSaveInstanceState would
     * not be kept.
     */
    private static final int ID_VIEW = 1010;
    private static final String STATE_POS = "pos";
    private static final String STATE_FOLLOW = "follow";
    private static final String STATE_SUPER_STATE = "superstate";
    private WizardPage[] pages;

    private Button backButton, nextButton;
    private WebView webview;
    private TitleView title;
    /**
     * Always within 0..pages.length-1 when setHelpIndex runs, since next, prev and restore all
     * pass through it.
     */
    private int index = 0;
    private boolean followTwitter;
    private boolean eulaAccepted;
    private SetupWizardListener listener;

    public SetupWizard(Context context) {
        super(context);
        setSaveEnabled(true);
        setId(ID_VIEW);
    }

    public SetupWizard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSaveEnabled(true);
        setId(ID_VIEW);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Util.debug(Constants.TAG_BASE, "**** Saving config state for setup wizard");
        Bundle b = new Bundle();
        b.putInt(STATE_POS, index);
        b.putBoolean(STATE_FOLLOW, followTwitter);
        // The superclass state is nested in the bundle so restore can hand it back unchanged.
        b.putParcelable(STATE_SUPER_STATE, super.onSaveInstanceState());
        return b;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Util.debug(Constants.TAG_BASE, "**** Restoring config state for setup wizard");
        Bundle b = (Bundle) state;
        index = b.getInt(STATE_POS);
        followTwitter = b.getBoolean(STATE_FOLLOW);
        // Restore redraws the page, so pages and the child views must already be set by a mode
        // setter and init.
        setHelpIndex(index);
        super.onRestoreInstanceState(b.getParcelable(STATE_SUPER_STATE));
    }

    /**
     * Nine pages; index 1, the terms page, is the only one with nextEnabled false.
     */
    public void setWizardMode() {
        pages = new WizardPage[] {
                new WizardPage("Welcome", "wizard_welcome.html", true),
                new WizardPage("Terms of Use", "wizard_terms.html", false),
                new WizardPage("The Basics", "wizard_statusbar.html", true),
                new WizardPage("Your Info", "wizard_howto.html", true),
                new WizardPage("Filter View", "wizard_filtermode.html", true),
                new WizardPage("Shortcuts", "wizard_shortcuts.html", true),
                new WizardPage("Usage Modes", "wizard_appmode.html", true),
                new WizardPage("Twitter", "wizard_twitter.html", true),
                new WizardPage("Setup Complete", "wizard_done.html", true)
        };
    }

    /**
     * Five explanation pages with no welcome, terms or completion page, so index 4 is the last.
     */
    public void setHelpMode() {
        pages = new WizardPage[] {
                new WizardPage("The Basics", "wizard_statusbar.html", true),
                new WizardPage("Your Info", "wizard_howto.html", true),
                new WizardPage("Filter View", "wizard_filtermode.html", true),
                new WizardPage("Shortcuts", "wizard_shortcuts.html", true),
                new WizardPage("Usage Modes", "wizard_appmode.html", true),
        };
    }

    /**
     * Must follow setWizardMode or setHelpMode, since it ends by showing pages[0].
     */
    public void init() {
        Util.debug(Constants.TAG_BASE, "**** Init for setup wizard");
        title = (TitleView) findViewById(R.id.wizard_title);
        backButton = (Button) findViewById(R.id.wizard_back_button);
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                SetupWizard.this.prev();
            }
        });
        nextButton = (Button) findViewById(R.id.wizard_next_button);
        nextButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // On the last page Next finishes rather than advancing; with no listener set the
                // press does nothing.
                if (index < pages.length - 1) {
                    SetupWizard.this.next();
                } else if (listener != null) {
                    listener.setupWizardDone();
                }
            }
        });
        webview = (WebView) findViewById(R.id.wizard_webview);
        webview.setBackgroundColor(Color.BLACK);
        webview.setVerticalFadingEdgeEnabled(true);
        WebSettings webSettings = webview.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);

        // Page scripts call enableNext and setFollowFlag through "wizard" and showSettings through
        // "settings".
        webview.addJavascriptInterface(new SettingsJavascriptInterface(), "settings");
        webview.addJavascriptInterface(this, "wizard");

        setHelpIndex(0);
    }

    public void setListener(SetupWizardListener listener) {
        this.listener = listener;
    }

    public void setTitle(String titleText) {
        title.setText(titleText);
    }

    /**
     * index must lie within 0..pages.length-1 or the array access throws.
     */
    public void setHelpIndex(int index) {
        Util.debug(Constants.TAG_BASE, "Setting help index to " + index);

        this.index = index;
        WizardPage page = pages[index];
        setTitle(page.title);
        if (index == 0) {
            backButton.setVisibility(INVISIBLE);
        } else {
            backButton.setVisibility(VISIBLE);
        }
        // In wizard mode index 8 shows "Done"; in help mode index 4 does.
        if (index >= pages.length - 1) {
            nextButton.setText("Done");
        } else {
            nextButton.setText("Next");
        }
        // Overrides the label set just above, so the terms page reads "I Agree" even though it is
        // not last.
        if (!page.nextEnabled) {
            nextButton.setText("I Agree");
        }
        if (followTwitter) {
            PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        webview.loadUrl("file:///android_asset/" + page.htmlFile);
        // Scrolls back to the top so a new page does not open at the previous page's scroll
        // position.
        webview.scrollTo(0, 0);
        webview.invalidate();
        webview.requestLayout();
    }

    /**
     * The Next button only calls this while index < pages.length - 1, which keeps the index in
     * range.
     */
    public void next() {
        index++;
        setHelpIndex(index);
    }

    public void prev() {
        if (index > 0) {
            index--;
            setHelpIndex(index);
        }
    }

    // Called from the wizard pages' JavaScript; updates the button on the UI thread.
    public int enableNext(final int enabled) {
        Util.debug(Constants.TAG_BASE, "**** enableNext called: " + enabled);
        post(new Runnable() {
            public void run() {
                // Only 1 enables the button; 0 or any other value disables it.
                nextButton.setEnabled(enabled == 1);
            }
        });
        return enabled;
    }

    public int getIndex() {
        return index;
    }

    /**
     * 1 sets the flag and any other value clears it; the flag is saved with the view state.
     */
    public void setFollowFlag(int follow) {
        Util.debug("Follow flag set to " + follow);
        followTwitter = (follow == 1);
    }

    /**
     * Exposed to page scripts; showSettings opens PreferencesActivity with the given category name
     * as the group extra.
     */
    final class SettingsJavascriptInterface {
        public void showSettings(String categoryName) {
            Util.debug(Constants.TAG_BASE, "Start settings for key " + categoryName);
            Intent launchPreferencesIntent = new Intent(SetupWizard.this.getContext(),
                    PreferencesActivity.class);
            launchPreferencesIntent.putExtra(PreferencesActivity.SETTING_GROUP_KEY, categoryName);
            SetupWizard.this.getContext().startActivity(launchPreferencesIntent);
        }

    }

}
