/*
 * Dumps the device log by running logcat as a subprocess, saves the text in the external storage
 * root as a time-stamped .txt file or as a .zip holding one entry, log.txt, asks SystemManager to
 * rescan that path and returns it. getLogcatLog returns null only if starting or reading the
 * process throws, and doLog then returns null too. Write failures are caught, so a path can come
 * back for a file that was not fully written.
 */
package de.velravik.util;

import android.os.Environment;

import de.velravik.settings.SystemManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Function to create a Logcat Log
 * 
 */
public class LogcatLogger
{
	public static String doLog(String[] tags, boolean withCompression)
	{
		String ret = null;

		String logcatStr = getLogcatLog(tags);

		if (logcatStr != null)
		{
			Calendar cal = Calendar.getInstance();
			// Names are unique only to the second; a second call within the same second opens the
			// same file, and FileOutputStream truncates it.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmmss");

			String tempFile;
			File logcat;

			if (!withCompression)
			{
				tempFile = String.format("maptrip_Logcat_%s.txt", sdf.format(cal.getTime()));
				logcat = new File(Environment.getExternalStorageDirectory().getPath()+ "/"+ tempFile);

				try
				{
					FileOutputStream outputStream = new FileOutputStream(logcat);
					// getBytes uses the platform default charset.
					byte[] bytes = logcatStr.getBytes();
					outputStream.write(bytes, 0, bytes.length);
					outputStream.close();
				} catch (Exception ex)
				{
				}
			} else
			{
				tempFile = String.format("maptrip_Logcat_%s.zip", sdf.format(cal.getTime()));
				logcat = new File(Environment.getExternalStorageDirectory().getPath()+ "/"+ tempFile);

				try
				{
					FileOutputStream outputStream = new FileOutputStream(logcat);
					ZipOutputStream zos = new ZipOutputStream(outputStream);
					ZipEntry ze = new ZipEntry("log.txt");
					zos.putNextEntry(ze);
					byte[] bytes = logcatStr.getBytes();
					zos.write(bytes, 0, bytes.length);
					zos.closeEntry();
					zos.close();
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			SystemManager.Instance().rescanDir(logcat.getAbsolutePath());

			ret = logcat.getAbsolutePath();
		}

		return ret;
	}

	private static String getLogcatLog(String[] tags)
	{
		String logcatStr = null;

		try
		{
			Process process = null;
			// pos counts the four fixed arguments. With tags A and B the array has 4+1+2 = 7
			// slots: logcat -d -v threadtime -s A:* B:*, where -s silences every tag not listed.
			int pos = 4;
			String[] cmdLine;
			if (tags != null && tags.length > 0)
			{
				cmdLine = new String[tags.length + pos + 1];
			} else
			{
				cmdLine = new String[0 + pos];
			}

			// Dump the log with thread and time info; restricted to the given tags if any
			cmdLine[0] = "logcat";
			cmdLine[1] = "-d";
			cmdLine[2] = "-v";
			cmdLine[3] = "threadtime";

			if (tags != null && tags.length > 0)
			{
				int i = 0;
				cmdLine[pos++] = "-s";
				do
				{
					cmdLine[pos++] = tags[i] + ":*";
					i++;
				} while (i < tags.length);
			}
			process = Runtime.getRuntime().exec(cmdLine);

			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			StringBuilder log = new StringBuilder();
			String line;

			// -d makes logcat dump and exit, which ends this loop at end of stream; the whole log
			// is held in memory.
			while ((line = bufferedReader.readLine()) != null)
			{
				log.append(line);
				log.append("\n");
			}
			
			logcatStr = log.toString();

		} catch (Exception e)
		{

		}
		
		return logcatStr;
	}
}
