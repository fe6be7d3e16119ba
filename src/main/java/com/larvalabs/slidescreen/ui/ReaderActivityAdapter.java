/*
 * Serves a reader's pages from a list of database row IDs for one InfoData type, loading each item
 * only when it is asked for by position. The list comes either from the database, through
 * reloadData, or from the caller. When nothing is unread, a single -1 ID stands in for the page.
 * If a row can no longer be loaded, the adapter reloads and returns a placeholder item.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.util.Util;

import java.util.ArrayList;

/**
 * Adapter for loading items for the reader.
 */
public class ReaderActivityAdapter extends BaseAdapter {

    private Context context;
    private Database database;
    private InfoData type;
    private int count;

    /**
     * Row IDs in position order; getItem and getItemId index into this list.
     */
    private ArrayList<Long> allRowIDs;

    /**
     * Placeholder returned when a row has gone; its reader title and text ask the user to re-enter
     * the reader.
     */
    private static class EmptyData extends InfoData {

        private EmptyData(String id, long priority, String intentClass) {
            super(id, priority, intentClass);
        }

        public String getMiniReaderTitle() {
            return "This Item No Longer Exists.";
        }

        public String getMiniReaderText() {
            return "This item is no longer in your database, please leave the reader and re-enter to see the latest entries.";
        }
    }

    public ReaderActivityAdapter(Context context, Database database, InfoData type) {
        this.context = context;
        this.database = database;
        this.type = type;
        reloadData();
    }

    /**
     * Uses the given IDs as they are, sets count to their size, and makes no unread-count query.
     */
    public ReaderActivityAdapter(Context context, Database database, InfoData type, ArrayList<Long> allRowIDs) {
        Util.debug(Constants.TAG_BASE, "Loading reader dataset from list of IDs");
        this.context = context;
        this.database = database;
        this.type = type;
        this.count = allRowIDs.size();
        this.allRowIDs = allRowIDs;
        notifyDataSetChanged();
    }

    public void reloadData() {
        // count is the unread count, while the list holds every row ID of the type; with nothing
        // unread, count becomes 1 and the list holds just -1.
        count = database.getUnreadCount(type.getTypeID());
        if (count != 0) {
            allRowIDs = database.getAllRowIDsForType(type.getTypeID());
        } else {
            count = 1;
            allRowIDs = new ArrayList<Long>();
            allRowIDs.add(-1L);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns -1 both when the database has no row for the ID and when that row is not in the
     * current list.
     */
    public int getIndexForItemId(String id) {
        int index;
        long rowId = database.getRowId(id, type.getTypeID());
        if (rowId == -1L) {
            index = -1;
        } else {
            index = allRowIDs.indexOf(rowId);
            Util.debug(Constants.TAG_BASE, "Found object at index " + index);
        }
        return index;
    }

    public int getCount() {
        return count;
    }

    public Object getItem(int position) {
        Long rowID = allRowIDs.get(position);
        InfoData data = database.getDataByRowID(rowID, type.getTypeID());
        if (data == null) {
            Log.w(Constants.TAG_BASE, "Unable to load item ID " + rowID + ", probably means database has changed so reloading.");
            // Reloading here changes count and the ID list, so the placeholder keeps the ID that
            // was asked for.
            reloadData();
            // The placeholder's ID is the row ID that failed to load, even though the list may
            // have changed.
            data = new EmptyData("" + rowID, 0, "");
        }
        return data;
    }

    public long getItemId(int position) {
        return allRowIDs.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public ArrayList<Long> getAllRowIDs() {
        return allRowIDs;
    }
}
