package com.larvalabs.larvalibs.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.larvalabs.larvalibs.util.Util;

/**
 * Wraps another drawable and scales it uniformly to fit the desired size minus padding on every
 * side.
 */
public class SVGDrawable extends Drawable {

	private Drawable svg;
	// These represent the desired width and height of this drawable.
	private int desiredWidth;
	private int desiredHeight;
	private int padding;
	private float scaleFactor;

	/**
	 * Creates a new SVGDrawable with the specified SVG 
	 *
	 * @param svg             The SVG to use as a Drawable
	 * @param desiredWidth    The desired width of the drawable.
	 * @param desiredHeight   The desired height of the drawable.
	 * @param padding         Padding for the drawable.
	 */
	public SVGDrawable(Drawable svg, int desiredWidth, int desiredHeight, int padding) {
		this.svg = svg;
		this.desiredWidth = desiredWidth;
		this.desiredHeight = desiredHeight;
		this.padding = padding;

		// Padding is taken off both sides. For example, desired 100 wide, padding 10, intrinsic 40
		// gives a scale of (100-20)/40 = 2.0.
		float scaleX = (desiredWidth - padding*2.0f)/svg.getIntrinsicWidth();
		float scaleY = (desiredHeight - padding*2.0f)/svg.getIntrinsicHeight();
		// The smaller axis scale is used so the aspect ratio is kept and the whole image fits.
		scaleFactor = Math.min(scaleX, scaleY);
		Util.debug("SVGDrawable scale factor is " + scaleFactor);
	}

	/**
	 * Set the position of the SVG rendering area.
	 */
	public void setPosition(int x, int y) {
		// Our bounds use the wrapped drawable's unscaled intrinsic size, not the desired size.
		setBounds(x, y, svg.getIntrinsicWidth()+x, svg.getIntrinsicHeight()+y);
		setSvgPosition(x, y);
	}

	/**
	 * Keeps the wrapped drawable at its intrinsic size, with only its origin moving.
	 */
	private void setSvgPosition(int x, int y) {
		// Set the bounds of the svg.
		svg.setBounds(x, y, svg.getIntrinsicWidth()+x, svg.getIntrinsicHeight()+y);
	}

	@Override
	public void setBounds(Rect rect) {
		super.setBounds(rect);
		// Both setBounds overloads re-position the wrapped drawable so it follows this drawable's
		// top-left.
		setSvgPosition(rect.left, rect.top);
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		setSvgPosition(left, top);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// Render the SVG
		canvas.save();
		// The padding shift is applied before the scale, so the padding itself is not scaled.
		canvas.translate(padding, padding);
		// Scales about the bounds' top-left so the origin stays put while the content grows or
		// shrinks.
		canvas.scale(scaleFactor, scaleFactor, b.left, b.top);
		svg.draw(canvas);
		canvas.restore();
	}

	@Override
	public void setAlpha(int i) {
		svg.setAlpha(i);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		svg.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return svg.getOpacity();
	}

}
