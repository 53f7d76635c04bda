// Stand-in for the device's image decoder of an open file: Robolectric's ImageDecoder shadow lacks
// the file descriptor decoder of Android 12 and later (an image file or file Uri, e.g. in an ImageView).
package de.velravik.stubs;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Robolectric's ImageDecoder, except that an image is also decoded from an open file: the bytes
 * from the descriptor's position on (as many as the length says, or to the end when it is unknown).
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowDeviceImageDecoder extends ShadowImageDecoder {

	@Implementation
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source)
			throws IOException {
		FileInputStream file = new FileInputStream(fd); // not closed: the descriptor stays its owner's
		// Android's native decoder reads the descriptor itself and can honour preferAnimation.
		// Here preferAnimation is ignored, and the bytes are copied and decoded as a byte array.
		byte[] data = length < 0 ? file.readAllBytes() : file.readNBytes((int) length);
		return ImageDecoder_nCreateByteArray(data, 0, data.length, source);
	}
}
