package com.briroto.android.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;

/**
 * An ImageView bound to at most one GImage. It listens to that image and falls back to the default
 * or failed drawable.
 */
public class GLYImageView extends ImageView implements GEventListener
{
  public GLYImageView(Context context)
	{
		super(context);
	}

	public GLYImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GLYImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

  public void setRawImage(BitmapDrawable image)
  {
    // A null drawable is ignored, so an unset default or failed image leaves whatever is currently
    // shown.
    if (null != image)
    {
      setImageDrawable(image);
    }
  }

  protected void showFailedImage()
  {
    setRawImage(m_failedImage);
  }

  protected void onImageLoading()
  {
  }

  /**
   * Shows the attached image's bitmap. Without one, the default is set only when the view is
   * empty, so a previously shown bitmap stays visible.
   */
  protected void onComplete()
  {
    if (null == m_image)
    {
      //  When we have no image, show the default.
      setRawImage(m_defaultImg);
    }
    else
    {
      // show the new image if there is one
      GDrawableExt drawable = (GDrawableExt)m_image.getDrawable();
      if (null == drawable)
      {
        if (null == getDrawable())
        {
          // set the default if it exists
          setRawImage(m_defaultImg);
        }
      }
      else
      {
        BitmapDrawable image = drawable.getImage();
        if (null == image)
        {
          if (null == getDrawable())
          {
            // set the default if it exists
            setRawImage(m_defaultImg);
          }
        }
        else
        {
          setImageDrawable(image);
        }
      }
    }
  }

  //  This is an overridable method so that derived classes can decide whether
  //  or not to unload their image when the attached image changes or at
  //  detach time.
  protected void releaseImage(GImage image)
  {
    image.unload();
  }

  public void attachImage(GImage image)
  {
    // Attaching the image that is already attached does nothing, so it is not released and
    // reloaded.
    if (image != m_image)
    {
      if (null != m_image)
      {
        // The old image stops notifying this view before it is released.
        m_image.removeListener(this);
        releaseImage(m_image);
      }
      if (null == image)
      {
        setRawImage(m_defaultImg);
        m_image = null;
      }
      else
      {
        m_image = image;
        // The listener is added before any load() call so that completion events from that load
        // reach this view.
        m_image.addListener(this);
        final int state = m_image.getState();
        if (3 == state)
        {
          showFailedImage();
        }
        else if (1 == state)
        {
          onComplete();
          onImageLoading();
        }
        else if (0 == state)
        {
          // Refresh first so the current or default drawable shows while the load runs.
          onComplete();
          m_image.load();
        }
        else
        {
          onComplete();
        }
      }
    }
  }

  public GImage getImage()
  {
    return m_image;
  }

  public void setDefault(BitmapDrawable image)
  {
    // Checked before the swap: the new default is applied only if the old default is the drawable
    // on screen.
    boolean apply = getDrawable() == m_defaultImg;
    m_defaultImg = image;
    if (apply)
    {
      setImageDrawable(m_defaultImg);
    }
  }

  public void setFailed(BitmapDrawable image)
  {
    // Same rule as setDefault: the new failed drawable replaces the old one only while the old one
    // is showing.
    boolean apply = getDrawable() == m_failedImage;
    m_failedImage = image;
    if (apply)
    {
      setImageDrawable(m_failedImage);
    }
  }

  @Override
  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    //  Clean up.  Stop listening for image events, which would otherwise
    //  try to update a view that no longer exists, and release the image.
    //
    if (null != m_image)
    {
      m_image.removeListener(this);
      releaseImage(m_image);
      m_image = null;
    }
  }

  @Override
  public void eventsOccurred(GBriroto briroto, int type, int flags, Object obj)
  {
    if (BrirotoEvents.LISTENER_IMAGE == type)
    {
      // Only this flag bit of this event type is handled. All other events are ignored.
      if (0 != (flags & BrirotoEvents.IMAGE_CHANGED))
      {
        if (null == m_image)
        {
          //  No image attached, set this view up appropriately.
          onComplete();
        }
        else
        {
          //  If the image isn't yet loaded, load it.  If a failure occurs, show
          //  the failure image.  If it's already in the process of loading or
          //  loaded, update the image.
          final int state = m_image.getState();
          if (3 == state)
          {
            showFailedImage();
          }
          else if (1 == state)
          {
            onImageLoading();
          }
          else if (0 == state)
          {
            // When load() does not start, the view is refreshed immediately instead of waiting for
            // an event.
            if (!m_image.load())
            {
              onComplete();
            }
          }
          else
          {
            onComplete();
          }
        }
      }
    }
  }

  private GImage m_image;
  private BitmapDrawable m_defaultImg;
  private BitmapDrawable m_failedImage;
}
