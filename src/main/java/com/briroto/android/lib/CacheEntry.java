/*
 * Pairs a cached value with its node in the LRU usage-order list.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

class CacheEntry implements GCommon
{
    public GCommon value;       // Cacheable object
    public LinkedNode<String> node;
}
