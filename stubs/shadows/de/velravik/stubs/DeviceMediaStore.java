// Stand-in for the device's media store: Robolectric's own (FakeMediaProvider), except that a
// delete over a collection (which Robolectric's takes for one item's address) deletes the items
// of the collection that match.
package de.velravik.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;

import org.robolectric.fakes.FakeMediaProvider;

/**
 * The media store: Robolectric's, with a delete of a collection's matching items (none matching,
 * none deleted) as Android does it.
 */
public class DeviceMediaStore extends ContentProvider {

	private final FakeMediaProvider store = new FakeMediaProvider();

	@Override
	public boolean onCreate() {
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		store.attachInfo(getContext(), info);
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+"))
			return store.delete(uri, selection, selectionArgs);
		int deleted = 0;
		try (Cursor items = store.query(uri, new String[] { MediaStore.MediaColumns._ID }, selection, selectionArgs, null)) {
			while (items != null && items.moveToNext())
				deleted += store.delete(ContentUris.withAppendedId(uri, items.getLong(0)), null, null);
		}
		return deleted;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return store.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return store.getType(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return store.insert(uri, values);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return store.update(uri, values, selection, selectionArgs);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return store.openFile(uri, mode);
	}
}
