/*
 * Wraps one directory, either under the app's internal files dir or under a per-package cache path
 * on external storage, and offers file checks, delete, UTF-8 text and binary read/write, and
 * listing, all relative to it. The constructor builds the File path and, if asked, calls mkdirs;
 * the static open methods return the object only if the directory then exists, else null. The text
 * methods are layers over readBinary and writeBinary. Each file operation catches its own
 * throwables and reports failure as false, null or an empty list instead of throwing.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.os.Environment;

import com.briroto.android.lib.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

class BrirotoDirectory implements GDirectory
{
    public BrirotoDirectory(Context context, String path, boolean internalDir, boolean createIfNonExistant)
    {
        if (internalDir)
        {
            // Internal storage
            String dirPath = getBasePath(context);
            // An empty or null path uses the base directory itself, with no trailing slash added.
            if (!Helpers.isEmpty(path))
            {
                dirPath = dirPath + "/" + path;
            }
            _directory = new File(dirPath);
        }
        else
        {
            // External storage
            File externalDir = Environment.getExternalStorageDirectory();
            // Path under external storage: /Android/data/<package>/cache/briroto, plus an optional
            // subpath.
            String subPath = "/Android/data/" + context.getPackageName() + "/cache/briroto";
            if (!Helpers.isEmpty(path))
            {
                subPath = subPath + "/" + path;
            }
            // The leading slash in subPath still lands under externalDir, because File(parent,
            // child) resolves the child against the parent.
            _directory = new File(externalDir, subPath);
        }

        // Create directory if necessary
        if (createIfNonExistant)
        {
            try
            {
                // The mkdirs result is ignored; a directory that could not be created only shows
                // up later, when the exists() check in the open methods returns false.
                _directory.mkdirs();
            }
            catch (Throwable t)
            {
                Debug.ex(t, false);
            }
        }
    }

    /**
     * Returns null when construction throws or the directory is absent; with createIfNonExistant
     * false, only a directory that already exists can be opened.
     */
    public static GDirectory openDirectory(Context context, String path, boolean internalDir, boolean createIfNonExistant)
    {
        try
        {
            BrirotoDirectory dir = new BrirotoDirectory(context, path, internalDir, createIfNonExistant);
            return (dir.exists()) ? dir : null;
        }
        catch (Throwable ignored)
        {
            return null;
        }
    }

    /**
     * Builds and checks the directory exactly as openDirectory does.
     */
    public static GDirectory openCachedDirectory(Context context, String path, boolean internalDir, boolean createIfNonExistant)
    {
        try
        {
            BrirotoDirectory dir = new BrirotoDirectory(context, path, internalDir, createIfNonExistant);
            return (dir.exists()) ? dir : null;
        }
        catch (Throwable ignored)
        {
            return null;
        }
    }

    public static String getBasePath(Context context)
    {
        // For example a files dir of /data/data/app/files gives /data/data/app/files/briroto.
        return context.getFilesDir().getPath() + "/briroto";
    }

    @Override
    public boolean hasFile(String filename)
    {
        boolean hasFile = false;
        try
        {
            File file = new File(_directory, filename);
            // isFile is false for both missing entries and subdirectories, so names that
            // getContents lists as subdirectories give false here.
            hasFile = file.isFile();
        }
        catch (Throwable ignored) {}

        return hasFile;
    }

    @Override
    public boolean deleteFile(String filename)
    {
        boolean deleted = false;
        try
        {
            File file = new File(_directory, filename);
            // Returns false when the file is missing or cannot be deleted.
            deleted = file.delete();
        }
        catch (Throwable ignored) {}

        return deleted;
    }

    @Override
    public String readText(String filename)
    {
        String text = null;
        try
        {
            byte[] bytes = readBinary(filename);
            // A null from readBinary (missing file or read error) stays null, which differs from
            // the empty string given for a zero-length file.
            if (bytes != null)
            {
                text = new String(bytes, "UTF-8");
            }
        }
        catch (Throwable t)
        {
            Debug.ex(t, false);
        }

        return text;
    }

    @Override
    public boolean writeText(String filename, String text)
    {
        boolean written = false;
        try
        {
            // A null text throws here; the catch logs it and the method returns false.
            byte[] bytes = text.getBytes("UTF-8");
            written = writeBinary(filename, bytes, bytes.length);
        }
        catch (Throwable t)
        {
            Debug.ex(t, false);
        }
        return written;
    }

    @Override
    public byte[] readBinary(String filename)
    {
        // Attempt to read the data
        byte[] data = null;
        FileInputStream stream = null;
        try
        {
            // Do we even have the file?
            File file = new File(_directory, filename);
            if (!file.isFile())
            {
                return data;
            }

            // Create a buffer to hold the data
            int length = (int)file.length();
            byte[] buffer = new byte[length];

            // Read in the data
            stream = new FileInputStream(file);
            int nBytesRead = 0;
            while (nBytesRead < length)
            {
                // read may return fewer bytes than asked, so the offset advances by count; a
                // 10-byte file might arrive as 6 and then 4.
                int count = stream.read(buffer, nBytesRead, (length - nBytesRead));
                // A negative count means end of stream, which ends the loop.
                if (count < 0)
                {
                    break;
                }
                nBytesRead += count;
            }

            // Only hand out the buffer once reading has finished
            data = buffer;
        }
        catch (Throwable t)
        {
            // data is assigned only after the loop, so any exception leaves it null, the same
            // result as a missing file.
            Debug.ex(t, false);
        }
        finally
        {
            // Closing in finally releases the stream on both the success and the error path.
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Throwable t)
                {
                    Debug.ex(t, false);
                }
            }
        }

        return data;
    }

    @Override
    public boolean writeBinary(String filename, byte[] data, int length)
    {
        // Attempt to write the data
        boolean written = false;
        FileOutputStream stream = null;
        try
        {
            // Create file if necessary
            File file = new File(_directory, filename);
            // An existing file is not recreated; FileOutputStream without append truncates it, so
            // old contents are replaced.
            if (!file.exists())
            {
                boolean created = file.createNewFile();
                // createNewFile returns false if the file already exists or cannot be made; either
                // way the method logs and returns false.
                if (!created)
                {
                    Debug.log(Debug.ERROR, "Failed to create file " + file.getAbsolutePath());
                    return written;
                }
            }

            // Write the data to the file
            stream = new FileOutputStream(file);
            // Writes only the first length bytes; a length beyond data.length throws, is caught,
            // and gives false.
            stream.write(data, 0, length);
            // written is set only after write returns; a later close failure is logged but does
            // not reset it.
            written = true;
        }
        catch (Throwable t)
        {
            Debug.ex(t, false);
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Throwable t)
                {
                    Debug.ex(t, false);
                }
            }
        }

        return written;
    }

    @Override
    public GVector<String> getContents()
    {
        // Accumulate the names of all files
        GVector<String> files = new GVector<>();

        try
        {
            // List the directory's entries
            File[] list = _directory.listFiles();
            // listFiles gives null when the path is not a directory or cannot be read, which
            // leaves the list empty.
            if (list != null)
            {
                // Subdirectories are listed as well as files, in whatever order listFiles returns.
                for (File item : list)
                {
                    String name = item.getName();
                    if (!Helpers.isEmpty(name))
                    {
                        files.add(name);
                    }
                }
            }
        }
        catch (Throwable ignored) {}

        return files;
    }

    private boolean exists()
    {
        return ((_directory != null) && (_directory.exists()));
    }

    /**
     * Assigned once in the constructor and never changed afterwards.
     */
    private File _directory;
}
