/*
 * Extends GDrawable with a getter that returns an Android BitmapDrawable.
 */
package com.briroto.android.ui;

import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.core.GDrawable;

public interface GDrawableExt extends GDrawable
{
  public BitmapDrawable getImage();
}
