// Stand-in for the native engine's handle functions (libmaptripApi) behind api.internal.HandleUtils.
package de.velravik.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Handle identity, hash, release and duplication over the {@link HandleTable}.
 */
@Implements(className = "de.velravik.android.api.internal.HandleUtils", isInAndroidSdk = false)
public class ShadowHandleUtils {

	@Implementation
	protected static int isIdentical(int handle, int handleToCompare) {
		Object object = HandleTable.get(handle);
		return handle == handleToCompare || (object != null && object == HandleTable.get(handleToCompare)) ? 1 : 0;
	}

	@Implementation
	protected static int getHash(int handle) {
		Object object = HandleTable.get(handle);
		return object == null ? handle : System.identityHashCode(object);
	}

	@Implementation
	protected static int hndRelease(int handle) {
		HandleTable.release(handle);
		return 0;
	}

	@Implementation
	protected static int duplicateHandle(int handle) {
		return HandleTable.duplicate(handle);
	}

	@Resetter
	public static void reset() {
		HandleTable.clear();
	}
}
