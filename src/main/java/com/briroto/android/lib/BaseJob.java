package com.briroto.android.lib;

/**
 * Base of the jobs that call one server endpoint: the request defaults, the response handler
 * field result and the URL builder are those of ServerRequest.
 */
abstract class BaseJob extends ServerRequest
{
}
