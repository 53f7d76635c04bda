/*
 * One-method callback that receives a token string, on top of GCommon.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Receives the access token once the session is authenticated.
 */
public interface AccessTokenCollector extends GCommon
{
    void collectAccessToken(String token);
}
