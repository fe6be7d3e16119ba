package com.larvalabs.slidescreen.ui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.color.AvailableColoringAlgorithms;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.TextInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.item.TextItemView;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.service.DataService;
import com.larvalabs.slidescreen.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * One group on the home screen: a colour bar on the left, the group's item views stacked one
 * item-size apart, and the group icon with its unread count on the right. The segment decides how
 * tall the group is, and so how many of its items show.
 */
public class GroupView<T extends InfoData> extends ViewGroup {

    /**
     * The text of the single row a group shows when it has no unread items, so a filled group
     * never has zero item views.
     */
    private static final String EMPTY_TEXT = "No new items.";

    protected Database database;
    private String typeID;
    private String displayName;
    private Drawable icon;
    private boolean wantUnreadCount;
    private boolean updateAfterIntents;
    private String lockedSettingGroupName;
    private boolean defaultTopSegment;
    private Intent[] viewIntents;

    private ItemList items = new ItemList();
    private Segment segment;
    private ItemView highlightItem;
    private ItemView shadeItem;
    private boolean justLaunchedIntent;
    private boolean loading;
    private boolean serviceEnabled = true;
    private int unreadCount;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GroupView(Context context, Database database, String typeID, String displayName, int menuIconID,
                     int itemIconID, boolean wantUnreadCount, boolean updateAfterIntents,
                     String lockedSettingGroupName, boolean defaultTopSegment, Intent... viewIntents) {
        this(context, database, typeID, displayName, menuIconID, context.getResources().getDrawable(itemIconID),
                wantUnreadCount, updateAfterIntents, lockedSettingGroupName, defaultTopSegment, viewIntents);
    }

    public GroupView(Context context, Database database, String typeID, String displayName, int menuIconID,
                     Drawable itemIcon, boolean wantUnreadCount, boolean updateAfterIntents,
                     String lockedSettingGroupName, boolean defaultTopSegment, Intent... viewIntents) {
        super(context);
        this.database = database;
        this.typeID = typeID;
        this.displayName = displayName;
        this.icon = itemIcon;
        this.wantUnreadCount = wantUnreadCount;
        this.updateAfterIntents = updateAfterIntents;
        this.lockedSettingGroupName = lockedSettingGroupName;
        this.defaultTopSegment = defaultTopSegment;
        this.viewIntents = viewIntents;
        // ViewGroup sets the will-not-draw flag by default; clearing it makes the group take part
        // in drawing as a view of its own.
        setWillNotDraw(false);
    }

    public String getTypeID() {
        return typeID;
    }

    public String getName() {
        return displayName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Intent[] getIntents() {
        return viewIntents;
    }

    public String getSettingsGroupName() {
        return lockedSettingGroupName;
    }

    /**
     * Plug-in groups are keyed by their content URI; built-in groups by a class name.
     */
    public boolean isExternalGroup() {
        return typeID.startsWith("content://");
    }

    /**
     * Placement of the group: top, bottom or disabled, from the services setting.
     */
    public int getGroupState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The setting is stored as a string, so a value that is not a number falls back to the
        // same default placement instead of throwing.
        try {
            return PreferencesActivity.getGroupState(prefs, typeID, defaultTopSegment ? Constants.GROUP_STATE_ENABLED_TOP : Constants.GROUP_STATE_ENABLED_BOTTOM);
        } catch (NumberFormatException e) {
            return defaultTopSegment ? Constants.GROUP_STATE_ENABLED_TOP : Constants.GROUP_STATE_ENABLED_BOTTOM;
        }
    }

    public boolean isServiceEnabled() {
        // Both must hold: the runtime flag and a placement setting other than disabled.
        return serviceEnabled && getGroupState() != Constants.GROUP_STATE_DISABLED;
    }

    public void setServiceEnabled(boolean serviceEnabled) {
        this.serviceEnabled = serviceEnabled;
    }

    public ItemList getItems() {
        return items;
    }

    /**
     * Replaces the item views with views of the given unread items, or the empty row when there
     * are none.
     */
    public void setData(List<InfoData> data, int unreadCount) {
        // The badge shows this caller's count, which need not equal the number of views built from
        // data.
        this.unreadCount = unreadCount;
        removeAllViews();
        items.clear();
        // Highlight and shade point at views that are about to be removed, so they are dropped
        // with them.
        highlightItem = null;
        shadeItem = null;
        for (InfoData info : data) {
            // Null entries, and entries that make no view, add no row.
            ItemView view = info != null ? info.makeItemView(getContext()) : null;
            if (view != null) {
                addItemView(view);
            }
        }
        // After this, items always holds at least one view.
        if (items.isEmpty()) {
            addItemView(new TextItemView(getContext(), new TextInfo(ItemView.ID_EMPTY, 0, null, EMPTY_TEXT)));
        }
        setItemsLayoutRequired(true);
        invalidate();
    }

