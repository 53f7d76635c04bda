/*
 * List of LinkedNode values that can add at either end, remove by value or node, detach its head
 * or tail, and report its size.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

interface LinkedNodeList<T> extends GCommon {

    public LinkedNode<T> first();
    public LinkedNode<T> last();

    public LinkedNode<T> addFirst(T value);
    public LinkedNode<T> addLast(T value);
    public boolean remove(T value);

    public void detachHead();
    public void detachTail();
    void removeAll();

    public void removeNode(LinkedNode<T> node);

    public int size();
}
