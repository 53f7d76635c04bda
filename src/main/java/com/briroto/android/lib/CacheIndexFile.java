package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Resource storage unit
 * Keeps data in one json file.
 */
class CacheIndexFile implements GStorageUnit
{
    /**
     * Start
     * @param   briroto         platform
     * @param   directoryName   directory name
     * @param   fileName        file name
     */
    public void start(GBrirotoPrivate briroto, String directoryName, String fileName)
    {
        // The platform prefix goes in front of the file name, so platforms with different prefixes
        // use different files.
        open(briroto.getContextHolder(), briroto.getPrefix(), directoryName, fileName);
    }

    /**
     * Opens directory and builds file name
     * @param   holder          context holder
     * @param   prefix          file name prefix
     * @param   directoryName   directory name
     * @param   fileName        file name
     */
    public void open(GContextHolder holder, String prefix, String directoryName, String fileName)
    {
        // Open directory, create it if missing
        _dir = HalFactory.openDirectory(holder.getContext(), directoryName, true);
        // If opening fails, creation is tried. If both fail, _dir stays null and save, load,
        // hasData and remove all do nothing; load returns null.
        if (_dir == null) {
            _dir = HalFactory.createDirectory(holder.getContext(), directoryName, true);
            if (_dir == null) {
                Debug.log(Debug.ERROR, "[StorageUnit.start] Failed to open/create directory " + directoryName);
            }
        }
        _fname = buildFileName(prefix, fileName);
    }

    /**
     * Releases directory and file name
     */
    public void stop()
    {
        // After stop(), saves are ignored until open() runs again.
        _dir = null;
        _fname = null;
    }

    /**
     * Saves data
     */
    @Override
    public void save(GPrimitive root)
    {
        if (_dir != null) {
            writePrimitive(_dir, _fname, root);
        }
    }

    /**
     * Loads data
     */
    @Override
    public GPrimitive load()
    {
        return (_dir != null) ? readPrimitive(_dir, _fname) : null;
    }

    /**
     * Checks that file exists (means that it has been stored the same session or previous session)
     * @return  true if file exists
     */
    public boolean hasData()
    {
        return (_dir != null) ? fileExists(_dir, _fname) : false;
    }

    /**
     * Deletes the stored file.
     */
    @Override
    public void remove()
    {
        if (_dir != null) {
            _dir.deleteFile(_fname);
        }
    }

    /**
     * Utility to read primitive data from file
     * @param   dir     directory
     * @param   fname   file name
     */
    public static GPrimitive readPrimitive(GDirectory dir, String fname)
    {
        String data = dir.readText(fname);
        // Missing or empty file text yields null, so callers must handle a null root.
        return Helpers.isEmpty(data) ? null : JsonSerializer.toPrimitive(data);
    }

    /**
     * Utility to write primitive data to file
     * @param   dir     directory
     * @param   fname   file name
     * @param   root    root of data to write
     */
    public static void writePrimitive(GDirectory dir, String fname, GPrimitive root)
    {
        // The whole file is rewritten on every save.
        dir.writeText(fname, JsonSerializer.toString(root));
    }

    /**
     * Checks if file exists
     * @param   dir     directory
     * @param   fname   file name
     * @return  true if file exists
     */
    public static boolean fileExists(GDirectory dir, String fname)
    {
        return dir.hasFile(fname);
    }

    /**
     * Delete stored data
     * @param   briroto         platform
     * @param   dirName         dir name
     * @param   fileName        file name
     * @return  success flag
     */
    public static boolean deleteStored(GBrirotoPrivate briroto, String dirName, String fileName)
    {
        // The name is built the same way as in open(), so this deletes the file a unit with the
        // same prefix and name uses.
        String fname = buildFileName(briroto.getPrefix(), fileName);
        GDirectory dir = HalFactory.openDirectory(briroto.getContextHolder().getContext(), dirName, true);
        return dir.deleteFile(fname);
    }

    /**
     * Utility to build file name for prefix and type
     * @param   prefix      prefix
     * @param   fileName    file name
     * @return  name
     */
    public static String buildFileName(String prefix, String fileName)
    {
        // Example: prefix "p1" with "social_v2" gives "p1_social_v2.dat"; an empty prefix gives
        // "social_v2.dat".
        StringBuilder fname = new StringBuilder(128);
        if (!Helpers.isEmpty(prefix)) {
            fname.append(prefix);
            fname.append('_');
        }
        fname.append(fileName);
        fname.append(".dat");
        return fname.toString();
    }

    /**
     * Utility to build key for prefix and type
     * @param   prefix      prefix
     * @param   dirName     directory name
     * @param   fileName    file name
     * @return  key
     */
    public static String buildKey(String prefix, String dirName, String fileName)
    {
        // Example: "p1", "cache", "idx" gives "p1_cache_idx". Empty parts are dropped along with
        // their underscore, and no extension is added.
        StringBuilder key = new StringBuilder(128);
        if (!Helpers.isEmpty(prefix)) {
            key.append(prefix);
            key.append('_');
        }
        if (!Helpers.isEmpty(dirName)) {
            key.append(dirName);
            key.append('_');
        }
        key.append(fileName);
        return key.toString();
    }

    // Members
    private GDirectory _dir;
    private String _fname;
}
