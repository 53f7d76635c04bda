/*
 * Applies a font from the assets to spanned text both when measuring and when drawing, so text
 * widths match what is drawn. Loaded fonts are kept in a static map shared by all spans and keyed
 * by asset path.
 */
package de.velravik.gui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;

/**
 * Span that draws its text in a font from the assets (path relative to the assets, e.g.
 * "fonts/din_regular.ttf"); a font that cannot be loaded leaves the text unchanged.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	/**
	 * Keyed by the path exactly as given and filled only when loading succeeds, so a font that
	 * failed is tried again by the next span. Entries are only ever added, never removed.
	 */
	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	private final Typeface typeface;

	public TypefaceSpan(Context context, String fontName) {
		Typeface tf = cache.get(fontName);
		if (tf == null) {
			try {
				tf = Typeface.createFromAsset(context.getApplicationContext().getAssets(), fontName);
				cache.put(fontName, tf);
			} catch (RuntimeException e) {
				tf = null;
			}
		}
		typeface = tf;
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		apply(p);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		apply(tp);
	}

	private void apply(Paint p) {
		if (typeface != null)
			p.setTypeface(typeface);
	}
}
