package com.larvalabs.slidescreen;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * A launchable app: its label, its icon (turned into a filtered bitmap once shown) and the intent
 * that starts it.
 */
public class ApplicationInfo {

    public CharSequence title;
    public Drawable icon;
    public boolean filtered;
    public Intent intent;

    public ApplicationInfo(CharSequence title, Drawable icon, ComponentName component) {
        this.title = title;
        this.icon = icon;
        // The intent is built like the launcher's own, so starting it brings up the app's main
        // activity.
        this.intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(component);
        // NEW_TASK is needed because the app starts in its own task. RESET_TASK_IF_NEEDED lets a
        // running app be brought forward the way the launcher does it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    public ComponentName getComponent() {
        return intent.getComponent();
    }
}
