/*
 * Node type codes placed on the debugger's DOM nodes; the values follow the W3C DOM nodeType
 * numbers, such as element 1 and document 9.
 */
package com.briroto.android.rdbg;

public class RDbgConstants
{
    //-----------------------------------------------------------
    // DOM node types
    //-----------------------------------------------------------
    public static final int DOM_NODE_TYPE_ELEMENT   = 1;
    public static final int DOM_NODE_TYPE_ATTRIBUTE = 2;
    public static final int DOM_NODE_TYPE_TEXT      = 3;
    public static final int DOM_NODE_TYPE_COMMENT   = 8;
    public static final int DOM_NODE_TYPE_DOCUMENT  = 9;
}
