/*
 * A list adapter that shows every row of one item type from the Database as a FilterRow, each
 * holding the ItemView built from that row's data. reloadData caches the row IDs for the group
 * view's type, which the constructor does once and callers repeat when the data changes. getView
 * looks each row up again by its ID and falls back to a "No items." text item when the lookup
 * returns null. FilterRow lays out a colour bar, filler space and the item view side by side, and
 * can swap its item view or darken the bar.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.TextInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.item.TextItemView;

import java.util.ArrayList;
import java.util.List;

public class FilterListAdapter extends BaseAdapter {

    private Context context;
    private Database database;
    /**
     * Always equal to allRowIDs.size(), including the single placeholder row.
     */
    private int count;
    private GroupView groupView;
    private List<Long> allRowIDs;

    public FilterListAdapter(Context context, Database database, GroupView groupView) {
        this.context = context;
        this.database = database;
        this.groupView = groupView;
        reloadData();
    }

    public void reloadData() {
        String type = groupView.getTypeID();
        // The count is the number of rows read, so it never runs past them. With no unread items,
        // one placeholder ID of -1 keeps the list at one row so getView can render the empty
        // message.
        allRowIDs = database.getAllRowIDsForType(type);
        count = allRowIDs.size();
        if (count == 0) {
            count = 1;
            allRowIDs = new ArrayList<Long>();
            allRowIDs.add(Long.valueOf(-1));
        }
        // Tells the attached list to re-query count and rows.
        notifyDataSetChanged();
    }

    public int getCount() {
        return count;
    }

    public Object getItem(int position) {
        // Each call reads from the database again; row data is not cached here.
        return database.getDataByRowID(allRowIDs.get(position), groupView.getTypeID());
    }

    public long getItemId(int position) {
        // Returns -1 for the placeholder row.
        return allRowIDs.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ItemView newItemView;
        Long id = allRowIDs.get(position);
        InfoData data = database.getDataByRowID(id, groupView.getTypeID());
        if (data != null) {
            newItemView = data.makeItemView(context);
            newItemView.setParentGroup(groupView);
            newItemView.setFilterAdapter(this);
        }
        else {
            TextInfo textInfo = new TextInfo(ItemView.ID_EMPTY, 0l, null, "No items.");
            newItemView = new TextItemView(context, textInfo);
            newItemView.setParentGroup(groupView);
            newItemView.setFilterAdapter(this);
        }
        // A recycled row is reset to black and unshaded and given the new item view, but its bar
        // keeps the colour it was built with.
        if (convertView != null && convertView instanceof FilterRow) {
            FilterRow row = (FilterRow) convertView;
            row.setBackgroundColor(Color.BLACK);
            row.setShadeLeftMargin(false);
            row.setItemView(newItemView);
            return row;
        }
        return new FilterRow(context, groupView.getColor(), newItemView);
    }

    public static class FilterRow extends LinearLayout {
        boolean shadeLeftMargin = false;

        private ItemView itemView;
        private int shadeColor;
        private int color;
        private View leftMargin;


        public FilterRow(Context context, int color, ItemView child) {
            super(context);
            this.color = color;
            // Opaque colour at 55% of each channel, truncated: for example, red 200, green 100,
            // blue 0 becomes 110, 55, 0.
            shadeColor = Color.argb(255, (int) (Color.red(color) * 0.55f), (int) (Color.green(color) * 0.55f), (int) (Color.blue(color) * 0.55f));
            this.itemView = child;
            setOrientation(HORIZONTAL);
            setBackgroundColor(Color.BLACK);
            Style style = Style.getStyle();

            leftMargin = new View(context);
            leftMargin.setBackgroundColor(color);
            leftMargin.setLayoutParams(new LinearLayout.LayoutParams(style.groupColorBarWidth, LayoutParams.FILL_PARENT));
            addView(leftMargin);

            // The bar plus this filler together span groupLeftMargin; for example, a margin of 20
            // and a bar of 4 leave 16.
            int filler = style.groupLeftMargin - style.groupColorBarWidth;
            View widthFill = new View(context);
            widthFill.setLayoutParams(new LinearLayout.LayoutParams(filler, LayoutParams.FILL_PARENT));
            addView(widthFill);

            addItemView(child, style);
        }

        private void addItemView(ItemView child, Style style) {
            // Fills the rest of the screen width after the left and right margins.
            child.setLayoutParams(new LinearLayout.LayoutParams(style.screenWidth -
                    style.groupLeftMargin - style.globalRightMargin, LayoutParams.FILL_PARENT));
            child.setFilterRow(this);
            addView(child);
        }

        public ItemView getItemView() {
            return itemView;
        }

        public void setItemView(ItemView newItemView) {
            // The old view is removed first so the row holds only one item view, after the bar and
            // the filler.
            removeView(itemView);
            itemView = newItemView;
            addItemView(newItemView, Style.getStyle());
        }

        public boolean isShadeLeftMargin() {
            return shadeLeftMargin;
        }


        public void setShadeLeftMargin(boolean shadeLeftMargin) {
            this.shadeLeftMargin = shadeLeftMargin;
            if (shadeLeftMargin) {
                leftMargin.setBackgroundColor(shadeColor);
            }
            else {
                leftMargin.setBackgroundColor(color);
            }
            // Forces the bar to redraw with its new colour.
            leftMargin.invalidate();

        }
    }
}
