/*
 * Static helpers that read and write UTF-8 text in files and assets, delete, move and measure
 * files, and check storage. Every text read goes through readStream, which copies the whole stream
 * into memory. Failures are mostly swallowed: reads return "" or null, and writes and moves only
 * log, so callers have to check the result or the file afterwards.
 */
package de.velravik.util;

import android.content.Context;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers, and the texts shipped as assets: the legal and info texts (eula, imprint,
 * disclaimer, navigationadvice, dataprivacystatement, mapselection) are the assets
 * "<key>_<language>.txt", with "<key>_en.txt" and then "<key>.txt" as fallback.
 */
public class FileUtil
{
	private static final String TAG = "FileUtil";

	/**
	 * The text of the asset, "" when it is missing.
	 */
	public static String getAssetText(Context context, String name)
	{
		try
		{
			InputStream in = context.getAssets().open(name);
			try
			{
				return readStream(in);
			} finally
			{
				in.close();
			}
		} catch (IOException e)
		{
			Log.w(TAG, "asset not found: " + name);
			return "";
		}
	}

	/**
	 * The text of key in the given language (see the class comment), "" when there is none.
	 */
	public static String getAssetText(Context context, String key, String language)
	{
		// For key "eula" and language "de" the names tried are eula_de.txt, eula_en.txt and
		// eula.txt, in that order; the first that opens is returned.
		String[] names = { key + "_" + language + ".txt", key + "_en.txt", key + ".txt" };
		for (String name : names)
		{
			try
			{
				InputStream in = context.getAssets().open(name);
				try
				{
					return readStream(in);
				} finally
				{
					in.close();
				}
			} catch (IOException e)
			{
				// try the next name
			}
		}
		Log.w(TAG, "asset text not found: " + key);
		return "";
	}

	private static String readStream(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtils.copy(in, out);
		// Decoded as UTF-8 whatever the platform's default charset is.
		return out.toString("UTF-8");
	}

	/**
	 * The content of the file, null when it cannot be read.
	 */
	public static String readFile(String path)
	{
		try
		{
			InputStream in = new FileInputStream(path);
			try
			{
				return readStream(in);
			} finally
			{
				in.close();
			}
		} catch (IOException e)
		{
			return null;
		}
	}

	public static void writeStringToFile(String path, String content)
	{
		try
		{
			// Missing parent directories are created first, so a write into a new folder does not
			// fail.
			createDirectory(path);
			OutputStream out = new FileOutputStream(path);
			out.write(content.getBytes("UTF-8"));
			out.close();
		} catch (IOException e)
		{
			Log.e(TAG, "writing failed: " + path, e);
		}
	}

	/**
	 * Writes a small file and reads it back; true when the storage works.
	 */
	public static boolean writeTestFile(String path)
	{
		// The timestamp makes the text differ from any earlier test file, so a file left over from
		// before cannot pass the check.
		final String test = "writetest " + System.currentTimeMillis();
		writeStringToFile(path, test);
		// readFile returns null when reading fails, and equals(null) is false, so unreadable
		// storage counts as not working.
		return test.equals(readFile(path));
	}

	/**
	 * Deletes a file or a directory with everything in it.
	 */
	public static void DeleteRecursive(File fileOrDirectory)
	{
		// Children are deleted first because File.delete() fails on a directory that is not empty.
		if (fileOrDirectory.isDirectory())
		{
			File[] children = fileOrDirectory.listFiles();
			// listFiles() returns null on an I/O error or missing permission; the delete of the
			// directory itself is still tried.
			if (children != null)
				for (File child : children)
					DeleteRecursive(child);
		}
		fileOrDirectory.delete();
	}

	public static boolean deleteFile(File file)
	{
		return file.delete();
	}

	public static boolean deleteFile(String path)
	{
		return deleteFile(new File(path));
	}

	public static boolean fileExists(String path)
	{
		// isFile() is false for a directory, so a directory path gives false here and true from
		// dirExists.
		return path != null && new File(path).isFile();
	}

	public static boolean dirExists(String path)
	{
		return path != null && new File(path).isDirectory();
	}

	/**
	 * Creates the directories that lead to the file path.
	 */
	public static void createDirectory(String path)
	{
		File parent = new File(path).getParentFile();
		if (parent != null)
			parent.mkdirs();
	}

	/**
	 * Moves source to target (target first), replacing a target that exists; files are copied
	 * when a rename is not possible (other storage).
	 */
	public static void moveFile(String target, String source)
	{
		File src = new File(source);
		File dst = new File(target);
		if (!src.exists())
			return;
		// The target is deleted first because File.renameTo does not replace an existing file on
		// every platform.
		if (dst.exists())
			dst.delete();
		// renameTo fails across file systems, for example from internal storage to an SD card; in
		// that case the bytes are copied and the source is deleted.
		if (src.renameTo(dst))
			return;
		try
		{
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			StreamUtils.copy(in, out);
			in.close();
			out.close();
			src.delete();
		} catch (IOException e)
		{
			Log.e(TAG, "moving failed: " + source + " -> " + target, e);
		}
	}

	/**
	 * The last part of a URL or path, without a query.
	 */
	public static String getFileName(String url)
	{
		String name = url;
		// For "dir/map.zip?v=2" the query is cut off, leaving "dir/map.zip", and the result is
		// "map.zip". With no slash, lastIndexOf gives -1 and the whole string is kept.
		int query = name.indexOf('?');
		if (query >= 0)
			name = name.substring(0, query);
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/**
	 * Free bytes on the storage of path, -1 when unknown.
	 */
	@SuppressWarnings("deprecation")
	public static double getFreeSpace(String path)
	{
		try
		{
			StatFs stat = new StatFs(path);
			// The cast to double comes before the multiplication so the int block count times the
			// block size cannot overflow; 1,000,000 blocks of 4096 bytes give 4,096,000,000.
			return (double) stat.getAvailableBlocks() * stat.getBlockSize();
		} catch (RuntimeException e)
		{
			// StatFs throws IllegalArgumentException for a path that does not exist.
			return -1;
		}
	}

	/**
	 * Bytes of all files below path.
	 */
	public static long getFolderSize(String path)
	{
		return getSize(new File(path));
	}

	private static long getSize(File file)
	{
		// A file adds its length; a directory adds the sizes of everything below it, and one that
		// cannot be listed counts as 0.
		if (file.isFile())
			return file.length();
		long size = 0;
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				size += getSize(child);
		return size;
	}
}
