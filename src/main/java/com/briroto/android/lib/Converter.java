/*
 * Declares a single conversion from a FROM value to a TO value.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

interface Converter<FROM, TO> extends GCommon {
    public TO convert(FROM from);
}
