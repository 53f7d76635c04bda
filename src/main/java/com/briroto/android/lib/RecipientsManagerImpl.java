/*
 * Keeps a most-recent-first list of invite recipients, persisted through a CacheIndexFile that
 * start opens under the recipients_v2 name. The list is read lazily on first use. Recipients of
 * type 0 are never kept, whether added or loaded. Each change writes the whole list back through
 * save, and getRecipients can filter it by a case-insensitive substring match on name or address.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class RecipientsManagerImpl implements GRecipientsManager
{
    public RecipientsManagerImpl()
    {
        _store = new CacheIndexFile();
    }

    @Override
    public void start(GBriroto briroto)
    {
        _briroto = (GBrirotoPrivate) briroto;
        // The store is started with the briroto instance. stop clears _briroto again.
        _store.start(_briroto, null, Helpers.staticString("recipients_v2"));
    }

    @Override
    public void stop()
    {
        _store.stop();
        _briroto = null;
    }

    @Override
    public GArray<GInvite> getRecipients()
    {
        // Check for pending load.
        if (null == _recipients) {
            loadRecipients();
        }

        return _recipients;
    }

    @Override
    public GArray<GInvite> getRecipients(String searchTerm)
    {
        // Check for pending load.
        if (null == _recipients) {
            loadRecipients();
        }

        // Do we have a search term?
        GVector<GInvite> recipients;
        // An empty or null term returns the internal vector itself rather than a new one.
        if (Helpers.isEmpty(searchTerm)) {
            // No, so just return the current recipient list.
            recipients = _recipients;
        } else {
            // Yes, so we'll need to filter on that search term.
            String termLower = searchTerm.toLowerCase();
            recipients = new GVector<GInvite>();
            int length = _recipients.length();
            for (int ii=0; ii<length; ++ii) {
                GInvite recipient = _recipients.elementAt(ii);
                String name = recipient.getName();
                // The address is checked only when the name did not match, so each recipient is
                // added at most once. Example: the term ANN matches a recipient named Joanna
                // through the lowercase forms.
                if (!Helpers.isEmpty(name) && (-1 != name.toLowerCase().indexOf(termLower))) {
                    recipients.addElement(recipient);
                } else {
                    String address = recipient.getAddress();
                    if (!Helpers.isEmpty(address) && (-1 != address.toLowerCase().indexOf(termLower))) {
                        recipients.addElement(recipient);
                    }
                }
            }
        }

        return recipients;
    }

    @Override
    public void addRecipient(GInvite recipient)
    {
        // Type 0 is refused here, which matches loadRecipients dropping it on load.
        if ((null != recipient) && (0 != recipient.getType())) {
            // Check for pending load.
            if (null == _recipients) {
                loadRecipients();
            }

            // Already in list?
            if (!moveRecipientToFront(recipient)) {
                // No, append to the beginning of the list (most recent at top).
                _recipients.insertElementAt(recipient.clone(), 0);
                save();
            }
        }
    }

    @Override
    public boolean hasRecipient(GInvite recipient)
    {
        if (null != recipient) {
            // Check for pending load.
            if (null == _recipients) {
                loadRecipients();
            }

            // Search through for duplicates.
            int length = _recipients.length();
            for (int ii=0; ii<length; ++ii) {
                if (_recipients.elementAt(ii).isEqual(recipient)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void removeRecipient(int index)
    {
        // Check for pending load.
        if (null == _recipients) {
            loadRecipients();
        }

        // Valid index?
        if (index < _recipients.length()) {
            _recipients.removeElementAt(index);
            save();
        }
    }

    /**
     * Reads _recipients directly, so the list must already be loaded, as addRecipient ensures.
     * Returns true when a match exists, even when it was already first.
     */
    public boolean moveRecipientToFront(GInvite recipient)
    {
        if (null != recipient) {
            // Look for exact match in existing recipients.
            int length = _recipients.length();
            for (int ii=0; ii<length; ++ii) {
                GInvite current = _recipients.elementAt(ii);
                if (current.isEqual(recipient)) {
                    // Already at front?
                    if (0 != ii) {
                        // No, so move it to the top.
                        _recipients.removeElementAt(ii);
                        _recipients.insertElementAt(current, 0);
                        save();
                    }

                    return true;
                }
            }
        }

        return false;
    }

    private void loadRecipients()
    {
        // The empty vector is set before reading, so a missing store still gives a non-null list
        // and later calls do not reload.
        _recipients = new GVector<GInvite>();
        GPrimitive prim = _store.load();
        if (prim != null) {
            // Refill the list.
            _recipients.removeAllElements();
            GPrimitive recs = prim.get(Helpers.staticString("recs"));
            if (recs != null) {
                int size = recs.size();
                for (int ii=0; ii<size; ++ii) {
                    GPrimitive rec = recs.get(ii);
                    GInvitePrivate recipient = new InviteImpl();
                    recipient.decode(rec);
                    // Stored entries that decode to type 0 are skipped, so the list never contains
                    // them.
                    if (recipient.getType() != 0) {
                        _recipients.addElement(recipient);
                    }
                }
            }
        }
    }

    private void save()
    {
        GPrimitive prim = new Primitive(2);
        int length_recipients = _recipients.length();
        // Only the first 128 recipients, the most recent ones, are written. The rest are gone
        // after the next load.
        if (length_recipients > 128) length_recipients = 128;
        GPrimitive arrayRecs = new Primitive(1);
        for (int ii=0; ii<length_recipients; ++ii) {
            GInvitePrivate recipient = (GInvitePrivate) _recipients.elementAt(ii);
            GPrimitive rec = new Primitive(2);
            recipient.encode(rec, 0);
            arrayRecs.put(rec);
        }
        prim.put(Helpers.staticString("recs"), arrayRecs);
        _store.save(prim);
    }

    private CacheIndexFile _store;
    private GVector<GInvite> _recipients;
    private GBrirotoPrivate _briroto;
}
