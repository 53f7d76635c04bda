package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Filters a list of people by search text and contact type mask, building per-person copies
 * holding only the matching contacts.
 */
class PersonSearchJob extends CacheJob
{
    public static final int MAX_RESULTS = 100;

    public PersonSearchJob(GBrirotoPrivate briroto, GPersonListPrivate personList, GVector<GPerson> source, String text, int type)
    {
        _briroto = briroto;
        this.personList = personList;

        sourcePeople = source;
        searchText = text;
        contactTypes = type;

        // The capacity is only an initial size; results are not capped at MAX_RESULTS.
        results = new GVector<GPerson>(MAX_RESULTS);
    }

    /**
     * @docnotrequired
     */
    @Override
    public void onProcess()
    {
        performSearch();
    }

    /**
     * @docnotrequired
     */
    @Override
    public void onComplete()
    {
        // Percentage is always reported as MAX_RESULTS, which is 100, so a finished search reads
        // as complete even if it was aborted part way.
        personList.setPeopleFound(results, MAX_RESULTS);
        personList.eventsOccurred(_briroto, 65539, 1, personList);
    }

    /**
     * @docnotrequired
     */
    @Override
    public boolean useHandler()
    {
        return true;
    }

    private void performSearch()
    {
        // Trim the search text if there is any.
        if (!Helpers.isEmpty(searchText)) {
            // Trimming happens before normalizing so leading or trailing spaces never produce
            // empty split words.
            searchText = searchText.trim();
        }

        // Set up our various flavors of the search text.
        String nameSearchText = null;
        String phoneSearchText = null;
        String emailSearchText = null;
        String addressSearchText = null;
        int wordCount = 0;
        GArray<String> words = null;
        // With empty text every flavor stays null, and the null name text below makes everyone
        // match.
        if (!Helpers.isEmpty(searchText)) {
            nameSearchText = PersonImpl.getNormalizedName(searchText);
            if (!Helpers.isEmpty(nameSearchText)) {
                words = Helpers.split(nameSearchText, " ");
                wordCount = words.length();
            }
            emailSearchText = ContactEmail.getNormalizedAddress(searchText);
            // Phone text drops the separators - . space ( ) so "(555) 123-4567" becomes
            // "5551234567".
            phoneSearchText = searchText.replace("-", "").replace(".", "").replace(" ", "").replace("(", "").replace(")", "");
            addressSearchText = ContactPostal.getNormalizedAddress(searchText);
        }

        // Check each person.
        int personCount = sourcePeople.size();
        for (int personIndex = 0; personIndex < personCount; ++personIndex) {
            // If we've been told to bail out, do so.
            if (_aborted) {
                break;
            }

            // Set up.
            boolean personMatched = false;
            GPerson person = sourcePeople.elementAt(personIndex);
            PersonLocal mergedPerson = null;

            // Check if person matches.
            if (nameSearchText == null) {
                // If there's no search text, then everyone matches.
                personMatched = true;
            } else {
                // Grab all the various name formats to search with.
                String firstName = person.getNormalizedFirstName();
                String lastName = person.getNormalizedLastName();
                String fullName = person.getNormalizedName();

                // First try matching the full text to a leading portion of any of the person's name fields.
                if (!Helpers.isEmpty(firstName)) {
                    personMatched = firstName.startsWith(nameSearchText);
                }
                if (!personMatched) {
                    if (!Helpers.isEmpty(lastName)) {
                        personMatched = lastName.startsWith(nameSearchText);
                    }
                }
                if (!personMatched) {
                    if (!Helpers.isEmpty(fullName)) {
                        personMatched = fullName.startsWith(nameSearchText);
                    }
                }
                if (!personMatched) {
                    String company = person.getNormalizedCompany();
                    if (!Helpers.isEmpty(company)) {
                        personMatched = company.startsWith(nameSearchText);
                    }
                }

                // If there are multiple words to search, try matching them individually in either order.
                if (!personMatched) {
                    // Multi-word text such as "smith jo" matches when each word starts the first
                    // or last name, in any order; company and full name are not checked here.
                    if (wordCount > 1) {
                        // If every word matches the beginning of a name, then we consider it a match.
                        personMatched = true;
                        for (int wordIndex = 0; wordIndex < wordCount; ++wordIndex) {
                            // See if this word matches either name.
                            String word = words.at(wordIndex);
                            boolean wordMatched = false;
                            if (!Helpers.isEmpty(firstName)) {
                                wordMatched = firstName.startsWith(word);
                            }
                            if (!wordMatched) {
                                if (!Helpers.isEmpty(lastName)) {
                                    wordMatched = lastName.startsWith(word);
                                }
                            }

                            // If the word didn't match, we're done.
                            if (!wordMatched) {
                                personMatched = false;
                                break;
                            }
                        }
                    }
                }
            }

            // Process each contact.
            GArray<GContact> contacts = person.getContacts();
            int contactCount = contacts.length();
            for (int contactIndex = 0; contactIndex < contactCount; ++contactIndex) {
                // If we have the right type of contact, check if it's a match.
                GContact contact = contacts.at(contactIndex);
                int type = contact.getType();
                // contactTypes is a bit mask; a contact is considered only if its type bit is set,
                // even when the person already matched.
                if (0 != (contactTypes & type)) {
                    boolean contactMatched = false;
                    // A name match accepts every contact of an allowed type without checking its
                    // address.
                    if (personMatched) {
                        // If we've already matched the person overall, so do the contact.
                        contactMatched = true;
                    } else {
                        // Try to match the search text to this type of contact address.
                        switch (type) {
                            case 2: {
                                String address = contact.getNormalizedAddress();
                                if (!Helpers.isEmpty(address)) {
                                    contactMatched = address.startsWith(emailSearchText);
                                }
                                break;
                            }
                            case 1: {
                                String address = contact.getNormalizedAddress();
                                if (!Helpers.isEmpty(address)) {
                                    contactMatched = address.startsWith(phoneSearchText);
                                }
                                break;
                            }
                            // Postal addresses match anywhere in the text, whereas email and phone
                            // must match at the start.
                            case 4: {
                                String address = contact.getNormalizedAddress();
                                if (!Helpers.isEmpty(address)) {
                                    contactMatched = (-1 != address.indexOf(addressSearchText));
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    // If it's a match, then add it to the person and make sure the person is in our list.
                    if (contactMatched) {
                        // The person is added to results at most once, on the first matching
                        // contact.
                        if (mergedPerson == null) {
                            mergedPerson = PersonLocal.createPerson(person);
                            results.addElement(mergedPerson);
                        }
                        mergedPerson.addContact(contact);
                    }
                }
            }
        }
    }

    private String                  searchText;
    private int                     contactTypes;
    private GVector<GPerson>        sourcePeople;
    private GVector<GPerson>        results;
    private GPersonListPrivate      personList;
    private GBrirotoPrivate         _briroto;
}
