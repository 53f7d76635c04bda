/*
 * Stores each pair name in key before the base handler sees the pair, so subclass callbacks can
 * read the name of the pair being parsed.
 */
package com.briroto.android.lib;

/**
 * Response handler that also keeps the key of the last pair started in key (never null).
 */
abstract class JsonListener extends JsonHandler
{
    public String key = "";

    @Override
    public boolean startPair(int level, String name)
    {
        key = name;
        return super.startPair(level, name);
    }
}
