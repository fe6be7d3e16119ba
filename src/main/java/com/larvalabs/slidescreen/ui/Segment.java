/*
 * Stacks a series of GroupViews vertically and divides the available height among them item by
 * item, in an order built from the groups' sorted items. Measuring records each group's current
 * bounds, computes new stacked bounds and, when requested, runs a timer that moves the groups
 * between the two in ten steps on the UI thread. While a filter group is set, the groups are
 * swapped out for a single ListView that fills the segment. Groups can be added, removed, dropped
 * when their external content provider reports no type, or reordered from a stored preference.
 * Each of these edits updates the groups array and allGroups together.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.ScrollView;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.SlideScreen;
import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Segment extends ViewGroup {

    /**
     * Ordered array that drives measuring, layout and animation; its indices match those of
     * origBounds and destBounds.
     */
    private GroupView[] groups;
    /**
     * Same groups as the array, used for membership checks and to re-add the group views when
     * filter mode ends.
     */
    private ArrayList<GroupView> allGroups = new ArrayList<GroupView>();
    private View shadow;
    private View shadowTop;
    private View shadowBottom;
    private boolean shadowTopEnabled = false;
    private MainView main;
    private boolean top;
    private ScrollView filterScrollView;
    private ListView filterListView;
    private SlideScreen homescreen;
    private GroupView filterGroup;
    /**
     * Each group's hit rectangle captured at the start of onMeasure; it is the animation's
     * starting position.
     */
    private ArrayList<Rect> origBounds = new ArrayList<Rect>();
    /**
     * Stacked target rectangles from the latest measure, one per group in array order.
     */
    private ArrayList<Rect> destBounds = new ArrayList<Rect>();
    private boolean animRequested;
    private Timer animTimer;
    /**
     * Counts posted animation ticks; once it passes ANIM_STEPS_TOTAL the animation ends, so a run
     * lasts about eleven ticks of 25 ms.
     */
    private int layoutsProcessed;
    private static final int ANIM_STEPS_TOTAL = 10;

    /**
     * Every item of every enabled group, sorted by ItemView's natural order.
     */
    private ArrayList<ItemView> itemList = new ArrayList<ItemView>();
    /**
     * Order in which onMeasure hands out height; an item placed earlier is more likely to be fully
     * shown.
     */
    private ArrayList<ItemView> itemLayoutList = new ArrayList<ItemView>();
    /**
     * Consumed by the next onMeasure, which rebuilds the layout order and clears the flag.
     */
    private boolean requestRebuildItemList;

    public Segment(Context context, boolean top, SlideScreen homescreen, GroupView... groups) {
        super(context);
        this.top = top;
        this.groups = groups;
        this.homescreen = homescreen;
        for (GroupView group : groups) {
            allGroups.add(group);
            addView(group);
        }
        filterScrollView = new ScrollView(context);
        // Before the first rebuild, height is handed out in plain sorted order.
        reloadItemList();
    }

    private void reloadItemList() {
        loadAndSortMainItemList();
        // Appends without clearing; rebuildItemList clears the list before it refills it.
        itemLayoutList.addAll(itemList);
    }

    public boolean isShadowTopEnabled() {
        return shadowTopEnabled;
    }

    public void setShadowTopEnabled(boolean shadowTopEnabled) {
        this.shadowTopEnabled = shadowTopEnabled;
    }

    public void setMain(MainView main) {
        this.main = main;
    }

    public boolean isTop() {
        return top;
    }

    public GroupView getFilterGroup() {
        return filterGroup;
    }

    /**
     * Returns true whenever the old or the new filter is non-null, including when the same group
     * is set again; in that case the views are left as they are. A non-null group replaces all
     * children with a list backed by a FilterListAdapter for it, and null restores every group
     * view in allGroups order.
     */
    public boolean setFilterGroup(GroupView groupView, Database database) {
        boolean changed = this.filterGroup != null || groupView != null;
        if (groupView != null && groupView != this.filterGroup) {
            removeAllViews();
            filterListView = new ListView(getContext());
            filterListView.setDivider(null);
            FilterListAdapter fla = new FilterListAdapter(getContext(), database, groupView);
            filterListView.setAdapter(fla);
            addView(filterListView);
            requestLayout();
        } else if (groupView == null) {
            removeAllViews();
            filterListView = null;
            for (GroupView group : allGroups) {
                addView(group);
            }
        }
        this.filterGroup = groupView;
        return changed;
    }

    public void reloadFilterData() {
        // A non-null list exists only in filter mode, so filterGroup is set when its name is
        // logged.
        if (filterListView != null) {
            Util.debug(Constants.TAG_BASE, "Reloading filter data for filter group: " + filterGroup.getName());
            FilterListAdapter fla = (FilterListAdapter) filterListView.getAdapter();
            fla.reloadData();
        }
    }

    private void addShadowViews() {
    }

    public boolean isFirstGroup(GroupView group) {
        // Relies on the group's last layout position, so the answer is only meaningful after
        // layout.
        return group.getTop() == 0;
    }

    public boolean isLastGroup(GroupView group) {
        // With no groups there is no last group, so this returns false.
        return groups.length > 0 ? groups[groups.length - 1] == group : false;
    }

    public void requestRebuildItemList() {
        requestRebuildItemList = true;
    }

    /**
     * Rebuilds itemList, then orders itemLayoutList so each enabled group's first item is placed
     * before the rest.
     */
    private void rebuildItemList() {
        loadAndSortMainItemList();

        int layoutStyle = 3;

        itemLayoutList.clear();
        if (layoutStyle == 0) {
            itemLayoutList.addAll(itemList);
        } else if (layoutStyle == 1) {
            // find first items
            for (GroupView group : groups) {
                if (group.isServiceEnabled()) {
                    ArrayList<ItemView> items = group.getItems();
                    if (items.size() > 0) {
                        ItemView item = items.get(0);
                        itemLayoutList.add(item);
                    }
                }
            }
            Collections.sort(itemLayoutList);
            ArrayList<ItemView> restOfItems = new ArrayList<ItemView>();
            for (GroupView group : groups) {
                if (group.isServiceEnabled()) {
                    for (int i = 1; i < group.getItems().size(); i++) {
                        ItemView item = group.getItems().get(i);
                        restOfItems.add(item);
                    }
                }
            }
            Collections.sort(restOfItems);
            itemLayoutList.addAll(restOfItems);
        } else if (layoutStyle == 2) {
            // this analyzes independently whether the first chunk items should be moved down the to last position in
            // the chunk.
            int maxGroupsOnScreen = Style.getStyle().numItems - 1;
            ArrayList<ItemView> firstItemsToMove = new ArrayList<ItemView>();
            for (GroupView group : groups) {
                if (group.isServiceEnabled()) {
                    ArrayList<ItemView> items = group.getItems();
                    if (items.size() > 0) {
                        ItemView item = items.get(0);
                        if (itemList.indexOf(item) > maxGroupsOnScreen - groups.length) {
                            firstItemsToMove.add(item);
                        }
                    }
                }
            }
            Collections.sort(firstItemsToMove);
            // now that we have the lowest priority first items, try moving them down
            int emptyStartIndex = maxGroupsOnScreen - firstItemsToMove.size();
            itemLayoutList.addAll(itemList);
            for (int i = emptyStartIndex, k = 0; i < emptyStartIndex + firstItemsToMove.size(); i++, k++) {
                ItemView empty = firstItemsToMove.get(k);
                itemLayoutList.remove(empty);
                itemLayoutList.add(i, empty);
            }
        } else if (layoutStyle == 3) {
            // here we're looking at first items overall. first find the list of items to move, in order, then move
            // them starting from the lowest priority at the bottom.
            int maxGroupsOnScreen = Style.getStyle().numItems - 1;
            ArrayList<ItemView> restOfItems = new ArrayList<ItemView>(itemList);
            ArrayList<ItemView> emptyItemsToMove = new ArrayList<ItemView>();
            // count the groups whose first item is empty
            int emptyGroupCount = 0;
            for (GroupView group : groups) {
                if (group.isServiceEnabled()) {
                    ArrayList<ItemView> items = group.getItems();
                    if (items.size() > 0) {
                        ItemView item = items.get(0);
                        if (item.isEmptyItem()) {
                            emptyGroupCount++;
                        }
                    }
                }
            }
            // add all non-empty first items first
            for (GroupView group : groups) {
                if (group.isServiceEnabled()) {
                    ArrayList<ItemView> items = group.getItems();
                    if (items.size() > 0) {
                        ItemView item = items.get(0);
                        if (!item.isEmptyItem()) {
                            itemLayoutList.add(item);
                            restOfItems.remove(item);
                        } else {
                            if (itemList.indexOf(item) > maxGroupsOnScreen - emptyGroupCount) {
                                emptyItemsToMove.add(item);
                            }
                        }
                    }
                }
            }
            Collections.sort(itemLayoutList);
            itemLayoutList.addAll(restOfItems);
            // now add the empty items
            int emptyStartIndex = maxGroupsOnScreen - emptyItemsToMove.size();
            for (int i = emptyStartIndex, k = 0; i < emptyStartIndex + emptyItemsToMove.size(); i++, k++) {
                ItemView empty = emptyItemsToMove.get(k);
                itemLayoutList.remove(empty);
                // When the start index is negative or beyond the list's end, the empty item is
                // appended instead of inserted.
                if (i <= itemLayoutList.size() && i >= 0) {
                    itemLayoutList.add(i, empty);
                } else {
                    itemLayoutList.add(empty);
                }
            }
        }
    }

    /**
     * Items are collected in group order, then sorted, so the final order depends only on
     * ItemView's comparison.
     */
    private void loadAndSortMainItemList() {
        itemList.clear();
        for (GroupView group : groups) {
            if (group.isServiceEnabled()) {
                Util.debug("SEGMENT: Adding items from group " + group.getTypeID());
                for (int i = 0; i < group.getItems().size(); i++) {
                    ItemView item = group.getItems().get(i);
                    itemList.add(item);
                }
            }
        }
        Collections.sort(itemList);
    }

    /**
     * Captures each group's current bounds before re-measuring, so an animation can start from
     * where the groups are now drawn.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int receivedMaxHeight = MeasureSpec.getSize(heightMeasureSpec);
        origBounds.clear();
        Rect rect = new Rect();
        for (GroupView group : groups) {
            group.getHitRect(rect);
            origBounds.add(new Rect(rect));
        }
        if (filterGroup == null) {
            int count = groups.length;
            // Every group starts at zero, so a group that receives no items is later measured
            // EXACTLY to 0 height.
            HashMap<ViewParent, Integer> assignedHeights = new HashMap<ViewParent, Integer>();
            for (int i = 0; i < count; i++) {
                assignedHeights.put(groups[i], 0);
            }
            int totalHeightAssigned = 0;
            // The deferred rebuild runs here so that several requests made before a layout pass
            // cost a single rebuild.
            if (requestRebuildItemList) {
                rebuildItemList();
                Util.debug("Rebuilding segment item list");
                requestRebuildItemList = false;
            }
            // Walks the layout order and adds each item's height to its own group while the
            // running total stays strictly below the offered height. Each item's parent group must
            // be one of groups, because its entry is read and unboxed.
            for (ItemView infoItem : itemLayoutList) {
                infoItem.measure(widthMeasureSpec, heightMeasureSpec);
                int itemHeight = infoItem.getMeasuredHeight();
                GroupView infoGroup = infoItem.getParentGroup();
                if (totalHeightAssigned + itemHeight < receivedMaxHeight) {
                    assignedHeights.put(infoGroup, assignedHeights.get(infoGroup) + itemHeight);
                    totalHeightAssigned += itemHeight;
                } else {
                    // try to assign only the remaining, in an exact measure, otherwise the whole item if it more than half fits anyway
                    int fracHeight = receivedMaxHeight - totalHeightAssigned;
                    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                        assignedHeights.put(infoGroup, assignedHeights.get(infoGroup) + fracHeight);
                        totalHeightAssigned += fracHeight;
                    } else if (fracHeight >= itemHeight / 2) {
                        assignedHeights.put(infoGroup, assignedHeights.get(infoGroup) + itemHeight);
                        totalHeightAssigned += itemHeight;
                    }
                    break;
                }
            }
            int maxHeight = 0;
            for (int i = 0; i < count; i++) {
                groups[i].measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(assignedHeights.get(groups[i]), MeasureSpec.EXACTLY));
                maxHeight += groups[i].getMeasuredHeight();
            }
            // The height is the sum of the groups' measured heights, which can exceed the offer in
            // the half-fit case.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), maxHeight);
            // Targets use the width from the last layout, since the new width is not yet applied.
            calculateDestRects();
            // Each tick posts to the UI thread and places every group a fraction of the way from
            // origBounds to destBounds. Example: at tick 5 the fraction is 0.5, so a top moving
            // from 0 to 200 is laid out at 100. Any timer already running is cancelled first, so a
            // new animation starts from the freshly captured bounds.
            if (animRequested) {
                Util.debug("Starting layout animation timer, mode = " + MeasureSpec.getMode(heightMeasureSpec));
                if (animTimer != null) {
                    animTimer.cancel();
                }
                animTimer = new Timer("Segment animation timer");
                animTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                layoutsProcessed++;

                                // After the last step the timer is cleared and a layout is
                                // requested, so onLayout, which skips positioning while a timer
                                // exists, applies the exact final stacking.
                                if (layoutsProcessed > ANIM_STEPS_TOTAL) {
                                    Util.debug("animation complete, setting null.");
                                    if (animTimer != null) {
                                        animTimer.cancel();
                                    }
                                    animTimer = null;
                                    layoutsProcessed = 0;
                                    requestLayout();
                                } else if (animTimer != null) {
                                    // The group count is read again on each tick, since groups can
                                    // be replaced between ticks.
                                    int count = groups.length;
                                    float animFrac = (float) layoutsProcessed / ANIM_STEPS_TOTAL;
                                    for (int i = 0; i < count; i++) {
                                        // animFrac should be a float between 0 and 1 that determines how much we're moving
                                        try {
                                            Rect origRect = origBounds.get(i);
                                            Rect destRect = destBounds.get(i);
                                            groups[i].layout(origRect.left + (int) ((destRect.left - origRect.left) * animFrac),
                                                    origRect.top + (int) ((destRect.top - origRect.top) * animFrac),
                                                    origRect.right + (int) ((destRect.right - origRect.right) * animFrac),
                                                    origRect.bottom + (int) ((destRect.bottom - origRect.bottom) * animFrac)
                                            );
                                        } catch (Exception e) {
                                            // An exception for any group is logged and ends
                                            // positioning for the remaining groups on this tick.
                                            Log.e(Constants.TAG_BASE, "Error when attempting segment animation: " + e.getMessage(), e);
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                    }
                }, 0, 25);
                // Reset right after scheduling, so each measure pass with a request starts a new
                // animation from step zero.
                layoutsProcessed = 0;
                animRequested = false;
            }
        } else {
            // In filter mode the list gets the parent's specs unchanged, and the segment claims
            // the full offered height.
            filterListView.measure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
    }

    public boolean isAnimRequested() {
        return animRequested;
    }

    /**
     * Ignored until the segment has a non-zero measured height, so the first layout, which has no
     * earlier bounds to move from, is never animated.
     */
    public void setAnimRequested(boolean animRequested) {
        if (getMeasuredHeight() != 0) {
            this.animRequested = animRequested;
        }
    }

    private void calculateDestRects() {
        destBounds.clear();
        int count = groups.length;
        int yPos = 0;
        for (int i = 0; i < count; i++) {
            int measuredHeight = groups[i].getMeasuredHeight();
            Rect newRect = new Rect(0, yPos, getWidth(), yPos + measuredHeight);
            destBounds.add(newRect);
            yPos += measuredHeight;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (filterGroup != null) {
            filterListView.layout(0, 0, getWidth(), getHeight());
        } else {
            // While the animation timer exists, the timer's ticks own the groups' positions, so
            // normal layout is skipped.
            if (animTimer == null) {
                int count = groups.length;
                int yPos = 0;
                for (int i = 0; i < count; i++) {
                    int measuredHeight = groups[i].getMeasuredHeight();
                    groups[i].layout(0, yPos, getWidth(), yPos + measuredHeight);
                    yPos += measuredHeight;
                }
            }
        }
    }

    public ArrayList<GroupView> getAllGroups() {
        return allGroups;
    }

    public boolean isInFilterMode() {
        // Returns true while a filter group is set.
        return filterGroup != null;
    }

    public void reloadTopItemsFromDatabase(boolean animate) {
        homescreen.loadTopItemsForSegment(this, animate);
    }

    public SlideScreen getHomeScreen() {
        return homescreen;
    }

    /**
     * Duplicates are detected through allGroups; the array is rebuilt with the group appended, so
     * it is measured and laid out last.
     */
    public void addGroupToBottom(GroupView group, boolean reloadData) {
        Util.debug("Trying to add group " + group.getTypeID());
        if (!allGroups.contains(group)) {
            ArrayList<GroupView> groupList = new ArrayList<GroupView>(Arrays.asList(groups));
            groupList.add(group);
            groups = groupList.toArray(new GroupView[0]);
            allGroups.add(group);
            addView(group);
            if (reloadData) {
                reloadAllData();
            }
        } else {
            Util.debug("Already have " + group.getTypeID() + " group in segment, not adding.");
        }
    }

    /**
     * The group is dropped from the array, from allGroups and from the view hierarchy; a group
     * that is not in allGroups is ignored.
     */
    public void removeGroup(GroupView group, boolean reloadData) {
        if (allGroups.contains(group)) {
            ArrayList<GroupView> groupList = new ArrayList<GroupView>(Arrays.asList(groups));
            groupList.remove(group);
            groups = groupList.toArray(new GroupView[0]);
            allGroups.remove(group);
            removeView(group);
            if (reloadData) {
                reloadAllData();
            }
        }
    }

    /**
     * Reloads the top items from the database, refills itemList, then flags a rebuild and requests
     * layout, so the next measure redistributes height over the new items.
     */
    private void reloadAllData() {
        reloadTopItemsFromDatabase(false);
        reloadItemList();
        requestRebuildItemList();
        requestLayout();
    }

    public List<String> checkPlugins() {
        ArrayList<String> removeList = new ArrayList<String>();
        // The loop walks the array taken at its start, so replacing groups inside removeGroup does
        // not disturb the iteration.
        for (GroupView group : groups) {
            if (group.isExternalGroup()) {
                Uri uri = Uri.parse(group.getTypeID());
                Util.debug("Checking external plugin " + uri.toString());
                // An external group's type ID is parsed as a content URI, and a null type from the
                // content resolver leads to the group being disabled, removed with a data reload,
                // and its ID returned.
                String type = getContext().getContentResolver().getType(uri);
                if (type == null) {
                    Util.debug("Removing group " + group.getTypeID());
                    group.setServiceEnabled(false);
                    removeGroup(group, true);
                    removeList.add(group.getTypeID());
                }
            }
        }
        return removeList;
    }

    /**
     * The preference key depends on whether this is the top or the bottom segment. All groups are
     * removed and then re-added in the stored order. IDs that match no group are skipped, and a
     * single reload runs at the end.
     */
    public void reorderGroups() {
        String settingKey;
        if (top) {
            settingKey = PreferencesActivity.SETTING_TOP_GROUP_ORDER;
        } else {
            settingKey = PreferencesActivity.SETTING_BOTTOM_GROUP_ORDER;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String combinedGroupOrder = prefs.getString(settingKey, "");
        List<String> groupIds = Util.stringsFromCombinedString(combinedGroupOrder);
        Util.debug("Starting segment reorder");
        for (String groupId : groupIds) {
            Util.debug("  New group order: "+groupId);
        }

        // Groups are keyed by type ID; entries are removed as they are re-added, so what remains
        // are the groups the stored order did not mention.
        HashMap<String, GroupView> map = new HashMap<String, GroupView>();
        ArrayList<GroupView> toRemove = new ArrayList<GroupView>();
        Iterator<GroupView> itr = allGroups.iterator(); // concurrent mod exceptions otherwise
        while (itr.hasNext()) {
            GroupView group = itr.next();
            Util.debug("Removing group " + group.getTypeID());
            map.put(group.getTypeID(), group);
            toRemove.add(group);
        }
        for (GroupView group : toRemove) {
            removeGroup(group, false);
        }
        for (String groupId : groupIds) {
            Util.debug("Adding back group " + groupId);
            GroupView group = map.get(groupId);
            if (group != null) {
                addGroupToBottom(group, false);
                map.remove(groupId);
            } else {
                Util.debug("  Couldn't readd group " + groupId + " because not found in initial map.");
            }
        }
        // These come from a HashMap, so their order among themselves is not fixed.
        for (GroupView group : map.values()) {
            // any unordered groups are put at the end
            addGroupToBottom(group, false);
        }
        reloadAllData();
    }
}
