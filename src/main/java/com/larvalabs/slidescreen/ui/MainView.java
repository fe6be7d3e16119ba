/*
 * Stacks a top segment, a draggable status bar and a bottom segment vertically, and resizes the
 * segments as the bar is dragged or flung. Touches on the bar start a drag, either through
 * onInterceptTouchEvent or onTouchEvent. Each move updates statusBarTopY, which both onMeasure and
 * onLayout read: it is the exact height given to the top segment, and during a drag it is where
 * the bar is placed. Parking the bar at the very top or bottom switches the status bar's filter
 * mode and the segments' filter groups through checkAndSetFilterMode. A fast vertical fling sends
 * the bar straight to one edge.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.R;
import com.larvalabs.slidescreen.SlideScreen;
import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.data.weather.WeatherSet;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.util.Config;
import com.larvalabs.slidescreen.util.Util;

/**
 * This view holds the top segment, the draggable status bar and the bottom segment.
 */
public class MainView extends LinearLayout
        implements GestureDetector.OnGestureListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private Segment topView;
    private Segment bottView;
    private ViewGroup appChooser;

    /**
     * Minimum vertical fling speed, in pixels per second as reported by GestureDetector, needed to
     * snap the bar to an edge; the constructor scales it by the style's factor, e.g. a factor of
     * 1.5 gives 1050.
     */
    private int flingThreshold = 700;
    /**
     * Distance from the bar's top edge to the finger when the drag began, so the bar keeps the
     * same grip point instead of jumping its top under the finger.
     */
    private int statTopTouchDiffY;

    /**
     * True from the start of a drag until release or fling; while true, layout puts the bar at
     * statusBarTopY and onTouchEvent passes events to the gesture detector first.
     */
    private boolean moving = false;

    /**
     * Bar top in this view's coordinates, and also the exact height the top segment is measured
     * to, so moving the bar resizes the top segment.
     */
    private float statusBarTopY;
    private boolean requestSettleSegments = false;
    private boolean topSegmentNeedsMeasuring = true;
    /**
     * Starts true and is set again by requestStatusBarPositionReset; the next onMeasure moves the
     * bar to its default position and clears it.
     */
    private boolean statusBarPositionReset = true;

    private SlideScreen slideScreen;

    private StatusBar statusBar;
    private Bitmap statusBitmap = null;
    /**
     * When true, the app chooser is measured and laid out below the bar in place of the bottom
     * segment.
     */
    private boolean appMode = false;

    private GestureDetector gestureDetector;
    private Animation animAppsOut;
    private Animation animAppsIn;
    private Animation animSegOut;
    private Animation animSegIn;
    private BitmapDrawable backgroundDrawable;
    private GradientDrawable leftGradientDrawable;
    private GradientDrawable rightGradientDrawable;
    private View topShadow;
    private View bottomShadow;
    private static final boolean DEEP_DEBUG = false;

    public MainView(Context context, Segment topView, Segment bottView,
            ViewGroup applicationsStackLayout, SlideScreen homescreen,
            WeatherSet startUpSet) {
        super(context);
        // This view is its own gesture listener; of the callbacks, only onFling acts.
        gestureDetector = new GestureDetector(this);

        backgroundDrawable = (BitmapDrawable) getResources().getDrawable(
                R.drawable.background);
        backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT);

        // The side gradients fade from translucent black at each screen edge inward; onLayout sets
        // their width to shadowSize.
        leftGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xaa000000, 0});
        rightGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0xaa000000, 0});

        // A LinearLayout skips onDraw by default; this turns drawing on so the background and side
        // gradients are painted.
        setWillNotDraw(false);

        this.topView = topView;
        this.bottView = bottView;

        this.slideScreen = homescreen;

        this.appChooser = applicationsStackLayout;
        this.appChooser.setVisibility(View.INVISIBLE);

        topView.setMain(this);
        bottView.setMain(this);

        // Scale flingThreshold based on DPI
        flingThreshold *= Style.getStyle().scaleFactor;

        animAppsIn = AnimationUtils.loadAnimation(context, R.anim.grid_entry);
        animAppsOut = AnimationUtils.loadAnimation(context, R.anim.grid_exit);

        animSegIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        animSegOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);

        // Children are added as top segment, bar, bottom segment, then the two shadows; later
        // children draw over earlier ones, so the shadows lie on top of the segments.
        addView(topView);

        this.bottView.setShadowTopEnabled(true);

        statusBar = new StatusBar(context, topView, bottView, startUpSet, homescreen);
        addView(statusBar);
        addView(bottView);

        // Each shadow is dark at the edge that touches the bar and fades away from it; onLayout
        // gives each one a thickness of shadowSize.
        GradientDrawable shadowDrawableStatusTop = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xaa000000, 0});
        GradientDrawable shadowDrawableStatusBottom = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xaa000000, 0});
        topShadow = new View(context);
        topShadow.setBackgroundDrawable(shadowDrawableStatusTop);
        bottomShadow = new View(context);
        bottomShadow.setBackgroundDrawable(shadowDrawableStatusBottom);
        addView(topShadow);
        addView(bottomShadow);

        shadowSize = Style.getStyle().getShadowSize();

        setFocusable(true);
        setFocusableInTouchMode(true);

        // The key listener consumes nothing, so keys continue to normal handling.
        setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        // Preference changes arrive in onSharedPreferenceChanged, which can reset the bar
        // position.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Thickness in pixels of the bar shadows and side gradients, taken from the style.
     */
    private int shadowSize;

    /**
     * Runs before the children draw, so the tiled background and edge gradients lie under the
     * segments; their bounds are set in onLayout.
     */
    protected void onDraw(Canvas canvas) {
        backgroundDrawable.draw(canvas);
        leftGradientDrawable.draw(canvas);
        rightGradientDrawable.draw(canvas);
    }

    /**
     * Usable height seen by the last full measure; the initial -1 makes the first measure flag
     * every group for item relayout.
     */
    private int lastMaxHeight = -1;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In the free version, with an unbounded or at-most height, the view takes the spec's
        // sizes and measures no children.
        if (Config.FREE_VERSION && (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        } else {
            // Style computes its item sizes from the available height and the bar's preferred
            // height before its values are read below.
            Style.getStyle().computeItemHeight(MeasureSpec.getSize(heightMeasureSpec), statusBar.getPreferredHeight());
            int maxHeight = Style.getStyle().getUsableScreenHeight();
            if (lastMaxHeight != maxHeight) {
                Util.debug(Constants.TAG_BASE, "New screen height, requesting relayout for all groups.");
                for (GroupView group : topView.getAllGroups()) {
                    group.setItemsLayoutRequired(true);
                }
                for (GroupView group : bottView.getAllGroups()) {
                    group.setItemsLayoutRequired(true);
                }
                lastMaxHeight = maxHeight;
            }

            int statusBarHeight;
            if (statusBarPositionReset) {
                // The default bar position is half the item count rounded up, times the item size:
                // 5 items of 80px give (6/2)*80 = 240, and 4 items give (5/2)*80 = 160.
                statusBarTopY = ((Style.getStyle().getNumItems() + 1) / 2) * Style.getStyle().itemSize;
                statusBarPositionReset = false;
            }

            topView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) statusBarTopY, MeasureSpec.EXACTLY));

            // Mid-drag, with the bar below the top segment's measured height, the space under the
            // bar's top is taken from statusBarTopY; otherwise it is taken from the top segment's
            // actual height.
            if (statusBarTopY > topView.getMeasuredHeight() && moving) {
                statusBarHeight = (int) (maxHeight - statusBarTopY);
            } else {
                statusBarHeight = maxHeight - topView.getMeasuredHeight();
            }

            // The bar is measured against the whole space under the top segment; the segment below
            // gets what is left after the bar's measured height.
            statusBar.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(statusBarHeight, MeasureSpec.EXACTLY));

            int segmentHeight = statusBarHeight - statusBar.getMeasuredHeight();

            if (appMode) {
                appChooser.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(segmentHeight, MeasureSpec.EXACTLY));
            } else {
                bottView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(segmentHeight, MeasureSpec.EXACTLY));
            }

            // The view's height is the usable screen height from Style, not the size in the spec.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Style.getStyle().getUsableScreenHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int topViewHeight = topView.getMeasuredHeight();
        int statusBarTop;
        final int statusBarHeight = statusBar.getMeasuredHeight();

        topView.layout(0, 0, getWidth(), topViewHeight);

        // At rest the bar sits flush under the top segment; during a drag it sits at
        // statusBarTopY. In both cases the segment below runs from the bar's bottom to this view's
        // bottom.
        if (!moving) {
            statusBarTop = topViewHeight;
            statusBar.layout(0, statusBarTop, getWidth(), topViewHeight + statusBarHeight);
            if (appMode) {
                appChooser.layout(0, statusBarTop + statusBarHeight, getWidth(), getHeight());
            } else {
                bottView.layout(0, statusBarTop + statusBarHeight, getWidth(), getHeight());
            }
        } else {
            statusBarTop = (int) statusBarTopY;
            statusBar.layout(0, statusBarTop, getWidth(), statusBarTop + statusBarHeight);
            if (appMode) {
                appChooser.layout(0, statusBarTop + statusBarHeight, getWidth(), getHeight());
            } else {
                bottView.layout(0, statusBarTop + statusBarHeight, getWidth(), getHeight());
            }
        }
        // The top shadow ends at the bar's top edge and the bottom shadow starts at its bottom
        // edge, each shadowSize thick.
        topShadow.layout(0, statusBarTop - shadowSize, getWidth(), statusBarTop);
        bottomShadow.layout(0, statusBarTop + statusBarHeight, getWidth(), statusBarTop + statusBarHeight + shadowSize);

        backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
        leftGradientDrawable.setBounds(0, 0, shadowSize, getHeight());
        rightGradientDrawable.setBounds(getWidth() - shadowSize, 0, getWidth(), getHeight());
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int y = (int) event.getY();
        boolean handled = false;
        // While dragging, the gesture detector sees each event first; if it takes one (a fling
        // over the threshold), the switch is skipped for that event.
        if (moving && gestureDetector.onTouchEvent(event)) {
            handled = true;
        } else {
            switch (action) {
                // Returning true even when the touch is off the bar keeps the gesture's later
                // events coming to this view.
                case MotionEvent.ACTION_DOWN:
                    // A touch on the status bar starts sliding it.
                    statusBar.getHitRect(statusBarHitRect);
                    if (statusBarHitRect.contains((int) event.getX(), y)) {
                        doStatusBarStartDrag(event);
                        handled = true;
                    } else {
                        handled = true;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // A move that lands on the bar when no drag is active starts one here.
                    if (!moving) {
                        // A touch on the status bar starts sliding it.
                        statusBar.getHitRect(statusBarHitRect);
                        if (statusBarHitRect.contains((int) event.getX(), y)) {
                            doStatusBarStartDrag(event);
                            handled = true;
                        }
                    } else if (moving) {
                        // Each move clamps the bar inside the view, updates the filter mode for
                        // the new position, and remeasures the top segment to exactly the new
                        // height.
                        int newTop = calculateNewStatusBarTop(y, statTopTouchDiffY);
                        statusBarTopY = newTop;
                        checkAndSetFilterMode(statusBarTopY);

                        topView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec((int) statusBarTopY, MeasureSpec.EXACTLY));
                        topView.requestLayout();

                        lastYTouch = y;

                        handled = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (moving) {

                        // The bar is told the touch has ended before the drag state is cleared.
                        statusBar.touchUp();

                        moving = false;
                        statusBarTopY = calculateNewStatusBarTop(y, statTopTouchDiffY);

                        // The top segment is measured AT_MOST the release position, and the bar
                        // then snaps to the height the segment actually took, so it settles on the
                        // segment's edge.
                        topView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec((int) statusBarTopY, MeasureSpec.AT_MOST));
                        statusBarTopY = topView.getMeasuredHeight();
                        checkAndSetFilterMode(statusBarTopY);
                        topView.requestLayout();

                        lastYTouch = y;
                    }
                    break;
            }
        }

        if (!handled) {
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    private int lastYTouch;
    /**
     * Reused for every hit test so no Rect is allocated per touch event.
     */
    Rect statusBarHitRect = new Rect();

    private void doStatusBarStartDrag(MotionEvent event) {
        int y = (int) event.getY();
        moving = true;
        lastYTouch = y;
        // With the finger at y=310 on a bar whose top is 300 this gives 10, and later moves place
        // the bar's top at the finger's y minus 10.
        statTopTouchDiffY = y - statusBar.getTop();
        // The event is fed to the detector so a later fling has a starting event to be measured
        // from.
        gestureDetector.onTouchEvent(event);

        statusBar.touchDown();
    }

    /**
     * Any event whose point lies in the bar's rect starts a drag and is taken from the children,
     * unless either segment is filtering; once this returns true, later events of the gesture go
     * to onTouchEvent.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        statusBar.getHitRect(statusBarHitRect);
        boolean intercept;
        if (statusBarHitRect.contains((int) event.getX(), (int) event.getY())) {
            // The bar is taken away from children only when neither segment is in filter mode;
            // otherwise the children see the touch first.
            if (!topView.isInFilterMode() && !bottView.isInFilterMode()) {
                Util.debug("Touch event inside status bar - intercepting");
                doStatusBarStartDrag(event);
                intercept = true;
            } else {
                intercept = super.onInterceptTouchEvent(event);
            }
        } else {
            intercept = super.onInterceptTouchEvent(event);
        }
        return intercept;
    }

    /**
     * Bar at the very top fills the screen with the bottom segment's filter group (FILTER_TOP); bar
     * at the very bottom does the same for the top segment (FILTER_BOTTOM); anywhere else clears
     * both filters (FILTER_NONE). Caches are cleared only when a segment reports its group actually changed.
     */
    private void checkAndSetFilterMode(float segSizeTop) {
        try {
            // A segSizeTop of 0 means the bar is at the very top, leaving the top segment with no
            // height.
            if (segSizeTop == 0 && statusBar.getLastBottFilterGroup() != null) {
                statusBar.setFilterMode(StatusBar.FILTER_TOP);
                if (this.bottView.setFilterGroup(statusBar.getLastBottFilterGroup(), slideScreen.getDatabase())) {
                    statusBar.clearCaches();
                }
            } else if (statusBarTopY + statusBar.getMeasuredHeight() == getBottom() && statusBar.getLastTopFilterGroup() != null) {
                statusBar.setFilterMode(StatusBar.FILTER_BOTTOM);
                if (this.topView.setFilterGroup(statusBar.getLastTopFilterGroup(), slideScreen.getDatabase())) {
                    statusBar.clearCaches();
                }
            } else {
                statusBar.setFilterMode(StatusBar.FILTER_NONE);
                // The || short-circuits: if the bottom segment reports a change,
                // setFilterGroup(null) is not called on the top segment in this pass.
                if (this.bottView.setFilterGroup(null, slideScreen.getDatabase()) ||
                        this.topView.setFilterGroup(null, slideScreen.getDatabase())) {
                    statusBar.clearCaches();
                }
            }
        } catch (StatusBar.NoEnabledGroupsException e) {
            // Can't do much here.
            Log.w(Constants.TAG_BASE, "Unable to enter filter mode, no enabled groups.");
        }
    }

    public void reloadFilterData() {
        this.topView.reloadFilterData();
        this.bottView.reloadFilterData();
    }

    /**
     * Keeps the finger's grip offset and clamps the result to 0..height minus bar height; e.g.
     * touch 300 with offset 20 gives 280, and in an 800px view with a 60px bar any result above
     * 740 becomes 740.
     */
    private int calculateNewStatusBarTop(int touchY, int touchDiffY) {
        int newTopY = Math.max(touchY - touchDiffY, 0);
        int maxStatusBarTop = getHeight() - statusBar.getHeight();
        newTopY = Math.min(newTopY, maxStatusBarTop);
        return newTopY;
    }

    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only the always-visible setting and group-enable settings reset the bar; the layout
        // request makes the next measure apply the reset.
        if (key.equals(PreferencesActivity.SETTING_STATUS_BAR_ALWAYS_VISIBLE) || PreferencesActivity.isSettingGroupEnabledType(key)) {
            Util.debug(Constants.TAG_BASE, "Status bar settings changed, requesting relayout.");
            requestStatusBarPositionReset();
            requestLayout();
        }
    }

    /**
     * This only sets a flag; the bar moves on the next measure, so callers also need a layout
     * request, as onSharedPreferenceChanged makes.
     */
    public void requestStatusBarPositionReset() {
        statusBarPositionReset = true;
    }

    //
    // Gesture detector callbacks
    //


    public boolean onDown(MotionEvent motionEvent) {
        // Returning false leaves the down event to the switch in onTouchEvent.
        return false;
    }

    public void onShowPress(MotionEvent motionEvent) {
    }

    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onLongPress(MotionEvent motionEvent) {
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Util.debug("Fling detected, Y velocity is " + velocityY);
        boolean handled = false;
        // Speeds at or below the threshold return false, so onTouchEvent goes on to treat the
        // event as an ordinary move or release.
        if (Math.abs(velocityY) > flingThreshold) {
            // A positive Y velocity is downward on screen, so the bar goes to the bottom and the
            // top segment gets the full height minus the bar.
            if (velocityY > 0) {
                Util.debug("  Moving to bottom");
                int maxTop = getHeight() - statusBar.getHeight();
                statusBarTopY = maxTop;
                checkAndSetFilterMode(statusBarTopY);
                topView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) statusBarTopY, MeasureSpec.EXACTLY));
                topView.requestLayout();
            } else {
                Util.debug("  Moving to top");
                statusBarTopY = 0;
                checkAndSetFilterMode(statusBarTopY);
                topView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) statusBarTopY, MeasureSpec.EXACTLY));
                topView.requestLayout();
            }
            // The drag ends here. Because moving is now false, layout places the bar under the top
            // segment, which was just measured to the target height.
            moving = false;
            statusBar.touchUp();
            requestLayout();
            handled = true;
        }
        return handled;
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }
}
