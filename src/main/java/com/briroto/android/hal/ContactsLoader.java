/*
 * Builds the contact list by merging three cursors, for phones, emails and postal addresses, whose
 * rows are keyed by contact id in column 0. Each pass takes the pending row with the smallest id
 * and starts a new PersonLocal only when that id differs from the previous person's. The grouping
 * is correct only if every cursor is ordered by ascending id; otherwise one contact can appear as
 * several people. Once the merge ends, the list is sorted by name and posted to the owner's
 * handler. Interruption from the provider's future.cancel is checked before each query and each
 * merge step, so a cancelled load yields a partial list.
 */
package com.briroto.android.hal;

import android.content.ContentResolver;
import android.database.Cursor;

import com.briroto.android.lib.ContactEmail;
import com.briroto.android.lib.ContactPhone;
import com.briroto.android.lib.ContactPostal;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GPerson;
import com.briroto.android.lib.PersonLocal;

import java.util.Collections;

class ContactsLoader implements Runnable {

    public ContactsLoader(AndroidContactsProvider owner) {
        this.owner = owner;
        this.people = new GVector<GPerson>();
    }

    /**
     * Selectors for typeLabel: the same numeric code maps to different words for phones and
     * emails.
     */
    private static final int PHONE_TYPE = 0;
    private static final int EMAIL_TYPE = 1;

    @Override
    public void run() {
        loadContacts();
        // Errors in querying and merging are caught inside loadContacts, so the result is still
        // posted and the provider's loader slot is freed.
        owner._handler.post(new CompleteTask(owner, people));
    }

