package com.larvalabs.larvalibs.svg;

import android.graphics.Picture;
import android.graphics.RectF;

/**
 * An SVG holding a Picture and, optionally, the bounds of the picture.
 */
public class SVG {

	/**
	 * Not set by either constructor; stays null unless assigned elsewhere.
	 */
	public RectF limits = null;
	
	public Picture picture;
	public RectF bounds;

	/**
	 * Bounds are left null when only a picture is given.
	 */
	public SVG (Picture picture)
	{
		this.picture = picture;
		this.bounds = null;
	}
	
	/**
	 * Constructs an SVG with a Picture and the bounds of the picture.
	 */
	public SVG (Picture picture, RectF bounds)
	{
		this.picture = picture;
		this.bounds = bounds;
	}
	
}
