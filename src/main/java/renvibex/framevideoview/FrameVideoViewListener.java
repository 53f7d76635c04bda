/*
 * Callback interface that receives the MediaPlayer once it has been prepared.
 */
package renvibex.framevideoview;

import android.media.MediaPlayer;

public interface FrameVideoViewListener {
  public void mediaPlayerPrepared(MediaPlayer mp);
}