    private void loadContacts() {

        Cursor phones = null;
        Cursor emails = null;
        Cursor postals = null;

        // Query cursors
        try {
            // Get a cursor over all phones/emails/postals.
            ContentResolver content = owner.context.getContentResolver();

            // When interrupted, the query is skipped; the cursor stays null and is treated as
            // empty below.
            if (!Thread.interrupted()) {
                phones = content.query(ContactsSchema.phoneContentUri,  ContactsSchema.phoneProjection, null, null,  ContactsSchema.phoneSortOrder);
            }

            if (!Thread.interrupted()) {
                emails = content.query(ContactsSchema.emailContentUri,  ContactsSchema.emailProjection, ContactsSchema.phoneSelection, null,  ContactsSchema.emailSortOrder);
            }

            if (!Thread.interrupted()) {
                postals = content.query(ContactsSchema.postalContentUri, ContactsSchema.postalProjection,        ContactsSchema.postalSelection, null,  ContactsSchema.postalSortOrder);
            }

            // Three cursors to traverse
            int phone_id = Integer.MAX_VALUE;
            int email_id = Integer.MAX_VALUE;
            int postal_id = Integer.MAX_VALUE;
            // A null cursor or an empty cursor both leave its has_ flag false.
            boolean has_phone = (null != phones) ? phones.moveToFirst() : false;
            boolean has_email = (null != emails) ? emails.moveToFirst() : false;
            boolean has_postal = (null != postals) ? postals.moveToFirst() : false;
            // A null display marks that the cursor's current row has not yet been read into these
            // locals. It is filled when the row is read and reset to null after the cursor
            // advances.
            String phone_display = null;
            String email_display = null;
            String postal_display = null;
            String phone_first = null;
            String email_first = null;
            String postal_first = null;
            String phone_last = null;
            String email_last = null;
            String postal_last = null;

            // Our previous person
            GPerson prev = null;

            // Traverse all cursors, always taking the row with the lowest ID next
            while (has_phone || has_email || has_postal) {
                // Check if we have been aborted.
                if (Thread.interrupted()) {
                    break;
                }

                // Get row from each cursor if we haven't processed it yet.
                if (has_email && null == email_display) {
                    email_id = emails.getInt(0);
                    email_display = Helpers.safeStr(emails.getString(1));
                    email_first = Helpers.safeStr(emails.getString(2));
                    email_last = Helpers.safeStr(emails.getString(3));
                }
                if (has_phone && null == phone_display) {
                    phone_id = phones.getInt(0);
                    phone_display = Helpers.safeStr(phones.getString(1));
                    phone_first = Helpers.safeStr(phones.getString(2));
                    phone_last = Helpers.safeStr(phones.getString(3));
                }
                if (has_postal && null == postal_display) {
                    postal_id = postals.getInt(0);
                    postal_display = Helpers.safeStr(postals.getString(1));
                    postal_first = Helpers.safeStr(postals.getString(2));
                    postal_last = Helpers.safeStr(postals.getString(3));
                }

                // Ties go to the phone row first, then email, then postal, because of the branch
                // order.
                if (has_phone && phone_id <= email_id && phone_id <= postal_id) {
                    // Phone row for person
                    if (null == prev || prev.getId() != phone_id) {
                        // New person
                        prev = new PersonLocal(phone_id, phone_first, phone_last, phone_display, null);
                        people.addElement(prev);
                    }
                    // Column 4 holds the numeric type code, and column 6 holds the value. An empty
                    // value still creates the person but adds no contact entry.
                    String type = typeLabel(PHONE_TYPE, phones.getInt(4));
                    String phone = phones.getString(6);
                    if (!Helpers.isEmpty(phone)) {
                        prev.addContact(new ContactPhone(type, phone));
                    }
                    // Advance to next phone
                    has_phone = phones.moveToNext();
                    // If moveToNext returned false, has_phone is now false and MAX_VALUE keeps
                    // this cursor out of later comparisons; otherwise the next row is read at the
                    // top of the loop.
                    phone_id = Integer.MAX_VALUE;
                    phone_display = null;
                } else if (has_email && email_id <= phone_id && email_id <= postal_id) {
                    // Email row for person
                    if (null == prev || prev.getId() != email_id) {
                        // New person
                        prev = new PersonLocal(email_id, email_first, email_last, email_display, null);
                        people.addElement(prev);
                    }
                    String type = typeLabel(EMAIL_TYPE, emails.getInt(4));
                    String email = emails.getString(6);
                    if (!Helpers.isEmpty(email)) {
                        prev.addContact(new ContactEmail(type, email));
                    }
                    has_email = emails.moveToNext();
                    email_id = Integer.MAX_VALUE;
                    email_display = null;
                } else if (has_postal && postal_id <= phone_id && postal_id <= email_id) {
                    // Postal row for person
                    if (null == prev || prev.getId() != postal_id) {
                        // New person
                        prev = new PersonLocal(postal_id, postal_first, postal_last, postal_display, null);
                        people.addElement(prev);
                    }
                    // Postal rows use the string in column 5 directly as the label instead of a
                    // mapped type code.
                    String label =  postals.getString(5);
                    String address = postals.getString(6);
                    if (!Helpers.isEmpty(address)) {
                        prev.addContact(new ContactPostal(label, address));
                    }
                    has_postal = postals.moveToNext();
                    postal_id = Integer.MAX_VALUE;
                    postal_display = null;
                }
            }
        }
        catch(Throwable ignored)
        {
            Debug.ex(ignored, false);
        }

        // Clean up resources.
        if (null != phones) {
            phones.close();
        }
        if (null != emails) {
            emails.close();
        }
        if (null != postals) {
            postals.close();
        }

        // Sort all contacts by name.
        if (people.length() > 1) {
            // PersonComparator orders people by normalized name and puts local people first when
            // names are equal.
            Collections.sort(people, new PersonComparator());
        }
    }



    /**
     * Maps a type code to a label word. For example, (PHONE_TYPE, 2) gives "mobile" while
     * (EMAIL_TYPE, 2) gives "work". An unknown code or selector falls through to null.
     */
    private String typeLabel(int type, int label) {
        switch (type) {
            case PHONE_TYPE: {
                switch (label) {
                    case 1:
                        return "home";
                    case 3:
                        return "work";
                    case 4:
                        return "work fax";
                    case 5:
                        return "home fax";
                    case 6:
                        return "pager";
                    case 7:
                        return "other";
                    case 8:
                        return "callback";
                    case 9:
                        return "car";
                    case 10:
                        return "company main";
                    case 11:
                        return "ISDN";
                    case 12:
                        return "main";
                    case 2:
                        return "mobile";
                    case 13:
                        return "other fax";
                    case 14:
                        return "radio";
                    case 15:
                        return "telex";
                    case 16:
                        return "TTY/TDD";
                    case 17:
                        return "work mobile";
                    case 18:
                        return "work pager";
                    case 19:
                        return "assistant";
                    case 20:
                        return "MMS";
                    case 0:
                        return "custom";
                }
                break;
            }
            case EMAIL_TYPE: {
                switch (label) {
                    case 1:
                        return "home";
                    case 2:
                        return "work";
                    case 3:
                        return "other";
                    case 4:
                        return "mobile";
                    case 0:
                        return "custom";
                }
                break;
            }
        }

        return null;
    }


    private AndroidContactsProvider owner;
    private GVector<GPerson> people;
}
