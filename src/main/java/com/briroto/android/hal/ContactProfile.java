/*
 * Reads the device owner's profile from the contacts provider and caches its display name and
 * avatar. fetch initializes the ContactsContract wrapper and resolves the profile URI, then
 * queries that URI and reads the first row. getName and getAvatar return the cached fields, so
 * they give null until a fetch has filled them. Missing READ_CONTACTS permission, a null URI or
 * cursor, or any thrown error makes fetch return false or leaves the fields unset; it never
 * throws. loadAvatar tries several photo sources in turn and wraps the first one that decodes in
 * an AvatarDrawable.
 */
package com.briroto.android.hal;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.android.provider.ContactsContract;
import com.briroto.android.lib.Debug;

import java.io.BufferedInputStream;
import java.io.InputStream;

class ContactProfile implements GUserProfile
{
	public ContactProfile(Context context)
	{
		// Init the photo drawable
		avatar = null;

		// Initialize
		this.context = context;
	}

	@Override
	public boolean fetch()
	{
		ContactsContract.init();
		// CONTENT_URI is read after init(); a null value makes fetch return false without running
		// a query.
		Uri profileUri = ContactsContract.Profile.CONTENT_URI;

		if (null != profileUri)
		{
			return loadProfile(profileUri);
		}
		return false;
	}

	@Override
	public String getName()
	{
		return _name;
	}

	@Override
	public GDrawable getAvatar()
	{
		return avatar;
	}

	private boolean loadProfile(Uri uri)
	{
		boolean success = false;
		try
		{
			// Bail if we don't have the necessary permission at runtime
			if(!ContextHolderImpl.hasPermission(context, android.Manifest.permission.READ_CONTACTS))
				return false;

			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (null == cursor)
			{
				return false;
			}

			// The result of moveToFirst is not checked. On an empty cursor the reads below throw,
			// the inner catch absorbs the error, and the fields keep their earlier values.
			cursor.moveToFirst();

		    try
			{
				_name = readDisplayName(cursor);
				avatar = loadAvatar(context, cursor);
			}
			catch (Throwable ignore)
			{
			}

			// Reaching here returns true even if the name or avatar read failed inside the inner
			// try.
			cursor.close();
			return true;
		}
		catch (Throwable t)
		{
		}

		return success;
	}

	/**
	 * Photo sources are tried in a fixed order, and each runs only while no stream is open yet:
	 * photo_thumb_uri, then photo_uri, then the contact photo for contact_id, then that contact's
	 * "photo" sub-path, then DisplayPhoto by photo_file_id. A missing column, an empty value or an
	 * open failure moves on to the next source.
	 */
	public static GDrawable loadAvatar(Context context, Cursor cursor)
    {
    	InputStream stream = null;
    	int columnIndex;
    	ContentResolver resolver;
    	String value;
    	Uri personUri = null;

    	try
    	{
    		resolver = context.getContentResolver();

			columnIndex = cursor.getColumnIndex("photo_thumb_uri");
			if (columnIndex >= 0)
			{
    			value = cursor.getString(columnIndex);
    			if (!Helpers.isEmpty(value))
    			{
    				try
    				{
    					stream = resolver.openInputStream(Uri.parse(value));
    				}
    				catch (Throwable t)
    				{
    					Debug.ex(t, false);
    				}
    			}
    		}

    		if (null == stream)
    		{
    			columnIndex = cursor.getColumnIndex("photo_uri");
    			if (columnIndex >= 0)
    			{
					value = cursor.getString(columnIndex);
					if (!Helpers.isEmpty(value))
					{
						try
						{
							stream = resolver.openInputStream(Uri.parse(value));
						}
						catch (Throwable t)
						{
							Debug.ex(t, false);
						}
					}
    			}
    		}

    		if (null == stream)
			{
				columnIndex = cursor.getColumnIndex("contact_id");
				if (columnIndex >= 0 && !cursor.isNull(columnIndex))
				{
					personUri = ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, cursor.getInt(columnIndex));

					try
					{
						stream = android.provider.ContactsContract.Contacts.openContactPhotoInputStream(resolver, personUri);
					}
					catch (Throwable t)
					{
						Debug.ex(t, false);
					}
				}
			}

    		// personUri is non-null only when the contact_id step ran, so this fallback depends on
    		// that column being present and not null.
    		if (null == stream && null != personUri)
    		{
	    		// If the thumbnail wasn't found, try to get the standard picture
	    		Uri personPhotoUri = Uri.withAppendedPath(personUri, "photo");
	    		try
	    		{
	    			stream = resolver.openInputStream(personPhotoUri);
	    		}
	    		catch (Throwable thisIsBeyondThePointOfCaringBy)
	    		{
                    Debug.log(Debug.INFO, thisIsBeyondThePointOfCaringBy.toString());
	    		}
    		}

			if (null == stream)
			{
				columnIndex = cursor.getColumnIndex("photo_file_id");
				if (columnIndex >= 0 && !cursor.isNull(columnIndex))
				{
					Uri displayUri = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, cursor.getInt(columnIndex));
					try
					{
						stream = resolver.openInputStream(displayUri);
					}
					catch (Throwable thisIsSoTotallyBeyondThePointOfCaringBy)
					{
                        Debug.log(Debug.INFO, thisIsSoTotallyBeyondThePointOfCaringBy.toString());
					}
				}
			}
    	}
    	catch (Throwable t)
    	{
    		Debug.ex(t, false);
    	}

        AvatarDrawable rc = null;
    	if (null != stream)
    	{
    		// The stream is decoded into a BitmapDrawable and both streams are closed afterwards.
    		// The result is null if no source opened or decoding threw.
    		BufferedInputStream bufStream = new BufferedInputStream(stream);
    		try
    		{
	    		BitmapDrawable nativeDrawable = new BitmapDrawable(context.getResources(), bufStream);
	    		rc = new AvatarDrawable(nativeDrawable);
    		}
    		catch (Throwable t)
    		{
        		Debug.ex(t, false);
    		}
    		try
    		{
				stream.close();
				bufStream.close();
			}
    		catch (Throwable t)
    		{
        		Debug.ex(t, false);
    		}
    	}

    	return rc;
    }

	/**
	 * A missing column and an empty value both return null, so callers see a single "no name"
	 * value.
	 */
	public static String readDisplayName(Cursor cursor)
	{
		int columnIndex = cursor.getColumnIndex("display_name");
		if (columnIndex < 0)
		{
			return null;
		}

		String value = cursor.getString(columnIndex);
		if (Helpers.isEmpty(value))
		{
			return null;
		}

		return value;
	}

	private Context context;
	private GDrawable avatar;
	private String _name;
}
