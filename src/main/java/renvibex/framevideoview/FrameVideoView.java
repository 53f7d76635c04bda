/*
 * Stacks two full-size children: the playback view and, above it, a black placeholder view. All
 * playback calls go to the Impl chosen in the constructor, which receives the placeholder in setup
 * and decides when to hide or show it; the host must pass on its own onResume and onPause.
 */
package renvibex.framevideoview;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that plays a video through the implementation that ImplType selects: a TextureView
 * where the platform has one, else a VideoView. A placeholder covers the video until the player is
 * prepared, so no black flicker shows.
 */
public class FrameVideoView extends FrameLayout {

  private final ImplType implType;
  private Impl impl;
  private View placeholder;

  public FrameVideoView(Context context) {
    this(context, (AttributeSet) null);
  }

  public FrameVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // API level 14 or newer gets the TextureView implementation; older levels get VideoViewImpl.
    implType = android.os.Build.VERSION.SDK_INT >= 14 ? ImplType.TEXTURE_VIEW : ImplType.VIDEO_VIEW;
    View view = implType == ImplType.TEXTURE_VIEW ? new TextureViewImpl(context) : new VideoViewImpl(context);
    impl = (Impl) view;
    addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    placeholder = new View(context);
    placeholder.setBackgroundColor(Color.BLACK);
    // Added after the video view, so the FrameLayout draws it on top.
    addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  /**
   * Nothing is loaded until this is called.
   */
  public void setup(Uri videoUri) {
    impl.init(placeholder, videoUri);
  }

  public void setFrameVideoViewListener(FrameVideoViewListener listener) {
    impl.setFrameVideoViewListener(listener);
  }

  public ImplType getImplType() {
    return implType;
  }

  public void onResume() {
    impl.onResume();
  }

  public void onPause() {
    impl.onPause();
  }
}
