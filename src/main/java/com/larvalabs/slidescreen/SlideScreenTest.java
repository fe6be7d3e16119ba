/*
 * Instrumentation test case bound to the SlideScreen activity in its package; it declares no test
 * methods.
 */
package com.larvalabs.slidescreen;

import android.test.ActivityInstrumentationTestCase2;

public class SlideScreenTest extends ActivityInstrumentationTestCase2<SlideScreen> {

    public SlideScreenTest() {
        super("com.larvalabs.slidescreen", SlideScreen.class);
    }

}
