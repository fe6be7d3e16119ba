/*
 * Shows a titled dialog of scrollable white text in which web, email and map addresses become
 * links. It has a Done button that hides the dialog and, only when a full URL is given, a View
 * button that opens that URL. The constructor stores the text and URL, and onCreate builds the
 * scrolling view and the buttons from them before AlertDialog's own setup runs.
 */
package com.larvalabs.slidescreen.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public class MiniReaderDialog extends AlertDialog {

    private String htmlText;
    private String fullURL;
    ScrollView scrollview;

    TextView textview;

    public MiniReaderDialog(final Context context, String title, String htmlText, final String fullURL) {
        super(context);
        setTitle(title);
        this.htmlText = htmlText;
        this.fullURL = fullURL;
        LinearLayout progressLayout = new LinearLayout(context);
        progressLayout.setOrientation(LinearLayout.VERTICAL);
        progressLayout.setGravity(Gravity.CENTER);
        ProgressBar progBar = new ProgressBar(context);
        progBar.setIndeterminate(true);
        progBar.setPadding(10, 10, 10, 10);
        progressLayout.addView(progBar);
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button doneButton = new Button(context);
        buttons.addView(doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hide();
            }
        });
        if (fullURL != null) {
            Button viewButton = new Button(context);
            buttons.addView(viewButton);
            viewButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fullURL)));
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The scroll view wraps the text so long content scrolls vertically; horizontal scrolling
        // is turned off.
        scrollview = new ScrollView(getContext());

        textview = new TextView(getContext());
        textview.setPadding(10, 5, 10, 5);
        textview.setBackgroundColor(Color.TRANSPARENT);
        // The link mask must be set before setText, because links are found when the text is set.
        textview.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
        scrollview.setHorizontalScrollBarEnabled(false);
        scrollview.setVerticalScrollBarEnabled(true);
        textview.setText(htmlText);
        textview.setTextColor(Color.WHITE);

        scrollview.addView(textview);
        setView(scrollview);

        // hide() rather than dismiss() keeps the dialog and its built views, so a later show() can
        // reuse them.
        this.setButton(DialogInterface.BUTTON_NEGATIVE, "Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                hide();
            }
        });
        // With a null URL there is no View button, only Done.
        if (fullURL != null) {
            this.setButton(DialogInterface.BUTTON_POSITIVE, "View", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    MiniReaderDialog.this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fullURL)));
                }
            });
        }

        // AlertDialog's onCreate installs the content from the view and buttons set so far, so
        // setView and setButton must come before this call.
        super.onCreate(savedInstanceState);
    }

}