    private void addItemView(ItemView view) {
        // The parent group is set before the view is listed or attached.
        view.setParentGroup(this);
        items.add(view);
        addView(view);
    }

    /**
     * Places the items again at once, as well as on the next layout: the segment's animation lays
     * groups out without measuring them, and such a layout leaves the items where they were.
     */
    public void setItemsLayoutRequired(boolean required) {
        if (required) {
            for (ItemView item : items) {
                item.clearCache();
            }
            // Before the first layout the width is 0 and items would be placed at zero width;
            // requestLayout still places them once a size is known.
            if (getWidth() > 0) {
                layoutItems();
            }
            requestLayout();
        }
    }

    public Segment getSegment() {
        return segment;
    }

    public void setSegment(Segment segment) {
        this.segment = segment;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isJustLaunchedIntent() {
        return justLaunchedIntent;
    }

    public void setJustLaunchedIntent(boolean justLaunchedIntent) {
        this.justLaunchedIntent = justLaunchedIntent;
    }

    public void setHighlightItem(ItemView highlightItem) {
        this.highlightItem = highlightItem;
    }

    public void setShadeItem(ItemView shadeItem) {
        if (this.shadeItem != shadeItem) {
            this.shadeItem = shadeItem;
            invalidate();
        }
    }

    /**
     * The colour of the selected scheme for this group's place among the groups of its segment;
     * with no recolouring the original palette gives it.
     */
    public int getColor() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int index = 0;
        int count = 1;
        if (segment != null) {
            ArrayList<GroupView> groups = segment.getAllGroups();
            // Bottom groups count on from the top services so the two segments don't share
            // colours: if NUM_TOP_SERVICES were 3, the second bottom group would get index 4. A
            // group not yet in its segment (indexOf -1) takes index 0.
            index = Math.max(0, groups.indexOf(this)) + (segment.isTop() ? 0 : PreferencesActivity.NUM_TOP_SERVICES);
            // Count is never below the number of services settings and always above index.
            count = Math.max(PreferencesActivity.SETTING_SERVICES.length, index + 1);
        }
        int color = PreferencesActivity.getSelectedColoringMethod(prefs).getColor(index, count);
        // A colour of 0 from the selected method is taken as no colour, and entry 2 of the
        // available algorithms gives it instead.
        if (color == 0) {
            color = new AvailableColoringAlgorithms(prefs).getAvailableAlgos().get(2).getColor(index, count);
        }
        return color;
    }

