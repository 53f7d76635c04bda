/*
 * Shows the device camera's preview on a surface and passes each preview frame, turned to match
 * the app's orientation, to a BoschSDKManager for evaluation. The surface callbacks drive the
 * lifecycle: surfaceCreated opens the camera and installs the frame callback, surfaceChanged picks
 * a preview size and applies parameters before starting the preview, and surfaceDestroyed releases
 * the camera. configureCameraParameters sets the PORTRAIT and LANDSCAPE_RIGHT flags, which the
 * frame callback reads to choose the byte-level rotations. The static target size is shared by the
 * size setup and the frame callback.
 */
package de.velravik.bosch;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.velravik.android.maptripapi.enums.Orientation;
import de.velravik.settings.SystemManager;

import java.util.ArrayList;
import java.util.List;

public class BoschCameraView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * These are static, so once surfaceChanged lowers them to a smaller device maximum, every
	 * instance keeps the lowered size. They are also the frame dimensions handed to the rotations
	 * and to evaluateFrame.
	 */
	private static int TARGET_IMG_WIDTH = 1280;
	private static int TARGET_IMG_HEIGHT = 720;

	private Context context;
	private Camera camera;
	private String focusMode = "auto";
	private BoschSDKManager sdkManager;
	/**
	 * Set only by configureCameraParameters from the app orientation and read by the preview
	 * callback. Together they select no rotation, a clockwise 90°, a 180° or a 270° rotation of
	 * each frame.
	 */
	private boolean PORTRAIT = false;
	private boolean LANDSCAPE_RIGHT = false;
	private String TAG = "[LCP]";

	@SuppressWarnings("deprecation")
	public BoschCameraView(Context _context) {
		super(_context);
		context = _context;

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		SurfaceHolder holder = getHolder();

		holder.addCallback(this);
	}

	@SuppressWarnings("deprecation")
	public BoschCameraView(Context _context, AttributeSet attrs) {
		super(_context, attrs);
		context = _context;

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
	}

	public void uninit() {
	}

	/**
	 * Must be set before the preview starts, because the frame callback calls evaluateFrame on it
	 * without a null check.
	 */
	public void setSDKManager(BoschSDKManager imageManager) {
		this.sdkManager = imageManager;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (holder.getSurface() == null) {
			// preview surface does not exist
			return;
		}

		// start preview with new settings
		try {
			Parameters cameraParams = camera.getParameters();
			List<Size> listSizes = cameraParams.getSupportedPreviewSizes();
			// A size is kept only if both its width and height exceed the best so far, so the
			// result depends on list order; for example, 1920x1080 followed by 1280x960 keeps
			// 1920x1080.
			int widthMax = 0;
			int heightMax = 0;
			for (int i = 0; i < listSizes.size(); i++) {
				Size size = listSizes.get(i);
				if (size.height > heightMax && size.width > widthMax) {
					heightMax = size.height;
					widthMax = size.width;
				}
			}
			
			// fall back to the largest supported preview size
			if (widthMax < TARGET_IMG_WIDTH || heightMax < TARGET_IMG_HEIGHT) {
				// If the largest size is 960x540, both targets become 960x540. If it is 1920x1080,
				// they stay 1280x720.
				TARGET_IMG_WIDTH = widthMax;
				TARGET_IMG_HEIGHT = heightMax;
			}
			
			// Parameters are applied before startPreview so that the frame size seen by the
			// callback matches the targets.
			this.configureCameraParameters(cameraParams, TARGET_IMG_WIDTH,TARGET_IMG_HEIGHT);
			camera.setPreviewDisplay(holder);
			camera.startPreview();

		} catch (Exception e) {
			// Any failure ends here and leaves the preview stopped, including a null camera after
			// surfaceCreated failed.
			Log.d(TAG,
					"Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// The Surface has been created, acquire the camera and tell it where
		// to draw.
		if (camera == null) {
			// The camera is opened only when none is held, so a repeated surfaceCreated reuses it.
			try {

				
				camera = Camera.open();
				camera.setPreviewDisplay(holder);

				camera.setPreviewCallback(new PreviewCallback() {
					// Called for each frame previewed

					@Override
					public void onPreviewFrame(byte[] coloredData,
							Camera camera) {
						// Portrait frames are rotated into a new buffer, so width and height swap
						// for evaluateFrame. When LANDSCAPE_RIGHT is also set, the frame is turned
						// another 180°, giving 270° for PORTRAIT_UPSIDEDOWN.
						if (PORTRAIT) { // Portrait
							byte[] rotatedData = rotateRawImageToPortrait(
									coloredData, TARGET_IMG_WIDTH,
									TARGET_IMG_HEIGHT);
							if (rotatedData != null && LANDSCAPE_RIGHT)
								rotateRawImageToLandscapeRight(rotatedData,
										TARGET_IMG_HEIGHT, TARGET_IMG_WIDTH);
							if (rotatedData != null)
								sdkManager.evaluateFrame(rotatedData,
										TARGET_IMG_HEIGHT, TARGET_IMG_WIDTH);
						} else if (LANDSCAPE_RIGHT) {
							// Landscape-right frames are turned 180° in place, so their dimensions
							// stay unchanged.
							rotateRawImageToLandscapeRight(coloredData,
									TARGET_IMG_WIDTH, TARGET_IMG_HEIGHT);
							sdkManager.evaluateFrame(coloredData,
									TARGET_IMG_WIDTH, TARGET_IMG_HEIGHT);
						} else {
							sdkManager.evaluateFrame(coloredData,
									TARGET_IMG_WIDTH, TARGET_IMG_HEIGHT);
						}
					}

				});
			} catch (Exception exception) {
				// Releases a camera that was opened before the failure, so it is not held after
				// the error.
				if (camera != null) {
					camera.release();
					camera = null;
				}
				Log.d(TAG,
						"Error creating camera preview: "
								+ exception.getMessage());
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Surface will be destroyed when we return, so stop the preview.
		if (camera != null) {
			camera.stopPreview();
			// Clearing the callback before release stops frames from arriving after the camera is
			// gone. Nulling the field lets the next surfaceCreated open it again.
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	protected void configureCameraParameters(Parameters cameraParams,
			int targetWidth, int targetHeight) {
		/* Config Framerate */

		int frameMax = 0;
		int frameMin = 0;
		List<int[]> listFR = cameraParams.getSupportedPreviewFpsRange();
		for (int i = 0; i < listFR.size(); i++) {
			// Picks the range with the highest maximum. Because of ">=", a later entry with an
			// equal maximum replaces the minimum; for example, [15000,30000] then [30000,30000]
			// yields 30000..30000.
			int tempFrameMax = listFR.get(i)[1];
			Log.i("LCV","FrameRates: " + listFR.get(i)[0] + "->" + listFR.get(i)[1]);
			if (tempFrameMax >= frameMax) {
				frameMax = tempFrameMax;
				frameMin = listFR.get(i)[0];
			}
		}
		cameraParams.setPreviewFpsRange(frameMin, frameMax);
		Orientation orientation_idlmap = SystemManager.Instance().getOrientation();
		int orientation_bluewin = 0;
		// Maps the app orientation to a display rotation in degrees and to the frame rotation
		// flags; the default case leaves both flags as they were.
		switch (orientation_idlmap) {
		case PORTRAIT:
			orientation_bluewin = 90;
			cameraParams.setPreviewSize(targetWidth, targetHeight);
			PORTRAIT = true;
			LANDSCAPE_RIGHT = false;
			break;
		case LANDSCAPE_LEFT:
			orientation_bluewin = 0;
			cameraParams.setPreviewSize(targetWidth, targetHeight);
			PORTRAIT = false;
			LANDSCAPE_RIGHT = false;
			break;
		case PORTRAIT_UPSIDEDOWN:
			orientation_bluewin = 270;
			cameraParams.setPreviewSize(targetWidth, targetHeight);
			PORTRAIT = true;
			LANDSCAPE_RIGHT = true;
			break;
		case LANDSCAPE_RIGHT:
			orientation_bluewin = 180;
			cameraParams.setPreviewSize(targetWidth, targetHeight);
			PORTRAIT = false;
			LANDSCAPE_RIGHT = true;
			break;
		default:
			orientation_bluewin = 90;
			break;
		}
		camera.setDisplayOrientation(orientation_bluewin);

		// Applied after the switch so that the default case also gets the target size.
		cameraParams.setPreviewSize(targetWidth, targetHeight);

		cameraParams.set("fast-fps-mode", 1);

		List<String> sceneModeList = cameraParams.getSupportedSceneModes();
		if (sceneModeList != null) {

			// ACTION is preferred over SPORTS. A null list means scene modes are unsupported, and
			// the default mode is kept.
			if (sceneModeList.contains(Camera.Parameters.SCENE_MODE_ACTION)) {
				cameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_ACTION);
				Log.i(TAG, "Set camera mode to ACTION.");
			} else if (sceneModeList
					.contains(Camera.Parameters.SCENE_MODE_SPORTS)) {
				cameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_SPORTS);
				Log.i(TAG, "Set camera mode to SPORTS.");
			} else {
				Log.i(TAG, "No desired camera mode available. Use default mode.");
			}
		}

		cameraParams.setFocusMode(focusMode);

		// Camera area coordinates run from -1000 to 1000 on both axes, so this rectangle covers
		// the left half of the frame, and it is given the maximum weight of 1000.
		Rect focusRect = new Rect(-1000, -1000, 0, 1000); 		

		// Focus areas are set only when the device supports at least one.
		if (cameraParams.getMaxNumFocusAreas() > 0) {
			List<Camera.Area> mylist = new ArrayList<Camera.Area>();
			mylist.add(new Camera.Area(focusRect, 1000));
			cameraParams.setFocusAreas(mylist);
		}
		// None of the changes above take effect until this call.
		camera.setParameters(cameraParams);
	}

	/**
	 * Builds the output 90-degree rotated. Only the luma plane is written, so the chroma bytes
	 * stay zero. The outer loop runs to imageWidth, which fills all width*height luma bytes.
	 */
	private byte[] rotateRawImageToPortrait(byte[] imageDataToRotate,
			int imageWidth, int imageHeight) {

		int indexInRotatedImage = 0;
		byte[] rotatedImage = new byte[(imageWidth * imageHeight * 3 / 2) ];

		// rotate Y
		for (int x = 0; x < imageWidth; x++) {
			// Walks each source column from bottom to top, which rotates clockwise; for a 4x2
			// image the first output row is src[4], src[0].
			for (int y = imageHeight - 1; y >= 0; y--) {
				rotatedImage[indexInRotatedImage] = imageDataToRotate[y
						* imageWidth + x];
				indexInRotatedImage++;
			}
		}

		return rotatedImage;
	}

	/**
	 * Rotates a frame by 180° in place. It expects the array to hold width*height luma bytes
	 * followed by interleaved chroma pairs that fill the rest.
	 */
	private void rotateRawImageToLandscapeRight(byte[] imageDataToRotate,
			int imageWidth, int imageHeight) {

		int indexInRotatedImage = 0;

		// rotate Y
		for (indexInRotatedImage = 0; indexInRotatedImage < (imageWidth * imageHeight) / 2; indexInRotatedImage++) {
			// Reverses the luma plane by swapping byte i with byte width*height-1-i up to the
			// midpoint.
			byte temp = imageDataToRotate[indexInRotatedImage];
			imageDataToRotate[indexInRotatedImage] = imageDataToRotate[imageWidth
					* imageHeight - 1 - indexInRotatedImage];
			imageDataToRotate[imageWidth * imageHeight - 1 - indexInRotatedImage] = temp;
		}
		// rotate interleaved chroma pairs
		int i = 0;
		// The bound width*height*10/8 is width*height plus a quarter of it, which covers half of a
		// width*height/2 chroma plane. Each pair there swaps with the mirror pair counted from the
		// array end, keeping each pair's byte order; for 4x2, bytes 8-9 swap with 10-11.
		for (indexInRotatedImage = imageWidth * imageHeight; indexInRotatedImage < (imageWidth
				* imageHeight * 10) / 8; indexInRotatedImage += 2) {
			byte tempU = imageDataToRotate[indexInRotatedImage];
			byte tempV = imageDataToRotate[indexInRotatedImage + 1];
			imageDataToRotate[indexInRotatedImage + 1] = imageDataToRotate[imageDataToRotate.length
					- 1 - i];
			imageDataToRotate[indexInRotatedImage] = imageDataToRotate[imageDataToRotate.length - 2 - i];
			imageDataToRotate[imageDataToRotate.length - 1 - i] = tempV;
			imageDataToRotate[imageDataToRotate.length - 2 - i] = tempU;
			i += 2;
		}

	}

}
