package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GHashtable;

/**
 * Cache that keeps the most recently used entries at the front of _usageOrder and evicts from the
 * tail in batches, once the high water mark is reached.
 */
class LruMemoryCache implements GMemoryCache
{
    public LruMemoryCache(int lowWaterMark, int highWaterMark)
    {
        // Initialize
        _lowWaterMark = lowWaterMark;
        _highWaterMark = highWaterMark;
        // Sized one above the high water mark, since the table briefly holds that many entries
        // before a trim.
        _entries = new GHashtable<String, CacheEntry>(_highWaterMark + 1);
        _usageOrder = new DoublyLinkedList<String>();
    }

    /**
     * Checks if the specified item is in the cache. If so, the item is returned
     * and marked as being used. If the item is not in the cache, null is returned.
     *
     * @param   id      Cache ID
     */
    public GCommon extract(String id)
    {
        // Return requested object if found
        CacheEntry entry = lookup(id);
        if (entry == null) {
            return null;
        }

        // Move this entry to the front of the linked list
        _usageOrder.removeNode(entry.node);
        // removeNode clears the old node, so the entry must take the new node returned here or
        // later moves would act on a dead node.
        entry.node = _usageOrder.addFirst(id);

        return entry.value;
    }

    /**
     * Add an item to the cache.
     *
     * @param   id      Cache ID
     * @param   object  Object to store
     */
    public void cache(String id, GCommon object)
    {
        // Lookup existing entry and if none exists create/store it
        CacheEntry entry = lookup(id);
        // Only a new id can grow the cache, so eviction is checked only on this path.
        if (entry == null) {
            entry = new DefaultCacheEntry();
            entry.value = object;
            entry.node = _usageOrder.addFirst(id);

            // Save reference to caching object
            _entries.put(id, entry);

            // Keep cache overflow under control
            evictOverflow();
            return;
        }

        // An existing id keeps its entry and slot count; only the value is replaced and its
        // recency refreshed.
        entry.value = object;

        // Move this entry to the front of the linked list
        _usageOrder.removeNode(entry.node);
        entry.node = _usageOrder.addFirst(id);
    }

    /**
     * Remove an item from the cache.
     *
     * @param   id      Cache ID
     */
    public void remove(String id)
    {
        // Lookup existing entry and remove it only if it existed
        CacheEntry entry = lookup(id);
        if (entry != null) {
            _entries.remove(id);
            _usageOrder.removeNode(entry.node);
        }
    }

    /**
     * Immediately clean up resources to conserve memory.
     */
    public void onLowMemory()
    {
        // The table and the usage list must be emptied together so no node outlives its entry.
        _entries.clear();
        _usageOrder.removeAll();
    }

    /**
     * Lookup a cache entry by id.
     */
    private CacheEntry lookup(String id)
    {
        return _entries.get(id);
    }

    /**
     * Keep cache overflow in check.
     */
    private void evictOverflow()
    {
        // Trim least recently used node if cache overflowed
        if (_usageOrder.size() >= _highWaterMark) {
            // With low 10 and high 20, adding the 20th entry trims the tail down to 10 entries,
            // then no trim runs until 20 is reached again.
            while (_usageOrder.size() > _lowWaterMark) {
                LinkedNode<String> node = _usageOrder.last();
                // The node value is the cache id, so the table entry is removed before removeNode
                // clears that value.
                _entries.remove(node.getValue());
                _usageOrder.removeNode(node);
            }
        }
    }

    private int _lowWaterMark;              // Low water mark for LRU size
    private int _highWaterMark;             // High water mark for LRU size
    private LinkedNodeList<String> _usageOrder; // Linked list used for LRU
    private GHashtable<String, CacheEntry> _entries;    // Local objects
}