    /**
     * The app chosen for this group's shortcut, if any.
     */
    private Intent getShortcutOverride() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String component = prefs.getString(DataService.getPreferenceKeyForType(typeID, DataService.SETTING_SHORTCUT_OVERRIDE), null);
        if (component == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(ComponentName.unflattenFromString(component));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public Intent getSettingsIntentOverride() {
        return null;
    }

    /**
     * Starts the first of the intents that some app answers; for the group's own intents the app
     * picked for its shortcut comes first.
     */
    public void launchGroupIntent(Intent[] intents) {
        ArrayList<Intent> tries = new ArrayList<Intent>();
        // Only the group's own array, by identity, gets the shortcut override; an equal array
        // passed from elsewhere does not.
        if (intents == viewIntents && getShortcutOverride() != null) {
            tries.add(getShortcutOverride());
        }
        if (intents != null) {
            for (Intent intent : intents) {
                tries.add(intent);
            }
        }
        for (Intent intent : tries) {
            try {
                // The flag lets a non-Activity context start the app; it is added to the caller's
                // intent objects themselves.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                // The flag is set only for groups that asked to be updated after their intents
                // run.
                if (updateAfterIntents) {
                    justLaunchedIntent = true;
                }
                return;
            } catch (ActivityNotFoundException e) {
                Util.debug("No activity for " + intent + ", trying next.");
            } catch (SecurityException e) {
                Log.w(Constants.TAG_BASE, "Not allowed to start " + intent, e);
            }
        }
        Util.debug("No intent of group " + typeID + " could be launched.");
    }

    /**
     * Marks the item read in the database, takes the group's own view of it out (the view passed in
     * may be a filter list row) and lets the group's handler tell the service.
     */
    @SuppressWarnings("unchecked")
    public void markAsRead(T item, ItemView view, boolean animate) {
        // Database first, then the group's handler, then the view, so a handler sees the item
        // already stored as read.
        database.markRead(item);
        markAsReadHandler(item);
        // The group's own view with the same id replaces the one passed in; if none matches, the
        // passed view stays and removal below may find nothing.
        for (ItemView shown : items) {
            if (item.id.equals(shown.getData().id)) {
                view = shown;
            }
        }
        if (items.remove(view)) {
            removeView(view);
            // Only a view that was really removed lowers the count, and it never goes below zero.
            unreadCount = Math.max(0, unreadCount - 1);
            if (items.isEmpty()) {
                addItemView(new TextItemView(getContext(), new TextInfo(ItemView.ID_EMPTY, 0, null, EMPTY_TEXT)));
            }
        }
        if (segment != null) {
            // The segment recomputes rows, since removing an item can change how tall groups are
            // and which items show.
            segment.setAnimRequested(animate);
            segment.requestRebuildItemList();
            segment.requestLayout();
        }
        invalidate();
    }

    /**
     * What a group does beyond the local read flag when an item is marked read.
     */
    public void markAsReadHandler(T item) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Style style = Style.getStyle();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Margins wider than the group clamp the item width to 0.
        int itemWidth = Math.max(0, width - style.groupLeftMargin - style.groupRightMargin);
        for (ItemView item : items) {
            item.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(style.itemSize, MeasureSpec.EXACTLY));
        }
        // Height comes from the spec as given; the segment decides it, and items past it are still
        // measured.
        setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Items stand in the database's order, nearest to now first, as the segment grants them rows.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutItems();
    }

    /**
     * Items stand in the database's order, nearest to now first, as the segment grants them rows.
     */
    private void layoutItems() {
        Style style = Style.getStyle();
        int itemWidth = Math.max(0, getWidth() - style.groupLeftMargin - style.groupRightMargin);
        // Rows stand every itemSize pixels: with itemSize 60 the third item spans y 120 to 180.
        int y = 0;
        for (ItemView item : items) {
            // The segment measures items at its own width, so each is measured again at the group's.
            item.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(style.itemSize, MeasureSpec.EXACTLY));
            item.layout(style.groupLeftMargin, y, style.groupLeftMargin + itemWidth, y + style.itemSize);
            y += style.itemSize;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A collapsed group draws nothing, not even its colour bar.
        if (getHeight() == 0) {
            return;
        }
        Style style = Style.getStyle();
        int color = getColor();
        if (shadeItem != null) {
            // Any shaded item darkens the whole bar to 55% with full alpha: a red of 200 becomes
            // 110.
            color = Color.argb(255, (int) (Color.red(color) * 0.55f), (int) (Color.green(color) * 0.55f), (int) (Color.blue(color) * 0.55f));
        }
        paint.setColor(color);
        canvas.drawRect(0, 0, style.groupColorBarWidth, getHeight(), paint);
        // The highlight is drawn only while its view still belongs to this group.
        if (highlightItem != null && highlightItem.getParent() == this) {
            paint.setColor(ItemView.COLOR_BG_HIGHLIGHT_GRAY);
            canvas.drawRect(style.groupColorBarWidth, highlightItem.getTop(), getWidth(), highlightItem.getBottom(), paint);
        }
        // Bar and highlight are painted before the items so they sit behind them; the icon and
        // badge come after so they sit on top.
        super.dispatchDraw(canvas);
        if (icon != null) {
            int iconX = getWidth() - style.globalRightMargin - style.groupIconSize;
            int iconY = style.groupIconPadding;
            icon.setBounds(iconX, iconY, iconX + style.groupIconSize, iconY + style.groupIconSize);
            icon.draw(canvas);
            if (wantUnreadCount && unreadCount > 0) {
                String count = "" + unreadCount;
                // The badge radius follows the font: 20 px text gives a radius of 16.
                float radius = style.circleFont.getTextSize() * 0.8f;
                float cx = iconX + style.groupIconSize + style.unreadCircleFixX;
                // The circle is centred on the icon's right edge, half a radius above its bottom,
                // then moved by the style's fix offsets.
                float cy = iconY + style.groupIconSize - radius / 2 + style.unreadCircleFixY;
                paint.setColor(getColor());
                canvas.drawCircle(cx, cy, radius, paint);
                // The count is centred horizontally; the baseline sits text size / 2.8 below the
                // centre.
                canvas.drawText(count, cx - style.circleFont.measureText(count) / 2,
                        cy + style.circleFont.getTextSize() / 2.8f, style.circleFont);
            }
        }
    }

    /**
     * A plain list type, so the items keep their type where a group is used raw.
     */
    public static class ItemList extends ArrayList<ItemView> {
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        canvas.save();
        // Every child is an ItemView because addItemView is the only way views are added; save and
        // restore keep one child's shift off the next.
        canvas.translate(((ItemView) child).getXOffset(), 0);
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return result;
    }
}
