/*
 * Two implementation kinds a caller can select: TEXTURE_VIEW or VIDEO_VIEW.
 */
package renvibex.framevideoview;

public enum ImplType {
  TEXTURE_VIEW,
  VIDEO_VIEW,
  ;
}
