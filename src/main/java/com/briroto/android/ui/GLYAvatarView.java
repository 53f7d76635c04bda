/*
 * An image view for avatars that overrides releaseImage with a no-op, so detaching the view or
 * attaching another image leaves the previous GImage loaded.
 */
package com.briroto.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.briroto.android.api.GImage;

public class GLYAvatarView extends GLYImageView
{
	public GLYAvatarView(Context context)
	{
		super(context);
	}

    public GLYAvatarView(Context context, AttributeSet attrs)
	{
        super(context, attrs);
    }

    public GLYAvatarView(Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);
    }

  @Override
  protected void releaseImage(GImage image)
  {
    //  NOTE:  Avatar images are kept loaded, so nothing is released here.
  }
}
