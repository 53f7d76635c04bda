/*
 * Prepares a looping MediaPlayer only when three things hold at once: a surface exists, a video
 * URI was given and no player exists yet. init, onResume and surface availability each try
 * prepare, so whichever of them comes last succeeds. onPause and surface destruction release the
 * player and show the placeholder again.
 */
package renvibex.framevideoview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

/**
 * Plays the video on a TextureView through its own MediaPlayer, which is prepared once both the
 * surface and the video are there.
 */
class TextureViewImpl extends TextureView implements Impl, TextureView.SurfaceTextureListener {

  private View placeholder;
  private Uri videoUri;
  private FrameVideoViewListener listener;
  private MediaPlayer player;
  private Surface surface;

  TextureViewImpl(Context context) {
    super(context);
    setSurfaceTextureListener(this);
  }

  @Override
  public void init(View placeholder, Uri videoUri) {
    this.placeholder = placeholder;
    this.videoUri = videoUri;
    prepare();
  }

  @Override
  public void setFrameVideoViewListener(FrameVideoViewListener l) {
    listener = l;
  }

  @Override
  public void onPause() {
    release();
  }

  @Override
  public void onResume() {
    prepare();
  }

  private void prepare() {
    // This guard makes repeated calls harmless: with a player already present, a second onResume
    // does nothing.
    if (surface == null || videoUri == null || player != null) return;
    player = new MediaPlayer();
    try {
      player.setDataSource(getContext(), videoUri);
      player.setSurface(surface);
      player.setLooping(true);
      player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          // The placeholder is hidden only once the player is prepared, and then the listener gets
          // the player.
          placeholder.setVisibility(View.GONE);
          if (listener != null) listener.mediaPlayerPrepared(mp);
        }
      });
      player.prepareAsync();
    } catch (Exception e) {
      Log.e("FrameVideoView", "cannot play " + videoUri, e);
      release();
    }
  }

  private void release() {
    if (player != null) {
      player.release();
      player = null;
    }
    if (placeholder != null) placeholder.setVisibility(View.VISIBLE);
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
    surface = new Surface(texture);
    prepare();
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
    // The player is released before the surface it renders into.
    release();
    surface.release();
    surface = null;
    // Returning true tells TextureView to release the SurfaceTexture itself.
    return true;
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture texture) {
  }
}
