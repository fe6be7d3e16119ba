/*
 * Supplies the shared behaviour of one row in a group or filter list: fixed-height layout, cached
 * drawing, tap handling and a rightward swipe that marks the item read. Subclasses compute their
 * text layout in measureHeight, which onLayout calls when the bounds change, and draw it in paint.
 * doDraw wraps paint with vertical centering and adds a dark shade whose opacity grows with the
 * drag. Touch events go first to a GestureDetector, whose callbacks update scrollX, xOffset,
 * markReadDist and gestureMarkRead; endTouch then either marks the item read or resets those
 * fields. Highlight and shade feedback goes to a GroupView, or to a filter list row when a filter
 * adapter is set.
 */
package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.ReaderActivity;
import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.ui.FilterListAdapter;
import com.larvalabs.slidescreen.ui.GroupView;
import com.larvalabs.slidescreen.util.CacheDrawable;
import com.larvalabs.slidescreen.util.Util;
import com.larvalabs.slidescreen.util.ViewCache;

/**
 * Base class for an item view, which represents a single item in a group.
 * It must be able to:
 *    - Respond to clicks, drags, scrolls, etc.
 *    - Have a predefined height
 *    - Have a settable priority
 *    - Have a simple animation
 */
public abstract class ItemView<T extends InfoData> extends View implements Comparable<ItemView>, CacheDrawable, GestureDetector.OnGestureListener {

    /**
     * Duration, in milliseconds, of the slide that animateMove starts.
     */
    public static final int ANIMATION_SPEED = 250;
    public static final int COLOR_BG_HIGHLIGHT_GRAY = Color.rgb(43, 43, 43);
    public static final int COLOR_GRAY = Color.rgb(153, 153, 153);
    public static final int COLOR_WHITE = 0xFFFFFFFF;

    /**
     * Ids of placeholder rows. An empty row must match exactly, while a settings-needed row
     * matches by prefix.
     */
    public static final String ID_EMPTY = "*EMPTY*";
    public static final String ID_SETTINGS_NEEDED = "*SETTINGSNEEDED*";

    public static final int VALUE_NOTSET = -1;
    /**
     * Minimum horizontal fling speed, in pixels per second, that counts as a mark-read swipe.
     */
    private static final int FLING_THRESHOLD = 500;

    private boolean showing = true;
    /** Saved vertical position. */
    private int oldPosition = 0;

    private int rawTouchXDown = 0;
    /**
     * Current rightward drag in pixels, used in doDraw to set the shade strength. It stays zero
     * until the drag passes the style's mark-read threshold.
     */
    private int xOffset;
    private int touchYDown = 0;

    protected T data;
    /**
     * Rightward drag distance for the current gesture, recorded even below the threshold;
     * isAboutToBeMarkedRead compares it to the required distance.
     */
    private int markReadDist;

    private boolean beenLayed = false;
    private ViewCache cache = new ViewCache();
    private GroupView parentGroup;
    /**
     * Null when the item sits in a GroupView. Otherwise the item is shown in a filter list, and
     * filterRow receives the highlight and shade changes.
     */
    private FilterListAdapter filterAdapter;
    private FilterListAdapter.FilterRow filterRow;
    private Rect rect = new Rect();
    /**
     * Set once the drag passes the required distance or a fast rightward fling occurs; endTouch
     * reads it to decide whether to mark the item read.
     */
    private boolean gestureMarkRead = false;
    /**
     * Sum of the detector's distanceX values since the down event; a rightward drag makes it
     * negative.
     */
    private float scrollX = 0;
    private GestureDetector gestureDetector;

    private float dpiOffset;
    private Paint shadePaint;

    public ItemView(Context context, T data) {
        super(context);
        this.data = data;
        setClickable(true);
        gestureDetector = new GestureDetector(this);
        // With long press disabled, a held touch still ends as a tap or a drag.
        gestureDetector.setIsLongpressEnabled(false);
        shadePaint = new Paint();
        shadePaint.setColor(Color.BLACK);
        // Centres the 50-unit layout that subclasses draw within the taller item cell; for
        // example, itemSize 90 and scale 1.5 give (90 - 75) / 2 = 7.5 pixels.
        dpiOffset = (Style.getStyle().itemSize - 50 * Style.getStyle().scaleFactor) / 2;
    }

