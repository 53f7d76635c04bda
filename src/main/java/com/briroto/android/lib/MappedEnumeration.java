/*
 * Wraps a source enumeration and converts each element only when nextElement fetches it. Running
 * out of elements follows the source exactly.
 */
package com.briroto.android.lib;

import java.util.Enumeration;

/**
 * Helper-class for MappedArray
 */
class MappedEnumeration implements Enumeration {

	@SuppressWarnings("unchecked")
	public MappedEnumeration(MappedArray owner, Enumeration impl, Converter converter) {
		this.owner = owner;
		this.sourceEnumeration = impl;
		this.converter = converter;
	}

	@Override
	public boolean hasMoreElements() {
		return sourceEnumeration.hasMoreElements();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object nextElement() {
		Object item = sourceEnumeration.nextElement();
		return converter.convert(item);
	}

	final MappedArray owner;
	private Enumeration sourceEnumeration;
	private Converter converter;
}
