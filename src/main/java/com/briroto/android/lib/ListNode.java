/*
 * Node of DoublyLinkedList holding a value and its neighbour links. The setters change only this
 * node, so the list must update both sides of a link to keep them matching.
 */
package com.briroto.android.lib;

class ListNode<Y> implements LinkedNode<Y>
{
    public ListNode(LinkedNode<Y> prev, Y value, LinkedNode<Y> next)
    {
        _value = value;
        _next = next;
        _prev = prev;
    }

    public Y getValue()
    {
        return _value;
    }

    public LinkedNode<Y> next()
    {
        return _next;
    }

    public LinkedNode<Y> prev()
    {
        return _prev;
    }

    public void setValue(Y value)
    {
        _value = value;
    }

    public void linkNext(LinkedNode<Y> next)
    {
        _next = next;
    }

    public void linkPrev(LinkedNode<Y> prev)
    {
        _prev = prev;
    }

    private Y _value;
    private LinkedNode<Y> _next;
    private LinkedNode<Y> _prev;
}