    public abstract Class getInfoDataClass();

    @Override
    public boolean isOpaque() {
        return true;
    }

    public T getData() {
        return data;
    }

    protected TextPaint getBoldFont() {
        return Style.getStyle().boldfont;
    }

     protected TextPaint getSmallFont() {
        return Style.getStyle().smallFont;
    }


    protected TextPaint getPlainFont() {
        return Style.getStyle().font;
    }


    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    public GroupView getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(GroupView parentGroup) {
        this.parentGroup = parentGroup;
    }

    public int getXOffset() {
        return xOffset;
    }

    public void setXOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public FilterListAdapter getFilterAdapter() {
        return filterAdapter;
    }

    public void setFilterAdapter(FilterListAdapter filterAdapter) {
        this.filterAdapter = filterAdapter;
    }

    public void setFilterRow(FilterListAdapter.FilterRow filterRow) {
        this.filterRow = filterRow;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Subclasses cache strings and x positions for the current width here, and paint
            // depends on them, so they are recomputed whenever the bounds change.
            measureHeight(right - left);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width follows the parent's spec, but the height is always the style's item size,
        // whatever measureHeight returns.
        setMeasuredDimension(this.getMeasuredWidth(), Style.getStyle().itemSize);
    }

    public abstract int measureHeight(int width);

    public abstract void paint(Canvas canvas);

    public void doDraw(Canvas canvas) {
        canvas.save();

        // offset to vertically center the drawn item within its cell
        canvas.translate(0, dpiOffset);

        paint(canvas);

        canvas.restore();

        if (xOffset > 0) {
            // Shade opacity scales with the drag: with markReadXRequired 100, an offset of 40
            // gives alpha 102, and any offset of 100 or more is clamped to fully opaque.
            int alpha = (xOffset * 255) / Style.getStyle().markReadXRequired;
            if (alpha > 255) {
                alpha = 255;
            }
            shadePaint.setAlpha(alpha);
            // The shade is drawn after restore, so it covers the whole cell rather than the
            // translated content, starting at y 1.
            canvas.drawRect(0, 1, getWidth(), getHeight(), shadePaint);
        }

    }

    public void onDraw(Canvas canvas) {
        // Nothing is drawn until the view has a height.
        if (getHeight() != 0) {
            cache.draw(this, getWidth(),getHeight(), canvas);
        }
    }

    public void clearCache() {
        cache.clear();
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // A gesture the detector consumes, such as a fling or a scroll on a normal item, skips the
        // fallback handling below.
        if (gestureDetector.onTouchEvent(event)) {
            result = true;
        } else {
            switch(event.getAction()) {
                // Cancel falls through to the up case, so an interrupted drag still ends and
                // either resets the row or marks it read.
                case MotionEvent.ACTION_CANCEL:
                    Util.debug("ItemView: Touch cancel, handling as UP event.");
                case MotionEvent.ACTION_UP:
                    Util.debug("ItemView: Touch Up.");
                    endTouch();
                    break;
            }
            // Passing the event on lets the clickable base view accept the down event, so the rest
            // of the gesture keeps arriving.
            result = super.onTouchEvent(event);
        }
        return result;
    }

    private void setParentHighlightItem(ItemView item) {
        // In a group, the highlight lives on the GroupView, which must then be redrawn; in a
        // filter list, the row's background colour changes instead.
        if (filterAdapter == null) {
            parentGroup.setHighlightItem(item);
            parentGroup.invalidate();
        } else {
            if (item != null) {
                // mark row as highlighted
                filterRow.setBackgroundColor(0xFF333333);
            } else {
                // lowlight row
                filterRow.setBackgroundColor(Color.BLACK);
            }
        }
    }

    private void setShadeItem(ItemView item) {
        if (filterAdapter == null) {
            parentGroup.setShadeItem(item);
        } else {
            filterRow.setShadeLeftMargin(item != null);
        }
    }

