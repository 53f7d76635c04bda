/*
 * Keeps a doubly linked list with head, tail and a count, and returns each inserted node so a
 * caller can later unlink it in constant time without a search. Public methods delegate to private
 * insert and unlink helpers, and each helper keeps head, tail and count consistent. Removed nodes
 * have their value cleared and their links cut where needed, so a stale handle no longer reaches
 * the list.
 */
package com.briroto.android.lib;

class DoublyLinkedList<T> implements LinkedNodeList<T>
{
    public DoublyLinkedList()
    {
    }

    public LinkedNode<T> addFirst(T value)
    {
        return insertFirst(value);
    }

    public LinkedNode<T> addLast(T value)
    {
        return insertLast(value);
    }

    public LinkedNode<T> first()
    {
        return _head;
    }

    public LinkedNode<T> last()
    {
        return _tail;
    }

    /**
     * The node must be one returned by this list and not yet removed; unlinking it moves head or
     * tail when it sits at either end.
     */
    public void removeNode(LinkedNode<T> node)
    {
        unlinkNode(node);
    }

    public void detachHead()
    {
        if (_head != null) {
            unlinkHead(_head);
        }
    }

    public void detachTail()
    {
        if (_tail != null) {
            unlinkTail(_tail);
        }
    }

    /**
     * Only the first match from the head is removed; null is matched by identity and anything else
     * by equals. Example: removing a from a, b, a leaves b, a.
     */
    public boolean remove(T value)
    {
        if (value == null) {
            for (LinkedNode<T> current = _head; current != null; current = current.next()) {
                if (current.getValue() == null) {
                    unlinkNode(current);
                    return true;
                }
            }
        } else {
            for (LinkedNode<T> current = _head; current != null; current = current.next()) {
                if (value.equals(current.getValue())) {
                    unlinkNode(current);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Cuts every node's links and value, so handles kept elsewhere no longer hold the chain or its
     * values.
     */
    public void removeAll()
    {
        for (LinkedNode<T> current = _head; current != null; ) {
            LinkedNode<T> next = current.next();
            current.setValue(null);
            current.linkNext(null);
            current.linkPrev(null);
            current = next;
        }

        _head = null;
        _tail = null;
        _count = 0;
    }

    public int size()
    {
        return _count;
    }

    private LinkedNode<T> insertFirst(T value)
    {
        LinkedNode<T> first = _head;

        ListNode<T> node = new ListNode<T>(null, value, first);
        _head = node;

        // An empty list gets the new node as both head and tail.
        if (first == null) {
            _tail = node;
        } else {
            first.linkPrev(node);
        }

        _count++;
        return node;
    }

    private LinkedNode<T> insertLast(T value)
    {
        LinkedNode<T> last = _tail;

        ListNode<T> node = new ListNode<T>(last, value, null);
        _tail = node;

        if (last == null) {
            _head = node;
        } else {
            last.linkNext(node);
        }

        _count++;
        return node;
    }

    private T unlinkHead(LinkedNode<T> node)
    {
        T value = node.getValue();
        LinkedNode<T> next = node.next();

        node.setValue(null);
        node.linkNext(null);

        _head = next;
        if (next == null) {
            _tail = null;
        } else {
            next.linkPrev(null);
        }

        _count--;
        return value;
    }

    private T unlinkTail(LinkedNode<T> node)
    {
        T value = node.getValue();
        LinkedNode<T> prev = node.prev();

        node.setValue(null);
        node.linkPrev(null);

        _tail = prev;
        if (prev == null) {
            _head = null;
        } else {
            prev.linkNext(null);
        }

        _count--;
        return value;
    }

    /**
     * Works for any position: a null prev means the node was the head, and a null next means it
     * was the tail. For a lone node both branches run and the list becomes empty.
     */
    private T unlinkNode(LinkedNode<T> node)
    {
        T value = node.getValue();
        LinkedNode<T> next = node.next();
        LinkedNode<T> prev = node.prev();

        if (prev == null) {
            _head = next;
        } else {
            prev.linkNext(next);
            node.linkPrev(null);
        }

        if (next == null) {
            _tail = prev;
        } else {
            next.linkPrev(prev);
            node.linkNext(null);
        }

        node.setValue(null);
        _count--;
        return value;
    }

    private LinkedNode<T> _head;        // Head of the queue
    private LinkedNode<T> _tail;        // Current tail
    private int _count = 0;             // Number of elements
}
