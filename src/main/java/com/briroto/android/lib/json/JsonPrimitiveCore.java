/*
 * Type codes stored in GJsonPrimitive._type; JsonParser sets one per value token before calling
 * the handler.
 */
package com.briroto.android.lib.json;

public class JsonPrimitiveCore   {
    public static final int PRIMITIVE_BOOL = 1;
    public static final int PRIMITIVE_LONG = 2;
    public static final int PRIMITIVE_DOUBLE = 3;
    public static final int PRIMITIVE_STRING = 4;
    public static final int PRIMITIVE_NULL = 5;
}
