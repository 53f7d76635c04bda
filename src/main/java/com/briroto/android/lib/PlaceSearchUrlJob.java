/*
 * Supplies only the /places/search path that PlaceSearchJob passes to appendUrl; process and
 * cancel do nothing.
 */
package com.briroto.android.lib;

class PlaceSearchUrlJob extends ServerRequest
{
    @Override
    public boolean url(StringBuilder builder)
    {
        builder.append("/places/search");
        return false;
    }

    @Override
    public boolean process()
    {
        return true;
    }

    @Override
    public void cancel()
    {
    }
}
