/*
 * Declares a boolean fetch alongside getters for the owner's name and avatar image.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;

/**
 * The device owner's name and picture.
 */
public interface GUserProfile extends GCommon
{
    public boolean fetch();
    public String getName();
    public GDrawable getAvatar();
}