    private void endTouch() {
        // A drag past the required distance or a rightward fling marks the item read. Otherwise
        // the offset and drag distance return to zero, so the shade disappears.
        if (gestureMarkRead) {
            markAsRead(true);
        } else {
            xOffset = 0;
            markReadDist = 0;
        }
        setShadeItem(null);
        setParentHighlightItem(null);
        invalidate();
    }




    public boolean onDown(MotionEvent e) {
        gestureMarkRead = false;
        scrollX = 0;
        // Resets the gesture state; returning false leaves the down event to the base view.
        return false;
    }

    public void onShowPress(MotionEvent e) {
        setParentHighlightItem(this);
    }

    public boolean onSingleTapUp(MotionEvent e) {
        setParentHighlightItem(null);
        doClick();
        return false;
    }

    /**
     * Empty and settings rows ignore drags and return false, so the drag is not consumed.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean result = false;
        if (!isEmptyOrSettingsItem()) {
            setParentHighlightItem(null);
            scrollX += distanceX;
            // Negated so that a rightward drag is positive: dragging 60 pixels right makes scrollX
            // -60 and markReadDist 60.
            markReadDist = (int) -scrollX;
            // Below the threshold the shade stays hidden with xOffset 0; above it, the offset
            // follows the finger.
            if (markReadDist > Style.getStyle().markReadXThreshold) {
                xOffset = markReadDist;
                invalidate();
            } else {
                if (xOffset >= 0) {
                    invalidate();
                }
                xOffset = 0;
            }
            // Past the required distance, the item is shaded as pending read, and the buzz fires
            // only on the scroll step that first crosses that distance.
            if (xOffset > Style.getStyle().markReadXRequired) {
                setShadeItem(this);
                if (!gestureMarkRead) {
                    // Give haptic feedback on exiting no-shade scroll, if enabled
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    if (PreferencesActivity.isHapticFeedbackEnabled(preferences)) {
                        Util.buzz(getContext());
                    }
                }
                gestureMarkRead = true;
            } else {
                setShadeItem(null);
                gestureMarkRead = false;
            }
            result = true;
        }
        return result;
    }

    public void onLongPress(MotionEvent e) {
        setParentHighlightItem(null);
        doClick();
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        setParentHighlightItem(null);
        velocityY = Math.abs(velocityY);
        // Only a rightward fling that is fast and more horizontal than vertical counts. For
        // example, velocityX 800 with velocityY -300 qualifies, while velocityX -800 does not.
        if (velocityX > FLING_THRESHOLD && velocityX > velocityY) {
            // try to mark read
            gestureMarkRead = true;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            if (PreferencesActivity.isHapticFeedbackEnabled(preferences)) {
                Util.buzz(getContext());
            }
        }
        // Every fling ends the touch here, and the item is marked read only if the check above set
        // the flag.
        endTouch();
        return true;
    }

    public void markAsRead(boolean animate) {
        // Placeholder rows are never marked read.
        if (!isEmptyOrSettingsItem()) {
            Util.debug("I've been marked as read: " + data.id);
            parentGroup.markAsRead(data, this, filterAdapter == null); // if we're not in a filter group, we have a slide-out-remove-from-view item
            if (filterAdapter != null) {
                // The read flag is written on the writer thread, so the list is read again after
                // that write, back on this thread.
                final FilterListAdapter adapter = filterAdapter;
                // The Handler binds to the calling thread's looper, so markAsRead must run on a
                // thread that has one, such as the UI thread.
                final Handler handler = new Handler();
                Database.getWriterHandler().post(new Runnable() {
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {
                                adapter.reloadData();
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Chooses one action per item. Empty rows launch the group's intents, and settings rows open
     * preferences for the group or the group's override intent. Items with reader text open the
     * reader, and any other item launches its own intents, or the group's when it has none.
     * Returns true only when the item's own intents were launched.
     */
    private boolean doClick() {
            Util.debug("ItemView click.");
        if (!data.id.equals(ID_EMPTY)) {
            if (isSettingsItem()) {
                Util.debug("Opening settings for " + data.getTypeID());
                parentGroup.setJustLaunchedIntent(true);
                if (parentGroup.getSettingsIntentOverride() == null) {
                    Intent intent = new Intent(getContext(), PreferencesActivity.class);
                    Util.debug("Setting extra of group to: " + parentGroup.getSettingsGroupName());
                    intent.putExtra(PreferencesActivity.SETTING_GROUP_KEY, parentGroup.getSettingsGroupName());
                    getContext().startActivity(intent);
                } else {
                    Util.debug("Launching override settings intent for group: " + parentGroup.getSettingsIntentOverride());
                    getContext().startActivity(parentGroup.getSettingsIntentOverride());
                }
            } else {
                if (data.getMiniReaderText() != null) {
                    Intent intent = new Intent(getContext(), ReaderActivity.class);
                    intent.putExtra(ReaderActivity.CONTENT_DATA_OBJ, data);
                    // The analytics page name depends on the exact runtime class, so a subclass of
                    // either view is counted as news.
                    if (getClass().equals(TwitterItemView.class)) {
                        GoogleAnalyticsTracker.getInstance().trackPageView("Read_Tweet");
                        Util.debug("Setting twitter mode in reader");
                    } else if (getClass().equals(FacebookItemView.class)) {
                        GoogleAnalyticsTracker.getInstance().trackPageView("Read_Facebook");
                    } else {
                        GoogleAnalyticsTracker.getInstance().trackPageView("Read_News");
                    }
                    // Records the clicked item and reader mode on the home screen before the
                    // reader starts.
                    parentGroup.getSegment().getHomeScreen().setLastItemClicked(this);
                    parentGroup.getSegment().getHomeScreen().setReaderMode(true);
                    getContext().startActivity(intent);
                } else {
                    Intent[] itemIntents = getItemIntents();
                    if (itemIntents != null) {
                        parentGroup.launchGroupIntent(itemIntents);
                        return true;
                    } else {
                        parentGroup.launchGroupIntent(parentGroup.getIntents());
                    }
                }
            }
        } else {
            parentGroup.launchGroupIntent(parentGroup.getIntents());
            Util.debug("Empty item touched, no effect.");
        }
        return false;
    }

