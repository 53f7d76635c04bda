/*
 * Static helpers around the maptrip directory under a storage root; SystemManager supplies the
 * directory's name. doAssetUpdate streams a zip from the app's assets and writes each entry below
 * the target, and checkData tests that the res and data directories exist. The two
 * moveMaptripXmlFiles methods move .xml files from the user directory in managed storage to the
 * one under another root, one file at a time through FileUtil.moveFile.
 */
package de.velravik.util;

import android.content.res.AssetManager;

import de.velravik.settings.SystemManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs the bundled asset zips (resources, offboard data) into the maptrip directory of a
 * storage root and moves the user's XML files between maptrip directories.
 */
public class SdCardUpdater
{
	private static final String TAG = "SdCardUpdater";

	private static String maptripPath(String rootDir)
	{
		// A trailing slash on rootDir is not doubled: "/storage" and "/storage/" both give
		// "/storage/<maptrip dir>/".
		return rootDir + (rootDir.endsWith("/") ? "" : "/") + SystemManager.getMaptripDir() + "/";
	}

	/**
	 * Unpacks the asset zipFile into <rootDir>/maptrip/<subdir> (into <rootDir>/maptrip when
	 * subdir is null), overwriting files of the same name. False when nothing could be unpacked.
	 */
	public static boolean doAssetUpdate(AssetManager assets, String rootDir, String zipFile, String subdir)
	{
		if (rootDir == null || zipFile == null)
			return false;
		File target = new File(maptripPath(rootDir) + (subdir != null ? subdir : ""));
		Log.i(TAG, "doAssetUpdate " + zipFile + " -> " + target);
		try
		{
			// The trailing separator stops a sibling such as maptrip/res2 from passing the prefix
			// check for maptrip/res.
			String targetPath = target.getCanonicalPath() + File.separator;
			ZipInputStream zip = new ZipInputStream(assets.open(zipFile));
			try
			{
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null)
				{
					File file = new File(target, entry.getName());
					// Canonical paths resolve ".." in entry names; any entry that would land
					// outside the target ends the whole update with false.
					if (!file.getCanonicalPath().startsWith(targetPath))
						throw new IOException("zip entry outside the target: " + entry.getName());
					if (entry.isDirectory())
					{
						file.mkdirs();
						continue;
					}
					// Parent directories are created here for files whose directory entry comes
					// later in the zip or is missing.
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try
					{
						// Copies only the current entry, because ZipInputStream reports end of
						// stream at the end of each entry.
						StreamUtils.copy(zip, out);
					} finally
					{
						out.close();
					}
				}
			} finally
			{
				zip.close();
			}
			// Files written before a failure stay on disk even when false is returned.
			return true;
		} catch (IOException e)
		{
			Log.e(TAG, "doAssetUpdate failed: " + zipFile, e);
			return false;
		}
	}

	/**
	 * Brings the user's XML files kept in the app's managed storage into the maptrip user
	 * directory of rootDir, when that is another storage.
	 */
	public static void moveMaptripXmlFiles(String rootDir)
	{
		if (rootDir == null || SystemManager.Instance() == null)
			return;
		String source = maptripPath(SystemManager.getManagedMaptripRootDir()) + "user/";
		String target = maptripPath(rootDir) + "user/";
		// Absolute files are compared so the move is skipped when rootDir is the managed storage
		// itself.
		if (!new File(source).getAbsoluteFile().equals(new File(target).getAbsoluteFile()))
			moveMaptripXmlFiles(source, target);
	}

	/**
	 * Moves the .xml files of directory source into directory target.
	 */
	public static void moveMaptripXmlFiles(String source, String target)
	{
		File[] files = new File(source).listFiles();
		if (files == null)
			return;
		new File(target).mkdirs();
		for (File f : files)
		{
			if (f.isFile() && f.getName().toLowerCase().endsWith(".xml"))
				FileUtil.moveFile(new File(target, f.getName()).getPath(), f.getPath());
		}
	}

	/**
	 * True when rootDir holds the maptrip resources and data directories.
	 */
	public static boolean checkData(String rootDir)
	{
		if (rootDir == null)
			return false;
		String path = maptripPath(rootDir);
		return FileUtil.dirExists(path + "res") && FileUtil.dirExists(path + "data");
	}
}
