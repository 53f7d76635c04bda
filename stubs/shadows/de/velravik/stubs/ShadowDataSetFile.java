// Stand-in for the native engine's data set files (libmaptripApi) in maptripapi.DataSetFile.
package de.velravik.stubs;

import de.velravik.android.maptripapi.DataSetFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * A file of a data set ({@link ShadowDataSet}): its path relative to the application folder and
 * its size.
 */
@Implements(value = DataSetFile.class, isInAndroidSdk = false)
public class ShadowDataSetFile {

	@RealObject
	private DataSetFile realFile;

	@Implementation
	protected String getRelativePath() {
		return HandleTable.of(realFile, ShadowDataSet.Entry.class).path;
	}

	@Implementation
	protected long getSize() {
		return HandleTable.of(realFile, ShadowDataSet.Entry.class).size;
	}
}
