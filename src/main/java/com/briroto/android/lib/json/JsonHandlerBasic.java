package com.briroto.android.lib.json;

/**
 * No-op handler whose every callback returns true, so nothing cancels parsing. Subclass it and
 * override only the events needed; error also returns true, so the parser skips to end of stream
 * and reports failure.
 */
public class JsonHandlerBasic implements GJsonHandler {

    @Override
    public boolean startObject(int depth) { return true; }

    @Override
    public boolean endObject(int depth) { return true; }

    @Override
    public boolean startPair(int depth, String name) { return true; }

    @Override
    public boolean endPair(int depth) { return true; }

    @Override
    public boolean startArray(int depth) { return true; }

    @Override
    public boolean endArray(int depth) { return true; }

    @Override
    public boolean primitive(int depth, GJsonPrimitive data) { return true; }

    @Override
    public boolean error(String message) { return true; }
}
