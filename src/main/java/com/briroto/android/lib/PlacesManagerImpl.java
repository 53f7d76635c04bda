/*
 * Keeps a most-recent-first list of places, persisted through a CacheIndexFile opened under the
 * places_v2 name. load must run before the list is touched, because it opens the store. The list
 * itself is read lazily on first use by an accessor. Each change to order or content writes the
 * whole list back through save. Adding a new place also caches its image, but only while start has
 * supplied a briroto instance.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class PlacesManagerImpl implements GPlacesManager
{
    public PlacesManagerImpl()
    {
        _store = new CacheIndexFile();
    }

    @Override
    public void load(GContextHolder contextHolder, String brirotoKey)
    {
        _contextHolder = contextHolder;
        _brirotoKey = brirotoKey;
        _store.open(_contextHolder, _brirotoKey, null, Helpers.staticString("places_v2"));
    }

    @Override
    public void start(GBriroto briroto)
    {
        // _briroto is used only to cache place images. It is null before start and after stop, and
        // then images are not cached.
        _briroto = (GBrirotoPrivate) briroto;
    }

    @Override
    public void stop()
    {
        _store.stop();
        _briroto = null;
    }

    @Override
    public GArray<GPlace> getPlaces()
    {
        // Check for pending load.
        if (null == _places) {
            loadPlaces();
        }

        return _places;
    }

    @Override
    public void addPlace(GPlace place)
    {
        if (null != place) {
            // Check for pending load.
            if (null == _places) {
                loadPlaces();
            }

            // Already in list?
            if (!moveToFront(place)) {
                // No, append to the beginning of the list (most recent at top)
                _places.insertElementAt(place, 0);
                save();

                // Cache the place's image for later use.
                GImagePrivate image = (GImagePrivate) ((GPlacePrivate)place).getImage();
                if ((null != image) && (null != _briroto)) {
                    _briroto.getImageCache().cache(image, image.getUrl());
                }
            }
        }
    }

    @Override
    public boolean hasPlace(GPlace place)
    {
        if (null != place) {
            // Check for pending load.
            if (null == _places) {
                loadPlaces();
            }

            // Search through for duplicates.
            int length = _places.length();
            for (int ii=0; ii<length; ++ii) {
                if (_places.elementAt(ii).isEqual(place)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void removePlace(int index)
    {
        // Check for pending load.
        if (null == _places) {
            loadPlaces();
        }

        // Valid index?
        if (index < _places.length()) {
            _places.removeElementAt(index);
            save();
        }
    }

    /**
     * Reads _places directly, so the list must already be loaded, as addPlace ensures. Returns
     * true when a match exists, whether or not it moved.
     */
    public boolean moveToFront(GPlace place)
    {
        if (null != place) {
            // Look for exact match in existing places.
            int length = _places.length();
            for (int ii=0; ii<length; ++ii) {
                GPlace current = _places.elementAt(ii);
                if (current.isEqual(place)) {
                    // Already at front?
                    if (0 != ii) {
                        // No, so move it to the top.
                        _places.removeElementAt(ii);
                        _places.insertElementAt(current, 0);
                        save();
                    }

                    return true;
                }
            }
        }

        return false;
    }

    private void loadPlaces()
    {
        // The fresh empty vector is set first, so a missing store still leaves a non-null empty
        // list and later calls do not reload.
        _places = new GVector<GPlace>();
        GPrimitive prim = _store.load();
        if (prim != null) {
            // Refill the list.
            _places.removeAllElements();
            GPrimitive pls = prim.get(Helpers.staticString("pls"));
            if (pls != null) {
                int size = pls.size();
                for (int ii=0; ii<size; ++ii) {
                    GPrimitive pl = pls.get(ii);
                    GPlacePrivate place = new PlaceData();
                    // Each stored entry is decoded into a new PlaceData, and stored order, most
                    // recent first, is kept.
                    place.decode(pl);
                    _places.addElement(place);
                }
            }
        }
    }

    @Override
    public void save()
    {
        // Public yet reads _places directly, so it needs the list loaded beforehand.
        GPrimitive prim = new Primitive(2);
        int length_places = _places.length();
        // Only the first 128 places, the most recent ones, are written. Older ones stay in memory
        // but are gone after the next load.
        if (length_places > 128) length_places = 128;
        GPrimitive arrayPls = new Primitive(1);
        for (int ii=0; ii<length_places; ++ii) {
            GPlacePrivate place = (GPlacePrivate) _places.elementAt(ii);
            GPrimitive pl = new Primitive(2);
            place.encode(pl, 0);
            arrayPls.put(pl);
        }
        prim.put(Helpers.staticString("pls"), arrayPls);
        _store.save(prim);
    }

    private CacheIndexFile _store;
    private GVector<GPlace> _places;
    private GBrirotoPrivate _briroto;
    private GContextHolder _contextHolder;
    private String _brirotoKey;
}
