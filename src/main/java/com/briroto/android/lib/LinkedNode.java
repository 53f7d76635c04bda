/*
 * Doubly linked node holding one value, with links to its previous and next nodes.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

interface LinkedNode<T> extends GCommon {

    public void setValue(T value);
    public T getValue();

    public LinkedNode<T> prev();
    public LinkedNode<T> next();

    public void linkNext(LinkedNode<T> node);
    public void linkPrev(LinkedNode<T> node);
}
