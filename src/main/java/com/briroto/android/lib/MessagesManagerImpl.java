/*
 * Keeps a list of message strings, most recent first, persisted through a CacheIndexFile that load
 * opens under the given prefix and the messages_v2 name. The list is read from storage lazily on
 * first use. Each change to order or content is written back at once by save, which stores at most
 * the first 128 entries.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class MessagesManagerImpl implements GMessagesManager
{
    public MessagesManagerImpl()
    {
        // Create cache index file storage
        _storage = new CacheIndexFile();
    }

    public void load(GContextHolder contextHolder, String sharedPrefix)
    {
        // Open message history file
        _contextHolder = contextHolder;
        _storageKey = sharedPrefix;
        _storage.open(_contextHolder, _storageKey, null, Helpers.staticString("messages_v2"));
    }

    public void start(GBriroto briroto)
    {

    }

    public void stop()
    {
        _storage.stop();
    }

    public GArray<String> getMessages()
    {
        // A null list means storage has not been read yet. After loadMessages it is non-null even
        // when nothing was stored, so storage is read only once. The same vector is returned, not
        // a copy.
        if (_messages == null) {
            loadMessages();
        }
        return _messages;
    }

    public void addMessage(String msg)
    {
        if (Helpers.isEmpty(msg)) {
            return;
        }

        if (_messages == null) {
            loadMessages();
        }

        // If not already here, add at front
        if (!moveToFront(msg)) {
            _messages.insertElementAt(msg, 0);
            save();
        }
    }

    public boolean hasMessage(String msg)
    {
        if (Helpers.isEmpty(msg)) {
            return false;
        }

        if (_messages == null) {
            loadMessages();
        }

        int count = _messages.length();
        for (int i = 0; i < count; ++i) {
            String id = _messages.elementAt(i);
            if (id.equals(msg)) {
                return true;
            }
        }

        return false;
    }

    public void removeMessage(int index)
    {
        if (_messages == null) {
            loadMessages();
        }
        // Indexes at or past the end are ignored and nothing is saved.
        if (index < _messages.length()) {
            _messages.removeElementAt(index);
            save();
        }
    }

    /**
     * Expects _messages already loaded, as addMessage ensures first. Returns true whenever the
     * message is present, even if it was already first.
     */
    public boolean moveToFront(String msg)
    {
        // Check to see if this message id is already here
        boolean result = false;
        int count = _messages.length();
        for (int i = 0; i < count; ++i) {
            String id = _messages.elementAt(i);
            if (id.equals(msg)) {
                result = true;
                if (0 != i) {
                    _messages.removeElementAt(i);
                    _messages.insertElementAt(id, 0);
                    save();
                }
                break;
            }
        }

        return result;
    }

    private void loadMessages()
    {
        // Create an empty list
        _messages = new GVector<String>();

        // Load message data from disk
        GPrimitive root = _storage.load();
        // With no stored data the list stays empty.
        if (root != null) {
            // Remove any existing messages
            _messages.removeAllElements();

            // Add all of the messages
            GPrimitive msgs = root.get(Helpers.staticString("msgs"));
            if (msgs != null) {
                int count = msgs.size();
                for (int i = 0; i < count; ++i) {
                    String id = msgs.getString(i);
                    _messages.addElement(id);
                }
            }
        }
    }

    /**
     * Store messages.
     */
    public void save()
    {
        GPrimitive root = new Primitive(2);
        int count = _messages.length();
        // Only the 128 newest entries are written, so with 130 messages the two oldest, at indexes
        // 128 and 129, are gone after the next load.
        if (count > 128) {
            count = 128;
        }
        GPrimitive msgs = new Primitive(1);
        for (int i = 0; i < count; ++i) {
            String id = _messages.elementAt(i);
            msgs.put(id);
        }
        root.put(Helpers.staticString("msgs"), msgs);
        _storage.save(root);
    }

    private GContextHolder _contextHolder;
    private String _storageKey;                 // Prefix used for file storage
    private CacheIndexFile _storage;            // Caching to disk layer
    private GVector<String> _messages;          // List of messages
}
