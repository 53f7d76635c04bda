// Stand-in for the device's camera (android.hardware.Camera): Robolectric's camera, which reports
// no lens.
package de.velravik.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera (sizes, preview, preview callback), whose parameters also name the focal
 * length of its lens in millimetres, as every device camera reports it.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

	/** Focal length of a phone camera's lens, in millimetres. */
	private static final String FOCAL_LENGTH = "4.2";

	@Implementation
	@Override
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		// A fixed focal length is filled in where the parameters lack one, whereas a real camera
		// reports its own lens's value.
		if (parameters.get("focal-length") == null)
			parameters.set("focal-length", FOCAL_LENGTH);
		return parameters;
	}
}
