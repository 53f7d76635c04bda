package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

/*package*/ class PersonImpl implements GPerson
{
    public static final long INVALID_ID = -1;

    public static String getNormalizedName(String name)
    {
        // Null stays null; otherwise the name is trimmed and then lowercased, so "  Ann " becomes
        // "ann".
        return (null == name) ? null : Platform.lowercaseString(name.trim());
    }

    public static String personSchema()
    {
        return Helpers.staticString("person");
    }

    public static String personAvatarUrl(long person_id)
    {
        // Example: person id 42 gives the scheme followed by ://42/avatar.
        StringBuilder sb = new StringBuilder(64);
        sb.append(personSchema());
        sb.append("://");
        sb.append(person_id);
        sb.append("/");
        sb.append("avatar");
        return sb.toString();
    }

    public static long personIdFromUri(GUri uri)
    {
        // Returns INVALID_ID for a null URI or an empty segment list; otherwise it returns
        // whatever Helpers.toLong gives for the first segment.
        long person_id = INVALID_ID;

        if (null != uri)
        {
            GArray<String> segments = uri.getSegments();
            if ((null != segments) && (0 != segments.length()))
            {
                String person_id_str = segments.at(0);
                person_id = Helpers.toLong(person_id_str);
            }
        }

        return person_id;
    }

	protected PersonImpl()
	{
		_name = null;
		// The contact list starts empty and keeps insertion order until sortContacts runs.
		contacts = new GVector<GContact>();
	}

    //  GPerson  -------------------------------------------------------------------------------------------------------
    @Override
    public long getId()
    {
        return personId;
    }

    @Override
    public String getFirstName()
    {
        return firstName;
    }

    @Override
    public String getNormalizedFirstName()
    {
        return normalizedFirstName;
    }

    @Override
    public String getLastName()
    {
        return lastName;
    }

    @Override
    public String getNormalizedLastName()
    {
        return normalizedLastName;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public String getNormalizedName()
    {
        return normalizedName;
    }

    @Override
    public String getCompany()
    {
        return company;
    }

    @Override
    public String getNormalizedCompany()
    {
        return normalizedCompany;
    }

    @Override
    public GArray<GContact> getContacts()
    {
        return contacts;
    }

    @Override
    public GImage getAvatar()
    {
        return avatar;
    }

    //  Modification  --------------------------------------------------------------------------------------------------
    @Override
    public void addContact(GContact contact)
    {
        contacts.addElement(contact);
    }

    @Override
    public void sortContacts()
    {
        // Sorts in place by type rank, then by sort rank, then by normalized address.
        contacts.sort(new ContactRankComparator());
    }

    @Override
    public void prepareAvatar()
    {
        // Uses the current personId, so the id must be set first; each call replaces the avatar
        // with a new image.
        String avatar_url = PersonImpl.personAvatarUrl(personId);

        GImagePrivate image = (GImagePrivate)BrirotoFactory.createImage(null);
        image.setUrl(avatar_url);
        image.setSupportedCache(1);

        avatar = image;
    }

    @Override
    public int getSpan()
    {
        return 1;
    }

    protected long personId;
    protected String firstName;
    protected String normalizedFirstName;
    protected String lastName;
    protected String normalizedLastName;
    protected String company;
    protected String normalizedCompany;
    protected String _name;
    protected String normalizedName;
    protected GImage avatar;
    protected GVector<GContact> contacts;
}
