/*
 * Shows Constants.NUM_SHORTCUT_PANELS shortcut bars, one at a time, in a flipper that changes bar
 * on a horizontal swipe. The first init builds and adds the bars; later calls only reload their
 * shortcuts. Loading, pick-mode and picked-app calls fan out to every bar in shortcutBarList. A
 * static index remembers the bar last shown, so a gallery built later opens on the same bar.
 * CustomGallery, a Gallery that holds back layout during a touch and flattens flings, and
 * HeaderAdapter, which serves the bars as adapter items, are nested helpers.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.larvalabs.slidescreen.ApplicationInfo;
import com.larvalabs.slidescreen.ApplicationsAdapter;
import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.R;
import com.larvalabs.slidescreen.SlideScreen;
import com.larvalabs.slidescreen.util.Util;

import java.util.ArrayList;

public class ShortcutGallery extends LinearLayout {

    /**
     * Static, so it is shared by all instances and outlives any one gallery; CustomFlipper writes
     * it after each swipe.
     */
    static int currentShortcutbar = 0;
    private ViewFlipper flipper;
    private boolean reloadHeaderImmediatelyOnSelection;

    public ShortcutGallery(Context context) {
        super(context);
    }

    public ShortcutGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Holds the same bars in the same order as the flipper's children, so entry i is panel i.
     */
    ArrayList<ShortcutBar> shortcutBarList = new ArrayList<ShortcutBar>();

    public void init(Context c, ApplicationsAdapter allApps, SlideScreen homescreen) {
        Util.debug("*** ShortcutGallery init.");
        // flipper is null only on the first call; repeat calls keep the existing bars and just
        // reload their shortcuts.
        if (flipper == null) {
            flipper = new CustomFlipper(c);
            for (int i = 0; i < Constants.NUM_SHORTCUT_PANELS; i++) {
                ShortcutBar sbar = (ShortcutBar)inflate(c, R.layout.shortcutbar, null);
                sbar.init(c, allApps, homescreen, i);
                sbar.loadShortcuts();
                shortcutBarList.add(sbar);
                flipper.addView(sbar);
            }
            // Opens on the bar last shown by any gallery.
            flipper.setDisplayedChild(currentShortcutbar);

            addView(flipper, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        } else {
            loadShortcuts();
        }
    }
    
    public void loadShortcuts() {
        Util.debug("***** ShortcutBar LOAD SHORTCUTS");
        for (ShortcutBar shortcutBar : shortcutBarList) {
            shortcutBar.loadShortcuts();
        }
    }

    /**
     * Every bar is asked to cancel, even after one returns true, so none is left in pick mode; the
     * result is true if any bar returned true.
     */
    public boolean cancelPickMode() {
        boolean anyTrue = false;
        for (ShortcutBar shortcutBar : shortcutBarList) {
            if (shortcutBar.cancelPickMode()) {
                anyTrue = true;
            }
        }
        return anyTrue;
    }

    public void startPickSpotForApplication(ApplicationInfo item) {
        for (ShortcutBar shortcutBar : shortcutBarList) {
            shortcutBar.startPickSpotForApplication(item);
        }
    }

    public void pickedApp(ApplicationInfo info) {
        for (ShortcutBar shortcutBar : shortcutBarList) {
            shortcutBar.pickedApp(info);
        }
    }

    /**
     * A Gallery that holds off layout while a finger is down and scrolls by a fixed small step on
     * any fling.
     */
    public static class CustomGallery extends Gallery {

        private int mTouchSlop;

        public CustomGallery(Context context) {
            super(context);
            init();
        }

        public CustomGallery(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public CustomGallery(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        private void init() {
            final ViewConfiguration configuration = ViewConfiguration.get(getContext());
            // Distance in pixels a finger may move before the touch counts as a drag.
            mTouchSlop = configuration.getScaledTouchSlop();
            Util.debug("*** ShortcutGallery touch slop: " + mTouchSlop);
        }

        /**
         * -1 means no touch in progress; onLayout skips layout while it is 0 or more.
         */
        private float touchDownX = -1;
        private float touchDownY = -1;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only the fling direction is kept: a velocityX of -3000 becomes -10 and vertical
            // velocity becomes 0, so every fling moves the same amount.
            return super.onFling(e1, e2, Math.signum(velocityX) * 10, 0);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Util.debug("*** ShortcutGallery ACTION_UP.");
                touchDownX = -1;
                // Layout was held back during the touch; with touchDownX reset, the requested pass
                // now runs.
                this.requestLayout();
            }
            return super.onTouchEvent(event);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // The up of a touch that a child handled comes only here, so it ends the touch as
            // onTouchEvent does.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                touchDownX = -1;
                this.requestLayout();
                return false;
            }
            // The first event seen after a reset records where the touch started.
            if (touchDownX < 0) {
                Util.debug("*** ShortcutGallery start touch event.");
                touchDownX = ev.getX();
            }
            // With a slop of 16 and a start at x 100, a move to x 120 is taken from the children,
            // while a move to x 110 is left to them.
            if ((Math.abs(touchDownX - ev.getX()) > mTouchSlop)) {
                Util.debug("*** ShortcutGallery intercepting touch event.");
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Skipping layout during a touch keeps items from jumping under the finger; the
            // skipped pass is requested again on up.
            if (touchDownX < 0) {
                Util.debug("*** ShortcutGallery ONLAYOUT.");
                super.onLayout(changed, l, t, r, b); 
            }
        }
    }

    /**
     * A ViewFlipper that changes child itself once a horizontal drag passes the touch slop, with a
     * slide animation in the drag's direction.
     */
    public static class CustomFlipper extends ViewFlipper {

        /**
         * Length in milliseconds of each slide animation.
         */
        private static int FLIPPER_DURATION = 150;
        private float touchDownX = -1;
        private float touchDownY = -1;
        private int mTouchSlop;

        public CustomFlipper(Context context) {
            super(context);
            final ViewConfiguration configuration = ViewConfiguration.get(getContext());
            mTouchSlop = configuration.getScaledTouchSlop();
            Util.debug("*** ShortcutGallery touch slop: " + mTouchSlop);
        }

        /**
         * An IllegalArgumentException thrown by the superclass detach is absorbed and flipping is
         * stopped instead.
         */
        protected void onDetachedFromWindow() {
            try {
                    super.onDetachedFromWindow();
                }
                catch (IllegalArgumentException e) {
                    stopFlipping();
                }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                Util.debug("*** ShortcutGallery ACTION_UP || ACTION_CANCEL.");
                touchDownX = -1;
            }
            return super.onTouchEvent(event);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                Util.debug("*** ShortcutGallery start touch event.");
                // Recorded on every down, so each touch measures from its own start.
                touchDownX = ev.getX();
            }
            if ((Math.abs(touchDownX - ev.getX()) > mTouchSlop)) {
                Util.debug("*** ShortcutGallery intercepting touch event.");
                // A rightward drag (start x less than current x) shows the previous bar entering
                // from the left; a leftward drag shows the next bar entering from the right.
                if (touchDownX - ev.getX() < 0) {
                    this.setInAnimation(inFromLeftAnimation());
                    this.setOutAnimation(outToRightAnimation());
                    this.showPrevious();
                } else {
                    this.setInAnimation(inFromRightAnimation());
                    this.setOutAnimation(outToLeftAnimation());
                    this.showNext();
                }
                currentShortcutbar = getDisplayedChild();
                Util.debug("Shortcut Gallery displayed bar " + currentShortcutbar);
                // Returning true sends the rest of this gesture to onTouchEvent, which clears
                // touchDownX on up or cancel, so one swipe flips once.
                touchDownX = -1;
                return true;
            } else {
                // A cancelled touch that never passed the slop still clears its start point.
                if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    Util.debug("*** ShortcutGallery action cancel touch.");
                    touchDownX = -1;
                }
                return false;
            }
        }

        private Animation inFromRightAnimation() {
            // Offsets are fractions of the view's own width: +1 starts one full width to the right
            // and slides to 0.
            Animation inFromRight = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            inFromRight.setDuration(FLIPPER_DURATION);
            inFromRight.setInterpolator(new AccelerateInterpolator());
            return inFromRight;
        }

        private Animation outToLeftAnimation() {
            Animation outtoLeft = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            outtoLeft.setDuration(FLIPPER_DURATION);
            outtoLeft.setInterpolator(new AccelerateInterpolator());

            return outtoLeft;
        }

        private Animation inFromLeftAnimation() {
            Animation inFromLeft = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            inFromLeft.setDuration(FLIPPER_DURATION);
            inFromLeft.setInterpolator(new AccelerateInterpolator());
            return inFromLeft;
        }

        private Animation outToRightAnimation() {
            Animation outtoRight = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    +1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            outtoRight.setDuration(FLIPPER_DURATION);
            outtoRight.setInterpolator(new AccelerateInterpolator());
            return outtoRight;
        }
        
    }

    /**
     * Serves the bars themselves as the item views for each position, ignoring convertView;
     * positions double as ids.
     */
    public class HeaderAdapter extends BaseAdapter {
        int mGalleryItemBackground;
        private Context mContext;

        public HeaderAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return shortcutBarList.size();
        }

        public Object getItem(int position) {
            return shortcutBarList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return shortcutBarList.get(position);
        }
    }

}
