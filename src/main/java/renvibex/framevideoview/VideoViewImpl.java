/*
 * Plays a video on a loop in a plain VideoView behind the Impl interface. init stores the
 * placeholder and sets the URI. When the MediaPlayer is prepared, the listener added in the
 * constructor turns looping on, hides the placeholder and tells the FrameVideoViewListener.
 * onPause and onResume go straight to the VideoView.
 */
package renvibex.framevideoview;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

/**
 * Plays the video through a VideoView, for platforms without TextureView.
 */
class VideoViewImpl extends VideoView implements Impl {

  private View placeholder;
  private FrameVideoViewListener listener;

  VideoViewImpl(Context context) {
    super(context);
    // Placeholder and listener are read only when preparation finishes, so either may be set after
    // init, and either may be null.
    setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        mp.setLooping(true);
        if (placeholder != null) placeholder.setVisibility(View.GONE);
        if (listener != null) listener.mediaPlayerPrepared(mp);
      }
    });
  }

  @Override
  public void init(View placeholder, Uri videoUri) {
    this.placeholder = placeholder;
    setVideoURI(videoUri);
  }

  @Override
  public void setFrameVideoViewListener(FrameVideoViewListener l) {
    listener = l;
  }

  @Override
  public void onPause() {
    pause();
  }

  @Override
  public void onResume() {
    resume();
  }
}
