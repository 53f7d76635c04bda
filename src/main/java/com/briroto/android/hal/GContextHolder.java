/*
 * Paired getters and setters for the Context and the GResourceGateway, plus two checks that take
 * the GBriroto instance, one for the full setup and one for the lite setup.
 */
package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;

/**
 * Holds the Android Context and resource gateway, and checks the manifest setup.
 */
public interface GContextHolder extends GCommon
{
    public Context getContext();
    public void setContext(Context ctx);
    public GResourceGateway getResourceGateway();
    public void setResourceGateway(GResourceGateway gateway);
    public void verifyFullConfiguration(GBriroto briroto);
    public void verifyLiteConfiguration(GBriroto briroto);
}
