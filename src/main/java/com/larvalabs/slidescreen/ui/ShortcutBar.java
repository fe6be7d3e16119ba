/*
 * Keeps one row of app shortcuts, each stored in the default shared preferences as a flattened
 * component name under a key built from the bar index and spot index. init builds the spot views
 * and must run before anything else, since it sets the adapter, bar index and views that the other
 * methods use. loadShortcuts resolves every stored key against the adapter and repaints all spots,
 * so each change to the stored keys or to pick mode ends by calling it. The pickingApp field holds
 * pick mode: while it is set, a tap on a spot stores that app there instead of launching anything.
 */
package com.larvalabs.slidescreen.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.larvalabs.slidescreen.ApplicationInfo;
import com.larvalabs.slidescreen.ApplicationsAdapter;
import com.larvalabs.slidescreen.R;
import com.larvalabs.slidescreen.SlideScreen;
import com.larvalabs.slidescreen.Utilities;
import com.larvalabs.slidescreen.util.Util;

/**
 * One bar of shortcut spots under the home screen. The "all apps" button lists the launchable
 * apps; choosing one puts every bar in pick mode, and the spot then tapped keeps that app. A
 * shortcut starts its app; a long press offers to remove it.
 */
public class ShortcutBar extends LinearLayout {

    /**
     * Fixes the length of both spot arrays and the spot numbers used in preference keys, which run
     * 0 to 3.
     */
    public static final int SPOTS = 4;
    /**
     * Background of every spot while an app waits for a spot; outside pick mode the spots are
     * transparent.
     */
    private static final int COLOR_PICKING = 0xff2a4d7a;

    private ApplicationsAdapter allApps;
    private SlideScreen homescreen;
    private int barIndex;
    /**
     * spots and shortcuts are parallel by spot index; a null shortcut means an empty spot, drawn
     * as "+".
     */
    private TextView[] spots = new TextView[SPOTS];
    private ApplicationInfo[] shortcuts = new ApplicationInfo[SPOTS];
    /**
     * Non-null only in pick mode, from startPickSpotForApplication until cancelPickMode.
     */
    private ApplicationInfo pickingApp;

    public ShortcutBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Bar 1, spot 2 gives "shortcut_1_2"; clickedSpot writes and askRemove deletes these same
     * keys.
     */
    public static String getShortcutKey(int bar, int spot) {
        return "shortcut_" + bar + "_" + spot;
    }

    /**
     * The bar's layout must hold a view with id all_apps, or the last step here throws.
     */
    public void init(Context context, ApplicationsAdapter allApps, SlideScreen homescreen, int barIndex) {
        this.allApps = allApps;
        this.homescreen = homescreen;
        this.barIndex = barIndex;
        for (int i = 0; i < SPOTS; i++) {
            // A final copy per pass, so each listener keeps its own spot number instead of the
            // loop variable.
            final int spot = i;
            TextView view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.WHITE);
            view.setSingleLine(true);
            view.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    clickedSpot(spot);
                }
            });
            view.setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return askRemove(spot);
                }
            });
            spots[i] = view;
            // Zero width with weight 1 splits the bar's width equally, and index i puts the spots
            // ahead of any child from the layout.
            addView(view, i, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        findViewById(R.id.all_apps).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showApps();
            }
        });
    }

    public void loadShortcuts() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        for (int i = 0; i < SPOTS; i++) {
            String component = prefs.getString(getShortcutKey(barIndex, i), null);
            // A stored component that the adapter no longer lists, or that does not parse, leaves
            // the spot empty rather than failing.
            shortcuts[i] = component == null ? null : findApp(ComponentName.unflattenFromString(component));
            TextView view = spots[i];
            if (shortcuts[i] != null) {
                // findApp returns the adapter's own object, so the icon is replaced in place and
                // the flag keeps a later reload from processing it a second time.
                if (!shortcuts[i].filtered) {
                    shortcuts[i].icon = new BitmapDrawable(getResources(), Utilities.createIconBitmap(shortcuts[i].icon, getContext()));
                    shortcuts[i].filtered = true;
                }
                view.setCompoundDrawablesWithIntrinsicBounds(null, shortcuts[i].icon, null, null);
                view.setText(shortcuts[i].title);
            } else {
                // Zero resource ids clear any icon left from an earlier shortcut.
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                view.setText("+");
            }
            view.setBackgroundColor(pickingApp != null ? COLOR_PICKING : Color.TRANSPARENT);
        }
    }

    /**
     * Linear scan returning the first item whose component matches; null when none does.
     */
    private ApplicationInfo findApp(ComponentName component) {
        for (int i = 0; i < allApps.getCount(); i++) {
            if (allApps.getItem(i).getComponent().equals(component)) {
                return allApps.getItem(i);
            }
        }
        return null;
    }

    /**
     * Pick mode comes first, so a tap in pick mode overwrites even a filled spot; outside it, a
     * filled spot launches and an empty one opens the app list.
     */
    private void clickedSpot(int spot) {
        if (pickingApp != null) {
            // commit writes synchronously, so the reload inside cancelPickMode already reads the
            // new key.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putString(getShortcutKey(barIndex, spot), pickingApp.getComponent().flattenToString()).commit();
            // With an enclosing gallery, the gallery is asked to cancel; without one, only this
            // bar leaves pick mode.
            ShortcutGallery gallery = getGallery();
            if (gallery != null) {
                gallery.cancelPickMode();
            } else {
                cancelPickMode();
            }
        } else if (shortcuts[spot] != null) {
            try {
                getContext().startActivity(shortcuts[spot].intent);
            } catch (ActivityNotFoundException e) {
                Util.debug("Shortcut app is gone: " + shortcuts[spot].intent);
            }
        } else {
            showApps();
        }
    }

    private boolean askRemove(final int spot) {
        if (shortcuts[spot] == null) {
            // Returning false leaves an empty spot's long press unconsumed.
            return false;
        }
        new AlertDialog.Builder(getContext()).setMessage(R.string.dialog_remove_shortcut)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove(getShortcutKey(barIndex, spot)).commit();
                        // The reload repaints the removed spot as "+".
                        loadShortcuts();
                    }
                })
                .setNegativeButton(R.string.no, null).show();
        return true;
    }

    /**
     * Lists the apps; the one chosen goes to pick mode on every bar.
     */
    private void showApps() {
        new AlertDialog.Builder(getContext()).setAdapter(allApps, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ShortcutGallery gallery = getGallery();
                if (gallery != null) {
                    // which is the tapped position in the adapter, so the item handed on is the
                    // app the user chose.
                    gallery.startPickSpotForApplication(allApps.getItem(which));
                } else {
                    startPickSpotForApplication(allApps.getItem(which));
                }
            }
        }).show();
    }

    /**
     * Walks up the parents until it finds a gallery; returns null when none is found, and casting
     * null is allowed.
     */
    private ShortcutGallery getGallery() {
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof ShortcutGallery)) {
            parent = parent.getParent();
        }
        return (ShortcutGallery) parent;
    }

    public void startPickSpotForApplication(ApplicationInfo app) {
        pickingApp = app;
        // The reload repaints every spot with the pick-mode background.
        loadShortcuts();
    }

    /**
     * An app chosen elsewhere waits for a spot on this bar.
     */
    public void pickedApp(ApplicationInfo app) {
        startPickSpotForApplication(app);
    }

    /**
     * Returns true if the bar was waiting for a spot.
     */
    public boolean cancelPickMode() {
        // Read before clearing, so the caller learns whether this call ended pick mode.
        boolean wasPicking = pickingApp != null;
        pickingApp = null;
        loadShortcuts();
        return wasPicking;
    }
}
