/*
 * Gives a dialog preference a fixed title and message that the subclass constructor supplies; the
 * dialog builder receives both before the base preparation runs, and the subclass decides in
 * onDialogClosed what confirm or cancel does.
 */
package com.larvalabs.slidescreen.util;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public abstract class ConfirmCancelPreference extends DialogPreference {

    private String title;

    private String message;

    protected abstract void onDialogClosed(boolean positiveResult);

    public ConfirmCancelPreference(Context context, AttributeSet attrs, String title, String message) {
        super(context, attrs);
        this.title = title;
        this.message = message;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(title);
        builder.setMessage(message);
        super.onPrepareDialogBuilder(builder);
    }

}
