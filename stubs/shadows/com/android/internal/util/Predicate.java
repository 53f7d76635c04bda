// Stand-in for a hidden interface of the device's framework that Android 10 and earlier hold and
// Robolectric's SDK 35 does not: the crash reporting library (ACRA 4) filters the lines it reads
// through it.
package com.android.internal.util;

/** A test of a value. */
public interface Predicate<T> {

	boolean apply(T t);
}
