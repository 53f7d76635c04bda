/*
 * Holds public fields that subclasses fill in while parsing a reply; all strings start empty and
 * _time starts at zero. startPair only records the pair name in _key and returns true for every
 * pair, without calling the base class.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.JsonHandlerBasic;

/**
 * Response handler base that keeps the status, error, error detail and server time of the reply
 * envelope, and the key of the current pair in _key.
 */
abstract class JsonResponseHandler extends JsonHandlerBasic
{
    public GJsonHandlerStack _handlerStack;
    public String _key = "";
    public String _status = "";
    public String _error = "";
    public String _errorDetail = "";
    public long _time;

    @Override
    public boolean startPair(int depth, String name)
    {
        _key = name;
        return true;
    }
}