    public String getItemId() {
        return data.id;
    }

    public void setPriority(long priority) {
        data.priority = priority;
    }

    public long getPriority() {
        return data.priority;
    }

    public void savePosition() {
        oldPosition = getTop();
    }

    public int getOldPosition() {
        return oldPosition;
    }

    public String getIntentID() {
        return data.intentID;
    }

    public void setIntentID(String intentID) {
        data.intentID = intentID;
    }

    public void animateMove(boolean adding) {
        // When adding, the view starts one height above its place and slides down; when removing,
        // it starts one height below and slides up.
        int ySource = -getMeasuredHeight();
        if (!adding) {
            ySource = getMeasuredHeight();
        }

        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, ySource, Animation.ABSOLUTE, 0);
        anim.setDuration(ANIMATION_SPEED);
        startAnimation(anim);
    }

    public Intent[] getItemIntents() {
        // Returning null makes a click fall back to the group's intents.
        return null;
    }

    /**
     * Sorts first the items whose priority lies closest to the current time, with ids breaking
     * ties. For example, at time 1000, priority 900 gives 100 and priority 1500 gives 500, so the
     * first item sorts ahead. The order can change depending on when the comparison runs.
     */
    public int compareTo(ItemView other) {
        long time = System.currentTimeMillis();
        long thisval = Math.abs(time - data.priority);
        long otherval = Math.abs(time - other.data.priority);
        int prio = Double.compare(thisval, otherval);
        return prio == 0 ? data.id.compareTo(other.data.id) : prio;
    }

    public boolean isEmptyOrSettingsItem() {
        // Any id that begins with the settings marker counts as a settings row.
        return data.id.equals(ID_EMPTY) || data.id.startsWith(ID_SETTINGS_NEEDED);
    }

    public boolean isEmptyItem() {
        return data.id.equals(ID_EMPTY);
    }

    public boolean isSettingsItem() {
        return data.id.startsWith(ID_SETTINGS_NEEDED);
    }

    public boolean isAboutToBeMarkedRead() {
        // Uses the raw drag distance, so it is true during a drag past the required distance even
        // before endTouch runs.
        return markReadDist > Style.getStyle().markReadXRequired;
    }
}
