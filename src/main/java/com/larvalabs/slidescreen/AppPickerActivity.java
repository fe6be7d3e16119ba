/*
 * Lets the user pick an activity from the installed apps and returns the choice to the calling
 * activity as a result. onCreate queries either launcher or home activities, can drop packages by
 * name prefix, and sorts them by label. In launcher mode it puts a remove entry at the top. A
 * click returns either RESULT_OK with a launch intent for the chosen component or
 * RESULT_REMOVE_SHORTCUT. Both results echo the caller's preference key so it knows which setting
 * to update.
 */
package com.larvalabs.slidescreen;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppPickerActivity extends ListActivity {

    public static final int TYPE_HOME = 1;
    public static final int TYPE_LAUNCHER = 0;
    public static final String EXTRA_SHOW_ITEM_TYPE = "itemType";
    public static final String EXTRA_PREF_KEY_PICKING_FOR = "prefKey";
    public static final String EXTRA_FILTER_PACKAGE_NAME = "filterPackageName";
    public static final int RESULT_REMOVE_SHORTCUT = 10;

    AppAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apppickermain);

        PackageManager pm = getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        boolean showingHomeItems = false;
        if (getIntent() == null) {
            main.addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            // When an intent is present its extras bundle must exist. Any item type other than
            // TYPE_LAUNCHER, such as TYPE_HOME, lists home activities.
            if (getIntent().getExtras().getInt(EXTRA_SHOW_ITEM_TYPE) == TYPE_LAUNCHER) {
                main.addCategory(Intent.CATEGORY_LAUNCHER);
            } else {
                showingHomeItems = true;
                main.addCategory(Intent.CATEGORY_HOME);
            }
        }

        List<ResolveInfo> launchables = pm.queryIntentActivities(main, 0);
        if (getIntent() != null && getIntent().getStringExtra(EXTRA_FILTER_PACKAGE_NAME) != null) {
            // Filter the list because the intent requires it
            String filter = getIntent().getStringExtra(EXTRA_FILTER_PACKAGE_NAME);
            List<ResolveInfo> newList = new ArrayList<ResolveInfo>();
            // Matching packages are dropped, not kept. The test is a case-insensitive prefix, so a
            // filter of "com.foo" removes com.foo.app and COM.FOO.X but keeps org.bar.
            for (ResolveInfo info : launchables) {
                if (!info.activityInfo.packageName.toLowerCase().startsWith(filter.toLowerCase())) {
                    newList.add(info);
                }
            }
            launchables = newList;
        }
        Collections.sort(launchables
                , new ResolveInfo.DisplayNameComparator(pm));
        // The remove entry is added after sorting, so it always sits at position 0 instead of
        // being placed by label. Home mode never offers it.
        if (!showingHomeItems) {
            launchables.add(0, new EmptyResolveItem());
        }

        adapter = new AppAdapter(pm, launchables);
        setListAdapter(adapter);
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        ResolveInfo launchable = adapter.getItem(position);
        Intent i = new Intent(Intent.ACTION_MAIN);
        // Echoing the key lets a caller that opens this picker for several settings tell which one
        // the result belongs to.
        i.putExtra(EXTRA_PREF_KEY_PICKING_FOR, getIntent().getStringExtra(EXTRA_PREF_KEY_PICKING_FOR));
        if (launchable instanceof EmptyResolveItem) {
            Toast.makeText(this, "Shortcut removed.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_REMOVE_SHORTCUT, i);
            finish();
        } else {
            ActivityInfo activity = launchable.activityInfo;
            ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
            Toast.makeText(this, "App selected.", Toast.LENGTH_SHORT).show();
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.setComponent(name);
            setResult(RESULT_OK, i);
            finish();
        }

    }

    class AppAdapter extends ArrayAdapter<ResolveInfo> {

        private PackageManager pm = null;

        AppAdapter(PackageManager pm, List<ResolveInfo> apps) {
            // The layout id given to the superclass is not used for rows, because getView inflates
            // them itself.
            super(AppPickerActivity.this, R.layout.apppickerrow, apps);
            this.pm = pm;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = newView(parent);
            }
            bindView(position, convertView);
            return (convertView);
        }

        private View newView(ViewGroup parent) {
            return (getLayoutInflater().inflate(R.layout.apppickerrow, parent, false));
        }

        private void bindView(int position, View row) {
			TextView label = (TextView) row.findViewById(R.id.label);
            // Font and size come from the shared Style and are reapplied on every bind.
            label.setTypeface(Style.getStyle().boldfont.getTypeface());
            label.setTextSize(Style.getStyle().bigListFontSize);

            ResolveInfo resolveInfo = getItem(position);
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
            // The marker item carries no activity data, so it must be caught before loadLabel or
            // loadIcon. Its icon is cleared so that a recycled row does not keep a previous app's
            // icon.
            if (resolveInfo instanceof EmptyResolveItem) {
                label.setText("Remove Shortcut");
                icon.setImageDrawable(null);
            } else {
				label.setText(resolveInfo.loadLabel(pm));
				icon.setImageDrawable(resolveInfo.loadIcon(pm));
            }
        }

    }

    /**
     * A marker subclass recognised only by instanceof in the adapter and the click handler.
     */
    private static class EmptyResolveItem extends ResolveInfo {
    }

}
