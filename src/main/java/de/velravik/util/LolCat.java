/*
 * A thread that runs logcat with time-stamped output and passes each line to the LogcatOut given
 * at construction. It reads until the stream ends or fails. In finally it destroys the process and
 * calls cleanUp, so cleanUp runs at the end whether reading stopped normally or with an error.
 */
package de.velravik.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the app's logcat output in its own thread and hands each line to a LogcatOut; cleanUp()
 * is called when the stream ends.
 */
public class LolCat extends Thread
{
	/**
	 * Receives the logcat lines.
	 */
	public interface LogcatOut
	{
		void writeLogData(String logData) throws IOException;

		void cleanUp();
	}

	private final LogcatOut out;

	public LolCat(LogcatOut out)
	{
		this.out = out;
	}

	@Override
	public void run()
	{
		Process process = null;
		try
		{
			process = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// readLine blocks until logcat prints; the loop ends only when the stream closes or
			// writeLogData throws an IOException.
			while ((line = reader.readLine()) != null)
				out.writeLogData(line);
			reader.close();
		} catch (IOException e)
		{
			Log.e("LolCat", "logcat read failed", e);
		} finally
		{
			if (process != null)
				process.destroy();
			out.cleanUp();
		}
	}
}
