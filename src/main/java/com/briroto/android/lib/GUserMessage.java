/*
 * Pairs a data row message with the user it belongs to; LibFactory.createUserMessage builds one.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GCommon;

public interface GUserMessage extends GCommon
{
    GDataRow getMessage();
    GUser getUser();
}
