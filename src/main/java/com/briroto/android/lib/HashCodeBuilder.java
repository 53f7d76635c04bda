package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.Helpers;

/**
 * Utility class which builds up hash values for objects based on
 * fields found within each objects.
 */
class HashCodeBuilder implements GCommon
{
	/**
	 * The hash starts at 17 and each value is mixed in as hash * 37 + value, so the order of
	 * appends changes the result.
	 */
	private int multiplier;
	private int hash;

	public HashCodeBuilder()
	{
		multiplier = 37;
		hash = 17;
	}
	
	/**
	 * Append the specified value to the current hash.
	 * 
	 * @param value hash value to append onto the hash
	 */
	public void append(int value)
	{
		// int arithmetic wraps silently on overflow. The first append(5) gives 17 * 37 + 5 = 634.
		hash = ((hash * multiplier) + value);
	}

	/**
	 * Append the specified value to the current hash.
	 * 
	 * @param value hash value to append onto the hash
	 */
	public void appendLong(long value)
	{
		// Fold the high and low halves of the long into an int.
		int _value = (int)(value ^ (value >> 32));
		// The shift is arithmetic, so negative values sign-extend: -1 folds to -1 ^ -1 = 0.
		append(_value);
	}

	/**
	 * Append the specified value to the current hash.
	 * 
	 * @param value hash value to append onto the hash
	 */
	public void appendFloat(float value)
	{
		append(Helpers.floatToIntBits(value));
	}

	/**
	 * Append the specified value to the current hash.
	 * 
	 * @param value hash value to append onto the hash
	 */
	public void appendDouble(double value)
	{
		appendLong(Helpers.doubleToLongBits(value));
	}

	/**
	 * Append the specified value to the current hash.
	 * 
	 * @param value hash value to append onto the hash
	 */
	public void append(String value)
	{
		// A null value throws NullPointerException.
		append(value.hashCode());
	}
	
	/**
	 * Return the final computed hash value.
	 */
	public int getHashCode()
	{
		return hash;
	}
}
