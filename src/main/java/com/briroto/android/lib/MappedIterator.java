/*
 * Wraps a source iterator and converts each element only when next is called, so every traversal
 * runs the converter again. hasNext answers straight from the source.
 */
package com.briroto.android.lib;

import java.util.Iterator;

/**
 * Helper-class for MappedArray, provides source-to-target iterator
 */
class MappedIterator implements Iterator {
	@SuppressWarnings("unchecked")
	public MappedIterator(MappedArray owner, Iterator impl, Converter converter) {
		this.owner = owner;
		this.sourceIterator = impl;
		this.converter = converter;
	}

	@Override
	public boolean hasNext() {
		return sourceIterator.hasNext();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object next() {
		Object item = sourceIterator.next();
		return converter.convert(item);
	}

	@Override
	public void remove() {
		// cannot remove from the mapped array
	}

	final MappedArray owner;
	private Iterator sourceIterator;
	private Converter converter;
}
