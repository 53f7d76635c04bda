/*
 * Pumps an input stream into an output stream through one 8 KB buffer, counting the bytes.
 */
package de.velravik.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class StreamUtils
{
	/**
	 * Copies everything from in to out (neither is closed) and returns the number of bytes copied.
	 */
	public static int copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int total = 0;
		int len;
		while ((len = in.read(buffer)) != -1)
		{
			// Only len bytes of the buffer are fresh after a short read.
			out.write(buffer, 0, len);
			total += len;
		}
		return total;
	}
}
