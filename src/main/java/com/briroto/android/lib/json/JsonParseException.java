package com.briroto.android.lib.json;

/**
 * Carries no message or cause. The exception type alone signals a parse failure.
 */
class JsonParseException extends Exception
{
	JsonParseException()
	{
	}
}
