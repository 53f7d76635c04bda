package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Image cache with an in-memory LRU layer and a disk directory indexed by a persisted primitive.
 * Index work runs on a single-threaded job queue, so the disk index is only touched from that
 * queue.
 */
class ImageCache implements GImageCachePrivate
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTION
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public ImageCache()
    {
        // Initialize member variables
        _directoryName = Helpers.staticString("ImageCache");
        _failed = false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // GImageCachePrivate METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Store off members
        _briroto = briroto;
        _contextHolder = _briroto.getContextHolder();

        // We need to build index file name
        _indexName = CacheIndexFile.buildFileName(_briroto.getPrefix(), Helpers.staticString("image_cache_index_v2"));

        // Create in-memory image cache
        _memoryCache = new LruMemoryCache(80, 120);

        // Add HTTP-based resource provider
        HttpResourceLoader loader = new HttpResourceLoader(_briroto.getHandler());
        _briroto.getContentResolver().registerProvider(loader);

        // We need separate queue for image cache sequential tasks
        _jobQueue = new JobQueueImpl(_briroto.getHandler());

        // Start it single threaded
        _jobQueue.start(1);

        // Load index
        _jobQueue.addJob(new LoadIndexJob(this, Helpers.wrapThis(this)));
    }

    @Override
    public void stop()
    {
        // Stop job queue
        _jobQueue.stop(true);
        _jobQueue = null;

        // Save index if needed
        unload();

        // Release in-memory cache
        _memoryCache.onLowMemory();
        _memoryCache = null;

        // Reset members
        _briroto = null;
        _contextHolder = null;
    }

    @Override
    public void setActive(boolean active)
    {
        // Update active state
        _jobQueue.setActive(active);

        // If going inactive, save the index
        if (!active) {
            _jobQueue.addJob(new SaveIndexJob(this, Helpers.wrapThis(this)));
        }
    }

    /**
     * Runs on the job queue. If the directory can neither be opened nor created, _failed is set
     * and every later persistent operation becomes a no-op.
     */
    public void loadIndex()
    {
        // Try to open directory
        _directory = openDirectory(false);

        // we failed to open existing directory, let's create a new one
        if (_directory == null) {
            _directory = openDirectory(true);

            // At this point if we still have no directory, we are failed
            if (_directory == null) {
                _failed = true;
                return;
            }
        }

        // Do we have existing index?
        _index = CacheIndexFile.readPrimitive(_directory, _indexName);
        if (_index == null) {
            // Create a new one
            _index = new Primitive(2);
            _entries = new Primitive(1);
            _index.put(Helpers.staticString("cleanup"), new Primitive(Concurrent.getTime()));
            _index.put(Helpers.staticString("index"), _entries);
        } else {
            // Grab existing entries list
            _entries = _index.get(Helpers.staticString("index"));
        }

        // Build associated hashtable
        _entriesByFile = new Primitive(2);
        for (int ii = 0, len = _entries.size(); ii < len; ++ii) {
            GPrimitive entry = _entries.get(ii);
            _entriesByFile.put(entry.getString(Helpers.staticString("fn")), entry);
        }

        // Prune if needed
        pruneCache();
    }

    /**
     * Called from stop() after the queue has stopped, so it runs on the caller's thread. Saving is
     * skipped when loading failed or never ran.
     */
    public void unload()
    {
        // If we have valid in-memory index, we might need to save it
        if ((!_failed) && (_index != null)) {
            // Prune first, then save
            pruneCache();
            // Pruning before saving means the saved index and the directory contents agree after a
            // cleanup.
            saveIndex();
        }

        // Release various objects
        _index = null;
        _entries = null;
        _entriesByFile = null;
        _directory = null;
    }

    @Override
    public void saveIndex()
    {
        // Save index to disk
        CacheIndexFile.writePrimitive(_directory, _indexName, _index);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // GImageCache METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public GJobQueue getJobQueue()
    {
        return _jobQueue;
    }

    @Override
    public GMemoryCache getMemoryCache()
    {
        return _memoryCache;
    }

    @Override
    public boolean extract(GImage image, String url)
    {
        boolean result = false;

        // Make sure we have all the parameters we need
        if ((image != null) && (!Helpers.isEmpty(url)) && (_briroto != null) && _briroto.isStarted()) {
            // Prepare the image object
            GImagePrivate imagep = (GImagePrivate)image;
            imagep.setState(1);
            imagep.setUrl(url);

            // If image cache supports the asset from memory cache, give it a try
            if (((imagep.getSupportedCache() & 1) != 0x0)) {
                GDrawablePrivate d = (GDrawablePrivate)_memoryCache.extract(url);
                if (d != null) {
                    imagep.setDrawable(d);
                    imagep.setState(2);
                    imagep.eventsOccurred(_briroto, BrirotoEvents.LISTENER_IMAGE, BrirotoEvents.IMAGE_CHANGED, image);
                    return true;
                }
            }

            // Try loading from disk or web
            ImageLoadTask load = new ImageLoadTask(_briroto, imagep);
            _jobQueue.addJob(load);

            // We started processing the job
            image.eventsOccurred(_briroto, BrirotoEvents.LISTENER_IMAGE, BrirotoEvents.IMAGE_CHANGED, image);
            result = true;
        }

        return result;
    }

    @Override
    public boolean cache(GImage image, String url)
    {
        return cache(image, url, false);
    }

    @Override
    public boolean cache(GImage image, String url, boolean keep)
    {
        boolean result = false;

        // Save the asset to disk itself if destination url is set
        if ((!_failed) && (image != null) && (image.getDrawable() != null) && (!Helpers.isEmpty(url)) && (_briroto != null)) {
            SaveToCacheJob job = new SaveToCacheJob(this, Helpers.wrapThis(this), image, url, keep);
            _jobQueue.addJob(job);
            result = true;
        }

        return result;
    }

    @Override
    public boolean remove(String url)
    {
        boolean result = false;

        if ((!Helpers.isEmpty(url)) && (_briroto != null)) {
            // First remove from memory
            _memoryCache.remove(url);

            // And remove from persistent cache
            RemoveFromCacheJob job = new RemoveFromCacheJob(this, Helpers.wrapThis(this), url);
            _jobQueue.addJob(job);
            result = true;
        }

        return result;
    }

    @Override
    public void onLowMemory()
    {
        // Notify memory cache
        _memoryCache.onLowMemory();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PERSISTENT CACHE METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean extractFromCache(String url, GDrawablePrivate d)
    {
        boolean result = false;

        // If we have no URL specified or index failed to load we won't be able to find anything
        if ((!_failed) && (!Helpers.isEmpty(url))) {
            // Check if we have the entry
            String file = Helpers.filenameEncode(url);
            GPrimitive entry = _entriesByFile.get(file);
            if (entry != null) {
                // Try loading from cache
                byte[] buffer = _directory.readBinary(file);
                if (buffer == null) {
                    // If we have failed to read file, we might want to fail altogether
                    _failed = true;
                } else {
                    // File was read, convert to drawable
                    d.setBuffer(buffer, buffer.length, true);
                    d.decompress(true);

                    // Update last access of the entry and move it to the end
                    entry.put(Helpers.staticString("la"), Concurrent.getTime());
                    // Moving the entry to the end keeps _entries ordered from least to most
                    // recently used, which pruneCache relies on when it drops from the front.
                    _entries.remove(entry);
                    _entries.put(entry);

                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public boolean saveToCache(String url, GDrawablePrivate d)
    {
        return saveToCache(url, d, false);
    }

    @Override
    public boolean saveToCache(String url, GDrawablePrivate d, boolean keep)
    {
        boolean result = false;

        // If we have no URL specified or index failed to load we won't be able to store it
        if ((!_failed) && (!Helpers.isEmpty(url))) {
            // We need a buffer, so if it's not here, try compressing
            if ((d.getBuffer() != null) || (d.compress() && (d.getBuffer() != null))) {
                // We have no entry if it wasn't in the index, so add it
                String file = Helpers.filenameEncode(url);
                GPrimitive entry = _entriesByFile.get(file);
                // An existing entry is left as it is, so saving the same URL twice never rewrites
                // the file.
                if (entry == null) {
                    // Try saving to cache first
                    result = _directory.writeBinary(file, d.getBuffer(), d.getLength());
                    // The buffer is cleared whether or not the write succeeded.
                    d.clearBuffer();

                    if (result) {
                        // Create entry primitive and fill it only if we succeeded
                        entry = new Primitive(2);
                        entry.put(Helpers.staticString("la"), Concurrent.getTime());
                        entry.put(Helpers.staticString("url"), url);
                        entry.put(Helpers.staticString("fn"), file);
                        entry.put(Helpers.staticString("et"), keep);
                        if (_entries != null) {
                            _entries.put(entry);
                        }
                        if (_entriesByFile != null) {
                            _entriesByFile.put(file, entry);
                        }
                    } else {
                        // Fail in case of failure to save
                        _failed = true;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void removeFromCache(String url)
    {
        // If we have no URL specified or index failed to load, we can't do anything here
        if ((_failed) || (Helpers.isEmpty(url))) {
            return;
        }

        // Remove entry primitive
        String file = Helpers.filenameEncode(url);
        _entriesByFile.remove(file);
        // Only the first entry with a matching "fn" is removed, since the loop stops at the first
        // match.
        for (int ii = 0, len = _entries.size(); ii < len; ++ii) {
            if (file.equals(_entries.get(ii).getString(Helpers.staticString("fn")))) {
                _entries.remove(ii);
                break;
            }
        }

        // Remove the file itself
        _directory.deleteFile(file);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Removes old unused items from the cache.
     */
    private void pruneCache()
    {
        // Just make sure we are only cleaning up once every 30 days
        long cleanup = _index.getLong(Helpers.staticString("cleanup"));
        // 2592000000 ms = 30 days. Until that interval has passed since the last cleanup, nothing
        // is pruned.
        if ((Concurrent.getTime() - cleanup) >= 2592000000L) {
            // Prune array if we have too many entries
            final int MAX_CACHED_ENTRIES = 100;
            // Drops entries from the front (least recently used) until at most 100 remain. Entries
            // with "et" (keep) set are skipped, so the count can stay above 100 if many are kept.
            for (int ii = 0, len = _entries.size(); len > MAX_CACHED_ENTRIES && ii < len; ) {
                // Grab entry we're currently processing
                GPrimitive entry = _entries.get(ii);

                // Check if we have to keep it
                if (entry.getBool(Helpers.staticString("et"))) {
                    ++ii;
                    continue;
                }

                // Remove entry from the hashtable first
                String file = entry.getString(Helpers.staticString("fn"));
                _entriesByFile.remove(file);

                // Then remove from our entries
                _entries.remove(ii);
                // The index stays in place after a removal because the next entry shifts into it.
                --len;
            }

            // Run through the files in the cache directory and delete orphan files
            for (Enumeration<String> e = _directory.getContents().elements(); e.hasMoreElements();) {
                // Grab next file
                String file = e.nextElement();
                if (!_entriesByFile.hasKey(file)) {
                    _directory.deleteFile(file);
                }
            }

            // Save off last cleanup time
            _index.put(Helpers.staticString("cleanup"), new Primitive(Concurrent.getTime()));
        }
    }

    /**
     * The create flag is passed to both the open and create calls. Callers try without create
     * first, then with it.
     */
    private GDirectory openDirectory(boolean create)
    {
        // Try opening existing directory
        GDirectory directory = HalFactory.openDirectory(_contextHolder.getContext(), _directoryName, create);
        if (directory == null) {
            // If we failed to open it, we might want to create it
            directory = HalFactory.createDirectory(_contextHolder.getContext(), _directoryName, create);
        }
        return directory;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // MEMBERS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private GBrirotoPrivate _briroto;
    private GContextHolder _contextHolder;
    private GJobQueue _jobQueue;
    private GMemoryCache _memoryCache;
    private String _directoryName;
    private String _indexName;
    private GDirectory _directory;
    private GPrimitive _index;
    private GPrimitive _entries;
    private GPrimitive _entriesByFile;
    private boolean _failed;
}
