package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Helper class that offers array view to the values
 * of the source array mapped to the target type.
 *
 * @param <FROM> source type.
 * @param <TO> target type.
 */
class MappedArray<FROM, TO> implements GArray<TO> {
	/**
	 * Keeps the source by reference, so later changes to it show through this view.
	 */
	public MappedArray(GArray<FROM> source, Converter<FROM, TO> converter) {
		this.source = source;
		this.converter = converter;
	}

	@Override
	public int length() {
		return source.length();
	}

	/**
	 * Converts on every call with no caching. Repeated at(i) calls may return distinct objects.
	 */
	@Override
	public TO at(int index) {
		FROM item = source.at(index);
		return converter.convert(item);
	}

	@Override
	public Enumeration<TO> elements() {
		return new MappedEnumeration(this, source.elements(), converter);
	}

	/**
	 * Unlike the view, the clone converts each item once into a new vector that no longer follows
	 * the source.
	 */
	@Override
	public GArray<TO> clone() {
		int len = source.length();
		GVector<TO> ary = new GVector<TO>(len);
		for (int i = 0; i < len; ++i) {
			FROM item = source.at(i);
			TO converted = converter.convert(item);
			ary.addElement(converted);
		}
		return ary;
	}

	@Override
	public Iterator<TO> iterator() {
		return new MappedIterator(this, source.iterator(), converter);
	}
	
	private Converter<FROM, TO> converter;
	private GArray<FROM> source;
}
