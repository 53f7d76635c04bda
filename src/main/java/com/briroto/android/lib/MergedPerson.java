package com.briroto.android.lib;

import com.briroto.android.hal.GVector;

/**
 * Presents several people as one; identity and name fields come from the first person, while span,
 * avatar and contacts are combined from all.
 */
class MergedPerson extends PersonImpl
{
    public MergedPerson(GPerson person)
    {
        super();

        primary = person;
        span = 0;
        people = new GVector<GPerson>();
        addPerson(person);
    }

    public MergedPerson(GPerson person1, GPerson person2)
    {
        super();

        primary = person1;
        span = 0;
        people = new GVector<GPerson>();
        addPerson(person1);
        // Order matters: person1 becomes primary, so its names and id win.
        addPerson(person2);
    }

    /**
     * @docnotrequired
     */
    @Override
    public long getId()
    {
        return primary.getId();
    }

    /**
     * @docnotrequired
     */
    @Override
    public String getFirstName()
    {
        return primary.getFirstName();
    }

    /**
     * @docnotrequired
     */
    @Override
    public String getNormalizedFirstName()
    {
        return primary.getNormalizedFirstName();
    }

    /**
     * @docnotrequired
     */
    @Override
    public String getLastName()
    {
        return primary.getLastName();
    }

    /**
     * @docnotrequired
     */
    @Override
    public String getNormalizedLastName()
    {
        return primary.getNormalizedLastName();
    }

    /**
     * @docnotrequired
     */
    @Override
    public String getName()
    {
        return primary.getName();
    }

    /**
     * @docnotrequired
     */
    @Override
    public String getNormalizedName()
    {
        return primary.getNormalizedName();
    }

    /**
     * @docnotrequired
     */
    @Override
    public String getCompany()
    {
        return primary.getCompany();
    }

    /**
     * @docnotrequired
     */
    @Override
    public String getNormalizedCompany()
    {
        return primary.getNormalizedCompany();
    }

    /**
     * @docnotrequired
     */
    @Override
    public int getSpan()
    {
        return span;
    }

    /**
     * @docnotrequired
     */
    @Override
    public void addContact(GContact contact)
    {
        // Ignored; contacts come from the merged people.
    }

    /**
     * Span sums over all added people; the avatar is kept from the first person that has one.
     */
    public void addPerson(GPerson person)
    {
        // Accumulate the span of the merged people.
        span += person.getSpan();

        // Get the avatar.
        if ((null == avatar) && (null != person.getAvatar()))
        {
            avatar = person.getAvatar();
        }

        // Add each contact. Make sure we don't add duplicates.
        contacts.ensureCapacity(contacts.length() + person.getContacts().length());
        // When the list is empty the first person's contacts are copied without duplicate checks
        // or sorting.
        if (contacts.length() > 0)
        {
            boolean contactsAdded = false;
            int personContactCount = person.getContacts().length();
            for (int contactIndex = 0; contactIndex < personContactCount; ++contactIndex)
            {
                // See if the contact is already in there.
                GContact contact = person.getContacts().at(contactIndex);
                boolean isContainedAlready = false;
                int thisContactCount = contacts.length();
                for (int otherContactIndex = 0; otherContactIndex < thisContactCount; ++otherContactIndex)
                {
                    // We only care about the type and address.
                    GContact otherContact = contacts.at(otherContactIndex);
                    // Duplicates are judged by type plus normalized address only; a null
                    // normalized address on an existing contact would throw here.
                    if ((contact.getType() == otherContact.getType()) &&
                        (contact.getNormalizedAddress().equals(otherContact.getNormalizedAddress())))
                    {
                        // Contact is already in there. No need to check further.
                        isContainedAlready = true;
                        break;
                    }
                }

                // If the contact isn't in there, then add it.
                if (!isContainedAlready)
                {
                    contacts.addElement(contact);
                    contactsAdded = true;
                }
            }

            // Sort the contacts if we added any.
            if (contactsAdded)
            {
                // Sorting runs only when something new was added, so the order changes only on
                // real merges.
                sortContacts();
            }
        }
        else
        {
            int personContactCount = person.getContacts().length();
            for (int contactIndex = 0; contactIndex < personContactCount; ++contactIndex)
            {
                GContact contact = person.getContacts().at(contactIndex);
                contacts.addElement(contact);
            }
        }

        // Add this person too.
        people.addElement(person);
    }

    /**
     * @docnotrequired
     */
    @Override
    public void prepareAvatar()
    {
        // Nothing to prepare.
    }

    private int                     span;
    private GPerson                 primary;
    private GVector<GPerson>        people;
}
