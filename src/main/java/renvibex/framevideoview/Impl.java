/*
 * Package-private contract for a video backend: init with a view and URI, listener, pause and
 * resume.
 */
package renvibex.framevideoview;

import android.net.Uri;
import android.view.View;

interface Impl {

  void init(View view, Uri path);

  void setFrameVideoViewListener(FrameVideoViewListener l);

  void onPause();
  void onResume();
}
