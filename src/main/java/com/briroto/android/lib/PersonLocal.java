/*
 * Builds device-side people from raw names or from another person. Every path ends in setNames,
 * which stores each name next to its getNormalizedName form, so the raw and normalized fields
 * always change together.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.hal.Helpers;

/**
 * A person of the device: an address book entry or an application, with its names and avatar.
 */
public class PersonLocal extends PersonImpl
{
    /**
     * An address book entry; the avatar is loaded from avatarUrl if one is given.
     */
    public PersonLocal(long id, String firstName, String lastName, String name, String avatarUrl)
    {
        super();
        personId = id;
        // An address book entry has no company, so the company and its normalized form are set
        // from null.
        setNames(firstName, lastName, name, null);
        if (!Helpers.isEmpty(avatarUrl))
        {
            GImagePrivate image = (GImagePrivate) BrirotoFactory.createImage(null);
            image.setUrl(avatarUrl);
            // Without a non-empty URL the avatar field is left as the superclass set it.
            avatar = image;
        }
    }

    /**
     * A person with a name and an avatar only, such as an application.
     */
    public PersonLocal(String name, GImage avatar)
    {
        super();
        personId = INVALID_ID;
        setNames(null, null, name, null);
        this.avatar = avatar;
    }

    /**
     * A copy of the person's id, names and avatar, without its contacts.
     */
    public static PersonLocal createPerson(GPerson person)
    {
        PersonLocal copy = new PersonLocal(person.getName(), person.getAvatar());
        // Replaces the INVALID_ID that the constructor set with the source's id.
        copy.personId = person.getId();
        // This second setNames call overwrites the name-only call made by the constructor, adding
        // first name, last name and company.
        copy.setNames(person.getFirstName(), person.getLastName(), person.getName(), person.getCompany());
        return copy;
    }

    private void setNames(String first, String last, String name, String company)
    {
        firstName = first;
        normalizedFirstName = getNormalizedName(first);
        lastName = last;
        normalizedLastName = getNormalizedName(last);
        _name = name;
        normalizedName = getNormalizedName(name);
        this.company = company;
        normalizedCompany = getNormalizedName(company);
    }
}
