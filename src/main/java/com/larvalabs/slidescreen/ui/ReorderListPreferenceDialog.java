/*
 * A preference whose dialog lets the user reorder a list of items with move-up and move-down
 * buttons, then saves the new ID order as one combined string under resultPrefKey. When the dialog
 * is built, the saved order is merged with the current item IDs. Saved IDs that still exist come
 * first, and any IDs not yet saved are appended. The names and IDs are held as parallel lists in
 * the constructor and in the adapter, and every move changes both lists the same way.
 */
package com.larvalabs.slidescreen.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.larvalabs.slidescreen.R;
import com.larvalabs.slidescreen.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that allows the user to re-order a list of items. The id and name lists passed to
 * the constructor must be in the same order (ie id[0] matches name[0]).
 */
public class ReorderListPreferenceDialog extends DialogPreference {

    /**
     * Parallel lists: itemNames.get(i) is the label for itemIds.get(i), and names are looked up
     * through itemIds.indexOf.
     */
    private List<String> itemNames;
    private List<String> itemIds;
    private String resultPrefKey;
    private ReorderArrayAdapter<String> listAdapter;
    private String title;

    public ReorderListPreferenceDialog(Context context, AttributeSet attributeSet, List<String> itemNames, List<String> itemIds, String resultPrefKey, String displayTitle, String summary) {
        super(context, attributeSet);
        this.itemNames = itemNames;
        this.itemIds = itemIds;
        this.resultPrefKey = resultPrefKey;
        this.title = displayTitle;
        setTitle(displayTitle);
        setSummary(summary);
    }

    protected void onPrepareDialogBuilder(AlertDialog.Builder  builder) {
        builder.setTitle(title);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String resultPref = preferences.getString(resultPrefKey, null);
        List<String> prefIds;
        if (resultPref != null) {
            prefIds = Util.stringsFromCombinedString(resultPref);
        } else {
            prefIds = new ArrayList<String>();
        }
        ArrayList<String> displayList = new ArrayList<String>();
        ArrayList<String> displayIdList = new ArrayList<String>();

        // Saved IDs come first, in saved order, skipping any no longer in itemIds; e.g. itemIds
        // a,b,c with saved IDs c then a gives c,a,b.
        for (String prefId : prefIds) {
            if (itemIds.contains(prefId)) {
                displayIdList.add(prefId);
                displayList.add(itemNames.get(itemIds.indexOf(prefId)));
            }
        }
        // Items missing from the saved order are appended in constructor order, so new items show
        // up at the end.
        for (String id : itemIds) {
            if (!displayIdList.contains(id)) {
                displayIdList.add(id);
                displayList.add(itemNames.get(itemIds.indexOf(id)));
            }
        }

        ListView listview = new ListView(getContext());
        // The adapter gets freshly built lists, so moves in the dialog leave itemIds and itemNames
        // untouched.
        listAdapter = new ReorderArrayAdapter<String>(getContext(), R.layout.reorderlistitem, R.id.item_name, displayList, displayIdList);
        listview.setAdapter(listAdapter);
        builder.setView(listview);
        super.onPrepareDialogBuilder(builder);
    }

    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Only a positive close writes; the saved value is the adapter's ID list in its
            // current on-screen order.
            String newPref = Util.combineStrings(listAdapter.getItemIds());
            Util.debug("Writing new order pref as: " + newPref);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // commit writes synchronously, and the change reaches any shared-preference listeners.
            preferences.edit().putString(resultPrefKey, newPref).commit();
            Toast toast = Toast.makeText(getContext(), "New ordering saved.", Toast.LENGTH_SHORT);
            toast.show();
        }
        super.onDialogClosed(positiveResult);
    }

    /**
     * Replaces the source lists for the next dialog build and, if a dialog adapter exists, its
     * lists too.
     */
    public void setItemIdsAndNames(List<String> itemIds, List<String> itemNames) {
        this.itemIds = itemIds;
        this.itemNames = itemNames;
        if (listAdapter != null) {
            listAdapter.setItemIdsAndNames(itemIds, itemNames);
        }
    }

    /**
     * An ArrayAdapter whose rows carry move-up and move-down buttons and that keeps a parallel ID
     * list in step with the displayed names.
     */
    private static class ReorderArrayAdapter<T> extends ArrayAdapter<T> {

        /**
         * Constructor
         *
         * @param context The current context.
         * @param resource The resource ID for a layout file containing a TextView to use when
         * instantiating views.
         * @param textViewResourceId The id of the TextView within the layout resource to be populated
         * @param objects The objects to represent in the ListView.
         */
        private ReorderArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects, ArrayList<T> idList) {
            super(context, resource, textViewResourceId, objects);
            // itemNames is the same list object ArrayAdapter displays, so reordering it changes
            // the rows shown.
            this.itemNames = objects;
            this.itemIds = idList;
        }

        List<T> itemNames;
        List<T> itemIds;
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each row's listeners capture that row's position; after notifyDataSetChanged the
            // rows are rebuilt, so the listeners are rebound to the current positions.
            View rowView = super.getView(position, convertView, parent);
            View button = rowView.findViewById(R.id.button_move_up);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Names and IDs are moved in the same way so the two lists stay paired; the
                    // first row cannot move up.
                    if (position > 0) {
                        T name = itemNames.remove(position);
                        itemNames.add(position - 1, name);
                        name = itemIds.remove(position);
                        itemIds.add(position - 1, name);
                        notifyDataSetChanged();
                    }

                }
            });
            button = rowView.findViewById(R.id.button_move_down);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The last row cannot move down.
                    if (position < itemNames.size() - 1) {
                        T name = itemNames.remove(position);
                        itemNames.add(position + 1, name);
                        name = itemIds.remove(position);
                        itemIds.add(position + 1, name);
                        notifyDataSetChanged();
                    }
                }
            });
            return rowView;
        }

        public List<T> getItemIds() {
            return itemIds;
        }

        public void setItemIdsAndNames(List<T> itemIds, List<T> itemNames) {
            this.itemIds = itemIds;
            this.itemNames = itemNames;
            notifyDataSetChanged();
        }

        public List<T> getItemNames() {
            return itemNames;
        }
    }
}
