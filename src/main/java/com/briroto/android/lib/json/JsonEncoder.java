/*
 * Serializes a GPrimitive tree as JSON text appended to a caller-supplied StringBuilder. encode
 * picks an output form from the value's type code and recurses through encodeArray and
 * encodeObject for nested values, so the whole tree is written in one depth-first pass with no
 * state beyond the builder.
 */
package com.briroto.android.lib.json;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class JsonEncoder
{
	private JsonEncoder()
	{
	}

	public static void encode(StringBuilder sb, GPrimitive prim)
	{
		// A null reference is written as the JSON literal null, the same output as a value of type
		// 64.
		if (prim == null)
		{
			sb.append("null");
			return;
		}
		
		switch (prim.type())
		{
			case 16:
			{
				boolean b = prim.getBool();
				String s = b ? "true" : "false";
				sb.append(s);
				break;
			}
			case 8:
			{
				long l = prim.getLong();
				sb.append(l);
				break;
			}
			case 32:
			{
				String s = prim.getString();
				// Both an empty string and a string whose escaped form is empty come out as "".
				if (Helpers.isEmpty(s))
				{
					sb.append("\"\"");
				}
				else
				{
					String e = Helpers.jsonEncode(s);
					if (Helpers.isEmpty(e))
					{
						sb.append("\"\"");
					}
					else
					{
						sb.append('"');
						sb.append(e);
						sb.append('"');
					}
				}
				break;
			}
			case 4:
			{
				double d = prim.getDouble();
				if (Double.isNaN(d))
				{
					// Nan is not allowed.
					sb.append("null");
				}
				else
				{
					sb.append(d);
				}
				break;
			}
			case 64:
			{
				sb.append("null");
				break;
			}
			case 1:
			{
				encodeArray(sb, prim);
				break;
			}
			case 2:
			{
				encodeObject(sb, prim);
				break;
			}
		}
	}
	
	private static void encodeArray(StringBuilder sb, GPrimitive array)
	{
		sb.append('[');
		
		int i;
		int n = array.size();
		
		// A comma is written only before the last element, so zero elements give [] and one
		// element gives [x].
		for (i = 0; i < n; ++i)
		{
			GPrimitive prim = array.get(i);
			encode(sb, prim);
			if (i < n - 1)
			{
				sb.append(',');
			}
		}
		
		sb.append(']');
	}
	
	private static void encodeObject(StringBuilder sb, GPrimitive prim)
	{
		sb.append('{');
		
		Enumeration<String> e = prim.getKeys();
		
		// After each pair, hasMoreElements decides whether a comma follows, so there is never a
		// trailing comma. Keys appear in the order that getKeys yields them.
		boolean hasMore = e.hasMoreElements();
		
		while (hasMore)
		{
			String name = e.nextElement();
			GPrimitive value = prim.get(name);
			sb.append('"');
			sb.append(Helpers.jsonEncode(name));
			sb.append("\":");
			encode(sb, value);
			hasMore = e.hasMoreElements();
			if (hasMore)
			{
				sb.append(',');
			}
		}
		
		sb.append('}');
	}

}
