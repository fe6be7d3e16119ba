/*
 * Subclasses SlideScreen; each construction sets the static Config.FREE_VERSION flag to false.
 */
package com.larvalabs.slidescreenpro;

import com.larvalabs.slidescreen.SlideScreen;
import com.larvalabs.slidescreen.util.Config;

public class SlideScreenPro extends SlideScreen {

	public SlideScreenPro() {
		Config.FREE_VERSION = false;
	}

}
