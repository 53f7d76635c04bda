/*
 * Maps person-scheme URIs to contact avatars: the constructor registers the scheme, and load takes
 * the person id from the URI and fetches that person's avatar from the contacts provider.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.GContactsProvider;

/*package*/ class AvatarUriLoader extends UriLoader
{
    public AvatarUriLoader(GContactsProvider contacts_provider)
    {
        _contacts_provider = contacts_provider;
        setScheme(PersonImpl.personSchema());
    }

    @Override
    public GCommon load(GUri uri)
    {
        GDrawable drawable = null;

        try
        {
            long person_id = PersonImpl.personIdFromUri(uri);
            if (PersonImpl.INVALID_ID != person_id)
            {
                drawable = _contacts_provider.loadAvatar(person_id);
            }
        }
        catch (Exception ex)
        {
            // Exceptions are passed to Debug.ex and not rethrown, so a failed lookup returns null.
            Debug.ex(ex, false);
        }

        return drawable;
    }

    private GContactsProvider _contacts_provider;
}
