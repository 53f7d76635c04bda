/*
 * Internal favorites store: load reads under a key through a context holder, updateFavorites takes
 * a value with a version string and an operation index, and checkFavoritesVersion is given a
 * version to check. start and stop bracket its run.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GFavoritesManager;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;

public interface GFavoritesManagerPrivate extends GFavoritesManager
{
    public void start(GBriroto briroto);
    public void stop();

    public void load(GContextHolder contextHolder, String key);
    /**
     * followThroughOperationIndex is the last operation index already contained in the version.
     */
    public void updateFavorites(GPrimitive value, String version, long followThroughOperationIndex);
    public void checkFavoritesVersion(String version);
}
