/*
 * A bounded first-in-first-out list: add appends at the tail, then removes from the head until at
 * most limit entries remain.
 */
package de.velravik.util;

import java.util.LinkedList;

/**
 * A list that keeps only the last "limit" entries: adding beyond the limit drops the oldest.
 */
public class LimitedQueue<E> extends LinkedList<E>
{
	private final int limit;

	public LimitedQueue(int limit)
	{
		this.limit = limit;
	}

	@Override
	public boolean add(E o)
	{
		super.add(o);
		while (size() > limit)
			super.remove();
		return true;
	}
}
