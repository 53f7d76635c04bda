/*
 * Declares a list of message strings that is loaded from a context holder under a shared prefix,
 * added to, and started with a GBriroto.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GContextHolder;

/**
 * The list of recent message texts.
 */
public interface GMessagesManager extends GCommon
{
    void addMessage(String msg);
    void load(GContextHolder contextHolder, String sharedPrefix);
    void start(GBriroto briroto);
    void stop();
}
